package dev.galrafen.lightoptimizer.Optimizer;

import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Chunk;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Keeps per-chunk counts of living entities by type and cancels spawns once a type passes the
 * per-chunk limit.
 */
public class MSPTOptimizer implements Listener {

    private final LightOptimizer plugin;
    private FileConfiguration config;
    /**
     * Counts are taken afresh from the chunk's entities on each spawn, so mobs that died,
     * despawned or left no longer count; a chunk's entry goes when it unloads.
     */
    private final Map<Chunk, Map<String, AtomicInteger>> chunkEntityCount;  
    private int maxEntitiesPerType;
    private boolean enabled;
    private boolean registered;

    public MSPTOptimizer(LightOptimizer plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.config = config;
        this.chunkEntityCount = new ConcurrentHashMap<>(); 
        this.maxEntitiesPerType = config.getInt("msptOptimization.maxEntitiesPerType", 50);  
        this.enabled = config.getBoolean("msptOptimization.enabled", true);  

        registerEvents();
    }

    private void registerEvents() {
        // Registers once, the first time the feature is enabled, at start or on a reload.
        if (enabled && !registered) {  

            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            registered = true;
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        if (!enabled) return;

        Chunk chunk = event.getChunk();
        // Seeds the chunk's counts from the entities present at load time, only the first time the
        // chunk is seen.
        chunkEntityCount.computeIfAbsent(chunk, this::createEntityCountMap); 
    }

    private Map<String, AtomicInteger> createEntityCountMap(Chunk chunk) {
        Map<String, AtomicInteger> entityCount = new ConcurrentHashMap<>(); 
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof LivingEntity) {
                String entityType = entity.getType().toString();
                entityCount.computeIfAbsent(entityType, k -> new AtomicInteger(0)).incrementAndGet(); 
            }
        }
        return entityCount;
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!enabled) return;

        Chunk chunk = event.getLocation().getChunk();
        String entityType = event.getEntityType().toString();

        // The chunk's counts are taken again from the entities in it now, which also seeds chunks
        // that had no load event while enabled.
        chunkEntityCount.put(chunk, createEntityCountMap(chunk));

        AtomicInteger count = chunkEntityCount.get(chunk).computeIfAbsent(entityType, k -> new AtomicInteger(0));

        // Cancel the spawn and roll back the counter once the per-type limit is exceeded
        if (count.incrementAndGet() > maxEntitiesPerType) {
            event.setCancelled(true);
            count.decrementAndGet(); 
        }
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        chunkEntityCount.remove(event.getChunk());
    }

    public void reloadConfig(FileConfiguration config) {
        this.config = config;
        this.maxEntitiesPerType = config.getInt("msptOptimization.maxEntitiesPerType", 50);
        this.enabled = config.getBoolean("msptOptimization.enabled", true);

        // Counts are kept while enabled so that existing tallies survive a reload.
        if (!enabled) {
            chunkEntityCount.clear();
        }
        registerEvents();
    }
}
