// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Unlike Bukkit, which throws once a server has been set, this replaces the current server on
     * every call.
     */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(String name) { return server.getPlayer(name); }

    @SuppressWarnings("deprecation")
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static BlockData createBlockData(Material material) { return server.createBlockData(material); }

    public static BlockData createBlockData(String data) { return server.createBlockData(data); }

    public static ItemFactory getItemFactory() { return server.getItemFactory(); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
}
