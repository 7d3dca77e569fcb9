/*
 * Handles /kode: it checks the kode.use permission, sends the first argument to reload, run or
 * list on the shared ScriptLoader, and falls back to a help listing. Tab completion offers the
 * three subcommands and, after "run", the loaded script names, both filtered by the typed prefix.
 */
package dev.kode.plugin.command;

import dev.kode.plugin.KodePlugin;
import dev.kode.plugin.script.ScriptLoader;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class CommandExecutor implements org.bukkit.command.CommandExecutor, TabCompleter {
    private final KodePlugin plugin;
    private final ScriptLoader scriptLoader;

    public CommandExecutor(KodePlugin plugin, ScriptLoader scriptLoader) {
        this.plugin = plugin;
        this.scriptLoader = scriptLoader;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The check comes first, so it covers every subcommand, help included.
        if (!sender.hasPermission("kode.use")) {
            sender.sendMessage(plugin.prefix() + ChatColor.RED + "You do not have permission to use Kode.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-cased with Locale.ROOT so "/kode RELOAD" matches and the result does not depend on
        // the server locale.
        String subCommand = args[0].toLowerCase(Locale.ROOT);
        switch (subCommand) {
            case "reload" -> {
                // Config is reloaded first, so the reply already uses a changed prefix; the count
                // shown is what reloadScripts returns.
                plugin.reloadConfig();
                int loaded = scriptLoader.reloadScripts();
                sender.sendMessage(plugin.prefix() + ChatColor.GREEN + "Reloaded " + loaded + " script(s).");
            }
            case "run" -> {
                if (args.length < 2) {
                    sender.sendMessage(plugin.prefix() + ChatColor.YELLOW + "Usage: /kode run <script>");
                    return true;
                }
                // Only args[1] is used and further arguments are ignored; a false result produces
                // the combined not-found message.
                boolean executed = scriptLoader.runScript(args[1], sender);
                if (!executed) {
                    sender.sendMessage(plugin.prefix() + ChatColor.RED + "Script not found or it only contains event hooks.");
                }
            }
            case "list" -> {
                List<String> scripts = scriptLoader.listScripts();
                if (scripts.isEmpty()) {
                    sender.sendMessage(plugin.prefix() + ChatColor.YELLOW + "No scripts are loaded yet.");
                    return true;
                }
                sender.sendMessage(plugin.prefix() + ChatColor.GOLD + "Loaded scripts: " + ChatColor.WHITE + String.join(", ", scripts));
            }
            default -> sendHelp(sender);
        }

        // Returning true in every branch keeps Bukkit from printing the plugin.yml usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(List.of("reload", "run", "list"), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("run")) {
            return filter(scriptLoader.listScripts(), args[1]);
        }
        return List.of();
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(plugin.prefix() + ChatColor.GOLD + "Kode commands:");
        sender.sendMessage(ChatColor.YELLOW + "/kode reload " + ChatColor.WHITE + "Reload all .kode files");
        sender.sendMessage(ChatColor.YELLOW + "/kode run <script> " + ChatColor.WHITE + "Run a script manually");
        sender.sendMessage(ChatColor.YELLOW + "/kode list " + ChatColor.WHITE + "List loaded scripts");
        sender.sendMessage(ChatColor.GRAY + "Examples live in plugins/Kode/scripts/");
    }

    /**
     * Matches prefixes without regard to case, then sorts the original values in natural String
     * order; e.g. input "R" over reload, run, list gives [reload, run], and an empty input returns
     * all values sorted.
     */
    private List<String> filter(List<String> values, String input) {
        String lowered = input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowered))
                .sorted()
                .collect(Collectors.toList());
    }
}
