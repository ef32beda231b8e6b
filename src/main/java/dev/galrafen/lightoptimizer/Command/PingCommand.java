/*
 * Tells a player their network latency, coloured by how high it is. onCommand refuses non-players
 * and reads the latency through Utils.getPlayerPing, treating -1 as a failure. Otherwise
 * getPingMessage picks a message template from the plugin's messages configuration, with built-in
 * defaults, and fills in the number.
 */
package dev.galrafen.lightoptimizer.Command;

import dev.galrafen.lightoptimizer.HexColor;
import dev.galrafen.lightoptimizer.LightOptimizer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PingCommand implements CommandExecutor {
    private final LightOptimizer plugin;

    public PingCommand(LightOptimizer plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&cOnly players can use this command!"));
            return true;
        }

        Player player = (Player) sender;
        int ping = Utils.getPlayerPing(player);

        // -1 is the only value this class treats as a failed lookup; any other number, zero
        // included, is shown.
        if (ping == -1) {
            sender.sendMessage(HexColor.translateAlternateColorCodes('&', "&cAn error occurred while retrieving ping."));
        } else {
            // Get the message based on ping value
            String pingMessage = getPingMessage(ping);
            sender.sendMessage(pingMessage);
        }

        return true;
    }

    // Determine the appropriate ping message based on the ping value
    private String getPingMessage(int ping) {
        String message;

        // Each band includes its upper bound: up to 60 ms is green, 61 to 160 yellow, 161 to 300
        // orange, and above 300 red. 200 ms therefore selects pingMessages.orange.
        if (ping <= 60) {
            message = plugin.getMessagesConfig().getString("pingMessages.green", "&aYour ping: %ping%ms");
        } else if (ping <= 160) {
            message = plugin.getMessagesConfig().getString("pingMessages.yellow", "&eYour ping: %ping%ms");
        } else if (ping <= 300) {
            message = plugin.getMessagesConfig().getString("pingMessages.orange", "&6Your ping: %ping%ms");
        } else {
            message = plugin.getMessagesConfig().getString("pingMessages.red", "&cYour ping: %ping%ms");
        }

        // Replace %ping% with the actual ping and translate color codes using HexColor
        return HexColor.translateAlternateColorCodes('&', message.replace("%ping%", String.valueOf(ping)));
    }
}
