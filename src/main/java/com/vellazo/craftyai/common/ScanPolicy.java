/*
 * Computes vision-scanning permissions and settings from a CraftyAIConfig through stateless static
 * helpers. A null config means scanning is off, with a 5-second cooldown, item right-click
 * activation and COMPASS as the item. canTrigger and blockedReason apply the same three checks in
 * the same order, scanning enabled, sneak and held item. So blockedReason returns null exactly
 * when canTrigger returns true, and each reason matches the first check that fails.
 */
package com.vellazo.craftyai.common;

import java.util.function.BooleanSupplier;

public final class ScanPolicy {
    public static final int DEFAULT_COOLDOWN_SECONDS = 5;
    public static final int MAX_COOLDOWN_SECONDS = 300;
    public static final String DEFAULT_ACTIVATION_ITEM = "COMPASS";
    public static final String ACTIVATION_ITEM_RIGHT_CLICK = "item_right_click";

    private ScanPolicy() {
    }

    public static boolean scanningAllowed(CraftyAIConfig config) {
        return config != null && config.allow_block_scanning;
    }

    /** Client-side scans are only allowed when the client runs an integrated server and scanning is enabled. */
    public static boolean clientScanAllowed(CraftyAIConfig config, boolean clientStartedIntegratedServer) {
        return clientStartedIntegratedServer && scanningAllowed(config);
    }

    public static String clientScanDeniedMessage(CraftyAIConfig config, boolean clientStartedIntegratedServer) {
        // Outside an integrated server, the multiplayer hint is returned whatever the config says.
        return clientStartedIntegratedServer ? deniedMessage(config) : "Use the server's /crafty scan command for vision scanning in multiplayer.";
    }

    public static String deniedMessage(CraftyAIConfig config) {
        return "Vision scanning is disabled by this server.";
    }

    public static int cooldownSeconds(CraftyAIConfig config) {
        if (config == null) return DEFAULT_COOLDOWN_SECONDS;
        // Clamps the configured value into 0 to 300: -3 becomes 0, 900 becomes 300 and 5 stays 5.
        return Math.max(0, Math.min(MAX_COOLDOWN_SECONDS, config.vision_cooldown));
    }

    public static long cooldownMs(CraftyAIConfig config) {
        // Multiplying by 1000L yields a long, so 5 seconds gives 5000 ms.
        return cooldownSeconds(config) * 1000L;
    }

    public static boolean requiresSneak(CraftyAIConfig config) {
        return config != null && config.vision_shift_scan_enabled;
    }

    public static String activationMode(CraftyAIConfig config) {
        // A missing or blank setting falls back to item right-click mode; otherwise the value is
        // trimmed but kept in its original case.
        if (config == null || config.vision_activation == null || config.vision_activation.trim().isEmpty()) return ACTIVATION_ITEM_RIGHT_CLICK;
        return config.vision_activation.trim();
    }

    public static String activationItem(CraftyAIConfig config) {
        if (config == null || config.vision_activation_item == null || config.vision_activation_item.trim().isEmpty()) return DEFAULT_ACTIVATION_ITEM;
        return config.vision_activation_item.trim();
    }

    public static boolean requiresActivationItem(CraftyAIConfig config) {
        // Any mode other than item_right_click, compared ignoring case, means no item is required.
        return ACTIVATION_ITEM_RIGHT_CLICK.equalsIgnoreCase(activationMode(config));
    }

    public static boolean canTrigger(CraftyAIConfig config, boolean sneaking, BooleanSupplier holdingActivationItem) {
        if (!scanningAllowed(config)) return false;
        if (requiresSneak(config) && !sneaking) return false;
        // The supplier is only invoked when an item is required, and a null supplier counts as not
        // holding it.
        if (requiresActivationItem(config)) return holdingActivationItem != null && holdingActivationItem.getAsBoolean();
        return true;
    }

    public static String blockedReason(CraftyAIConfig config, boolean sneaking, BooleanSupplier holdingActivationItem) {
        if (!scanningAllowed(config)) return deniedMessage(config);
        if (requiresSneak(config) && !sneaking) return "Sneak to use the vision scanner on this server.";
        if (requiresActivationItem(config) && (holdingActivationItem == null || !holdingActivationItem.getAsBoolean())) {
            // Turns the item id into readable text: COMPASS gives "Hold a compass…" and
            // RECOVERY_COMPASS gives "recovery compass".
            String item = activationItem(config).toLowerCase().replace('_', ' ');
            return "Hold a " + item + " to use the vision scanner.";
        }
        return null;
    }
}
