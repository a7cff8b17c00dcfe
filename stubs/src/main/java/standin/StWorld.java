// Stand-in game server (no registry serves one): the flat world, its sparse blocks, chunks and entities.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Imitates a world as a map of stored blocks over a generated flat floor, a list of entities, and
 * chunks that unload only on request, with explosions, ray traces and particles reduced to simple
 * rules.
 */
public class StWorld implements World {
    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;
    private static final double BORDER_SIZE = 59999968;

    private record Pos(int x, int y, int z) {
    }

    private final StServer server;
    private final String name;
    private final Map<Pos, BlockData> blocks = new HashMap<>();
    private final Map<Pos, StDataContainer> tiles = new HashMap<>();
    private final List<StEntity> entities = new ArrayList<>();
    private final Set<Long> unloaded = new HashSet<>();
    private final Map<Long, List<StEntity>> aside = new HashMap<>();
    private final WorldBorder border = loc -> Math.abs(loc.getX()) <= BORDER_SIZE / 2 && Math.abs(loc.getZ()) <= BORDER_SIZE / 2;

    public StWorld(StServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    // ---- blocks
    @Override
    public StBlock getBlockAt(int x, int y, int z) { return new StBlock(this, x, y, z); }

    @Override
    public Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }

    private static Material flat(int y) {
        if (y < MIN_HEIGHT || y >= 0) return Material.AIR;
        return y == MIN_HEIGHT ? Material.BEDROCK : y == -1 ? Material.GRASS_BLOCK : Material.STONE;
    }

    /** The stored block data (not a copy) at a position. */
    BlockData dataAt(int x, int y, int z) {
        BlockData data = blocks.get(new Pos(x, y, z));
        return data != null ? data : StBlockData.create(flat(y));
    }

