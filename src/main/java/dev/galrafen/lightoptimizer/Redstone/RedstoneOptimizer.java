/*
 * Tracks redstone activity per block and per chunk from BlockRedstoneEvent. On a timer it turns
 * off blocks that look like fast clocks, have gone idle, or sit in a chunk with too many events
 * since the previous pass, and it reports each case by message. Blocks are keyed by a
 * "world:x,y,z" string rather than by Block objects. The chunk counter is cleared at the end of
 * every pass. The listener registers in the constructor, but the timer runs only after
 * startRedstoneOptimizationTask is called.
 */
package dev.galrafen.lightoptimizer.Redstone;

import dev.galrafen.lightoptimizer.HexColor;
import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.AnaloguePowerable;
import org.bukkit.block.data.Powerable;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class RedstoneOptimizer implements Listener {
    private final LightOptimizer plugin;
    private final FileConfiguration config;
    private final FileConfiguration messages;
    /**
     * Access-ordered map, so every get reorders it; this is why the pass iterates over a copy.
     */
    private final Map<String, Long> redstoneLastActiveTime;
    /**
     * Incremented once per pass for each tracked block, not once per event.
     */
    private final Map<String, Integer> redstoneActivationCount;
    private final Map<Chunk, Integer> redstoneInChunkCount;
    /**
     * Keys of blocks already reported for the chunk limit, used to send that warning once per
     * block.
     */
    private final Set<String> warnedBlocks;

    public RedstoneOptimizer(LightOptimizer plugin, FileConfiguration config, FileConfiguration messages) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.redstoneLastActiveTime = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true));
        this.redstoneActivationCount = new ConcurrentHashMap<>();
        this.redstoneInChunkCount = new ConcurrentHashMap<>();
        this.warnedBlocks = ConcurrentHashMap.newKeySet();

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Must be called separately from the constructor, and each call starts another timer.
     */
    public void startRedstoneOptimizationTask() {
        if (!config.getBoolean("redstoneOptimization.enabled", false)) return;

        // Seconds become ticks, so 100 gives 2000 ticks between passes.
        long checkInterval = config.getLong("redstoneOptimization.checkInterval", 100L) * 20L;

        new BukkitRunnable() {
            @Override
            public void run() {
                optimizeRedstone();
            }
        }.runTaskTimer(plugin, 0L, checkInterval);
    }

    private void optimizeRedstone() {
        // The idle threshold is configured in seconds and turned into ms, so 10 gives 10000 ms;
        // the clock interval is already in ms.
        long deactivationThreshold = config.getLong("redstoneOptimization.deactivationThreshold", 10L) * 1000L;
        long clockDetectionInterval = config.getLong("redstoneOptimization.clockDetectionInterval", 500L);
        int maxRedstonePerChunk = config.getInt("redstoneOptimization.maxRedstonePerChunk", 50);

        // A copy is needed because the loop removes idle entries and isRedstoneClock reads the
        // access-ordered map, which reorders it.
        List<Map.Entry<String, Long>> entries = new ArrayList<>(redstoneLastActiveTime.entrySet());
        for (Map.Entry<String, Long> entry : entries) {
            Block block = getBlockFromUniqueId(entry.getKey());
            // A block in an unloaded world is skipped and its entry kept for later passes.
            if (block == null) continue;

            long lastActive = entry.getValue();
            long currentTime = System.currentTimeMillis();
            Chunk chunk = block.getChunk();

            // A detected clock keeps its entry and skips the idle and chunk checks for this pass.
            if (isRedstoneClock(block, currentTime, clockDetectionInterval)) {
                deactivateRedstoneCircuit(block);
                sendOptimizationMessage(block, "clockDetected", true);
                continue;
            }

            if ((currentTime - lastActive) > deactivationThreshold) {
                deactivateRedstoneCircuit(block);
                sendOptimizationMessage(block, "deactivation", true);
                redstoneLastActiveTime.remove(entry.getKey());
            }

            // This runs even for an entry just removed as idle. The value is the number of events
            // recorded for the chunk since the previous pass.
            int redstoneInChunk = redstoneInChunkCount.getOrDefault(chunk, 0);
            if (redstoneInChunk > maxRedstonePerChunk) {
                if (!warnedBlocks.contains(entry.getKey())) {
                    sendOptimizationMessage(block, "chunkLimitExceeded", false);
                    warnedBlocks.add(entry.getKey());
                }
                deactivateRedstoneCircuit(block);
            }
        }
        redstoneInChunkCount.clear();
    }

    /**
     * Counts consecutive passes that find activity within the interval. With 500 ms and threshold
     * 5, the count goes 1 to 6 over six such passes, and the sixth returns true and resets to 0;
     * any pass outside the interval resets it to 0.
     */
    private boolean isRedstoneClock(Block block, long currentTime, long clockDetectionInterval) {
        String blockId = getBlockUniqueId(block);
        int activationCount = redstoneActivationCount.getOrDefault(blockId, 0) + 1;
        redstoneActivationCount.put(blockId, activationCount);

        if ((currentTime - redstoneLastActiveTime.getOrDefault(blockId, 0L)) < clockDetectionInterval) {
            if (redstoneActivationCount.get(blockId) > config.getInt("redstoneOptimization.clockActivationThreshold", 5)) {
                redstoneActivationCount.put(blockId, 0);
                return true;
            }
        } else {
            redstoneActivationCount.put(blockId, 0);
        }
        return false;
    }

    /**
     * Writes only when something changes: a powered block is switched off, or wire with power
     * above 0 drops to 0; already-off blocks are left as they are.
     */
    private void deactivateRedstoneCircuit(Block block) {
        if (block.getBlockData() instanceof Powerable) {
            Powerable powerable = (Powerable) block.getBlockData();
            if (powerable.isPowered()) {
                powerable.setPowered(false);
                // The changed block data has to be written back. The pass runs on the main thread,
                // so it is written at once, before the block can change.
                block.setBlockData(powerable);
            }
        } else if (block.getBlockData() instanceof AnaloguePowerable) {
            // Redstone wire carries a power level instead of an on/off state.
            AnaloguePowerable wire = (AnaloguePowerable) block.getBlockData();
            if (wire.getPower() > 0) {
                wire.setPower(0);
                block.setBlockData(wire);
            }
        }
    }

    /**
     * A block at 10, 64, -5 in "world" gives "world:10,64,-5".
     */
    private String getBlockUniqueId(Block block) {
        return block.getWorld().getName() + ":" + block.getX() + "," + block.getY() + "," + block.getZ();
    }

    /**
     * Inverse of getBlockUniqueId; returns null when the named world is not loaded.
     */
    private Block getBlockFromUniqueId(String blockId) {
        String[] parts = blockId.split(":");
        World world = Bukkit.getWorld(parts[0]);
        String[] coords = parts[1].split(",");
        int x = Integer.parseInt(coords[0]);
        int y = Integer.parseInt(coords[1]);
        int z = Integer.parseInt(coords[2]);
        return world != null ? world.getBlockAt(x, y, z) : null;
    }

    @EventHandler
    public void onRedstoneActivity(BlockRedstoneEvent event) {
        Block block = event.getBlock();
        String blockId = getBlockUniqueId(block);
        long currentTime = System.currentTimeMillis();
        Chunk chunk = block.getChunk();

        // Only redstone wire and Powerable blocks are recorded; other blocks firing the event
        // leave every map unchanged.
        if (block.getType() == Material.REDSTONE_WIRE || (block.getBlockData() instanceof Powerable)) {
            redstoneLastActiveTime.put(blockId, currentTime);
            redstoneInChunkCount.put(chunk, redstoneInChunkCount.getOrDefault(chunk, 0) + 1);
        }
    }

    private void sendOptimizationMessage(Block block, String messageType, boolean preventSpam) {
        // The key is "redstoneOptimization." plus the type; a missing or empty text sends nothing.
        String message = messages.getString("redstoneOptimization." + messageType);
        if (message == null || message.isEmpty()) return;

        message = message
                .replace("{x}", String.valueOf(block.getX()))
                .replace("{y}", String.valueOf(block.getY()))
                .replace("{z}", String.valueOf(block.getZ()))
                .replace("{world}", block.getWorld().getName());

        // Применяем HEX-цвета и форматирование
        message = HexColor.translateAlternateColorCodes('&', message);

        // Console output defaults to on and chat output to off.
        if (messages.getBoolean("redstoneOptimization.sendToConsole", true)) {
            Bukkit.getConsoleSender().sendMessage(message);
        }

        if (messages.getBoolean("redstoneOptimization.sendToChat", false)) {
            for (Player player : block.getWorld().getPlayers()) {
                // Only operators in the block's world are told; with preventSpam set, a block
                // already warned for the chunk limit is not repeated in chat.
                if (player.isOp() && (!preventSpam || !warnedBlocks.contains(getBlockUniqueId(block)))) {
                    player.sendMessage(message);
                }
            }
        }
    }
}
