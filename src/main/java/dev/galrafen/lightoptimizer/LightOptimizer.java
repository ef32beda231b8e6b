/*
 * Acts as the plug-in's startup, reload and shutdown hub. Configuration is read into getConfig and
 * the four extra FileConfiguration fields before any component is built, because the constructors
 * receive those objects. reloadPlugin replaces the config objects and pushes the main config into
 * the components that accept one, and onDisable stops the long-running ones. The chunk-load
 * handler passes every newly loaded chunk to the unused-chunk cleaner. Optional integrations can
 * leave fpsHelper null, and both reload and disable check for that before using it.
 */
package dev.galrafen.lightoptimizer;

import dev.galrafen.lightoptimizer.Chunk.UnusedChunkCleaner;
import dev.galrafen.lightoptimizer.Command.LightOptimizerCommand;
import dev.galrafen.lightoptimizer.Command.StatusCommand;
import dev.galrafen.lightoptimizer.CustomMobAI.CustomMobAI;
import dev.galrafen.lightoptimizer.Entity.EntityCulling;
import dev.galrafen.lightoptimizer.Optimizer.BadPacketControl;
import dev.galrafen.lightoptimizer.Optimizer.CPUOptimizer;
import dev.galrafen.lightoptimizer.Optimizer.FpsHelper;
import dev.galrafen.lightoptimizer.Optimizer.LightUpdateOptimizer;
import dev.galrafen.lightoptimizer.Optimizer.MSPTOptimizer;
import dev.galrafen.lightoptimizer.Optimizer.MemoryOptimizer;
import dev.galrafen.lightoptimizer.Optimizer.MobOptimizer;
import dev.galrafen.lightoptimizer.Optimizer.ServerHelper;
import dev.galrafen.lightoptimizer.Optimizer.SmartClearItem;
import dev.galrafen.lightoptimizer.Optimizer.SmartClearMob;
import dev.galrafen.lightoptimizer.Optimizer.SmartClearMobPlaceholder;
import dev.galrafen.lightoptimizer.Optimizer.TPSOptimizer;
import dev.galrafen.lightoptimizer.Redstone.AntiRedstone;
import dev.galrafen.lightoptimizer.Redstone.RedstoneOptimizer;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the configuration files, then creates and starts every component; ProtocolLib, PlaceholderAPI
 * and spark are used only where the server has them.
 */
public class LightOptimizer extends JavaPlugin implements Listener {

    /**
     * loadConfigFiles puts new objects in these fields on every call. A component that keeps the
     * object it got in its constructor therefore goes on seeing pre-reload values, while the
     * getters return the newest. customMobAIConfig has no getter and reaches only CustomMobAI's
     * constructor.
     */
    private FileConfiguration messagesConfig;
    private FileConfiguration settingsConfig;
    private FileConfiguration antiRedstoneConfig;
    private FileConfiguration customMobAIConfig;

    /**
     * Each component kept in a field is used later by reloadPlugin, onDisable, onChunkLoad or a
     * getter. ServerHelper, LightUpdateOptimizer and RedstoneOptimizer are built in onEnable and
     * are not referenced again here.
     */
    private SmartClearItem smartClearItem;
    private SmartClearMob smartClearMob;
    private MemoryOptimizer memoryOptimizer;
    private CPUOptimizer cpuOptimizer;
    private MobOptimizer mobOptimizer;
    private TPSOptimizer tpsOptimizer;
    private UnusedChunkCleaner unusedChunkCleaner;
    private MSPTOptimizer msptOptimizer;
    private EntityCulling entityCulling;
    private AntiRedstone antiRedstone;
    private BadPacketControl badPacketControl;
    private CustomMobAI customMobAI;
    /**
     * Null unless ProtocolLib was found during onEnable.
     */
    private FpsHelper fpsHelper;

