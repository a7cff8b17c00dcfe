/*
 * Bukkit event that carries the player, gun type and the gun's item stack when a reload is
 * attempted. Like the other gun events, it has a static HANDLERS list and a cancelled flag that
 * starts false.
 */
package com.jalnenia.events;

import com.jalnenia.GunType;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired when a reload is attempted, before the ammo check. Cancelling it stops the reload.
 */
public class GunReloadEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final GunType gunType;
    /**
     * The constructor stores the reference it receives and getItem returns that same reference, so
     * changes made through it act on that stack.
     */
    private final ItemStack item;
    private boolean cancelled = false;

    public GunReloadEvent(Player player, GunType gunType, ItemStack item) {
        this.player = player;
        this.gunType = gunType;
        this.item = item;
    }

    public Player getPlayer() { return player; }
    public GunType getGunType() { return gunType; }
    public ItemStack getItem() { return item; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
