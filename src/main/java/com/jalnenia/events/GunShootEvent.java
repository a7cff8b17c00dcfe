/*
 * Cancellable Bukkit event for a gun shot, carrying the player, the gun type and an ammo count.
 * Any handler may cancel it, and listeners declared with ignoreCancelled are skipped once it is
 * cancelled.
 */
package com.jalnenia.events;

import com.jalnenia.GunType;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class GunShootEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final GunType gunType;
    private final int currentAmmo;
    /**
     * Starts false, and setCancelled is the only way to change it after construction.
     */
    private boolean cancelled = false;

    public GunShootEvent(Player player, GunType gunType, int currentAmmo) {
        this.player = player;
        this.gunType = gunType;
        this.currentAmmo = currentAmmo;
    }

    public Player getPlayer() { return player; }
    public GunType getGunType() { return gunType; }
    public int getCurrentAmmo() { return currentAmmo; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Static accessor that Bukkit's listener registration needs; it shares its list with
     * getHandlers.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
