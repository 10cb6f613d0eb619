package com.vellazo.craftyai.common;

import java.util.function.Consumer;

/**
 * Holds the config directory used to load and save the config file. Defaults to
 * {@code config}; {@link #setConfigDir(String)} redirects it.
 */
public final class ConfigPaths {

    public static final String CONFIG_FILE_NAME = "craftyai.json";

    private static final String FALLBACK_DIR = "config";

    /**
     * Volatile so that a directory set on one thread is seen by later loads and saves on other
     * threads.
     */
    private static volatile String configDir = FALLBACK_DIR;

    private ConfigPaths() {
    }

    /** Sets the config directory path; null or blank values are ignored. */
    public static void setConfigDir(String dir) {
        // Blank values leave the current directory in place; accepted values are trimmed.
        if (dir == null || dir.trim().isEmpty()) return;
        configDir = dir.trim();
    }

    public static String configDir() {
        return configDir;
    }

    public static CraftyAIConfig load(Consumer<String> logger) {
        // A null logger is replaced with one that discards messages, so ConfigLoader always
        // receives a logger.
        return ConfigLoader.loadOrCreateConfig(
            configDir, CONFIG_FILE_NAME, logger == null ? new NoopLogger() : logger);
    }

    public static boolean save(CraftyAIConfig config, Consumer<String> logger) {
        return ConfigLoader.saveConfig(
            configDir, CONFIG_FILE_NAME, config, logger == null ? new NoopLogger() : logger);
    }

    private static final class NoopLogger implements Consumer<String> {
        @Override
        public void accept(String message) {
        }
    }
}
