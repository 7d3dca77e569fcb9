/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** Reading and writing are handed to SnakeYAML; the maps it gives are kept as sections. */
public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(final File file) {
        final YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) {
            return config;
        }
        try {
            config.load(file);
        } catch (final IOException e) {
            System.out.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    @Override
    public String saveToString() {
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return root.isEmpty() ? "" : new Yaml(options).dump(root);
    }

    @Override
    public void loadFromString(final String contents) throws IOException {
        root.clear();
        try {
            // A scalar or list at the top level leaves the configuration empty here, while Bukkit
            // throws InvalidConfigurationException.
            if (new Yaml().load(contents) instanceof Map<?, ?> map) {
                root.putAll(sections(map));
            }
        } catch (final YAMLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Map<String, Object> sections(final Map<?, ?> map) {
        final Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(String.valueOf(key), value instanceof Map<?, ?> child ? sections(child) : value));
        return result;
    }
}
