// Stand-in for WorldGuard (no registry serves it): only the members the plug-in calls.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;

public interface ApplicableRegionSet {
    StateFlag.State queryState(RegionAssociable subject, StateFlag... flags);
}
