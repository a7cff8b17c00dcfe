// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half {
        TOP, BOTTOM
    }

    Half getHalf();

    void setHalf(Half half);
}
