/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
    void setType(Material type);
    int getX();
    int getY();
    int getZ();
}
