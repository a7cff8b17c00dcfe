// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Map<DamageModifier, Double> modifiers;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, Map<DamageModifier, Double> modifiers) {
        // The cause is not kept and a map without BASE is accepted; the server API stores the
        // cause for getCause and rejects a map that lacks BASE.
        super(damagee);
        this.modifiers = new EnumMap<>(modifiers);
    }

    public boolean isApplicable(DamageModifier type) { return modifiers.containsKey(type); }

    public double getDamage(DamageModifier type) { return modifiers.getOrDefault(type, 0.0); }

    public void setDamage(DamageModifier type, double damage) {
        if (!modifiers.containsKey(type)) throw new UnsupportedOperationException(type + " is not applicable to " + getEntity());
        modifiers.put(type, damage);
    }

    public double getDamage() { return getDamage(DamageModifier.BASE); }

    /** The damage after every modifier, which the server takes from health. */
    public double getFinalDamage() {
        double total = 0;
        for (double d : modifiers.values()) total += d;
        return total;
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }

    public enum DamageModifier {
        BASE, BLOCKING, ARMOR
    }

    public enum DamageCause {
        ENTITY_ATTACK, PROJECTILE, BLOCK_EXPLOSION, ENTITY_EXPLOSION, CUSTOM
    }
}
