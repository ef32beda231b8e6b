// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.block.data;

import org.bukkit.Material;

public class Powerable extends BlockData {
    private boolean powered;

    public Powerable(Material material) {
        super(material);
    }

    public boolean isPowered() {
        return powered;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }
}
