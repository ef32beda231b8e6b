// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit;

/** The materials that the plug-in, its config files and the tests name, with the light each gives off (a redstone lamp unlit, a campfire lit). */
public enum Material {
    AIR, STONE, DIRT, DIAMOND, CHEST, FURNACE, OAK_SIGN,
    REDSTONE_WIRE, LEVER, REPEATER, PISTON, STICKY_PISTON, OBSERVER, DISPENSER, DROPPER, HOPPER,
    TORCH(14), GLOWSTONE(15), SEA_LANTERN(15), LANTERN(15), REDSTONE_LAMP, CAMPFIRE(15),
    JACK_O_LANTERN(15), END_ROD(14);

    public final int light;

    Material() {
        this(0);
    }

    Material(int light) {
        this.light = light;
    }
}
