// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    int firstEmpty();

    void clear();

    InventoryHolder getHolder();
}
