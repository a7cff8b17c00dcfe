// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector() {
    }

    public Vector(int x, int y, int z) {
        this((double) x, y, z);
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector add(Vector vec) {
        x += vec.x;
        y += vec.y;
        z += vec.z;
        return this;
    }

    public Vector subtract(Vector vec) {
        x -= vec.x;
        y -= vec.y;
        z -= vec.z;
        return this;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public double length() { return Math.sqrt(lengthSquared()); }

    public double lengthSquared() { return x * x + y * y + z * z; }

    public double distance(Vector o) { return Math.sqrt(distanceSquared(o)); }

    public double distanceSquared(Vector o) { return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z); }

    public float angle(Vector other) {
        double dot = Math.min(Math.max(dot(other) / (length() * other.length()), -1.0), 1.0);
        return (float) Math.acos(dot);
    }

    public double dot(Vector other) { return x * other.x + y * other.y + z * other.z; }

    public Vector crossProduct(Vector o) {
        double newX = y * o.z - o.y * z;
        double newY = z * o.x - o.z * x;
        double newZ = x * o.y - o.x * y;
        x = newX;
        y = newY;
        z = newZ;
        return this;
    }

    public Vector normalize() {
        double length = length();
        x /= length;
        y /= length;
        z /= length;
        return this;
    }

    public double getX() { return x; }

    public int getBlockX() { return (int) Math.floor(x); }

    public double getY() { return y; }

    public int getBlockY() { return (int) Math.floor(y); }

    public double getZ() { return z; }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override
    public boolean equals(Object obj) {
        // Coordinates are compared exactly here, while Bukkit's Vector treats coordinates within a
        // small tolerance as equal and also requires the same class, so values that differ only by
        // rounding are unequal in this stub.
        return obj instanceof Vector && ((Vector) obj).x == x && ((Vector) obj).y == y && ((Vector) obj).z == z;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
