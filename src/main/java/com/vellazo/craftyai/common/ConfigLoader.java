/*
 * Loads CraftyAIConfig from a UTF-8 JSON file through one shared pretty-printing Gson, and writes
 * it back the same way. When the file is missing, empty or unreadable, a fresh default object is
 * returned instead. Errors never escape to the caller: each is passed to the caller's logger, and
 * saveConfig reports failure by returning false.
 */
package com.vellazo.craftyai.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

/** Reads and writes {@link CraftyAIConfig} as JSON. */
public final class ConfigLoader {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ConfigLoader() {
    }

    /** Returns the saved config; a missing file is created with the defaults, an unreadable one is left alone. */
    public static CraftyAIConfig loadOrCreateConfig(String dir, String fileName, Consumer<String> logger) {
        File file = new File(dir, fileName);
        // The defaults are returned even when this save fails, because saveConfig only logs and
        // returns false.
        if (!file.exists()) {
            CraftyAIConfig defaults = new CraftyAIConfig();
            saveConfig(dir, fileName, defaults, logger);
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            CraftyAIConfig config = GSON.fromJson(reader, CraftyAIConfig.class);
            // Gson returns null for a file with no JSON in it, so that case gets its own message
            // instead of an exception.
            if (config != null) return config;
            logger.accept("CraftyAI config " + file + " is empty; using defaults.");
        } catch (Exception invalid) {
            logger.accept("Could not read CraftyAI config " + file + ": " + invalid.getMessage() + "; using defaults.");
        }
        // Nothing is written on these paths, so a damaged file stays as it was until something
        // saves over it.
        return new CraftyAIConfig();
    }

    public static boolean saveConfig(String dir, String fileName, CraftyAIConfig config, Consumer<String> logger) {
        File file = new File(dir, fileName);
        try {
            // Resolving the absolute path first gives a bare name such as "config.json" a parent
            // folder, since getParentFile on the relative path returns null.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
            return true;
        } catch (Exception failure) {
            logger.accept("Could not save CraftyAI config " + file + ": " + failure.getMessage());
            return false;
        }
    }
}
