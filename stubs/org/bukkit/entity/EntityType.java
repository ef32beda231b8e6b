// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE, COW, SHEEP, WOLF, VILLAGER, ARMOR_STAND, BOAT, MINECART, ITEM, PLAYER
}
