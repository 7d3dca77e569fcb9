/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.Location;
import org.bukkit.event.Cancellable;

/**
 * Unlike Bukkit, from and to are final here, with no setFrom or setTo.
 */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private final Location from;
    private final Location to;
    private boolean cancelled;

    public PlayerMoveEvent(final Player player, final Location from, final Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        cancelled = cancel;
    }
}
