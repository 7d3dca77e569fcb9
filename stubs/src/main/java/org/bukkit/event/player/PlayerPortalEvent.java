/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.Location;

public class PlayerPortalEvent extends PlayerTeleportEvent {
    public PlayerPortalEvent(final Player player, final Location from, final Location to, final TeleportCause cause) {
        super(player, from, to, cause);
    }
}
