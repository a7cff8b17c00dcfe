/*
 * Custom Bukkit event carrying the shooting player, the killed living entity and the gun type; it
 * does not implement Cancellable, so listeners can only observe it.
 */
package com.jalnenia.events;

import com.jalnenia.GunType;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class GunKillEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final LivingEntity victim;
    private final GunType gunType;

    public GunKillEvent(Player player, LivingEntity victim, GunType gunType) {
        this.player = player;
        this.victim = victim;
        this.gunType = gunType;
    }

    public Player getPlayer() {
        return player;
    }

    public LivingEntity getVictim() {
        return victim;
    }

    public GunType getGunType() {
        return gunType;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit's listener registration looks up this static method, and it returns the same shared
     * list as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
