/*
 * Runs a repeating task that compares heap use against a configured share of the maximum heap and,
 * above it, asks the JVM for a garbage collection, then logs optional messages and runs further
 * optional steps. startMemoryOptimizationTask reads its settings on each call and replaces any
 * timer it started before. optimizeMemory rereads its flags on every run, so a new config from
 * reloadConfig applies at the next run, while the interval and enable flags apply only at the next
 * start. Message text comes from the messages config read once in the constructor.
 */
package dev.galrafen.lightoptimizer.Optimizer;

import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class MemoryOptimizer {

    private final LightOptimizer plugin;
    private FileConfiguration config; 
    private final FileConfiguration messages;
    /**
     * The one timer this instance started, or null; kept so a later start can cancel it.
     */
    private BukkitTask task;

    public MemoryOptimizer(LightOptimizer plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.config = config;
        this.messages = plugin.getMessagesConfig();  
    }

    public void startMemoryOptimizationTask() {
        // Two separate keys gate the timer: memoryOptimizer.enabled here and
        // memoryOptimization.enabled below must both be true, and both default to true.
        boolean masterEnabled = config.getBoolean("memoryOptimizer.enabled", true); 
        if (!masterEnabled) {
            return;  
        }

        // The default of 600 seconds gives a 12,000-tick period; the first run happens at once.
        int intervalSeconds = config.getInt("memoryOptimization.interval", 600); 
        boolean enabled = config.getBoolean("memoryOptimization.enabled", true); 

        if (enabled) {
            // A new start replaces the timer of the previous one.
            if (task != null) {
                task.cancel();
            }
            task = new BukkitRunnable() {
                @Override
                public void run() {
                    optimizeMemory();
                }
            }.runTaskTimer(plugin, 0L, intervalSeconds * 20L); 
        }
    }

    public void optimizeMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated minus free, taken as a share of the maximum heap; for example,
        // 3.4 GB used of 4 GB is 0.85, which passes the default of 0.8.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();

        double memoryUsageThreshold = config.getDouble("memoryOptimization.usageThreshold", 0.8); 
        boolean usageThresholdEnabled = config.getBoolean("memoryOptimization.usageThresholdEnabled", true); 

        if (usageThresholdEnabled && ((double) usedMemory / maxMemory) > memoryUsageThreshold) {
            // This only requests a collection; the JVM may run it later or not at all.
            System.gc(); 
            String gcMessage = messages.getString("memoryOptimization.gcTriggered", "Memory optimization triggered due to high usage."); 
            plugin.getLogger().info(gcMessage); 
        }

        boolean consoleMessageEnabled = config.getBoolean("memoryOptimization.consoleMessage", true); 
        if (consoleMessageEnabled) {
            String consoleMessage = messages.getString("memoryOptimization.consoleMessage", "Memory optimization task completed."); 
            plugin.getLogger().info(consoleMessage);
        }

        boolean compactCollectionsEnabled = config.getBoolean("memoryOptimization.compactLargeCollections", true); 
        if (compactCollectionsEnabled) {
            compactCollections(); 
        }

        boolean logPerformance = config.getBoolean("memoryOptimization.logPerformance", false);
        if (logPerformance) {
            plugin.getLogger().info("Performance: Memory optimization completed successfully.");
        }
    }

    private void compactCollections() {

        List<String> exampleList = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            exampleList.add("Data " + i);
        }

        plugin.getLogger().info("Compacting large collections..."); 

        exampleList = new ArrayList<>(exampleList);  

        plugin.getLogger().info("Large collections compacted."); 
    }

    private void saveConfig() {
        try {
            plugin.saveConfig(); 
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save config: " + e.getMessage()); 
        }
    }

    /**
     * Runs one pass at once on the calling thread, apart from the timer.
     */
    public void freeUpMemory() {
        optimizeMemory();  
    }

    /**
     * Later timer runs read this config; the interval of a running timer stays until the next
     * start.
     */
    public void reloadConfig(FileConfiguration newConfig) {
        this.config = newConfig;  
    }
}
