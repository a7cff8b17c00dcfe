// Stand-in for WorldGuard (no registry serves it): only the members the plug-in calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.ArrayList;
import java.util.List;

public class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) {
        this.container = container;
    }

    /**
     * The set answers from the regions containing loc: DENY if any of them denies a queried flag,
     * else ALLOW if any allows it, else null. Only PVP is kept per region.
     */
    public ApplicableRegionSet getApplicableRegions(Location loc) {
        List<RegionContainer.Region> applicable = new ArrayList<>();
        for (RegionContainer.Region r : container.regions) {
            if (r.contains(loc.getWorldName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())) {
                applicable.add(r);
            }
        }
        return (subject, flags) -> {
            StateFlag.State result = null;
            for (StateFlag flag : flags) {
                if (flag != Flags.PVP) continue;
                for (RegionContainer.Region r : applicable) {
                    if (r.pvp() == StateFlag.State.DENY) return StateFlag.State.DENY;
                    if (r.pvp() == StateFlag.State.ALLOW) result = StateFlag.State.ALLOW;
                }
            }
            return result;
        };
    }
}
