// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Sheep extends Animals {
    DyeColor getColor();

    void setColor(DyeColor color);
}
