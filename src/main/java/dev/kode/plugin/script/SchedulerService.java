package dev.kode.plugin.script;

import dev.kode.plugin.KodePlugin;

import org.bukkit.Bukkit;

/**
 * Wraps Bukkit and Folia scheduler APIs behind a unified interface.
 *
 * <p>On Folia (detected via {@code RegionizedServer} class presence),
 * delegates to the global region and async schedulers. Otherwise falls back to
 * {@code Bukkit.getScheduler()}.</p>
 */
public final class SchedulerService {

    /** True when running on Folia (detected once on load). */
    static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private final KodePlugin plugin;

    public SchedulerService(final KodePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Schedules a task to run after a tick delay.
     */
    public void runLater(final Runnable action, final long tickDelay) {
        // Delays are clamped to at least 1 tick, so 0 or a negative delay becomes 1; Folia's
        // global region scheduler rejects delays below 1.
        final long delay = Math.max(1L, tickDelay);
        if (FOLIA) {
            // The lambda adapts Runnable to Folia's task consumer; the returned task handle is
            // discarded, so tasks scheduled here cannot be cancelled through this class.
            this.plugin.getServer().getGlobalRegionScheduler().runDelayed(
                    this.plugin, task -> action.run(), delay);
        } else {
            Bukkit.getScheduler().runTaskLater(this.plugin, action, delay);
        }
    }

    /**
     * Schedules a task to run asynchronously.
     */
    public void runAsync(final Runnable action) {
        if (FOLIA) {
            // runNow runs on the async pool without any tick delay.
            this.plugin.getServer().getAsyncScheduler().runNow(
                    this.plugin, task -> action.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(this.plugin, action);
        }
    }

    /**
     * Schedules a repeating task.
     */
    public void runRepeating(final Runnable action, final long delayTicks, final long periodTicks) {
        final long delay = Math.max(1L, delayTicks);
        // A period of 0 or less becomes 1, which means the task runs every tick.
        final long period = Math.max(1L, periodTicks);
        if (FOLIA) {
            this.plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
                    this.plugin, task -> action.run(), delay, period);
        } else {
            Bukkit.getScheduler().runTaskTimer(this.plugin, action, delay, period);
        }
    }

    /**
     * Presence check only: Class.forName also initialises the class, and only
     * ClassNotFoundException is treated as absent.
     */
    private static boolean classExists(final String className) {
        try {
            Class.forName(className);
            return true;
        } catch (final ClassNotFoundException e) {
            return false;
        }
    }
}
