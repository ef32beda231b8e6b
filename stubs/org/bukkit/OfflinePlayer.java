// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit;

/** Empty: ProtocolLib's PacketEvent hands a Player on as an OfflinePlayer, so the type must be there. */
public interface OfflinePlayer {
}
