// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    BOLD('l');

    public static final char COLOR_CHAR = '\u00A7';
    /**
     * Unlike Bukkit, this pattern and translateAlternateColorCodes both leave out the x hex-colour
     * code, so it is left untouched.
     */
    private static final Pattern STRIP = Pattern.compile(COLOR_CHAR + "[0-9A-FK-ORa-fk-or]");
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP.matcher(input).replaceAll("");
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] b = textToTranslate.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
