// Stand-in for WorldGuard (no registry serves it): only the members the plug-in calls.
package com.sk89q.worldguard.protection.flags;

public final class Flags {
    public static final StateFlag PVP = new StateFlag("pvp");

    private Flags() {
    }
}
