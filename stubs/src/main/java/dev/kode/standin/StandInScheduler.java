/* Stand-in for the Paper server API (stubs/): the plain server behind it, not a Minecraft server. */
package dev.kode.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks on the main thread run when the server ticks (20 times a second while it runs); async
 * tasks run at once on a pool thread. The Folia schedulers hand on to the same queue.
 */
public final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    StandInScheduler(final StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask, ScheduledTask {
        private final Plugin plugin;
        private final Consumer<Task> action;
        private final long period;
        private long due;

        Task(final Plugin plugin, final Consumer<Task> action, final long delay, final long period) {
            this.plugin = plugin;
            this.action = action;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        void run() {
            try {
                action.accept(this);
            } catch (final RuntimeException e) {
                server.print("Task for " + plugin.getName() + " generated an exception: " + e);
            }
        }
    }

    private synchronized Task schedule(final Plugin plugin, final Consumer<Task> action, final long delay, final long period) {
        final Task task = new Task(plugin, action, delay, period);
        tasks.add(task);
        return task;
    }

    private Task async(final Plugin plugin, final Consumer<Task> action) {
        final Task task = new Task(plugin, action, 0, 0);
        pool.execute(task::run);
        return task;
    }

    @Override
    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delay) {
        return schedule(plugin, t -> task.run(), delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(final Plugin plugin, final Runnable task, final long delay, final long period) {
        return schedule(plugin, t -> task.run(), delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(final Plugin plugin, final Runnable task) {
        return async(plugin, t -> task.run());
    }

    @Override
    public ScheduledTask runDelayed(final Plugin plugin, final Consumer<ScheduledTask> task, final long delayTicks) {
        // A delay under one tick runs after one tick in this stub, where Folia's global region
        // scheduler throws for it.
        return schedule(plugin, task::accept, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(final Plugin plugin, final Consumer<ScheduledTask> task, final long initialDelayTicks,
                                        final long periodTicks) {
        // A period or initial delay under one tick becomes one here, where Folia throws for
        // either.
        return schedule(plugin, task::accept, initialDelayTicks, Math.max(1, periodTicks));
    }

    @Override
    public ScheduledTask runNow(final Plugin plugin, final Consumer<ScheduledTask> task) {
        return async(plugin, task::accept);
    }

    /** One server tick: runs each main-thread task that is due, and puts repeating ones back. */
    void tick() {
        final List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (final Task task : tasks) {
                if (task.due <= currentTick) {
                    due.add(task);
                }
            }
            tasks.removeAll(due);
        }
        for (final Task task : due) {
            task.run();
            if (task.period > 0) {
                synchronized (this) {
                    task.due = currentTick + task.period;
                    tasks.add(task);
                }
            }
        }
    }

    synchronized void cancelTasks(final Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    void shutdown() {
        pool.shutdownNow();
    }
}
