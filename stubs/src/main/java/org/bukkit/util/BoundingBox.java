// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.util;

import org.bukkit.block.BlockFace;

/** An axis-aligned box, with the ray test that World.rayTrace uses. */
public class BoundingBox {
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public BoundingBox expand(double amount) {
        return new BoundingBox(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
    }

    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Slab test of a ray; null when it misses within maxDistance. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        double[] s = {start.getX(), start.getY(), start.getZ()};
        // The direction is not normalized here, so tMin and maxDistance count multiples of its
        // length, while the hit position steps along the unit direction. Bukkit normalizes first,
        // so results agree only for a unit direction.
        double[] d = {direction.getX(), direction.getY(), direction.getZ()};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        double tMin = 0;
        double tMax = maxDistance;
        int axis = -1;
        boolean negative = false;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (s[i] < lo[i] || s[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - s[i]) / d[i];
            double t2 = (hi[i] - s[i]) / d[i];
            boolean neg = t1 > t2;
            if (neg) {
                double t = t1;
                t1 = t2;
                t2 = t;
            }
            if (t1 > tMin) {
                tMin = t1;
                axis = i;
                negative = !neg;
            }
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return null;
        }
        BlockFace face = axis == 0 ? (negative ? BlockFace.WEST : BlockFace.EAST)
                : axis == 1 ? (negative ? BlockFace.DOWN : BlockFace.UP)
                : axis == 2 ? (negative ? BlockFace.NORTH : BlockFace.SOUTH) : null;
        return new RayTraceResult(direction.clone().normalize().multiply(tMin).add(start), null, face, null);
    }
}
