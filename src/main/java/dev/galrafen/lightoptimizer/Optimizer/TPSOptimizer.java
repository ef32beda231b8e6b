/*
 * Estimates server TPS from the wall-clock time between runs of a once-per-second timer. While
 * that estimate is below a configured threshold, it queues a pass for each world that forces a
 * state update on chests, furnaces and signs beyond a per-chunk limit. The threshold and the limit
 * are read once in the constructor, which also starts the timer; stop cancels it.
 */
package dev.galrafen.lightoptimizer.Optimizer;

import dev.galrafen.lightoptimizer.LightOptimizer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Furnace;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class TPSOptimizer {

    private final LightOptimizer plugin;
    private final FileConfiguration config;
    private long lastRunTime;
    private double tps;
    private BukkitTask task;
    private final double tpsThreshold;
    private final int tileEntityLimit;
    private int currentTick;

    public TPSOptimizer(LightOptimizer plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        this.lastRunTime = System.currentTimeMillis();
        this.tps = 20.0;
        this.tpsThreshold = config.getDouble("tpsOptimization.threshold", 15.0);
        this.tileEntityLimit = config.getInt("tpsOptimization.tileEntityLimit", 50);
        this.currentTick = 0;

        startTPSTracker();
    }

    private void startTPSTracker() {
        task = new BukkitRunnable() {
            private long runCount = 0;

            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                long timeSpent = currentTime - lastRunTime;
                // A 1000 ms gap gives 20.0 and a 2000 ms gap gives 10.0; a 0 ms gap makes the
                // double division yield Infinity, which is not below the threshold.
                tps = 20.0 / (timeSpent / 1000.0);
                lastRunTime = currentTime;

                runCount++;
                // Every 2400 runs the counter restarts and the reference time is reset to now.
                if (runCount >= 2400) {
                    runCount = 0;
                    lastRunTime = System.currentTimeMillis();
                }

                // Checked on every run, so a slow stretch queues new passes each second.
                if (tps < tpsThreshold) {
                    optimizeTPS();
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    public double getServerTPS() {
        return tps;
    }

    private void optimizeTPS() {
        for (World world : Bukkit.getWorlds()) {
            // One task per world, each scheduled on the main thread for the next tick.
            new BukkitRunnable() {
                @Override
                public void run() {
                    reduceTileEntityTickRate(world);
                }
            }.runTask(plugin);
        }
    }

    private void reduceTileEntityTickRate(World world) {
        for (Chunk chunk : world.getLoadedChunks()) {
            // Counts restart for each chunk, and only chests, furnaces and signs count.
            int tileEntityCount = 0;
            for (BlockState blockState : chunk.getTileEntities()) {
                if (blockState instanceof Chest || blockState instanceof Furnace || blockState instanceof Sign) {
                    tileEntityCount++;
                    if (tileEntityCount > tileEntityLimit) {
                        // The first tileEntityLimit matches are skipped; with 50, the 51st onward
                        // get update(true, false), which forces the write without applying
                        // physics.
                        blockState.getBlock().getState().update(true, false);
                    }
                }
            }
        }
    }

    public void stop() {
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
    }
}
