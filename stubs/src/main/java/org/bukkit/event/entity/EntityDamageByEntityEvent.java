// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.event.entity;

import java.util.Map;
import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, Map<DamageModifier, Double> modifiers) {
        super(damagee, cause, modifiers);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
