/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    void clear();
    InventoryType getType();
}
