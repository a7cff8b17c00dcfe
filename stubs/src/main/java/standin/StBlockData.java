// Stand-in game server (no registry serves one): block data of a material, with the Slab, Stairs and Directional kinds.
package standin;

import java.util.List;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;

public class StBlockData implements BlockData {
    private static final Set<Material> DIRECTIONAL = Set.of(Material.FURNACE, Material.SMOKER, Material.DISPENSER, Material.HOPPER,
            Material.CARVED_PUMPKIN, Material.ANVIL, Material.END_ROD);

    private final Material material;

    protected StBlockData(Material material) {
        this.material = material;
    }

    public static BlockData create(Material m) {
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Not a block: " + m);
        String name = m.name();
        if (name.endsWith("_SLAB")) return new SlabData(m);
        if (name.endsWith("_STAIRS")) return new StairsData(m);
        if (DIRECTIONAL.contains(m)) return new DirectionalData(m, m == Material.HOPPER ? BlockFace.DOWN : m == Material.END_ROD ? BlockFace.UP : BlockFace.NORTH);
        return new StBlockData(m);
    }

    /** "minecraft:stone_slab" or "STONE"; an unknown id throws IllegalArgumentException. */
    public static BlockData parse(String s) {
        Material m = s == null ? null : Material.matchMaterial(s.trim());
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Unknown block data: " + s);
        return create(m);
    }

    @Override
    public Material getMaterial() { return material; }

    protected List<Object> properties() { return List.of(); }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StBlockData && o.getClass() == getClass() && ((StBlockData) o).material == material
                && ((StBlockData) o).properties().equals(properties());
    }

    @Override
    public int hashCode() { return material.hashCode() * 31 + properties().hashCode(); }

    static class DirectionalData extends StBlockData implements Directional {
        private BlockFace facing;

        DirectionalData(Material m, BlockFace facing) {
            super(m);
            this.facing = facing;
        }

        @Override
        public BlockFace getFacing() { return facing; }

        @Override
        public void setFacing(BlockFace facing) { this.facing = facing; }

        @Override
        protected List<Object> properties() { return List.of(facing); }
    }

    /**
     * Only the facing is kept and compared, while server stairs also carry half, shape and
     * waterlogged states. Two stairs that differ only in those states are therefore equal here.
     */
    static class StairsData extends DirectionalData implements Stairs {
        StairsData(Material m) {
            super(m, BlockFace.NORTH);
        }
    }

    static class SlabData extends StBlockData implements Slab {
        private Type type = Type.BOTTOM;

        SlabData(Material m) {
            super(m);
        }

        @Override
        public Type getType() { return type; }

        @Override
        public void setType(Type type) { this.type = type; }

        @Override
        protected List<Object> properties() { return List.of(type); }
    }
}
