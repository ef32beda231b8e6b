// Stand-in for the Citizens API: an in-memory registry of NPCs and the entities they stand as.
package net.citizensnpcs.api.npc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class NPCRegistry {
    final Map<Entity, NPC> spawned = new ConcurrentHashMap<>();

    public NPC createNPC(EntityType type, String name) {
        return new NPC(this, type, name);
    }

    public NPC getNPC(Entity entity) {
        return spawned.get(entity);
    }
}
