// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

/** The piston and the blocks that it moves. */
public abstract class BlockPistonEvent extends BlockEvent {
    private final List<Block> blocks;

    protected BlockPistonEvent(Block piston, List<Block> blocks) {
        super(piston);
        this.blocks = blocks;
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
