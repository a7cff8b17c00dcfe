// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.command.PluginCommand;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    OfflinePlayer getOfflinePlayer(String name);

    List<World> getWorlds();

    BlockData createBlockData(Material material);

    BlockData createBlockData(String data);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    ItemFactory getItemFactory();

    PluginCommand getPluginCommand(String name);
}
