/*
 * Reads every .kode file in the plugin's scripts folder, turns its indentation-based lines into
 * ScriptNode trees, and runs those trees when a manual run, a server event or a typed command asks
 * for them. Parsing is one forward pass over a ParseContext cursor, and nesting is recognised only
 * by comparing leading-space counts. Execution walks the trees recursively, using unchecked signal
 * exceptions for break, continue and return, and evaluates expression text on demand with a small
 * hand-written evaluator. The scripts map, the function registry and the cooldown table are shared
 * by all runs and are rebuilt by reloadScripts, which must run before any script can be found.
 */
package dev.kode.plugin.script;

import dev.kode.plugin.KodePlugin;
import dev.kode.plugin.event.SupportedEvent;
import dev.kode.plugin.variable.VariableHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Parses .kode scripts into ScriptNode ASTs and executes them.
 */
public final class ScriptLoader {

    /**
     * callFunction checks this limit against the context's call depth; a call made at depth 32 or
     * more logs a warning and yields null instead of running, which stops endless recursion in a
     * script.
     */
    private static final int MAX_CALL_DEPTH = 32;

    private final KodePlugin plugin;
    private final VariableHandler variableHandler;
    /**
     * One registry serves every script. reloadScripts fills it from top-level define blocks, and
     * import and nested define statements add to it at run time, so a function defined in one
     * script can be called from another.
     */
    private final FunctionRegistry functionRegistry = new FunctionRegistry();
    /**
     * Returned by getActionRegistry so other code can add handlers; CUSTOM action lines and
     * unknown function names both fall back to it.
     */
    private final ActionRegistry actionRegistry = new ActionRegistry();
    /**
     * Built once in the constructor and reloaded together with the scripts; every execution
     * context gets this same instance.
     */
    private final PersistentStorage persistentStorage;
    /**
     * In this class it is used only to hide a boss bar after its duration.
     */
    private final SchedulerService schedulerService;
    /**
     * Keyed by the lower-cased file name without the .kode suffix. The LinkedHashMap keeps the
     * order in which listFiles returned the files, so event and command lookups visit scripts in
     * that order, and the first script with a matching command wins.
     */
    private final Map<String, KodeScript> scripts = new LinkedHashMap<>();
    /**
     * cooldowns: command name → playerUUID → lastUsedMs
     */
    private final Map<String, Map<String, Long>> commandCooldowns = new LinkedHashMap<>();

    /**
     * Both helper services are built from the plugin instance; no scripts are loaded here, so the
     * loader holds nothing until reloadScripts runs.
     */
    public ScriptLoader(KodePlugin plugin, VariableHandler variableHandler) {
        this.plugin = plugin;
        this.variableHandler = variableHandler;
        this.persistentStorage = new PersistentStorage(plugin);
        this.schedulerService = new SchedulerService(plugin);
    }

    public ActionRegistry getActionRegistry() {
        return actionRegistry;
    }

    // ── Reload ────────────────────────────────────────────────────────────────

    public int reloadScripts() {
        // All shared state is cleared first, so a reload starts from scratch: scripts removed from
        // disk disappear, functions from deleted define blocks can no longer be called, and every
        // command cooldown is forgotten.
        scripts.clear();
        functionRegistry.clear();
        commandCooldowns.clear();
        // Stored values are reloaded before any script can run again.
        persistentStorage.reload();

        // A missing folder is created and the method reports zero loaded scripts; the next reload
        // reads whatever has been put there.
        File scriptsFolder = new File(plugin.getDataFolder(), "scripts");
        if (!scriptsFolder.exists()) {
            scriptsFolder.mkdirs();
            return 0;
        }

        // Only names ending in .kode are taken. listFiles returns null when the path is not a
        // readable directory, and that case counts as zero scripts.
        File[] files = scriptsFolder.listFiles((dir, name) -> name.endsWith(".kode"));
        if (files == null) return 0;

        for (File file : files) {
            try {
                List<String> lines = Files.readAllLines(file.toPath());
                // replace removes every ".kode" in the name, not only the suffix. The original
                // case is kept as the script's own name, while the map key below is lower-cased so
                // runScript and import lookups ignore case.
                String scriptName = file.getName().replace(".kode", "");
                KodeScript script = parseScript(scriptName, file.toPath(), lines);
                // A second file whose name differs only by case overwrites the earlier entry.
                scripts.put(scriptName.toLowerCase(Locale.ROOT), script);
                // Register any function definitions globally
                for (ScriptNode node : script.getRootNodes()) {
                    // Only top-level define blocks are registered here. A define nested inside
                    // another block is registered later, when execution reaches it, under the
                    // source name inline.
                    if (node instanceof ScriptNode.FunctionDefNode fdn) {
                        functionRegistry.register(new FunctionDefinition(fdn.name(), fdn.parameters(), fdn.body(), scriptName));
                    }
                }
            } catch (IOException e) {
                // Only read errors are caught here; one unreadable file is skipped with a warning
                // and the loop goes on with the rest.
                plugin.getLogger().warning("Failed to load script " + file.getName() + ": " + e.getMessage());
            }
        }
        // The count is the number of map entries, so files that collapse to the same lower-cased
        // name count once.
        return scripts.size();
    }

    // ── Run ───────────────────────────────────────────────────────────────────

    public boolean runScript(String name, CommandSender sender) {
        // The lookup ignores case because keys are stored lower-cased. An unknown name, or a
        // script for which hasManualBlock is false, returns false. True only means the script was
        // found and started, not that it finished without error.
        KodeScript script = scripts.get(name.toLowerCase(Locale.ROOT));
        if (script == null || !script.hasManualBlock()) return false;

        // Console and other non-player senders still run the script, but with a null player, so
        // player-only actions and builtins take their no-player path.
        Player player = sender instanceof Player p ? p : null;
        // No Bukkit event is attached, so cancel_event does nothing here and no event variables
        // are injected.
        ExecutionContext ctx = newContext(sender, player, null);
        try {
            // The whole root node list runs in order, including top-level define statements, which
            // register their functions again under the source name inline.
            executeNodes(script.getRootNodes(), ctx);
        } catch (ReturnSignal ignored) {
        } catch (Exception e) {
            // A top-level return ends the script quietly. Any other exception is logged with only
            // its message, and the method still returns true.
            plugin.getLogger().warning("[Kode] Error running '" + name + "': " + e.getMessage());
        }
        return true;
    }

    /**
     * Runs all event handlers without an entity filter for the given event.
     */
    public void runEventScripts(SupportedEvent event, Player player, Event bukkitEvent) {
        // Passes no entity type and no entity, so handlers written with a bracketed entity filter
        // are skipped for this call.
        runEventScripts(event, player, bukkitEvent, null, null);
    }

