// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, CommandSender, Nameable, PersistentDataHolder {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    EntityType getType();

    BoundingBox getBoundingBox();

    boolean teleport(Location location);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    boolean isOnGround();

    void setGravity(boolean gravity);

    List<Entity> getNearbyEntities(double x, double y, double z);

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    Entity getVehicle();

    boolean leaveVehicle();

    int getFireTicks();

    void setFireTicks(int ticks);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    void setSilent(boolean flag);

    void setCustomNameVisible(boolean flag);

    void setPersistent(boolean persistent);

    boolean isDead();

    boolean isValid();

    void remove();
}
