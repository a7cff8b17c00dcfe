// Stand-in game server (no registry serves one): a block display entity.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class StBlockDisplay extends StEntity implements BlockDisplay {
    private BlockData block = StBlockData.create(Material.AIR);
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private int teleportDuration;

    public StBlockDisplay(StWorld world, Location loc) {
        super(world, loc, EntityType.BLOCK_DISPLAY, 0, 0);
        gravity = false;
    }

    @Override
    public void setBlock(BlockData block) { this.block = block; }

    @Override
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }

    @Override
    public void setTeleportDuration(int duration) { teleportDuration = duration; }
}
