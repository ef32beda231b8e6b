/*
 * Counts incoming client packets per player, then warns and briefly stops counting players who
 * exceed a per-second limit. Join and quit events create and remove each player's entries in three
 * concurrent maps. The packet listener registered by onEnable increments the counters. An
 * asynchronous timer turns the counts into a rate over the whole seconds elapsed, resets them, and
 * applies the warning and block window.
 */
package dev.galrafen.lightoptimizer.Optimizer;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import dev.galrafen.lightoptimizer.HexColor;
import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class BadPacketControl implements Listener {

    private final LightOptimizer plugin;
    /**
     * Only players with an entry here are counted, and entries are created on join.
     */
    private final Map<Player, AtomicInteger> packetCountMap = new ConcurrentHashMap<>();
    private final Map<Player, Long> lastWarningTime = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds until which the player's packets are not counted; 0 means no block.
     */
    private final Map<Player, Long> packetBlockEndTime = new ConcurrentHashMap<>();

    private int maxPacketsPerSecond;
    private int checkIntervalSeconds;
    private long blockDurationSeconds;
    private String warningMessage;
    /**
     * Shared across timer runs and moved forward only when at least one full second has passed.
     */
    private long lastCheckTime;

    public BadPacketControl(LightOptimizer plugin) {
        this.plugin = plugin;
        initializeConfig();
        registerEvents();
        startPacketCheckTask();
    }

    private void initializeConfig() {
        // Writes the default config file if none exists, so the limits below can be read from it.
        plugin.saveDefaultConfig();
        FileConfiguration config = plugin.getConfig();

        this.maxPacketsPerSecond = config.getInt("badPacketControl.maxPacketsPerSecond", 50);
        this.checkIntervalSeconds = config.getInt("badPacketControl.checkInterval", 1);
        this.blockDurationSeconds = config.getInt("badPacketControl.blockDuration", 5);
        this.warningMessage = plugin.getMessagesConfig().getString("badPacketControl.warningMessage","&cYou are sending too many packets, please slow down!");
        warningMessage = HexColor.translateAlternateColorCodes('&', warningMessage);
        this.lastCheckTime = System.currentTimeMillis();
    }

    private void registerEvents() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    private void startPacketCheckTask() {
        // The period is checkInterval × 20 ticks, which is 20 ticks for the default of 1. The task
        // runs off the main thread, which is why the maps are concurrent.
        new BukkitRunnable() {
            @Override
            public void run() {
                checkPackets();
            }
        }.runTaskTimerAsynchronously(plugin, 0L, checkIntervalSeconds * 20L);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        packetCountMap.put(player, new AtomicInteger(0));
        lastWarningTime.put(player, 0L);
        packetBlockEndTime.put(player, 0L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        packetCountMap.remove(player);
        lastWarningTime.remove(player);
        packetBlockEndTime.remove(player);
    }

    private void checkPackets() {
        long currentTime = System.currentTimeMillis();
        // Truncated to whole seconds. A run after 900 ms returns without resetting the counts, so
        // they keep accumulating.
        long elapsedTime = (currentTime - lastCheckTime) / 1000;
        if (elapsedTime <= 0) {
            return; // Less than a full second since the last check; keep counting
        }
        lastCheckTime = currentTime;

        packetCountMap.forEach((player, count) -> {
            // Integer division: 120 packets over 2 s gives 60, above the default 50, so the player
            // is flagged; 101 over 2 s gives 50 and is not flagged. Every counter is reset either
            // way.
            if (count.get() / elapsedTime > maxPacketsPerSecond) {
                handleExcessivePackets(player, currentTime);
            }
            count.set(0);
        });
    }

    private void handleExcessivePackets(Player player, long currentTime) {
        long lastWarning = lastWarningTime.getOrDefault(player, 0L);

        // The warning and the block window are set at most once per 5000 ms per player. Further
        // excess within that time neither repeats the message nor extends the block.
        if (currentTime - lastWarning > 5000) {
            player.sendMessage(warningMessage);
            lastWarningTime.put(player, currentTime);
            // With the default of 5 seconds, the block ends 5000 ms from now.
            packetBlockEndTime.put(player, currentTime + blockDurationSeconds * 1000);
        }
    }

    public void onPacketReceived(Player player) {
        long currentTime = System.currentTimeMillis();
        Long blockEndTime = packetBlockEndTime.get(player);

        // While a player is blocked, their packets are left out of the count, so their next rate
        // stays low.
        if (blockEndTime != null && currentTime < blockEndTime) {
            return; // The player is blocked
        }

        // computeIfPresent never adds a player who has no entry from a join event.
        packetCountMap.computeIfPresent(player, (p, count) -> {
            count.incrementAndGet();
            return count;
        });
    }

    public void onEnable() {
        // Must be called on its own, since the constructor does not call it. It hooks every client
        // play packet type through ProtocolLib, and each received packet feeds onPacketReceived.
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, PacketType.Play.Client.getInstance()) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                onPacketReceived(event.getPlayer());
            }
        });
    }

    public void stopListening() {
        PlayerQuitEvent.getHandlerList().unregister(this);
        PlayerJoinEvent.getHandlerList().unregister(this);
        // Cancels every scheduler task owned by the plugin, not just this class's timer. The
        // ProtocolLib listener stays registered.
        Bukkit.getScheduler().cancelTasks(plugin);
    }


}
