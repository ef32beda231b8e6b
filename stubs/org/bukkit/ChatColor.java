// Stand-in for the Bukkit/Spigot API: only what LightOptimizer calls, on the in-memory server in standin/.
package org.bukkit;

/** Colour codes; the translation and stripping are handed on to bungeecord-chat's ChatColor. */
public enum ChatColor {
    GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f'), GOLD('6'), GRAY('7'), DARK_GRAY('8'),
    STRIKETHROUGH('m'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return net.md_5.bungee.api.ChatColor.getByChar(code).toString();
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, text);
    }

    public static String stripColor(String text) {
        return net.md_5.bungee.api.ChatColor.stripColor(text);
    }
}
