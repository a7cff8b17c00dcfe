// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Stairs extends Directional {
}
