/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;

public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity whoClicked;
    private boolean cancelled;

    public InventoryClickEvent(final HumanEntity whoClicked) {
        this.whoClicked = whoClicked;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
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
