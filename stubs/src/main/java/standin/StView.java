// Stand-in game server (no registry serves one): an open inventory view (a chest-like view or the player's own crafting view) and its clicks.
package standin;

import java.util.HashMap;
import org.bukkit.Bukkit;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Imitates an inventory view whose clicks are played out by click(), which fires the click event
 * and, unless it is cancelled, picks up, places, swaps or shift-moves stacks itself. Unlike the
 * real server, the crafting view's grid is a plain five-slot inventory, so no recipe result ever
 * appears in slot 0.
 */
public class StView extends InventoryView {
    private final Inventory top;
    private final StPlayerInventory bottom;
    private final HumanEntity player;
    private final String title;
    private final boolean crafting;
    private ItemStack cursor;

    public StView(Inventory top, StPlayerInventory bottom, HumanEntity player, String title) {
        this(top, bottom, player, title, false);
    }

    private StView(Inventory top, StPlayerInventory bottom, HumanEntity player, String title, boolean crafting) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
        this.crafting = crafting;
    }

    /** The player's own view: 0 result, 1-4 crafting grid, 5-8 armour (helmet first), 9-35 main, 36-44 hotbar, 45 off hand. */
    public static StView crafting(StPlayerInventory inv, HumanEntity player) {
        return new StView(new StInventory(player, 5, "Crafting"), inv, player, "Crafting", true);
    }

    @Override
    public Inventory getTopInventory() { return top; }

    @Override
    public StPlayerInventory getBottomInventory() { return bottom; }

    @Override
    public HumanEntity getPlayer() { return player; }

    @Override
    public String getTitle() { return title; }

    @Override
    public int convertSlot(int rawSlot) {
        if (!crafting || rawSlot < 5) return super.convertSlot(rawSlot);
        if (rawSlot < 9) return StPlayerInventory.HELMET - (rawSlot - 5);
        if (rawSlot < 36) return rawSlot;
        return rawSlot < 45 ? rawSlot - 36 : StPlayerInventory.OFF_HAND;
    }

    public SlotType slotType(int rawSlot) {
        int topSize = top.getSize();
        if (rawSlot < topSize) return !crafting ? SlotType.CONTAINER : rawSlot == 0 ? SlotType.RESULT : SlotType.CRAFTING;
        if (crafting) return rawSlot < 9 ? SlotType.ARMOR : rawSlot < 36 ? SlotType.CONTAINER : SlotType.QUICKBAR;
        return rawSlot - topSize >= 27 ? SlotType.QUICKBAR : SlotType.CONTAINER;
    }

    @Override
    public ItemStack getCursor() {
        if (StInventory.isEmpty(cursor)) cursor = null;
        return cursor;
    }

    public void setCursor(ItemStack item) { cursor = StInventory.isEmpty(item) ? null : item; }

    /**
     * Click types other than shift, left and right, such as number keys, drop or double click, act
     * here as a plain left click, whereas the real server swaps with the hotbar, drops or gathers
     * stacks.
     */
    public void click(int rawSlot, ClickType click) {
        InventoryClickEvent event = new InventoryClickEvent(this, slotType(rawSlot), rawSlot, click);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        ItemStack slot = getItem(rawSlot);
        ItemStack cur = getCursor();
        if (click.isShiftClick()) {
            if (slot != null) shift(rawSlot, slot);
        } else if (cur == null) {
            if (slot == null) return;
            ItemStack taken = slot.clone();
            taken.setAmount(click == ClickType.RIGHT ? (slot.getAmount() + 1) / 2 : slot.getAmount());
            slot.setAmount(slot.getAmount() - taken.getAmount());
            setItem(rawSlot, slot);
            setCursor(taken);
        } else if (slot == null || slot.isSimilar(cur)) {
            int room = slot == null ? cur.getMaxStackSize() : slot.getMaxStackSize() - slot.getAmount();
            int move = Math.min(click == ClickType.RIGHT ? 1 : cur.getAmount(), room);
            if (move <= 0) return;
            if (slot == null) {
                slot = cur.clone();
                slot.setAmount(0);
            }
            slot.setAmount(slot.getAmount() + move);
            cur.setAmount(cur.getAmount() - move);
            setItem(rawSlot, slot);
            setCursor(cur);
        } else {
            setItem(rawSlot, cur);
            setCursor(slot);
        }
    }

    /** Shift-click: the slot's stack goes to the other side; what does not fit stays. */
    private void shift(int rawSlot, ItemStack stack) {
        HashMap<Integer, ItemStack> leftover;
        if (rawSlot < top.getSize()) {
            leftover = bottom.addItem(stack);
        } else if (!crafting) {
            leftover = top.addItem(stack);
        } else {
            // Armour in the main inventory only goes to the hotbar here, where the real server
            // would put it on an empty armour slot.
            int slot = convertSlot(rawSlot);
            leftover = slot < 9 ? bottom.add(9, 36, stack) : slot < 36 ? bottom.add(0, 9, stack) : bottom.addItem(stack);
        }
        stack.setAmount(leftover.isEmpty() ? 0 : leftover.get(0).getAmount());
        setItem(rawSlot, stack);
    }

    /** Puts the cursor back into the player's inventory when the view closes. */
    public void returnCursor() {
        if (getCursor() != null) bottom.addItem(cursor);
        cursor = null;
    }
}
