// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.event;

import org.bukkit.Bukkit;

/** The handlers of one event type, kept by the plugin manager. */
public class HandlerList {
    private final Class<? extends Event> type;

    public HandlerList(Class<? extends Event> type) {
        this.type = type;
    }

    public void unregister(Listener listener) {
        Bukkit.getPluginManager().unregister(listener, type);
    }
}
