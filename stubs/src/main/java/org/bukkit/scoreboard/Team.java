// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.scoreboard;

public interface Team {
    void addEntry(String entry);

    boolean hasEntry(String entry);
}
