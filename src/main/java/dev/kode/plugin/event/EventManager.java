/*
 * Bridges Bukkit events to scripts: each handler maps one event type to a SupportedEvent and calls
 * ScriptLoader.runEventScripts with the player involved (or null) and the raw event. Handlers
 * whose event has an entity subject also pass that entity's type name, such as ZOMBIE, and the
 * entity itself through a five-argument overload. Player commands are first offered to
 * runPlayerCommand. Every handler uses the default priority and does not ignore cancelled events,
 * so scripts also see events another plugin has already cancelled.
 */
package dev.kode.plugin.event;

import dev.kode.plugin.script.ScriptLoader;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.weather.WeatherChangeEvent;

public final class EventManager implements Listener {
    /**
     * The ScriptLoader built in onEnable; the listener holds no other state.
     */
    private final ScriptLoader scriptLoader;

    public EventManager(ScriptLoader scriptLoader) {
        this.scriptLoader = scriptLoader;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_JOIN, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_QUIT, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        // PlayerDeathEvent extends EntityDeathEvent, so a player's death also reaches
        // onEntityDeath and dispatches ENTITY_DEATH with type PLAYER.
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_DEATH, e.getEntity(), e);
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_RESPAWN, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        // Bukkit fires this on every position or look change, so PlayerMove scripts run very
        // often.
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_MOVE, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerChat(PlayerChatEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_CHAT, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        // A true result means the message was handled as a script command and PlayerCommand hooks
        // are skipped; the message still starts with the slash.
        if (scriptLoader.runPlayerCommand(e.getMessage(), e.getPlayer(), e)) {
            return;
        }
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_COMMAND, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerLevelChange(PlayerLevelChangeEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_LEVEL_CHANGE, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerSneak(PlayerToggleSneakEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_SNEAK, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerSprint(PlayerToggleSprintEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_SPRINT, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerToggleFlight(PlayerToggleFlightEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_TOGGLE_FLIGHT, e.getPlayer(), e);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent e) {
        // The player passed is the one breaking the block.
        scriptLoader.runEventScripts(SupportedEvent.BLOCK_BREAK, e.getPlayer(), e);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.BLOCK_PLACE, e.getPlayer(), e);
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent e) {
        // Skip EntityDamageByEntityEvent — it is handled separately below
        if (e instanceof EntityDamageByEntityEvent) return;

        // EntityDamageByEntityEvent is a subclass of this event, so Bukkit calls both handlers for
        // it; the return above keeps such damage out of ENTITY_DAMAGE. The player is non-null only
        // when the damaged entity is a player.
        Player player = e.getEntity() instanceof Player p ? p : null;
        String entityType = e.getEntity().getType().name();
        scriptLoader.runEventScripts(SupportedEvent.ENTITY_DAMAGE, player, e, entityType, e.getEntity());
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent e) {
        // The player argument is the victim, not the attacker, and is null unless the victim is a
        // player.
        Player player = e.getEntity() instanceof Player p ? p : null;
        String entityType = e.getEntity().getType().name();
        scriptLoader.runEventScripts(SupportedEvent.ENTITY_DAMAGE_BY_ENTITY, player, e, entityType, e.getEntity());
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent e) {
        Player player = e.getEntity() instanceof Player p ? p : null;
        String entityType = e.getEntity().getType().name();
        scriptLoader.runEventScripts(SupportedEvent.ENTITY_DEATH, player, e, entityType, e.getEntity());
    }

    @EventHandler
    public void onEntitySpawn(EntitySpawnEvent e) {
        String entityType = e.getEntity().getType().name();
        // The player is always null here; scripts get the spawned entity and its type through the
        // extra arguments.
        scriptLoader.runEventScripts(SupportedEvent.ENTITY_SPAWN, null, e, entityType, e.getEntity());
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent e) {
        // A shooter may be a player, another entity, a block source or null; only a Player is
        // passed, and no entity type is given.
        Player shooter = e.getEntity().getShooter() instanceof Player p ? p : null;
        scriptLoader.runEventScripts(SupportedEvent.PROJECTILE_HIT, shooter, e);
    }

    @EventHandler
    public void onWeatherChange(WeatherChangeEvent e) {
        // Weather has no player or entity, so only the event is passed.
        scriptLoader.runEventScripts(SupportedEvent.WEATHER_CHANGE, null, e);
    }

    @EventHandler
    public void onExplode(EntityExplodeEvent e) {
        // The exploding entity is passed with its type name, e.g. CREEPER; the player argument is
        // set only if that entity is itself a player.
        Player player = e.getEntity() instanceof Player p ? p : null;
        String entityType = e.getEntity().getType().name();
        scriptLoader.runEventScripts(SupportedEvent.EXPLODE, player, e, entityType, e.getEntity());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // getWhoClicked returns a HumanEntity, so the pattern match narrows it to Player and
        // passes null otherwise.
        Player player = e.getWhoClicked() instanceof Player p ? p : null;
        scriptLoader.runEventScripts(SupportedEvent.INVENTORY_CLICK, player, e);
    }

    @EventHandler
    public void onItemPickup(PlayerPickupItemEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.ITEM_PICKUP, e.getPlayer(), e);
    }

    @EventHandler
    public void onFurnaceSmelt(FurnaceSmeltEvent e) {
        // Smelting has no player, so scripts receive only the event.
        scriptLoader.runEventScripts(SupportedEvent.FURNACE_SMELT, null, e);
    }

    @EventHandler
    public void onCraftItem(CraftItemEvent e) {
        Player player = e.getWhoClicked() instanceof Player p ? p : null;
        scriptLoader.runEventScripts(SupportedEvent.CRAFT_ITEM, player, e);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_INTERACT, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_DROP_ITEM, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerGameModeChange(PlayerGameModeChangeEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_GAME_MODE_CHANGE, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerBedEnter(PlayerBedEnterEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_BED_ENTER, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerFish(PlayerFishEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_FISH, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerConsume(PlayerItemConsumeEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_CONSUME, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerKick(PlayerKickEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_KICK, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent e) {
        // PlayerPortalEvent extends PlayerTeleportEvent, so portal travel also reaches this
        // handler and runs PlayerTeleport scripts as well as PlayerPortal ones.
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_TELEPORT, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerPortal(PlayerPortalEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_PORTAL, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerSwapHands(PlayerSwapHandItemsEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_SWAP_HANDS, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerHeldItemChange(PlayerItemHeldEvent e) {
        // Fires when the selected hotbar slot changes.
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_HELD_ITEM_CHANGE, e.getPlayer(), e);
    }

    @EventHandler
    public void onSignChange(SignChangeEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.SIGN_CHANGE, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent e) {
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_ADVANCEMENT, e.getPlayer(), e);
    }

    @EventHandler
    public void onPlayerShootBow(EntityShootBowEvent e) {
        // This event fires for any shooting entity; the player is null when a mob shoots, and
        // PlayerShootBow scripts still run.
        Player player = e.getEntity() instanceof Player p ? p : null;
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_SHOOT_BOW, player, e);
    }

    @EventHandler
    public void onBlockBurn(BlockBurnEvent e) {
        // A burning block has no player, so null is passed.
        scriptLoader.runEventScripts(SupportedEvent.BLOCK_BURN, null, e);
    }

    @EventHandler
    public void onPlayerOpenInventory(InventoryOpenEvent e) {
        // InventoryOpenEvent.getPlayer returns a HumanEntity, hence the narrowing.
        Player player = e.getPlayer() instanceof Player p ? p : null;
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_OPEN_INVENTORY, player, e);
    }

    @EventHandler
    public void onEntityToggleGlide(EntityToggleGlideEvent e) {
        Player player = e.getEntity() instanceof Player p ? p : null;
        // Glide toggles of non-player entities still dispatch PLAYER_TOGGLE_GLIDE, with a null
        // player.
        scriptLoader.runEventScripts(SupportedEvent.PLAYER_TOGGLE_GLIDE, player, e);
    }

    @EventHandler
    public void onEntityTame(EntityTameEvent e) {
        // The owner is an AnimalTamer, which need not be a Player; the tamed animal and its type
        // are passed as the entity arguments.
        Player owner = e.getOwner() instanceof Player p ? p : null;
        String entityType = e.getEntity().getType().name();
        scriptLoader.runEventScripts(SupportedEvent.ENTITY_TAME, owner, e, entityType, e.getEntity());
    }
}
