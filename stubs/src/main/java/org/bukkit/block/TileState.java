// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {
}
