/* Stand-in for the Bukkit API, which no registry here serves: only the members CraftyAI calls. */
package org.bukkit;

public enum ChatColor {
    /**
     * Has no colour constants, unlike Bukkit's ChatColor.
     */
    ;

    public static final char COLOR_CHAR = '\u00A7';

    /** Turns each altColorChar followed by a colour or format code into the server's colour code. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
