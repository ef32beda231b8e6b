/*
 * Controls mob AI through optional Bukkit listeners, each registered by initialize only when its
 * configuration flag is true, plus one repeating sweep. The listeners switch AI off or on as mobs
 * spawn, take damage or sit near players, several through per-mob timers. The sweep started by
 * startCustomMobAITask switches AI back on every 200 ticks for any valid non-player living entity
 * that has it off. AI switched off at spawn therefore returns after the next sweep, while the
 * timer-driven listeners may switch it off again. The idle listener and its death handler share
 * the idleMobs set.
 */
package dev.galrafen.lightoptimizer.CustomMobAI;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class CustomMobAI {

    private final JavaPlugin plugin;
    private final FileConfiguration config;
    /**
     * The disable-mobai flag is read from config; all the other feature flags are read from this
     * one under the custom-mob-ai section.
     */
    private final FileConfiguration customMobConfig;
    /**
     * IDs of mobs under idle management, shared by the per-mob idle timers and the death handler.
     */
    private final Set<UUID> idleMobs = new HashSet<>();
    /**
     * Held so a restart can cancel the running sweep and stopCustomMobAITask can end it; null when
     * no sweep runs.
     */
    private BukkitRunnable customMobAITask;

    public CustomMobAI(JavaPlugin plugin, FileConfiguration config, FileConfiguration customMobConfig) {
        this.plugin = plugin;
        this.config = config;
        this.customMobConfig = customMobConfig;
    }

    /**
     * Registers a new listener instance for each enabled flag, so calling this twice registers the
     * enabled listeners twice and each event is then handled twice.
     */
    public void initialize() {
        if (config.getBoolean("disable-mobai", false)) {
            Bukkit.getPluginManager().registerEvents(new DisableMobAIListener(), plugin);
        }

        if (customMobConfig.getBoolean("custom-mob-ai.proximity-based-ai-activation", false)) {
            Bukkit.getPluginManager().registerEvents(new ProximityBasedAIListener(), plugin);
        }

        if (customMobConfig.getBoolean("custom-mob-ai.idle-ai-management", false)) {
            Bukkit.getPluginManager().registerEvents(new IdleAIManagementListener(), plugin);
        }

        if (customMobConfig.getBoolean("custom-mob-ai.chunk-based-mob-ai-control", false)) {
            Bukkit.getPluginManager().registerEvents(new ChunkBasedMobAIControlListener(), plugin);
        }

        if (customMobConfig.getBoolean("custom-mob-ai.event-triggered-ai", false)) {
            Bukkit.getPluginManager().registerEvents(new EventTriggeredAIListener(), plugin);
        }

        if (customMobConfig.getBoolean("custom-mob-ai.special-attacks", false)) {
            Bukkit.getPluginManager().registerEvents(new SpecialAttackListener(), plugin);
        }
    }

    public void startCustomMobAITask() {
        // Cancelling the previous sweep first keeps at most one running when this is called again.
        if (customMobAITask != null) {
            customMobAITask.cancel();
        }
        customMobAITask = new BukkitRunnable() {
            @Override
            public void run() {
                for (World world : Bukkit.getWorlds()) {
                    for (Entity entity : world.getEntities()) {
                        if (entity instanceof LivingEntity && !(entity instanceof Player)) {
                            LivingEntity mob = (LivingEntity) entity;
                            if (!mob.hasAI() && mob.isValid()) {
                                mob.setAI(true); // Re-enable mob AI if needed
                            }
                        }
                    }
                }
            }
        };
        customMobAITask.runTaskTimer(plugin, 0L, 200L); // Run every 10 seconds (200 ticks)
    }

    public void stopCustomMobAITask() {
        if (customMobAITask != null) {
            customMobAITask.cancel();
            customMobAITask = null;
        }
    }

    private boolean isBossMob(LivingEntity entity) {
        // A boss carries "boss" metadata or has "boss" in its custom name
        if (entity.hasMetadata("boss")) {
            return true;
        }

        String name = entity.getCustomName();
        return name != null && name.toLowerCase().contains("boss");
    }

    /**
     * Freezes non-boss living mobs at spawn and blocks all targeting.
     */
    public class DisableMobAIListener implements Listener {
        @EventHandler
        public void onEntitySpawn(EntitySpawnEvent event) {
            // Only living entities are changed, and bosses keep their AI; gravity off plus zero
            // velocity means the mob is not moved by its own AI, by gravity or by its initial
            // velocity.
            LivingEntity entity = event.getEntity() instanceof LivingEntity ? (LivingEntity) event.getEntity() : null;
            if (entity != null && !isBossMob(entity)) {
                entity.setAI(false);
                entity.setGravity(false);
                entity.setVelocity(new Vector(0, 0, 0)); // Stop movement
            }
        }

        @EventHandler
        public void onEntityTarget(EntityTargetEvent event) {
            // Cancels every target event, for bosses and every entity type alike, while this
            // listener is registered.
            event.setCancelled(true); // Disable targeting
        }
    }

    public class ProximityBasedAIListener implements Listener {
        @EventHandler
        public void onEntitySpawn(EntitySpawnEvent event) {
            LivingEntity entity = event.getEntity() instanceof LivingEntity ? (LivingEntity) event.getEntity() : null;
            if (entity != null) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // The box reaches 15 blocks each way from the mob, and AI stays on only
                        // while a player is inside it, so a player 16 blocks away along one axis
                        // leaves it off.
                        boolean playerNearby = entity.getNearbyEntities(15, 15, 15).stream()
                                .anyMatch(e -> e instanceof Player);
                        entity.setAI(playerNearby);
                        // The validity check comes after setAI, so a mob that has died or
                        // despawned gets one last setAI call before its timer ends.
                        if (!entity.isValid()) {
                            cancel();
                        }
                    }
                }.runTaskTimer(plugin, 0L, 20L); // Check proximity every second
            }
        }
    }

    public class IdleAIManagementListener implements Listener {
        @EventHandler
        public void onEntitySpawn(EntitySpawnEvent event) {
            LivingEntity entity = event.getEntity() instanceof LivingEntity ? (LivingEntity) event.getEntity() : null;
            if (entity != null) {
                // The ID is added before the timer starts so its first run finds it; removing it
                // on death, or the mob leaving the ground or the world (despawn, chunk unload),
                // ends the timer on its next run.
                idleMobs.add(entity.getUniqueId());
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // Any failing test, such as the mob leaving the ground in a jump or fall,
                        // turns its AI back on and stops managing it for good; a mob resting on
                        // the ground keeps AI off until then.
                        if (entity.isValid() && idleMobs.contains(entity.getUniqueId()) && entity.isOnGround()) {
                            entity.setAI(false); // Disable AI for idle mobs
                        } else {
                            entity.setAI(true); // Re-enable AI when no longer idle
                            idleMobs.remove(entity.getUniqueId());
                            cancel();
                        }
                    }
                }.runTaskTimer(plugin, 0L, 40L); // Run every 2 seconds (40 ticks)
            }
        }

        @EventHandler
        public void onEntityDeath(EntityDeathEvent event) {
            idleMobs.remove(event.getEntity().getUniqueId());
        }
    }

    public class ChunkBasedMobAIControlListener implements Listener {
        @EventHandler
        public void onEntitySpawn(EntitySpawnEvent event) {
            LivingEntity entity = event.getEntity() instanceof LivingEntity ? (LivingEntity) event.getEntity() : null;
            if (entity != null) {
                // Decided only once, at spawn: a mob that spawns away from players keeps AI off
                // even after one arrives, unless another listener or the sweep turns it on.
                boolean playerNearby = isPlayerNearbyChunk(entity);
                if (!playerNearby && !isBossMob(entity)) {
                    entity.setAI(false); // Disable AI in empty chunks unless it's a boss mob
                }
            }
        }

        /**
         * Scans the 3 by 3 block of chunks centred on the mob's chunk and returns at the first
         * player found, so a player up to one chunk away in any direction, diagonals included,
         * counts as nearby.
         */
        private boolean isPlayerNearbyChunk(Entity entity) {
            Chunk chunk = entity.getLocation().getChunk();
            // Check for players in adjacent chunks as well
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    Chunk nearbyChunk = chunk.getWorld().getChunkAt(chunk.getX() + x, chunk.getZ() + z);
                    for (Entity nearbyEntity : nearbyChunk.getEntities()) {
                        if (nearbyEntity instanceof Player) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    public class EventTriggeredAIListener implements Listener {
        @EventHandler
        public void onEntityDamage(EntityDamageEvent event) {
            // Any damage to any living entity, players included, turns AI on, undoing the
            // spawn-time switches for that mob, while the proximity and idle timers may switch it
            // off again on their next run.
            LivingEntity entity = event.getEntity() instanceof LivingEntity ? (LivingEntity) event.getEntity() : null;
            if (entity != null) {
                // Enable AI when the entity takes damage
                entity.setAI(true);
            }
        }
    }

    public class SpecialAttackListener implements Listener {
        @EventHandler
        public void onPlayerMove(PlayerMoveEvent event) {
            // Runs on every player move event, so the visual-only lightning strikes each zombie
            // inside a 10-block box around the player every time that player moves.
            Player player = event.getPlayer();
            // Logic for special attack when a player gets too close
            for (Entity entity : player.getNearbyEntities(10, 10, 10)) {
                if (entity instanceof Zombie) {
                    Zombie zombie = (Zombie) entity;
                    // Strike a harmless lightning effect at the zombie
                    zombie.getWorld().strikeLightningEffect(zombie.getLocation());
                }
            }
        }
    }
}
