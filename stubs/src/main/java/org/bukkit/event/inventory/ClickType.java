// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, DOUBLE_CLICK;

    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }

    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
}
