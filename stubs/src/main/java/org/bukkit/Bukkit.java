/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /** The stand-in lets a later server replace the first, so tests can start several. */
    public static void setServer(final Server server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
