// Stand-in game server (no registry serves one): a plain inventory of slots holding the stored stacks themselves.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    public StInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    public String getTitle() { return title; }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int index) {
        if (isEmpty(slots[index])) slots[index] = null;
        return slots[index];
    }

    /**
     * Keeps the passed stack object itself, so later changes to it show in the slot, unlike the
     * server, which stores a copy.
     */
    @Override
    public void setItem(int index, ItemStack item) { slots[index] = isEmpty(item) ? null : item; }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) { return add(0, getSize(), items); }

    /** Merges into similar stacks in [from, to), then fills empty slots there; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> add(int from, int to, ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (isEmpty(item)) continue;
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = from; s < to && amount > 0; s++) {
                ItemStack there = getItem(s);
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int move = Math.min(amount, max - there.getAmount());
                    there.setAmount(there.getAmount() + move);
                    amount -= move;
                }
            }
            for (int s = from; s < to && amount > 0; s++) {
                if (getItem(s) == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(amount, max));
                    slots[s] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    int firstEmpty(int from, int to) {
        for (int s = from; s < to; s++) if (getItem(s) == null) return s;
        return -1;
    }

    @Override
    public int firstEmpty() { return firstEmpty(0, getSize()); }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int s = 0; s < slots.length; s++) contents[s] = getItem(s);
        return contents;
    }

    @Override
    public void clear() { Arrays.fill(slots, null); }

    @Override
    public InventoryHolder getHolder() { return holder; }

    @Override
    public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
