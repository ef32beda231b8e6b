/*
 * Periodically removes loaded entities across worlds, skipping players, excluded worlds and entity
 * kinds chosen by config flags, and broadcasts the count to online players. The constructor reads
 * settings and starts a repeating Bukkit timer. Each timer run calls clearMobsSync, which queues
 * the actual sweep on the server thread. In that sweep, shouldRemove judges each entity and
 * sendClearMessage reports the total. reloadConfig swaps the config, reloads the flags and either
 * restarts or cancels the timer, and a restart cancels the previous timer first.
 */
package dev.galrafen.lightoptimizer.Optimizer;

import dev.galrafen.lightoptimizer.HexColor;
import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Tameable;
import org.bukkit.scheduler.BukkitRunnable;

public class SmartClearMob {

    private final LightOptimizer plugin;
    private FileConfiguration config;
    private final FileConfiguration messagesConfig;
    private boolean clearMobsEnabled;
    private boolean clearNamedMobs;
    private boolean clearTamedMobs;
    private boolean clearColoredSheep;
    private boolean sendMessage;
    /**
     * Compared against EntityType enum names such as "ZOMBIE" with List.contains, so entries must
     * match exactly, including case.
     */
    private List<String> disableMobs;
    /**
     * Held as a set for lookups by exact world name during every sweep.
     */
    private Set<String> disableWorlds;

    /**
     * The running timer, or null before the first start; replaced on each restart.
     */
    private BukkitRunnable currentTask;
    /**
     * Computed once at construction, so a reload does not recheck whether Citizens is present.
     */
    private final boolean citizensAvailable;

    public SmartClearMob(LightOptimizer plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        this.messagesConfig = plugin.getMessagesConfig();
        this.citizensAvailable = isCitizensAvailable();
        loadConfigValues();

        if (clearMobsEnabled) {
            startSmartClearMobTask();
        }
    }

    /**
     * Probes the class by name, so the check itself needs no link to Citizens; shouldRemove calls
     * CitizensAPI only when this returned true.
     */
    private boolean isCitizensAvailable() {
        try {
            Class.forName("net.citizensnpcs.api.CitizensAPI");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Defaults keep clearing and messages on and protect named, tamed and dyed-sheep entities; a
     * missing list path yields an empty list.
     */
    private void loadConfigValues() {
        this.clearMobsEnabled = config.getBoolean("smartClearMob.enabled", true);
        this.clearNamedMobs = config.getBoolean("smartClearMob.clearNamedMobs", false);
        this.clearTamedMobs = config.getBoolean("smartClearMob.clearTamedMobs", false);
        this.clearColoredSheep = config.getBoolean("smartClearMob.clearColoredSheep", false);
        this.sendMessage = config.getBoolean("smartClearMob.message", true);
        this.disableMobs = config.getStringList("smartClearMob.disableMobs");
        this.disableWorlds = new HashSet<>(config.getStringList("smartClearMob.disableWorlds"));
    }

    private void startSmartClearMobTask() {
        if (!clearMobsEnabled) {
            if (currentTask != null && !currentTask.isCancelled()) {
                currentTask.cancel();
            }
            return;
        }

        // Seconds become ticks at 20 per second, so 300 gives a period of 6000 ticks; the long
        // literal keeps the product from overflowing int.
        int intervalSeconds = config.getInt("smartClearMob.interval", 300);

        // Cancelling before replacing keeps a single timer alive after a reload.
        if (currentTask != null && !currentTask.isCancelled()) {
            currentTask.cancel();
        }

        currentTask = new BukkitRunnable() {
            @Override
            public void run() {
                clearMobsSync();
            }
        };
        // A delay of 0 runs the first sweep as soon as the timer starts.
        currentTask.runTaskTimer(plugin, 0L, intervalSeconds * 20L);
    }

    public void clearMobsSync() {
        if (!clearMobsEnabled) {
            return;
        }

        // A holder is needed because lambda captures must be effectively final; all increments
        // happen inside the one queued task.
        AtomicInteger mobCount = new AtomicInteger();
        // Sweep and broadcast run together in one main-thread task, so the count is sent only
        // after every world has been processed.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (World world : Bukkit.getWorlds()) {
                if (disableWorlds.contains(world.getName())) {
                    continue;
                }
                for (Chunk chunk : world.getLoadedChunks()) {
                    for (Entity entity : chunk.getEntities()) {
                        // isValid skips entities already removed or dead, and players are never
                        // removed whatever the flags say.
                        if (entity.isValid() && !(entity instanceof Player) && shouldRemove(entity)) {
                            entity.remove();
                            mobCount.incrementAndGet();
                        }
                    }
                }
            }
            sendClearMessage(mobCount.get());
        });
    }

    /**
     * Returns true only when no protection rule matches; a Citizens NPC is ruled out first, then
     * armor stands, boats and minecarts, then the config-driven exclusions.
     */
    private boolean shouldRemove(Entity entity) {
        if (!clearMobsEnabled) return false;

        if (citizensAvailable) {
            NPC npc = CitizensAPI.getNPCRegistry().getNPC(entity);
            if (npc != null) {
                return false;
            }
        }

        if (entity instanceof ArmorStand || entity instanceof Boat || entity instanceof Minecart) {
            return false;
        }

        // Any custom name protects the entity, whether or not it is shown.
        if (!clearNamedMobs && entity.getCustomName() != null) {
            return false;
        }

        if (!clearTamedMobs && entity instanceof Tameable && ((Tameable) entity).isTamed()) {
            return false;
        }

        // With the flag off, only white sheep can be cleared.
        if (!clearColoredSheep && entity instanceof Sheep && ((Sheep) entity).getColor() != DyeColor.WHITE) {
            return false;
        }

        if (disableMobs != null && disableMobs.contains(entity.getType().name())) {
            return false;
        }

        return true;
    }

    private void sendClearMessage(int mobCount) {
        if (sendMessage && mobCount > 0) {
            // Over 100 picks high, 51 to 100 medium, and 1 to 50 low, so 75 removals use the
            // medium text; 0 sends nothing.
            String messageKey = mobCount > 100 ? "mob-clear-message.high" :
                    mobCount > 50 ? "mob-clear-message.medium" : "mob-clear-message.low";
            // The fallback text is used when the key is missing; %count% becomes the number, for
            // example "75 mobs cleared."
            String message = messagesConfig.getString(messageKey, "&a&l%count% mobs cleared.")
                    .replace("%count%", String.valueOf(mobCount));
            String formattedMessage = HexColor.translateAlternateColorCodes('&', message);
            Bukkit.getOnlinePlayers().forEach(player -> player.sendMessage(formattedMessage));
        }
    }

    /**
     * The interval is re-read from the new config when the timer restarts.
     */
    public void reloadConfig(FileConfiguration config) {
        this.config = config;
        loadConfigValues();
        if (clearMobsEnabled) {
            startSmartClearMobTask();
        } else {
            if (currentTask != null && !currentTask.isCancelled()) {
                currentTask.cancel();
            }
        }
    }

    /**
     * Reads the current config on every call, so after a reload it shows the new value.
     */
    public int getIntervalSeconds() {
        return config.getInt("smartClearMob.interval", 300);
    }

    // 300 seconds gives "5m 0s".
    public String formatTime(int seconds) {
        return seconds / 60 + "m " + seconds % 60 + "s";
    }

    /**
     * Manual trigger that runs one sweep immediately, independent of the timer's schedule.
     */
    public void clearAllMobs() {
        if (!clearMobsEnabled) return;
        clearMobsSync();
    }
}
