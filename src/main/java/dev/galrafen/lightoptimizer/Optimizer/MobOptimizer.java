/*
 * Limits living mobs per loaded chunk on a repeating timer. Each run counts every living entity in
 * each chunk, except players and armor stands, against a total cap and separate monster and animal
 * caps, then removes those over a cap. When any were removed, it reports the count to online
 * players and the console. The caps and message flags are read afresh on every run, so
 * reloadConfig changes them from the next run; the enable flag and interval are read only when the
 * timer starts.
 */
package dev.galrafen.lightoptimizer.Optimizer;

import dev.galrafen.lightoptimizer.HexColor;
import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class MobOptimizer {

    private final LightOptimizer plugin;
    /**
     * Replaced by reloadConfig, which keeps the old value when given null.
     */
    private FileConfiguration config;

    public MobOptimizer(LightOptimizer plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void startMobOptimizationTask() {
        if (!config.getBoolean("mobOptimization.enabled", true)) {
            return;
        }

        int intervalInSeconds = config.getInt("mobOptimization.interval", 600); 
        // The default of 600 seconds gives 12,000 ticks between runs, and the first run is
        // immediate; each call starts another timer, and none is kept or cancelled here.
        long intervalInTicks = intervalInSeconds * 20L;

        new BukkitRunnable() {
            @Override
            public void run() {
                optimizeMobs();
            }
        }.runTaskTimer(plugin, 0L, intervalInTicks);
    }

    private void optimizeMobs() {
        int maxMobsPerChunk = config.getInt("mobOptimization.maxMobsPerChunk", 15);
        int maxMonstersPerChunk = config.getInt("mobOptimization.maxMonstersPerChunk", 10);
        int maxAnimalsPerChunk = config.getInt("mobOptimization.maxAnimalsPerChunk", 5);

        boolean sendChat = config.getBoolean("messages.sendChat", true);
        boolean sendConsole = config.getBoolean("messages.sendConsole", true);

        int totalRemoved = 0;

        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Removals are only gathered here and are done after the chunk's entity array has
                // been walked in full.
                List<LivingEntity> mobsToRemove = new ArrayList<>();
                int totalMobCount = 0;
                int monsterCount = 0;
                int animalCount = 0;

                // Entities are counted in the order the chunk returns them, so that order decides
                // which mobs stay.
                for (Entity entity : chunk.getEntities()) {
                    // Players and armor stands are excluded so the limits never remove them.
                    if (entity instanceof LivingEntity && !(entity instanceof Player) && !(entity instanceof ArmorStand)) {
                        totalMobCount++;

                        // A living entity that is neither a Monster nor an Animals counts only
                        // toward the total cap.
                        if (entity instanceof Monster) {
                            monsterCount++;
                        } else if (entity instanceof Animals) {
                            animalCount++;
                        }

                        // A mob goes when it passes the total limit or its own type's limit, and a
                        // removed mob no longer counts. For example, with a monster cap of 10, the
                        // 11th monster goes, but an animal after it stays within its own limit.
                        if (totalMobCount > maxMobsPerChunk ||
                                monsterCount > maxMonstersPerChunk ||
                                animalCount > maxAnimalsPerChunk) {
                            mobsToRemove.add((LivingEntity) entity);
                            totalMobCount--;
                            if (entity instanceof Monster) {
                                monsterCount--;
                            } else if (entity instanceof Animals) {
                                animalCount--;
                            }
                        }
                    }
                }

                // totalRemoved sums removals over every chunk in every world for this run.
                for (LivingEntity mob : mobsToRemove) {
                    mob.remove();
                    totalRemoved++;
                }
            }
        }

        if (totalRemoved > 0) {
            // %total_removed% becomes the run's total, while the three max placeholders show the
            // configured caps, not counts.
            String chatMessage = config.getString("messages.mobOptimization",
                    "&6[LightOptimizer] &aMob optimization executed. &cTotal removed: &e%total_removed% &7(Mobs: &e%max_mobs_per_chunk%&7, Monsters: &e%max_monsters_per_chunk%&7, Animals: &e%max_animals_per_chunk%&7)");

            chatMessage = chatMessage
                    .replace("%total_removed%", String.valueOf(totalRemoved))
                    .replace("%max_mobs_per_chunk%", String.valueOf(maxMobsPerChunk))
                    .replace("%max_monsters_per_chunk%", String.valueOf(maxMonstersPerChunk))
                    .replace("%max_animals_per_chunk%", String.valueOf(maxAnimalsPerChunk));

            // The same translated text goes to every online player, and a colour-stripped copy
            // goes to the console.
            String formattedMessage = HexColor.translateAlternateColorCodes('&', chatMessage);

            if (sendChat) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.sendMessage(formattedMessage);
                }
            }

            if (sendConsole) {
                // stripColor removes colour codes so the log line is plain text.
                plugin.getLogger().info(ChatColor.stripColor(formattedMessage));
            }
        }
    }

    /**
     * A null config is refused with a warning, so later runs keep reading the previous one.
     */
    public void reloadConfig(FileConfiguration newConfig) {
        if (newConfig != null) {
            this.config = newConfig;
        } else {
            plugin.getLogger().warning("New configuration is null, keeping the old configuration.");
        }
    }
}
