package com.vellazo.craftyai.common;

import java.util.Locale;

/** Risk, permission and readable name of a game action that CraftyAI may run for a player. */
public final class AgenticActions {

    public enum Risk {SAFE, DESTRUCTIVE}

    private AgenticActions() {
    }

    public static Risk riskFor(String action) {
        return "KILL".equals(part(action, 0)) ? Risk.DESTRUCTIVE : Risk.SAFE;
    }

    /** The permission node, declared in plugin.yml, a player needs for this action. */
    public static String permissionFor(String action) {
        return "crafty.action." + part(action, 0).toLowerCase(Locale.ROOT);
    }

    public static String description(String action) {
        String first = part(action, 1);
        switch (part(action, 0)) {
            case "TIME": return "Set time to " + first.toLowerCase(Locale.ROOT);
            case "WEATHER": return "Set " + first.toLowerCase(Locale.ROOT) + " weather";
            case "HEAL": return "Heal";
            case "FEED": return "Feed";
            case "KILL": return "Kill nearby mobs";
            case "GAMEMODE": return "Switch to " + first.toLowerCase(Locale.ROOT) + " mode";
            case "GIVE": return "Give " + part(action, 2) + " " + first;
            case "EFFECT": return "Apply " + first + " for " + part(action, 2) + "s";
            case "ENCHANT": return "Enchant with " + first + " " + part(action, 2);
            case "TP": return "Teleport to " + first + " " + part(action, 2) + " " + part(action, 3);
            case "SCAN_BLOCKS": return "Scan blocks within " + first;
            case "CHAT": return first.isEmpty() ? "Chat" : first.substring(0, 1).toUpperCase(Locale.ROOT) + first.substring(1);
            default: return "Run " + (action == null ? "action" : action.trim());
        }
    }

    /**
     * Part 0 is the upper-case kind and the rest its arguments: TIME and DAY for TIME_DAY,
     * GIVE, bread and 3 for GIVE:bread:3, CHAT and the whole text after it for a chat action.
     */
    private static String part(String action, int index) {
        String value = action == null ? "" : action.trim();
        String[] parts = value.indexOf(':') < 0 ? value.split("_", 2)
                : value.split(":", value.toUpperCase(Locale.ROOT).startsWith("CHAT:") ? 2 : -1);
        String part = index < parts.length ? parts[index] : "";
        return index == 0 ? part.toUpperCase(Locale.ROOT) : part;
    }
}
