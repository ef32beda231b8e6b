// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

/** An interface, as ProtocolLib calls getVersion on it. */
public interface Server {
    String getVersion();

    PluginManager getPluginManager();
}
