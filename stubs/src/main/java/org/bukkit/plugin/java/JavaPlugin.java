/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, reloadConfig does not set the jar's config.yml as defaults, so keys missing from
 * the data folder's file have no fallback. saveDefaultConfig quietly does nothing when the jar has
 * no config.yml, where Bukkit throws. getCommand reads only the map passed to init, not the
 * server's command map.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the stand-in server once it has made the plug-in from plugin.yml. */
    public final void init(final Server server, final String name, final File dataFolder, final ClassLoader classLoader,
                           final Logger logger, final Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Called by the stand-in server around onEnable and onDisable. */
    public final void setEnabled(final boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return name;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(final String name) {
        return commands.get(name.toLowerCase());
    }

    public InputStream getResource(final String filename) {
        final URL url = classLoader.getResource(filename);
        if (url == null) {
            return null;
        }
        try {
            final URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (final IOException e) {
            return null;
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /** Copies config.yml from the jar unless the data folder already holds one. */
    public void saveDefaultConfig() {
        final File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(in, file.toPath());
            }
        } catch (final IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
