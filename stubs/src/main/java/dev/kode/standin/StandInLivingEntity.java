/* Stand-in for the Paper server API (stubs/): the plain server behind it, not a Minecraft server. */
package dev.kode.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A living entity: health, max health and potion effects. */
public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = 20;
    private final AttributeInstance maxHealth = new AttributeInstance() {
        private double base = 20;

        @Override
        public double getValue() {
            return base;
        }

        @Override
        public void setBaseValue(final double value) {
            base = value;
            change("max health " + StandInServer.number(value));
        }
    };

    public StandInLivingEntity(final StandInServer server, final EntityType type, final String name, final UUID uniqueId,
                               final Location location) {
        super(server, type, name, uniqueId, location);
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(final double health) {
        // Takes any value here, where Paper throws for health below zero or above max health.
        this.health = health;
        change("health " + StandInServer.number(health));
    }

    @Override
    public AttributeInstance getAttribute(final Attribute attribute) {
        // Only max health has an instance in this stub, while Paper also gives instances for the
        // other attributes a living entity has.
        return attribute == Attribute.GENERIC_MAX_HEALTH ? maxHealth : null;
    }

    @Override
    public boolean addPotionEffect(final PotionEffect effect) {
        effects.put(effect.getType(), effect);
        change("effect " + effect.getType() + " for " + effect.getDuration() + " ticks, amplifier " + effect.getAmplifier());
        return true;
    }

    @Override
    public void removePotionEffect(final PotionEffectType type) {
        if (effects.remove(type) != null) {
            change("effect " + type + " removed");
        }
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }
}
