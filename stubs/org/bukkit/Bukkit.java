// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {
    private static StandInServer server;

    /**
     * Replaces any earlier server, unlike Bukkit, which throws UnsupportedOperationException once
     * one is set.
     */
    public static void setServer(StandInServer server) {
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server.servicesManager;
    }

    public static List<World> getWorlds() {
        return List.copyOf(server.worlds.values());
    }

    public static World getWorld(String name) {
        return server.worlds.get(name);
    }

    /**
     * A snapshot copy, where Bukkit gives an unmodifiable live view.
     */
    public static Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(server.players);
    }

    public static Logger getLogger() {
        return server.logger;
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }

    public static int getViewDistance() {
        return server.viewDistance;
    }
}
