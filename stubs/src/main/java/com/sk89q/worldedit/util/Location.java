// Stand-in for WorldEdit (no registry serves it): only the members the plug-in calls.
package com.sk89q.worldedit.util;

/**
 * Holds the world name and block position that region queries need.
 */
public class Location {
    private final String worldName;
    private final int x;
    private final int y;
    private final int z;

    public Location(String worldName, int x, int y, int z) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String getWorldName() { return worldName; }
    public int getBlockX() { return x; }
    public int getBlockY() { return y; }
    public int getBlockZ() { return z; }
}
