/*
 * Runs a repeating main-thread timer that calls a cleanup step when the config flag allows it, and
 * logs once on its first run.
 */
package dev.galrafen.lightoptimizer.Optimizer;

import dev.galrafen.lightoptimizer.LightOptimizer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class CPUOptimizer {
    private final LightOptimizer plugin;
    private FileConfiguration config;
    private boolean firstRun = true;
    private BukkitTask task;

    public CPUOptimizer(LightOptimizer plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void startCPUOptimizationTask() {
        // The interval is read only when the task starts, so reloadConfig alone does not change
        // it. Starting again cancels the earlier timer first.
        int interval = config.getInt("cpuOptimization.interval", 6000); // Default to 5 minutes (6000 ticks)
        // A new start replaces the timer of the previous one.
        if (task != null) {
            task.cancel();
        }
        task = new BukkitRunnable() {
            @Override
            public void run() {
                optimizeCPU();
            }
        }.runTaskTimer(plugin, 0, interval);
    }

    private void optimizeCPU() {
        // The flag is read on every run, so a config passed to reloadConfig takes effect on the
        // next run.
        if (config.getBoolean("cpuOptimization.advancedCleanup", true)) {
            performAdvancedCPUCleanUp();
        }

        if (firstRun) {
            plugin.getLogger().info("CPU optimization task has been started.");
            firstRun = false; // Prevent future first-run logs
        }
    }

    private void performAdvancedCPUCleanUp() {
    }

    public void reloadConfig(FileConfiguration config) {
        this.config = config;
    }
}
