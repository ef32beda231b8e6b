// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

import standin.StandInEntity;

/** Chunks load on demand; blocks other than air are kept by position. */
public class World {
    private final String name;
    private final Map<List<Integer>, Chunk> chunks = new ConcurrentHashMap<>();
    public final Map<List<Integer>, Block> blocks = new ConcurrentHashMap<>();
    public final List<Location> lightningStrikes = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The dimension's key, which commands such as /execute in name: here minecraft:<name>. */
    public NamespacedKey getKey() {
        // Always namespace minecraft plus the world's own name in this stub, so a world named
        // world gives minecraft:world.
        return new NamespacedKey("minecraft", name);
    }

    public int getMaxHeight() {
        // Fixed at 320 for every world here, like the -64 minimum below; Bukkit reports each
        // world's own height limits.
        return 320;
    }

    public int getMinHeight() {
        return -64;
    }

    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(List.of(x, z), key -> new Chunk(this, x, z));
        if (!chunk.loaded) {
            chunk.loaded = true;
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
        return chunk;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    public Block getBlockAt(int x, int y, int z) {
        Block block = blocks.get(List.of(x, y, z));
        return block != null ? block : new Block(this, x, y, z);
    }

    public List<Entity> getEntities() {
        List<Entity> entities = new ArrayList<>();
        for (Chunk chunk : getLoadedChunks()) {
            entities.addAll(chunk.entities);
        }
        return entities;
    }

    public List<Player> getPlayers() {
        return getEntities().stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    public void strikeLightningEffect(Location location) {
        // Only records the location in this stub; Bukkit shows the strike to players near it.
        lightningStrikes.add(location);
    }

    /** Fires the spawn event first; a cancelled spawn leaves the entity out of the world. */
    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(StandInEntity.create(type, location));
    }

    public Item dropItem(Location location, ItemStack item) {
        return (Item) spawn(new StandInEntity.DroppedItem(location, item));
    }

    private Entity spawn(Entity entity) {
        // A dropped item gets a plain EntitySpawnEvent here, whereas CraftBukkit fires
        // ItemSpawnEvent for items.
        Event event = entity instanceof LivingEntity && !(entity instanceof Player)
                ? new CreatureSpawnEvent(entity) : new EntitySpawnEvent(entity);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            entity.getLocation().getChunk().entities.add(entity);
            ((StandInEntity) entity).valid = true;
        }
        return entity;
    }
}
