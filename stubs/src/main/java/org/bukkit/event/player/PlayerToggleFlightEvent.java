/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerToggleFlightEvent extends PlayerEvent implements Cancellable {
    private final boolean flying;
    private boolean cancelled;

    public PlayerToggleFlightEvent(final Player player, final boolean flying) {
        super(player);
        this.flying = flying;
    }

    public boolean isFlying() {
        return flying;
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
