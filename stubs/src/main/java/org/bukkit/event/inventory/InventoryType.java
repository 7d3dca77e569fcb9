/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER, CRAFTING, WORKBENCH, FURNACE, ENDER_CHEST, ANVIL, ENCHANTING, MERCHANT
}
