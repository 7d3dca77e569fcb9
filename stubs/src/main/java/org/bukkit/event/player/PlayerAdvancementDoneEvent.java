/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.advancement.Advancement;

public class PlayerAdvancementDoneEvent extends PlayerEvent {
    private final Advancement advancement;

    public PlayerAdvancementDoneEvent(final Player player, final Advancement advancement) {
        super(player);
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return advancement;
    }
}
