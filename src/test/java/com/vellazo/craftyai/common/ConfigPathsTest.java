/*
 * Tests for loading and saving the client config file and for the vision-scan rules that
 * ScanPolicy reads from it.
 */
package com.vellazo.craftyai.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPathsTest {
    @TempDir
    Path dir;

    @Test
    void savesAndLoadsTheClientConfig() {
        // The config directory is static, so each test sets it first. Loading with a null logger
        // creates the file with default values.
        ConfigPaths.setConfigDir(dir.resolve("config").toString());
        CraftyAIConfig config = ConfigPaths.load(null);
        assertTrue(Files.isRegularFile(dir.resolve("config/craftyai.json")));
        assertEquals(ScanPolicy.DEFAULT_COOLDOWN_SECONDS, ScanPolicy.cooldownSeconds(config));
        config.vision_cooldown = 999;
        config.vision_activation_item = "SPYGLASS";
        assertTrue(ConfigPaths.save(config, null));

        CraftyAIConfig loaded = ConfigPaths.load(null);
        // The saved cooldown of 999 seconds comes back capped: 300,000 ms is 300 seconds.
        assertEquals(300_000L, ScanPolicy.cooldownMs(loaded));
        // With SPYGLASS as the activation item, scanning is blocked while the item check is false.
        // The reason becomes null once it is true.
        assertFalse(ScanPolicy.canTrigger(loaded, false, () -> false));
        assertEquals("Hold a spyglass to use the vision scanner.", ScanPolicy.blockedReason(loaded, false, () -> false));
        assertNull(ScanPolicy.blockedReason(loaded, false, () -> true));
        // With shift scanning enabled, holding the item is not enough. When the second argument is
        // false, the reason asks the player to sneak.
        loaded.vision_shift_scan_enabled = true;
        assertFalse(ScanPolicy.canTrigger(loaded, true, () -> false));
        assertEquals("Sneak to use the vision scanner on this server.", ScanPolicy.blockedReason(loaded, false, () -> true));
        loaded.allow_block_scanning = false;
        // Turning off block scanning blocks the client scan even when the second argument is true.
        assertFalse(ScanPolicy.clientScanAllowed(loaded, true));
    }

    @Test
    void leavesABrokenFileAloneAndUsesTheDefaults() throws Exception {
        // A truncated JSON file: loading must fall back to defaults, log once and leave the file's
        // bytes unchanged.
        Files.write(dir.resolve("craftyai.json"), "{\"vision_cooldown\": ".getBytes(StandardCharsets.UTF_8));
        ConfigPaths.setConfigDir(dir.toString());
        List<String> log = new ArrayList<>();
        CraftyAIConfig config = ConfigPaths.load(log::add);
        assertEquals(ScanPolicy.DEFAULT_ACTIVATION_ITEM, ScanPolicy.activationItem(config));
        assertEquals(1, log.size());
        assertEquals("{\"vision_cooldown\": ", new String(Files.readAllBytes(dir.resolve("craftyai.json")), StandardCharsets.UTF_8));

        // The config directory now points at a regular file, so saving fails, returns false and
        // logs a second line.
        ConfigPaths.setConfigDir(dir.resolve("craftyai.json").toString());
        assertFalse(ConfigPaths.save(config, log::add));
        assertEquals(2, log.size());
    }
}
