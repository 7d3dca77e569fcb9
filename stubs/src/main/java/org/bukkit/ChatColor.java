/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'),
    UNDERLINE('n'), ITALIC('o'), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Pattern STRIP_COLOR = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final char code;

    ChatColor(final char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[]{COLOR_CHAR, code});
    }

    /** Turns altColorChar followed by a colour or format code into the section sign form. */
    public static String translateAlternateColorCodes(final char altColorChar, final String textToTranslate) {
        // In this stub a null text fails here with a NullPointerException from toCharArray,
        // whereas Bukkit checks the argument first and throws an IllegalArgumentException.
        final char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) > -1) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(final String input) {
        return input == null ? null : STRIP_COLOR.matcher(input).replaceAll("");
    }
}
