/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityToggleGlideEvent extends EntityEvent implements Cancellable {
    private final boolean gliding;
    private boolean cancelled;

    public EntityToggleGlideEvent(final LivingEntity livingEntity, final boolean gliding) {
        super(livingEntity);
        this.gliding = gliding;
    }

    public boolean isGliding() {
        return gliding;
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
