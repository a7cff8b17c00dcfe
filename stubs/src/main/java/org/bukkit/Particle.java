// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit;

public enum Particle {
    BLOCK_CRACK, CAMPFIRE_COSY_SMOKE, CLOUD, CRIT, CRIT_MAGIC, ELECTRIC_SPARK, EXPLOSION_LARGE, FIREWORKS_SPARK, FLAME, FLASH,
    GLOW, HEART, LAVA, PORTAL, REDSTONE, SMOKE_NORMAL, VILLAGER_HAPPY;

    public static class DustOptions {
        public DustOptions(Color color, float size) {
        }
    }
}
