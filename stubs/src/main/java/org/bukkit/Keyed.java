/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
