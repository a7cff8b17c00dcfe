// Stand-in for WorldGuard (no registry serves it): only the members the plug-in calls.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.association.RegionAssociable;

public interface LocalPlayer extends RegionAssociable {
}
