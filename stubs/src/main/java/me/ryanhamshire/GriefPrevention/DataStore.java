// Stand-in for GriefPrevention (no registry serves it): only the members the plug-in calls.
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;

public class DataStore {
    private final List<Claim> claims = new CopyOnWriteArrayList<>();

    /**
     * The claim containing loc, or null. With ignoreHeight the Y bounds are not checked. The
     * cached claim is only a hint and is not needed here.
     */
    public Claim getClaimAt(Location loc, boolean ignoreHeight, Claim cachedClaim) {
        for (Claim claim : claims) {
            if (claim.contains(loc, ignoreHeight)) {
                return claim;
            }
        }
        return null;
    }

    /** Stand-in only: adds a claim over an inclusive block box and returns it. */
    public Claim addClaim(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, UUID owner) {
        Claim claim = new Claim(worldName, Math.min(minX, maxX), Math.min(minY, maxY), Math.min(minZ, maxZ),
                Math.max(minX, maxX), Math.max(minY, maxY), Math.max(minZ, maxZ), owner);
        claims.add(claim);
        return claim;
    }
}
