package dev.galrafen.lightoptimizer.Chunk;

import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.permissions.ServerOperator;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tracks when chunks were last marked as used and periodically unloads loaded chunks past the idle
 * threshold that have no player standing in them.
 */
public class UnusedChunkCleaner {

    private final LightOptimizer plugin;
    private final FileConfiguration config;
    private final ExecutorService executorService; // Manage cleanup tasks
    private final Map<String, Long> chunkLastAccessTime; // Track chunk access times
    private BukkitTask cleanupTask;

    // Configurable options
    private boolean sendToConsole;
    private boolean sendToChat;

    public UnusedChunkCleaner(LightOptimizer plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.config = config;
        // Falls back to the processor count when unset, and is clamped to at least one thread
        // because a fixed pool needs a positive size.
        int threadPoolSize = Math.max(1, config.getInt("unusedChunkCleanup.threadPoolSize", Runtime.getRuntime().availableProcessors()));
        this.executorService = Executors.newFixedThreadPool(threadPoolSize);
        this.chunkLastAccessTime = new ConcurrentHashMap<>();
        loadConfigValues();
    }

    // Start the unused chunk cleanup process
    public void startUnusedChunkCleanupTask() {
        boolean cleanupEnabled = config.getBoolean("unusedChunkCleanup.enabled", true);
        if (!cleanupEnabled) return;

        // Parsed to milliseconds once at start, so later config edits to the interval take effect
        // only when the task is started again.
        long cleanupInterval = parseTime(config.getString("unusedChunkCleanup.interval", "10m"));

        // A new start replaces the timer of the previous one.
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        cleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                cleanupUnusedChunks();
            }
        }.runTaskTimer(plugin, 0L, TimeUnit.MILLISECONDS.toSeconds(cleanupInterval) * 20L); // Milliseconds converted to ticks; on the main thread, which alone may read the worlds
    }

    // Main task to manage unloading of unused chunks
    private void cleanupUnusedChunks() {
        long unusedTimeThreshold = parseTime(config.getString("unusedChunkCleanup.unusedTimeThreshold", "30m"));

        // Iterate through all worlds and their loaded chunks
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                String chunkKey = generateChunkKey(chunk);
                // A chunk with no recorded access defaults to the current time, giving an elapsed
                // time of zero, so untracked chunks are never unloaded.
                long lastAccessTime = chunkLastAccessTime.getOrDefault(chunkKey, System.currentTimeMillis());

                // Unload chunks that haven't been accessed recently and aren't in use
                if ((System.currentTimeMillis() - lastAccessTime) >= unusedTimeThreshold && !isChunkInUse(chunk)) {
                    // The pool thread only hands the unload back to the main thread through
                    // runTask; the actual unload never runs on the pool.
                    executorService.submit(() -> unloadChunkSafely(chunk, chunkKey, world.getName()));
                }
            }
        }
    }

    // Safely unload a chunk
    private void unloadChunkSafely(Chunk chunk, String chunkKey, String worldName) {
        try {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The chunk may already have been unloaded between the scan and this main-thread
                // task, so it is checked again here.
                if (chunk.isLoaded()) {
                    if (chunk.unload(true)) {
                        // The tracking entry is dropped only on a successful unload, so a refused
                        // unload stays eligible on the next pass.
                        chunkLastAccessTime.remove(chunkKey);
                        logChunkUnload(chunkKey, worldName);
                    }
                }
            });
        } catch (Exception e) {
            Bukkit.getLogger().warning("Failed to unload chunk: " + chunkKey + " in world: " + worldName + " - " + e.getMessage());
        }
    }

    // Check if a chunk is currently in use by players
    private boolean isChunkInUse(Chunk chunk) {
        return chunk.getWorld().getPlayers().stream()
                .anyMatch(player -> player.getLocation().getChunk().equals(chunk));
    }

    // Record the current time as the chunk's last access time
    public void updateChunkAccessTime(Chunk chunk) {
        String chunkKey = generateChunkKey(chunk);
        chunkLastAccessTime.put(chunkKey, System.currentTimeMillis());
    }

    // Shutdown the executor service to stop the cleanup process
    public void shutdown() {
        try {
            executorService.shutdown();
            // Waits up to 60 seconds for submitted unload handoffs before forcing the pool down.
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    // Generate a unique key for chunk tracking
    private String generateChunkKey(Chunk chunk) {
        // Example key: chunk at x=3, z=-2 in "world" gives "3:-2:world"; it must match between the
        // update and cleanup paths.
        return chunk.getX() + ":" + chunk.getZ() + ":" + chunk.getWorld().getName();
    }

    // Parse time string from configuration into milliseconds
    private long parseTime(String time) {
        // "10m" gives 600,000 ms and "2h" gives 7,200,000 ms; a bare number is read as
        // milliseconds, and any unparseable value falls back to 10 minutes.
        try {
            if (time.endsWith("m")) {
                return TimeUnit.MINUTES.toMillis(Long.parseLong(time.replace("m", "")));
            } else if (time.endsWith("h")) {
                return TimeUnit.HOURS.toMillis(Long.parseLong(time.replace("h", "")));
            }
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            Bukkit.getLogger().warning("Invalid time format: " + time + ". Defaulting to 10 minutes.");
            return TimeUnit.MINUTES.toMillis(10);
        }
    }

    // Load configuration values for chunk unloading
    private void loadConfigValues() {
        FileConfiguration messages = plugin.getMessagesConfig();
        // Read once at construction, so changing these flags needs a new instance.
        sendToConsole = messages.getBoolean("chunkUnload.sendToConsole", false);
        sendToChat = messages.getBoolean("chunkUnload.sendToChat", false);
    }

    // Log a message when a chunk is unloaded
    private void logChunkUnload(String chunkKey, String worldName) {
        FileConfiguration messages = plugin.getMessagesConfig();
        String message = messages.getString("chunkUnload.chunkUnloadMessage", "Chunk {chunk} in world {world} has been unloaded.")
                .replace("{chunk}", chunkKey)
                .replace("{world}", worldName);

        if (sendToChat) {
            // Chat notices go only to online operators.
            Bukkit.getOnlinePlayers().stream().filter(ServerOperator::isOp).forEach(p -> p.sendMessage(message));
        }
        if (sendToConsole) {
            Bukkit.getLogger().info(message);
        }
    }
}
