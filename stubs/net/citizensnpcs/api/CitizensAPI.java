// Stand-in for the Citizens API: an in-memory registry of NPCs and the entities they stand as.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {
    private static final NPCRegistry REGISTRY = new NPCRegistry();

    public static NPCRegistry getNPCRegistry() {
        return REGISTRY;
    }
}
