// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit;

public final class Color {
    public static final Color WHITE = new Color(0xFFFFFF);
    public static final Color RED = new Color(0xFF0000);

    private Color(int rgb) {
    }
}
