/*
 * Hides entities that are far from players by making them silent and, for living entities, not
 * collidable. A repeating timer runs every configured interval. Each cycle snapshots the online
 * players and starts a per-tick batch task. For each player, the batch task checks every entity in
 * the loaded chunks around them. An entity is culled when it is beyond the culling distance and,
 * if the line-of-sight option is on, the player also cannot see it. Line-of-sight results are
 * cached per entity for 5000 ms, and the entity's silent flag doubles as its current culled state.
 */
package dev.galrafen.lightoptimizer.Entity;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically marks entities near each player as culled (silent, not collidable) or unculled;
 * players and configured types are never touched.
 */
public class EntityCulling implements Listener {

    private final LightOptimizer plugin;
    private FileConfiguration settings;

    private boolean isEnabled;
    private int checkIntervalTicks;
    /**
     * Kept squared so it can be compared with distanceSquared without a square root; the default
     * 50 blocks becomes 2500.
     */
    private double cullingDistanceSquared;
    private boolean lineOfSightCheck;
    private int chunkRadius;
    private EnumSet<EntityType> excludedEntities;
    /**
     * Holds only line-of-sight results, keyed by the entity object. Guava drops an entry 5000 ms
     * after it is written, or when more than 1000 entries exist.
     */
    private final Cache<Entity, EntityState> entityStateCache;

    private static final long CACHE_EXPIRATION_TIME = 5000;
    private static final int MAX_CACHE_SIZE = 1000;

    public EntityCulling(LightOptimizer plugin) {
        this.plugin = plugin;
        this.settings = plugin.getSettingsConfig();
        this.entityStateCache = CacheBuilder.newBuilder()
                .expireAfterWrite(CACHE_EXPIRATION_TIME, TimeUnit.MILLISECONDS)
                .maximumSize(MAX_CACHE_SIZE)
                .build();
        // Settings must be loaded before the task starts, because startCullingTask reads isEnabled
        // and checkIntervalTicks.
        loadSettings();
        startCullingTask();
    }

