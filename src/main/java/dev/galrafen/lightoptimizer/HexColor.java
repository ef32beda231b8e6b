/*
 * Works in two passes: hex codes after the alternate character become ChatColor.of's section-sign
 * form, then legacy codes are translated, so "&#FF8800Odd &cnope" ends as "§x§F§F§8§8§0§0Odd
 * §cnope".
 */
package dev.galrafen.lightoptimizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

/**
 * Translates hex colours written as &#RRGGBB, then the usual & colour codes.
 */
public class HexColor {

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // Pattern.quote keeps an alternate character that is special in regex, such as '$',
        // literal.
        Matcher matcher = Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "#([A-Fa-f0-9]{6})").matcher(text);
        StringBuilder translated = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(translated, ChatColor.of("#" + matcher.group(1)).toString());
        }
        matcher.appendTail(translated);
        return ChatColor.translateAlternateColorCodes(altColorChar, translated.toString());
    }
}
