/*
 * Handles /lightoptimizer by choosing an action from its first argument, compared
 * case-insensitively, and either running it here or handing it to another command class. The
 * clearing and memory actions get their worker objects from the plugin and send an error line when
 * the plugin returns null. Result texts come from plugin.getMessage and go through colour-code
 * translation with '&'. chunkmobs and chunkinfo receive only the arguments after the subcommand,
 * while reload, ping and serverstatus receive the full array. One instance field keeps the
 * confirmation state for clearing all mobs between calls.
 */
package dev.galrafen.lightoptimizer.Command;

import dev.galrafen.lightoptimizer.HexColor;
import dev.galrafen.lightoptimizer.LightOptimizer;
import dev.galrafen.lightoptimizer.Optimizer.MemoryOptimizer;
import dev.galrafen.lightoptimizer.Optimizer.SmartClearItem;
import dev.galrafen.lightoptimizer.Optimizer.SmartClearMob;

import java.util.Arrays;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class LightOptimizerCommand implements CommandExecutor {

    private final LightOptimizer plugin;
    /**
     * The flag lives on this executor object, not per sender. One smartclearmoball call by any
     * sender arms it, and the next call by any sender performs the clear.
     */
    private boolean confirmClearAllMobs = false; // Flag for double-check before clearing all mobs

    public LightOptimizerCommand(LightOptimizer plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no subcommand only the usage line is shown, and returning true keeps the server
        // from printing its own usage text.
        if (args.length == 0) {
            // Display usage if no subcommand is provided
            sender.sendMessage(HexColor.translateAlternateColorCodes('&',
                    "&cUsage: &e/lightoptimizer <help|smartclearitem|smartclearmob|smartclearmoball|chunkmobs|free|reload|chunkinfo|discord|ping|serverstatus>"));
            return true;
        }

        // Lower-casing makes "ChunkMobs" and "chunkmobs" the same case; anything unmatched falls
        // to default.
        switch (args[0].toLowerCase()) {
            // This help text is written inline here and lists more subcommands than HelpCommand
            // does.
            case "help":
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&aAvailable commands:"));
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&e/lightoptimizer help &7- Display help message."));
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&e/lightoptimizer smartclearitem &7- Smart clear items."));
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&e/lightoptimizer smartclearmob &7- Smart clear mobs."));
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&e/lightoptimizer smartclearmoball &7- Clear all mobs immediately."));
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&e/lightoptimizer chunkmobs &7- Display mob counts per chunk."));
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&e/lightoptimizer chunkinfo &7- Display chunk information."));
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&e/lightoptimizer free &7- Free up memory."));
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&e/lightoptimizer reload &7- Reload all configurations."));
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&e/lightoptimizer discord &7- Join the Discord server."));
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&e/lightoptimizer ping &7- Check your ping."));
                sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&e/lightoptimizer serverstatus &7- Display server status."));
                break;

            case "smartclearitem":
                SmartClearItem smartClearItem = plugin.getSmartClearItem();
                // A null from the plugin getter means the feature has not been set up, so the
                // sender gets a fixed error line in place of the configured message; the mob and
                // memory cases follow the same pattern.
                if (smartClearItem != null) {
                    smartClearItem.clearItemsSync(); // Run smart clear items
                    sender.sendMessage(HexColor.translateAlternateColorCodes('&',
                            plugin.getMessage("smartClearItemMessage")));
                } else {
                    sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&cSmartClearItem is not initialized."));
                }
                break;

            case "smartclearmob":
                SmartClearMob smartClearMob = plugin.getSmartClearMob();
                if (smartClearMob != null) {
                    smartClearMob.clearMobsSync(); // Run smart clear mobs
                    sender.sendMessage(HexColor.translateAlternateColorCodes('&',
                            plugin.getMessage("smartClearMobMessage")));
                } else {
                    sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&cSmartClearMob is not initialized."));
                }
                break;

            case "smartclearmoball":
                // The first call only sends the confirmation prompt and arms the flag; the clear
                // happens on the following call.
                if (!confirmClearAllMobs) {
                    sender.sendMessage(HexColor.translateAlternateColorCodes('&',
                            plugin.getMessage("confirmClearAllMobsMessage")));
                    confirmClearAllMobs = true; // Set confirmation flag
                } else {
                    SmartClearMob smartClearMobAll = plugin.getSmartClearMob();
                    if (smartClearMobAll != null) {
                        smartClearMobAll.clearAllMobs(); // Clear all mobs
                        sender.sendMessage(HexColor.translateAlternateColorCodes('&',
                                plugin.getMessage("allMobsClearedMessage")));
                        // The flag is reset only after a successful clear; if getSmartClearMob
                        // returns null it stays armed, so the next call tries the clear again.
                        confirmClearAllMobs = false; // Reset confirmation
                    } else {
                        sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&cSmartClearMob is not initialized."));
                    }
                }
                break;

            case "chunkmobs":
                // copyOfRange drops the subcommand word, so "/lightoptimizer chunkmobs 2" passes
                // ["2"] and the page parser reads "2"; with no extra word it passes an empty
                // array. A new command object is created on every call.
                new ChunkMobsCommand(plugin).onCommand(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
                break;

            case "chunkinfo":
                new ChunkInfoCommand(plugin).onCommand(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
                break;

            case "free":
                MemoryOptimizer memoryOptimizer = plugin.getMemoryOptimizer();
                if (memoryOptimizer != null) {
                    memoryOptimizer.freeUpMemory(); // Free memory
                    sender.sendMessage(HexColor.translateAlternateColorCodes('&',
                            plugin.getMessage("memoryFreedMessage")));
                } else {
                    sender.sendMessage(HexColor.translateAlternateColorCodes('&',
                            "&cMemoryOptimizer is not initialized."));
                }
                break;

            // Unlike chunkmobs, the argument array is passed unchanged, so the receiving class
            // sees "reload" at index 0.
            case "reload":
                // Use the separate PluginReloadCommand class for reload functionality
                new PluginReloadCommand(plugin).onCommand(sender, command, label, args); // Pass the arguments
                break;

            case "discord":
                // Display a clickable Discord link
                TextComponent message = new TextComponent(HexColor.translateAlternateColorCodes('&', "&bJoin the Discord - "));
                TextComponent link = new TextComponent(HexColor.translateAlternateColorCodes('&', "&aClick to join"));
                // The message is sent as a component through the spigot sender so the clickable
                // link reaches the player.
                link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://chat.example/invite"));
                message.addExtra(link);
                sender.spigot().sendMessage(message);
                break;

            // Like reload, ping and serverstatus receive the full array with the subcommand word
            // at index 0.
            case "ping":
                // Use the PingCommand class for ping functionality
                new PingCommand(plugin).onCommand(sender, command, label, args); // Pass the arguments
                break;

            case "serverstatus":
                // Use the ServerStatusCommand class for server status functionality
                new ServerStatusCommand(plugin).onCommand(sender, command, label, args); // Pass the arguments
                break;

            default:
                sender.sendMessage(HexColor.translateAlternateColorCodes('&',
                        plugin.getMessage("unknownCommandMessage")));
                break;
        }
        // Every branch returns true, so the server's usage text never appears.
        return true;
    }
}
