package dev.kode.plugin.script;

import dev.kode.plugin.KodePlugin;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML-backed persistent key-value storage for Kode scripts.
 *
 * <p>Data is stored in {@code storage.yml} inside the plugin's data folder.</p>
 */
public final class PersistentStorage {

    private static final String FILE_NAME = "storage.yml";

    private final KodePlugin plugin;
    private final File file;
    private YamlConfiguration config;

    /**
     * Creates a new persistent storage backed by YAML.
     *
     * @param plugin the owning plugin
     */
    public PersistentStorage(final KodePlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        // Loaded eagerly, so get works before any set.
        this.reload();
    }

    /**
     * Reloads stored data from disk.
     */
    public void reload() {
        // A missing file gives an empty configuration; the file is created only by the first save.
        this.config = this.file.exists()
                ? YamlConfiguration.loadConfiguration(this.file)
                : new YamlConfiguration();
    }

    /**
     * Stores a key-value pair and flushes to disk.
     *
     * @param key   the storage key (case-insensitive)
     * @param value the value to store (String, Integer, Boolean, etc.)
     */
    public void set(final String key, final Object value) {
        this.config.set(this.normalise(key), value);
        // Every set rewrites the whole file synchronously; a loop of n sets writes the file n
        // times.
        this.save();
    }

    /**
     * Retrieves a value by key.
     *
     * @param key the storage key
     * @return the stored value, or null if not found
     */
    public Object get(final String key) {
        return this.config.get(this.normalise(key));
    }

    /**
     * Returns true if the key exists in storage.
     */
    public boolean contains(final String key) {
        return this.config.contains(this.normalise(key));
    }

    /**
     * Returns all top-level stored keys.
     */
    public Set<String> keys() {
        return this.config.getKeys(false);
    }

    /**
     * Flushes the current data to disk.
     */
    private void save() {
        try {
            this.config.save(this.file);
        } catch (final IOException e) {
            // Failures are logged and swallowed; the value stays in memory, and a later reload
            // would drop it.
            this.plugin.getLogger().warning("[Kode] Failed to save storage.yml: " + e.getMessage());
        }
    }

    private String normalise(final String key) {
        // Keys are trimmed and lower-cased. A "." in a key is a YAML path separator, so
        // "stats.kills" is stored nested under "stats", and keys() then reports only "stats".
        return key.trim().toLowerCase(Locale.ROOT);
    }
}
