// Stand-in game server (no registry serves one): an armour stand (a marker has no size).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

public class StArmorStand extends StLiving implements ArmorStand {
    private boolean marker;
    private boolean small;
    private boolean basePlate = true;

    public StArmorStand(StWorld world, Location loc) {
        super(world, loc, EntityType.ARMOR_STAND, 0.5, 1.975, 1.975 * 0.9, 20, 0);
    }

    private void resize() {
        double scale = marker ? 0 : small ? 0.5 : 1;
        width = 0.5 * scale;
        height = 1.975 * scale;
        eyeHeight = (small ? 1.975 * 0.5 : 1.975) * 0.9;
    }

    @Override
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }

    @Override
    public boolean isMarker() { return marker; }

    @Override
    public void setMarker(boolean marker) {
        this.marker = marker;
        resize();
    }

    @Override
    public void setSmall(boolean small) {
        this.small = small;
        resize();
    }
}
