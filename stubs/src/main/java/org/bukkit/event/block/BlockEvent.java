/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    private final Block block;

    public BlockEvent(final Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
