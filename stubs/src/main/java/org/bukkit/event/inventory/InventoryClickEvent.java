// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final ClickType click;
    private final SlotType slotType;
    private final int whichSlot;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.whichSlot = view.convertSlot(slot);
        this.click = click;
    }

    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }

    public SlotType getSlotType() { return slotType; }

    public int getRawSlot() { return rawSlot; }

    public int getSlot() { return whichSlot; }

    public ItemStack getCurrentItem() { return transaction.getItem(rawSlot); }

    public ItemStack getCursor() { return transaction.getCursor(); }

    public ClickType getClick() { return click; }

    public boolean isRightClick() { return click.isRightClick(); }

    public boolean isShiftClick() { return click.isShiftClick(); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
