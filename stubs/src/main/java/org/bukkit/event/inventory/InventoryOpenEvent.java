/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.event.Cancellable;

public class InventoryOpenEvent extends Event implements Cancellable {
    private final Inventory inventory;
    private final HumanEntity player;
    private boolean cancelled;

    /**
     * Bukkit derives both values from an InventoryView; this stub takes them directly.
     */
    public InventoryOpenEvent(final Inventory inventory, final HumanEntity player) {
        this.inventory = inventory;
        this.player = player;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public HumanEntity getPlayer() {
        return player;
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
