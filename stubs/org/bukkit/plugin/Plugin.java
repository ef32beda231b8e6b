// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Bukkit;

/** An interface, as ProtocolLib calls getName on it. */
public interface Plugin {
    String getName();

    /** The server's logger, for the plug-ins that stand here by name alone; JavaPlugin has its own. */
    default Logger getLogger() {
        return Bukkit.getLogger();
    }
}
