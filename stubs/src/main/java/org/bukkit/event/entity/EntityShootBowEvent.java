/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    /**
     * Fixed here; Bukkit's event lets listeners replace the projectile with setProjectile.
     */
    private final Entity projectile;
    private final float force;
    private boolean cancelled;

    public EntityShootBowEvent(final LivingEntity shooter, final Entity projectile, final float force) {
        super(shooter);
        this.projectile = projectile;
        this.force = force;
    }

    public Entity getProjectile() {
        return projectile;
    }

    public float getForce() {
        return force;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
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
