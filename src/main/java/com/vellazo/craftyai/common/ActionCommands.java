/*
 * Maps an action string to a vanilla command line. A fixed set of names, trimmed and compared
 * case-insensitively, returns canned commands. Any other text is lower-cased and must fully match
 * the give, effect, enchant, tp or chat-locate pattern, and the captured groups are copied into
 * the command. Null is treated as empty, and any text that matches nothing throws
 * IllegalArgumentException. The commands target @s, so the caller has to run them as the player,
 * as ActionHandler does.
 */
package com.vellazo.craftyai.common;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns a scheduled game action into the vanilla command line, run as the player, that carries it out. */
public final class ActionCommands {
    /**
     * A bare lower-case name: the command adds the minecraft: namespace, and an id that already
     * has a colon cannot match.
     */
    private static final String ID = "([a-z0-9_]{1,64})";
    private static final String NUMBER = "(-?[0-9]{1,8}(?:\\.[0-9]{1,3})?)";
    private static final Pattern GIVE = Pattern.compile("give:" + ID + ":([0-9]{1,2})");
    private static final Pattern EFFECT = Pattern.compile("effect:" + ID + ":([0-9]{1,7})");
    private static final Pattern ENCHANT = Pattern.compile("enchant:" + ID + ":([0-9]{1,3})");
    private static final Pattern TP = Pattern.compile("tp:" + NUMBER + ":" + NUMBER + ":" + NUMBER);
    /**
     * The target may carry a "#" tag prefix and a namespace, so "chat:locate structure
     * minecraft:village_plains" gives "locate structure minecraft:village_plains".
     */
    private static final Pattern LOCATE = Pattern.compile(
            "chat:locate (structure|biome|poi) (#?[a-z0-9_.-]{1,64}(?::[a-z0-9_./-]{1,128})?)");

    private ActionCommands() {
    }

    public static String command(String action) {
        String value = action == null ? "" : action.trim();
        switch (value.toUpperCase(Locale.ROOT)) {
            case "TIME_DAY": return "time set day";
            case "TIME_NIGHT": return "time set night";
            case "WEATHER_CLEAR": return "weather clear";
            case "WEATHER_RAIN": return "weather rain";
            case "WEATHER_THUNDER": return "weather thunder";
            case "HEAL": return "effect give @s minecraft:instant_health 1 4";
            case "FEED": return "effect give @s minecraft:saturation 1 20";
            case "KILL_MOBS": return "kill @e[type=!minecraft:player,distance=..32]";
            case "GAMEMODE_CREATIVE": return "gamemode creative @s";
            case "GAMEMODE_SURVIVAL": return "gamemode survival @s";
            case "GAMEMODE_SPECTATOR": return "gamemode spectator @s";
            default: break;
        }
        // Lower-casing lets "GIVE:Bread:3" match and become "give @s minecraft:bread 3".
        String rest = value.toLowerCase(Locale.ROOT);
        Matcher give = GIVE.matcher(rest);
        // The pattern caps the digit count and inRange caps the value, so "give:bread:0" or
        // "give:bread:65" fails here, matches no later pattern, and ends in the exception.
        if (give.matches() && inRange(give.group(2), 1, 64)) {
            return "give @s minecraft:" + give.group(1) + " " + Integer.parseInt(give.group(2));
        }
        Matcher effect = EFFECT.matcher(rest);
        if (effect.matches() && inRange(effect.group(2), 1, 1_000_000)) {
            return "effect give @s minecraft:" + effect.group(1) + " " + Integer.parseInt(effect.group(2));
        }
        Matcher enchant = ENCHANT.matcher(rest);
        if (enchant.matches() && inRange(enchant.group(2), 1, 255)) {
            return "enchant @s minecraft:" + enchant.group(1) + " " + Integer.parseInt(enchant.group(2));
        }
        Matcher tp = TP.matcher(rest);
        if (tp.matches()) return "tp @s " + tp.group(1) + " " + tp.group(2) + " " + tp.group(3);
        Matcher locate = LOCATE.matcher(rest);
        if (locate.matches()) return "locate " + locate.group(1) + " " + locate.group(2);
        throw new IllegalArgumentException("Unsupported scheduled action.");
    }

    /**
     * The count groups hold at most seven digits, so parseInt cannot overflow.
     */
    private static boolean inRange(String number, int min, int max) {
        int value = Integer.parseInt(number);
        return value >= min && value <= max;
    }
}
