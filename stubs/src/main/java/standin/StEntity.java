// Stand-in game server (no registry serves one): the base of every entity, and the factory spawn() uses.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Zombie;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public abstract class StEntity implements Entity {
    protected final StWorld world;
    protected final Location location;
    private final UUID id;
    private final EntityType type;
    protected double width;
    protected double height;
    protected Vector velocity = new Vector();
    protected boolean gravity = true;
    protected boolean onGround;
    protected int fireTicks;
    protected boolean dead;
    protected boolean removed;
    protected int ticksLived;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final StDataContainer data = new StDataContainer();
    private String customName;
    private boolean customNameVisible;
    private final List<Entity> passengers = new ArrayList<>();
    private StEntity vehicle;
    private boolean invulnerable;
    private boolean silent;
    boolean persistent = true;

    protected StEntity(StWorld world, Location loc, EntityType type, UUID id, double width, double height) {
        this.world = world;
        this.type = type;
        this.id = id;
        this.width = width;
        this.height = height;
        this.location = loc.clone();
        location.setWorld(world);
        world.addEntity(this);
    }

    protected StEntity(StWorld world, Location loc, EntityType type, double width, double height) {
        this(world, loc, type, UUID.randomUUID(), width, height);
    }

    public static <T extends Entity> T create(Class<T> type, StWorld world, Location loc) {
        StEntity e;
        if (type == ArmorStand.class) e = new StArmorStand(world, loc);
        else if (type == Pig.class) e = new StPig(world, loc);
        else if (type == Zombie.class) e = new StZombie(world, loc);
        else if (type == Arrow.class) e = new StArrow(world, loc);
        else if (type == Snowball.class) e = new StSnowball(world, loc);
        else if (type == TNTPrimed.class) e = new StTnt(world, loc);
        else if (type == BlockDisplay.class) e = new StBlockDisplay(world, loc);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        return type.cast(e);
    }

    public static Entity create(EntityType type, StWorld world, Location loc) {
        switch (type) {
            case ARMOR_STAND: return create(ArmorStand.class, world, loc);
            case PIG: return create(Pig.class, world, loc);
            case ZOMBIE: return create(Zombie.class, world, loc);
            case ARROW: return create(Arrow.class, world, loc);
            case SNOWBALL: return create(Snowball.class, world, loc);
            case PRIMED_TNT: return create(TNTPrimed.class, world, loc);
            case BLOCK_DISPLAY: return create(BlockDisplay.class, world, loc);
            // Only the seven types above can be spawned and any other throws, where the server
            // spawns every spawnable type.
            default: throw new IllegalArgumentException("Cannot spawn entity of type " + type);
        }
    }

    /** One server tick. */
    public void tick() {
        ticksLived++;
    }

    /** Falls with the given gravity and comes to rest on top of a solid block. */
    protected void fall(double g) {
        if (gravity) velocity.setY(velocity.getY() - g);
        double x = location.getX() + velocity.getX();
        double y = location.getY() + velocity.getY();
        double z = location.getZ() + velocity.getZ();
        onGround = velocity.getY() <= 0 && world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).getType().isSolid();
        if (onGround) {
            y = Math.floor(y) + 1;
            velocity = new Vector();
        }
        location.setX(x);
        location.setY(y);
        location.setZ(z);
        velocity.multiply(0.98);
    }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return world; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public EntityType getType() { return type; }

    @Override
    public BoundingBox getBoundingBox() {
        double x = location.getX();
        double y = location.getY();
        double z = location.getZ();
        return new BoundingBox(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    @Override
    public boolean teleport(Location to) {
        location.setX(to.getX());
        location.setY(to.getY());
        location.setZ(to.getZ());
        location.setYaw(to.getYaw());
        location.setPitch(to.getPitch());
        for (Entity p : passengers) ((StEntity) p).seat(this);
        return true;
    }

    private void seat(StEntity on) {
        Location l = on.location;
        location.setX(l.getX());
        location.setY(l.getY() + on.height);
        location.setZ(l.getZ());
        for (Entity p : passengers) ((StEntity) p).seat(this);
    }

    @Override
    public Vector getVelocity() { return velocity.clone(); }

    @Override
    public void setVelocity(Vector v) { velocity = v.clone(); }

    @Override
    public boolean isOnGround() { return onGround; }

    @Override
    public void setGravity(boolean gravity) { this.gravity = gravity; }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> found = new ArrayList<>(world.getNearbyEntities(location, x, y, z));
        found.remove(this);
        return found;
    }

    @Override
    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    @Override
    public boolean addPassenger(Entity passenger) {
        StEntity p = (StEntity) passenger;
        // Unlike the server, no mount event is fired here, so listeners cannot cancel a mount;
        // only the exit event in removePassenger can block it.
        if (p == this || passengers.contains(p) || (p.vehicle != null && !p.leaveVehicle())) return false;
        passengers.add(p);
        p.vehicle = this;
        p.seat(this);
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (!passengers.contains(passenger)) return false;
        if (this instanceof Vehicle && passenger instanceof LivingEntity && !removed) {
            VehicleExitEvent event = new VehicleExitEvent((Vehicle) this, (LivingEntity) passenger);
            StServer.get().callEvent(event);
            if (event.isCancelled()) return false;
        }
        passengers.remove(passenger);
        ((StEntity) passenger).vehicle = null;
        return true;
    }

    @Override
    public Entity getVehicle() { return vehicle; }

    @Override
    public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(this); }

    @Override
    public int getFireTicks() { return fireTicks; }

    @Override
    public void setFireTicks(int ticks) { fireTicks = ticks; }

    @Override
    public boolean isInvulnerable() { return invulnerable; }

    @Override
    public void setInvulnerable(boolean flag) { invulnerable = flag; }

    @Override
    public void setSilent(boolean flag) { silent = flag; }

    @Override
    public String getCustomName() { return customName; }

    @Override
    public void setCustomName(String name) { customName = name; }

    @Override
    public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }

    @Override
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    @Override
    public boolean isDead() { return dead || removed; }

    @Override
    public boolean isValid() {
        return !removed && !dead && world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public void remove() {
        removed = true;
        for (Entity p : passengers) ((StEntity) p).vehicle = null;
        passengers.clear();
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
        world.removeEntity(this);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public synchronized void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    @Override
    public synchronized List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }

    @Override
    public synchronized boolean hasMetadata(String key) { return metadata.containsKey(key); }

    @Override
    public synchronized void removeMetadata(String key, Plugin owner) {
        List<MetadataValue> list = metadata.get(key);
        if (list == null) return;
        list.removeIf(v -> v.getOwningPlugin() == owner);
        if (list.isEmpty()) metadata.remove(key);
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String name) { return false; }

    @Override
    public boolean isOp() { return false; }

    @Override
    public String getName() {
        if (customName != null) return customName;
        StringBuilder name = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    @Override
    public boolean equals(Object o) { return o instanceof StEntity && ((StEntity) o).id.equals(id); }

    @Override
    public int hashCode() { return id.hashCode(); }
}
