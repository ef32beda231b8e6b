// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.permissions.ServerOperator;

public interface CommandSender extends ServerOperator {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);

    Spigot spigot();

    /** Chat components; each sender of the stand-in server keeps what it receives. */
    abstract class Spigot {
        public abstract void sendMessage(BaseComponent component);
    }
}
