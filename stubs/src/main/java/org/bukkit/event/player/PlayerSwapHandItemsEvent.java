/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.Cancellable;

/**
 * Unlike Bukkit, both items are final here, with no setMainHandItem or setOffHandItem.
 */
public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    private final ItemStack mainHandItem;
    private final ItemStack offHandItem;
    private boolean cancelled;

    public PlayerSwapHandItemsEvent(final Player player, final ItemStack mainHandItem, final ItemStack offHandItem) {
        super(player);
        this.mainHandItem = mainHandItem;
        this.offHandItem = offHandItem;
    }

    public ItemStack getMainHandItem() {
        return mainHandItem;
    }

    public ItemStack getOffHandItem() {
        return offHandItem;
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
