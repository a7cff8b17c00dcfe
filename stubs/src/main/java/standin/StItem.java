// Stand-in game server (no registry serves one): a dropped item lying in the world.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StItem extends StEntity implements Item {
    private final ItemStack stack;

    public StItem(StWorld world, Location loc, ItemStack stack) {
        super(world, loc, EntityType.DROPPED_ITEM, 0.25, 0.25);
        this.stack = stack;
    }

    @Override
    public void tick() {
        super.tick();
        fall(0.04);
    }

    @Override
    public ItemStack getItemStack() { return stack; }
}
