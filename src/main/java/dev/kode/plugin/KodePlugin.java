/*
 * Sets up the plugin on enable: saves the default config, creates the data, scripts and logs
 * folders, and copies the bundled example scripts. It then builds one VariableHandler and a
 * ScriptLoader over it. That single ScriptLoader is shared by the /kode executor and the event
 * listener, so commands and events work on the same loaded scripts. On disable, global variables
 * are cleared only when the config asks for it.
 */
package dev.kode.plugin;

import dev.kode.plugin.command.CommandExecutor;
import dev.kode.plugin.event.EventManager;
import dev.kode.plugin.script.ScriptLoader;
import dev.kode.plugin.variable.VariableHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class KodePlugin extends JavaPlugin {
    private static final List<String> EXAMPLE_RESOURCES = List.of(
            "examples/scripts/welcome.kode",
            "examples/scripts/spawn_items.kode",
            "examples/scripts/coins_bonus.kode",
            "examples/scripts/commands.kode",
            "examples/scripts/level_rewards.kode",
            "examples/scripts/daily_reward.kode",
            "examples/scripts/safe_teleport.kode"
    );

    private VariableHandler variableHandler;
    private ScriptLoader scriptLoader;

    @Override
    public void onEnable() {
        // Writes config.yml only when it is absent, and runs before installQuickstartFiles because
        // that method reads auto-install-examples from the config.
        saveDefaultConfig();
        installQuickstartFiles();

        this.variableHandler = new VariableHandler();
        this.scriptLoader = new ScriptLoader(this, variableHandler);

        // If the command is missing, the plugin disables itself and returns, so no listener is
        // registered and no scripts are loaded; the objects built above then stay unused.
        PluginCommand kodeCommand = getCommand("kode");
        if (kodeCommand == null) {
            getLogger().severe("/kode is missing from plugin.yml.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        CommandExecutor commandExecutor = new CommandExecutor(this, scriptLoader);
        kodeCommand.setExecutor(commandExecutor);
        kodeCommand.setTabCompleter(commandExecutor);

        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new EventManager(scriptLoader), this);

        scriptLoader.reloadScripts();

        if (getConfig().getBoolean("show-startup-help", true)) {
            getLogger().info("Kode is ready. Put .kode files in plugins/Kode/scripts and use /kode reload.");
            getLogger().info("Try /kode list, /kode run spawn_items, or edit the bundled example scripts.");
        }
    }

    @Override
    public void onDisable() {
        // variableHandler is null when onEnable stopped before creating it; globals are kept
        // unless reset-globals-on-disable is set to true.
        if (variableHandler != null && getConfig().getBoolean("reset-globals-on-disable", false)) {
            variableHandler.clearGlobals();
        }
    }

    public ScriptLoader getScriptLoader() {
        return scriptLoader;
    }

    /**
     * Read from config on each call, so a reloaded prefix applies at once; '&' codes become colour
     * codes.
     */
    public String prefix() {
        return ChatColor.translateAlternateColorCodes('&', getConfig().getString("prefix", "&6[Kode]&r "));
    }

    private void installQuickstartFiles() {
        // A missing data folder that cannot be created aborts the whole install, examples
        // included; failures to create scripts or logs are ignored.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Could not create the Kode data folder.");
            return;
        }

        File scriptsFolder = new File(getDataFolder(), "scripts");
        File logsFolder = new File(getDataFolder(), "logs");
        if (!scriptsFolder.exists()) {
            scriptsFolder.mkdirs();
        }
        if (!logsFolder.exists()) {
            logsFolder.mkdirs();
        }

        if (!getConfig().getBoolean("auto-install-examples", true)) {
            return;
        }

        for (String resource : EXAMPLE_RESOURCES) {
            // For example "examples/scripts/welcome.kode" becomes
            // <dataFolder>/scripts/welcome.kode; this exists check is what keeps a user's edited
            // copy, since copyResource itself overwrites.
            Path target = getDataFolder().toPath().resolve(resource.replace("examples/", ""));
            if (!Files.exists(target)) {
                copyResource(resource, target);
            }
        }
    }

    private void copyResource(String resourcePath, Path targetPath) {
        try (InputStream inputStream = getResource(resourcePath)) {
            // A resource missing from the jar, or an IO failure, is only logged, so one bad
            // example does not stop the others.
            if (inputStream == null) {
                getLogger().warning("Could not find bundled resource: " + resourcePath);
                return;
            }
            Files.createDirectories(targetPath.getParent());
            Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            getLogger().warning("Could not copy " + resourcePath + ": " + exception.getMessage());
        }
    }
}
