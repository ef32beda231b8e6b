// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.block;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.AnaloguePowerable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Powerable;

/** Light is worked out only when a state is written back (BlockState.update), so a new light source reads 0 until then. */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    Material type = Material.AIR;
    BlockData data = new BlockData(Material.AIR);
    int light;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        this.data = type == Material.LEVER || type == Material.REPEATER ? new Powerable(type)
                : type == Material.REDSTONE_WIRE ? new AnaloguePowerable(type) : new BlockData(type);
        world.blocks.put(List.of(x, y, z), this);
    }

    public BlockData getBlockData() {
        return data;
    }

    public void setBlockData(BlockData data) {
        // Changes neither the type nor the world's stored blocks in this stub; Bukkit makes the
        // data's material the block's type.
        this.data = data;
    }

    public int getLightLevel() {
        return light;
    }

    public BlockState getState() {
        return switch (type) {
            case CHEST -> new Chest(this);
            case FURNACE -> new Furnace(this);
            case OAK_SIGN -> new Sign(this);
            default -> new BlockState(this);
        };
    }
}
