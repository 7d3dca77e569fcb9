/*
 * Tests that script actions change the player and the world, that unknown names only warn, that a
 * bossbar is removed by server ticks, that cancel_event respects cancellability, that stored
 * values persist, and that an action registered by another plugin gets its arguments. Each test
 * compares the exact printed lines in order, so a change in any message's wording or order fails
 * it. Most tests first turn off example installation and startup help, so that only the script's
 * own output is printed.
 */
package dev.kode.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ActionsTest extends ServerTest {


    @Test
    void actionsReachThePlayerAndTheWorld() throws Exception {
        // The expected lines follow the script lines in order. Some script lines print more than
        // one line and some print none. The move is relative to the teleport target: 10+1, 70+0,
        // 10-1 gives 11,70,9, and later particle, spawn and explosion lines use that spot.
        // clear_effects reports only jump_boost because speed was already removed. feed prints
        // both food and saturation. The colour code in "&bAlex" is gone from both the display name
        // and the list name. A ban also kicks, so the player leaves the game.
        assertEquals(List.of(
                "[broadcast] hello all",
                "[title to Steve] Big | small",
                "Steve: +2 DIAMOND",
                "Steve: inventory cleared",
                "Steve: teleported to world 10,70,10",
                "Steve: teleported to world 11,70,9",
                "world: block 1,2,3 set to STONE",
                "[to console] [Kode] Loaded scripts: t",
                "[sound to Steve] BLOCK_NOTE_BLOCK_PLING volume 0.5 pitch 2",
                "world: 3 HEART particles at world 11,70,9",
                "[Kode] [Kode] Tip: 'delay' works best inside an async block.",
                "[to Steve] Unknown command. Type \"/help\" for help.",
                "Steve: effect speed for 100 ticks, amplifier 1",
                "Steve: effect speed removed",
                "Steve: effect jump_boost for 200 ticks, amplifier 0",
                "Steve: effect jump_boost removed",
                "[actionbar to Steve] bar",
                "Steve: +20 XP, level 2",
                "Steve: health 10",
                "Steve: health 20",
                "Steve: food 5",
                "Steve: food 20",
                "Steve: saturation 20",
                "Steve: game mode CREATIVE",
                "world: storm true",
                "world: thundering true",
                "world: time 13000",
                "Steve: inventory closed",
                "world: lightning at world 1,2,3",
                "world: spawned Zombie at world 11,70,9",
                "Steve: display name Alex",
                "Steve: list name Alex",
                "Steve: walk speed 0.4",
                "Steve: chestplate IRON_CHESTPLATE",
                "Steve: max health 40",
                "Steve: allow flight true",
                "world: explosion of power 2 at world 11,70,9",
                "Steve was banned: Bye now",
                "Steve was kicked: Bye now",
                "Steve left the game"), runAsSteve(
                "broadcast \"hello all\"",
                "title \"Big\" subtitle \"small\"",
                "give diamond 2",
                "clear_inventory",
                "teleport player to 10 70 10",
                "move 1 0 -1",
                "setblock 1 2 3 stone",
                "console kode list",
                "sound block_note_block_pling 0.5 2",
                "particle heart 3",
                "delay 20",
                "async",
                "execute nothing",
                "potion speed 100 1",
                "remove_potion speed",
                "potion jump_boost",
                "clear_effects",
                "actionbar \"bar\"",
                "give_xp 20",
                "set_health 10",
                "heal",
                "set_food 5",
                "feed",
                "gamemode creative",
                "weather thunder",
                "time night",
                "close_inventory",
                "lightning 1 2 3",
                "spawn_entity zombie",
                "set_display_name &bAlex",
                "set_walk_speed 0.4",
                "equip chest iron_chestplate",
                "set_max_health 40",
                "fly true",
                "explode 2",
                "ban player Bye now"));
        // A banned player cannot rejoin: the join prints only the ban message and no "joined the
        // game" line.
        assertEquals(List.of("Steve is banned from this server"), run("join Steve"));
    }

    @Test
    void unknownNamesWarnAndTheScriptGoesOn() throws Exception {
        // Each unknown name logs a warning and the script goes on, which the final send proves.
        // The material name is upper-cased in its warning, while the sound keeps its typed case. A
        // call written as "twirl()" gets a different message from the unknown keyword "dance".
        assertEquals(List.of(
                "[Kode] WARNING: [Kode] Unknown material: UNOBTAINIUM",
                "[Kode] WARNING: [Kode] Unknown sound: hum",
                "[Kode] WARNING: [Kode] Unknown potion effect: luckiest",
                "[Kode] WARNING: [Kode] Unknown equip slot: tail",
                "[Kode] WARNING: [Kode] Unknown action: dance",
                "[Kode] WARNING: [Kode] Unknown function/action: twirl",
                "[to Steve] still here"), runAsSteve(
                "give unobtainium",
                "sound hum",
                "potion luckiest",
                "equip tail diamond",
                "dance wildly",
                "twirl()",
                "send \"still here\""));
    }

    @Test
    void theBossbarIsRemovedAfterItsTicksByTheScheduler() throws Exception {
        // A bossbar set to 3 ticks shows at once. The first two ticks print nothing, and the third
        // tick removes it.
        assertEquals(List.of("[bossbar to Steve] Boss (RED)"), runAsSteve("bossbar Boss RED 3"));
        assertEquals(List.of(), printedBy(server::tick));
        assertEquals(List.of(), printedBy(server::tick));
        assertEquals(List.of("[bossbar removed from Steve] Boss"), printedBy(server::tick));
    }

    @Test
    void cancelEventCancelsOnlyCancellableEvents() throws Exception {
        // Examples and startup help are off, so the output holds only this script's lines.
        config("auto-install-examples: false", "show-startup-help: false");
        script("t", "on PlayerChat:", "    cancel_event", "on PlayerJoin:", "    cancel_event");
        start();
        // PlayerJoin cannot be cancelled, so the join still goes through and a warning names the
        // event. The chat below is cancelled, so nothing is printed for it.
        assertEquals(List.of("Steve joined the game", "[Kode] WARNING: [Kode] Event 'PlayerJoinEvent' cannot be cancelled."),
                run("join Steve"));
        assertEquals(List.of(), run("Steve: hidden"));
    }

    @Test
    void storedValuesOutliveReloadAndRestart() throws Exception {
        config("auto-install-examples: false", "show-startup-help: false");
        // Keys are stored as "Visits" and "name" but loaded as "visits" and "NAME", so key lookup
        // ignores case. The file holds the lower-case key.
        script("save", "store Visits 3", "store name \"Steve\"");
        script("show", "load $v from visits", "load $n from NAME", "send \"$v $n\"");
        start();
        run("kode run save");
        assertTrue(Files.readString(dataFolder().resolve("storage.yml")).contains("visits: 3"));
        assertEquals(List.of("[to console] [Kode] Reloaded 2 script(s).", "[to console] 3 Steve"),
                run("kode reload", "kode run show"));
        // Stopping and starting again with the same data folder still loads 3 and the name, so the
        // values come from storage.yml and not from memory.
        server.stop();
        start();
        assertEquals(List.of("[to console] 3 Steve"), run("kode run show"));
    }

    @Test
    void anotherPluginsActionRunsForItsKeywordAndForACallWithEvaluatedArguments() throws Exception {
        config("auto-install-examples: false", "show-startup-help: false");
        script("t", "Shout hello $who", "shout(upper(\"a\"),1+1)", "call shout($who)");
        start();
        List<List<String>> calls = new ArrayList<>();
        // The action is registered only after the script has loaded, yet all three lines reach it,
        // so the action is looked up when the script runs.
        plugin.getScriptLoader().getActionRegistry().register("shout", (arguments, context) -> {
            calls.add(arguments);
            context.getSender().sendMessage("shouted");
        });
        assertEquals(List.of("[to console] shouted", "[to console] shouted", "[to console] shouted"), run("kode run t"));
        // The keyword form "Shout hello $who" gets the name plus the raw rest of the line, with no
        // splitting and no variable substitution. The call form gets evaluated arguments:
        // upper("a") becomes "A", and 1+1 becomes "2.0". The unset $who is passed as "null".
        assertEquals(List.of(List.of("shout", "hello $who"), List.of("shout", "A", "2.0"), List.of("shout", "null")), calls);
    }
}
