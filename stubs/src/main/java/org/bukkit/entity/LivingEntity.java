/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    AttributeInstance getAttribute(Attribute attribute);
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
}
