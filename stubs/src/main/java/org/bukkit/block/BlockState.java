// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();

    Material getType();

    BlockData getBlockData();

    boolean update();
}
