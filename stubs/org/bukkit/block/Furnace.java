// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.block;

public class Furnace extends BlockState {
    Furnace(Block block) {
        super(block);
    }
}
