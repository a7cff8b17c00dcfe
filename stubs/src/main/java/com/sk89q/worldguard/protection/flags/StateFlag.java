// Stand-in for WorldGuard (no registry serves it): only the members the plug-in calls.
package com.sk89q.worldguard.protection.flags;

public class StateFlag {
    private final String name;

    public StateFlag(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum State {
        ALLOW,
        DENY
    }
}
