/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    void setHelmet(ItemStack helmet);
    void setChestplate(ItemStack chestplate);
    void setLeggings(ItemStack leggings);
    void setBoots(ItemStack boots);
}
