/*
 * Starts the server with default settings before each test, so the bundled example scripts are
 * installed and loaded. Each test drives one example through player or console commands and
 * compares the printed lines. After each test the whole server output is checked, and any warning
 * or severe line from Kode fails that test.
 */
package dev.kode.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The bundled examples, tried at the console as each one's comment says. */
class ExamplesTest extends ServerTest {

    @BeforeEach
    void startWithTheExamples() throws Exception {
        start();
    }

    @AfterEach
    void noWarningFromKode() {
        // The whole output is checked, so a warning from any step fails the test. The method
        // reference builds the failure message only when the assertion fails.
        List<String> output = server.output();
        assertFalse(output.stream().anyMatch(line -> line.startsWith("[Kode] WARNING") || line.startsWith("[Kode] SEVERE")),
                output::toString);
    }

    @Test
    void welcomeGreetsAJoiningPlayerAndSaysGoodbye() {
        assertEquals(List.of("Steve joined the game", "[to Steve] Welcome to the server, Steve!",
                "[title to Steve] Welcome | Have fun, Steve", "[broadcast] Steve joined: 1 player(s) online."),
                run("join Steve"));
        assertEquals(List.of("[broadcast] Goodbye, Steve!", "Steve left the game"), run("quit Steve"));
    }

    @Test
    void spawnItemsGivesAStarterKit() {
        server.join("Steve");
        server.console("op Steve");
        assertEquals(List.of("Steve: +1 WOODEN_SWORD", "Steve: +8 BREAD", "Steve: +16 TORCH", "Steve: helmet LEATHER_HELMET",
                "[sound to Steve] ENTITY_PLAYER_LEVELUP volume 1 pitch 1", "[to Steve] Here is your starter kit, Steve!"),
                run("Steve: /kode run spawn_items"));
    }

    @Test
    void coinsBonusCountsChatMessagesAndPaysABonusAtTen() {
        server.join("Steve");
        // Chats 1 to 9 only update the action bar count. On the tenth chat the diamond and bonus
        // message come before the count.
        for (int i = 1; i < 10; i++) {
            assertEquals(List.of("[actionbar to Steve] Coins: " + i, "<Steve> hi"), run("Steve: hi"));
        }
        assertEquals(List.of("Steve: +1 DIAMOND", "[to Steve] Bonus! The server reached 10 coins: here is a diamond.",
                "[actionbar to Steve] Coins: 10", "<Steve> hi"), run("Steve: hi"));
    }

    @Test
    void commandsShowArgumentsCooldownAndPermission() {
        server.join("Steve");
        assertEquals(List.of("[to Steve] Hello, Steve! You typed 2 argument(s): a b"), run("Steve: /hello a b"));
        // The second /greet within 10 seconds is refused.
        assertEquals(List.of("[broadcast] Steve waves at Alex!", "[to Steve] You must wait 10 more seconds before using this command."),
                run("Steve: /greet Alex", "Steve: /greet Alex"));
        // A non-op player gets the example's own refusal text.
        assertEquals(List.of("[to Steve] Only staff may heal."), run("Steve: /heal"));
        server.console("op Steve");
        assertEquals(List.of("Steve: health 20", "Steve: food 20", "Steve: saturation 20", "[to Steve] You have been healed."),
                run("Steve: /heal"));
    }

    @Test
    void levelRewardsPayWhenTheLevelPassesFiveAndTen() {
        server.join("Steve");
        server.console("op Steve");
        // 100 XP takes the level to 7, passing 5, so iron is paid. 200 more takes it to 14,
        // passing 10, so diamonds are paid.
        assertEquals(List.of("Steve: +100 XP, level 7", "Steve: +5 IRON_INGOT", "[to Steve] You reached level 5: here are 5 iron ingots."),
                run("Steve: /xp 100"));
        assertEquals(List.of("Steve: +200 XP, level 14", "Steve: +2 DIAMOND", "[title to Steve] Level 10! | Two diamonds for you"),
                run("Steve: /xp 200"));
    }

    @Test
    void dailyRewardOncePerDayCountingClaimsAcrossRestarts() throws Exception {
        server.join("Steve");
        // The second claim is refused for 86400 seconds, which is one day.
        assertEquals(List.of("Steve: +3 EMERALD", "[to Steve] Daily reward: 3 emeralds. Rewards claimed on this server: 1",
                "[to Steve] You must wait 86400 more seconds before using this command."), run("Steve: /daily", "Steve: /daily"));
        server.stop();
        start();
        server.join("Steve");
        // After a restart the claim goes through, and the stored count rises from 1 to 2. Index 1
        // skips the emerald line.
        assertEquals("[to Steve] Daily reward: 3 emeralds. Rewards claimed on this server: 2", run("Steve: /daily").get(1));
    }

    @Test
    void safeTeleportChecksItsArgumentsThenTeleports() {
        server.join("Steve");
        // Too few arguments, a non-number and the height 400 are each refused before the final
        // valid teleport.
        assertEquals(List.of("[to Steve] Usage: /goto <x> <y> <z>", "[to Steve] The coordinates must be numbers.",
                "[to Steve] That height is outside the world.", "Steve: teleported to world 100,70,-20",
                "[to Steve] Teleported to 100 70 -20."),
                run("Steve: /goto 1 2", "Steve: /goto a 2 3", "Steve: /goto 1 400 1", "Steve: /goto 100 70 -20"));
    }
}
