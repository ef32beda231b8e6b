// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkUnloadEvent;

/** A 16 by 16 column of the world; it holds the entities standing in it. */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    public final List<Entity> entities = new CopyOnWriteArrayList<>();
    boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean unload(boolean save) {
        boolean wasLoaded = loaded;
        loaded = false;
        if (wasLoaded) {
            Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(this));
        }
        return wasLoaded;
    }

    public Entity[] getEntities() {
        return entities.toArray(new Entity[0]);
    }

    public Block getBlock(int x, int y, int z) {
        return world.getBlockAt(this.x * 16 + x, y, this.z * 16 + z);
    }

    /** The states of the chests, furnaces and signs that stand in this chunk. */
    public BlockState[] getTileEntities() {
        List<BlockState> tiles = new ArrayList<>();
        for (Block block : world.blocks.values()) {
            if (block.getX() >> 4 == x && block.getZ() >> 4 == z && block.getState().getClass() != BlockState.class) {
                tiles.add(block.getState());
            }
        }
        return tiles.toArray(new BlockState[0]);
    }
}
