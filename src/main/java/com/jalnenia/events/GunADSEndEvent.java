/*
 * Bukkit event that carries the player and gun type when aiming down sights ends. The static
 * HANDLERS list backs both getHandlers and the static getHandlerList, which Bukkit needs in order
 * to register listeners for an event class. The cancelled flag starts false and is only a field
 * that listeners set and the caller can read.
 */
package com.jalnenia.events;

import com.jalnenia.GunType;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a player stops aiming down sights. Cancelling it keeps the player in ADS.
 */
public class GunADSEndEvent extends Event implements Cancellable {

    /**
     * One list per event class, shared by every instance of it.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final GunType gunType;
    private boolean cancelled = false;

    public GunADSEndEvent(Player player, GunType gunType) {
        this.player = player;
        this.gunType = gunType;
    }

    public Player getPlayer() { return player; }
    public GunType getGunType() { return gunType; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
