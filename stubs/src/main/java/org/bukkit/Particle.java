/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit;

public enum Particle {
    HEART, FLAME, SMOKE, CLOUD, PORTAL, NOTE, CRIT, HAPPY_VILLAGER, END_ROD, EXPLOSION,
    TOTEM_OF_UNDYING
}
