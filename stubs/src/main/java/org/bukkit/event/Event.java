// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.event;

public abstract class Event {
    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
    }

    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();
}
