/*
 * Tests that "on <event>:" hooks in scripts run for Bukkit events, that each hook sees its event's
 * variables, and that entity filters and event subclasses choose which hooks run. Script commands
 * with their arguments, permissions and cooldowns are tested too, as are custom events raised by
 * emit. Most tests fire events directly with server.callEvent on objects built here and check the
 * log lines the hooks print. Others type commands as a player and compare the replies.
 */
package dev.kode.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.kode.standin.StandInPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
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
import org.bukkit.event.inventory.InventoryType;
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
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.junit.jupiter.api.Test;

class EventsTest extends ServerTest {

    @Test
    void hooksRunForTheServersEventsWithTheirVariables() throws Exception {
        config("auto-install-examples: false");
        // "on player join:" is written with a space and lower case and still runs for PlayerJoin.
        // The chat hook cancels only the message "secret".
        script("hooks",
                "on player join:",
                "    send \"hi player.name\"",
                "on PlayerChat:",
                "    if $message == \"secret\":",
                "        cancel_event",
                "on EntityDamageByEntity:",
                "    log info hit entity.type by $attacker_name ($attacker_is_player) for $damage $cause",
                "on EntityDamage:",
                "    log info damage hook");
        start();
        assertEquals(List.of("Steve joined the game", "[to Steve] hi Steve"), run("join Steve"));
        // The cancelled "secret" prints nothing, so only the second chat line appears.
        assertEquals(List.of("<Steve> open"), run("Steve: secret", "Steve: open"));

        StandInPlayer steve = server.join("Steve");
        Entity cow = server.world().spawnEntity(new Location(server.world(), 2, 64, 0), EntityType.COW);
        // entity.type and $cause are lower-cased, and the damage 4 prints without decimals. Only
        // the EntityDamageByEntity line is expected, so the EntityDamage hook logs nothing for
        // this event.
        assertEquals(List.of("[Kode] hit cow by Steve (true) for 4 entity_attack"),
                printedBy(() -> server.callEvent(new EntityDamageByEntityEvent(steve, cow, DamageCause.ENTITY_ATTACK, 4))));
    }

