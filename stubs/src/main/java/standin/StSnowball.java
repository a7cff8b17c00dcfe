// Stand-in game server (no registry serves one): a snowball, gone after it hits something.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Snowball;
import org.bukkit.util.RayTraceResult;

public class StSnowball extends StProjectile implements Snowball {
    public StSnowball(StWorld world, Location loc) {
        super(world, loc, EntityType.SNOWBALL, 0.25, 0.03);
    }

    @Override
    protected void onHit(RayTraceResult hit, double speed) {
        remove();
    }
}
