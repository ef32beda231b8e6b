// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task due at a server tick; a period of 0 or less runs it once. */
public class BukkitTask {
    final Plugin owner;
    final Runnable runnable;
    final long period;
    final boolean async;
    volatile long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long nextTick, long period, boolean async) {
        this.owner = owner;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
        this.async = async;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
