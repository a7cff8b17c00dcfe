// Stand-in game server (no registry serves one): a 16x16 column of a StWorld.
package standin;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

public class StChunk implements Chunk {
    private final StWorld world;
    private final int x;
    private final int z;

    public StChunk(StWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public Entity[] getEntities() { return world.chunkEntities(x, z).toArray(new Entity[0]); }

    @Override
    public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    @Override
    public boolean load() {
        world.loadChunk(x, z);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StChunk && ((StChunk) o).world == world && ((StChunk) o).x == x && ((StChunk) o).z == z;
    }

    @Override
    public int hashCode() { return (world.hashCode() * 31 + x) * 31 + z; }
}
