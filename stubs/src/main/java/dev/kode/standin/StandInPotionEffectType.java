/* Stand-in for the Paper server API (stubs/): the plain server behind it, not a Minecraft server. */
package dev.kode.standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.potion.PotionEffectType;

/** The effects behind Registry.EFFECT: a common set, looked up by their minecraft keys. */
public final class StandInPotionEffectType extends PotionEffectType {
    private static final Map<NamespacedKey, PotionEffectType> TYPES = new HashMap<>();

    static {
        for (final String name : List.of("speed", "slowness", "haste", "mining_fatigue", "strength",
                "instant_health", "instant_damage", "jump_boost", "nausea", "regeneration", "resistance",
                "fire_resistance", "water_breathing", "invisibility", "blindness", "night_vision", "hunger",
                "weakness", "poison", "wither", "health_boost", "absorption", "saturation", "glowing",
                "levitation", "luck", "slow_falling")) {
            final NamespacedKey key = NamespacedKey.minecraft(name);
            TYPES.put(key, new StandInPotionEffectType(key));
        }
    }

    private final NamespacedKey key;

    private StandInPotionEffectType(final NamespacedKey key) {
        this.key = key;
    }

    public static PotionEffectType byKey(final NamespacedKey key) {
        return TYPES.get(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.getKey();
    }
}
