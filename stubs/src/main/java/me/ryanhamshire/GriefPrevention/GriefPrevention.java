// Stand-in for GriefPrevention (no registry serves it): only the members the plug-in calls.
package me.ryanhamshire.GriefPrevention;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Constructing it sets instance and an empty claim store. PvP rules apply in no world until set.
 */
public class GriefPrevention extends JavaPlugin {
    public static GriefPrevention instance;
    public DataStore dataStore = new DataStore();
    private final Map<String, Boolean> pvpRules = new ConcurrentHashMap<>();

    public GriefPrevention() {
        instance = this;
    }

    public boolean pvpRulesApply(World world) {
        return pvpRules.getOrDefault(world.getName(), false);
    }

    /** Stand-in only: sets whether PvP rules apply in a world. */
    public void setPvpRulesApply(World world, boolean apply) {
        pvpRules.put(world.getName(), apply);
    }
}
