/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private final boolean bedSpawn;

    public PlayerRespawnEvent(final Player player, final boolean bedSpawn) {
        super(player);
        this.bedSpawn = bedSpawn;
    }

    public boolean isBedSpawn() {
        return bedSpawn;
    }
}
