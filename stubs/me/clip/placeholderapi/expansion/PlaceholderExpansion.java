// Stand-in for the PlaceholderAPI plug-in: expansions that register() keeps, and setPlaceholders over them.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /**
     * Always true here; the real one also needs getRequiredPlugin's plug-in loaded.
     */
    public boolean canRegister() {
        return true;
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    public boolean register() {
        if (!canRegister()) {
            return false;
        }
        PlaceholderAPI.register(this);
        return true;
    }
}
