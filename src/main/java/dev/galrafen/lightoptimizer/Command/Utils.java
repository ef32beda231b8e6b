package dev.galrafen.lightoptimizer.Command;

import org.bukkit.entity.Player;

public class Utils {

    /**
     * Returns the player's ping, or -1 when the method or field is missing or a null is hit.
     */
    public static int getPlayerPing(Player player) {
        try {
            // For Spigot and Bukkit API
            return player.getPing(); // Return the ping if successful
        } catch (NoSuchMethodError | NoSuchFieldError | NullPointerException e) {
            e.printStackTrace();
        }
        return -1; // Return -1 if unable to fetch ping (invalid player, API error, etc.)
    }
}
