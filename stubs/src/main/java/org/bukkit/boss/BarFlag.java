/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG
}
