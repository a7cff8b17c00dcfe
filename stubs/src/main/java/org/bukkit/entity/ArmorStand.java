// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setBasePlate(boolean basePlate);

    boolean isMarker();

    void setMarker(boolean marker);

    void setSmall(boolean small);
}
