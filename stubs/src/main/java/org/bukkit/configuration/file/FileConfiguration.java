/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Values live in nested maps; a dotted path such as "a.b" names the key b inside the section a.
 */
public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();

    /**
     * An empty path gives null here, whereas Bukkit returns the section itself; the separator is
     * always '.', and no defaults are consulted, unlike Bukkit's configurable separator and
     * defaults.
     */
    public Object get(final String path) {
        Object current = root;
        for (final String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> section)) {
                return null;
            }
            current = section.get(part);
        }
        return current;
    }

    public boolean contains(final String path) {
        return get(path) != null;
    }

    /** A null value removes the path. */
    @SuppressWarnings("unchecked")
    public void set(final String path, final Object value) {
        final String[] parts = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            final Object child = section.get(parts[i]);
            if (child instanceof Map<?, ?>) {
                section = (Map<String, Object>) child;
            } else if (value == null) {
                return;
            } else {
                final Map<String, Object> created = new LinkedHashMap<>();
                section.put(parts[i], created);
                section = created;
            }
        }
        if (value == null) {
            section.remove(parts[parts.length - 1]);
        } else {
            section.put(parts[parts.length - 1], value);
        }
    }

    public String getString(final String path, final String def) {
        final Object value = get(path);
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }

    public boolean getBoolean(final String path, final boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(final String path, final int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public Set<String> getKeys(final boolean deep) {
        final Set<String> keys = new LinkedHashSet<>();
        collectKeys(root, "", deep, keys);
        return keys;
    }

    private static void collectKeys(final Map<?, ?> section, final String prefix, final boolean deep, final Set<String> keys) {
        for (final Map.Entry<?, ?> entry : section.entrySet()) {
            final String key = prefix + entry.getKey();
            keys.add(key);
            if (deep && entry.getValue() instanceof Map<?, ?> child) {
                collectKeys(child, key + ".", true, keys);
            }
        }
    }

    public void save(final File file) throws IOException {
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(final File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public abstract String saveToString();

    /**
     * Bukkit declares InvalidConfigurationException for bad content here; this stub uses
     * IOException instead.
     */
    public abstract void loadFromString(String contents) throws IOException;
}
