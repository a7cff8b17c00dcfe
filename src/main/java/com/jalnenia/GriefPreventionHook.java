package com.jalnenia;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class GriefPreventionHook {
    /**
     * True means the shot is refused at loc. Anything thrown, including GriefPrevention classes
     * being absent, yields false, which allows the shot.
     */
    public static boolean isSafeZone(Player player, Location loc) {
        try {
            me.ryanhamshire.GriefPrevention.Claim claim = me.ryanhamshire.GriefPrevention.GriefPrevention.instance.dataStore.getClaimAt(loc, false, null);
            if (claim == null) {
                return false;
            }
            // 1. Claims in worlds where PvP rules apply are always treated as safe zones
            if (me.ryanhamshire.GriefPrevention.GriefPrevention.instance.pvpRulesApply(loc.getWorld())) {
                return true;
            }
            // 2. Check if the shooter is a trusted builder in this claim
            String reason = claim.allowBuild(player, Material.AIR);
            if (reason == null) {
                // Player can build here (owner or trusted). Not a safe zone for them.
                return false;
            }
            // 3. Shooter is not trusted in this claim. Treat it as a safe zone.
            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }
}
