package dev.kode.plugin;

import dev.kode.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a fresh folder and loads Kode from target/classes by its
 * plugin.yml, as the server loads the jar. Console lines drive it; run returns what they printed.
 */
abstract class ServerTest {
    @TempDir
    Path root;
    StandInServer server;
    KodePlugin plugin;

    Path dataFolder() {
        return root.resolve("plugins/Kode");
    }

    /** Writes plugins/Kode/scripts/NAME.kode before (or between) starts. */
    void script(final String name, final String... lines) throws IOException {
        Path file = dataFolder().resolve("scripts/" + name + ".kode");
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(lines));
    }

    void config(final String... lines) throws IOException {
        Files.createDirectories(dataFolder());
        Files.write(dataFolder().resolve("config.yml"), List.of(lines));
    }

    List<String> start() throws Exception {
        server = new StandInServer(root.toFile());
        plugin = (KodePlugin) server.loadPlugin(new File("target/classes"));
        return server.output();
    }

    /** Starts with only script t (no examples, no startup help), then runs it from the console. */
    List<String> runLines(final String... lines) throws Exception {
        startWithScript(lines);
        return run("kode run t");
    }

    /** Like runLines, but run by the player Steve (an op), so that player.* has a player behind it. */
    List<String> runAsSteve(final String... lines) throws Exception {
        startWithScript(lines);
        server.console("op Steve");
        server.join("Steve");
        return run("Steve: /kode run t");
    }

    private void startWithScript(final String... lines) throws Exception {
        config("auto-install-examples: false", "show-startup-help: false");
        script("t", lines);
        start();
    }

    /** Runs console lines and returns the lines they printed. */
    List<String> run(final String... consoleLines) {
        return printedBy(() -> {
            for (String line : consoleLines) {
                server.console(line);
            }
        });
    }

    /** Returns the lines the server printed while the action ran. */
    List<String> printedBy(final Runnable action) {
        int before = server.output().size();
        action.run();
        List<String> output = server.output();
        return output.subList(before, output.size());
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
