/*
 * Bukkit event that carries the shooter, victim, gun type, damage and headshot status for a single
 * hit. Listeners can read every field, but only damage and the cancelled flag can change. The
 * headshot flag is set once in the constructor, so the caller decides it before dispatch.
 */
package com.jalnenia.events;

import com.jalnenia.GunType;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired once per bullet or pellet that hits a living entity, before damage is applied. Listeners
 * may change the damage; cancelling it means the hit deals no damage.
 */
public class GunHitEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final LivingEntity victim;
    private final GunType gunType;
    /**
     * Mutable so listeners can scale or replace the hit's damage; getDamage returns the last value
     * set.
     */
    private double damage;
    /**
     * Final: listeners can check whether the hit was a headshot but cannot change it.
     */
    private final boolean headshot;
    private boolean cancelled = false;

    public GunHitEvent(Player player, LivingEntity victim, GunType gunType, double damage, boolean headshot) {
        this.player = player;
        this.victim = victim;
        this.gunType = gunType;
        this.damage = damage;
        this.headshot = headshot;
    }

    public Player getPlayer() { return player; }
    public LivingEntity getVictim() { return victim; }
    public GunType getGunType() { return gunType; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    public boolean isHeadshot() { return headshot; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
