/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.Location;
import org.bukkit.event.Cancellable;

/**
 * Unlike Bukkit, where this event extends PlayerMoveEvent, it extends PlayerEvent here, and
 * TeleportCause lists fewer causes.
 */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    private final Location from;
    private final Location to;
    private final TeleportCause cause;
    private boolean cancelled;

    public PlayerTeleportEvent(final Player player, final Location from, final Location to, final TeleportCause cause) {
        super(player);
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public TeleportCause getCause() {
        return cause;
    }

    public enum TeleportCause {
        ENDER_PEARL, COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, END_GATEWAY, SPECTATE, UNKNOWN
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
