// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();

    void setDamage(int damage);
}