    public void setType(int x, int y, int z, BlockData data) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return;
        Pos pos = new Pos(x, y, z);
        if (dataAt(x, y, z).getMaterial() != data.getMaterial()) tiles.remove(pos);
        blocks.put(pos, data.clone());
    }

    StDataContainer tileData(int x, int y, int z) { return tiles.computeIfAbsent(new Pos(x, y, z), k -> new StDataContainer()); }

    void setTileData(int x, int y, int z, StDataContainer container) { tiles.put(new Pos(x, y, z), container); }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y >= MIN_HEIGHT; y--) {
            if (!dataAt(x, y, z).getMaterial().isAir()) return y;
        }
        return MIN_HEIGHT;
    }

    @Override
    public int getMinHeight() { return MIN_HEIGHT; }

    @Override
    public int getMaxHeight() { return MAX_HEIGHT; }

    /**
     * The spawn point is fixed here, while a real world keeps a spawn point of its own.
     */
    @Override
    public Location getSpawnLocation() { return new Location(this, 0.5, 0, 0.5); }

    @Override
    public WorldBorder getWorldBorder() { return border; }

    // ---- chunks
    private static long chunkKey(int cx, int cz) { return ((long) cx << 32) | (cz & 0xffffffffL); }

    private static boolean inChunk(StEntity e, int cx, int cz) {
        return e.getLocation().getBlockX() >> 4 == cx && e.getLocation().getBlockZ() >> 4 == cz;
    }

    /**
     * Unlike the real method, which loads or generates the chunk, this only wraps the coordinates
     * and leaves an unloaded chunk unloaded.
     */
    @Override
    public Chunk getChunkAt(int x, int z) { return new StChunk(this, x, z); }

    @Override
    public boolean isChunkLoaded(int cx, int cz) { return !unloaded.contains(chunkKey(cx, cz)); }

    public void unloadChunk(int cx, int cz) {
        if (!isChunkLoaded(cx, cz)) return;
        server.callEvent(new ChunkUnloadEvent(getChunkAt(cx, cz)));
        List<StEntity> leaving = new ArrayList<>();
        for (StEntity e : entities) if (inChunk(e, cx, cz)) leaving.add(e);
        entities.removeAll(leaving);
        // entities that are not persistent are not saved with the chunk: they are gone
        for (StEntity e : leaving) if (!e.persistent) e.remove();
        leaving.removeIf(e -> !e.persistent);
        unloaded.add(chunkKey(cx, cz));
        aside.put(chunkKey(cx, cz), leaving);
    }

    public void loadChunk(int cx, int cz) {
        if (isChunkLoaded(cx, cz)) return;
        unloaded.remove(chunkKey(cx, cz));
        List<StEntity> back = aside.remove(chunkKey(cx, cz));
        if (back != null) entities.addAll(back);
        server.callEvent(new ChunkLoadEvent(getChunkAt(cx, cz), false));
    }

    /** Entities whose block position lies in the chunk, loaded or kept aside while it is unloaded. */
    List<StEntity> chunkEntities(int cx, int cz) {
        List<StEntity> found = new ArrayList<>(aside.getOrDefault(chunkKey(cx, cz), List.of()));
        for (StEntity e : entities) if (inChunk(e, cx, cz)) found.add(e);
        return found;
    }

    // ---- entities
    public void addEntity(StEntity e) {
        if (!entities.contains(e)) entities.add(e);
    }

    public void removeEntity(StEntity e) {
        entities.remove(e);
        for (List<StEntity> list : aside.values()) list.remove(e);
    }

    /** A copy of the live entities in loaded chunks. */
    public List<StEntity> entityList() { return new ArrayList<>(entities); }

    public void tick() {
        for (StEntity e : entityList()) if (e.isValid()) e.tick();
    }

    @Override
    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (StEntity e : entities) if (e instanceof StPlayer) players.add((StPlayer) e);
        return players;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location loc, double x, double y, double z) {
        BoundingBox box = new BoundingBox(loc.getX() - x, loc.getY() - y, loc.getZ() - z, loc.getX() + x, loc.getY() + y, loc.getZ() + z);
        List<Entity> found = new ArrayList<>();
        for (StEntity e : entities) if (e.getBoundingBox().overlaps(box)) found.add(e);
        return found;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) { return StEntity.create(clazz, this, location.clone()); }

    @Override
    public Entity spawnEntity(Location loc, EntityType type) { return StEntity.create(type, this, loc.clone()); }

    /**
     * The item lands exactly at the given location, without the random offset the real method
     * adds.
     */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) { return new StItem(this, location.clone(), item.clone()); }

    @Override
    public boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks) {
        return createExplosion(loc, power, setFire, breakBlocks, null);
    }

    /**
     * setFire is ignored and no explode event is fired; damage takes no account of walls between
     * blast and entity, and every block but bedrock within power of the centre is removed without
     * drops, whatever its blast resistance.
     */
    @Override
    public boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks, Entity source) {
        Vector centre = loc.toVector();
        double reach = 2 * power;
        DamageCause cause = source != null ? DamageCause.ENTITY_EXPLOSION : DamageCause.BLOCK_EXPLOSION;
        for (StEntity e : entityList()) {
            double dist = e.getLocation().toVector().distance(centre);
            if (!(e instanceof StLiving) || !e.isValid() || e.isDead() || dist > reach) continue;
            double impact = 1 - dist / reach;
            ((StLiving) e).damage((impact * impact + impact) / 2 * 7 * reach + 1, source, cause);
        }
        if (!breakBlocks) return true;
        int r = (int) Math.ceil(power);
        for (int x = loc.getBlockX() - r; x <= loc.getBlockX() + r; x++) {
            for (int y = loc.getBlockY() - r; y <= loc.getBlockY() + r; y++) {
                for (int z = loc.getBlockZ() - r; z <= loc.getBlockZ() + r; z++) {
                    Material m = dataAt(x, y, z).getMaterial();
                    if (m.isAir() || m == Material.BEDROCK || new Vector(x + 0.5, y + 0.5, z + 0.5).distance(centre) > power) continue;
                    setType(x, y, z, StBlockData.create(Material.AIR));
                }
            }
        }
        return true;
    }

    // ---- ray traces
    private RayTraceResult hitBlock(int x, int y, int z, Vector start, Vector dir, double max) {
        BlockData data = dataAt(x, y, z);
        if (!data.getMaterial().isSolid()) return null;
        double lo = 0;
        double hi = 1;
        if (data instanceof Slab && ((Slab) data).getType() != Slab.Type.DOUBLE) {
            if (((Slab) data).getType() == Slab.Type.TOP) lo = 0.5;
            else hi = 0.5;
        }
        RayTraceResult hit = new BoundingBox(x, y + lo, z, x + 1, y + hi, z + 1).rayTrace(start, dir, max);
        return hit == null ? null : new RayTraceResult(hit.getHitPosition(), getBlockAt(x, y, z), hit.getHitBlockFace(), null);
    }

    /** Nearest solid block box along the ray (voxel walk), or null. */
    public RayTraceResult rayTraceBlocks(Location start, Vector dir, double max) {
        if (dir.lengthSquared() == 0) return null;
        Vector s = start.toVector();
        Vector d = dir.clone().normalize();
        double[] sv = {s.getX(), s.getY(), s.getZ()};
        double[] dv = {d.getX(), d.getY(), d.getZ()};
        int[] p = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int i = 0; i < 3; i++) {
            p[i] = (int) Math.floor(sv[i]);
            delta[i] = dv[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dv[i]);
            next[i] = dv[i] == 0 ? Double.POSITIVE_INFINITY : (dv[i] > 0 ? p[i] + 1 - sv[i] : sv[i] - p[i]) * delta[i];
        }
        double t = 0;
        while (t <= max) {
            RayTraceResult hit = hitBlock(p[0], p[1], p[2], s, d, max);
            if (hit != null) return hit;
            int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            p[a] += dv[a] > 0 ? 1 : -1;
            t = next[a];
            next[a] += delta[a];
        }
        return null;
    }

    /**
     * The fluid collision mode and the passable-blocks flag are ignored here, while the real
     * method honours both.
     */
    @Override
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode,
            boolean ignorePassableBlocks, double raySize, Predicate<Entity> filter) {
        RayTraceResult best = rayTraceBlocks(start, direction, maxDistance);
        if (direction.lengthSquared() == 0) return best;
        Vector s = start.toVector();
        Vector d = direction.clone().normalize();
        double bestDist = best == null ? Double.POSITIVE_INFINITY : best.getHitPosition().distance(s);
        for (StEntity e : entities) {
            if (filter != null && !filter.test(e)) continue;
            RayTraceResult hit = e.getBoundingBox().expand(raySize).rayTrace(s, d, maxDistance);
            if (hit == null || hit.getHitPosition().distance(s) >= bestDist) continue;
            bestDist = hit.getHitPosition().distance(s);
            best = new RayTraceResult(hit.getHitPosition(), null, null, e);
        }
        return best;
    }

    // ---- sounds and particles change nothing; particles are only counted by type, as what players would see
    private final Map<Particle, Integer> particles = new HashMap<>();

    public Map<Particle, Integer> particles() { return particles; }

    /**
     * No sound reaches any player, unlike the real method.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * Only the count is tallied per particle type; location, offsets and data are dropped rather
     * than shown to players.
     */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.merge(particle, count, Integer::sum);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
            double extra, T data) {
        particles.merge(particle, count, Integer::sum);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data) {
        particles.merge(particle, count, Integer::sum);
    }
}
