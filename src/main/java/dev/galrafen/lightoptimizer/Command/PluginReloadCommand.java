/*
 * Runs the plug-in's full reload for whoever sends the command, then tells the sender in green.
 * The label and arguments are ignored, and returning true keeps Bukkit from answering with the
 * command's usage text.
 */
package dev.galrafen.lightoptimizer.Command;

import dev.galrafen.lightoptimizer.HexColor;
import dev.galrafen.lightoptimizer.LightOptimizer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Reads the configuration files again and hands them to the running components.
 */
public class PluginReloadCommand implements CommandExecutor {
    private final LightOptimizer plugin;

    public PluginReloadCommand(LightOptimizer plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        plugin.reloadPlugin();
        sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&aLightOptimizer configuration reloaded."));
        return true;
    }
}
