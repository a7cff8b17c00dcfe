// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH, GENERIC_ARMOR
}
