/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.potion;

import org.bukkit.Keyed;

public abstract class PotionEffectType implements Keyed {
}
