// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
