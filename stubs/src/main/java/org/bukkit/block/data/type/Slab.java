// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Slab extends BlockData {
    enum Type {
        TOP, BOTTOM, DOUBLE
    }

    Type getType();

    void setType(Type type);
}
