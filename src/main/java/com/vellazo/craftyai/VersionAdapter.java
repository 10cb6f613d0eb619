package com.vellazo.craftyai;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/** Runs the plug-in's work through the server's scheduler and sends colour-coded messages. */
final class VersionAdapter {
    private final CraftyAI plugin;

    VersionAdapter(CraftyAI plugin) {
        this.plugin = plugin;
    }

    void runAsyncLater(Runnable task, long ticks) {
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, task, ticks);
    }

    void runSync(Runnable task) {
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    void runAsync(Runnable task) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }

    /** Runs the task on the main thread, which owns every player on Bukkit; throws when the server refuses it. */
    void runEntitySync(Player player, Runnable task) {
        runSync(task);
    }

    void sendMessage(Player player, String text) {
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', text));
    }
}
