// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.event;

/** An interface, as ProtocolLib's PacketEvent implements it. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
