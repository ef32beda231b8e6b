/*
 * Answers the status command by checking a permission, then scheduling one main-thread task that
 * gathers player count, heap use, system load, tick rate, tick time, entity total and chunk total
 * into a single colour-coded message. Tick rate and tick time come from two reflective helpers
 * that return -1 on any failure. The gathered figures then decide a Good or Poor verdict, and the
 * whole text goes to the sender in one sendMessage call.
 */
package dev.galrafen.lightoptimizer.Command;

import dev.galrafen.lightoptimizer.HexColor;
import dev.galrafen.lightoptimizer.LightOptimizer;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles the status command: the permission check runs on the calling thread and everything else
 * is gathered in a task on the main thread.
 */
public class ServerStatusCommand implements CommandExecutor {

    private final LightOptimizer plugin;

    public ServerStatusCommand(LightOptimizer plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders without the node get a red notice; returning true still tells Bukkit the command
        // was handled, so no usage text is shown.
        if (!sender.hasPermission("lightoptimizer.status")) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&cYou do not have permission to use this command."));
            return true;
        }

        // Runs on the main thread, as the world, chunk and entity reads below may not happen
        // outside the server thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            StringBuilder statusMessage = new StringBuilder();

            // Get player count
            int playerCount = Bukkit.getOnlinePlayers().size();
            statusMessage.append(HexColor.translateAlternateColorCodes('&', "&ePlayer Count: &a" + playerCount + "\n"));

            // Get memory usage
            long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
            long allocatedMemory = Runtime.getRuntime().totalMemory() / 1024 / 1024;
            long freeMemory = Runtime.getRuntime().freeMemory() / 1024 / 1024;
            // Used heap is allocated minus free, each floored to whole MiB first: 512 MiB
            // allocated with 200 MiB free under a 4096 MiB cap shows "312 MB / 4096 MB".
            statusMessage.append(HexColor.translateAlternateColorCodes('&', "&eMemory Usage: &a" + (allocatedMemory - freeMemory) + " MB / " + maxMemory + " MB\n"));

            // Get CPU load
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
            double cpuLoad = osBean.getSystemLoadAverage();
            // The JDK gives a negative load average where it cannot supply one, hence the
            // Unavailable branch; otherwise a value of 0.5 prints as "50.00%".
            if (cpuLoad >= 0) {
                statusMessage.append(HexColor.translateAlternateColorCodes('&', "&eCPU Load: &a" + String.format("%.2f", cpuLoad * 100) + "%\n"));
            } else {
                statusMessage.append(HexColor.translateAlternateColorCodes('&', "&eCPU Load: &cUnavailable\n"));
            }

            // Get TPS and MSPT
            double tps = getServerTps();
            // Both readers return -1 on failure, which falls into the red TPS band and the green
            // MSPT band below.
            double mspt = getServerMspt();

            // TPS status
            statusMessage.append(HexColor.translateAlternateColorCodes('&', "&eTPS: " + (tps >= 19.5 ? "&a" : (tps >= 18.0 ? "&6" : "&c")) + String.format("%.2f", tps) + "\n"));

            // MSPT status
            statusMessage.append(HexColor.translateAlternateColorCodes('&', "&eMSPT: " + (mspt <= 20.0 ? "&a" : (mspt <= 50.0 ? "&6" : "&c")) + String.format("%.2f", mspt) + " ms\n"));

            // Get total entities
            int totalEntities = getTotalEntities();
            // Entity colour bands: up to 10000 green, up to 20000 gold, above that red, so 15000
            // shows gold.
            statusMessage.append(HexColor.translateAlternateColorCodes('&', "&eTotal Entities: " + (totalEntities <= 10000 ? "&a" : (totalEntities <= 20000 ? "&6" : "&c")) + totalEntities + "\n"));

            // Get loaded chunks
            int loadedChunks = getLoadedChunkCount();
            statusMessage.append(HexColor.translateAlternateColorCodes('&', "&eLoaded Chunks: &a" + loadedChunks + "\n"));

            // Conditions for Good / Poor status with reason when poor
            if (tps >= 19.5 && mspt <= 20.0 && totalEntities <= 10000) {
                // Good needs TPS of at least 19.5, MSPT of at most 20 and at most 10000 entities
                // together; missing any one of them lands in the Poor branch.
                statusMessage.append(HexColor.translateAlternateColorCodes('&', "&aServer Status: Good\n"));
            } else {
                statusMessage.append(HexColor.translateAlternateColorCodes('&', "&cServer Status: Poor\n"));

                // Reasons use the outer bands, not the Good limits, so Poor with TPS 19.0, MSPT 15
                // and 5000 entities prints no reason line.
                if (mspt > 20.0) {
                    statusMessage.append(HexColor.translateAlternateColorCodes('&', "&6Reason: High MSPT (Lag caused by heavy processing).\n"));
                }
                if (tps < 18.0) {
                    statusMessage.append(HexColor.translateAlternateColorCodes('&', "&6Reason: Low TPS (Server struggling to keep up).\n"));
                }
                if (totalEntities > 20000) {
                    statusMessage.append(HexColor.translateAlternateColorCodes('&', "&6Reason: Too many entities (" + totalEntities + " entities).\n"));
                }
            }

            sender.sendMessage(statusMessage.toString());
        });

        return true;
    }

    /**
     * Calls the public getServer method on the server implementation by reflection, then reads its
     * public averageTickTime field as a Number; a null server gives -1, and any exception, such as
     * a missing method or field, gives -1 after a logged warning.
     */
    private double getServerMspt() {
        try {
            Object minecraftServer = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            if (minecraftServer == null) {
                return -1.0;
            }
            return ((Number) minecraftServer.getClass().getField("averageTickTime").get(minecraftServer)).doubleValue();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to retrieve MSPT: " + e.getMessage());
            return -1.0;
        }
    }

    /**
     * Follows the same reflective path, reading the public recentTps array and returning its first
     * element; a null server or an empty array ends in an exception, which is logged and turned
     * into -1.
     */
    private double getServerTps() {
        try {
            Object minecraftServer = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            double[] recentTps = (double[]) minecraftServer.getClass().getField("recentTps").get(minecraftServer);
            return recentTps[0]; // Return the most recent TPS value
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to retrieve TPS: " + e.getMessage());
            return -1.0;
        }
    }

    /**
     * Counts chunk by chunk over every loaded chunk of every world, so entities in unloaded chunks
     * are not included.
     */
    private int getTotalEntities() {
        int totalEntities = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                totalEntities += chunk.getEntities().length;
            }
        }
        return totalEntities;
    }

    private int getLoadedChunkCount() {
        int chunkCount = 0;
        for (World world : Bukkit.getWorlds()) {
            chunkCount += world.getLoadedChunks().length;
        }
        return chunkCount;
    }
}
