// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    boolean isPluginEnabled(String name);

    Plugin getPlugin(String name);
}
