// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory, EntityEquipment {
    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    ItemStack getItemInOffHand();

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
