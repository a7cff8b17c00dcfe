// Stand-in game server (no registry serves one): a block position in a StWorld; its type lives in the world.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class StBlock implements Block {
    private final StWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StBlock(StWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() { return world.dataAt(x, y, z).getMaterial(); }

    @Override
    public void setType(Material type) { world.setType(x, y, z, StBlockData.create(type)); }

    @Override
    public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }

    @Override
    public void setBlockData(BlockData data) { world.setType(x, y, z, data); }

    @Override
    public BlockState getState() {
        BlockData data = getBlockData();
        return StBlockState.isTile(data.getMaterial()) ? new StBlockState.Tile(this, data, world.tileData(x, y, z).copy())
                : new StBlockState(this, data);
    }

    @Override
    public World getWorld() { return world; }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public int getZ() { return z; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public Block getRelative(BlockFace face) {
        Vector d = face.getDirection();
        return new StBlock(world, x + d.getBlockX(), y + d.getBlockY(), z + d.getBlockZ());
    }

    @Override
    public boolean breakNaturally() {
        // Drops one item of the block's own type, or nothing when the type's name contains GLASS,
        // unlike the server, which drops what the block's loot table gives.
        Material type = getType();
        if (type.isAir()) return false;
        setType(Material.AIR);
        // Glass and panes drop nothing without silk touch.
        if (!type.name().contains("GLASS")) world.dropItemNaturally(new Location(world, x + 0.5, y + 0.5, z + 0.5), new ItemStack(type));
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StBlock && ((StBlock) o).world == world && ((StBlock) o).x == x && ((StBlock) o).y == y && ((StBlock) o).z == z;
    }

    @Override
    public int hashCode() { return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z; }
}
