// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    private static final HandlerList handlers = new HandlerList();

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops) {
        super(entity);
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
