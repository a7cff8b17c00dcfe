// Stand-in game server (no registry serves one): a snapshot of a block, and the tile state of furnaces and the like.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;

public class StBlockState implements BlockState {
    private final StBlock block;
    private final BlockData data;

    StBlockState(StBlock block, BlockData data) {
        this.block = block;
        this.data = data;
    }

    static boolean isTile(Material m) {
        return m == Material.FURNACE || m == Material.SMOKER || m == Material.DISPENSER || m == Material.HOPPER;
    }

    @Override
    public Block getBlock() { return block; }

    /** Writes the snapshot back; false when the block has become another type meanwhile. */
    @Override
    public boolean update() {
        if (block.getType() != data.getMaterial()) return false;
        block.setBlockData(data);
        return true;
    }

    static class Tile extends StBlockState implements TileState {
        private final StDataContainer container;

        Tile(StBlock block, BlockData data, StDataContainer container) {
            super(block, data);
            this.container = container;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() { return container; }

        @Override
        public boolean update() {
            if (!super.update()) return false;
            ((StWorld) getBlock().getWorld()).setTileData(getBlock().getX(), getBlock().getY(), getBlock().getZ(), container.copy());
            return true;
        }
    }
}
