// Stand-in game server (no registry serves one): a zombie.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Zombie;

public class StZombie extends StLiving implements Zombie {
    public StZombie(StWorld world, Location loc) {
        super(world, loc, EntityType.ZOMBIE, 0.6, 1.95, 1.74, 20, 2);
    }
}
