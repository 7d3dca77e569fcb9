/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, BLOCK_ANVIL_LAND, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP,
    ENTITY_ENDERMAN_TELEPORT, ENTITY_VILLAGER_NO, ENTITY_VILLAGER_YES, UI_TOAST_CHALLENGE_COMPLETE
}
