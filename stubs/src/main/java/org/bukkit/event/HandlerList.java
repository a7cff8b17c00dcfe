// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** One list per event class: the registered handlers, kept in priority order. */
public class HandlerList {
    private final List<RegisteredListener> handlers = new ArrayList<>();

    public synchronized void register(RegisteredListener listener) {
        handlers.add(listener);
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(l -> l.getPlugin() == plugin);
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(new RegisteredListener[0]);
    }
}
