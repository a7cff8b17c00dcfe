// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    ;

    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR
    }
}