    @Override
    public void onEnable() {
        // Must come first, because the constructors below receive config, messagesConfig and
        // customMobAIConfig, which stay unset until this has run.
        loadConfigFiles();
        FileConfiguration config = getConfig();

        smartClearItem = new SmartClearItem(this);
        smartClearMob = new SmartClearMob(this);
        memoryOptimizer = new MemoryOptimizer(this, config);
        memoryOptimizer.startMemoryOptimizationTask();
        cpuOptimizer = new CPUOptimizer(this, config);
        cpuOptimizer.startCPUOptimizationTask();
        mobOptimizer = new MobOptimizer(this, config);
        mobOptimizer.startMobOptimizationTask();
        tpsOptimizer = new TPSOptimizer(this);
        unusedChunkCleaner = new UnusedChunkCleaner(this, config);
        unusedChunkCleaner.startUnusedChunkCleanupTask();
        // Takes the components made above, so it has to be built after them; otherwise it would
        // receive null fields.
        new ServerHelper(this, memoryOptimizer, cpuOptimizer, smartClearItem, mobOptimizer, unusedChunkCleaner, tpsOptimizer).startHelperTask();
        msptOptimizer = new MSPTOptimizer(this, config);
        new LightUpdateOptimizer(this);
        entityCulling = new EntityCulling(this);
        antiRedstone = new AntiRedstone(this);
        new RedstoneOptimizer(this, config, messagesConfig).startRedstoneOptimizationTask();
        // Built even without ProtocolLib, and onDisable calls stopListening on it either way, so
        // this field is set once onEnable completes. Only its onEnable waits for ProtocolLib.
        badPacketControl = new BadPacketControl(this);
        customMobAI = new CustomMobAI(this, config, customMobAIConfig);
        customMobAI.initialize();
        customMobAI.startCustomMobAITask();

        // getPlugin looks a plug-in up by name and returns null when none of that name is loaded,
        // so each optional integration is simply skipped.
        if (getServer().getPluginManager().getPlugin("ProtocolLib") != null) {
            fpsHelper = new FpsHelper(this, config);
            fpsHelper.startTask();
            badPacketControl.onEnable();
        }
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Exposes smartClearMob through placeholders such as %smartclearmob_clear_interval%.
            new SmartClearMobPlaceholder(smartClearMob).register();
        }

        // Registered once unusedChunkCleaner exists, since onChunkLoad hands every loaded chunk to
        // it.
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("lightoptimizer").setExecutor(new LightOptimizerCommand(this));
        if (getServer().getPluginManager().getPlugin("spark") != null) {
            getCommand("status").setExecutor(new StatusCommand(this));
        }
    }

    @Override
    public void onDisable() {
        // Precondition: onEnable ran to the end, since these fields are set only there. fpsHelper
        // is the one field allowed to be null.
        unusedChunkCleaner.shutdown();
        if (fpsHelper != null) {
            fpsHelper.stopListening();
        }
        tpsOptimizer.stop();
        customMobAI.stopCustomMobAITask();
        badPacketControl.stopListening();
    }

    /**
     * Saves each configuration file that the data folder lacks, then reads them all.
     */
    private void loadConfigFiles() {
        // saveDefaultConfig writes config.yml only when it is missing, and reloadConfig then
        // rereads it from disk, so edits made while the server runs take effect on reload.
        saveDefaultConfig();
        reloadConfig();
        messagesConfig = loadConfigFile("messages.yml");
        settingsConfig = loadConfigFile("settings.yml");
        antiRedstoneConfig = loadConfigFile("antiredstone.yml");
        customMobAIConfig = loadConfigFile("custommobai.yml");
    }

    private FileConfiguration loadConfigFile(String name) {
        File file = new File(getDataFolder(), name);
        if (!file.exists()) {
            // Copies the bundled resource of the same name. Together with the existence check,
            // this means an edited file is never overwritten.
            saveResource(name, false);
        }
        // If the file cannot be read or parsed, loadConfiguration logs the problem and returns an
        // empty configuration instead of throwing, so lookups fall back to their defaults.
        return YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Reads the configuration files again and hands the new values to the components that can take
     * them.
     */
    public void reloadPlugin() {
        loadConfigFiles();
        FileConfiguration config = getConfig();
        // Only the main config.yml is pushed to these components. antiRedstone and entityCulling
        // are told to reload with no argument, while TPSOptimizer, UnusedChunkCleaner,
        // CustomMobAI, BadPacketControl and the components not kept in fields get no reload call.
        smartClearItem.reloadConfig(config);
        smartClearMob.reloadConfig(config);
        memoryOptimizer.reloadConfig(config);
        mobOptimizer.reloadConfig(config);
        msptOptimizer.reloadConfig(config);
        cpuOptimizer.reloadConfig(config);
        if (fpsHelper != null) {
            fpsHelper.reloadConfig(config);
        }
        antiRedstone.reload();
        entityCulling.reload();
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        unusedChunkCleaner.updateChunkAccessTime(event.getChunk());
    }

    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    public FileConfiguration getSettingsConfig() {
        return settingsConfig;
    }

    public FileConfiguration getAntiRedstoneConfig() {
        return antiRedstoneConfig;
    }

    public SmartClearItem getSmartClearItem() {
        return smartClearItem;
    }

    public SmartClearMob getSmartClearMob() {
        return smartClearMob;
    }

    public MemoryOptimizer getMemoryOptimizer() {
        return memoryOptimizer;
    }

    /**
     * The text of a key in messages.yml, or the key itself where the file lacks it.
     */
    public String getMessage(String key) {
        // Returns the text as written in the file, with & and hex codes still untranslated.
        return messagesConfig.getString(key, key);
    }
}