    private void loadSettings() {
        this.isEnabled = settings.getBoolean("entity-culling.enabled", true);
        // Converts seconds to ticks at 20 ticks per second, so the default of 20 seconds gives 400
        // ticks.
        this.checkIntervalTicks = settings.getInt("entity-culling.check-interval-seconds", 20) * 20;
        double cullingDistance = settings.getDouble("entity-culling.culling-distance", 50.0);
        this.cullingDistanceSquared = cullingDistance * cullingDistance;
        this.lineOfSightCheck = settings.getBoolean("entity-culling.line-of-sight-check", true);
        this.chunkRadius = settings.getInt("entity-culling.chunk-radius", 2);
        this.excludedEntities = EnumSet.noneOf(EntityType.class);
        // Names are upper-cased, so "zombie" matches ZOMBIE. Unknown names are logged and skipped,
        // and an absent list leaves the set empty.
        for (String typeName : settings.getStringList("entity-culling.excluded-entities")) {
            try {
                excludedEntities.add(EntityType.valueOf(typeName.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid entity type in settings: " + typeName);
            }
        }
    }

    private void startCullingTask() {
        // The enabled flag is checked only here, so a disabled setting means no timer is ever
        // scheduled, and reload cannot start one later.
        if (!isEnabled) return;

        new BukkitRunnable() {
            @Override
            public void run() {
                // Clean up expired cache entries
                cleanupCache();

                // Process players in batches
                List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
                int batchSize = 100; // Adjust as needed

                // Runs every tick, handling up to 100 players per run, and cancels itself once the
                // index passes the end. For example, 250 players take three ticks (100, 100, 50),
                // and zero players cancel on the first run.
                new BukkitRunnable() {
                    int index = 0;

                    @Override
                    public void run() {
                        long tickStart = System.currentTimeMillis();

                        for (int i = 0; i < batchSize && index < players.size(); i++, index++) {
                            Player player = players.get(index);
                            cullEntitiesNearPlayer(player);
                        }

                        long tickDuration = System.currentTimeMillis() - tickStart;
                        plugin.getLogger().fine("Processed batch up to player " + index + " in " + tickDuration + "ms");

                        if (index >= players.size()) {
                            cancel();
                        }
                    }
                }.runTaskTimer(plugin, 0, 1);
            }
        }.runTaskTimer(plugin, 0, checkIntervalTicks);
    }

    private void cullEntitiesNearPlayer(Player player) {
        Location playerLocation = player.getLocation();
        // An entity near two players is evaluated once for each of them, and the state written
        // last in that cycle is the one that stays.
        Set<Chunk> nearbyChunks = getNearbyChunks(player.getLocation().getChunk(), chunkRadius);

        for (Chunk chunk : nearbyChunks) {
            if (!chunk.isLoaded()) continue;

            for (Entity entity : chunk.getEntities()) {
                if (shouldExcludeEntity(entity)) continue;

                boolean shouldCull = shouldCullEntity(entity, playerLocation, player);
                updateEntityState(entity, shouldCull);
            }
        }
    }

    private boolean shouldExcludeEntity(Entity entity) {
        // Players are always skipped, whether or not their type is in the configured list.
        return excludedEntities.contains(entity.getType()) || entity instanceof Player;
    }

    /**
     * Within range, the result is false. Beyond range with line of sight off, it is true. Beyond
     * range with line of sight on, it is true only if the player cannot see the entity. For
     * example, an entity 60 blocks away has a squared distance of 3600, which is above 2500, so it
     * is out of range.
     */
    private boolean shouldCullEntity(Entity entity, Location playerLocation, Player player) {
        double distanceSquared = entity.getLocation().distanceSquared(playerLocation);
        boolean outOfRange = distanceSquared > cullingDistanceSquared;

        if (lineOfSightCheck && outOfRange) {
            EntityState cachedState = entityStateCache.getIfPresent(entity);
            long currentTime = System.currentTimeMillis();

            // The age check matches the cache's write expiry, so a reused result is at most 5000
            // ms old.
            if (cachedState != null && currentTime - cachedState.getTimestamp() < CACHE_EXPIRATION_TIME) {
                return cachedState.isCulled();
            }

            boolean noLineOfSight = !player.hasLineOfSight(entity);
            // The cache is written only on this out-of-range path; entities in range never get an
            // entry.
            entityStateCache.put(entity, new EntityState(noLineOfSight, currentTime));
            return noLineOfSight;
        }

        return outOfRange;
    }

    private Set<Chunk> getNearbyChunks(Chunk centerChunk, int radius) {
        Set<Chunk> chunks = new HashSet<>();
        int centerX = centerChunk.getX();
        int centerZ = centerChunk.getZ();

        // Visits (2r+1)² chunk coordinates, which is 25 for the default radius of 2. Unloaded
        // chunks are skipped, and the set avoids duplicates.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                Chunk chunk = centerChunk.getWorld().getChunkAt(centerX + x, centerZ + z);
                if (chunk.isLoaded()) {
                    chunks.add(chunk);
                }
            }
        }
        return chunks;
    }

    private void updateEntityState(Entity entity, boolean shouldCull) {
        // Skips reapplying the state when the entity already has it, which avoids setting the same
        // entity flags on every cycle; the cache cannot tell, as shouldCullEntity has just written
        // this cycle's result to it.
        if (entity.isSilent() == shouldCull) {
            return; // No need to update the state
        }

        applyCulling(entity, shouldCull);
    }

    private void applyCulling(Entity entity, boolean shouldCull) {
        // The custom name is hidden both when culling and when unculling; it is never turned back
        // on here.
        entity.setCustomNameVisible(false);
        entity.setSilent(shouldCull);
        // Only living entities have their collision changed; any other entity is just silenced or
        // unsilenced.
        if (entity instanceof LivingEntity) {
            ((LivingEntity) entity).setCollidable(!shouldCull);
        }
    }

    private void cleanupCache() {
        // Makes Guava evict expired entries now, instead of lazily during later cache access.
        entityStateCache.cleanUp();
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * The running task picks up the new distance, line-of-sight flag, radius and exclusions on its
     * next cycle. Its period and the enabled check were fixed when the constructor started it.
     */
    public void reload() {
        this.settings = plugin.getSettingsConfig();
        loadSettings();
    }

    /**
     * An immutable pair of the line-of-sight result and the time it was computed.
     */
    private static class EntityState {
        private final boolean culled;
        private final long timestamp;

        public EntityState(boolean culled, long timestamp) {
            this.culled = culled;
            this.timestamp = timestamp;
        }

        public boolean isCulled() {
            return culled;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
