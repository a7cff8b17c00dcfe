package com.jalnenia;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class WorldGuardHook {
    /**
     * True means the shot is refused at loc: a WorldGuard region there denies PVP. Anything thrown,
     * including WorldGuard classes being absent, yields false, which allows the shot.
     */
    public static boolean isSafeZone(Player player, Location loc) {
        try {
            com.sk89q.worldguard.protection.regions.RegionQuery query = com.sk89q.worldguard.WorldGuard.getInstance()
                    .getPlatform().getRegionContainer().createQuery();
            com.sk89q.worldguard.protection.ApplicableRegionSet set = query.getApplicableRegions(com.sk89q.worldedit.bukkit.BukkitAdapter.adapt(loc));
            com.sk89q.worldguard.LocalPlayer localPlayer = player == null ? null
                    : com.sk89q.worldguard.bukkit.WorldGuardPlugin.inst().wrapPlayer(player);
            return set.queryState(localPlayer, com.sk89q.worldguard.protection.flags.Flags.PVP)
                    == com.sk89q.worldguard.protection.flags.StateFlag.State.DENY;
        } catch (Throwable ignored) {
        }
        return false;
    }
}
