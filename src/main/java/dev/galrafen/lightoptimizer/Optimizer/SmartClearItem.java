/*
 * Removes dropped item entities from loaded chunks on a repeating timer, skipping worlds and item
 * types named in the config, and tells online players how many items went. loadConfigValues caches
 * the settings in fields, at construction and again on reload. The single timer is kept in
 * currentTask so that a restart or reload can replace or stop it. Each run queues the sweep as a
 * main-thread task and picks a message by the total number of items removed.
 */
package dev.galrafen.lightoptimizer.Optimizer;

import dev.galrafen.lightoptimizer.HexColor;
import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.scheduler.BukkitRunnable;

public class SmartClearItem {
    private final LightOptimizer plugin;
    private FileConfiguration config;
    private final FileConfiguration messagesConfig;
    private boolean clearItems;
    private boolean sendMessage;
    private final ExecutorService executor;
    /**
     * Both sets match exactly: world names here, and material names as the material's toString
     * gives them, such as DIRT, in disabledItems.
     */
    private Set<String> disabledWorlds;
    private Set<String> disabledItems;
    private BukkitRunnable currentTask;

    public SmartClearItem(LightOptimizer plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        this.messagesConfig = plugin.getMessagesConfig();
        this.executor = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors() / 2));
        loadConfigValues();
        if (clearItems) {
            startSmartClearItemTask();
        }
    }

    private void loadConfigValues() {
        this.clearItems = config.getBoolean("smartClearItem.enabled", true);
        this.sendMessage = config.getBoolean("smartClearItem.message", true);
        // getStringList yields an empty list for a missing key, so by default nothing is excluded.
        this.disabledWorlds = new HashSet<>(config.getStringList("smartClearItem.disabledWorlds"));
        this.disabledItems = new HashSet<>(config.getStringList("smartClearItem.disabledItems"));
    }

    private void startSmartClearItemTask() {
        if (!clearItems) {
            if (currentTask != null && !currentTask.isCancelled()) {
                currentTask.cancel();
            }
            return;
        }

        int intervalSeconds = config.getInt("smartClearItem.interval", 300);

        // Cancelling first means at most one sweep timer from this instance runs.
        if (currentTask != null && !currentTask.isCancelled()) {
            currentTask.cancel();
        }

        currentTask = new BukkitRunnable() {
            @Override
            public void run() {
                clearItemsSync();
            }
        };
        // The default of 300 seconds gives 6,000 ticks; the first sweep runs at once.
        currentTask.runTaskTimer(plugin, 0L, intervalSeconds * 20L);
    }

    public void clearItemsSync() {
        if (!clearItems) return;

        // An AtomicInteger lets the lambdas below add to the count, which a captured local int
        // would not allow.
        AtomicInteger totalItemCount = new AtomicInteger();

        // The sweep runs as its own scheduler task on a later tick, so the removal and the message
        // happen there and not during this call.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Bukkit.getWorlds().stream()
                .filter(world -> !disabledWorlds.contains(world.getName()))
                .forEach(world -> {
                    for (Chunk chunk : world.getLoadedChunks()) {
                        for (Entity entity : chunk.getEntities()) {
                            if (entity instanceof Item) {
                                Item item = (Item) entity;
                                String itemType = item.getItemStack().getType().toString();

                                if (!disabledItems.contains(itemType)) {
                                    // Counts stack amounts, not entities, so one dropped stack of
                                    // 64 adds 64.
                                    int stackSize = item.getItemStack().getAmount();
                                    totalItemCount.addAndGet(stackSize);
                                    entity.remove();
                                }
                            }
                        }
                    }
                });

            sendClearMessage(totalItemCount.get());
        });
    }

    private void sendClearMessage(int totalItemCount) {
        if (sendMessage && totalItemCount > 0) {
            // Over 100 picks high, 51 to 100 picks medium and 1 to 50 picks low; for example, 75
            // picks medium. A count of zero sends nothing.
            String messageKey = totalItemCount > 100 ? "item-clear-message.high" :
                                totalItemCount > 50 ? "item-clear-message.medium" :
                                "item-clear-message.low";

            // The default text is used whichever of the three keys is missing.
            String message = messagesConfig.getString(messageKey, "&a&l%count% items cleared.")
                                            .replace("%count%", String.valueOf(totalItemCount));
            String formattedMessage = HexColor.translateAlternateColorCodes('&', message);
            Bukkit.getOnlinePlayers().forEach(player -> player.sendMessage(formattedMessage));
        }
    }

    /**
     * Rereads every cached setting, then either restarts the timer with the new interval or
     * cancels it when clearing is now off.
     */
    public void reloadConfig(FileConfiguration config) {
        this.config = config;
        loadConfigValues();
        if (clearItems) {
            startSmartClearItemTask();
        } else if (currentTask != null && !currentTask.isCancelled()) {
            currentTask.cancel();
        }
    }
}
