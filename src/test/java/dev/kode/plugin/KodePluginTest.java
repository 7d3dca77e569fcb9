/*
 * Tests the plugin's setup and its /kode command. Enabling saves the config, creates the log
 * folder and installs the example scripts, and settings can turn the examples and the startup help
 * off. Further tests cover clearing globals on disable, the configured prefix in help, reload,
 * running a script by name, and tab completion. Each test writes its config and scripts first,
 * then calls start and checks the files, the startup log or command replies.
 */
package dev.kode.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class KodePluginTest extends ServerTest {
    /**
     * These are the example scripts installed into scripts/ when example installation is on, and
     * all of them must then be listed.
     */
    private static final List<String> EXAMPLES = List.of("welcome", "spawn_items", "coins_bonus", "commands",
            "level_rewards", "daily_reward", "safe_teleport");

    @Test
    void enableSavesConfigInstallsExamplesLoadsScriptsAndLogsHelp() throws Exception {
        // A welcome script written before start already exists, and the check below shows it is
        // not overwritten by the example.
        script("welcome", "# mine");
        List<String> log = start();

        assertTrue(Files.readString(dataFolder().resolve("config.yml")).contains("max-while-iterations: 100"));
        assertTrue(Files.isDirectory(dataFolder().resolve("logs")));
        for (String name : EXAMPLES) {
            assertTrue(Files.exists(dataFolder().resolve("scripts/" + name + ".kode")), name);
        }
        assertEquals(List.of("# mine"), Files.readAllLines(dataFolder().resolve("scripts/welcome.kode")));
        assertTrue(log.contains("[Kode] Kode is ready. Put .kode files in plugins/Kode/scripts and use /kode reload."));
        assertFalse(log.stream().anyMatch(line -> line.contains("WARNING")), log::toString);
        String loaded = run("kode list").get(0);
        EXAMPLES.forEach(name -> assertTrue(loaded.contains(name), loaded));
    }

    @Test
    void settingsTurnOffTheExamplesAndTheStartupHelp() throws Exception {
        config("auto-install-examples: false", "show-startup-help: false");
        List<String> log = start();

        assertFalse(Files.exists(dataFolder().resolve("scripts/welcome.kode")));
        // With help off, the startup log holds only the enabling line.
        assertEquals(List.of("[Kode] Enabling Kode v1.0"), log);
        assertEquals(List.of("[to console] [Kode] No scripts are loaded yet."), run("kode list"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void disableClearsGlobalsOnlyWhenConfigured(final boolean reset) throws Exception {
        config("auto-install-examples: false", "reset-globals-on-disable: " + reset);
        script("set", "set global $kept = yes");
        script("show", "send \"kept=[$kept]\"");
        start();
        run("kode run set");
        server.getPluginManager().disablePlugin(plugin);

        assertEquals(List.of(reset ? "[to console] kept=[]" : "[to console] kept=[yes]"),
                printedBy(() -> plugin.getScriptLoader().runScript("show", server.getConsoleSender())));
    }

    @Test
    void helpUsesTheConfiguredPrefixAndNeedsKodeUse() throws Exception {
        config("prefix: \"&a<K> \"", "auto-install-examples: false");
        start();
        // Help is five lines. The "&a" colour code is stripped from the prefix, and an unknown
        // subcommand gets the same help.
        List<String> help = run("kode");
        assertEquals("[to console] <K> Kode commands:", help.get(0));
        assertEquals(5, help.size());
        assertEquals(help, run("kode nonsense"));

        server.join("Steve");
        // A player who is not op is refused with the configured prefix.
        assertEquals(List.of("[to Steve] <K> You do not have permission to use Kode."), run("Steve: /kode list"));
    }

    @Test
    void reloadRereadsConfigAndScripts() throws Exception {
        config("auto-install-examples: false");
        start();
        script("added", "send \"hi\"");
        // The script and config change after start, and reload picks up both the new script count
        // and the new prefix.
        config("prefix: \"[New] \"");
        assertEquals(List.of("[to console] [New] Reloaded 1 script(s)."), run("kode reload"));
    }

    @Test
    void runGivesUsageNotFoundOrRunsTheTopLevelCodeForTheSender() throws Exception {
        config("auto-install-examples: false");
        script("hooks", "on PlayerJoin:", "    send \"hi\"");
        script("hello", "send \"Hello player.name\"");
        start();
        server.console("op Steve");
        server.join("Steve");

        assertEquals(List.of("[to Steve] [Kode] Usage: /kode run <script>"), run("Steve: /kode run"));
        String notFound = "[to Steve] [Kode] Script not found or it only contains event hooks.";
        // A script that holds only event hooks is reported the same way as a missing one.
        assertEquals(List.of(notFound, notFound), run("Steve: /kode run nope", "Steve: /kode run hooks"));
        // Script names ignore case.
        assertEquals(List.of("[to Steve] Hello Steve"), run("Steve: /kode run HELLO"));
    }

    @Test
    void tabCompletionOffersSubCommandsThenScriptNames() throws Exception {
        start();
        // Prefix matching ignores case and the offers come back in alphabetical order. After
        // "run", script names are offered, and after "list" nothing is.
        assertEquals(List.of("reload", "run"), server.tabComplete(server.getConsoleSender(), "kode R"));
        assertEquals(List.of("list", "reload", "run"), server.tabComplete(server.getConsoleSender(), "kode "));
        assertEquals(List.of("safe_teleport", "spawn_items"), server.tabComplete(server.getConsoleSender(), "kode run s"));
        assertEquals(List.of(), server.tabComplete(server.getConsoleSender(), "kode list x"));
    }
}
