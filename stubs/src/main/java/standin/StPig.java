// Stand-in game server (no registry serves one): a pig, a vehicle a player can ride.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pig;

public class StPig extends StLiving implements Pig {
    public StPig(StWorld world, Location loc) {
        super(world, loc, EntityType.PIG, 0.9, 0.9, 0.9 * 0.85, 10, 0);
    }
}
