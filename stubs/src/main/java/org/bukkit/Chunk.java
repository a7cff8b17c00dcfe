// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    Entity[] getEntities();

    boolean isLoaded();

    boolean load();
}