    /**
     * Runs all event handlers — entity-scoped variant (entityType e.g. "zombie"); handlers with an
     * entity filter only run when it matches entityType.
     */
    public void runEventScripts(SupportedEvent event, Player player, Event bukkitEvent,
                                String entityType, org.bukkit.entity.Entity entity) {
        // Every matching block in every script runs, each with its own fresh context, so locals
        // set by one handler are not seen by another handler of the same event.
        for (KodeScript script : scripts.values()) {
            for (KodeScript.EventBlock block : script.getEventBlocks(event)) {
                // Filter: if block has a specific entity type, it must match entityType
                if (block.entityFilter() != null) {
                    // Example: a block declared as on death[zombie] runs for entityType "ZOMBIE"
                    // or "zombie", but not for null or "skeleton"; blocks with no filter run on
                    // every call.
                    if (entityType == null || !block.entityFilter().equalsIgnoreCase(entityType)) continue;
                }
                // The player serves as both sender and player, so send output goes to that player;
                // a null player gives a context with neither.
                ExecutionContext ctx = newContext(player, player, bukkitEvent);
                if (entity != null) {
                    // The entity is attached only when one is given, which is what lets entity.*
                    // placeholders resolve in strings.
                    ctx.setEntity(entity);
                }
                // Event variables are added as locals before the handler's first statement runs.
                injectEventVars(ctx, event, bukkitEvent);
                try {
                    // A failing handler is logged and does not stop the handlers that follow, in
                    // this or later scripts.
                    executeNodes(block.nodes(), ctx);
                } catch (ReturnSignal ignored) {
                } catch (Exception e) {
                    plugin.getLogger().warning("[Kode] Error in '" + script.getName() + "' on " + event.getScriptName() + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Copies event-specific values into the context as local variables. The switch is on the
     * SupportedEvent, and each case also checks the Bukkit event's class, so a mismatched or null
     * event adds nothing. Enum values are lower-cased, e.g. the action RIGHT_CLICK_BLOCK becomes
     * "right_click_block", and int values are stored as long.
     */
    private void injectEventVars(ExecutionContext ctx, SupportedEvent event, Event e) {
        switch (event) {
            case PLAYER_CHAT -> {
                if (e instanceof PlayerChatEvent pce) ctx.setLocal("message", pce.getMessage());
            }
            case PLAYER_INTERACT -> {
                if (e instanceof PlayerInteractEvent pie) {
                    ctx.setLocal("action", pie.getAction().name().toLowerCase(Locale.ROOT));
                    // block_type is set only when a block was clicked; a click in the air leaves
                    // it unset.
                    if (pie.getClickedBlock() != null)
                        ctx.setLocal("block_type", pie.getClickedBlock().getType().name().toLowerCase(Locale.ROOT));
                }
            }
            case PLAYER_DROP_ITEM -> {
                if (e instanceof PlayerDropItemEvent pdie)
                    ctx.setLocal("item", pdie.getItemDrop().getItemStack().getType().name().toLowerCase(Locale.ROOT));
            }
            case PLAYER_GAME_MODE_CHANGE -> {
                if (e instanceof PlayerGameModeChangeEvent pgme) {
                    ctx.setLocal("gamemode", pgme.getNewGameMode().name().toLowerCase(Locale.ROOT));
                    // Reads the player's current mode, which during this event is still the mode
                    // before the change.
                    if (ctx.getPlayer() != null)
                        ctx.setLocal("old_gamemode", ctx.getPlayer().getGameMode().name().toLowerCase(Locale.ROOT));
                }
            }
            case PLAYER_FISH -> {
                if (e instanceof PlayerFishEvent pfe)
                    ctx.setLocal("state", pfe.getState().name().toLowerCase(Locale.ROOT));
            }
            case PLAYER_CONSUME -> {
                if (e instanceof PlayerItemConsumeEvent pice)
                    ctx.setLocal("item", pice.getItem().getType().name().toLowerCase(Locale.ROOT));
            }
            case ENTITY_DAMAGE -> {
                if (e instanceof EntityDamageEvent ede) {
                    // The damage is stored as the double Bukkit reports, so fractional damage
                    // keeps its fraction.
                    ctx.setLocal("damage", ede.getDamage());
                    ctx.setLocal("cause", ede.getCause().name().toLowerCase(Locale.ROOT));
                }
            }
            case ENTITY_DAMAGE_BY_ENTITY -> {
                if (e instanceof EntityDamageByEntityEvent edbee) {
                    ctx.setLocal("damage", edbee.getDamage());
                    ctx.setLocal("cause", edbee.getCause().name().toLowerCase(Locale.ROOT));
                    ctx.setLocal("attacker_type", edbee.getDamager().getType().name().toLowerCase(Locale.ROOT));
                    // A non-player attacker's name falls back to its lower-cased type, so
                    // attacker_name is always filled; attacker_is_player tells the two cases
                    // apart.
                    ctx.setLocal("attacker_name", edbee.getDamager() instanceof Player p ? p.getName() : edbee.getDamager().getType().name().toLowerCase(Locale.ROOT));
                    ctx.setLocal("attacker_is_player", edbee.getDamager() instanceof Player);
                }
            }
            case BLOCK_BREAK -> {
                if (e instanceof BlockBreakEvent bbe)
                    ctx.setLocal("block_type", bbe.getBlock().getType().name().toLowerCase(Locale.ROOT));
            }
            case BLOCK_PLACE -> {
                if (e instanceof BlockPlaceEvent bpe)
                    ctx.setLocal("block_type", bpe.getBlock().getType().name().toLowerCase(Locale.ROOT));
            }
            case PLAYER_LEVEL_CHANGE -> {
                if (e instanceof PlayerLevelChangeEvent plce) {
                    // Both levels are widened to long so they print and compare like other whole
                    // numbers.
                    ctx.setLocal("old_level", (long) plce.getOldLevel());
                    ctx.setLocal("new_level", (long) plce.getNewLevel());
                }
            }
            case ITEM_PICKUP -> {
                if (e instanceof PlayerPickupItemEvent ppie)
                    ctx.setLocal("item", ppie.getItem().getItemStack().getType().name().toLowerCase(Locale.ROOT));
            }
            case FURNACE_SMELT -> {
                if (e instanceof FurnaceSmeltEvent fse) {
                    ctx.setLocal("input", fse.getSource().getType().name().toLowerCase(Locale.ROOT));
                    ctx.setLocal("result", fse.getResult().getType().name().toLowerCase(Locale.ROOT));
                }
            }
            case CRAFT_ITEM -> {
                // The recipe is checked for null, so a craft without a recipe adds no item
                // variable.
                if (e instanceof CraftItemEvent cie && cie.getRecipe() != null)
                    ctx.setLocal("item", cie.getRecipe().getResult().getType().name().toLowerCase(Locale.ROOT));
            }
            case PLAYER_SNEAK -> {
                if (e instanceof PlayerToggleSneakEvent ptse)
                    ctx.setLocal("sneaking", ptse.isSneaking());
            }
            case PLAYER_SPRINT -> {
                if (e instanceof PlayerToggleSprintEvent ptse)
                    ctx.setLocal("sprinting", ptse.isSprinting());
            }
            case PLAYER_TOGGLE_FLIGHT -> {
                if (e instanceof PlayerToggleFlightEvent ptfe)
                    ctx.setLocal("flying", ptfe.isFlying());
            }
            case PLAYER_RESPAWN -> {
                if (e instanceof PlayerRespawnEvent pre)
                    ctx.setLocal("is_bed_spawn", pre.isBedSpawn());
            }
            case PLAYER_MOVE -> {
                // getTo can be null, and then no destination is set. Block coordinates floor the
                // position, so an x of -0.5 gives to_x = -1 and an x of 10.7 gives 10.
                if (e instanceof PlayerMoveEvent pme && pme.getTo() != null) {
                    ctx.setLocal("to_x", (long) pme.getTo().getBlockX());
                    ctx.setLocal("to_y", (long) pme.getTo().getBlockY());
                    ctx.setLocal("to_z", (long) pme.getTo().getBlockZ());
                }
            }
            case PLAYER_KICK -> {
                if (e instanceof PlayerKickEvent pke)
                    ctx.setLocal("reason", pke.getReason());
            }
            case PLAYER_TELEPORT -> {
                if (e instanceof PlayerTeleportEvent pte) {
                    // The origin is always set; to_x, to_y and to_z are set only when a
                    // destination exists, and cause is the lower-cased teleport cause.
                    Location from = pte.getFrom();
                    ctx.setLocal("from_x", (long) from.getBlockX());
                    ctx.setLocal("from_y", (long) from.getBlockY());
                    ctx.setLocal("from_z", (long) from.getBlockZ());
                    if (pte.getTo() != null) {
                        ctx.setLocal("to_x", (long) pte.getTo().getBlockX());
                        ctx.setLocal("to_y", (long) pte.getTo().getBlockY());
                        ctx.setLocal("to_z", (long) pte.getTo().getBlockZ());
                    }
                    ctx.setLocal("cause", pte.getCause().name().toLowerCase(Locale.ROOT));
                }
            }
            case PLAYER_PORTAL -> {
                if (e instanceof PlayerPortalEvent ppe)
                    ctx.setLocal("portal_type", ppe.getCause().name().toLowerCase(Locale.ROOT));
            }
            case PLAYER_SWAP_HANDS -> {
                if (e instanceof PlayerSwapHandItemsEvent pshe) {
                    // A null hand item is reported as "air", so both variables always exist for
                    // this event.
                    ctx.setLocal("main_hand_item",
                        pshe.getMainHandItem() != null
                            ? pshe.getMainHandItem().getType().name().toLowerCase(Locale.ROOT) : "air");
                    ctx.setLocal("off_hand_item",
                        pshe.getOffHandItem() != null
                            ? pshe.getOffHandItem().getType().name().toLowerCase(Locale.ROOT) : "air");
                }
            }
            case PLAYER_HELD_ITEM_CHANGE -> {
                if (e instanceof PlayerItemHeldEvent pihe) {
                    ctx.setLocal("slot", (long) pihe.getNewSlot());
                    ctx.setLocal("previous_slot", (long) pihe.getPreviousSlot());
                }
            }
            case SIGN_CHANGE -> {
                if (e instanceof SignChangeEvent sce) {
                    String[] lines = sce.getLines();
                    // Each array entry becomes line1, line2 and so on, and null lines are stored
                    // as empty strings; a four-line sign gives line1 to line4.
                    for (int i = 0; i < lines.length; i++)
                        ctx.setLocal("line" + (i + 1), lines[i] != null ? lines[i] : "");
                }
            }
            case PLAYER_ADVANCEMENT -> {
                if (e instanceof PlayerAdvancementDoneEvent pade)
                    ctx.setLocal("advancement", pade.getAdvancement().getKey().getKey());
            }
            case PLAYER_SHOOT_BOW -> {
                if (e instanceof EntityShootBowEvent esbe) {
                    ctx.setLocal("force", esbe.getForce());
                    // is_critical is false whenever the projectile is not an arrow.
                    boolean isCritical = esbe.getProjectile() instanceof AbstractArrow arrow && arrow.isCritical();
                    ctx.setLocal("is_critical", isCritical);
                }
            }
            case BLOCK_BURN -> {
                if (e instanceof BlockBurnEvent bbe) {
                    ctx.setLocal("block_type", bbe.getBlock().getType().name().toLowerCase(Locale.ROOT));
                    // The burning block's coordinates are stored as long values alongside its
                    // lower-cased type.
                    ctx.setLocal("x", (long) bbe.getBlock().getX());
                    ctx.setLocal("y", (long) bbe.getBlock().getY());
                    ctx.setLocal("z", (long) bbe.getBlock().getZ());
                }
            }
            case PLAYER_OPEN_INVENTORY -> {
                if (e instanceof InventoryOpenEvent ioe)
                    ctx.setLocal("inventory_type", ioe.getInventory().getType().name().toLowerCase(Locale.ROOT));
            }
            case PLAYER_TOGGLE_GLIDE -> {
                if (e instanceof EntityToggleGlideEvent etge)
                    ctx.setLocal("gliding", etge.isGliding());
            }
            case ENTITY_TAME -> {
                if (e instanceof EntityTameEvent ete)
                    ctx.setLocal("entity_type", ete.getEntity().getType().name().toLowerCase(Locale.ROOT));
            }
            case PROJECTILE_HIT -> {
                if (e instanceof ProjectileHitEvent phe) {
                    ctx.setLocal("projectile_type", phe.getEntity().getType().name().toLowerCase(Locale.ROOT));
                    // shooter holds the player's name for a player shooter, the toString text for
                    // any other non-null shooter, and an empty string when there is no shooter.
                    boolean shooterIsPlayer = phe.getEntity().getShooter() instanceof Player;
                    ctx.setLocal("shooter_is_player", shooterIsPlayer);
                    ctx.setLocal("shooter", shooterIsPlayer
                        ? ((Player) phe.getEntity().getShooter()).getName()
                        : (phe.getEntity().getShooter() != null ? phe.getEntity().getShooter().toString() : ""));
                }
            }
            // Events without a case here get no extra variables beyond what the context already
            // provides.
            default -> { /* no extra vars needed */ }
        }
    }

    public List<String> listScripts() {
        // Returns a new list of the lower-cased keys in load order; changing it does not change
        // the loaded scripts.
        return new ArrayList<>(scripts.keySet());
    }

    // ── Command handler ───────────────────────────────────────────────────────

    /**
     * Runs the script command block matching the typed command, if any.
     * Returns true if this plugin handled the command (cancels vanilla processing).
     */
    public boolean runPlayerCommand(String rawMessage, Player player, PlayerCommandPreprocessEvent event) {
        // rawMessage may start with a slash; strip it
        String stripped = rawMessage.startsWith("/") ? rawMessage.substring(1) : rawMessage;
        // Splits the text into the command word and everything after it: "/Heal  me now" gives
        // cmdName "heal" and argsRaw "me now".
        String[] parts = stripped.split("\\s+", 2);
        String cmdName = parts[0].toLowerCase(Locale.ROOT);
        String argsRaw = parts.length > 1 ? parts[1] : "";

        // Scripts are searched in load order, and the first one holding a block for this command
        // handles it; a later script's block for the same name is never reached.
        for (KodeScript script : scripts.values()) {
            KodeScript.CommandBlock block = script.getCommandBlock(cmdName);
            if (block == null) continue;

            // Permission check
            if (block.permission() != null && !player.hasPermission(block.permission())) {
                // A denied player gets the custom no-permission text, or the default, with &
                // colour codes translated, and the event is cancelled so the server does not also
                // process the command.
                String denyMsg = block.noPermissionMessage() != null
                        ? block.noPermissionMessage()
                        : "&cYou don't have permission to use this command.";
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', denyMsg));
                event.setCancelled(true);
                return true;
            }

            // Cooldown check
            if (block.cooldownSeconds() > 0) {
                // Cooldowns are keyed by command name, then by player UUID, so one player's
                // commands cool down independently, and scripts sharing a command name share one
                // table.
                String playerKey = player.getUniqueId().toString();
                Map<String, Long> playerCooldowns = commandCooldowns.computeIfAbsent(cmdName, k -> new HashMap<>());
                long now = System.currentTimeMillis();
                Long lastUsed = playerCooldowns.get(playerKey);
                // A first use has no entry and always passes. Elapsed time is truncated to whole
                // seconds: with a 10 second cooldown and 9.8 seconds gone, elapsed is 9 and the
                // player is told 1 more second remains.
                if (lastUsed != null) {
                    long elapsedSeconds = (now - lastUsed) / 1000L;
                    if (elapsedSeconds < block.cooldownSeconds()) {
                        long remaining = block.cooldownSeconds() - elapsedSeconds;
                        player.sendMessage(ChatColor.RED + "You must wait " + remaining + " more second" + (remaining == 1 ? "" : "s") + " before using this command.");
                        event.setCancelled(true);
                        return true;
                    }
                }
                // The timestamp is recorded only on an accepted use, so a rejected attempt does
                // not restart the wait; it is recorded before the body runs, so a body that fails
                // still starts the cooldown.
                playerCooldowns.put(playerKey, now);
            }

            // The event is attached so cancel_event inside the body can reach it, even though the
            // event is cancelled after the body in any case.
            ExecutionContext ctx = newContext(player, player, event);
            // Inject command-specific variables
            ctx.setLocal("args", argsRaw);
            // Arguments become arg1, arg2 and so on plus argc. An empty string gives argc 0 rather
            // than one empty argument, since splitting "" would give one empty element. Example:
            // argsRaw "diamond 5" gives arg1 "diamond", arg2 "5" and argc 2, all as text.
            String[] argArr = argsRaw.isEmpty() ? new String[0] : argsRaw.split("\\s+");
            for (int i = 0; i < argArr.length; i++) {
                ctx.setLocal("arg" + (i + 1), argArr[i]);
            }
            ctx.setLocal("argc", (long) argArr.length);

            try {
                executeNodes(block.nodes(), ctx);
            } catch (ReturnSignal ignored) {
            } catch (Exception e) {
                plugin.getLogger().warning("[Kode] Error in command '" + cmdName + "': " + e.getMessage());
            }
            // The command is cancelled and reported handled even when the body threw, so vanilla
            // handling never also sees it.
            event.setCancelled(true);
            return true;
        }

        // No loaded script defines this command, so the caller leaves the event untouched.
        return false;
    }

    // ── Parser ────────────────────────────────────────────────────────────────

    private KodeScript parseScript(String name, Path path, List<String> lines) {
        // Only lines with zero indentation start a construct here. Event and command headers hand
        // their bodies to parseBlock and store them on the script; every other top-level line
        // becomes a root node via parseStatement.
        KodeScript script = new KodeScript(name, path);
        ParseContext pctx = new ParseContext(lines);

        while (pctx.hasMore()) {
            String line = pctx.current();
            String trimmed = line.stripLeading();
            // Blank lines and lines whose first non-space character is # are comments; every
            // parsing loop skips them the same way.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) { pctx.advance(); continue; }

            // An indented line reaching this loop belongs to no block, e.g. indented text under a
            // top-level set line, and is dropped.
            int indent = getIndent(line);

            // Top-level only
            if (indent > 0) { pctx.advance(); continue; }

            String lower = trimmed.toLowerCase(Locale.ROOT);

            // An event header is on <name>: with the colon removed; the keyword's case is ignored,
            // and the name is passed to fromScriptName as written.
            if (lower.startsWith("on ") && trimmed.endsWith(":")) {
                String eventRaw = trimmed.substring(3, trimmed.length() - 1).trim();
                // Parse optional entity filter: on death[zombie]:
                String entityFilter = null;
                String eventName = eventRaw;
                int bracketOpen = eventRaw.indexOf('[');
                // A filter is recognised only when the text ends with ]: "on death[zombie]:" gives
                // event death and filter zombie, while "on death[zombie] x:" keeps the whole text
                // as the event name.
                if (bracketOpen != -1 && eventRaw.endsWith("]")) {
                    entityFilter = eventRaw.substring(bracketOpen + 1, eventRaw.length() - 1).trim();
                    eventName = eventRaw.substring(0, bracketOpen).trim();
                }
                pctx.advance();
                // With parent indent 0, parseBlock takes every following line that is indented at
                // all and stops at the next top-level line.
                List<ScriptNode> body = parseBlock(pctx, 0);
                Optional<SupportedEvent> evt = SupportedEvent.fromScriptName(eventName);
                // An unknown event name is not an error: its body is stored as a custom event that
                // the emit action looks up, and any filter is dropped.
                if (evt.isPresent()) {
                    script.addEventNodes(evt.get(), entityFilter, body);
                } else {
                    script.addCustomEventNodes(eventName, body);
                }

            } else if (lower.startsWith("command ") && trimmed.endsWith(":")) {
                // command /cmd [permission: node] [cooldown: N] [no-permission: msg]:
                String cmdHeader = trimmed.substring(8, trimmed.length() - 1).trim();
                // Bracketed options may come in any order; each is cut out of the header once
                // matched, so only the command remains. Example: "/spawn [cooldown: 30]
                // [permission: my.spawn]" gives name spawn, permission my.spawn and cooldown 30.
                String permission = null;
                int cooldown = 0;
                String noPermissionMessage = null;

                // Extract [permission: ...]
                Matcher permMatcher = Pattern.compile("\\[permission:\\s*([^\\]]+)\\]", Pattern.CASE_INSENSITIVE).matcher(cmdHeader);
                if (permMatcher.find()) {
                    permission = permMatcher.group(1).trim();
                    cmdHeader = cmdHeader.replace(permMatcher.group(0), "").trim();
                }
                // Extract [cooldown: N]
                Matcher cooldownMatcher = Pattern.compile("\\[cooldown:\\s*(\\d+)\\]", Pattern.CASE_INSENSITIVE).matcher(cmdHeader);
                if (cooldownMatcher.find()) {
                    // Only digits match, so a cooldown such as 1.5 is not taken and stays in the
                    // header text, where the name split below ignores it.
                    cooldown = Integer.parseInt(cooldownMatcher.group(1));
                    cmdHeader = cmdHeader.replace(cooldownMatcher.group(0), "").trim();
                }
                // Extract [no-permission: message]
                Matcher noPermMatcher = Pattern.compile("\\[no-permission:\\s*[\"']?([^\"'\\]]+)[\"']?\\]", Pattern.CASE_INSENSITIVE).matcher(cmdHeader);
                if (noPermMatcher.find()) {
                    // The message ends at the first quote or closing bracket, so it cannot itself
                    // contain quotes or ]; the surrounding quotes are optional.
                    noPermissionMessage = noPermMatcher.group(1).trim();
                    cmdHeader = cmdHeader.replace(noPermMatcher.group(0), "").trim();
                }

                // The leading slash is removed and only the first word is kept, lower-cased to
                // match how runPlayerCommand lower-cases what the player typed.
                String cmdName = cmdHeader.replaceFirst("^/", "").split("\\s+")[0].toLowerCase(Locale.ROOT);
                pctx.advance();
                List<ScriptNode> body = parseBlock(pctx, 0);
                script.addCommandBlock(cmdName, new KodeScript.CommandBlock(permission, cooldown, noPermissionMessage, body));

            } else {
                parseStatement(pctx, 0, script.getRootNodes());
            }
        }
        return script;
    }

    /**
     * Collects one block: every following non-blank line indented deeper than the parent. It stops
     * at the first line at or left of the parent indent without consuming it, so the caller can
     * inspect that line for else, catch and similar. Depth between siblings is not compared, so a
     * 4-space and an 8-space line under the same header both land in this list unless a header
     * consumed the deeper one.
     */
    private List<ScriptNode> parseBlock(ParseContext pctx, int parentIndent) {
        List<ScriptNode> nodes = new ArrayList<>();
        while (pctx.hasMore()) {
            String line = pctx.current();
            String trimmed = line.stripLeading();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) { pctx.advance(); continue; }
            int indent = getIndent(line);
            if (indent <= parentIndent) break;
            // Nested bodies are measured against the statement's own indent, which parseStatement
            // reads from the line itself.
            parseStatement(pctx, parentIndent, nodes);
        }
        return nodes;
    }

    /**
     * Parses one line and, for block headers, the block below it, appending the result to nodes.
     * The cursor moves past the line before any body is read, so nested parseBlock calls start on
     * the next line. Keyword checks run in a fixed order and the first match wins; anything
     * unmatched becomes an action line.
     */
    private void parseStatement(ParseContext pctx, int parentIndent, List<ScriptNode> nodes) {
        String line = pctx.current();
        String trimmed = line.stripLeading();
        // Read before advancing, so it is this line's 1-based position.
        int lineNum = pctx.lineNumber();
        int indent = getIndent(line);
        pctx.advance();

        String lower = trimmed.toLowerCase(Locale.ROOT);

        // ── set ───────────────────────────────────────────────────────────────
        if (lower.startsWith("set ")) {
            // A set line never owns a block, so indented lines under it are parsed as separate
            // statements.
            nodes.add(parseSetNode(trimmed, lineNum));

        // ── if / else if / else ───────────────────────────────────────────────
        } else if (lower.startsWith("if ") && trimmed.endsWith(":")) {
            // The text between "if " and the final colon is kept as a raw condition and only
            // evaluated at run time.
            String cond = trimmed.substring(3, trimmed.length() - 1).trim();
            List<ScriptNode> body = parseBlock(pctx, indent);
            List<ScriptNode.ElseIfNode> elseIfs = new ArrayList<>();
            List<ScriptNode> elseBody = new ArrayList<>();

            // After the if body, only lines at exactly the if's indent are checked for else if and
            // else; any other line ends the chain without being consumed. else ends the chain, so
            // an else if written after it is not part of this if.
            while (pctx.hasMore()) {
                skipBlanks(pctx);
                if (!pctx.hasMore()) break;
                String peek = pctx.current();
                String peekTrimmed = peek.stripLeading();
                int peekIndent = getIndent(peek);
                if (peekIndent != indent) break;
                String peekLower = peekTrimmed.toLowerCase(Locale.ROOT);

                if (peekLower.startsWith("else if ") && peekTrimmed.endsWith(":")) {
                    // "else if " is 8 characters, so the condition starts right after it.
                    String eiCond = peekTrimmed.substring(8, peekTrimmed.length() - 1).trim();
                    int eiLine = pctx.lineNumber();
                    pctx.advance();
                    List<ScriptNode> eiBody = parseBlock(pctx, indent);
                    elseIfs.add(new ScriptNode.ElseIfNode(eiCond, eiBody, eiLine, peekTrimmed));
                } else if (peekLower.equals("else:")) {
                    pctx.advance();
                    elseBody = parseBlock(pctx, indent);
                    break;
                } else {
                    break;
                }
            }
            nodes.add(new ScriptNode.IfNode(cond, body, elseIfs, elseBody, lineNum, trimmed));

        // ── while ─────────────────────────────────────────────────────────────
        } else if (lower.startsWith("while ") && trimmed.endsWith(":")) {
            // "while " is 6 characters; the condition stays as text and is evaluated again before
            // every iteration.
            String cond = trimmed.substring(6, trimmed.length() - 1).trim();
            List<ScriptNode> body = parseBlock(pctx, indent);
            nodes.add(new ScriptNode.WhileNode(cond, body, lineNum, trimmed));

        // ── for (numeric): "for i from 1 to 5 step 1:" ────────────────────────
        } else if (lower.startsWith("for ") && lower.contains(" from ") && lower.contains(" to ") && trimmed.endsWith(":")) {
            // Tested before the for-each form, so a header containing " from " and " to " is
            // numeric even if it also contains " in ".
            nodes.add(parseForNode(trimmed, pctx, indent, lineNum));

        // ── for (each): "for each item in $list:" or "for $item in $list:" ───
        } else if (lower.startsWith("for ") && lower.contains(" in ") && trimmed.endsWith(":")) {
            // Both "for each x in $list:" and "for x in $list:" are accepted; any $ in the
            // variable name is removed at run time.
            String inner = trimmed.substring(4, trimmed.length() - 1).trim();
            // Handle "each" prefix
            if (inner.toLowerCase(Locale.ROOT).startsWith("each ")) inner = inner.substring(5).trim();
            // The first " in " separates variable and collection, so "for x in $a in $b:" takes
            // "$a in $b" as the collection expression.
            int inIdx = inner.toLowerCase(Locale.ROOT).indexOf(" in ");
            String varName = inner.substring(0, inIdx).trim();
            String collExpr = inner.substring(inIdx + 4).trim();
            List<ScriptNode> body = parseBlock(pctx, indent);
            nodes.add(new ScriptNode.ForEachNode(varName, collExpr, body, lineNum, trimmed));

        // ── repeat times: "repeat 5 times:" ──────────────────────────────────
        } else if (lower.startsWith("repeat ") && lower.endsWith(" times:")) {
            // "repeat " and " times:" are both 7 characters, so "repeat 5 times:" leaves "5". A
            // "repeat until" header that also ends with " times:" is taken here, because this
            // check comes first.
            String countExpr = trimmed.substring(7, trimmed.length() - 7).trim();
            List<ScriptNode> body = parseBlock(pctx, indent);
            nodes.add(new ScriptNode.RepeatTimesNode(countExpr, body, lineNum, trimmed));

        // ── repeat until: "repeat until $done:" ───────────────────────────────
        } else if (lower.startsWith("repeat until ") && trimmed.endsWith(":")) {
            // "repeat until " is 13 characters.
            String cond = trimmed.substring(13, trimmed.length() - 1).trim();
            List<ScriptNode> body = parseBlock(pctx, indent);
            nodes.add(new ScriptNode.RepeatUntilNode(cond, body, lineNum, trimmed));

        // ── switch / case / default ───────────────────────────────────────────
        } else if (lower.startsWith("switch ") && trimmed.endsWith(":")) {
            // Unlike if, the switch scans every line indented deeper than itself; case and default
            // lines read their bodies relative to their own indent.
            String expr = trimmed.substring(7, trimmed.length() - 1).trim();
            List<ScriptNode.SwitchCase> cases = new ArrayList<>();
            List<ScriptNode> defaultBody = new ArrayList<>();
            while (pctx.hasMore()) {
                skipBlanks(pctx);
                if (!pctx.hasMore()) break;
                String peek = pctx.current();
                String peekTrimmed = peek.stripLeading();
                int peekIndent = getIndent(peek);
                if (peekIndent <= indent) break;
                String peekLower = peekTrimmed.toLowerCase(Locale.ROOT);
                int caseLine = pctx.lineNumber();
                if (peekLower.startsWith("case ") && peekTrimmed.endsWith(":")) {
                    // "case " is 5 characters; the value is an expression evaluated at run time
                    // and matched with valuesEqual.
                    String caseVal = peekTrimmed.substring(5, peekTrimmed.length() - 1).trim();
                    pctx.advance();
                    List<ScriptNode> caseBody = parseBlock(pctx, peekIndent);
                    cases.add(new ScriptNode.SwitchCase(caseVal, caseBody, caseLine, peekTrimmed));
                } else if (peekLower.equals("default:")) {
                    pctx.advance();
                    // A second default: replaces the body of the first.
                    defaultBody = parseBlock(pctx, peekIndent);
                } else {
                    // Deeper lines that are neither case nor default are consumed and dropped
                    // rather than parsed as statements.
                    pctx.advance();
                }
            }
            nodes.add(new ScriptNode.SwitchNode(expr, cases, defaultBody, lineNum, trimmed));

        // ── try / catch / finally ─────────────────────────────────────────────
        } else if (lower.equals("try:")) {
            // The try body is read like any other block, relative to the try line's indent.
            List<ScriptNode> tryBody = parseBlock(pctx, indent);
            List<ScriptNode> catchBody = new ArrayList<>();
            List<ScriptNode> finallyBody = new ArrayList<>();
            // The caught error's text is stored under error unless the catch line names another
            // variable.
            String catchVar = "error";

            while (pctx.hasMore()) {
                skipBlanks(pctx);
                if (!pctx.hasMore()) break;
                String peek = pctx.current();
                String peekTrimmed = peek.stripLeading();
                int peekIndent = getIndent(peek);
                if (peekIndent != indent) break;
                String peekLower = peekTrimmed.toLowerCase(Locale.ROOT);
                if (peekLower.startsWith("catch") && peekTrimmed.endsWith(":")) {
                    String afterCatch = peekTrimmed.substring(5, peekTrimmed.length() - 1).trim();
                    // "catch $err:" stores into err, with the $ removed; a bare "catch:" keeps the
                    // name error.
                    if (!afterCatch.isEmpty()) catchVar = afterCatch.replace("$", "");
                    pctx.advance();
                    // Scanning continues after a catch, so a second catch at the same indent
                    // replaces the first body; finally ends the scan.
                    catchBody = parseBlock(pctx, indent);
                } else if (peekLower.equals("finally:")) {
                    pctx.advance();
                    finallyBody = parseBlock(pctx, indent);
                    break;
                } else {
                    break;
                }
            }
            nodes.add(new ScriptNode.TryCatchNode(tryBody, catchVar, catchBody, finallyBody, lineNum, trimmed));

        // ── define (function) ─────────────────────────────────────────────────
        } else if (lower.startsWith("define ") && trimmed.endsWith(":")) {
            // "define " is 7 characters. Example: "define greet($name, $times):" gives name greet
            // and parameters name and times, with $ removed so they match how variables are looked
            // up.
            String sig = trimmed.substring(7, trimmed.length() - 1).trim();
            List<String> params = new ArrayList<>();
            int parenIdx = sig.indexOf('(');
            String fnName;
            if (parenIdx >= 0) {
                fnName = sig.substring(0, parenIdx).trim();
                // The parameter list runs to the last ) in the signature; a definition without
                // parentheses has no parameters.
                String paramStr = sig.substring(parenIdx + 1, sig.lastIndexOf(')')).trim();
                if (!paramStr.isEmpty()) {
                    for (String p : paramStr.split(",")) params.add(p.trim().replace("$", ""));
                }
            } else {
                fnName = sig;
            }
            List<ScriptNode> body = parseBlock(pctx, indent);
            // The name is lower-cased here and at every call site, so calls ignore case.
            nodes.add(new ScriptNode.FunctionDefNode(fnName.toLowerCase(Locale.ROOT), params, body, lineNum, trimmed));

        // ── return / return <value> ───────────────────────────────────────────
        } else if (lower.equals("return") || lower.startsWith("return ")) {
            // "return" alone is 6 characters and leaves an empty expression, which executes as a
            // null return value.
            String expr = trimmed.length() > 6 ? trimmed.substring(6).trim() : "";
            nodes.add(new ScriptNode.ReturnNode(expr, lineNum, trimmed));

        // ── break / continue ──────────────────────────────────────────────────
        } else if (lower.equals("break")) {
            nodes.add(new ScriptNode.BreakNode(lineNum, trimmed));

        } else if (lower.equals("continue")) {
            nodes.add(new ScriptNode.ContinueNode(lineNum, trimmed));

        // ── import ────────────────────────────────────────────────────────────
        } else if (lower.startsWith("import ")) {
            // The rest of the line names the script to import; it is only looked up when the
            // statement executes.
            nodes.add(new ScriptNode.ImportNode(trimmed.substring(7).trim(), lineNum, trimmed));

        // ── log [level] <message> ─────────────────────────────────────────────
        } else if (lower.startsWith("log ")) {
            // The optional level must be followed by a space: "log warn disk full" logs "disk
            // full" at warn, while "log warning x" keeps level info and logs "warning x", because
            // only the listed words are recognised.
            String rest = trimmed.substring(4).trim();
            String level = "info";
            String msg = rest;
            String restLower = rest.toLowerCase(Locale.ROOT);
            for (String lvl : new String[]{"info ", "warn ", "error ", "debug ", "severe "}) {
                if (restLower.startsWith(lvl)) {
                    level = lvl.trim();
                    msg = rest.substring(lvl.length()).trim();
                    break;
                }
            }
            nodes.add(new ScriptNode.LogNode(level, msg, lineNum, trimmed));

        // ── call functionName(args) ───────────────────────────────────────────
        } else if (lower.startsWith("call ")) {
            nodes.add(parseFunctionCallNode(trimmed.substring(5).trim(), lineNum, trimmed));

        // ── Bare function call (funcName(args) without "call" keyword) ────────
        } else if (trimmed.contains("(") && trimmed.endsWith(")") && isIdentifier(trimmed.substring(0, trimmed.indexOf('(')))) {
            // A line like greet("world") counts as a call when the text before the first ( is an
            // identifier and the line ends with ); "send hello (friend)" is not one, because the
            // text before ( contains spaces.
            nodes.add(parseFunctionCallNode(trimmed, lineNum, trimmed));

        // ── Default: action statement ─────────────────────────────────────────
        } else {
            // Anything not matched above is an action line, including unknown keywords.
            nodes.add(parseActionNode(trimmed, lineNum));
        }
    }

    /**
     * Splits a set line at the first =, with an optional global prefix. Example: "set global
     * $score = $score + 1" gives name $score, expression "$score + 1" and global true. Without =,
     * the whole rest is the name and the expression is empty, which evaluates to an empty string.
     */
    private ScriptNode.SetNode parseSetNode(String trimmed, int lineNum) {
        String rest = trimmed.substring(4).trim();
        boolean global = false;
        if (rest.toLowerCase(Locale.ROOT).startsWith("global ")) {
            global = true;
            rest = rest.substring(7).trim();
        }
        int eq = rest.indexOf('=');
        String varName = eq >= 0 ? rest.substring(0, eq).trim() : rest.trim();
        String expr = eq >= 0 ? rest.substring(eq + 1).trim() : "";
        return new ScriptNode.SetNode(varName, expr, global, lineNum, trimmed);
    }

    /**
     * Finds " from ", then " to ", then an optional " step ", each search ignoring case. Example:
     * "for $i from 10 to 1 step -3:" gives start 10, end 1 and step -3; without step, the step
     * text is "1".
     */
    private ScriptNode parseForNode(String trimmed, ParseContext pctx, int indent, int lineNum) {
        // "for i from 1 to 5 step 2:"
        String inner = trimmed.substring(4, trimmed.length() - 1).trim();
        int fromIdx = inner.toLowerCase(Locale.ROOT).indexOf(" from ");
        String varName = inner.substring(0, fromIdx).trim();
        String rest = inner.substring(fromIdx + 6).trim();
        int toIdx = rest.toLowerCase(Locale.ROOT).indexOf(" to ");
        String startExpr = rest.substring(0, toIdx).trim();
        String afterTo = rest.substring(toIdx + 4).trim();
        String stepExpr = "1";
        int stepIdx = afterTo.toLowerCase(Locale.ROOT).indexOf(" step ");
        String endExpr;
        if (stepIdx >= 0) {
            endExpr = afterTo.substring(0, stepIdx).trim();
            stepExpr = afterTo.substring(stepIdx + 6).trim();
        } else {
            endExpr = afterTo;
        }
        List<ScriptNode> body = parseBlock(pctx, indent);
        return new ScriptNode.ForNode(varName, startExpr, endExpr, stepExpr, body, lineNum, trimmed);
    }

    /**
     * Takes the name before the first ( and the argument text up to the last ), split by splitArgs
     * at top-level commas. Example: "max(1, min(2, 3))" gives name max and arguments "1" and
     * "min(2, 3)". Text without parentheses becomes a call with no arguments.
     */
    private ScriptNode.FunctionCallNode parseFunctionCallNode(String expr, int lineNum, String raw) {
        int parenIdx = expr.indexOf('(');
        List<String> args = new ArrayList<>();
        String name;
        if (parenIdx >= 0) {
            name = expr.substring(0, parenIdx).trim();
            String argStr = expr.substring(parenIdx + 1, expr.lastIndexOf(')')).trim();
            if (!argStr.isEmpty()) args = splitArgs(argStr);
        } else {
            name = expr;
        }
        return new ScriptNode.FunctionCallNode(name.toLowerCase(Locale.ROOT), args, lineNum, raw);
    }

    /**
     * Maps the first word to an action type, several types having more than one spelling, and
     * keeps the rest of the line unsplit. Unknown words become CUSTOM so the action registry can
     * serve them at run time. The argument list is [keyword] or [keyword, rest], the layout
     * executeAction relies on.
     */
    private ScriptNode.ActionNode parseActionNode(String trimmed, int lineNum) {
        String[] parts = trimmed.split("\\s+", 2);
        String keyword = parts[0].toLowerCase(Locale.ROOT);
        String argsStr = parts.length > 1 ? parts[1] : "";
        ScriptNode.ActionType type = switch (keyword) {
            case "send"                              -> ScriptNode.ActionType.SEND;
            case "broadcast"                         -> ScriptNode.ActionType.BROADCAST;
            case "title"                             -> ScriptNode.ActionType.TITLE;
            case "give"                              -> ScriptNode.ActionType.GIVE;
            case "clear_inventory", "clearinventory" -> ScriptNode.ActionType.CLEAR_INVENTORY;
            case "teleport", "tp"                    -> ScriptNode.ActionType.TELEPORT;
            case "move"                              -> ScriptNode.ActionType.MOVE;
            case "setblock"                          -> ScriptNode.ActionType.SETBLOCK;
            case "console"                           -> ScriptNode.ActionType.CONSOLE;
            case "kick"                              -> ScriptNode.ActionType.KICK;
            case "ban"                               -> ScriptNode.ActionType.BAN;
            case "sound"                             -> ScriptNode.ActionType.SOUND;
            case "particle"                          -> ScriptNode.ActionType.PARTICLE;
            case "delay"                             -> ScriptNode.ActionType.DELAY;
            case "async"                             -> ScriptNode.ActionType.ASYNC;
            case "emit"                              -> ScriptNode.ActionType.EMIT;
            case "store"                             -> ScriptNode.ActionType.STORE;
            case "load"                              -> ScriptNode.ActionType.LOAD;
            case "execute"                           -> ScriptNode.ActionType.EXECUTE;
            case "potion"                            -> ScriptNode.ActionType.POTION;
            case "cancel_event", "cancelevent"       -> ScriptNode.ActionType.CANCEL_EVENT;
            case "actionbar"                         -> ScriptNode.ActionType.ACTIONBAR;
            case "give_xp", "givexp"                 -> ScriptNode.ActionType.GIVE_XP;
            case "heal"                              -> ScriptNode.ActionType.HEAL;
            case "feed"                              -> ScriptNode.ActionType.FEED;
            case "set_health", "sethealth"           -> ScriptNode.ActionType.SET_HEALTH;
            case "set_food", "setfood"               -> ScriptNode.ActionType.SET_FOOD;
            case "gamemode", "gm"                    -> ScriptNode.ActionType.GAMEMODE;
            case "weather"                           -> ScriptNode.ActionType.WEATHER;
            case "time"                              -> ScriptNode.ActionType.TIME;
            case "close_inventory", "closeinventory" -> ScriptNode.ActionType.CLOSE_INVENTORY;
            case "lightning"                         -> ScriptNode.ActionType.LIGHTNING;
            case "remove_potion", "removepotion"     -> ScriptNode.ActionType.REMOVE_POTION;
            case "spawn_entity", "spawnentity"       -> ScriptNode.ActionType.SPAWN_ENTITY;
            case "set_display_name", "setdisplayname"-> ScriptNode.ActionType.SET_DISPLAY_NAME;
            case "set_walk_speed", "setwalkspeed"    -> ScriptNode.ActionType.SET_WALK_SPEED;
            case "send_bossbar", "bossbar"           -> ScriptNode.ActionType.SEND_BOSSBAR;
            case "equip"                             -> ScriptNode.ActionType.EQUIP;
            case "clear_effects", "cleareffects"     -> ScriptNode.ActionType.CLEAR_EFFECTS;
            case "set_max_health", "setmaxhealth"    -> ScriptNode.ActionType.SET_MAX_HEALTH;
            case "set_fly", "setfly", "fly"          -> ScriptNode.ActionType.SET_FLY;
            case "explode"                           -> ScriptNode.ActionType.EXPLODE;
            default                                  -> ScriptNode.ActionType.CUSTOM;
        };
        List<String> args = new ArrayList<>();
        args.add(keyword); // first token = action keyword
        if (!argsStr.isEmpty()) args.add(argsStr);
        return new ScriptNode.ActionNode(type, args, lineNum, trimmed);
    }

    // ── Execution ─────────────────────────────────────────────────────────────

    // Control flow signals (thrown to interrupt execution)
    private static final class BreakSignal    extends RuntimeException {
        /**
         * Created without a stack trace, so each break costs little; these carry control flow, not
         * errors.
         */
        BreakSignal()    { super(null, null, true, false); }
    }
    private static final class ContinueSignal extends RuntimeException {
        ContinueSignal() { super(null, null, true, false); }
    }
    /**
     * Carries a return value up to callFunction, which unwraps it; at the top of a script, event
     * or command run it is caught and ignored.
     */
    static final class ReturnSignal extends RuntimeException {
        final Object value;
        ReturnSignal(Object v) { super(null, null, true, false); this.value = v; }
    }

    /**
     * Runs nodes in order; any signal or exception stops the rest of the list and passes up to the
     * enclosing loop, function or runner.
     */
    private void executeNodes(List<ScriptNode> nodes, ExecutionContext ctx) {
        for (ScriptNode node : nodes) executeNode(node, ctx);
    }

    /**
     * Dispatches on node type. break and continue are thrown as signals that only the loop
     * executors catch; outside a loop they travel up to the runner, whose general exception
     * handler catches them.
     */
    private void executeNode(ScriptNode node, ExecutionContext ctx) {
        if (node instanceof ScriptNode.ActionNode actionNode) {
            executeAction(actionNode, ctx);
        } else if (node instanceof ScriptNode.SetNode setNode) {
            executeSet(setNode, ctx);
        } else if (node instanceof ScriptNode.IfNode ifNode) {
            executeIf(ifNode, ctx);
        } else if (node instanceof ScriptNode.WhileNode whileNode) {
            executeWhile(whileNode, ctx);
        } else if (node instanceof ScriptNode.ForNode forNode) {
            executeFor(forNode, ctx);
        } else if (node instanceof ScriptNode.ForEachNode forEachNode) {
            executeForEach(forEachNode, ctx);
        } else if (node instanceof ScriptNode.RepeatTimesNode repeatTimesNode) {
            executeRepeatTimes(repeatTimesNode, ctx);
        } else if (node instanceof ScriptNode.RepeatUntilNode repeatUntilNode) {
            executeRepeatUntil(repeatUntilNode, ctx);
        } else if (node instanceof ScriptNode.SwitchNode switchNode) {
            executeSwitch(switchNode, ctx);
        } else if (node instanceof ScriptNode.BreakNode) {
            throw new BreakSignal();
        } else if (node instanceof ScriptNode.ContinueNode) {
            throw new ContinueSignal();
        } else if (node instanceof ScriptNode.TryCatchNode tryCatchNode) {
            executeTryCatch(tryCatchNode, ctx);
        } else if (node instanceof ScriptNode.FunctionDefNode functionDefNode) {
            // A define reached during execution registers its function at that moment, so a nested
            // define becomes callable only once execution has passed it.
            functionRegistry.register(new FunctionDefinition(functionDefNode.name(),
                functionDefNode.parameters(), functionDefNode.body(), "inline"));
        } else if (node instanceof ScriptNode.FunctionCallNode functionCallNode) {
            // A call used as a statement discards its return value.
            callFunction(functionCallNode.name(), functionCallNode.argExpressions(), ctx);
        } else if (node instanceof ScriptNode.ReturnNode returnNode) {
            // An empty expression returns null; otherwise the expression is evaluated before the
            // signal is thrown.
            Object val = returnNode.expression().isEmpty() ? null : evaluate(returnNode.expression(), ctx);
            throw new ReturnSignal(val);
        } else if (node instanceof ScriptNode.ImportNode importNode) {
            executeImport(importNode, ctx);
        } else if (node instanceof ScriptNode.LogNode logNode) {
            executeLog(logNode, ctx);
        } else if (node instanceof ScriptNode.ElseIfNode elseIfNode) {
            // These are normally run by their parent if or switch; here their bodies run when met
            // directly.
            executeNodes(elseIfNode.body(), ctx);
        } else if (node instanceof ScriptNode.SwitchCase switchCase) {
            executeNodes(switchCase.body(), ctx);
        }
    }

    /**
     * Evaluates first, then stores under the lower-cased name without $, so $Score and $score are
     * one variable. Scope is chosen in order: global when the line said global, else the current
     * function frame when the variable handler reports being inside a function, else the context's
     * locals.
     */
    private void executeSet(ScriptNode.SetNode n, ExecutionContext ctx) {
        Object value = evaluate(n.expression(), ctx);
        String name = n.variableName().replace("$", "").toLowerCase(Locale.ROOT);
        if (n.global()) {
            variableHandler.setGlobal(name, value);
        } else if (variableHandler.isInsideFunction()) {
            variableHandler.setFunctionLocal(name, value);
        } else {
            ctx.setLocal(name, value);
        }
    }

    /**
     * Conditions are tested in order and only the first true branch runs; the else body runs when
     * none matched, and an empty else list does nothing.
     */
    private void executeIf(ScriptNode.IfNode n, ExecutionContext ctx) {
        if (evaluateCondition(n.condition(), ctx)) {
            executeNodes(n.body(), ctx);
        } else {
            for (ScriptNode.ElseIfNode elif : n.elseIfs()) {
                if (evaluateCondition(elif.condition(), ctx)) {
                    executeNodes(elif.body(), ctx);
                    return;
                }
            }
            executeNodes(n.elseBody(), ctx);
        }
    }

    /**
     * The cap is read from the config key max-while-iterations each time the loop starts,
     * defaulting to 100. When the condition is still true after that many runs a warning is logged
     * and the loop ends, so with the default a while true body runs exactly 100 times.
     */
    private void executeWhile(ScriptNode.WhileNode n, ExecutionContext ctx) {
        int maxIter = plugin.getConfig().getInt("max-while-iterations", 100);
        int iter = 0;
        while (evaluateCondition(n.condition(), ctx)) {
            if (++iter > maxIter) {
                plugin.getLogger().warning("[Kode] While loop exceeded max-while-iterations (" + maxIter + ")");
                break;
            }
            try {
                // break ends the loop and continue skips to the next condition check; return and
                // other exceptions pass through.
                executeNodes(n.body(), ctx);
            } catch (BreakSignal b) {
                break;
            } catch (ContinueSignal ignored) {
            }
        }
    }

    private void executeFor(ScriptNode.ForNode n, ExecutionContext ctx) {
        // Start, end and step are evaluated once, before the first iteration, as doubles; later
        // changes to their variables do not affect the loop.
        double start = toNumber(evaluate(n.startExpr(), ctx));
        double end   = toNumber(evaluate(n.endExpr(), ctx));
        double step  = toNumber(evaluate(n.stepExpr(), ctx));
        // A step of 0 would never advance, so it is treated as 1.
        if (step == 0) step = 1;
        String varName = n.variable().replace("$", "").toLowerCase(Locale.ROOT);
        int maxIter = plugin.getConfig().getInt("max-while-iterations", 100);
        int iter = 0;
        // The step's sign picks the direction and the end is inclusive: from 10 to 1 step -3 gives
        // 10, 7, 4, 1, and from 1 to 5 gives 1 to 5. The same cap as while applies, but here
        // hitting it is silent.
        for (double i = start; step > 0 ? i <= end : i >= end; i += step) {
            if (++iter > maxIter) break;
            // Written through setVar on every pass, so inside a function it lands in the function
            // frame, and after the loop it holds the last value assigned. Values are doubles such
            // as 3.0, which print as 3 in strings.
            setVar(varName, i, ctx);
            try {
                executeNodes(n.body(), ctx);
            } catch (BreakSignal b) {
                break;
            } catch (ContinueSignal ignored) {
            }
        }
    }

    /**
     * Iterables are walked directly; a string is split on commas with no trimming, so "a, b" gives
     * "a" and " b"; any other value, including null, skips the loop. No iteration cap applies
     * here.
     */
    private void executeForEach(ScriptNode.ForEachNode n, ExecutionContext ctx) {
        Object col = evaluate(n.collectionExpr(), ctx);
        String varName = n.variable().replace("$", "").toLowerCase(Locale.ROOT);
        Iterable<?> items;
        if (col instanceof Iterable<?> it) {
            items = it;
        } else if (col instanceof String s) {
            items = Arrays.asList(s.split(","));
        } else {
            return;
        }
        for (Object item : items) {
            setVar(varName, item, ctx);
            try {
                executeNodes(n.body(), ctx);
            } catch (BreakSignal b) {
                break;
            } catch (ContinueSignal ignored) {
            }
        }
    }

    private void executeRepeatTimes(ScriptNode.RepeatTimesNode n, ExecutionContext ctx) {
        // The count is evaluated once, truncated toward zero and capped by max-while-iterations:
        // "repeat 2.9 times" runs twice, a count of 500 runs 100 times with the default cap, and
        // zero or negative counts run nothing.
        int count = (int) toNumber(evaluate(n.countExpr(), ctx));
        int maxIter = plugin.getConfig().getInt("max-while-iterations", 100);
        count = Math.min(count, maxIter);
        for (int i = 0; i < count; i++) {
            try {
                executeNodes(n.body(), ctx);
            } catch (BreakSignal b) {
                break;
            } catch (ContinueSignal ignored) {
            }
        }
    }

    /**
     * The condition is checked before each run, so one already true runs the body zero times; at
     * most max-while-iterations runs happen, and reaching the cap ends the loop silently.
     */
    private void executeRepeatUntil(ScriptNode.RepeatUntilNode n, ExecutionContext ctx) {
        int maxIter = plugin.getConfig().getInt("max-while-iterations", 100);
        int iter = 0;
        while (!evaluateCondition(n.condition(), ctx)) {
            if (++iter > maxIter) break;
            try {
                executeNodes(n.body(), ctx);
            } catch (BreakSignal b) {
                break;
            } catch (ContinueSignal ignored) {
            }
        }
    }

    /**
     * The switch value is evaluated once; case values are evaluated in order only until one
     * matches. Only the matching body runs, with no fall-through, and the default body runs when
     * nothing matched.
     */
    private void executeSwitch(ScriptNode.SwitchNode n, ExecutionContext ctx) {
        Object switchVal = evaluate(n.expression(), ctx);
        for (ScriptNode.SwitchCase sc : n.cases()) {
            Object caseVal = evaluate(sc.valueExpression(), ctx);
            if (valuesEqual(switchVal, caseVal)) {
                executeNodes(sc.body(), ctx);
                return;
            }
        }
        executeNodes(n.defaultBody(), ctx);
    }

    /**
     * Exceptions from the try body are turned into their message text, or the exception's simple
     * class name when the message is null, and stored as a local under the catch variable before
     * the catch body runs.
     */
    private void executeTryCatch(ScriptNode.TryCatchNode n, ExecutionContext ctx) {
        try {
            executeNodes(n.tryBody(), ctx);
        } catch (BreakSignal | ContinueSignal rethrow) {
            throw rethrow; // never catch loop control
        } catch (ReturnSignal rethrow) {
            throw rethrow; // never catch return
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            ctx.setLocal(n.catchVariable(), msg);
            executeNodes(n.catchBody(), ctx);
        } finally {
            // Runs after either path, including when break, continue or return pass through the
            // try.
            executeNodes(n.finallyBody(), ctx);
        }
    }

    /**
     * Registers every top-level function of another loaded script, tagged with that script's name;
     * nothing else from it runs. reloadScripts has already registered the same definitions, so
     * this registers them again.
     */
    private void executeImport(ScriptNode.ImportNode n, ExecutionContext ctx) {
        String name = n.scriptName().toLowerCase(Locale.ROOT);
        KodeScript imported = scripts.get(name);
        if (imported == null) {
            plugin.getLogger().warning("[Kode] Cannot import '" + n.scriptName() + "': script not found.");
            // An unknown script name only logs a warning, and execution continues with the next
            // statement.
            return;
        }
        // Register all function definitions from the imported script
        for (ScriptNode node : imported.getRootNodes()) {
            if (node instanceof ScriptNode.FunctionDefNode fdn) {
                functionRegistry.register(new FunctionDefinition(fdn.name(), fdn.parameters(), fdn.body(), imported.getName()));
            }
        }
    }

    private void executeLog(ScriptNode.LogNode n, ExecutionContext ctx) {
        // The message goes through resolveString, so quotes are stripped, variables filled in and
        // & colour codes translated.
        String msg = resolveString(n.messageExpr(), ctx);
        var logger = plugin.getLogger();
        // warn and error map to warning and severe; info, debug and any other level are logged as
        // info.
        switch (n.level()) {
            case "warn", "warning" -> logger.warning(msg);
            case "error", "severe" -> logger.severe(msg);
            default -> logger.info(msg);
        }
    }

    /**
     * Resolves a name in a fixed order: built-in functions, then user functions from the registry,
     * then registered actions, so a script function cannot replace a built-in such as len or max.
     * Arguments are evaluated in the caller's scope before any lookup, so their side effects
     * happen even when the name turns out to be unknown.
     */
    private Object callFunction(String name, List<String> argExprs, ExecutionContext ctx) {
        if (ctx.getCallDepth() >= MAX_CALL_DEPTH) {
            plugin.getLogger().warning("[Kode] Max call depth exceeded calling '" + name + "'");
            return null;
        }

        // Evaluate arguments
        List<Object> evaluatedArgs = new ArrayList<>();
        for (String expr : argExprs) evaluatedArgs.add(evaluate(expr, ctx));

        // Try built-in functions first
        Optional<Object> builtin = callBuiltin(name, evaluatedArgs, ctx);
        if (builtin.isPresent()) return builtin.get();

        // Try user-defined functions
        Optional<FunctionDefinition> defOpt = functionRegistry.get(name);
        if (defOpt.isEmpty()) {
            // Try actions as fallback
            Optional<ActionRegistry.ActionHandler> handler = actionRegistry.find(name);
            if (handler.isPresent()) {
                // delegate with evaluated args converted to raw strings
                List<String> rawArgs = new ArrayList<>();
                rawArgs.add(name);
                for (Object val : evaluatedArgs) rawArgs.add(String.valueOf(val));
                handler.get().execute(rawArgs, ctx);
            } else {
                plugin.getLogger().warning("[Kode] Unknown function/action: " + name);
            }
            return null;
        }

        FunctionDefinition def = defOpt.get();
        // Parameters bind by position; missing arguments become null and extra ones are dropped.
        // Example: define add($a, $b) called as add(1) binds a to 1.0 and b to null.
        Map<String, Object> bindings = new LinkedHashMap<>();
        for (int i = 0; i < def.parameters().size(); i++) {
            Object val = i < evaluatedArgs.size() ? evaluatedArgs.get(i) : null;
            bindings.put(def.parameters().get(i), val);
        }

        // Depth, call stack and function frame are pushed in this order and popped in reverse
        // inside finally, so a failing body still leaves the context and variable handler balanced
        // for the caller.
        ctx.incrementCallDepth();
        ctx.pushCall(name);
        variableHandler.pushFunctionFrame(bindings);
        Object returnValue = null;
        try {
            // A return anywhere in the body, including inside loops, arrives as a ReturnSignal;
            // finishing without one yields null. A break or continue escaping the body is not
            // caught here and reaches whatever loop surrounds the call.
            executeNodes(def.body(), ctx);
        } catch (ReturnSignal r) {
            returnValue = r.value;
        } finally {
            variableHandler.popFunctionFrame();
            ctx.popCall();
            ctx.decrementCallDepth();
        }
        return returnValue;
    }

    /**
     * An empty Optional means the name is not built in, which lets callFunction go on to user
     * functions. Counts and positions come back as long, computed numbers as double, with whole
     * doubles normalised through long so sqrt(16) gives 4.0, which prints as 4. Most functions
     * give a neutral value such as 0, "" or false when called with too few arguments.
     */
    private Optional<Object> callBuiltin(String name, List<Object> args, ExecutionContext ctx) {
        return switch (name) {
            // String functions
            case "len"        -> Optional.of(args.isEmpty() ? 0L : (long) String.valueOf(args.get(0)).length());
            case "upper"      -> Optional.of(args.isEmpty() ? "" : String.valueOf(args.get(0)).toUpperCase(Locale.ROOT));
            case "lower"      -> Optional.of(args.isEmpty() ? "" : String.valueOf(args.get(0)).toLowerCase(Locale.ROOT));
            case "trim"       -> Optional.of(args.isEmpty() ? "" : String.valueOf(args.get(0)).trim());
            case "substr", "substring" -> {
                if (args.size() < 2) yield Optional.of(args.isEmpty() ? "" : String.valueOf(args.get(0)));
                String s = String.valueOf(args.get(0));
                // Start and end are clamped into the string and end never falls below start:
                // substr("hello", 1, 3) is "el", and substr("hi", 5) is "" instead of an error.
                int start = Math.max(0, Math.min((int) toNumber(args.get(1)), s.length()));
                int end = args.size() > 2 ? Math.max(start, Math.min((int) toNumber(args.get(2)), s.length())) : s.length();
                yield Optional.of(s.substring(start, end));
            }
            case "replace"    -> {
                if (args.size() < 3) yield Optional.of(args.isEmpty() ? "" : String.valueOf(args.get(0)));
                // Replaces every occurrence, matching the search text literally rather than as a
                // pattern.
                yield Optional.of(String.valueOf(args.get(0)).replace(String.valueOf(args.get(1)), String.valueOf(args.get(2))));
            }
            // These checks compare the text forms and are case-sensitive.
            case "contains"   -> args.size() < 2 ? Optional.of(false) : Optional.of(String.valueOf(args.get(0)).contains(String.valueOf(args.get(1))));
            case "startswith" -> args.size() < 2 ? Optional.of(false) : Optional.of(String.valueOf(args.get(0)).startsWith(String.valueOf(args.get(1))));
            case "endswith"   -> args.size() < 2 ? Optional.of(false) : Optional.of(String.valueOf(args.get(0)).endsWith(String.valueOf(args.get(1))));

            // Math functions
            case "abs"        -> { if (args.isEmpty()) yield Optional.of(0L); double r = Math.abs(toNumber(args.get(0))); yield Optional.of(isIntegral(r) ? (double)(long)r : r); }
            // floor, ceil and round return long, while abs, min, max, sqrt and pow return double.
            case "floor"      -> Optional.of(args.isEmpty() ? 0L : (long) Math.floor(toNumber(args.get(0))));
            case "ceil", "ceiling" -> Optional.of(args.isEmpty() ? 0L : (long) Math.ceil(toNumber(args.get(0))));
            case "round"      -> Optional.of(args.isEmpty() ? 0L : Math.round(toNumber(args.get(0))));
            // With a single argument, min and max return it unchanged, without converting it to a
            // number.
            case "min"        -> { if (args.size() < 2) yield Optional.of(args.isEmpty() ? 0L : args.get(0)); double r = Math.min(toNumber(args.get(0)), toNumber(args.get(1))); yield Optional.of(isIntegral(r) ? (double)(long)r : r); }
            case "max"        -> { if (args.size() < 2) yield Optional.of(args.isEmpty() ? 0L : args.get(0)); double r = Math.max(toNumber(args.get(0)), toNumber(args.get(1))); yield Optional.of(isIntegral(r) ? (double)(long)r : r); }
            case "sqrt"       -> { if (args.isEmpty()) yield Optional.of(0L); double r = Math.sqrt(toNumber(args.get(0))); yield Optional.of(isIntegral(r) ? (double)(long)r : r); }
            case "pow"        -> { if (args.size() < 2) yield Optional.of(args.isEmpty() ? 0L : args.get(0)); double r = Math.pow(toNumber(args.get(0)), toNumber(args.get(1))); yield Optional.of(isIntegral(r) ? (double)(long)r : r); }
            case "random", "rand" -> {
                // Bounds are inclusive and truncated to whole numbers; with no arguments the range
                // is 0 to 99, and swapped bounds are reordered. Example: random(1, 6) computes 1
                // plus the truncated value of r times 6 for r in [0, 1), giving 1 to 6.
                long lo = args.size() > 0 ? (long) toNumber(args.get(0)) : 0L;
                long hi = args.size() > 1 ? (long) toNumber(args.get(1)) : 99L;
                if (hi < lo) { long tmp = lo; lo = hi; hi = tmp; }
                yield Optional.of(lo + (long)(Math.random() * (hi - lo + 1)));
            }

            // String utility
            case "split" -> {
                if (args.size() < 2) yield Optional.of(args.isEmpty() ? "" : String.valueOf(args.get(0)));
                String s = String.valueOf(args.get(0));
                String delim = String.valueOf(args.get(1));
                // The delimiter is quoted so it matches literally, and the -1 limit keeps trailing
                // empty parts: split("a:b:c", ":", 1) gives "b", and an index out of range gives
                // "".
                String[] parts = s.split(Pattern.quote(delim), -1);
                if (args.size() < 3) yield Optional.of(parts.length > 0 ? parts[0] : "");
                int idx = (int) toNumber(args.get(2));
                yield Optional.of(idx >= 0 && idx < parts.length ? parts[idx] : "");
            }
            // Gives -1 both when the text is not found and when fewer than two arguments are
            // passed.
            case "indexof" -> args.size() < 2 ? Optional.of(-1L) : Optional.of((long) String.valueOf(args.get(0)).indexOf(String.valueOf(args.get(1))));

            case "isnumber" -> {
                if (args.isEmpty()) yield Optional.of(false);
                // Any text Double.parseDouble accepts after trimming counts as a number, including
                // forms such as "1e3".
                try { Double.parseDouble(String.valueOf(args.get(0)).trim()); yield Optional.of(true); }
                catch (NumberFormatException e) { yield Optional.of(false); }
            }

            case "format" -> {
                if (args.isEmpty()) yield Optional.of("0");
                double val = toNumber(args.get(0));
                // Decimals default to 2 and negative counts become 0; format(3.14159, 3) gives
                // "3.142", and text that is not a number formats as 0. String.format uses the
                // JVM's default locale, so the decimal separator follows it.
                int decimals = args.size() > 1 ? Math.max(0, (int) toNumber(args.get(1))) : 2;
                yield Optional.of(String.format("%." + decimals + "f", val));
            }

            // Server/player functions
            case "online" -> Optional.of((long) plugin.getServer().getOnlinePlayers().size());
            case "world"  -> Optional.of(ctx.getPlayer() != null ? ctx.getPlayer().getWorld().getName() : "");
            case "haspermission" -> (args.isEmpty() || ctx.getPlayer() == null) ? Optional.of(false)
                    : Optional.of(ctx.getPlayer().hasPermission(String.valueOf(args.get(0))));
            case "health" -> {
                if (ctx.getPlayer() == null) yield Optional.of(0.0);
                double h = ctx.getPlayer().getHealth();
                // A whole-number health comes back as a double with no fraction; without a player
                // the result is 0.0.
                yield Optional.of(isIntegral(h) ? (double)(long) h : h);
            }
            case "food"   -> Optional.of(ctx.getPlayer() != null ? (long) ctx.getPlayer().getFoodLevel() : 0L);
            case "nearby" -> {
                if (ctx.getPlayer() == null) yield Optional.of(0L);
                // Counts players within a box of the given half-size around the player, default
                // 10; getNearbyEntities does not include the player itself.
                double radius = args.isEmpty() ? 10.0 : toNumber(args.get(0));
                long count = ctx.getPlayer().getNearbyEntities(radius, radius, radius).stream()
                        .filter(ent -> ent instanceof Player).count();
                yield Optional.of(count);
            }
            case "level"    -> Optional.of(ctx.getPlayer() != null ? (long) ctx.getPlayer().getLevel() : 0L);
            // Without a player this reports survival rather than an empty value.
            case "gamemode" -> Optional.of(ctx.getPlayer() != null ? ctx.getPlayer().getGameMode().name().toLowerCase(Locale.ROOT) : "survival");

            case "formattime" -> {
                if (args.isEmpty()) yield Optional.of("0s");
                // Negative input is treated as its absolute value, and empty hour or minute parts
                // are left out: 3725 gives "1h 2m 5s", 3605 gives "1h 5s" and 45 gives "45s".
                long totalSecs = Math.abs((long) toNumber(args.get(0)));
                long hours = totalSecs / 3600;
                long minutes = (totalSecs % 3600) / 60;
                long seconds = totalSecs % 60;
                StringBuilder ft = new StringBuilder();
                if (hours > 0) ft.append(hours).append("h ");
                if (minutes > 0) ft.append(minutes).append("m ");
                ft.append(seconds).append("s");
                yield Optional.of(ft.toString().trim());
            }

            case "isop"         -> Optional.of(ctx.getPlayer() != null && ctx.getPlayer().isOp());
            case "flying"       -> Optional.of(ctx.getPlayer() != null && ctx.getPlayer().isFlying());
            case "flightenabled", "allowflight" -> Optional.of(ctx.getPlayer() != null && ctx.getPlayer().getAllowFlight());
            // Block coordinates floor the position, so these differ from the player.x placeholders
            // for negative positions.
            case "x"            -> Optional.of(ctx.getPlayer() != null ? (long) ctx.getPlayer().getLocation().getBlockX() : 0L);
            case "y"            -> Optional.of(ctx.getPlayer() != null ? (long) ctx.getPlayer().getLocation().getBlockY() : 0L);
            case "z"            -> Optional.of(ctx.getPlayer() != null ? (long) ctx.getPlayer().getLocation().getBlockZ() : 0L);

            // Unknown names fall through so callFunction can try the registry and then the
            // actions.
            default -> Optional.empty();
        };
    }

    /**
     * Each case reads the rest of the line from the second argument slot and parses it itself,
     * usually by splitting on whitespace and evaluating each token, so an expression with spaces
     * such as $x + 1 is split into separate tokens. Most player actions do nothing when the
     * context has no player.
     */
    private void executeAction(ScriptNode.ActionNode n, ExecutionContext ctx) {
        String keyword = n.arguments().get(0).toLowerCase(Locale.ROOT);
        String rest = n.arguments().size() > 1 ? n.arguments().get(1) : "";

        switch (n.type()) {
            case SEND -> {
                String msg = rest;
                // Drops everything from the last " to " on, ignoring case, and sends the rest to
                // the context's sender. A " to " at position 0, or inside the quoted message, is
                // kept as part of the message.
                int toIdx = msg.toLowerCase(Locale.ROOT).lastIndexOf(" to ");
                if (toIdx > 0 && toIdx > Math.max(msg.lastIndexOf('"'), msg.lastIndexOf('\''))) msg = msg.substring(0, toIdx);
                // Output goes to the sender, which for events and commands is the player and for
                // manual runs is whoever ran the script.
                if (ctx.getSender() != null) {
                    ctx.getSender().sendMessage(resolveString(msg, ctx));
                }
            }
            // The whole rest of the line is the message, with variables and colour codes resolved.
            case BROADCAST -> plugin.getServer().broadcastMessage(resolveString(rest, ctx));
            case TITLE -> {
                if (ctx.getPlayer() != null) {
                    String titleStr = rest;
                    String subtitleStr = "";
                    // Text after the first " subtitle " becomes the subtitle; " subtitle " is 10
                    // characters. Timings are fixed at 10 ticks fade-in, 70 stay and 20 fade-out.
                    int subIdx = rest.toLowerCase(Locale.ROOT).indexOf(" subtitle ");
                    if (subIdx >= 0) {
                        titleStr = rest.substring(0, subIdx);
                        subtitleStr = rest.substring(subIdx + 10);
                    }
                    ctx.getPlayer().sendTitle(resolveString(titleStr, ctx), resolveString(subtitleStr, ctx), 10, 70, 20);
                }
            }
            case GIVE -> {
                if (ctx.getPlayer() != null) {
                    String[] parts = rest.split("\\s+");
                    int offset = 0;
                    // An optional leading word player is skipped, so "give diamond_sword 2" and
                    // "give player diamond_sword 2" are the same. A variable holding "diamond
                    // sword" becomes DIAMOND_SWORD, because spaces turn into underscores.
                    if (parts.length > 0 && parts[0].equalsIgnoreCase("player")) offset = 1;
                    if (parts.length > offset) {
                        String matName = resolveString(parts[offset], ctx).toUpperCase(Locale.ROOT).replace(" ", "_");
                        int amount = parts.length > offset + 1 ? (int) toNumber(evaluate(parts[offset + 1], ctx)) : 1;
                        try {
                            Material mat = Material.valueOf(matName);
                            // Amounts below 1 become 1.
                            ctx.getPlayer().getInventory().addItem(new ItemStack(mat, Math.max(1, amount)));
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("[Kode] Unknown material: " + matName);
                        }
                    }
                }
            }
            case CLEAR_INVENTORY -> {
                if (ctx.getPlayer() != null) ctx.getPlayer().getInventory().clear();
            }
            case TELEPORT -> {
                if (ctx.getPlayer() != null) {
                    // Supports: "player 100 64 200" / "player to 100 64 200" / "100 64 200"
                    String[] parts = rest.split("\\s+");
                    int offset = 0;
                    // Coordinates are absolute in the player's current world; the new Location has
                    // zero yaw and pitch, so the player ends up facing that direction.
                    if (parts.length > offset && parts[offset].equalsIgnoreCase("player")) offset++;
                    if (parts.length > offset && parts[offset].equalsIgnoreCase("to")) offset++;
                    if (parts.length >= offset + 3) {
                        try {
                            double x = toNumber(evaluate(parts[offset], ctx));
                            double y = toNumber(evaluate(parts[offset + 1], ctx));
                            double z = toNumber(evaluate(parts[offset + 2], ctx));
                            ctx.getPlayer().teleport(new Location(ctx.getPlayer().getWorld(), x, y, z));
                        } catch (Exception e) {
                            plugin.getLogger().warning("[Kode] Teleport error: " + e.getMessage());
                        }
                    }
                }
            }
            case SETBLOCK -> {
                if (ctx.getPlayer() != null) {
                    String[] parts = rest.split("\\s+");
                    // Needs x, y, z and a material; the material token is upper-cased as written,
                    // without variable resolution, and a bad material is only logged.
                    if (parts.length >= 4) {
                        try {
                            int x = (int) toNumber(evaluate(parts[0], ctx));
                            int y = (int) toNumber(evaluate(parts[1], ctx));
                            int z = (int) toNumber(evaluate(parts[2], ctx));
                            Material mat = Material.valueOf(parts[3].toUpperCase(Locale.ROOT));
                            ctx.getPlayer().getWorld().getBlockAt(x, y, z).setType(mat);
                        } catch (Exception e) {
                            plugin.getLogger().warning("[Kode] Setblock error: " + e.getMessage());
                        }
                    }
                }
            }
            // Runs as the server console, with variables and colour codes resolved in the command
            // text.
            case CONSOLE -> plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), resolveString(rest, ctx));
            case KICK -> {
                if (ctx.getPlayer() != null) {
                    // A leading word player is dropped; the rest is the kick message.
                    String reason = rest.replaceFirst("(?i)^player\\s*", "");
                    ctx.getPlayer().kickPlayer(resolveString(reason, ctx));
                }
            }
            case BAN -> {
                if (ctx.getPlayer() != null) {
                    String reason = rest.replaceFirst("(?i)^player\\s*", "");
                    ctx.getPlayer().banPlayer(resolveString(reason, ctx));
                }
            }
            case SOUND -> {
                if (ctx.getPlayer() != null) {
                    String[] parts = rest.split("\\s+");
                    if (parts.length > 0) {
                        try {
                            // The name is upper-cased to a Sound constant, e.g.
                            // entity_experience_orb_pickup gives ENTITY_EXPERIENCE_ORB_PICKUP;
                            // volume and pitch default to 1.
                            Sound sound = Sound.valueOf(parts[0].toUpperCase(Locale.ROOT));
                            float volume = parts.length > 1 ? (float) toNumber(evaluate(parts[1], ctx)) : 1.0f;
                            float pitch = parts.length > 2 ? (float) toNumber(evaluate(parts[2], ctx)) : 1.0f;
                            ctx.getPlayer().playSound(ctx.getPlayer().getLocation(), sound, volume, pitch);
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("[Kode] Unknown sound: " + parts[0]);
                        }
                    }
                }
            }
            case PARTICLE -> {
                if (ctx.getPlayer() != null) {
                    String[] parts = rest.split("\\s+");
                    if (parts.length > 0) {
                        try {
                            Particle particle = Particle.valueOf(parts[0].toUpperCase(Locale.ROOT));
                            // Spawns at the player's location, 5 particles unless a count is
                            // given.
                            int count = parts.length > 1 ? (int) toNumber(evaluate(parts[1], ctx)) : 5;
                            ctx.getPlayer().getWorld().spawnParticle(particle, ctx.getPlayer().getLocation(), count);
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("[Kode] Unknown particle: " + parts[0]);
                        }
                    }
                }
            }
            case DELAY -> {
                // Only logs a hint; no waiting happens, and the following statements run at once.
                plugin.getLogger().info("[Kode] Tip: 'delay' works best inside an async block.");
            }
            case ASYNC -> {
                // No-op
            }
            case EMIT -> {
                // emit <eventname>
                String[] parts = rest.split("\\s+", 2);
                // Each script that listens for this custom event runs its handler in a new context
                // sharing the sender, player and Bukkit event, but not the caller's local
                // variables. Only a return is caught, so other exceptions pass up to the emitting
                // statement.
                String eventName = parts[0];
                // Find handlers registered for this custom event
                for (KodeScript script : scripts.values()) {
                    if (script.listensToCustomEvent(eventName)) {
                        ExecutionContext ectx = newContext(ctx.getSender(), ctx.getPlayer(), ctx.getEvent());
                        try {
                            // Handlers are looked up by the lower-cased event name.
                            executeNodes(script.getCustomEventNodes().get(eventName.toLowerCase(Locale.ROOT)), ectx);
                        } catch (ReturnSignal ignored) {
                        }
                    }
                }
            }
            case STORE -> {
                // store <key> <value>
                String[] parts = rest.split("\\s+", 2);
                // Needs a key and a value; the key is taken literally and the value is evaluated,
                // so "store coins $coins + 5" saves 15.0 when $coins is 10.
                if (parts.length == 2) {
                    ctx.getPersistentStorage().set(parts[0], evaluate(parts[1], ctx));
                }
            }
            case LOAD -> {
                // load <var> from <key>
                int fromIdx = rest.toLowerCase(Locale.ROOT).indexOf(" from ");
                if (fromIdx >= 0) {
                    String varName = rest.substring(0, fromIdx).trim().replace("$", "").toLowerCase(Locale.ROOT);
                    String key = rest.substring(fromIdx + 6).trim();
                    setVar(varName, ctx.getPersistentStorage().get(key), ctx);
                }
            }
            case EXECUTE -> {
                if (ctx.getPlayer() != null) {
                    // Runs as the player, so the command is subject to that player's own
                    // permissions; a leading slash is removed first.
                    String cmd = resolveString(rest, ctx);
                    if (cmd.startsWith("/")) cmd = cmd.substring(1);
                    plugin.getServer().dispatchCommand(ctx.getPlayer(), cmd);
                } else {
                    plugin.getLogger().warning("[Kode] 'execute' requires a player context.");
                }
            }
            case POTION -> {
                if (ctx.getPlayer() != null) {
                    String[] parts = rest.split("\\s+");
                    if (parts.length >= 1) {
                        // Effects are looked up by their lower-cased minecraft: key, e.g. speed.
                        // Duration is in ticks and defaults to 200, and amplifier defaults to 0,
                        // which is level I.
                        PotionEffectType type = Registry.EFFECT.get(NamespacedKey.minecraft(parts[0].toLowerCase(Locale.ROOT)));
                        if (type != null) {
                            int duration = parts.length > 1 ? (int) toNumber(evaluate(parts[1], ctx)) : 200;
                            int amplifier = parts.length > 2 ? (int) toNumber(evaluate(parts[2], ctx)) : 0;
                            ctx.getPlayer().addPotionEffect(new PotionEffect(type, duration, amplifier));
                        } else {
                            plugin.getLogger().warning("[Kode] Unknown potion effect: " + parts[0]);
                        }
                    }
                }
            }
            case CANCEL_EVENT -> {
                // Cancels the context's Bukkit event when it supports cancelling; with no event,
                // as in a manual run, nothing happens.
                if (ctx.getEvent() instanceof Cancellable cancellable) {
                    cancellable.setCancelled(true);
                } else if (ctx.getEvent() != null) {
                    plugin.getLogger().warning("[Kode] Event '" + ctx.getEvent().getEventName() + "' cannot be cancelled.");
                }
            }
            case MOVE -> {
                if (ctx.getPlayer() != null) {
                    String[] parts = rest.split("\\s+");
                    if (parts.length >= 3) {
                        try {
                            double dx = toNumber(evaluate(parts[0], ctx));
                            double dy = toNumber(evaluate(parts[1], ctx));
                            double dz = toNumber(evaluate(parts[2], ctx));
                            // Offsets are added to a copy of the player's location, so facing is
                            // kept: "move 0 5 0" lifts the player five blocks.
                            Location loc = ctx.getPlayer().getLocation().clone();
                            loc.add(dx, dy, dz);
                            ctx.getPlayer().teleport(loc);
                        } catch (Exception e) {
                            plugin.getLogger().warning("[Kode] Move error: " + e.getMessage());
                        }
                    }
                }
            }
            case ACTIONBAR -> {
                if (ctx.getPlayer() != null) {
                    ctx.getPlayer().sendActionBar(resolveString(rest, ctx));
                }
            }
            case GIVE_XP -> {
                if (ctx.getPlayer() != null) {
                    try {
                        // The whole rest is one expression, so "give_xp $level * 10" works; the
                        // result is truncated to whole points.
                        int amount = (int) toNumber(evaluate(rest.trim(), ctx));
                        ctx.getPlayer().giveExp(amount);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[Kode] give_xp error: " + e.getMessage());
                    }
                }
            }
            case HEAL -> {
                if (ctx.getPlayer() != null) {
                    // Restores health to the current value of the max health attribute.
                    ctx.getPlayer().setHealth(ctx.getPlayer().getAttribute(
                        org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue());
                }
            }
            case FEED -> {
                if (ctx.getPlayer() != null) {
                    // Food level and saturation are both set to 20.
                    ctx.getPlayer().setFoodLevel(20);
                    ctx.getPlayer().setSaturation(20f);
                }
            }
            case SET_HEALTH -> {
                if (ctx.getPlayer() != null) {
                    try {
                        double maxHp = ctx.getPlayer().getAttribute(
                            org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue();
                        // Clamped between 0 and the max health attribute: "set_health 50" with a
                        // maximum of 20 sets 20.
                        double hp = Math.max(0, Math.min(toNumber(evaluate(rest.trim(), ctx)), maxHp));
                        ctx.getPlayer().setHealth(hp);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[Kode] set_health error: " + e.getMessage());
                    }
                }
            }
            case SET_FOOD -> {
                if (ctx.getPlayer() != null) {
                    try {
                        // Clamped between 0 and 20 before truncating to a whole level.
                        int level = (int) Math.max(0, Math.min(toNumber(evaluate(rest.trim(), ctx)), 20));
                        ctx.getPlayer().setFoodLevel(level);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[Kode] set_food error: " + e.getMessage());
                    }
                }
            }
            case GAMEMODE -> {
                if (ctx.getPlayer() != null) {
                    String mode = resolveString(rest, ctx).toLowerCase(Locale.ROOT);
                    // Any other text, including "survival", "s" and "0", selects survival.
                    org.bukkit.GameMode gm = switch (mode) {
                        case "creative", "c", "1" -> org.bukkit.GameMode.CREATIVE;
                        case "adventure", "a", "2" -> org.bukkit.GameMode.ADVENTURE;
                        case "spectator", "sp", "3" -> org.bukkit.GameMode.SPECTATOR;
                        default -> org.bukkit.GameMode.SURVIVAL;
                    };
                    ctx.getPlayer().setGameMode(gm);
                }
            }
            case WEATHER -> {
                if (ctx.getPlayer() != null) {
                    String w = resolveString(rest, ctx).toLowerCase(Locale.ROOT);
                    org.bukkit.World world = ctx.getPlayer().getWorld();
                    // Unrecognised weather words change nothing.
                    switch (w) {
                        case "clear", "sun", "sunny" -> { world.setStorm(false); world.setThundering(false); }
                        case "rain", "storm" -> { world.setStorm(true); world.setThundering(false); }
                        case "thunder", "thunderstorm" -> { world.setStorm(true); world.setThundering(true); }
                    }
                }
            }
            case TIME -> {
                if (ctx.getPlayer() != null) {
                    String t = resolveString(rest, ctx).toLowerCase(Locale.ROOT);
                    // Named times map to fixed tick values, a whole number is used as is, and
                    // anything else sets time 0.
                    long ticks = switch (t) {
                        case "day" -> 1000L;
                        case "noon" -> 6000L;
                        case "sunset", "dusk" -> 12000L;
                        case "night" -> 13000L;
                        case "midnight" -> 18000L;
                        case "sunrise", "dawn" -> 23000L;
                        default -> { try { yield Long.parseLong(t); } catch (Exception e) { yield 0L; } }
                    };
                    ctx.getPlayer().getWorld().setTime(ticks);
                }
            }
            case CLOSE_INVENTORY -> {
                if (ctx.getPlayer() != null) ctx.getPlayer().closeInventory();
            }
            case LIGHTNING -> {
                // Strikes at the player's location by default, or at x y z in the player's world
                // when three values follow; without a player there is no world, so nothing
                // happens.
                Location loc = ctx.getPlayer() != null ? ctx.getPlayer().getLocation() : null;
                if (rest != null && !rest.isBlank()) {
                    String[] parts = rest.split("\\s+");
                    if (parts.length >= 3 && loc != null) {
                        try {
                            double lx = toNumber(evaluate(parts[0], ctx));
                            double ly = toNumber(evaluate(parts[1], ctx));
                            double lz = toNumber(evaluate(parts[2], ctx));
                            loc = new Location(loc.getWorld(), lx, ly, lz);
                        } catch (Exception e) {
                            plugin.getLogger().warning("[Kode] Lightning location error: " + e.getMessage());
                        }
                    }
                }
                if (loc != null && loc.getWorld() != null) {
                    loc.getWorld().strikeLightning(loc);
                }
            }
            case REMOVE_POTION -> {
                if (ctx.getPlayer() != null && !rest.isBlank()) {
                    PotionEffectType type = Registry.EFFECT.get(
                        NamespacedKey.minecraft(resolveString(rest.trim(), ctx).toLowerCase(Locale.ROOT)));
                    if (type != null) {
                        ctx.getPlayer().removePotionEffect(type);
                    } else {
                        plugin.getLogger().warning("[Kode] Unknown potion effect: " + rest.trim());
                    }
                }
            }
            case SPAWN_ENTITY -> {
                if (ctx.getPlayer() != null && !rest.isBlank()) {
                    try {
                        // The resolved name is upper-cased to an EntityType constant, e.g. zombie
                        // gives ZOMBIE, and spawned at the player's location.
                        EntityType type = EntityType.valueOf(resolveString(rest.trim(), ctx).toUpperCase(Locale.ROOT));
                        ctx.getPlayer().getWorld().spawnEntity(ctx.getPlayer().getLocation(), type);
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("[Kode] Unknown entity type: " + rest.trim());
                    }
                }
            }
            case SET_DISPLAY_NAME -> {
                if (ctx.getPlayer() != null) {
                    // Display name and tab-list name are both set to the same resolved text.
                    ctx.getPlayer().setDisplayName(resolveString(rest, ctx));
                    ctx.getPlayer().setPlayerListName(resolveString(rest, ctx));
                }
            }
            case SET_WALK_SPEED -> {
                if (ctx.getPlayer() != null) {
                    try {
                        // Clamped between 0 and 1 before being applied.
                        float speed = (float) Math.max(0, Math.min(toNumber(evaluate(rest.trim(), ctx)), 1.0));
                        ctx.getPlayer().setWalkSpeed(speed);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[Kode] set_walk_speed error: " + e.getMessage());
                    }
                }
            }
            case SEND_BOSSBAR -> {
                if (ctx.getPlayer() != null) {
                    // bossbar <text> [COLOR] [ticks] — text is a single token
                    String[] parts = rest.split("\\s+", 3);
                    String text = resolveString(parts[0], ctx);
                    // The bar is purple and lasts 100 ticks unless told otherwise; an unrecognised
                    // colour keeps purple.
                    org.bukkit.boss.BarColor barColor = org.bukkit.boss.BarColor.PURPLE;
                    int durationTicks = 100;
                    if (parts.length > 1) {
                        try { barColor = org.bukkit.boss.BarColor.valueOf(parts[1].toUpperCase(Locale.ROOT)); } catch (Exception ignored) {}
                    }
                    if (parts.length > 2) {
                        try { durationTicks = (int) toNumber(evaluate(parts[2], ctx)); } catch (Exception ignored) {}
                    }
                    org.bukkit.boss.BossBar bar = plugin.getServer().createBossBar(
                        ChatColor.translateAlternateColorCodes('&', text),
                        barColor,
                        org.bukkit.boss.BarStyle.SOLID);
                    bar.addPlayer(ctx.getPlayer());
                    // A task scheduled durationTicks later removes the player and hides the bar;
                    // each bossbar action creates a separate bar.
                    schedulerService.runLater(() -> { bar.removeAll(); bar.setVisible(false); }, durationTicks);
                }
            }
            case EQUIP -> {
                if (ctx.getPlayer() != null) {
                    // equip helmet <material> | equip chest <material> | etc.
                    String[] parts = rest.split("\\s+", 2);
                    if (parts.length >= 2) {
                        // Each armour slot has two names, e.g. chest or chestplate; the new item
                        // replaces whatever was in that slot.
                        String slot = parts[0].toLowerCase(Locale.ROOT);
                        String matName = resolveString(parts[1], ctx).toUpperCase(Locale.ROOT).replace(" ", "_");
                        try {
                            Material mat = Material.valueOf(matName);
                            ItemStack item = new ItemStack(mat);
                            org.bukkit.inventory.PlayerInventory inv = ctx.getPlayer().getInventory();
                            switch (slot) {
                                case "helmet", "head"        -> inv.setHelmet(item);
                                case "chestplate", "chest"   -> inv.setChestplate(item);
                                case "leggings", "legs"      -> inv.setLeggings(item);
                                case "boots", "feet"         -> inv.setBoots(item);
                                default -> plugin.getLogger().warning("[Kode] Unknown equip slot: " + slot);
                            }
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("[Kode] Unknown material for equip: " + matName);
                        }
                    }
                }
            }
            case CLEAR_EFFECTS -> {
                if (ctx.getPlayer() != null) {
                    // The effects are copied first so removing them does not change the collection
                    // being iterated.
                    new ArrayList<>(ctx.getPlayer().getActivePotionEffects())
                        .forEach(eff -> ctx.getPlayer().removePotionEffect(eff.getType()));
                }
            }
            case SET_MAX_HEALTH -> {
                if (ctx.getPlayer() != null) {
                    try {
                        // Values below 1 are raised to 1 before the base value is set.
                        double max = Math.max(1, toNumber(evaluate(rest.trim(), ctx)));
                        org.bukkit.attribute.AttributeInstance attr =
                            ctx.getPlayer().getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH);
                        if (attr != null) attr.setBaseValue(max);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[Kode] set_max_health error: " + e.getMessage());
                    }
                }
            }
            case SET_FLY -> {
                if (ctx.getPlayer() != null) {
                    String val = resolveString(rest.trim(), ctx).toLowerCase(Locale.ROOT);
                    // Only true, 1 or yes enable flight; disabling also stops current flight.
                    boolean enable = val.equals("true") || val.equals("1") || val.equals("yes");
                    ctx.getPlayer().setAllowFlight(enable);
                    if (!enable) ctx.getPlayer().setFlying(false);
                }
            }
            case EXPLODE -> {
                if (ctx.getPlayer() != null) {
                    try {
                        // Power defaults to 3; the explosion sets no fire and breaks no blocks.
                        float power = rest.isBlank() ? 3.0f : (float) toNumber(evaluate(rest.trim(), ctx));
                        Location loc = ctx.getPlayer().getLocation();
                        loc.getWorld().createExplosion(loc, power, false, false);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[Kode] explode error: " + e.getMessage());
                    }
                }
            }
            case CUSTOM -> {
                // Dispatch to registered addon handler
                Optional<ActionRegistry.ActionHandler> handler = actionRegistry.find(keyword);
                if (handler.isPresent()) {
                    handler.get().execute(n.arguments(), ctx);
                } else {
                    plugin.getLogger().warning("[Kode] Unknown action: " + keyword);
                }
            }
            default -> plugin.getLogger().warning("[Kode] Unhandled action type: " + n.type());
        }
    }

    // ── Expression evaluation ─────────────────────────────────────────────────

    private Object evaluate(String expr, ExecutionContext ctx) {
        // Tries, in order: a quoted string, true/false/null, a single $variable, a function call,
        // and arithmetic; if arithmetic throws, the text is returned with variables filled in.
        // Empty input gives an empty string rather than null.
        if (expr == null || expr.isEmpty()) return "";
        expr = expr.trim();

        // String literal
        if ((expr.startsWith("\"") && expr.endsWith("\"")) ||
            (expr.startsWith("'") && expr.endsWith("'"))) {
            // Quoted text has variables and player. and entity. placeholders filled in; escape
            // sequences are not processed.
            return resolveVars(expr.substring(1, expr.length() - 1), ctx);
        }

        // Boolean literals
        if (expr.equalsIgnoreCase("true"))  return true;
        if (expr.equalsIgnoreCase("false")) return false;
        if (expr.equalsIgnoreCase("null"))  return null;

        // Pure variable
        if (expr.startsWith("$") && isIdentifier(expr.substring(1))) {
            // Lower-cased to match how set and setVar store names.
            return ctx.getVariable(expr.substring(1).toLowerCase(Locale.ROOT));
        }

        // Function call: name(args)
        int paren = expr.indexOf('(');
        // The call form needs an identifier right before the first ( and a ) at the very end, so
        // "max(1, 2) + 1" is not taken as a call.
        if (paren > 0 && expr.endsWith(")") && isIdentifier(expr.substring(0, paren))) {
            String fname = expr.substring(0, paren).toLowerCase(Locale.ROOT);
            String argStr = expr.substring(paren + 1, expr.length() - 1).trim();
            List<String> args = argStr.isEmpty() ? List.of() : splitArgs(argStr);
            return callFunction(fname, args, ctx);
        }

        // Mathematical expression
        try {
            // Text that is neither a number nor arithmetic comes back from here as a string, e.g.
            // hello stays "hello".
            return evaluateMath(expr, ctx);
        } catch (Exception e) {
            return resolveVars(expr, ctx);
        }
    }

    /**
     * and is split before or, each at its first occurrence, so "a or b and c" is read as (a or b)
     * and c; not only applies at the start of a part. The right side is skipped when the left
     * already decides the result.
     */
    private boolean evaluateCondition(String cond, ExecutionContext ctx) {
        if (cond == null || cond.isEmpty()) return false;
        cond = cond.trim();

        // Logical AND
        if (cond.toLowerCase(Locale.ROOT).contains(" and ")) {
            String[] parts = cond.split("(?i)\\s+and\\s+", 2);
            return evaluateCondition(parts[0], ctx) && evaluateCondition(parts[1], ctx);
        }
        // Logical OR
        if (cond.toLowerCase(Locale.ROOT).contains(" or ")) {
            String[] parts = cond.split("(?i)\\s+or\\s+", 2);
            return evaluateCondition(parts[0], ctx) || evaluateCondition(parts[1], ctx);
        }
        // NOT
        if (cond.toLowerCase(Locale.ROOT).startsWith("not ")) {
            return !evaluateCondition(cond.substring(4).trim(), ctx);
        }

        // Comparison
        for (String op : new String[]{ ">=", "<=", "!=", "==", ">", "<" }) {
            int idx = cond.indexOf(op);
            if (idx > 0) {
                Object lv = evaluate(cond.substring(0, idx).trim(), ctx);
                Object rv = evaluate(cond.substring(idx + op.length()).trim(), ctx);
                return compare(lv, rv, op);
            }
        }

        // Without an operator, the value itself is tested by isTruthy.
        return isTruthy(evaluate(cond, ctx));
    }

    /**
     * Compares numerically when both sides look like numbers, null and booleans counting as 0 or
     * 1; otherwise only == and != work, by exact text, and ordering operators give false, so "abc"
     * < "abd" is false.
     */
    private boolean compare(Object left, Object right, String op) {
        try {
            // Non-numeric operands fall back to string comparison
            if (!isNumeric(left) || !isNumeric(right)) throw new NumberFormatException();
            double l = toNumber(left), r = toNumber(right);
            return switch (op) {
                case ">"  -> l >  r; case "<"  -> l <  r;
                case ">=" -> l >= r; case "<=" -> l <= r;
                case "==" -> l == r; case "!=" -> l != r;
                default -> false;
            };
        } catch (Exception ignored) {
            String ls = String.valueOf(left), rs = String.valueOf(right);
            return switch (op) {
                case "==" -> ls.equals(rs);
                case "!=" -> !ls.equals(rs);
                default   -> false;
            };
        }
    }

    /**
     * null and booleans count as numeric so that toNumber can turn them into 0 or 1.
     */
    private boolean isNumeric(Object val) {
        if (val == null || val instanceof Number || val instanceof Boolean) return true;
        try { Double.parseDouble(String.valueOf(val).trim()); return true; } catch (NumberFormatException e) { return false; }
    }

    /**
     * Empty text, "false" in any case and "0" are false; the text "0.0" is true, while the number
     * 0.0 is false.
     */
    private boolean isTruthy(Object val) {
        if (val == null) return false;
        if (val instanceof Boolean b) return b;
        if (val instanceof Number n)  return n.doubleValue() != 0;
        String s = String.valueOf(val);
        return !s.isEmpty() && !s.equalsIgnoreCase("false") && !s.equals("0");
    }

    /**
     * Variables are substituted as text first, so arithmetic works on their values: with $a = 3,
     * "$a * 2" becomes "3 * 2" and then 6.0.
     */
    private Object evaluateMath(String expr, ExecutionContext ctx) {
        String resolved = resolveVars(expr, ctx);
        // Try parsing as number
        try { return parseNumber(resolved); } catch (NumberFormatException ignored) {}
        // Simple binary ops (right-to-left scan for + and -)
        return evalAddSub(resolved.trim());
    }

    private Object evalAddSub(String s) {
        int depth = 0;
        int opIdx = -1;
        char opChar = 0;
        // Scans from the right and takes the last + or - outside parentheses. The whole left side
        // is evaluated again here, so "10 - 3 - 2" is (10 - 3) - 2. A sign at position 0 or right
        // after another operator is the number's own sign, so "5 * -2" is -10.0, and a sign right
        // after 'e' or 'E' is skipped so exponent notation is not split. Example: "2 + 3*4" splits
        // at '+', giving 2 + 12 = 14.0.
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (c == ')') depth++;
            else if (c == '(') depth--;
            else if (depth == 0 && (c == '+' || c == '-') && i > 0
                    && (i < 2 || (s.charAt(i-1) != 'e' && s.charAt(i-1) != 'E'))
                    && !s.substring(0, i).stripTrailing().matches(".*[-+*/%]")) {
                opIdx = i; opChar = c; break;
            }
        }
        // Non-numeric parts count as 0 through toNumber, so "abc + 1" gives 1.0 rather than an
        // exception.
        if (opIdx > 0) {
            double l = toNumber(evalAddSub(s.substring(0, opIdx).trim()));
            double r = toNumber(evalMulDiv(s.substring(opIdx + 1).trim()));
            double result = opChar == '+' ? l + r : l - r;
            // Whole results are normalised to a double without fraction, e.g. 2.5 + 0.5 gives 3.0.
            return isIntegral(result) ? (double)(long) result : result;
        }
        return evalMulDiv(s);
    }

    /**
     * Uses the same right-to-left scan for *, / and % outside parentheses, so "12 / 3 / 2" groups
     * as (12 / 3) / 2 and gives 2.0.
     */
    private Object evalMulDiv(String s) {
        int depth = 0;
        int opIdx = -1;
        char opChar = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (c == ')') depth++;
            else if (c == '(') depth--;
            else if (depth == 0 && (c == '*' || c == '/' || c == '%') && i > 0) {
                opIdx = i; opChar = c; break;
            }
        }
        if (opIdx > 0) {
            double l = toNumber(evalMulDiv(s.substring(0, opIdx).trim()));
            double r = toNumber(evalAtom(s.substring(opIdx + 1).trim()));
            double result = switch (opChar) {
                case '*' -> l * r;
                // Division by zero yields 0 instead of Infinity or NaN, so "5 / 0" evaluates to
                // 0.0. A modulo by zero gives 0 the same way.
                case '/' -> r != 0 ? l / r : 0;
                case '%' -> r != 0 ? l % r : 0;
                default  -> l;
            };
            return isIntegral(result) ? (double)(long) result : result;
        }
        return evalAtom(s);
    }

    /**
     * Parentheses restart at the add/subtract level, so "(2 + 3) * 4" gives 20.0; text that is
     * neither parenthesised nor a number comes back unchanged.
     */
    private Object evalAtom(String s) {
        s = s.trim();
        if (s.startsWith("(") && s.endsWith(")")) return evalAddSub(s.substring(1, s.length() - 1));
        try { return parseNumber(s); } catch (NumberFormatException ignored) {}
        return s;
    }

    /**
     * Double.parseDouble accepts surrounding spaces and exponent forms, so "1e3" gives 1000.0.
     */
    private Number parseNumber(String s) {
        double d = Double.parseDouble(s);
        return isIntegral(d) ? (double)(long) d : d;
    }

    /**
     * True only for finite whole numbers smaller than 1e15 in size; NaN fails because it never
     * equals its own floor.
     */
    private boolean isIntegral(double d) {
        return d == Math.floor(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15;
    }

    /**
     * Trims, removes one pair of matching outer quotes, fills in variables and placeholders, and
     * translates & colour codes: "'&aHello $name'" with name set to world becomes a green "Hello
     * world".
     */
    private String resolveString(String template, ExecutionContext ctx) {
        if (template == null) return "";
        // Strip surrounding quotes if present
        template = template.trim();
        if (template.length() >= 2 && ((template.startsWith("\"") && template.endsWith("\""))
                || (template.startsWith("'") && template.endsWith("'")))) {
            template = template.substring(1, template.length() - 1);
        }
        return ChatColor.translateAlternateColorCodes('&', resolveVars(template, ctx));
    }

    private String resolveVars(String s, ExecutionContext ctx) {
        // Variables are filled in before placeholders, so a variable whose value contains
        // player.name has that text replaced too.
        return resolveSpecialProps(resolveVarsRaw(s, ctx), ctx);
    }

    /**
     * A $ starts a name of letters, digits and underscores; unset names become empty text and
     * values are printed through formatValue, so with score 5.0, "$score pts" becomes "5 pts".
     */
    private String resolveVarsRaw(String s, ExecutionContext ctx) {
        if (s == null || !s.contains("$")) return s == null ? "" : s;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == '$') {
                int j = i + 1;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
                String varName = s.substring(i + 1, j).toLowerCase(Locale.ROOT);
                Object val = ctx.getVariable(varName);
                sb.append(val != null ? formatValue(val) : "");
                i = j;
            } else {
                sb.append(s.charAt(i++));
            }
        }
        return sb.toString();
    }

