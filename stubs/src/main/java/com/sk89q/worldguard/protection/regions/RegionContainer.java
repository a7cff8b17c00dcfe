// Stand-in for WorldGuard (no registry serves it): only the members the plug-in calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps cuboid regions (inclusive block boxes), each with a PVP state (null when unset).
 */
public class RegionContainer {
    final List<Region> regions = new CopyOnWriteArrayList<>();

    public RegionQuery createQuery() {
        return new RegionQuery(this);
    }

    /** Stand-in only: adds a region, replacing one of the same name. */
    public void addRegion(String name, String worldName, int minX, int minY, int minZ,
                          int maxX, int maxY, int maxZ, StateFlag.State pvp) {
        regions.removeIf(r -> r.name.equalsIgnoreCase(name));
        regions.add(new Region(name, worldName, Math.min(minX, maxX), Math.min(minY, maxY), Math.min(minZ, maxZ),
                Math.max(minX, maxX), Math.max(minY, maxY), Math.max(minZ, maxZ), pvp));
    }

    record Region(String name, String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                  StateFlag.State pvp) {
        boolean contains(String w, int x, int y, int z) {
            return world.equals(w) && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }
}
