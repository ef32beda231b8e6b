/*
 * Listener that, when enabled in its own config, cancels players placing, breaking or clicking
 * configured blocks, holds configured blocks at zero redstone current, and cancels piston moves
 * that involve configured blocks. Settings and the two material sets are loaded in the constructor
 * and again by reload, and the handlers only read them. Player-driven handlers let through anyone
 * passing canBypass, while redstone and piston events carry no player and apply to everyone.
 */
package dev.galrafen.lightoptimizer.Redstone;

import dev.galrafen.lightoptimizer.LightOptimizer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class AntiRedstone implements Listener {

    private final LightOptimizer plugin;
    private FileConfiguration config;
    private Set<Material> blockedPlacementItems;
    private Set<Material> blockedFunctionItems;
    private Map<Material, Boolean> functionalSettings;
    private boolean isAntiRedstoneEnabled;
    private boolean opBypassEnabled;

    public AntiRedstone(LightOptimizer plugin) {
        this.plugin = plugin;
        this.config = plugin.getAntiRedstoneConfig();
        // The collections exist before the listener is registered, so no handler can see a null
        // set or map.
        this.blockedPlacementItems = new HashSet<>();
        this.blockedFunctionItems = new HashSet<>();
        this.functionalSettings = new HashMap<>();

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        loadSettings();
        loadBlockedMaterials();
    }

    /**
     * Builds six flags that default to false; the piston handlers read the PISTON and
     * STICKY_PISTON entries.
     */
    private Map<Material, Boolean> initializeSettings() {
        Map<Material, Boolean> settings = new HashMap<>();
        settings.put(Material.PISTON, config.getBoolean("functional.pistons.enabled", false));
        settings.put(Material.STICKY_PISTON, config.getBoolean("functional.stickyPistons.enabled", false));
        settings.put(Material.OBSERVER, config.getBoolean("functional.observers.enabled", false));
        settings.put(Material.DISPENSER, config.getBoolean("functional.dispensers.enabled", false));
        settings.put(Material.DROPPER, config.getBoolean("functional.droppers.enabled", false));
        settings.put(Material.HOPPER, config.getBoolean("functional.hoppers.enabled", false));
        return settings;
    }

    /**
     * Clearing first means names removed from the config stop applying after a reload.
     */
    private void loadBlockedMaterials() {
        blockedPlacementItems.clear();
        blockedFunctionItems.clear();

        // Загрузка блоков, которые нельзя ставить/удалять
        blockedPlacementItems.addAll(config.getStringList("blockedPlacement.blocks").stream()
                .map(item -> {
                    try {
                        // Upper-casing lets "redstone_wire" resolve to REDSTONE_WIRE; unknown
                        // names are logged and turned into null, which the filter drops, and
                        // duplicates collapse in the set.
                        return Material.valueOf(item.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid material in blockedPlacement: " + item);
                        return null;
                    }
                })
                .filter(mat -> mat != null)
                .collect(Collectors.toSet()));

        // Загрузка блоков, которые нельзя задействовать
        blockedFunctionItems.addAll(config.getStringList("blockedFunction.blocks").stream()
                .map(item -> {
                    try {
                        return Material.valueOf(item.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid material in blockedFunction: " + item);
                        return null;
                    }
                })
                .filter(mat -> mat != null)
                .collect(Collectors.toSet()));
    }

    private void loadSettings() {
        this.isAntiRedstoneEnabled = config.getBoolean("AntiRedstoneEnabled", false);
        this.opBypassEnabled = config.getBoolean("opbypass", false);
        this.functionalSettings = initializeSettings();
    }

    /**
     * Fetches the config object from the plugin again, then reloads flags before materials, in the
     * same order as the constructor.
     */
    public void reload() {
        this.config = plugin.getAntiRedstoneConfig();
        loadSettings();
        loadBlockedMaterials();
    }

    /**
     * Two routes: operators when opbypass is on, or any player holding the configured node when
     * playerbypass is on; both flags and the node are read from config on each call.
     */
    private boolean canBypass(Player player) {
        return (opBypassEnabled && player.isOp()) ||
                (config.getBoolean("playerbypass", false) &&
                        player.hasPermission(config.getString("bypass-permission", "lightoptimizer.antiredstone.bypass")));
    }

    @EventHandler
    public void onBlockPlaceEvent(BlockPlaceEvent event) {
        if (!isAntiRedstoneEnabled) return;
        Player player = event.getPlayer();
        if (canBypass(player)) return;

        // Only the placement set is consulted here.
        if (blockedPlacementItems.contains(event.getBlock().getType())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockBreakEvent(BlockBreakEvent event) {
        if (!isAntiRedstoneEnabled) return;
        Player player = event.getPlayer();
        if (canBypass(player)) return;

        // Breaking uses the same set as placing.
        if (blockedPlacementItems.contains(event.getBlock().getType())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerInteractEvent(PlayerInteractEvent event) {
        if (!isAntiRedstoneEnabled) return;
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();

        // Clicks on air have no clicked block, so there is nothing to check.
        if (block == null) return;
        if (canBypass(player)) return;

        // Interaction also checks the placement set, not the function set.
        if (blockedPlacementItems.contains(block.getType())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockRedstoneEvent(BlockRedstoneEvent event) {
        if (!isAntiRedstoneEnabled) return;

        if (blockedFunctionItems.contains(event.getBlock().getType())) {
            // Setting the new current to 0 keeps the block unpowered for this change, with no
            // bypass since the event has no player.
            event.setNewCurrent(0);
        }
    }

    @EventHandler
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (!isAntiRedstoneEnabled) return;

        // Only acts when the pistons flag is true; the first listed block found in the set cancels
        // the whole push.
        if (functionalSettings.getOrDefault(Material.PISTON, false)) {
            for (Block block : event.getBlocks()) {
                if (blockedFunctionItems.contains(block.getType())) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (!isAntiRedstoneEnabled) return;

        // Gated by the sticky-piston flag; getBlocks lists the blocks being pulled back.
        if (functionalSettings.getOrDefault(Material.STICKY_PISTON, false)) {
            for (Block block : event.getBlocks()) {
                if (blockedFunctionItems.contains(block.getType())) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }
}
