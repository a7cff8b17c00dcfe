// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, PIG, ARMOR_STAND, ARROW, SNOWBALL, PRIMED_TNT, BLOCK_DISPLAY, DROPPED_ITEM
}
