/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    /**
     * Damage is fixed here; Bukkit's event also has setDamage so listeners can change it.
     */
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(final Entity damagee, final DamageCause cause, final double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }

    public enum DamageCause {
        ENTITY_ATTACK, PROJECTILE, FALL, FIRE, LAVA, DROWNING, SUFFOCATION, VOID, MAGIC, STARVATION,
        ENTITY_EXPLOSION, LIGHTNING, CUSTOM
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
