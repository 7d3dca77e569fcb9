/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit;

import dev.kode.standin.StandInPotionEffectType;
import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> {
    Registry<PotionEffectType> EFFECT = StandInPotionEffectType::byKey;

    T get(NamespacedKey key);
}
