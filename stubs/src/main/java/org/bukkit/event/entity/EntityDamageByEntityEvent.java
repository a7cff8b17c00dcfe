// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.event.entity;

import java.util.Map;
import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, Map<DamageModifier, Double> modifiers) {
        super(damagee, cause, modifiers);
    }
}
