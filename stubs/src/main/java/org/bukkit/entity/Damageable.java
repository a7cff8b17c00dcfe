// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);

    void damage(double amount, Entity source);

    double getHealth();

    void setHealth(double health);

    @Deprecated
    double getMaxHealth();
}
