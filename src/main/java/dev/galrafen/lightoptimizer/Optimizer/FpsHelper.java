/*
 * Filters outgoing packets of six server packet types through one ProtocolLib adapter. Each packet
 * is handed to a small thread pool, where a handler chosen by packet type may cancel it according
 * to config flags and limits. Starting or reloading replaces the adapter. Stopping removes the
 * plugin's packet listeners and shuts the pool down for good.
 */
package dev.galrafen.lightoptimizer.Optimizer;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class FpsHelper {
    private final LightOptimizer plugin;
    private final ProtocolManager protocolManager;
    private FileConfiguration config;
    private final ExecutorService packetExecutor; // Use ExecutorService only for async tasks
    private PacketAdapter packetListener;

    public FpsHelper(LightOptimizer plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        this.config = config;
        // Keeps 2 threads, grows to 4 only once 200 tasks are queued, and lets idle extra threads
        // expire after 30 s. If all 4 threads are busy and the queue is full, the thread sending
        // the packet runs the task itself.
        this.packetExecutor = new ThreadPoolExecutor(
                2,  // corePoolSize
                4,  // maximumPoolSize
                30L, TimeUnit.SECONDS, // keepAliveTime
                new LinkedBlockingQueue<>(200), // workQueue
                new ThreadPoolExecutor.CallerRunsPolicy() // RejectedExecutionHandler
        );
    }

    public void reloadConfig(FileConfiguration newConfig) {
        if (newConfig != null) {
            this.config = newConfig;
        } else {
            plugin.getLogger().log(Level.SEVERE, "Config reload failed: new configuration is null.");
        }
        // The listener is re-registered even when the new config is null, in which case the
        // previous config stays in use.
        startListening();
    }

    public void startTask() {
        startListening();
    }

    public void startListening() {
        if (config == null) {
            plugin.getLogger().log(Level.SEVERE, "Config is null. Task cannot start.");
            return;
        }

        // Removes the adapter of the previous start, so only one is active after each start.
        if (packetListener != null) {
            protocolManager.removePacketListener(packetListener); // Ensure no duplicate listeners are added
        }

        packetListener = new PacketAdapter(plugin, new PacketType[] {
                PacketType.Play.Server.MAP,
                PacketType.Play.Server.TILE_ENTITY_DATA,
                PacketType.Play.Server.MAP_CHUNK,
                PacketType.Play.Server.WORLD_PARTICLES,
                PacketType.Play.Server.ENTITY_METADATA,
                PacketType.Play.Server.BLOCK_CHANGE
        }) {
            @Override
            public void onPacketSending(PacketEvent event) {
                // After stopListening the pool is shut down, so a later start still registers an
                // adapter, but it returns here for every packet.
                if (packetExecutor.isShutdown() || event.isCancelled()) {
                    return; // Exit early if executor is shutdown or event is cancelled
                }

                // The task dispatches on packet type. Any exception from a handler is logged
                // rather than thrown out of the pool thread.
                packetExecutor.submit(() -> {
                    PacketType packetType = event.getPacketType();

                    try {
                        if (packetType == PacketType.Play.Server.MAP) {
                            handleMapPacket(event);
                        } else if (packetType == PacketType.Play.Server.TILE_ENTITY_DATA) {
                            handleTileEntityPacket(event);
                        } else if (packetType == PacketType.Play.Server.MAP_CHUNK) {
                            handleChunkPacket(event);
                        } else if (packetType == PacketType.Play.Server.WORLD_PARTICLES) {
                            handleParticlePacket(event);
                        } else if (packetType == PacketType.Play.Server.ENTITY_METADATA) {
                            handleEntityMetadataPacket(event);
                        } else if (packetType == PacketType.Play.Server.BLOCK_CHANGE) {
                            handleBlockChangePacket(event);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.SEVERE, "Error processing packet: " + e.getMessage(), e);
                    }
                });
            }

            private void handleMapPacket(PacketEvent event) {
                // The scale is read from the first integer field. The packet is cancelled only
                // when the block flag is on (default off) and the scale is above
                // map-max-resolution (default 4).
                int scale = event.getPacket().getIntegers().readSafely(0);
                if (config.getBoolean("block-low-resolution-maps", false) && scale > config.getInt("map-max-resolution", 4)) {
                    event.setCancelled(true);
                }
            }

            private void handleTileEntityPacket(PacketEvent event) {
                if (config.getBoolean("block-fps-dropping-tiles", false)) {
                    // The action comes from the second integer field and the type from the first
                    // string field. Only "SKULL" entries with an action above the limit (default
                    // 10) are cancelled.
                    int action = event.getPacket().getIntegers().readSafely(1);
                    String tileEntityType = event.getPacket().getStrings().readSafely(0);
                    if ("SKULL".equals(tileEntityType) && action > config.getInt("tile-entity-max-action", 10)) {
                        event.setCancelled(true);
                    }
                }
            }

            private void handleChunkPacket(PacketEvent event) {
                if (config.getBoolean("optimize-chunk-packets", true)) {
                    // The chunk coordinates come from the first two integer fields.
                    int chunkX = event.getPacket().getIntegers().readSafely(0);
                    int chunkZ = event.getPacket().getIntegers().readSafely(1);
                    Player player = event.getPlayer();
                    if (!isChunkInViewDistance(player, chunkX, chunkZ)) {
                        event.setCancelled(true);
                    }
                }
            }

            private void handleParticlePacket(PacketEvent event) {
                // The count comes from the second integer field, and the packet is cancelled above
                // max-particle-count (default 500) when the flag is on.
                int particleCount = event.getPacket().getIntegers().readSafely(1);
                if (config.getBoolean("block-intensive-particles", false) && particleCount > config.getInt("max-particle-count", 500)) {
                    event.setCancelled(true);
                }
            }

            private void handleEntityMetadataPacket(PacketEvent event) {
                if (config.getBoolean("optimize-entity-metadata", true)) {
                    Player player = event.getPlayer();
                    if (!isEntityInViewDistance(player, event)) {
                        event.setCancelled(true);
                    }
                }
            }

            private void handleBlockChangePacket(PacketEvent event) {
                if (config.getBoolean("optimize-block-changes", true)) {
                    Player player = event.getPlayer();
                    if (!isBlockRelevantToPlayer(player, event)) {
                        event.setCancelled(true);
                    }
                }
            }

            private boolean isEntityInViewDistance(Player player, PacketEvent event) {
                int entityId = event.getPacket().getIntegers().readSafely(0);
                // The distance is not checked; every entity counts as visible
                return true;
            }

            private boolean isBlockRelevantToPlayer(Player player, PacketEvent event) {
                int x = event.getPacket().getIntegers().readSafely(0);
                int y = event.getPacket().getIntegers().readSafely(1);
                int z = event.getPacket().getIntegers().readSafely(2);
                // Relevance is not checked; every block change counts as relevant
                return true;
            }
        };
        protocolManager.addPacketListener(packetListener);
    }

    private boolean isChunkInViewDistance(Player player, int chunkX, int chunkZ) {
        // Uses a square around the player's chunk. For example, with a view distance of 10 and the
        // player in chunk (0,0), chunk (11,3) is outside because 11 > 10, so its packet is
        // cancelled.
        int viewDistance = Bukkit.getViewDistance(); // Get the server's configured view distance
        int playerChunkX = player.getLocation().getChunk().getX();
        int playerChunkZ = player.getLocation().getChunk().getZ();

        return Math.abs(playerChunkX - chunkX) <= viewDistance && Math.abs(playerChunkZ - chunkZ) <= viewDistance;
    }

    public void stopListening() {
        if (protocolManager != null) {
            // Removes every ProtocolLib listener registered under this plugin, including those
            // added by other classes.
            protocolManager.removePacketListeners(plugin);
        }
        // Waits up to 15 s for queued tasks, then interrupts the running ones and waits another 15
        // s. If the wait is interrupted, it forces shutdown and restores the interrupt flag. The
        // pool cannot be restarted afterwards.
        packetExecutor.shutdown();
        try {
            if (!packetExecutor.awaitTermination(15, TimeUnit.SECONDS)) {
                packetExecutor.shutdownNow();
                if (!packetExecutor.awaitTermination(15, TimeUnit.SECONDS)) {
                    plugin.getLogger().log(Level.SEVERE, "Packet executor did not terminate!");
                }
            }
        } catch (InterruptedException e) {
            packetExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