    /**
     * Replaces player. and entity. placeholders as plain text anywhere in the string, even inside
     * longer words. Coordinates are cast to int, which truncates toward zero, so an x of -0.5
     * gives player.x 0 while the x() builtin gives -1.
     */
    private String resolveSpecialProps(String s, ExecutionContext ctx) {
        // Text without a dot cannot contain a placeholder and is returned unchanged.
        if (!s.contains(".")) return s;
        var player = ctx.getPlayer();
        if (player != null) {
            s = s.replace("player.name",          player.getName());
            s = s.replace("player.displayname",   player.getDisplayName());
            s = s.replace("player.health",        formatValue(player.getHealth()));
            s = s.replace("player.food",          String.valueOf(player.getFoodLevel()));
            s = s.replace("player.exp",           String.valueOf(player.getTotalExperience()));
            s = s.replace("player.level",         String.valueOf(player.getLevel()));
            s = s.replace("player.ping",          String.valueOf(player.getPing()));
            s = s.replace("player.uuid",          player.getUniqueId().toString());
            s = s.replace("player.gamemode",      player.getGameMode().name().toLowerCase(Locale.ROOT));
            s = s.replace("player.world",         player.getWorld().getName());
            s = s.replace("player.x",             String.valueOf((int) player.getLocation().getX()));
            s = s.replace("player.y",             String.valueOf((int) player.getLocation().getY()));
            s = s.replace("player.z",             String.valueOf((int) player.getLocation().getZ()));
            s = s.replace("player.max_health",    formatValue(player.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue()));
            s = s.replace("player.flying",        String.valueOf(player.isFlying()));
            s = s.replace("player.op",            String.valueOf(player.isOp()));
        }
        var ent = ctx.getEntity();
        // Entity placeholders resolve only when the context has an entity and the text mentions
        // entity.
        if (ent != null && s.contains("entity.")) {
            // entity.name is the custom name when set, otherwise the lower-cased type;
            // entity.health is 0 for entities that are not living.
            String entName    = ent.getCustomName() != null ? ent.getCustomName() : ent.getType().name().toLowerCase(Locale.ROOT);
            String entHealth  = ent instanceof org.bukkit.entity.LivingEntity le
                ? formatValue(le.getHealth()) : "0";
            s = s.replace("entity.type",   ent.getType().name().toLowerCase(Locale.ROOT));
            s = s.replace("entity.name",   entName);
            s = s.replace("entity.health", entHealth);
            s = s.replace("entity.world",  ent.getWorld().getName());
            s = s.replace("entity.x",      String.valueOf((int) ent.getLocation().getX()));
            s = s.replace("entity.y",      String.valueOf((int) ent.getLocation().getY()));
            s = s.replace("entity.z",      String.valueOf((int) ent.getLocation().getZ()));
        }
        return s;
    }

