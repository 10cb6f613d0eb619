/* Stand-in for the Bukkit API, which no registry here serves: only the members CraftyAI calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Each method throws IllegalStateException when the plugin is disabled. */
public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);

    void runTaskAsynchronously(Plugin plugin, Runnable task);

    void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks);
}
