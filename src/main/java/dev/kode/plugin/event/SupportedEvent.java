/*
 * Lists every event scripts can hook and the name scripts use for it, and resolves a raw name from
 * a script to a constant. Matching ignores case, surrounding whitespace, underscores and spaces,
 * so both the script name and the constant spelling resolve.
 */
package dev.kode.plugin.event;

import java.util.Locale;
import java.util.Optional;

public enum SupportedEvent {
    PLAYER_JOIN("PlayerJoin"),
    PLAYER_QUIT("PlayerQuit"),
    PLAYER_DEATH("PlayerDeath"),
    PLAYER_RESPAWN("PlayerRespawn"),
    PLAYER_MOVE("PlayerMove"),
    PLAYER_CHAT("PlayerChat"),
    PLAYER_COMMAND("PlayerCommand"),
    PLAYER_LEVEL_CHANGE("PlayerLevelChange"),
    PLAYER_SNEAK("PlayerSneak"),
    PLAYER_SPRINT("PlayerSprint"),
    PLAYER_TOGGLE_FLIGHT("PlayerToggleFlight"),
    PLAYER_INTERACT("PlayerInteract"),
    PLAYER_DROP_ITEM("PlayerDropItem"),
    PLAYER_GAME_MODE_CHANGE("PlayerGameModeChange"),
    PLAYER_BED_ENTER("PlayerBedEnter"),
    PLAYER_FISH("PlayerFish"),
    PLAYER_CONSUME("PlayerConsume"),
    PLAYER_KICK("PlayerKick"),
    PLAYER_TELEPORT("PlayerTeleport"),
    PLAYER_PORTAL("PlayerPortal"),
    PLAYER_SWAP_HANDS("PlayerSwapHands"),
    PLAYER_HELD_ITEM_CHANGE("PlayerHeldItemChange"),
    SIGN_CHANGE("SignChange"),
    PLAYER_ADVANCEMENT("PlayerAdvancement"),
    PLAYER_SHOOT_BOW("PlayerShootBow"),
    PLAYER_TOGGLE_GLIDE("PlayerToggleGlide"),
    BLOCK_BREAK("BlockBreak"),
    BLOCK_PLACE("BlockPlace"),
    BLOCK_BURN("BlockBurn"),
    ENTITY_TAME("EntityTame"),
    ENTITY_DAMAGE("EntityDamage"),
    ENTITY_DAMAGE_BY_ENTITY("EntityDamageByEntity"),
    ENTITY_DEATH("EntityDeath"),
    ENTITY_SPAWN("EntitySpawn"),
    PROJECTILE_HIT("ProjectileHit"),
    WEATHER_CHANGE("WeatherChange"),
    EXPLODE("Explode"),
    INVENTORY_CLICK("InventoryClick"),
    PLAYER_OPEN_INVENTORY("PlayerOpenInventory"),
    ITEM_PICKUP("ItemPickup"),
    FURNACE_SMELT("FurnaceSmelt"),
    CRAFT_ITEM("CraftItem");

    /**
     * Display form returned by getScriptName; fromScriptName compares only its normalized form,
     * not this exact text.
     */
    private final String scriptName;

    SupportedEvent(String scriptName) {
        this.scriptName = scriptName;
    }

    public String getScriptName() {
        return scriptName;
    }

    public static Optional<SupportedEvent> fromScriptName(String rawName) {
        // rawName must be non-null, as trim is called on it. E.g. " Player_Join " and "PLAYER
        // JOIN" both normalize to "playerjoin" and match PLAYER_JOIN.
        String normalized = rawName.trim().replace("_", "").replace(" ", "").toLowerCase(Locale.ROOT);
        // Linear scan in declaration order; the first constant whose normalized name matches wins,
        // and no match gives an empty Optional.
        for (SupportedEvent value : values()) {
            String candidate = value.scriptName.replace("_", "").replace(" ", "").toLowerCase(Locale.ROOT);
            if (candidate.equals(normalized)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
