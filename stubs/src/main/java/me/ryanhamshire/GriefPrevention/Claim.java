// Stand-in for GriefPrevention (no registry serves it): only the members the plug-in calls.
package me.ryanhamshire.GriefPrevention;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class Claim {
    private final String world;
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private final UUID owner;
    private final Set<UUID> builders = ConcurrentHashMap.newKeySet();

    Claim(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, UUID owner) {
        this.world = world;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.owner = owner;
    }

    boolean contains(Location loc, boolean ignoreHeight) {
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        return loc.getWorld().getName().equals(world) && x >= minX && x <= maxX && z >= minZ && z <= maxZ
                && (ignoreHeight || (y >= minY && y <= maxY));
    }

    /** Null when the player may build here (owner or trusted builder), else the reason. */
    public String allowBuild(Player player, Material material) {
        UUID id = player == null ? null : player.getUniqueId();
        if (id != null && (id.equals(owner) || builders.contains(id))) {
            return null;
        }
        return "You don't have permission to build in this claim.";
    }

    /** Stand-in only: gives a player build trust in this claim. */
    public void trustBuilder(UUID playerId) {
        builders.add(playerId);
    }
}