    /**
     * Whole doubles print without .0, so 5.0 prints as 5 while 5.5 stays 5.5; other values use
     * String.valueOf.
     */
    private String formatValue(Object val) {
        if (val instanceof Double d && isIntegral(d)) return String.valueOf(d.longValue());
        return String.valueOf(val);
    }

    /**
     * Never throws: null and unparseable text give 0, booleans give 1 or 0, " 42 " gives 42.0 and
     * "abc" gives 0.0.
     */
    private double toNumber(Object val) {
        if (val == null) return 0;
        if (val instanceof Number n) return n.doubleValue();
        if (val instanceof Boolean b) return b ? 1 : 0;
        try { return Double.parseDouble(String.valueOf(val).trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Numbers match by value and everything else by text, so case 1 matches "1", "1.0" and 1.0; a
     * null switch value only matches a null case.
     */
    private boolean valuesEqual(Object a, Object b) {
        if (a == null) return b == null;
        if (!isNumeric(a) || !isNumeric(b)) return String.valueOf(a).equals(String.valueOf(b));
        try { return toNumber(a) == toNumber(b); } catch (Exception ignored) { return String.valueOf(a).equals(String.valueOf(b)); }
    }

    /**
     * Uses the same scope rule as a non-global set: the function frame inside a function,
     * otherwise the context's locals; loops and load write through here.
     */
    private void setVar(String name, Object value, ExecutionContext ctx) {
        name = name.replace("$", "").toLowerCase(Locale.ROOT);
        if (variableHandler.isInsideFunction()) {
            variableHandler.setFunctionLocal(name, value);
        } else {
            ctx.setLocal(name, value);
        }
    }

    // ── Context factory ───────────────────────────────────────────────────────

    private ExecutionContext newContext(CommandSender sender, Player player, Event event) {
        // Every run gets a context wired to the same shared variable handler, registries and
        // storage; only the sender, player and event differ.
        return new ExecutionContext(variableHandler, functionRegistry, actionRegistry,
                persistentStorage, sender, player, event);
    }

    // ── Parsing helpers ───────────────────────────────────────────────────────

    private boolean isIdentifier(String s) {
        // Letters, digits, underscore and colon count, so "my:func" is accepted as a name; an
        // empty string is never an identifier.
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != ':') return false;
        }
        return true;
    }

    /**
     * Moves past blank and # comment lines so the else, catch and case checks look at the next
     * real line.
     */
    private void skipBlanks(ParseContext pctx) {
        while (pctx.hasMore()) {
            String t = pctx.current().stripLeading();
            if (!t.isEmpty() && !t.startsWith("#")) break;
            pctx.advance();
        }
    }

    /**
     * Counts leading spaces, a tab counting as four, and stops at the first other character: a tab
     * followed by two spaces gives 6.
     */
    private int getIndent(String line) {
        int count = 0;
        for (char c : line.toCharArray()) {
            if (c == ' ') count++;
            else if (c == '\t') count += 4;
            else break;
        }
        return count;
    }

    /**
     * Splits function call arguments at top-level commas (handles nested parens, quotes).
     */
    private List<String> splitArgs(String s) {
        List<String> result = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        boolean inStr = false;
        char strChar = 0;
        // Inside quotes every character, commas included, is kept, and only the same quote
        // character closes the string, so 'a,b' stays one piece: "'a,b', max(1, 2), 3" gives three
        // arguments.
        for (char c : s.toCharArray()) {
            if (inStr) {
                cur.append(c);
                if (c == strChar) inStr = false;
            } else if (c == '"' || c == '\'') {
                inStr = true; strChar = c; cur.append(c);
            } else if (c == '(') { depth++; cur.append(c); }
            else if (c == ')') { depth--; cur.append(c); }
            else if (c == ',' && depth == 0) { result.add(cur.toString().trim()); cur.setLength(0); }
            else cur.append(c);
        }
        // A trailing comma adds no empty last argument because an empty buffer is skipped, while
        // an empty piece between two commas is kept.
        if (cur.length() > 0) result.add(cur.toString().trim());
        return result;
    }

    // ── ParseContext ──────────────────────────────────────────────────────────

    private static final class ParseContext {

        /**
         * The lines are only read; the cursor below moves forward only, so lookahead means reading
         * current() before calling advance().
         */
        private final List<String> lines;
        private int index = 0;

        ParseContext(List<String> lines) { this.lines = lines; }
        boolean hasMore() { return index < lines.size(); }
        String current() { return lines.get(index); }
        /**
         * 1-based, the form stored on every parsed node.
         */
        int lineNumber() { return index + 1; }
        void advance() { index++; }
    }
}
