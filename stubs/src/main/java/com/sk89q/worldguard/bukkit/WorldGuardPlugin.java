// Stand-in for WorldGuard (no registry serves it): only the members the plug-in calls.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Constructing it installs a fresh platform with an empty region container into WorldGuard.
 */
public class WorldGuardPlugin extends JavaPlugin {
    private static WorldGuardPlugin inst;

    public WorldGuardPlugin() {
        inst = this;
        RegionContainer container = new RegionContainer();
        WorldGuard.getInstance().setPlatform(() -> container);
    }

    public static WorldGuardPlugin inst() {
        return inst;
    }

    public LocalPlayer wrapPlayer(Player player) {
        return new LocalPlayer() {
        };
    }
}
