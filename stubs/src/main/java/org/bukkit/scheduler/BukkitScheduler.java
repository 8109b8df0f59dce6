// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

/**
 * Sync tasks run on the server's main thread, which calls {@link #tick(long)} 20 times a second;
 * async tasks run on a thread pool (delayed ones are handed to the pool when due).
 */
public class BukkitScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler async worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Logger logger;
    private volatile long currentTick;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        volatile long nextTick;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task #" + id + " for " + (owner == null ? "the host" : owner.getName()) + " generated an exception", t);
            }
        }
    }

    /**
     * Accepts a null or disabled plug-in; the real scheduler throws IllegalArgumentException for
     * null and IllegalPluginAccessException for a disabled one.
     */
    private BukkitTask add(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        Task t = new Task(plugin, task, sync, delay, period);
        if (!sync && delay <= 0 && period < 0) {
            pool.execute(t::run);
            return t;
        }
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }
    /**
     * A zero or negative period repeats every tick here; the real server turns only zero into one
     * tick, and a negative period runs the task once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, true, delay, Math.max(1, period)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        add(plugin, () -> {
            try {
                future.complete(task.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        }, true, 0, -1);
        return future;
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) if (task.owner == plugin) task.cancel();
    }

    /** Runs the sync tasks due at this tick (main thread only) and hands due async ones to the pool. */
    public void tick(long tick) {
        currentTick = tick;
        for (Task task : tasks) {
            if (task.cancelled || task.nextTick > tick) continue;
            if (task.period > 0) task.nextTick = tick + task.period;
            else tasks.remove(task);
            if (task.sync) task.run();
            else pool.execute(task::run);
        }
    }

    public void shutdown() {
        tasks.clear();
        pool.shutdownNow();
    }
}
