// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
