/*
 * Checks the server's TPS once a minute and, when it is below a configured threshold, tells online
 * players and the console, restarts the memory, CPU and unused-chunk tasks, and announces
 * completion ten seconds later. The collaborators all come in through the constructor.
 * startHelperTask reads the enable flag from the plugin config once and keeps reading that same
 * config object on every check, while the three messages are fetched again from the messages
 * config each time. freeUpMemory runs one memory pass at once.
 */
package dev.galrafen.lightoptimizer.Optimizer;

import dev.galrafen.lightoptimizer.Chunk.UnusedChunkCleaner;
import dev.galrafen.lightoptimizer.HexColor;
import dev.galrafen.lightoptimizer.LightOptimizer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

public class ServerHelper {

    private final LightOptimizer plugin;
    private final TPSOptimizer tpsOptimizer;
    private final MemoryOptimizer memoryOptimizer;
    private final CPUOptimizer cpuOptimizer;
    private final SmartClearItem smartClearItem;
    private final MobOptimizer mobOptimizer;
    private final UnusedChunkCleaner unusedChunkCleaner;

    private static final String CONFIG_SERVER_HELPER_ENABLED = "serverHelper.enabled";
    private static final String CONFIG_TPS_THRESHOLD = "tpsOptimization.threshold";
    private static final double DEFAULT_TPS_THRESHOLD = 15.0;

    public ServerHelper(LightOptimizer plugin, 
                        MemoryOptimizer memoryOptimizer, 
                        CPUOptimizer cpuOptimizer, 
                        SmartClearItem smartClearItem, 
                        MobOptimizer mobOptimizer, 
                        UnusedChunkCleaner unusedChunkCleaner, 
                        TPSOptimizer tpsOptimizer) {
        this.plugin = plugin;
        this.memoryOptimizer = memoryOptimizer;
        this.cpuOptimizer = cpuOptimizer;
        this.smartClearItem = smartClearItem;
        this.mobOptimizer = mobOptimizer;
        this.unusedChunkCleaner = unusedChunkCleaner;
        this.tpsOptimizer = tpsOptimizer;
    }

    public void startHelperTask() {
        // This config object is captured by the timer below, which rereads the threshold from it
        // on every check.
        FileConfiguration config = plugin.getConfig();
        boolean enabled = config.getBoolean(CONFIG_SERVER_HELPER_ENABLED, true);

        if (!enabled) return;

        // Runs at once, then every 1200 ticks, which is one minute at 20 ticks per second; low
        // readings on successive checks repeat the whole round each minute.
        new BukkitRunnable() {
            @Override
            public void run() {
                double tps = tpsOptimizer.getServerTPS();
                double threshold = config.getDouble(CONFIG_TPS_THRESHOLD, DEFAULT_TPS_THRESHOLD);

                String lowTpsMessage = plugin.getMessagesConfig().getString("messages.lowTps", "&c&lServer performance is dropping!");
                String optimizeMessage = plugin.getMessagesConfig().getString("messages.optimizing", "&e&lServer performance is being optimized.");
                String optimizedMessage = plugin.getMessagesConfig().getString("messages.optimized", "&a&lServer performance has been optimized.");

                // With the default threshold of 15.0, a reading of 14.2 starts a round, while
                // exactly 15.0 does not.
                if (tps < threshold) {
                    sendFormattedMessage(lowTpsMessage);
                    sendFormattedMessage(optimizeMessage);
                    plugin.getLogger().info(formatMessageForConsole(optimizeMessage));

                    // Each low-TPS check restarts the memory, CPU and chunk tasks, which replace
                    // their running timers and run at once.
                    memoryOptimizer.startMemoryOptimizationTask();
                    cpuOptimizer.startCPUOptimizationTask();
                    unusedChunkCleaner.startUnusedChunkCleanupTask();

                    // Announce completion 10 seconds later
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            sendFormattedMessage(optimizedMessage);
                            plugin.getLogger().info(formatMessageForConsole(optimizedMessage));
                        }
                    }.runTaskLater(plugin, 200L);
                }
            }
        }.runTaskTimer(plugin, 0L, 1200L);
    }

    /**
     * Runs one memory pass on the calling thread and logs afterwards, whatever the pass did.
     */
    public void freeUpMemory() {
        memoryOptimizer.optimizeMemory();
        plugin.getLogger().info("Memory has been freed up.");
    }

    /**
     * Every player online at the moment of the call gets the same translated text.
     */
    private void sendFormattedMessage(String message) {
        String formattedMessage = HexColor.translateAlternateColorCodes('&', message);
        Bukkit.getOnlinePlayers().forEach(player -> player.sendMessage(formattedMessage));
    }

    /**
     * Applies the same translation as the chat messages and strips no colour codes.
     */
    private String formatMessageForConsole(String message) {
        return HexColor.translateAlternateColorCodes('&', message);
    }
}
