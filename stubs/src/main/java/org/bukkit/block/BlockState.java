// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.block;

public interface BlockState {
    Block getBlock();

    boolean update();
}
