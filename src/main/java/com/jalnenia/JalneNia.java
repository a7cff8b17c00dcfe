/*
 * Turns the server plugin's configuration into gun definitions, tagged custom items and chat
 * commands. On enable it creates the persistent-data keys, loads each gun section from the config
 * into a map keyed by lowercased id, then builds the stats, region, gun, workbench, vehicle and
 * silo helpers and registers most of them as event listeners. The item factory methods each stamp
 * a stack with one of those keys and look up optional model data, first on the GunType and then
 * along a fixed list of config paths, before applying it through a reflective helper. onCommand
 * dispatches on the command name to give items, show stats or gun details, start reloads and edit
 * settings. onTabComplete offers matching suggestions, filtered by the same permission nodes the
 * handlers check.
 */
package com.jalnenia;

import com.jalnenia.stats.PlayerStats;
import com.jalnenia.stats.StatsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class, and also the tab completer for every command that onEnable attaches it to. It
 * owns the gun registry and the per-player state that the mechanics classes reach through the
 * getters.
 */
public class JalneNia extends JavaPlugin implements TabCompleter {

    /**
     * Gun definitions keyed by the lowercased config key; loadGuns clears and refills this map on
     * enable and on every reload command. getLoadedGuns hands out this same map object, so holders
     * see the contents change on reload.
     */
    private final Map<String, GunType> loadedGuns = new HashMap<>();
    /**
     * Per-player state keyed by UUID. Entries are created on first lookup in getPlayerState, and
     * nothing in this class removes them, so a player keeps the same state object across calls for
     * as long as the plugin runs.
     */
    private final Map<UUID, PlayerState> playerStates = new HashMap<>();

    /**
     * Public keys shared with the listener classes to tag and recognise items in their persistent
     * data containers. They stay null until onEnable assigns them, so none of the item factories
     * below can be used before enable.
     */
    public NamespacedKey gunIdKey;
    public NamespacedKey ammoKey;
    public NamespacedKey grenadeKey;
    public NamespacedKey ammoModifierKey;
    public NamespacedKey gunModifierKey;
    public NamespacedKey ammoTypeKey;
    public NamespacedKey aaGunKey;
    public NamespacedKey planeKey;
    public NamespacedKey fighterKey;
    public NamespacedKey motorcycleKey;
    public NamespacedKey bomberKey;
    public NamespacedKey medkitKey;
    public NamespacedKey adrenalineKey;
    public NamespacedKey missileSiloCoreKey;
    public NamespacedKey missileItemKey;

    private RegionSupport regionSupport;
    private StatsManager statsManager;
    private BiplaneMechanics biplaneMechanics;
    private GunMechanics gunMechanics;
    private GunWorkbench gunWorkbench;

    /**
     * Startup order matters here: the keys are assigned before any helper is constructed, and the
     * config and guns are loaded before listeners go live, so an event handled right after
     * registration already finds both the keys and the gun map filled.
     */
    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();

        // Init NamespacedKeys
        gunIdKey = new NamespacedKey(this, "gun_id");
        // Each key is namespaced by this plugin, so the data stored under it cannot clash with
        // another plugin's data stored under the same short string.
        ammoKey = new NamespacedKey(this, "ammo");
        grenadeKey = new NamespacedKey(this, "grenade_type");
        ammoModifierKey = new NamespacedKey(this, "ammo_modifier");
        gunModifierKey = new NamespacedKey(this, "gun_modifier");
        ammoTypeKey = new NamespacedKey(this, "ammo_type");
        aaGunKey = new NamespacedKey(this, "aa_gun");
        planeKey = new NamespacedKey(this, "biplane");
        fighterKey = new NamespacedKey(this, "fighter_plane");
        motorcycleKey = new NamespacedKey(this, "motorcycle");
        bomberKey = new NamespacedKey(this, "bomber_plane");
        medkitKey = new NamespacedKey(this, "medkit");
        adrenalineKey = new NamespacedKey(this, "adrenaline");
        missileSiloCoreKey = new NamespacedKey(this, "missile_silo_core");
        missileItemKey = new NamespacedKey(this, "missile_item");

        // Init dependencies
        this.regionSupport = new RegionSupport(this);
        // The stats manager is initialised here but only registered as a listener further down,
        // after the gun mechanics; it is kept in a field so /stats and onDisable can use it.
        this.statsManager = new StatsManager(this);
        this.statsManager.init();

        // Load guns
        loadGuns();

        // Register TabCompleter
        if (getCommand("gun") != null) getCommand("gun").setTabCompleter(this);
        // Each null check skips a command that is missing from the plugin's command list, which
        // would otherwise throw on setTabCompleter. For a command name that onTabComplete has no
        // branch for, it returns an empty suggestion list.
        if (getCommand("ammo") != null) getCommand("ammo").setTabCompleter(this);
        if (getCommand("guninfo") != null) getCommand("guninfo").setTabCompleter(this);
        if (getCommand("stats") != null) getCommand("stats").setTabCompleter(this);
        if (getCommand("gunreload") != null) getCommand("gunreload").setTabCompleter(this);
        if (getCommand("gun_reload") != null) getCommand("gun_reload").setTabCompleter(this);
        if (getCommand("gunsettings") != null) getCommand("gunsettings").setTabCompleter(this);
        if (getCommand("aagun") != null) getCommand("aagun").setTabCompleter(this);
        if (getCommand("biplane") != null) getCommand("biplane").setTabCompleter(this);
        if (getCommand("fighter") != null) getCommand("fighter").setTabCompleter(this);
        if (getCommand("motorcycle") != null) getCommand("motorcycle").setTabCompleter(this);
        if (getCommand("bomber") != null) getCommand("bomber").setTabCompleter(this);
        if (getCommand("missilesilocore") != null) getCommand("missilesilocore").setTabCompleter(this);
        if (getCommand("missile") != null) getCommand("missile").setTabCompleter(this);

        // Register mechanics
        this.gunMechanics = new GunMechanics(this);
        // The gun mechanics instance is kept in a field because /gun_reload hands reloads to it
        // through getGunMechanics.
        getServer().getPluginManager().registerEvents(this.gunMechanics, this);
        getServer().getPluginManager().registerEvents(this.statsManager, this);
        
        // The workbench is kept so that the reload subcommands of /gun and /gunsettings can call
        // reloadRecipes on the same instance that is registered as a listener.
        this.gunWorkbench = new GunWorkbench(this);
        getServer().getPluginManager().registerEvents(this.gunWorkbench, this);
        // The AA gun and missile silo listeners are registered without keeping a reference;
        // nothing in this class needs to reach them after enable.
        getServer().getPluginManager().registerEvents(new AAGunMechanics(this), this);
        // The biplane mechanics are kept because onDisable asks them to clean up every plane that
        // is still active.
        this.biplaneMechanics = new BiplaneMechanics(this);
        getServer().getPluginManager().registerEvents(this.biplaneMechanics, this);
        getServer().getPluginManager().registerEvents(new MissileSiloMechanics(this), this);

