/* Stand-in for the Paper server API (stubs/): the plain server behind it, not a Minecraft server. */
package dev.kode.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in server in the working directory with a plug-in jar (the argument, or the jar
 * in target/), then reads console lines from standard input on the main thread while ticking 20
 * times a second. The end of the input stops the server.
 */
public final class StandInConsole {
    private static final long TICK_NANOS = 50_000_000L;

    private StandInConsole() {
    }

    public static void main(final String[] args) throws Exception {
        final File jar = args.length > 0 ? new File(args[0]) : findJar(new File("target"));
        final StandInServer server = new StandInServer(new File(System.getProperty("user.dir")));
        server.print("Starting the stand-in server with " + jar);
        server.loadPlugin(jar);
        server.print("Done. Type join NAME, op NAME, NAME: text, a command, or stop.");

        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (final IOException ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            final String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null && !server.console(line)) {
                break;
            }
            if (System.nanoTime() >= nextTick) {
                server.tick();
                nextTick += TICK_NANOS;
            }
        }
    }

    private static File findJar(final File target) throws IOException {
        final File[] jars = target.listFiles((dir, name) -> name.endsWith(".jar") && !name.startsWith("original-"));
        if (jars == null || jars.length != 1) {
            throw new IOException("Give the plug-in jar's path, or build exactly one jar in " + target.getAbsolutePath());
        }
        return jars[0];
    }
}
