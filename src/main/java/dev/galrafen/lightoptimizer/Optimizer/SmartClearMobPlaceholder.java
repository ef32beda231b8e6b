/*
 * Registers a PlaceholderAPI expansion under the smartclearmob prefix that exposes the
 * SmartClearMob clear interval as formatted text.
 */
package dev.galrafen.lightoptimizer.Optimizer;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class SmartClearMobPlaceholder extends PlaceholderExpansion {

    private final SmartClearMob smartClearMob;

    public SmartClearMobPlaceholder(SmartClearMob smartClearMob) {
        this.smartClearMob = smartClearMob;
    }

    @Override
    public String getIdentifier() {
        return "smartclearmob";
    }

    @Override
    public String getAuthor() {
        return "LightOptimizer";
    }

    @Override
    public String getVersion() {
        return "3.0";
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        // Matches the part after the prefix, ignoring case, as in %smartclearmob_clear_interval%.
        if (identifier.equalsIgnoreCase("clear_interval")) {
            return smartClearMob.formatTime(smartClearMob.getIntervalSeconds());
        }
        // Null marks any other identifier as unknown to PlaceholderAPI.
        return null;
    }
}
