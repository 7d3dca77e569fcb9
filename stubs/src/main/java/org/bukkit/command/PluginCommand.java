/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** The stand-in server makes one for each command that plugin.yml declares. */
    public PluginCommand(final String name, final Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setExecutor(final CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(final TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; a false result shows the usage from plugin.yml, as a server does. */
    @Override
    public boolean execute(final CommandSender sender, final String commandLabel, final String[] args) {
        if (executor == null || !owner.isEnabled()) {
            return false;
        }
        final boolean handled = executor.onCommand(sender, this, commandLabel, args);
        if (!handled && !getUsage().isEmpty()) {
            sender.sendMessage(getUsage().replace("<command>", commandLabel));
        }
        return handled;
    }

    @Override
    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
