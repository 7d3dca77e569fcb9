/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();
    void setDisplayName(String name);
    void setPlayerListName(String name);
    int getTotalExperience();
    int getLevel();
    void giveExp(int amount);
    int getPing();
    boolean isFlying();
    void setFlying(boolean value);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    void setWalkSpeed(float value);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void sendActionBar(String message);
    void kickPlayer(String message);
    void playSound(Location location, Sound sound, float volume, float pitch);
}
