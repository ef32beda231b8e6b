// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Sync tasks run inside tick(); async ones are handed to a pool when their tick comes. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final List<Future<?>> running = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        BukkitTask task = new BukkitTask(plugin, runnable, currentTick + Math.max(1, delay), period, async);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 0, 0, false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 0, 0, true);
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
    }

    public void tick() {
        long tick;
        synchronized (this) {
            tick = ++currentTick;
        }
        for (BukkitTask task : tasks) {
            if (task.isCancelled()) {
                tasks.remove(task);
                continue;
            }
            if (task.nextTick > tick) {
                continue;
            }
            // A period of 0 runs the task once here; Bukkit's runTaskTimer turns a period of 0
            // into 1 and repeats the task every tick.
            if (task.period > 0) {
                task.nextTick += task.period;
            } else {
                tasks.remove(task);
            }
            if (task.async) {
                running.add(pool.submit(() -> run(task)));
            } else {
                run(task);
            }
        }
    }

    private void run(BukkitTask task) {
        try {
            task.runnable.run();
        } catch (RuntimeException e) {
            Bukkit.getLogger().log(Level.WARNING, "A task of " + task.owner.getName() + " generated an exception", e);
        }
    }

    /** Waits for the async tasks handed out so far. */
    public void awaitAsync() throws InterruptedException, ExecutionException {
        for (Future<?> future : running) {
            future.get();
            running.remove(future);
        }
    }

    public void shutdown() {
        pool.shutdownNow();
    }
}
