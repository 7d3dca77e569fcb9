/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerToggleSprintEvent extends PlayerEvent implements Cancellable {
    private final boolean sprinting;
    private boolean cancelled;

    public PlayerToggleSprintEvent(final Player player, final boolean sprinting) {
        super(player);
        this.sprinting = sprinting;
    }

    public boolean isSprinting() {
        return sprinting;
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
