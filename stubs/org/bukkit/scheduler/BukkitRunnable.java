// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized boolean isCancelled() {
        return task != null && task.isCancelled();
    }

    public synchronized void cancel() {
        // When not yet scheduled, Bukkit throws IllegalStateException; this stub does nothing.
        if (task != null) {
            task.cancel();
        }
    }

    private synchronized BukkitTask schedule(Plugin plugin, long delay, long period, boolean async) {
        // Bukkit refuses a second scheduling; here the new task replaces the old one.
        task = Bukkit.getScheduler().schedule(plugin, this, delay, period, async);
        return task;
    }

    public BukkitTask runTask(Plugin plugin) {
        return schedule(plugin, 0, 0, false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin) {
        return schedule(plugin, 0, 0, true);
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return schedule(plugin, delay, 0, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return schedule(plugin, delay, period, false);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return schedule(plugin, delay, period, true);
    }
}
