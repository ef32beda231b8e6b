/*
 * Sends any command sender a fixed, colour-coded list of four LightOptimizer subcommands and what
 * each does, between a gold header and footer line. It is a plain class with one execute method,
 * not a command executor, so a caller must create it and pass in the sender.
 */
package dev.galrafen.lightoptimizer.Command;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class HelpCommand {

    // Method to display the help message
    public void execute(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "======== " + ChatColor.YELLOW + "LightOptimizer Commands" + ChatColor.GOLD + " ========");
        sender.sendMessage(ChatColor.AQUA + "/lightoptimizer reload" + ChatColor.WHITE + " - " + ChatColor.GRAY + "Reload the plugin configuration.");
        sender.sendMessage(ChatColor.AQUA + "/lightoptimizer help" + ChatColor.WHITE + " - " + ChatColor.GRAY + "Show this help message.");
        sender.sendMessage(ChatColor.AQUA + "/lightoptimizer smartclearitem" + ChatColor.WHITE + " - " + ChatColor.GRAY + "Clear items in the world.");
        sender.sendMessage(ChatColor.AQUA + "/lightoptimizer smartclearmob" + ChatColor.WHITE + " - " + ChatColor.GRAY + "Clear mobs in the world.");
        sender.sendMessage(ChatColor.GOLD + "=====================================");
    }
}
