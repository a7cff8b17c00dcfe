// Stand-in game server (no registry serves one): an arrow that sticks in blocks and hurts what it hits.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StArrow extends StProjectile implements Arrow {
    public StArrow(StWorld world, Location loc) {
        super(world, loc, EntityType.ARROW, 0.5, 0.05);
    }

    @Override
    protected void onHit(RayTraceResult hit, double speed) {
        if (removed) return;
        if (hit.getHitEntity() != null) {
            ((StLiving) hit.getHitEntity()).damage(Math.ceil(speed * 2), this, DamageCause.PROJECTILE);
            remove();
        } else {
            onGround = true;
            velocity = new Vector();
        }
    }
}
