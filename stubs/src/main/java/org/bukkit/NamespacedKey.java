/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(final String namespace, final String key) {
        // Bukkit rejects uppercase and other invalid characters, but this lowercases any text.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public static NamespacedKey minecraft(final String key) {
        return new NamespacedKey("minecraft", key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }
}
