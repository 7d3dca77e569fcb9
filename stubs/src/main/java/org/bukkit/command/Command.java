/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String usage = "";

    protected Command(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(final String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        return List.of();
    }
}
