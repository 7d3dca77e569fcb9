/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Carries the previous and new held-slot numbers exactly as passed to the constructor, plus a
 * cancel flag that only setCancelled changes.
 */
public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private final int previousSlot;
    private final int newSlot;
    private boolean cancelled;

    public PlayerItemHeldEvent(final Player player, final int previousSlot, final int newSlot) {
        super(player);
        this.previousSlot = previousSlot;
        this.newSlot = newSlot;
    }

    public int getPreviousSlot() {
        return previousSlot;
    }

    public int getNewSlot() {
        return newSlot;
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
