// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;
import org.bukkit.util.Transformation;

public interface BlockDisplay extends Entity {
    void setBlock(BlockData block);

    void setTransformation(Transformation transformation);

    void setTeleportDuration(int duration);
}
