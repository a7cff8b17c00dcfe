// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getHighestBlockYAt(int x, int z);

    int getMinHeight();

    int getMaxHeight();

    Location getSpawnLocation();

    WorldBorder getWorldBorder();

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    List<Entity> getEntities();

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    Entity spawnEntity(Location loc, EntityType type);

    Item dropItemNaturally(Location location, ItemStack item);

    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks);

    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks, Entity source);

    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode,
            boolean ignorePassableBlocks, double raySize, Predicate<Entity> filter);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data);
}
