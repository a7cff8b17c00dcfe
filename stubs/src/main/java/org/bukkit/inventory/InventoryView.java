// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public abstract class InventoryView {
    public abstract Inventory getTopInventory();

    public abstract Inventory getBottomInventory();

    public abstract HumanEntity getPlayer();

    public abstract String getTitle();

    public abstract ItemStack getCursor();

    public ItemStack getItem(int slot) {
        Inventory top = getTopInventory();
        return slot < top.getSize() ? top.getItem(slot) : getBottomInventory().getItem(convertSlot(slot));
    }

    public void setItem(int slot, ItemStack item) {
        Inventory top = getTopInventory();
        if (slot < top.getSize()) top.setItem(slot, item);
        else getBottomInventory().setItem(convertSlot(slot), item);
    }

    /** The slot in the inventory a raw slot falls in: the player's part lists the main rows, then the hotbar. */
    public int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int slot = rawSlot - top;
        return slot >= 27 ? slot - 27 : slot + 9;
    }
}