    /** A stand-in for an interface-only type: each named method returns its value. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<T> type, final Map<String, Object> values) {
        // Every method call on the returned object looks up the method's name only and ignores its
        // arguments. A name missing from the map returns null, so calling such a method with a
        // primitive return type throws NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> values.get(method.getName()));
    }

    @Test
    void everyEventReachesItsHookWithItsVariables() throws Exception {
        // Keys are hook names and values are the text logged after the name. Insertion order fixes
        // the order of the hooks in the script.
        Map<String, String> hooks = new LinkedHashMap<>();
        hooks.put("PlayerJoin", "player.name");
        hooks.put("PlayerQuit", "player.name");
        hooks.put("PlayerDeath", "player.name");
        hooks.put("PlayerRespawn", "$is_bed_spawn");
        hooks.put("PlayerMove", "$to_x $to_y $to_z");
        hooks.put("PlayerChat", "$message");
        hooks.put("PlayerCommand", "player.name");
        hooks.put("PlayerLevelChange", "$old_level $new_level");
        hooks.put("PlayerSneak", "$sneaking");
        hooks.put("PlayerSprint", "$sprinting");
        hooks.put("PlayerToggleFlight", "$flying");
        hooks.put("PlayerInteract", "$action $block_type");
        hooks.put("PlayerDropItem", "$item");
        hooks.put("PlayerGameModeChange", "$gamemode $old_gamemode");
        hooks.put("PlayerBedEnter", "player.name");
        hooks.put("PlayerFish", "$state");
        hooks.put("PlayerConsume", "$item");
        hooks.put("PlayerKick", "$reason");
        hooks.put("PlayerTeleport", "$from_x $to_x $cause");
        hooks.put("PlayerPortal", "$portal_type");
        hooks.put("PlayerSwapHands", "$main_hand_item $off_hand_item");
        hooks.put("PlayerHeldItemChange", "$slot $previous_slot");
        hooks.put("SignChange", "$line1/$line2");
        hooks.put("PlayerAdvancement", "$advancement");
        hooks.put("PlayerShootBow", "$force $is_critical");
        hooks.put("PlayerToggleGlide", "$gliding");
        hooks.put("BlockBreak", "$block_type");
        hooks.put("BlockPlace", "$block_type");
        hooks.put("BlockBurn", "$block_type $x $y $z");
        hooks.put("EntityTame", "$entity_type player.name");
        hooks.put("EntityDamage", "$damage $cause entity.type");
        hooks.put("EntityDamageByEntity", "$attacker_type");
        hooks.put("EntityDeath", "entity.type");
        hooks.put("EntitySpawn", "entity.type");
        hooks.put("ProjectileHit", "$projectile_type $shooter_is_player $shooter");
        hooks.put("WeatherChange", "changed");
        hooks.put("Explode", "entity.type");
        hooks.put("InventoryClick", "player.name");
        hooks.put("PlayerOpenInventory", "$inventory_type");
        hooks.put("ItemPickup", "$item");
        hooks.put("FurnaceSmelt", "$input $result");
        hooks.put("CraftItem", "$item");
        List<String> lines = new ArrayList<>();
        // Each hook becomes two script lines: the "on X:" header and a "log info X vars" body
        // indented four spaces.
        hooks.forEach((event, vars) -> lines.addAll(List.of("on " + event + ":", "    log info " + event + " " + vars)));
        config("auto-install-examples: false");
        script("all", lines.toArray(new String[0]));
        start();

        StandInPlayer steve = server.join("Steve");
        // The fractional coordinates show that position variables are whole block numbers: 1.5
        // gives 1 and -2.5 gives -3, as the PlayerMove line expects.
        Location at = new Location(server.world(), 1.5, 64, -2.5);
        Block block = server.world().getBlockAt(3, 60, 4);
        block.setType(Material.STONE);
        LivingEntity wolf = (LivingEntity) server.world().spawnEntity(at, EntityType.WOLF);
        Entity tnt = server.world().spawnEntity(at, EntityType.TNT);
        ItemStack bread = new ItemStack(Material.BREAD);
        // These interface types are built with proxy. Each one answers only the getters listed in
        // its map, which are all the hooks read from it.
        Item dropped = proxy(Item.class, Map.of("getItemStack", bread));
        AbstractArrow arrow = proxy(AbstractArrow.class, Map.of("getType", EntityType.ARROW, "isCritical", true, "getShooter", wolf));
        Inventory chest = proxy(Inventory.class, Map.of("getType", InventoryType.CHEST));
        Recipe recipe = proxy(Recipe.class, Map.of("getResult", new ItemStack(Material.CAKE)));
        Advancement advancement = proxy(Advancement.class, Map.of("getKey", NamespacedKey.minecraft("story/mine_stone")));

        // Each event is paired with a log line that its hook must print. The map keeps the order
        // in which the events are fired.
        Map<Event, String> expected = new LinkedHashMap<>();
        expected.put(new PlayerJoinEvent(steve), "PlayerJoin Steve");
        expected.put(new PlayerQuitEvent(steve), "PlayerQuit Steve");
        expected.put(new PlayerDeathEvent(steve), "PlayerDeath Steve");
        expected.put(new PlayerRespawnEvent(steve, true), "PlayerRespawn true");
        expected.put(new PlayerMoveEvent(steve, steve.getLocation(), at), "PlayerMove 1 64 -3");
        expected.put(new PlayerChatEvent(steve, "hi there"), "PlayerChat hi there");
        expected.put(new PlayerCommandPreprocessEvent(steve, "/nothing"), "PlayerCommand Steve");
        expected.put(new PlayerLevelChangeEvent(steve, 2, 3), "PlayerLevelChange 2 3");
        expected.put(new PlayerToggleSneakEvent(steve, true), "PlayerSneak true");
        expected.put(new PlayerToggleSprintEvent(steve, false), "PlayerSprint false");
        expected.put(new PlayerToggleFlightEvent(steve, true), "PlayerToggleFlight true");
        expected.put(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK, block), "PlayerInteract right_click_block stone");
        expected.put(new PlayerDropItemEvent(steve, dropped), "PlayerDropItem bread");
        // The old game mode is reported as "survival" and the new one as "creative".
        expected.put(new PlayerGameModeChangeEvent(steve, GameMode.CREATIVE), "PlayerGameModeChange creative survival");
        expected.put(new PlayerBedEnterEvent(steve), "PlayerBedEnter Steve");
        expected.put(new PlayerFishEvent(steve, PlayerFishEvent.State.CAUGHT_FISH), "PlayerFish caught_fish");
        expected.put(new PlayerItemConsumeEvent(steve, bread), "PlayerConsume bread");
        expected.put(new PlayerKickEvent(steve, "spam"), "PlayerKick spam");
        // Only $to_x follows from "at" here: 1.5 gives 1.
        expected.put(new PlayerTeleportEvent(steve, steve.getLocation(), at, TeleportCause.ENDER_PEARL), "PlayerTeleport 0 1 ender_pearl");
        expected.put(new PlayerPortalEvent(steve, at, at, TeleportCause.NETHER_PORTAL), "PlayerPortal nether_portal");
        // A null off-hand item is reported as "air".
        expected.put(new PlayerSwapHandItemsEvent(steve, bread, null), "PlayerSwapHands bread air");
        // The constructor takes the previous slot first: $slot is 4 and $previous_slot is 1.
        expected.put(new PlayerItemHeldEvent(steve, 1, 4), "PlayerHeldItemChange 4 1");
        // A null sign line prints as empty text, giving "Hello/".
        expected.put(new SignChangeEvent(block, steve, new String[]{"Hello", null}), "SignChange Hello/");
        expected.put(new PlayerAdvancementDoneEvent(steve, advancement), "PlayerAdvancement story/mine_stone");
        // A bow shot fires the hook named PlayerShootBow. $is_critical comes from the arrow's
        // isCritical, and the force 0.5 prints as 0.5.
        expected.put(new EntityShootBowEvent(steve, arrow, 0.5f), "PlayerShootBow 0.5 true");
        expected.put(new EntityToggleGlideEvent(steve, true), "PlayerToggleGlide true");
        expected.put(new BlockBreakEvent(block, steve), "BlockBreak stone");
        expected.put(new BlockPlaceEvent(block, steve), "BlockPlace stone");
        expected.put(new BlockBurnEvent(block), "BlockBurn stone 3 60 4");
        expected.put(new EntityTameEvent(wolf, steve), "EntityTame wolf Steve");
        expected.put(new EntityDamageEvent(wolf, DamageCause.FALL, 2.5), "EntityDamage 2.5 fall wolf");
        expected.put(new EntityDamageByEntityEvent(tnt, wolf, DamageCause.ENTITY_EXPLOSION, 1), "EntityDamageByEntity tnt");
        expected.put(new EntityDeathEvent(wolf), "EntityDeath wolf");
        expected.put(new EntitySpawnEvent(tnt), "EntitySpawn tnt");
        // The arrow's shooter is the wolf, so $shooter_is_player is false and $shooter prints the
        // wolf's toString.
        expected.put(new ProjectileHitEvent(arrow), "ProjectileHit arrow false " + wolf);
        // This hook logs the literal word "changed" and no variable.
        expected.put(new WeatherChangeEvent(server.world(), true), "WeatherChange changed");
        expected.put(new EntityExplodeEvent(tnt), "Explode tnt");
        expected.put(new InventoryClickEvent(steve), "InventoryClick Steve");
        expected.put(new InventoryOpenEvent(chest, steve), "PlayerOpenInventory chest");
        expected.put(new PlayerPickupItemEvent(steve, dropped), "ItemPickup bread");
        expected.put(new FurnaceSmeltEvent(block, new ItemStack(Material.RAW_IRON), new ItemStack(Material.IRON_INGOT)),
                "FurnaceSmelt raw_iron iron_ingot");
        expected.put(new CraftItemEvent(recipe, steve), "CraftItem cake");
        // Each hook needs exactly one event, so a hook added without an event fails here.
        assertEquals(hooks.size(), expected.size());
        // The check is contains, not equals, because one event can run several hooks. A
        // PlayerDeath, for example, also runs the EntityDeath hook.
        expected.forEach((event, line) -> assertTrue(printedBy(() -> server.callEvent(event)).contains("[Kode] " + line),
                event.getEventName() + " should log " + line));
    }

    @Test
    void entityFiltersAndEventInheritancePickTheHooks() throws Exception {
        config("auto-install-examples: false");
        // "[zombie]" limits a hook to zombies. PlayerJoin has no entity to match, so its filtered
        // hook prints nothing, as the next assertion shows.
        script("deaths",
                "on EntityDeath[zombie]:",
                "    log info zombie died",
                "on EntityDeath:",
                "    log info something died",
                "on PlayerDeath:",
                "    log info player.name died",
                "on PlayerJoin[steve]:",
                "    log info a filter on an event without an entity never matches");
        start();
        assertEquals(List.of("Steve joined the game"), run("join Steve"));
        StandInPlayer steve = server.join("Steve");
        Entity zombie = server.world().spawnEntity(steve.getLocation(), EntityType.ZOMBIE);
        Entity cow = server.world().spawnEntity(steve.getLocation(), EntityType.COW);

        // For a zombie the filtered hook and the plain hook both run, in script order. For a cow
        // only the plain hook runs.
        assertEquals(List.of("[Kode] zombie died", "[Kode] something died"),
                printedBy(() -> server.callEvent(new EntityDeathEvent((LivingEntity) zombie))));
        assertEquals(List.of("[Kode] something died"),
                printedBy(() -> server.callEvent(new EntityDeathEvent((LivingEntity) cow))));
        // A player death also runs the EntityDeath hook. Other output may appear, so only the two
        // expected lines are counted.
        assertEquals(2, printedBy(() -> server.callEvent(new PlayerDeathEvent(steve))).stream()
                .filter(line -> line.equals("[Kode] something died") || line.equals("[Kode] Steve died")).count());
    }

    @Test
    void scriptCommandsGetTheirArgumentsAndTheTypedCommandIsCancelled() throws Exception {
        config("auto-install-examples: false");
        // /Echo is declared with a capital letter but answers /echo and /ECHO. The same command in
        // the "later" script prints nothing in the replies below.
        script("cmds",
                "command /Echo:",
                "    send \"$argc: $arg1 then $arg2 ($args)\"",
                "on PlayerCommand:",
                "    log info other command");
        script("later", "command /echo:", "    send \"second script\"");
        start();
        server.join("Steve");
        // Two spaces between the arguments still give $argc 2, while $args keeps the typed text "a
        // b". The handled command does not reach the PlayerCommand hook.
        assertEquals(List.of("[to Steve] 2: a then b (a  b)"), run("Steve: /echo a  b"));
        // With no arguments, $argc is 0 and the other variables are empty.
        assertEquals(List.of("[to Steve] 0:  then  ()"), run("Steve: /ECHO"));
        // An unknown command runs the PlayerCommand hook and then gets the server's usual reply.
        assertEquals(List.of("[Kode] other command", "[to Steve] Unknown command. Type \"/help\" for help."),
                run("Steve: /unknown"));
    }

    @Test
    void scriptCommandsRefuseWithoutPermissionAndDuringTheCooldown() throws Exception {
        config("auto-install-examples: false");
        // Options go in brackets after the command name. A no-permission option replaces the
        // default refusal text.
        script("cmds",
                "command /vip [permission: kode.vip]:",
                "    send \"vip\"",
                "command /staff [no-permission: 'Staff only'] [permission: kode.staff]:",
                "    send \"staff\"",
                "command /once [cooldown: 60]:",
                "    send \"once\"");
        start();
        server.join("Steve");
        assertEquals(List.of("[to Steve] You don't have permission to use this command."), run("Steve: /vip"));
        assertEquals(List.of("[to Steve] Staff only"), run("Steve: /staff"));
        // Once the player is op, both permission checks pass.
        server.console("op Steve");
        assertEquals(List.of("[to Steve] vip", "[to Steve] staff"), run("Steve: /vip", "Steve: /staff"));

        // A second use within the 60-second cooldown is refused with the seconds left.
        assertEquals(List.of("[to Steve] once", "[to Steve] You must wait 60 more seconds before using this command."),
                run("Steve: /once", "Steve: /once"));
        server.join("Alex");
        // Cooldowns are kept per player, so another player can still use /once.
        assertEquals(List.of("[to Alex] once"), run("Alex: /once"));
        run("kode reload");
        // After a reload the cooldown is gone.
        assertEquals(List.of("[to Steve] once"), run("Steve: /once"));
    }

    @Test
    void emitRunsEveryHandlerOfTheCustomEventInEveryScript() throws Exception {
        config("auto-install-examples: false");
        // Custom event names ignore case, so both scripts' handlers run and "on other" does not.
        // $local, set in script t, is empty inside the handler, while player.name is the player
        // who ran the script.
        script("a", "on boss_defeated:", "    send \"a heard it, player.name [$local]\"");
        script("b", "on Boss_Defeated:", "    send \"b heard it\"", "on other:", "    send \"wrong\"");
        script("t", "set $local = 1", "emit boss_defeated");
        start();
        server.console("op Steve");
        server.join("Steve");
        List<String> heard = run("Steve: /kode run t");
        // Sorting drops the order of the two scripts' replies, which is not asserted.
        heard.sort(null);
        assertEquals(List.of("[to Steve] a heard it, Steve []", "[to Steve] b heard it"), heard);
    }
}
