// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.block;

public class Sign extends BlockState {
    Sign(Block block) {
        super(block);
    }
}
