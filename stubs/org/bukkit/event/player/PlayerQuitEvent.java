// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList(PlayerQuitEvent.class);

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