        getLogger().info("JalneNia has been enabled!");
    }

    /**
     * The null checks cover an enable that failed before these fields were assigned; without them
     * a failed start would throw again during shutdown.
     */
    @Override
    public void onDisable() {
        if (statsManager != null) {
            statsManager.saveAll(false);
        }
        if (biplaneMechanics != null) {
            biplaneMechanics.cleanupAllPlanes();
        }
        getLogger().info("JalneNia has been disabled!");
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public RegionSupport getRegionSupport() {
        return regionSupport;
    }

    public GunMechanics getGunMechanics() {
        return gunMechanics;
    }

    /**
     * Rebuilds the registry from the current config. Each key under "guns" becomes a GunType built
     * from its own section, stored under the lowercased key; for example a section named "AK47" is
     * stored as "ak47", while the GunType is given the key "AK47" as written. Two keys that differ
     * only by case end up as one entry, the later one in iteration order winning. When there is no
     * "guns" section the map is left empty and the log reports 0.
     */
    private void loadGuns() {
        loadedGuns.clear();
        if (getConfig().contains("guns")) {
            for (String key : getConfig().getConfigurationSection("guns").getKeys(false)) {
                GunType gun = new GunType(getConfig().getConfigurationSection("guns." + key), key);
                loadedGuns.put(key.toLowerCase(), gun);
            }
        }
        getLogger().info("Loaded " + loadedGuns.size() + " guns.");
    }

    /**
     * Case-insensitive lookup that matches the lowercasing done in loadGuns; it returns null when
     * no gun has that id, and every caller checks for that.
     */
    public GunType getGun(String id) {
        return loadedGuns.get(id.toLowerCase());
    }

    /**
     * Returns the live registry, not a copy, so a caller that iterates it while a reload runs
     * would see it being cleared.
     */
    public Map<String, GunType> getLoadedGuns() {
        return loadedGuns;
    }

    /**
     * Lazily creates the player's state on first use, so callers always get a non-null object, and
     * two lookups for the same player return the same instance.
     */
    public PlayerState getPlayerState(Player player) {
        return playerStates.computeIfAbsent(player.getUniqueId(), k -> new PlayerState());
    }

    // Helper method to scan configuration for custom model data
    public Integer getCustomModelDataFromConfig(String... paths) {
        // The paths are tried in the order given and the first one present in the config wins,
        // even if it is not a number. Bukkit's getInt returns 0 for a non-integer value, and
        // applyCustomModel ignores 0, so a malformed first path leaves the item without custom
        // model data instead of falling through to the later paths. Returns null when no path
        // exists at all.
        for (String path : paths) {
            if (getConfig().contains(path)) {
                return getConfig().getInt(path);
            }
        }
        return null;
    }

    // Helper method to scan configuration for custom item model namespace
    public String getItemModelFromConfig(String... paths) {
        // Unlike the integer helper, a path that exists but holds an empty or blank string does
        // not stop the search, so the loop moves on to the next path. A found value is returned
        // trimmed.
        for (String path : paths) {
            if (getConfig().contains(path)) {
                String val = getConfig().getString(path);
                if (val != null && !val.trim().isEmpty()) {
                    return val.trim();
                }
            }
        }
        return null;
    }

    // Helper method to apply custom model data and item model safely
    public void applyCustomModel(ItemMeta meta, Integer customModelData, String itemModel) {
        // With no meta there is nothing to write to, so the call does nothing. Callers still set
        // the meta back on the stack afterwards.
        if (meta == null) return;
        // Only positive numbers are applied, so null and the 0 that getInt yields for a bad value
        // both leave any existing custom model data untouched.
        if (customModelData != null && customModelData > 0) {
            meta.setCustomModelData(customModelData);
        }
        // The item model string is normalised before use: "MyPack:Guns/Rifle" becomes
        // "mypack:guns/rifle", with namespace "mypack" and path "guns/rifle". "rifle" alone gets
        // the "minecraft" namespace. Splitting with a limit of 2 keeps any later colons inside the
        // path. Every failure in this block is swallowed by the outer catch, so a bad model never
        // stops the item from being created.
        if (itemModel != null && !itemModel.trim().isEmpty()) {
            try {
                String cleanModel = itemModel.trim().toLowerCase();
                String ns = "minecraft";
                String path = cleanModel;
                if (cleanModel.contains(":")) {
                    String[] parts = cleanModel.split(":", 2);
                    ns = parts[0];
                    path = parts[1];
                }
                
                org.bukkit.NamespacedKey modelKey;
                // The two-argument NamespacedKey constructor rejects characters that a key may not
                // contain; in that case the same path is retried under the minecraft namespace. If
                // that also fails, the outer catch ends the attempt and no model is set.
                try {
                    modelKey = new org.bukkit.NamespacedKey(ns, path);
                } catch (Throwable t) {
                    modelKey = org.bukkit.NamespacedKey.minecraft(path);
                }
                
                // Scan and invoke the setItemModel method dynamically
                boolean invoked = false;
                // The setter is found by reflection: first among the public methods, inherited
                // ones included, whose name matches "setItemModel" ignoring case and which take
                // exactly one argument. The first method that accepts the value wins and stops the
                // loop; a method that throws is skipped and the search goes on.
                for (java.lang.reflect.Method m : meta.getClass().getMethods()) {
                    if (m.getName().equalsIgnoreCase("setItemModel") && m.getParameterCount() == 1) {
                        try {
                            m.setAccessible(true);
                            Class<?> pType = m.getParameterTypes()[0];
                            // A parameter type to which a NamespacedKey can be assigned gets the
                            // key object. A String parameter gets the "namespace:path" text
                            // instead. Any other type is still tried with the key, and a failure
                            // there is caught so the next candidate is tried.
                            if (pType.isAssignableFrom(org.bukkit.NamespacedKey.class) || pType.isAssignableFrom(modelKey.getClass())) {
                                m.invoke(meta, modelKey);
                                invoked = true;
                                break;
                            } else if (pType.equals(String.class)) {
                                m.invoke(meta, ns + ":" + path);
                                invoked = true;
                                break;
                            } else {
                                // Fallback invoke with modelKey
                                try {
                                    m.invoke(meta, modelKey);
                                    invoked = true;
                                    break;
                                } catch (Throwable ignored) {}
                            }
                        } catch (Throwable ignored) {}
                    }
                }
                // When no public method succeeded, the search walks the meta's class hierarchy
                // upward and tries declared methods, including non-public ones, which is why
                // setAccessible is called first. For each class it then tries the methods declared
                // on the interfaces that class implements directly.
                if (!invoked) {
                    Class<?> clazz = meta.getClass();
                    while (clazz != null && !invoked) {
                        // Check declared methods
                        for (java.lang.reflect.Method m : clazz.getDeclaredMethods()) {
                            if (m.getName().equalsIgnoreCase("setItemModel") && m.getParameterCount() == 1) {
                                try {
                                    m.setAccessible(true);
                                    Class<?> pType = m.getParameterTypes()[0];
                                    if (pType.isAssignableFrom(org.bukkit.NamespacedKey.class) || pType.isAssignableFrom(modelKey.getClass())) {
                                        m.invoke(meta, modelKey);
                                        invoked = true;
                                        break;
                                    } else if (pType.equals(String.class)) {
                                        m.invoke(meta, ns + ":" + path);
                                        invoked = true;
                                        break;
                                    } else {
                                        // Unlike the public pass, the unknown-parameter case has
                                        // no inner try; a failure here is caught by the try around
                                        // this method, so the loop still continues with the next
                                        // declared method.
                                        m.invoke(meta, modelKey);
                                        invoked = true;
                                        break;
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                        if (invoked) break;
                        // Check interfaces as well
                        for (Class<?> iface : clazz.getInterfaces()) {
                            // Interface methods are always invoked with the key object whatever
                            // their parameter type; a mismatch throws, is caught, and the next
                            // method is tried.
                            for (java.lang.reflect.Method m : iface.getDeclaredMethods()) {
                                if (m.getName().equalsIgnoreCase("setItemModel") && m.getParameterCount() == 1) {
                                    try {
                                        m.setAccessible(true);
                                        m.invoke(meta, modelKey);
                                        invoked = true;
                                        break;
                                    } catch (Throwable ignored) {}
                                }
                            }
                            if (invoked) break;
                        }
                        // Climbing to the superclass ends the walk once Object's superclass, null,
                        // is reached, or earlier as soon as an invocation succeeds.
                        clazz = clazz.getSuperclass();
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Builds a gun stack that the rest of the plugin recognises by its gun id tag. The material
     * comes from the GunType's material name, uppercased. "netherite_horse_armor" is tried as
     * written and falls back to DIAMOND_HORSE_ARMOR when the running server's Material enum has no
     * such constant. Any other unknown name, such as "laser_rifle", makes valueOf throw
     * IllegalArgumentException, and the outer catch picks IRON_HORSE_ARMOR.
     */
    public ItemStack createGunItem(GunType gun) {
        Material material;
        try {
            String matStr = gun.getItemMaterial().toUpperCase();
            if (matStr.equals("NETHERITE_HORSE_ARMOR")) {
                try {
                    material = Material.valueOf("NETHERITE_HORSE_ARMOR");
                } catch (IllegalArgumentException e) {
                    material = Material.DIAMOND_HORSE_ARMOR;
                }
            } else {
                material = Material.valueOf(matStr);
            }
        } catch (IllegalArgumentException e) {
            material = Material.IRON_HORSE_ARMOR;
        }

        ItemStack item = new ItemStack(material);
        // The meta is a copy of the stack's meta, so every change below only takes effect through
        // the setItemMeta call at the end.
        ItemMeta meta = item.getItemMeta();
        // Ampersand colour codes in the configured name are turned into section-sign codes, so
        // "&cRifle" shows as red text.
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', gun.getItemName()));

        // Store Gun ID and full magazine of its default ammo type
        meta.getPersistentDataContainer().set(gunIdKey, PersistentDataType.STRING, gun.getId());
        // A fresh gun starts with a full magazine: the ammo count stored on the item equals the
        // gun's magazine size, which /gun_reload later compares against to decide whether a reload
        // is needed.
        meta.getPersistentDataContainer().set(ammoKey, PersistentDataType.INTEGER, gun.getMagSize());
        
        // A model number set on the GunType takes precedence; the three config spellings under the
        // gun's section are consulted only when it is null. The paths are built from getId, so
        // they point at the same section the gun was loaded from only when getId returns the key
        // as written.
        Integer cmd = gun.getCustomModelData();
        if (cmd == null) {
            cmd = getCustomModelDataFromConfig(
                "guns." + gun.getId() + ".customModelData",
                "guns." + gun.getId() + ".custom_model_data",
                "guns." + gun.getId() + ".customModel"
            );
        }
        
        // Same precedence for the item model string: the GunType value first, then the config
        // paths in the order listed.
        String model = gun.getItemModel();
        if (model == null) {
            model = getItemModelFromConfig(
                "guns." + gun.getId() + ".itemModel",
                "guns." + gun.getId() + ".item_model",
                "guns." + gun.getId() + ".custom_item_model"
            );
        }
        
        // Both values may be null here; applyCustomModel skips whichever one is missing.
        applyCustomModel(meta, cmd, model);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a stack of the gun's ammo item, tagged with the ammo type name so that any gun
     * sharing that type can be matched to it. An unknown material name makes valueOf throw; the
     * catch turns that, and any other exception, into a null return, which /ammo reports as an
     * invalid material.
     */
    public ItemStack createAmmoItem(GunType gun, int amount) {
        try {
            Material ammoMat = Material.valueOf(gun.getAmmoItem().toUpperCase());
            ItemStack ammoItem = new ItemStack(ammoMat, amount);
            ItemMeta meta = ammoItem.getItemMeta();
            // The "&f" prefix makes the name white, and the name is the ammo type as configured,
            // for example "9mm".
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&f" + gun.getAmmoType()));
            meta.getPersistentDataContainer().set(ammoTypeKey, PersistentDataType.STRING, gun.getAmmoType());
            
            // The lookup order runs from the gun's own section to shared "ammo" sections, keyed
            // first by the ammo type and then by the item material name exactly as configured, so
            // the first match among the gun-specific spellings beats any shared setting.
            Integer cmd = gun.getAmmoCustomModelData();
            if (cmd == null) {
                cmd = getCustomModelDataFromConfig(
                    "guns." + gun.getId() + ".ammoCustomModelData",
                    "guns." + gun.getId() + ".ammo_custom_model_data",
                    "guns." + gun.getId() + ".ammoCustomModel",
                    "ammo." + gun.getAmmoType() + ".customModelData",
                    "ammo." + gun.getAmmoItem() + ".customModelData"
                );
            }
            
            // The model string follows the same order, but has no "ammoCustomModel" spelling.
            String model = gun.getAmmoItemModel();
            if (model == null) {
                model = getItemModelFromConfig(
                    "guns." + gun.getId() + ".ammoItemModel",
                    "guns." + gun.getId() + ".ammo_item_model",
                    "ammo." + gun.getAmmoType() + ".itemModel",
                    "ammo." + gun.getAmmoItem() + ".itemModel"
                );
            }
            
            applyCustomModel(meta, cmd, model);
            ammoItem.setItemMeta(meta);
            return ammoItem;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The AA gun is a furnace stack carrying the aaGunKey tag with the value "true". The lore
     * lines are display text only; nothing in this class acts on them.
     */
    public ItemStack createAAGunItem() {
        ItemStack item = new ItemStack(Material.FURNACE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§6Anti-Aircraft Gun");
        meta.setLore(Arrays.asList(
            "§7Place on the ground to deploy an AA Gun.",
            "§7Right-click the block to mount and operate.",
            "§7Left-click while riding to fire homing missiles!",
            "§7Sneak-right-click with an empty hand to pick up."
        ));
        meta.getPersistentDataContainer().set(aaGunKey, PersistentDataType.STRING, "true");
        
        // The four config paths are tried in order, so a value under "vehicles.aagun" beats one
        // under "recipes.aagun" or the top-level "aagun" section.
        Integer cmd = getCustomModelDataFromConfig(
            "vehicles.aagun.customModelData",
            "vehicles.aagun.custom_model_data",
            "recipes.aagun.customModelData",
            "aagun.customModelData"
        );
        
        String model = getItemModelFromConfig(
            "vehicles.aagun.itemModel",
            "vehicles.aagun.item_model",
            "recipes.aagun.itemModel",
            "aagun.itemModel"
        );
        
        applyCustomModel(meta, cmd, model);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The biplane is a mangrove boat stack tagged with planeKey. Its model lookup tries the
     * "vehicles", "planes", "recipes" and top-level sections in that order.
     */
    public ItemStack createBiplaneItem() {
        ItemStack item = new ItemStack(Material.MANGROVE_BOAT);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§d§lRedwood Biplane");
        meta.setLore(Arrays.asList(
            "§7A beautifully crafted wooden biplane.",
            "§7Place on the ground to deploy.",
            "§eRight-click to board.",
            "§eRight-click or press F (Swap Key) to toggle engine.",
            "§eLeft-click while riding to fire dual machine guns!",
            "§eShift-sneak to land / dismantle."
        ));
        meta.getPersistentDataContainer().set(planeKey, PersistentDataType.STRING, "true");
        
        // "planes.biplane.custom_model_data" is accepted for the number, but only the camel-case
        // "itemModel" spelling is read under "planes" for the model string below.
        Integer cmd = getCustomModelDataFromConfig(
            "vehicles.biplane.customModelData",
            "vehicles.biplane.custom_model_data",
            "planes.biplane.customModelData",
            "planes.biplane.custom_model_data",
            "recipes.biplane.customModelData",
            "biplane.customModelData"
        );
        
        String model = getItemModelFromConfig(
            "vehicles.biplane.itemModel",
            "vehicles.biplane.item_model",
            "planes.biplane.itemModel",
            "recipes.biplane.itemModel",
            "biplane.itemModel"
        );
        
        applyCustomModel(meta, cmd, model);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The fighter is an oak boat stack tagged with fighterKey; the stated missile limit and
     * gunpowder refill appear only in its lore here.
     */
    public ItemStack createFighterItem() {
        ItemStack item = new ItemStack(Material.OAK_BOAT);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§8§lIron Fighter Jet");
        meta.setLore(Arrays.asList(
            "§7An armor-plated military fighter jet.",
            "§7Place on the ground to deploy.",
            "§eRight-click to board.",
            "§eRight-click or press F (Swap Key) to toggle engine.",
            "§eLeft-click while riding to fire homing missiles! (Max 6)",
            "§eClick with Gunpowder on the landed jet to replenish missiles.",
            "§eShift-sneak to land / dismantle."
        ));
        meta.getPersistentDataContainer().set(fighterKey, PersistentDataType.STRING, "true");
        
        // Same fallback order as the biplane, with "fighter" as the section name.
        Integer cmd = getCustomModelDataFromConfig(
            "vehicles.fighter.customModelData",
            "vehicles.fighter.custom_model_data",
            "planes.fighter.customModelData",
            "planes.fighter.custom_model_data",
            "recipes.fighter.customModelData",
            "fighter.customModelData"
        );
        
        String model = getItemModelFromConfig(
            "vehicles.fighter.itemModel",
            "vehicles.fighter.item_model",
            "planes.fighter.itemModel",
            "recipes.fighter.itemModel",
            "fighter.itemModel"
        );
        
        applyCustomModel(meta, cmd, model);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The motorcycle is a minecart stack tagged with motorcycleKey. Unlike the planes, it is
     * looked up under "vehicles" and "recipes" but not under "planes", and it also accepts a
     * "customModel" spelling.
     */
    public ItemStack createMotorcycleItem() {
        ItemStack item = new ItemStack(Material.MINECART);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§6§lIron Motorcycle");
        meta.setLore(Arrays.asList(
            "§7A powerful, fast land vehicle.",
            "§7Place on the ground to deploy.",
            "§eRight-click to board.",
            "§eRight-click or press F (Swap Key) to toggle engine.",
            "§eLeft-click while riding to hop/jump!",
            "§eShift-sneak to stop / dismantle."
        ));
        meta.getPersistentDataContainer().set(motorcycleKey, PersistentDataType.STRING, "true");
        
        Integer cmd = getCustomModelDataFromConfig(
            "vehicles.motorcycle.customModelData",
            "vehicles.motorcycle.custom_model_data",
            "vehicles.motorcycle.customModel",
            "recipes.motorcycle.customModelData",
            "motorcycle.customModelData"
        );
        
        String model = getItemModelFromConfig(
            "vehicles.motorcycle.itemModel",
            "vehicles.motorcycle.item_model",
            "recipes.motorcycle.itemModel",
            "motorcycle.itemModel"
        );
        
        applyCustomModel(meta, cmd, model);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The bomber is a dark oak boat stack tagged with bomberKey. The TNT bomb limit in its lore is
     * text only in this class.
     */
    public ItemStack createBomberItem() {
        ItemStack item = new ItemStack(Material.DARK_OAK_BOAT);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lHeavy Bomber");
        meta.setLore(Arrays.asList(
            "§7A heavy military bomber aircraft.",
            "§7Place on the ground to deploy.",
            "§eRight-click to board.",
            "§eRight-click or press F (Swap Key) to toggle engine.",
            "§eRight-click landed plane with TNT to load bombs! (Max 16)",
            "§eLeft-click while flying to drop TNT bombs!",
            "§eShift-sneak to land / dismantle."
        ));
        meta.getPersistentDataContainer().set(bomberKey, PersistentDataType.STRING, "true");
        
        Integer cmd = getCustomModelDataFromConfig(
            "vehicles.bomber.customModelData",
            "vehicles.bomber.custom_model_data",
            "planes.bomber.customModelData",
            "planes.bomber.custom_model_data",
            "recipes.bomber.customModelData",
            "bomber.customModelData"
        );
        
        String model = getItemModelFromConfig(
            "vehicles.bomber.itemModel",
            "vehicles.bomber.item_model",
            "planes.bomber.itemModel",
            "recipes.bomber.itemModel",
            "bomber.itemModel"
        );
        
        applyCustomModel(meta, cmd, model);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The medkit is a single glistering melon slice tagged with medkitKey. The healing described
     * in the lore is display text; this factory only builds the item.
     */
    public ItemStack createMedkitItem() {
        ItemStack item = new ItemStack(Material.GLISTERING_MELON_SLICE, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lTactical Medkit");
        meta.setLore(Arrays.asList(
            "§7A field emergency medical kit.",
            "§eRight-click to use & restore 10 HP (5 Hearts).",
            "§eClears Slowness, Poison, Wither & Fire."
        ));
        meta.getPersistentDataContainer().set(medkitKey, PersistentDataType.STRING, "true");
        
        // The medkit's model data is read from the "items", "recipes" and top-level "medkit"
        // sections, in that order.
        Integer cmd = getCustomModelDataFromConfig(
            "items.medkit.customModelData",
            "items.medkit.custom_model_data",
            "recipes.medkit.customModelData",
            "medkit.customModelData"
        );
        
        String model = getItemModelFromConfig(
            "items.medkit.itemModel",
            "items.medkit.item_model",
            "recipes.medkit.itemModel",
            "medkit.itemModel"
        );
        
        applyCustomModel(meta, cmd, model);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The adrenaline syringe is a single end rod tagged with adrenalineKey. The same "items",
     * "recipes", then top-level lookup order is used for its models.
     */
    public ItemStack createAdrenalineItem() {
        ItemStack item = new ItemStack(Material.END_ROD, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§a§lAdrenaline Syringe");
        meta.setLore(Arrays.asList(
            "§7A combat stimulant syringe.",
            "§eRight-click to inject.",
            "§eInstantly restores 4 HP (2 Hearts).",
            "§eGrants Speed II & Resistance I for 15s."
        ));
        meta.getPersistentDataContainer().set(adrenalineKey, PersistentDataType.STRING, "true");
        
        Integer cmd = getCustomModelDataFromConfig(
            "items.adrenaline.customModelData",
            "items.adrenaline.custom_model_data",
            "recipes.adrenaline.customModelData",
            "adrenaline.customModelData"
        );
        
        String model = getItemModelFromConfig(
            "items.adrenaline.itemModel",
            "items.adrenaline.item_model",
            "recipes.adrenaline.itemModel",
            "adrenaline.itemModel"
        );
        
        applyCustomModel(meta, cmd, model);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The silo core is a single smoker tagged with missileSiloCoreKey. The build instructions in
     * the lore describe a structure checked elsewhere, not here.
     */
    public ItemStack createMissileSiloCoreItem() {
        ItemStack item = new ItemStack(Material.SMOKER, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lMissile Silo Core");
        meta.setLore(Arrays.asList(
            "§7Core component for a Tactical Missile Silo.",
            "§eBuild a 3x3 Iron Block base with 2 Iron Bars on each corner.",
            "§ePlace this Smoker in the center above the base to assemble!",
            "§eRight-click assembled silo with a Tactical Missile to load."
        ));
        meta.getPersistentDataContainer().set(missileSiloCoreKey, PersistentDataType.STRING, "true");
        
        Integer cmd = getCustomModelDataFromConfig(
            "items.missile_silo_core.customModelData",
            "items.missile_silo_core.custom_model_data",
            "recipes.missile_silo_core.customModelData",
            "missile_silo_core.customModelData"
        );
        
        String model = getItemModelFromConfig(
            "items.missile_silo_core.itemModel",
            "items.missile_silo_core.item_model",
            "recipes.missile_silo_core.itemModel",
            "missile_silo_core.itemModel"
        );
        
        applyCustomModel(meta, cmd, model);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The missile is a single firework rocket tagged with missileItemKey. The TNT-to-power scale
     * in the lore is text only in this class.
     */
    public ItemStack createMissileItem() {
        ItemStack item = new ItemStack(Material.FIREWORK_ROCKET, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lTactical Missile");
        meta.setLore(Arrays.asList(
            "§7Heavy explosive ordnance.",
            "§eRight-click on an assembled Missile Silo to load.",
            "§eCustomize explosive strength with TNT (up to 64 TNT = Power 20)!"
        ));
        meta.getPersistentDataContainer().set(missileItemKey, PersistentDataType.STRING, "true");
        
        Integer cmd = getCustomModelDataFromConfig(
            "items.missile.customModelData",
            "items.missile.custom_model_data",
            "recipes.missile.customModelData",
            "missile.customModelData"
        );
        
        String model = getItemModelFromConfig(
            "items.missile.itemModel",
            "items.missile.item_model",
            "recipes.missile.itemModel",
            "missile.itemModel"
        );
        
        applyCustomModel(meta, cmd, model);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a grenade stack of the requested size. The type is matched ignoring case: "frag" or
     * "grenade" gives a clay ball tagged FRAG, and "flash" or "flashbang" gives glowstone dust
     * tagged FLASH. Any other text, including an empty string, gives a slime ball tagged SMOKE.
     * The amount is passed to ItemStack as is, with no clamping here.
     */
    public ItemStack createGrenadeItem(String type, int amount) {
        if (type.equalsIgnoreCase("frag") || type.equalsIgnoreCase("grenade")) {
            ItemStack grenade = new ItemStack(Material.CLAY_BALL, amount);
            ItemMeta meta = grenade.getItemMeta();
            meta.setDisplayName(ChatColor.RED + "M67 Frag Grenade");
            meta.setLore(Arrays.asList(
                ChatColor.GRAY + "A throwable explosive that",
                ChatColor.GRAY + "deals high AOE damage on impact."
            ));
            meta.getPersistentDataContainer().set(grenadeKey, PersistentDataType.STRING, "FRAG");
            
            // The config paths use the lowercased type as passed in, not the tag, so "frag" and
            // "grenade" read different sections: a type of "Grenade" looks under
            // "items.grenade_grenade", not "items.grenade_frag".
            Integer cmd = getCustomModelDataFromConfig(
                "items.grenade_" + type.toLowerCase() + ".customModelData",
                "items.grenade_" + type.toLowerCase() + ".custom_model_data",
                "recipes.grenade_" + type.toLowerCase() + ".customModelData",
                "grenades." + type.toLowerCase() + ".customModelData"
            );
            
            String model = getItemModelFromConfig(
                "items.grenade_" + type.toLowerCase() + ".itemModel",
                "items.grenade_" + type.toLowerCase() + ".item_model",
                "recipes.grenade_" + type.toLowerCase() + ".itemModel",
                "grenades." + type.toLowerCase() + ".itemModel"
            );
            
            applyCustomModel(meta, cmd, model);
            grenade.setItemMeta(meta);
            return grenade;
        } else if (type.equalsIgnoreCase("flash") || type.equalsIgnoreCase("flashbang")) {
            // The flashbang branch uses the same four-path lookup; "flash" and "flashbang"
            // likewise read separate sections.
            ItemStack grenade = new ItemStack(Material.GLOWSTONE_DUST, amount);
            ItemMeta meta = grenade.getItemMeta();
            meta.setDisplayName(ChatColor.WHITE + "M84 Flashbang");
            meta.setLore(Arrays.asList(
                ChatColor.GRAY + "Blinds and disorients anyone",
                ChatColor.GRAY + "in its blast radius."
            ));
            meta.getPersistentDataContainer().set(grenadeKey, PersistentDataType.STRING, "FLASH");
            
            Integer cmd = getCustomModelDataFromConfig(
                "items.grenade_" + type.toLowerCase() + ".customModelData",
                "items.grenade_" + type.toLowerCase() + ".custom_model_data",
                "recipes.grenade_" + type.toLowerCase() + ".customModelData",
                "grenades." + type.toLowerCase() + ".customModelData"
            );
            
            String model = getItemModelFromConfig(
                "items.grenade_" + type.toLowerCase() + ".itemModel",
                "items.grenade_" + type.toLowerCase() + ".item_model",
                "recipes.grenade_" + type.toLowerCase() + ".itemModel",
                "grenades." + type.toLowerCase() + ".itemModel"
            );
            
            applyCustomModel(meta, cmd, model);
            grenade.setItemMeta(meta);
            return grenade;
        } else {
            // Default fallback or smoke grenade
            ItemStack grenade = new ItemStack(Material.SLIME_BALL, amount);
            ItemMeta meta = grenade.getItemMeta();
            meta.setDisplayName(ChatColor.DARK_GRAY + "AN-M8 Smoke Grenade");
            meta.setLore(Arrays.asList(
                ChatColor.GRAY + "Spawns a thick cloud of",
                ChatColor.GRAY + "smoke upon landing."
            ));
            meta.getPersistentDataContainer().set(grenadeKey, PersistentDataType.STRING, "SMOKE");
            
            Integer cmd = getCustomModelDataFromConfig(
                "items.grenade_" + type.toLowerCase() + ".customModelData",
                "items.grenade_" + type.toLowerCase() + ".custom_model_data",
                "recipes.grenade_" + type.toLowerCase() + ".customModelData",
                "grenades." + type.toLowerCase() + ".customModelData"
            );
            
            String model = getItemModelFromConfig(
                "items.grenade_" + type.toLowerCase() + ".itemModel",
                "items.grenade_" + type.toLowerCase() + ".item_model",
                "recipes.grenade_" + type.toLowerCase() + ".itemModel",
                "grenades." + type.toLowerCase() + ".itemModel"
            );
            
            applyCustomModel(meta, cmd, model);
            grenade.setItemMeta(meta);
            return grenade;
        }
    }

    /**
     * Builds ammo carrying a modifier tag next to the ammo type tag. Five modifier names are
     * recognised, ignoring case; each sets a name prefix, a colour and two lore lines. Any other
     * name gives a white, unprefixed name with empty lore, but is still stored in the tag exactly
     * as passed. As in createAmmoItem, an unknown material or any other exception returns null.
     */
    public ItemStack createModifiedAmmoItem(GunType gun, String modifierType, int amount) {
        try {
            Material ammoMat = Material.valueOf(gun.getAmmoItem().toUpperCase());
            ItemStack ammoItem = new ItemStack(ammoMat, amount);
            ItemMeta meta = ammoItem.getItemMeta();
            
            String prefix = "";
            String color = ChatColor.WHITE.toString();
            List<String> lore = new ArrayList<>();
            
            if (modifierType.equalsIgnoreCase("FLAMING")) {
                prefix = "Incendiary ";
                color = ChatColor.RED.toString();
                lore.add("§7Ignites targets on impact.");
                lore.add("§7Sets fire for 4 seconds.");
            } else if (modifierType.equalsIgnoreCase("ARMOR_PIERCING")) {
                prefix = "Armor Piercing ";
                color = ChatColor.DARK_GRAY.toString();
                lore.add("§7Bypasses 30% of armor protection.");
                lore.add("§7Completely bypasses blocking shields!");
            } else if (modifierType.equalsIgnoreCase("SHOCK")) {
                prefix = "Shock ";
                color = ChatColor.YELLOW.toString();
                lore.add("§7Applies high electric static.");
                lore.add("§7Stuns and slows down the target.");
            } else if (modifierType.equalsIgnoreCase("GLOWING")) {
                prefix = "Tracker ";
                color = ChatColor.GREEN.toString();
                lore.add("§7Highlights the victim with an outline.");
                lore.add("§7Applies Glowing effect for 5 seconds.");
            } else if (modifierType.equalsIgnoreCase("PHASE")) {
                prefix = "Phase ";
                color = ChatColor.LIGHT_PURPLE.toString();
                lore.add("§7Phases through the first solid wall.");
                lore.add("§7Snipes enemies behind 1-block barricades.");
            }
            
            // The display name concatenates colour, prefix and ammo type, so FLAMING ammo for a
            // "7.62mm" gun reads "Incendiary 7.62mm" in red.
            meta.setDisplayName(color + prefix + gun.getAmmoType());
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(ammoModifierKey, PersistentDataType.STRING, modifierType);
            meta.getPersistentDataContainer().set(ammoTypeKey, PersistentDataType.STRING, gun.getAmmoType());
            
            // The modifier-specific paths come first: for gun "ak47" and modifier "FLAMING" these
            // are "guns.ak47.ammoCustomModelData_FLAMING" and
            // "guns.ak47.ammo_flaming_custom_model_data". Only when both are absent do the
            // GunType's ammo value and then the plain ammo paths apply, so every modifier shares
            // the plain ammo model unless it has its own entry.
            Integer cmd = getCustomModelDataFromConfig(
                "guns." + gun.getId() + ".ammoCustomModelData_" + modifierType,
                "guns." + gun.getId() + ".ammo_" + modifierType.toLowerCase() + "_custom_model_data"
            );
            if (cmd == null) {
                cmd = gun.getAmmoCustomModelData();
            }
            if (cmd == null) {
                cmd = getCustomModelDataFromConfig(
                    "guns." + gun.getId() + ".ammoCustomModelData",
                    "guns." + gun.getId() + ".ammo_custom_model_data",
                    "guns." + gun.getId() + ".ammoCustomModel"
                );
            }
            
            // The item model has no modifier-specific lookup and, unlike createAmmoItem, does not
            // consult the shared "ammo" sections.
            String model = gun.getAmmoItemModel();
            if (model == null) {
                model = getItemModelFromConfig(
                    "guns." + gun.getId() + ".ammoItemModel",
                    "guns." + gun.getId() + ".ammo_item_model"
                );
            }
            applyCustomModel(meta, cmd, model);
            
            ammoItem.setItemMeta(meta);
            return ammoItem;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Dispatches on the command's registered name rather than the label typed, so aliases reach
     * the same branch. The give commands and /gunreload come first, then /guninfo, which console
     * may use. After that, only players get through. Every matched branch returns true, and only
     * an unknown name reaches the final false, which makes Bukkit show the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("biplane")) {
            // The pattern variable binds the sender as a Player only inside this branch; console
            // senders are refused before the permission check.
            if (!(sender instanceof Player p)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            if (!p.hasPermission("jalnenia.admin")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            // addItem returns the stacks that did not fit, and that result is not used here, so
            // with a full inventory the confirmation is still sent.
            p.getInventory().addItem(createBiplaneItem());
            p.sendMessage(ChatColor.GREEN + "Given Redwood Biplane!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("fighter")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            if (!p.hasPermission("jalnenia.admin")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            p.getInventory().addItem(createFighterItem());
            p.sendMessage(ChatColor.GREEN + "Given Iron Fighter Jet!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("motorcycle")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            if (!p.hasPermission("jalnenia.admin")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            p.getInventory().addItem(createMotorcycleItem());
            p.sendMessage(ChatColor.GREEN + "Given Iron Motorcycle!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("bomber")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            if (!p.hasPermission("jalnenia.admin")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            p.getInventory().addItem(createBomberItem());
            p.sendMessage(ChatColor.GREEN + "Given Heavy Bomber!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("aagun")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            if (!p.hasPermission("jalnenia.admin")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }

            p.getInventory().addItem(createAAGunItem());
            p.sendMessage(ChatColor.GREEN + "Given Anti-Aircraft Gun!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("medkit")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            if (!p.hasPermission("jalnenia.admin")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            p.getInventory().addItem(createMedkitItem());
            p.sendMessage(ChatColor.GREEN + "Given Tactical Medkit!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("adrenaline")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            if (!p.hasPermission("jalnenia.admin")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            p.getInventory().addItem(createAdrenalineItem());
            p.sendMessage(ChatColor.GREEN + "Given Adrenaline Syringe!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("missilesilocore")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            if (!p.hasPermission("jalnenia.admin")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            p.getInventory().addItem(createMissileSiloCoreItem());
            p.sendMessage(ChatColor.GREEN + "Given Missile Silo Core!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("missile")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            if (!p.hasPermission("jalnenia.admin")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            p.getInventory().addItem(createMissileItem());
            p.sendMessage(ChatColor.GREEN + "Given Tactical Missile!");
            return true;
        }

        // Reloads the config file and the gun registry only. Unlike the reload subcommands of /gun
        // and /gunsettings, it does not rebuild the workbench recipes. It checks permission on the
        // sender, so console may use it.
        if (command.getName().equalsIgnoreCase("gunreload")) {
            if (!sender.hasPermission("jalnenia.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            reloadConfig();
            loadGuns();
            sender.sendMessage(ChatColor.GREEN + "JalneNia configuration successfully reloaded!");
            return true;
        }

        // Works from console and, unlike the /gun handler and tab completion, does not check the
        // per-gun permission before showing details.
        if (command.getName().equalsIgnoreCase("guninfo")) {
            if (args.length == 0) {
                sender.sendMessage(ChatColor.RED + "Usage: /guninfo <id>");
                return true;
            }
            GunType gun = getGun(args[0]);
            if (gun == null) {
                sender.sendMessage(ChatColor.RED + "Gun not found.");
                return true;
            }
            showGunInfo(sender, gun);
            return true;
        }

        // All commands below require player
        if (!(sender instanceof Player p)) {
            sender.sendMessage(ChatColor.RED + "Only players can execute these gun commands.");
            return true;
        }

        // With no argument the sender's own stats are shown. A cached entry is displayed at once;
        // otherwise getStatsOrLoad runs on an async thread so a database read does not stall the
        // server tick, and the result is sent from a task scheduled back on the main thread, where
        // Bukkit expects player messaging to happen.
        if (command.getName().equalsIgnoreCase("stats")) {
            if (args.length == 0) {
                // Self stats
                PlayerStats cached = statsManager.getStats(p.getUniqueId());
                if (cached != null) {
                    displayStats(p, cached);
                } else {
                    p.sendMessage(ChatColor.YELLOW + "Loading your statistics, please wait...");
                    Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                        PlayerStats loaded = statsManager.getStatsOrLoad(p.getUniqueId(), p.getName());
                        Bukkit.getScheduler().runTask(this, () -> {
                            if (loaded == null) {
                                p.sendMessage(ChatColor.RED + "No stats found for this player.");
                            } else {
                                displayStats(p, loaded);
                            }
                        });
                    });
                }
                return true;
            }
            
            // Bukkit.getPlayer resolves only online players. An online target takes the same
            // cached-or-async path as self stats, while any other name falls through to the
            // offline lookup below.
            String targetName = args[0];
            Player targetPlayer = Bukkit.getPlayer(targetName);

            if (targetPlayer != null) {
                PlayerStats cached = statsManager.getStats(targetPlayer.getUniqueId());
                if (cached != null) {
                    displayStats(p, cached);
                } else {
                    p.sendMessage(ChatColor.YELLOW + "Loading statistics, please wait...");
                    Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                        PlayerStats loaded = statsManager.getStatsOrLoad(targetPlayer.getUniqueId(), targetPlayer.getName());
                        Bukkit.getScheduler().runTask(this, () -> {
                            if (loaded == null) {
                                p.sendMessage(ChatColor.RED + "No stats found for this player.");
                            } else {
                                displayStats(p, loaded);
                            }
                        });
                    });
                }
                return true;
            } else {
                // Not online, query async database
                p.sendMessage(ChatColor.YELLOW + "Searching database for offline player " + targetName + "...");
                // The offline name lookup runs async because Bukkit.getOfflinePlayer(String) can
                // block. A name that has never joined and is not online gets a "never played"
                // reply, scheduled back on the main thread like every other reply here.
                Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                    org.bukkit.OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                    if (offlinePlayer == null || (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline())) {
                        Bukkit.getScheduler().runTask(this, () -> {
                            p.sendMessage(ChatColor.RED + "Player " + targetName + " has never played on this server.");
                        });
                        return;
                    }

                    PlayerStats loaded = statsManager.getStatsOrLoad(offlinePlayer.getUniqueId(), offlinePlayer.getName());
                    Bukkit.getScheduler().runTask(this, () -> {
                        if (loaded == null) {
                            p.sendMessage(ChatColor.RED + "No stats found for this player.");
                        } else {
                            displayStats(p, loaded);
                        }
                    });
                });
                return true;
            }
        }

        // Subcommands are tested before gun ids, in the order reload, list, info, then the vehicle
        // names and their aliases. A gun whose config key is one of those words, such as "list" or
        // "plane", therefore cannot be given through this command.
        if (command.getName().equalsIgnoreCase("gun")) {
            if (args.length == 0) {
                p.sendMessage(ChatColor.RED + "Usage: /gun <id> OR /gun list OR /gun info <id> OR /gun reload");
                return true;
            }
            if (args[0].equalsIgnoreCase("reload")) {
                if (!p.hasPermission("jalnenia.admin")) {
                    p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                    return true;
                }
                // Besides the config and the guns, this reload also rebuilds the workbench
                // recipes. The null check matters only if enable stopped before the workbench was
                // created.
                reloadConfig();
                loadGuns();
                if (gunWorkbench != null) {
                    gunWorkbench.reloadRecipes();
                }
                p.sendMessage(ChatColor.GREEN + "JalneNia configuration and recipes successfully reloaded!");
                return true;
            }
            if (args[0].equalsIgnoreCase("list")) {
                p.sendMessage(ChatColor.GREEN + "Available guns:");
                // The registry is a HashMap, so the order of the listed guns is not fixed; each
                // line shows the lowercased key followed by the translated display name.
                for (String key : loadedGuns.keySet()) {
                    GunType gun = loadedGuns.get(key);
                    p.sendMessage(ChatColor.YELLOW + "- " + key + ChatColor.GRAY + " (" + ChatColor.translateAlternateColorCodes('&', gun.getItemName()) + ChatColor.GRAY + ")");
                }
                return true;
            }
            if (args[0].equalsIgnoreCase("info")) {
                if (args.length < 2) {
                    p.sendMessage(ChatColor.RED + "Usage: /gun info <id>");
                    return true;
                }
                GunType gun = getGun(args[1]);
                if (gun == null) {
                    p.sendMessage(ChatColor.RED + "Gun not found.");
                    return true;
                }
                showGunInfo(p, gun);
                return true;
            }
            
            if (args[0].equalsIgnoreCase("aagun") || args[0].equalsIgnoreCase("aa_gun")) {
                if (!p.hasPermission("jalnenia.admin")) {
                    p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                    return true;
                }
                p.getInventory().addItem(createAAGunItem());
                p.sendMessage(ChatColor.GREEN + "Given Anti-Aircraft Gun!");
                return true;
            }

            if (args[0].equalsIgnoreCase("biplane") || args[0].equalsIgnoreCase("plane")) {
                if (!p.hasPermission("jalnenia.admin")) {
                    p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                    return true;
                }
                p.getInventory().addItem(createBiplaneItem());
                p.sendMessage(ChatColor.GREEN + "Given Redwood Biplane!");
                return true;
            }

            if (args[0].equalsIgnoreCase("fighter") || args[0].equalsIgnoreCase("jet")) {
                if (!p.hasPermission("jalnenia.admin")) {
                    p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                    return true;
                }
                p.getInventory().addItem(createFighterItem());
                p.sendMessage(ChatColor.GREEN + "Given Iron Fighter Jet!");
                return true;
            }

            if (args[0].equalsIgnoreCase("motorcycle") || args[0].equalsIgnoreCase("bike")) {
                if (!p.hasPermission("jalnenia.admin")) {
                    p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                    return true;
                }
                p.getInventory().addItem(createMotorcycleItem());
                p.sendMessage(ChatColor.GREEN + "Given Iron Motorcycle!");
                return true;
            }

            if (args[0].equalsIgnoreCase("bomber") || args[0].equalsIgnoreCase("bomber_plane")) {
                if (!p.hasPermission("jalnenia.admin")) {
                    p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                    return true;
                }
                p.getInventory().addItem(createBomberItem());
                p.sendMessage(ChatColor.GREEN + "Given Heavy Bomber!");
                return true;
            }
            
            // Anything not matched above is treated as a gun id. The permission node uses the
            // lowercased id, so gun "AK47" needs "jalnenia.gun.ak47" or the wildcard
            // "jalnenia.gun.*".
            GunType gun = getGun(args[0]);
            if (gun == null) {
                p.sendMessage(ChatColor.RED + "Gun not found.");
                return true;
            }
            if (!p.hasPermission("jalnenia.gun." + gun.getId().toLowerCase()) && !p.hasPermission("jalnenia.gun.*")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to obtain this gun (" + gun.getId() + ")!");
                return true;
            }
            
            ItemStack item = createGunItem(gun);
            p.getInventory().addItem(item);
            p.sendMessage(ChatColor.GREEN + "Given " + gun.getItemName());
            return true;
        }

        // Without "list", the argument is tried first as a gun id and then as an ammo type name.
        // Permission and the ammo item both come from the gun found, and a fixed stack of 64 is
        // given.
        if (command.getName().equalsIgnoreCase("ammo")) {
            if (args.length == 0) {
                p.sendMessage(ChatColor.RED + "Usage: /ammo <gun_id/ammo_name> OR /ammo list");
                return true;
            }
            if (args[0].equalsIgnoreCase("list")) {
                p.sendMessage(ChatColor.GREEN + "Available ammo types:");
                // Entries combine the ammo type and item name, so guns sharing both collapse into
                // one line, while the same type on two different materials shows twice.
                Set<String> ammos = new HashSet<>();
                for (GunType g : loadedGuns.values()) {
                    ammos.add(g.getAmmoType() + " (" + g.getAmmoItem() + ")");
                }
                for (String ammoType : ammos) {
                    p.sendMessage(ChatColor.YELLOW + "- " + ammoType);
                }
                return true;
            }
            
            // When the id lookup fails, the ammo type is matched four ways, ignoring case: against
            // the arguments joined by spaces, against that text with the type's spaces turned into
            // underscores, against the arguments joined by underscores, and with all spaces
            // removed on both sides. For a type "5.56 NATO", both "/ammo 5.56 nato" and "/ammo
            // 5.56_NATO" match.
            GunType gun = getGun(args[0]);
            if (gun == null) {
                String searchStr = String.join(" ", args);
                String searchStrUnderscores = String.join("_", args);
                for (GunType g : loadedGuns.values()) {
                    String aType = g.getAmmoType();
                    if (aType.equalsIgnoreCase(searchStr) || 
                        aType.replace(" ", "_").equalsIgnoreCase(searchStr) ||
                        aType.replace(" ", "_").equalsIgnoreCase(searchStrUnderscores) ||
                        aType.replace(" ", "").equalsIgnoreCase(searchStr.replace(" ", ""))) {
                        // The first gun with a matching type wins. Registry order is not fixed, so
                        // when several guns share an ammo type, which gun's permission and model
                        // data apply can vary.
                        gun = g;
                        break;
                    }
                }
            }
            
            if (gun == null) {
                p.sendMessage(ChatColor.RED + "Gun or ammo type not found.");
                return true;
            }
            
            if (!p.hasPermission("jalnenia.gun." + gun.getId().toLowerCase()) && !p.hasPermission("jalnenia.gun.*")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to obtain ammo for this gun (" + gun.getId() + ")!");
                return true;
            }
            
            // createAmmoItem returns null when the configured material is not a valid name, which
            // is the case reported below.
            ItemStack ammoItem = createAmmoItem(gun, 64);
            if (ammoItem != null) {
                p.getInventory().addItem(ammoItem);
                p.sendMessage(ChatColor.GREEN + "Given ammo: " + gun.getAmmoType());
            } else {
                p.sendMessage(ChatColor.RED + "Invalid ammo material in config.");
            }
            return true;
        }

        // Prints the same list as "/gun list", but as its own command; since it sits after the
        // player gate, only players can run it.
        if (command.getName().equalsIgnoreCase("guns")) {
            p.sendMessage(ChatColor.GREEN + "Available guns:");
            for (String key : loadedGuns.keySet()) {
                GunType gun = loadedGuns.get(key);
                p.sendMessage(ChatColor.YELLOW + "- " + key + ChatColor.GRAY + " (" + ChatColor.translateAlternateColorCodes('&', gun.getItemName()) + ChatColor.GRAY + ")");
            }
            return true;
        }

        // Admin-only. The amount defaults to 1, is raised to at least 1, and keeps 1 when the text
        // is not a number: "/grenade flash 0" and "/grenade flash abc" both give one. Larger
        // numbers are not capped here.
        if (command.getName().equalsIgnoreCase("grenade")) {
            if (!p.hasPermission("jalnenia.admin")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            if (args.length == 0) {
                p.sendMessage(ChatColor.RED + "Usage: /grenade <frag/flash/smoke> [amount]");
                return true;
            }
            String type = args[0].toLowerCase();
            int amount = 1;
            if (args.length > 1) {
                try {
                    amount = Math.max(1, Integer.parseInt(args[1]));
                } catch (NumberFormatException ignored) {}
            }
            
            ItemStack item;
            ItemMeta meta;
            
            // This chain validates the type and builds a stack whose meta only supplies the
            // display name for the confirmation message. The stack actually given is rebuilt by
            // createGrenadeItem, which also applies the config model data. Only the literal
            // "smoke" reaches the smoke branch, because unknown types are refused here even though
            // createGrenadeItem would turn them into smoke.
            if (type.equals("frag") || type.equals("grenade")) {
                item = new ItemStack(Material.CLAY_BALL, amount);
                meta = item.getItemMeta();
                meta.setDisplayName(ChatColor.RED + "M67 Frag Grenade");
                meta.setLore(Arrays.asList(
                    ChatColor.GRAY + "A throwable explosive that",
                    ChatColor.GRAY + "deals high AOE damage on impact."
                ));
                meta.getPersistentDataContainer().set(grenadeKey, PersistentDataType.STRING, "FRAG");
            } else if (type.equals("flash") || type.equals("flashbang")) {
                item = new ItemStack(Material.GLOWSTONE_DUST, amount);
                meta = item.getItemMeta();
                meta.setDisplayName(ChatColor.WHITE + "M84 Flashbang");
                meta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Blinds and disorients anyone",
                    ChatColor.GRAY + "in its blast radius."
                ));
                meta.getPersistentDataContainer().set(grenadeKey, PersistentDataType.STRING, "FLASH");
            } else if (type.equals("smoke")) {
                item = new ItemStack(Material.SLIME_BALL, amount);
                meta = item.getItemMeta();
                meta.setDisplayName(ChatColor.DARK_GRAY + "AN-M8 Smoke Grenade");
                meta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Spawns a thick cloud of",
                    ChatColor.GRAY + "smoke upon landing."
                ));
                meta.getPersistentDataContainer().set(grenadeKey, PersistentDataType.STRING, "SMOKE");
            } else {
                p.sendMessage(ChatColor.RED + "Unknown grenade type. Choose: frag, flash, smoke");
                return true;
            }
            
            item = createGrenadeItem(type, amount);
            p.getInventory().addItem(item);
            p.sendMessage(ChatColor.GREEN + "Given " + meta.getDisplayName());
            return true;
        }

        // The reload is refused in this order: no item or no meta in the main hand, no gun id tag,
        // a gun id that is no longer in the registry (silently), a full magazine, partial reloads
        // disabled, or a reload already running. For example, with a magazine of 30, holding 30
        // gives "already full", holding 12 is refused only when allowPartialReload is false, and
        // holding 0 always goes on to startReload.
        if (command.getName().equalsIgnoreCase("gun_reload")) {
            // Check main hand gun
            ItemStack item = p.getInventory().getItemInMainHand();
            if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
                p.sendMessage(ChatColor.RED + "You must hold a weapon to reload!");
                return true;
            }
            ItemMeta meta = item.getItemMeta();
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            if (!pdc.has(gunIdKey, PersistentDataType.STRING)) {
                p.sendMessage(ChatColor.RED + "You must hold a weapon to reload!");
                return true;
            }
            String gunId = pdc.get(gunIdKey, PersistentDataType.STRING);
            GunType gun = getGun(gunId);
            if (gun == null) return true;

            // A gun stack without an ammo tag counts as empty, so it can always be reloaded.
            int currentAmmo = pdc.getOrDefault(ammoKey, PersistentDataType.INTEGER, 0);
            if (currentAmmo >= gun.getMagSize()) {
                p.sendMessage(ChatColor.YELLOW + "Your magazine is already full!");
                return true;
            }

            // The setting defaults to true when absent, so partial reloads are allowed unless the
            // config turns them off.
            if (currentAmmo > 0 && !getConfig().getBoolean("settings.allowPartialReload", true)) {
                p.sendMessage(ChatColor.RED + "Partial reloads are disabled! You must empty your magazine to reload.");
                return true;
            }

            PlayerState state = getPlayerState(p);
            if (state.isReloading()) {
                p.sendMessage(ChatColor.RED + "You are already reloading!");
                return true;
            }

            // The held stack, the gun definition and the shared state object are all passed on;
            // the reloading flag checked just above is part of that state.
            getGunMechanics().startReload(p, item, gun, state);
            return true;
        }
        
        // The permission check uses the sender, but because this branch sits after the player-only
        // gate, console senders never reach it.
        if (command.getName().equalsIgnoreCase("gunsettings")) {
            if (!sender.hasPermission("jalnenia.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }

            if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
                sender.sendMessage(ChatColor.GOLD + "=== " + ChatColor.YELLOW + "Gun Plugin Settings" + ChatColor.GOLD + " ===");
                
                // This list is repeated in onTabComplete; a setting added to one copy must be
                // added to the other for it to be both listed and suggested.
                String[] settingsToDisplay = {
                    "settings.gunsRequirePermissionPerType",
                    "settings.regionProtectionBypassPermission",
                    "settings.explosionsBreakBlocks",
                    "settings.disabledWorlds",
                    "settings.damageFalloffEnabled",
                    "settings.pvpOnly",
                    "settings.friendlyFire",
                    "settings.reloadInterruptOnDamage",
                    "settings.allowPartialReload",
                    "settings.infiniteAmmoInCreative",
                    "vehicles.fuelSystem.enabled",
                    "vehicles.fuelSystem.fuelItem",
                    "vehicles.despawnWhenUnused",
                    "vehicles.allowMultiplePassengers"
                };
                
                for (String path : settingsToDisplay) {
                    Object val = getConfig().get(path);
                    // A missing setting is shown with the value written here; the value is only
                    // displayed, never stored in the config.
                    if (val == null) {
                        // default values shown when the setting is unset
                        if (path.equals("settings.gunsRequirePermissionPerType")) val = false;
                        else if (path.equals("settings.regionProtectionBypassPermission")) val = "jalnenia.bypass.regions";
                        else if (path.equals("settings.explosionsBreakBlocks")) val = false;
                        else if (path.equals("settings.disabledWorlds")) val = new ArrayList<String>();
                        else if (path.equals("settings.damageFalloffEnabled")) val = true;
                        else if (path.equals("settings.pvpOnly")) val = false;
                        else if (path.equals("settings.friendlyFire")) val = true;
                        else if (path.equals("settings.reloadInterruptOnDamage")) val = true;
                        else if (path.equals("settings.allowPartialReload")) val = true;
                        else if (path.equals("settings.infiniteAmmoInCreative")) val = true;
                        else if (path.equals("vehicles.fuelSystem.enabled")) val = false;
                        else if (path.equals("vehicles.fuelSystem.fuelItem")) val = "COAL";
                        else if (path.equals("vehicles.despawnWhenUnused")) val = 0;
                        else if (path.equals("vehicles.allowMultiplePassengers")) val = true;
                    }
                    sender.sendMessage(ChatColor.YELLOW + path + ChatColor.GRAY + ": " + ChatColor.WHITE + val);
                }
                return true;
            }

            // Same reload as "/gun reload", including the workbench recipes.
            if (args[0].equalsIgnoreCase("reload")) {
                reloadConfig();
                loadGuns();
                if (gunWorkbench != null) {
                    gunWorkbench.reloadRecipes();
                }
                sender.sendMessage(ChatColor.GREEN + "JalneNia configuration and recipes successfully reloaded!");
                return true;
            }

            // Any path is accepted, not only the listed ones, and only the third argument is used,
            // so a value containing spaces is cut at the first word. The value is typed by
            // parsing: "true" or "false" in any case become booleans, "5" an Integer, "2.5" a
            // Double, and anything else, such as "COAL", stays a String. The change is written to
            // disk, but guns are not reloaded.
            if (args[0].equalsIgnoreCase("set")) {
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Usage: /gunsettings set <setting_path> <value>");
                    return true;
                }
                String path = args[1];
                String valStr = args[2];
                
                Object val;
                if (valStr.equalsIgnoreCase("true")) {
                    val = true;
                } else if (valStr.equalsIgnoreCase("false")) {
                    val = false;
                } else {
                    try {
                        val = Integer.parseInt(valStr);
                    } catch (NumberFormatException e) {
                        try {
                            val = Double.parseDouble(valStr);
                        } catch (NumberFormatException e2) {
                            val = valStr;
                        }
                    }
                }
                
                getConfig().set(path, val);
                saveConfig();
                sender.sendMessage(ChatColor.GREEN + "Setting " + ChatColor.YELLOW + path + ChatColor.GREEN + " has been set to " + ChatColor.YELLOW + val + ChatColor.GREEN + " and saved!");
                return true;
            }

            // Any other first argument ends here with the usage line.
            sender.sendMessage(ChatColor.RED + "Usage: /gunsettings [list | set <path> <value> | reload]");
            return true;
        }

        return false;
    }

    /**
     * The ratio is shown with two decimals and accuracy with one decimal plus a literal percent
     * sign, so 1.5 prints as "1.50" and 66.666 as "66.7%".
     */
    private void displayStats(Player p, PlayerStats stats) {
        p.sendMessage(ChatColor.DARK_GRAY + "--------------------------------------------------");
        p.sendMessage(ChatColor.GOLD + "Statistics for " + ChatColor.YELLOW + stats.getUsername());
        p.sendMessage(ChatColor.GRAY + " - Kills: " + ChatColor.GREEN + stats.getKills());
        p.sendMessage(ChatColor.GRAY + " - Deaths: " + ChatColor.RED + stats.getDeaths());
        p.sendMessage(ChatColor.GRAY + " - K/D Ratio: " + ChatColor.AQUA + String.format("%.2f", stats.getKDRatio()));
        p.sendMessage(ChatColor.GRAY + " - Shots Fired: " + ChatColor.WHITE + stats.getShotsFired());
        p.sendMessage(ChatColor.GRAY + " - Accuracy: " + ChatColor.YELLOW + String.format("%.1f%%", stats.getAccuracy()));
        p.sendMessage(ChatColor.DARK_GRAY + "--------------------------------------------------");
    }

    /**
     * Only the item name has its colour codes translated; category and weight are uppercased for
     * display, and reload speed is shown in seconds next to the reload type.
     */
    public void showGunInfo(CommandSender sender, GunType gun) {
        sender.sendMessage(ChatColor.DARK_GRAY + "--------------------------------------------------");
        sender.sendMessage(ChatColor.GOLD + "Gun Specifications: " + ChatColor.YELLOW + ChatColor.translateAlternateColorCodes('&', gun.getItemName()) + ChatColor.GRAY + " (" + gun.getId() + ")");
        sender.sendMessage(ChatColor.GRAY + " - Category: " + ChatColor.WHITE + gun.getItemCategory().toUpperCase() + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + "Weight: " + ChatColor.WHITE + gun.getWeight().toUpperCase());
        sender.sendMessage(ChatColor.GRAY + " - Damage: " + ChatColor.RED + gun.getDamage() + ChatColor.DARK_GRAY + " (Min: " + ChatColor.RED + gun.getMinDamage() + ChatColor.DARK_GRAY + ")");
        sender.sendMessage(ChatColor.GRAY + " - Headshot Multiplier: " + ChatColor.YELLOW + "x" + gun.getHeadshotMultiplier());
        sender.sendMessage(ChatColor.GRAY + " - Fire Rate: " + ChatColor.GREEN + gun.getFireRate() + " RPS" + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + "Reload: " + ChatColor.GREEN + gun.getReloadSpeed() + "s (" + gun.getReloadType() + ")");
        sender.sendMessage(ChatColor.GRAY + " - Magazine Size: " + ChatColor.AQUA + gun.getMagSize() + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + "Ammo: " + ChatColor.AQUA + gun.getAmmoType() + " (" + gun.getAmmoItem() + ")");
        sender.sendMessage(ChatColor.GRAY + " - Max Range: " + ChatColor.LIGHT_PURPLE + gun.getMaxRange() + " blocks");
        sender.sendMessage(ChatColor.GRAY + " - Pellet Count: " + ChatColor.WHITE + gun.getPelletCount() + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + "Spread: " + ChatColor.WHITE + gun.getSpread());
        sender.sendMessage(ChatColor.GRAY + " - Vertical Recoil: " + ChatColor.WHITE + gun.getVerticalRecoil() + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + "Horizontal Recoil: " + ChatColor.WHITE + gun.getHorizontalRecoil());
        sender.sendMessage(ChatColor.DARK_GRAY + "--------------------------------------------------");
    }

    /**
     * Candidates are offered when they start with the lowercased text typed so far, and an empty
     * list, never null, is returned for commands and argument positions not handled. Gun ids are
     * filtered by the same per-gun or wildcard permission nodes that /gun and /ammo check.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> list = new ArrayList<>();
        if (command.getName().equalsIgnoreCase("gunsettings")) {
            if (args.length == 1) {
                String search = args[0].toLowerCase();
                if ("list".startsWith(search)) list.add("list");
                if ("set".startsWith(search)) list.add("set");
                if ("reload".startsWith(search)) list.add("reload");
            } else if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
                String search = args[1].toLowerCase();
                String[] settingsToDisplay = {
                    "settings.gunsRequirePermissionPerType",
                    "settings.regionProtectionBypassPermission",
                    "settings.explosionsBreakBlocks",
                    "settings.disabledWorlds",
                    "settings.damageFalloffEnabled",
                    "settings.pvpOnly",
                    "settings.friendlyFire",
                    "settings.reloadInterruptOnDamage",
                    "settings.allowPartialReload",
                    "settings.infiniteAmmoInCreative",
                    "vehicles.fuelSystem.enabled",
                    "vehicles.fuelSystem.fuelItem",
                    "vehicles.despawnWhenUnused",
                    "vehicles.allowMultiplePassengers"
                };
                for (String path : settingsToDisplay) {
                    if (path.toLowerCase().startsWith(search)) list.add(path);
                }
            } else if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
                String search = args[2].toLowerCase();
                if ("true".startsWith(search)) list.add("true");
                if ("false".startsWith(search)) list.add("false");
            }
            return list;
        }
        if (command.getName().equalsIgnoreCase("gun")) {
            if (args.length == 1) {
                String search = args[0].toLowerCase();
                if ("list".startsWith(search)) list.add("list");
                if ("info".startsWith(search)) list.add("info");
                // Vehicle names are suggested only to admins, matching the check in the /gun
                // handler. The aliases the handler also accepts, such as "plane", "jet" and
                // "bike", are not offered.
                if ("aagun".startsWith(search) && sender.hasPermission("jalnenia.admin")) {
                    list.add("aagun");
                }
                if ("biplane".startsWith(search) && sender.hasPermission("jalnenia.admin")) {
                    list.add("biplane");
                }
                if ("fighter".startsWith(search) && sender.hasPermission("jalnenia.admin")) {
                    list.add("fighter");
                }
                if ("motorcycle".startsWith(search) && sender.hasPermission("jalnenia.admin")) {
                    list.add("motorcycle");
                }
                if ("bomber".startsWith(search) && sender.hasPermission("jalnenia.admin")) {
                    list.add("bomber");
                }
                for (String id : loadedGuns.keySet()) {
                    if (id.toLowerCase().startsWith(search)) {
                        if (sender.hasPermission("jalnenia.gun." + id.toLowerCase()) || sender.hasPermission("jalnenia.gun.*")) {
                            list.add(id);
                        }
                    }
                }
            } else if (args.length == 2 && args[0].equalsIgnoreCase("info")) {
                // The second argument of "info" completes gun ids, though the info handler itself
                // does not check these permissions.
                String search = args[1].toLowerCase();
                for (String id : loadedGuns.keySet()) {
                    if (id.toLowerCase().startsWith(search)) {
                        if (sender.hasPermission("jalnenia.gun." + id.toLowerCase()) || sender.hasPermission("jalnenia.gun.*")) {
                            list.add(id);
                        }
                    }
                }
            }
        } else if (command.getName().equalsIgnoreCase("guninfo")) {
            if (args.length == 1) {
                String search = args[0].toLowerCase();
                for (String id : loadedGuns.keySet()) {
                    if (id.toLowerCase().startsWith(search)) {
                        if (sender.hasPermission("jalnenia.gun." + id.toLowerCase()) || sender.hasPermission("jalnenia.gun.*")) {
                            list.add(id);
                        }
                    }
                }
            }
        } else if (command.getName().equalsIgnoreCase("ammo")) {
            if (args.length == 1) {
                String search = args[0].toLowerCase();
                if ("list".startsWith(search)) list.add("list");
                for (String id : loadedGuns.keySet()) {
                    if (id.toLowerCase().startsWith(search)) {
                        if (sender.hasPermission("jalnenia.gun." + id.toLowerCase()) || sender.hasPermission("jalnenia.gun.*")) {
                            list.add(id);
                        }
                    }
                }
                // Ammo types are offered with spaces replaced by underscores so each suggestion is
                // a single argument, which the /ammo handler's underscore comparison accepts.
                // Unlike gun ids, ammo names are not filtered by permission, and a name matching a
                // gun id is listed in both loops.
                Set<String> uniqueAmmos = new HashSet<>();
                for (GunType gun : loadedGuns.values()) {
                    uniqueAmmos.add(gun.getAmmoType().replace(" ", "_"));
                }
                for (String ammo : uniqueAmmos) {
                    if (ammo.toLowerCase().startsWith(search)) {
                        list.add(ammo);
                    }
                }
            }
        } else if (command.getName().equalsIgnoreCase("stats")) {
            if (args.length == 1) {
                String search = args[0].toLowerCase();
                // Only online players are suggested, although /stats also accepts names of offline
                // players.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.getName().toLowerCase().startsWith(search)) {
                        list.add(player.getName());
                    }
                }
            }
        } else if (command.getName().equalsIgnoreCase("grenade")) {
            // Offers the three type names the grenade handler accepts; the aliases "grenade" and
            // "flashbang" are not suggested.
            if (args.length == 1) {
                String search = args[0].toLowerCase();
                if ("frag".startsWith(search)) list.add("frag");
                if ("flash".startsWith(search)) list.add("flash");
                if ("smoke".startsWith(search)) list.add("smoke");
            }
        }
        return list;
    }
}
