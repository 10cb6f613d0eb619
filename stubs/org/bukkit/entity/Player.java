/* Stand-in for the Bukkit API, which no registry here serves: only the members CraftyAI calls. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    World getWorld();

    boolean isOnline();
}
