/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void addPlayer(Player player);
    void removeAll();
    void setVisible(boolean visible);
}
