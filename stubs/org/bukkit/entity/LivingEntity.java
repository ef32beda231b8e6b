// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    boolean hasAI();

    void setAI(boolean ai);

    boolean isCollidable();

    void setCollidable(boolean collidable);

    boolean hasLineOfSight(Entity other);
}
