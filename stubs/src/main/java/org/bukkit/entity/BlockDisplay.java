// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;
import org.bukkit.util.Transformation;

public interface BlockDisplay extends Entity {
    BlockData getBlock();

    void setBlock(BlockData block);

    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    int getTeleportDuration();

    void setTeleportDuration(int duration);
}
