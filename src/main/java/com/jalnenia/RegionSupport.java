/*
 * Decides whether a player may shoot or deal damage at a location by asking the region plugins
 * that were enabled when this object was built. The bypass permission, read from config on every
 * call, overrides both hooks. Otherwise a zone reported by WorldGuardHook.isSafeZone, checked
 * first, and then one reported by GriefPreventionHook.isSafeZone denies the action.
 */
package com.jalnenia;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class RegionSupport {
    private final JalneNia plugin;
    private boolean worldGuardEnabled = false;
    private boolean griefPreventionEnabled = false;

    public RegionSupport(JalneNia plugin) {
        this.plugin = plugin;
        // Detection happens only once here, so a region plugin enabled later is never consulted.
        worldGuardEnabled = Bukkit.getPluginManager().isPluginEnabled("WorldGuard");
        griefPreventionEnabled = Bukkit.getPluginManager().isPluginEnabled("GriefPrevention");
        if (worldGuardEnabled)
            plugin.getLogger().info("WorldGuard support enabled.");
        if (griefPreventionEnabled)
            plugin.getLogger().info("GriefPrevention support enabled.");
    }

    /**
     * Evaluates protected regions at a given location.
     * Returns true if the player is allowed to interact/damage entities at this
     * location.
     */
    public boolean canShootOrDamage(Player player, Location loc) {
        // A null player skips the permission check and goes straight to the region hooks.
        if (player != null) {
            String bypassPerm = plugin.getConfig()
                    .getString("settings.regionProtectionBypassPermission", "jalnenia.bypass.regions");
            if (player.hasPermission(bypassPerm))
                return true;
        }
        if (worldGuardEnabled && WorldGuardHook.isSafeZone(player, loc))
            return false;
        if (griefPreventionEnabled && GriefPreventionHook.isSafeZone(player, loc))
            return false;
        return true;
    }
}
