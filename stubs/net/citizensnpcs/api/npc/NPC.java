// Stand-in for the Citizens API: an in-memory registry of NPCs and the entities they stand as.
package net.citizensnpcs.api.npc;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class NPC {
    private final NPCRegistry registry;
    private final EntityType type;
    private final String name;
    private Entity entity;

    NPC(NPCRegistry registry, EntityType type, String name) {
        this.registry = registry;
        this.type = type;
        this.name = name;
    }

    public boolean spawn(Location location) {
        entity = location.getWorld().spawnEntity(location, type);
        entity.setCustomName(name);
        registry.spawned.put(entity, this);
        return entity.isValid();
    }

    public Entity getEntity() {
        return entity;
    }
}
