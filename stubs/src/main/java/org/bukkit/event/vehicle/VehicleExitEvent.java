// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.event.vehicle;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class VehicleExitEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Vehicle vehicle;
    private boolean cancelled;

    /**
     * The exiting entity is dropped here, while Bukkit keeps it and returns it from getExited.
     */
    public VehicleExitEvent(Vehicle vehicle, LivingEntity exited) {
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle() { return vehicle; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
