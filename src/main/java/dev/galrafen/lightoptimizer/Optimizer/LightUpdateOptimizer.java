/*
 * Runs a repeating timer that walks loaded chunks a few at a time and, in any chunk holding a
 * listed light-source block whose light level reads below its own light emission, forces each such
 * block's state to be written again. The constructor reads its settings once and starts the timer
 * only when the feature is on. On each run the timer takes one of two paths: the sync path checks
 * and rewrites in place, while the other path checks inside its own main-thread task and queues
 * each rewrite for a later tick. Both paths move the same chunk cursor and cap rewrites per cycle.
 */
package dev.galrafen.lightoptimizer.Optimizer;

import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Scans loaded chunks round-robin with a cursor shared across worlds and resends the state of
 * light-source blocks whose light level reads below the light that they give off.
 */
public class LightUpdateOptimizer {

    private final LightOptimizer plugin;
    private final FileConfiguration config;
    private final boolean lightUpdateOptimizerEnabled;
    private final boolean asyncLightUpdate;
    private final int intervalSeconds;
    private final int chunksPerCycle;
    private final int maxUpdatesPerCycle;

    /**
     * Only these block types are checked; a block of any other type is never rewritten, whatever
     * its light reads.
     */
    private static final Set<Material> LIGHT_SOURCES = EnumSet.of(
            Material.TORCH, Material.GLOWSTONE, Material.SEA_LANTERN, 
            Material.LANTERN, Material.REDSTONE_LAMP, Material.CAMPFIRE,
            Material.JACK_O_LANTERN, Material.END_ROD
    );

    /**
     * Persists between cycles and is reset to 0 whenever it reaches the end of the loaded-chunk
     * array of the world being walked.
     */
    private int chunkIndex = 0;

    public LightUpdateOptimizer(LightOptimizer plugin) {
        this.plugin = plugin;
        this.config = plugin.getSettingsConfig();
        // The fields are final, so a changed config takes effect only in a new instance.
        this.lightUpdateOptimizerEnabled = config.getBoolean("lightUpdatesOptimizer.enabled", false);
        this.asyncLightUpdate = config.getBoolean("lightUpdates.async", false);
        this.intervalSeconds = config.getInt("lightUpdates.interval", 10);
        this.chunksPerCycle = config.getInt("lightUpdates.chunksPerCycle", 1);
        this.maxUpdatesPerCycle = config.getInt("lightUpdates.maxUpdatesPerCycle", 5);

        if (lightUpdateOptimizerEnabled) {
            startLightUpdateTask();
        }
    }

    private void startLightUpdateTask() {
        // At 20 ticks per second, the default 10 seconds gives a 200-tick period; the first run is
        // immediate.
        long intervalTicks = intervalSeconds * 20L;

        new BukkitRunnable() {
            @Override
            public void run() {
                if (asyncLightUpdate) {
                    processLightUpdatesAsync();
                } else {
                    processLightUpdatesSync();
                }
            }
        }.runTaskTimer(plugin, 0L, intervalTicks);
    }

    private void processLightUpdatesAsync() {
        // The chunk scan runs as a task of its own on the main thread, which alone may read the
        // worlds, and hands each block-state rewrite to a later tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            int updatesProcessed = 0;

            for (World world : Bukkit.getWorlds()) {
                Chunk[] loadedChunks = world.getLoadedChunks();

                for (int i = 0; i < chunksPerCycle && chunkIndex < loadedChunks.length; i++) {
                    Chunk chunk = loadedChunks[chunkIndex];
                    if (updatesProcessed >= maxUpdatesPerCycle) break;

                    if (isChunkLightUpdateNeeded(chunk)) {
                        // Block state updates must happen on the main thread
                        Bukkit.getScheduler().runTask(plugin, () -> updateChunkLight(chunk));
                        updatesProcessed++;
                    }

                    chunkIndex++;
                    if (chunkIndex >= loadedChunks.length) {
                        chunkIndex = 0;
                    }
                }
            }
        });
    }

    private void processLightUpdatesSync() {
        // The cap counts chunks that needed a rewrite, not blocks, and spans all worlds in one
        // cycle; with the default of 5, the scan stops before a sixth chunk is checked.
        int updatesProcessed = 0;

        for (World world : Bukkit.getWorlds()) {
            Chunk[] loadedChunks = world.getLoadedChunks();

            // A world is skipped when the cursor is already at or past its chunk count, as after a
            // larger world advanced it; otherwise each world gets up to chunksPerCycle chunks from
            // the same cursor position.
            for (int i = 0; i < chunksPerCycle && chunkIndex < loadedChunks.length; i++) {
                Chunk chunk = loadedChunks[chunkIndex];
                // Checked before the test and before the cursor moves, so once the cap is hit, no
                // later world advances the cursor.
                if (updatesProcessed >= maxUpdatesPerCycle) break;

                if (isChunkLightUpdateNeeded(chunk)) {
                    updateChunkLight(chunk);
                    updatesProcessed++;
                }

                chunkIndex++;
                if (chunkIndex >= loadedChunks.length) {
                    chunkIndex = 0;
                }
            }
        }
    }

    /**
     * Returns at the first matching block, so the full scan of every column runs only when nothing
     * is found.
     */
    private boolean isChunkLightUpdateNeeded(Chunk chunk) {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = chunk.getWorld().getMaxHeight(); y > chunk.getWorld().getMinHeight(); y--) {
                    Block block = chunk.getBlock(x, y, z);
                    // A block emitting 14 but reading 10 counts as needing a rewrite; one reading
                    // 14 or more does not.
                    if (isLightSource(block) && block.getLightLevel() < block.getBlockData().getLightEmission()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Repeats the test, so when this runs on a later tick, a block that reads correctly by then is
     * left alone.
     */
    private void updateChunkLight(Chunk chunk) {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = chunk.getWorld().getMaxHeight(); y > chunk.getWorld().getMinHeight(); y--) {
                    Block block = chunk.getBlock(x, y, z);
                    if (isLightSource(block) && block.getLightLevel() < block.getBlockData().getLightEmission()) {
                        // Writes the block's current state back with force on and physics off, so
                        // neighbours get no physics update.
                        block.getState().update(true, false);
                    }
                }
            }
        }
    }

    private boolean isLightSource(Block block) {
        return LIGHT_SOURCES.contains(block.getType());
    }
}
