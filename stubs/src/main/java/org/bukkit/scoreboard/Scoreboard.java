// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Team registerNewTeam(String name);

    Team getTeam(String name);

    Team getEntryTeam(String entry);
}
