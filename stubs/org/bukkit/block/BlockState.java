// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A snapshot of a block; update writes it back and relights the block. */
public class BlockState {
    private final Block block;
    private final Material type;
    private final BlockData data;

    BlockState(Block block) {
        this.block = block;
        this.type = block.type;
        this.data = block.data;
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Force and physics are ignored, and it always returns true.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        block.type = type;
        block.data = data;
        block.light = type.light;
        return true;
    }
}
