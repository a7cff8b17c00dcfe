// Stand-in game server (no registry serves one): the flight of arrows and snowballs, with ProjectileHitEvent on a hit.
package standin;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public abstract class StProjectile extends StEntity implements Projectile {
    private final double fallPerTick;
    private ProjectileSource shooter;

    protected StProjectile(StWorld world, Location loc, EntityType type, double size, double fallPerTick) {
        super(world, loc, type, size, size);
        this.fallPerTick = fallPerTick;
    }

    @Override
    public void tick() {
        super.tick();
        // Any projectile here is removed after 1200 ticks lived, flying or not; a real arrow
        // counts 1200 ticks only while stuck in the ground, and a real snowball has no such limit.
        if (ticksLived >= 1200) {
            remove();
            return;
        }
        if (onGround) return;
        double step = velocity.length();
        if (step > 1e-9) {
            RayTraceResult hit = world.rayTrace(location, velocity, step, FluidCollisionMode.NEVER, true, 0.0,
                    e -> e != this && !(e == shooter && ticksLived <= 5) && e instanceof LivingEntity && e.isValid());
            if (hit != null) {
                Vector at = hit.getHitPosition();
                location.setX(at.getX());
                location.setY(at.getY());
                location.setZ(at.getZ());
                StServer.get().callEvent(new ProjectileHitEvent(this, hit.getHitEntity(), hit.getHitBlock(), hit.getHitBlockFace()));
                onHit(hit, step);
                return;
            }
            location.add(velocity);
        }
        velocity.multiply(0.99);
        if (gravity) velocity.setY(velocity.getY() - fallPerTick);
    }

    /** What follows the hit event; speed is the length of the step that hit. */
    protected abstract void onHit(RayTraceResult hit, double speed);

    @Override
    public ProjectileSource getShooter() { return shooter; }

    @Override
    public void setShooter(ProjectileSource source) { shooter = source; }
}
