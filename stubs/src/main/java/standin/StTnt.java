// Stand-in game server (no registry serves one): primed TNT that falls and explodes when its fuse runs out.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;

public class StTnt extends StEntity implements TNTPrimed {
    private int fuse = 80;

    public StTnt(StWorld world, Location loc) {
        super(world, loc, EntityType.PRIMED_TNT, 0.98, 0.98);
    }

    @Override
    public void tick() {
        super.tick();
        fall(0.04);
        if (--fuse <= 0) {
            remove();
            world.createExplosion(getLocation(), 4f, false, true, this);
        }
    }

    @Override
    public int getFuseTicks() { return fuse; }

    @Override
    public void setFuseTicks(int fuseTicks) { fuse = fuseTicks; }
}
