/* Stand-in for the Bukkit API, which no registry here serves: only the members CraftyAI calls. */
package org.bukkit;

import java.util.UUID;

public interface World {
    UUID getUID();
}
