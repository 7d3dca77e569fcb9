/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, AnimalTamer {
    PlayerInventory getInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    void closeInventory();
    int getFoodLevel();
    void setFoodLevel(int value);
    void setSaturation(float value);
}
