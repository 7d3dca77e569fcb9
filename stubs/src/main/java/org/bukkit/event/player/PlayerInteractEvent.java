/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.Cancellable;

/**
 * Unlike Bukkit, where cancelling denies use of both the clicked block and the item, cancelling
 * here only sets a flag.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block clickedBlock;
    private boolean cancelled;

    public PlayerInteractEvent(final Player player, final Action action, final Block clickedBlock) {
        super(player);
        this.action = action;
        this.clickedBlock = clickedBlock;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clickedBlock;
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
