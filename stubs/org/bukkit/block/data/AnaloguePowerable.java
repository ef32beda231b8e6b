// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block with a power level from 0 to 15, such as redstone wire. */
public class AnaloguePowerable extends BlockData {
    private int power;

    public AnaloguePowerable(Material material) {
        super(material);
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        // There is no range check, unlike Bukkit, which throws for power outside 0 to the maximum.
        this.power = power;
    }
}
