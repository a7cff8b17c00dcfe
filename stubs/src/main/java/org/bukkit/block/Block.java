// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    BlockState getState();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Block getRelative(BlockFace face);

    boolean breakNaturally();
}
