/*
 * Turns a smoker on an iron-block and iron-bar frame into a missile silo: placing and
 * right-clicking check the frame, a right-click with a Tactical Missile loads it, and later
 * right-clicks open a control inventory for TNT, target and launch. Per-core state is a SiloData
 * kept in the silos map by block location, created on first right-click and mirrored into the
 * core's tile container so the load survives restarts. The control view carries no silo reference,
 * so each click looks the silo up again near the player. Typed coordinates go through an async
 * chat handler that hands the SiloData over via pendingCoordPlayers and applies results on the
 * main thread. Launch resets the silo, then a repeating task flies an armor stand up and down and
 * detonates at the target.
 */
package com.jalnenia;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * One instance serves every silo; the plugin reference supplies the item keys, the missile item
 * factory and the region check used at launch.
 */
public class MissileSiloMechanics implements Listener {
    private final JalneNia plugin;
    /**
     * The control inventory has no marker of its own, so onGUIClick recognises it only by
     * comparing the view title with this exact string, colour code included.
     */
    private static final String SILO_GUI_TITLE = ChatColor.DARK_GRAY + "Missile Silo Controls";

    // Written by the async chat handler and by main-thread clicks and quits.
    private final Map<UUID, SiloData> pendingCoordPlayers = new ConcurrentHashMap<>();

    /**
     * Mutable per-core state with public fields changed in place by the handlers; the same object
     * can be held by the silos map and by a pending chat entry at once.
     */
    public static class SiloData {
        public Location coreLocation;
        public boolean loaded = false;
        public int tntCount = 0;
        /**
         * Never written to the tile by saveSilo, so after a restart readSilo yields null here and
         * a target must be set again.
         */
        public Location targetLocation = null;
        public ArmorStand displayStand = null; // Hologram of loaded missile on top of core

        public SiloData(Location loc) {
            this.coreLocation = loc;
        }

        /**
         * Yield rises linearly from 2.0 at 0 TNT by 18/32 per TNT and is capped at 20.0: 16 TNT
         * gives 2 + 0.5 × 18 = 11.0, 32 gives 20.0, and any count above 32 (the controls allow up
         * to 64) still gives 20.0. Dividing by 32.0 keeps the ratio fractional.
         */
        public double getExplosiveStrength() {
            double baseStrength = 2.0;
            double maxAdd = 18.0;
            double ratio = tntCount / 32.0; // Max strength achieved at 32 TNT
            double strength = baseStrength + ratio * maxAdd;
            return Math.min(20.0, strength);
        }
    }

    /**
     * Read and written only from main-thread handlers; the async chat handler reaches SiloData
     * through pendingCoordPlayers instead. Keys are block locations, so a lookup must use the same
     * world and integer coordinates.
     */
    private final Map<Location, SiloData> silos = new HashMap<>();

    public MissileSiloMechanics(JalneNia plugin) {
        this.plugin = plugin;
    }

    /**
     * Used at placement, on each right-click of a smoker and when a missile is used on a smoker.
     * It checks only the nine iron blocks under the core and the eight iron bars at the corners,
     * so the four edge positions beside the core are not tested; the first mismatch returns false.
     */
    public static boolean isValidSilo(Block smokerBlock) {
        if (smokerBlock == null || smokerBlock.getType() != Material.SMOKER) return false;
        World w = smokerBlock.getWorld();
        int bx = smokerBlock.getX();
        int by = smokerBlock.getY();
        int bz = smokerBlock.getZ();

        // 1. Iron Block platform at Y - 1 (3x3 grid)
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Offsets -1 to 1 on X and Z cover the 3×3 square directly under the core at by -
                // 1.
                if (w.getBlockAt(bx + dx, by - 1, bz + dz).getType() != Material.IRON_BLOCK) {
                    return false;
                }
            }
        }

        // 2. Iron Bars at 4 corners (2 blocks high at Y and Y + 1)
        int[][] corners = {
                {-1, -1}, {1, -1}, {-1, 1}, {1, 1}
        };

        // Each corner needs bars both at core height and one block above; a corner with a single
        // bar fails.
        for (int[] c : corners) {
            if (w.getBlockAt(bx + c[0], by, bz + c[1]).getType() != Material.IRON_BARS) {
                return false;
            }
            if (w.getBlockAt(bx + c[0], by + 1, bz + c[1]).getType() != Material.IRON_BARS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only items recognised as silo cores are checked, so ordinary smokers place as usual. A
     * placement on a bad frame is cancelled and the help text sent; a valid one only confirms, and
     * no SiloData is created until the first right-click.
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        Block placed = event.getBlockPlaced();

        if (placed != null && placed.getType() == Material.SMOKER) {
            if (isMissileSiloCoreItem(item)) {
                if (!isValidSilo(placed)) {
                    event.setCancelled(true);
                    Player p = event.getPlayer();
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                    p.sendMessage(ChatColor.RED + "⚠ Missile Silo Core must be placed on a valid Missile Silo structure!");
                    p.sendMessage(ChatColor.GOLD + "=== How to build a Missile Silo ===");
                    p.sendMessage(ChatColor.YELLOW + "1. Build a 3x3 platform of Iron Blocks on the ground.");
                    p.sendMessage(ChatColor.YELLOW + "2. Place Iron Bars 2 blocks high on all 4 corners of the 3x3 platform.");
                    p.sendMessage(ChatColor.YELLOW + "3. Place the Missile Silo Core (Smoker) in the center on top of the Iron Blocks.");
                } else {
                    Player p = event.getPlayer();
                    p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_PLACE, 1f, 1f);
                    p.sendMessage(ChatColor.GREEN + "✅ Missile Silo Core assembled! Right-click with a Tactical Missile to load it.");
                }
            }
        }
    }

    /**
     * A core is recognised by the plugin's key with a string value, or failing that by a smoker
     * whose colour-stripped display name equals "Missile Silo Core" ignoring case; a null key goes
     * straight to the name check.
     */
    private boolean isMissileSiloCoreItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        if (plugin.missileSiloCoreKey != null && pdc.has(plugin.missileSiloCoreKey, PersistentDataType.STRING)) {
            return true;
        }
        if (item.getType() == Material.SMOKER && item.getItemMeta().hasDisplayName()) {
            String display = ChatColor.stripColor(item.getItemMeta().getDisplayName());
            return display.equalsIgnoreCase("Missile Silo Core");
        }
        return false;
    }

    /**
     * Any smoker on a valid frame is treated as a silo here, whether or not it was placed from a
     * core item.
     */
    @EventHandler
    public void onBlockInteract(PlayerInteractEvent event) {
        // Only execute this logic once, strictly for the player's main hand (which prevents double execution of Left/Right Click events)
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) return;

        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.SMOKER) return;

        // Intercept ONLY Right-Clicks on the block
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        if (!isValidSilo(block)) {
            return;
        }

        // This is a valid assembled Missile Silo! Handle loading and opening GUI
        event.setCancelled(true);
        Player p = event.getPlayer();
        Location loc = block.getLocation();
        // Silo state is keyed by the block's location, so the same core always maps to the same
        // SiloData until the block is broken. After a restart it is read back from the core.
        SiloData data = silos.computeIfAbsent(loc, this::readSilo);
        // The hologram is not saved with its chunk, so a loaded silo gets it back here.
        if (data.loaded && (data.displayStand == null || !data.displayStand.isValid())) spawnMissileDisplay(data);

        ItemStack held = p.getInventory().getItemInMainHand();
        boolean holdingMissile = isMissileItem(held);

        // Loading consumes one missile from the main hand; the TNT count keeps the value data
        // already holds, which is 0 after readSilo on an unloaded core, after an unload and after
        // a launch.
        if (!data.loaded) {
            // Not loaded yet, check if we have a missile to load it instantly
            if (holdingMissile) {
                // Reducing a stack of one to zero empties the hand.
                held.setAmount(held.getAmount() - 1);
                data.loaded = true;
                spawnMissileDisplay(data);
                // Saved at once so the load survives a restart even if the controls are never
                // opened.
                saveSilo(data);
                p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_USE, 1f, 1.2f);
                p.playSound(p.getLocation(), Sound.ITEM_ARMOR_EQUIP_CHAIN, 1f, 0.8f);
                p.sendMessage(ChatColor.GREEN + "🚀 Tactical Missile loaded into Silo! Right-click Silo Core to access control panel.");
            } else {
                p.sendMessage(ChatColor.YELLOW + "⚠ Missile Silo Core assembled! Right-click with a Tactical Missile to load it.");
            }
        } else {
            // Loaded! Open the detailed Control GUI
            openSiloGUI(p, data);
        }
    }

    /**
     * Same two-way recognition as for cores: the plugin key with a string value, or a firework
     * rocket named "Tactical Missile" after stripping colours, case ignored.
     */
    private boolean isMissileItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        if (plugin.missileItemKey != null && pdc.has(plugin.missileItemKey, PersistentDataType.STRING)) {
            return true;
        }
        if (item.getType() == Material.FIREWORK_ROCKET && item.getItemMeta().hasDisplayName()) {
            String display = ChatColor.stripColor(item.getItemMeta().getDisplayName());
            return display.equalsIgnoreCase("Tactical Missile");
        }
        return false;
    }

    /**
     * Second handler on the same event: a right-click with a missile anywhere except on a valid
     * silo core is cancelled so the rocket cannot be fired by hand, while on a silo it returns
     * uncancelled and onBlockInteract does the loading. It does not filter on hand, so an off-hand
     * missile is blocked too.
     */
    @EventHandler
    public void onPlayerInteractMissile(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        if (!isMissileItem(item)) return;

        Action action = event.getAction();
        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            Block block = event.getClickedBlock();
            if (block != null && block.getType() == Material.SMOKER) {
                if (isValidSilo(block)) {
                    return; // Let missile load or GUI logic process it
                }
            }

            event.setCancelled(true);
            Player p = event.getPlayer();
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            p.sendMessage(ChatColor.RED + "⚠ You cannot launch a Tactical Missile by hand!");
            p.sendMessage(ChatColor.YELLOW + "Right-click on an assembled Missile Silo to load and launch it.");
        }
    }

    /**
     * Removing first keeps at most one hologram per SiloData even when called on an already loaded
     * silo. The stand sits at the block centre (+0.5 on X and Z) just under the top face (+0.9),
     * and marker mode removes its hitbox.
     */
    private void spawnMissileDisplay(SiloData data) {
        removeMissileDisplay(data);
        Location spawnLoc = data.coreLocation.clone().add(0.5, 0.9, 0.5);
        ArmorStand stand = (ArmorStand) spawnLoc.getWorld().spawnEntity(spawnLoc, EntityType.ARMOR_STAND);
        stand.setInvisible(true);
        stand.setGravity(false);
        stand.setMarker(true);
        stand.getEquipment().setHelmet(new ItemStack(Material.TNT));
        stand.getEquipment().setItemInMainHand(new ItemStack(Material.END_ROD));
        stand.setCustomName(ChatColor.RED + "" + ChatColor.BOLD + "Tactical Missile");
        stand.setCustomNameVisible(true);
        // Not saved with the chunk, so no stale hologram outlives an unload or restart.
        stand.setPersistent(false);
        data.displayStand = stand;
    }

    /**
     * The load is kept on the core's tile state as well (missileItemKey holds the TNT count while
     * a missile is loaded), so it outlives a restart.
     */
    private void saveSilo(SiloData data) {
        // A core broken while its controls were open has nothing left to keep the load on.
        if (!(data.coreLocation.getBlock().getState() instanceof org.bukkit.block.TileState state)) return;
        // Called after each change to loaded or tntCount: loading, TNT edits, unloading and
        // launch. A stored 0 still means loaded with no TNT, while an absent key means unloaded,
        // which is what readSilo's -1 default tells apart.
        if (data.loaded) state.getPersistentDataContainer().set(plugin.missileItemKey, PersistentDataType.INTEGER, data.tntCount);
        else state.getPersistentDataContainer().remove(plugin.missileItemKey);
        // getState returns a snapshot, so without update the key change would never reach the
        // block.
        state.update();
    }

    /**
     * Rebuilds state from the core's container: a stored 12 gives loaded with 12 TNT, while no
     * value yields the -1 default, so loaded is false and tntCount is max(0, -1) = 0. Target and
     * hologram are not restored here, and the cast expects a tile-state block such as the smoker
     * callers pass.
     */
    private SiloData readSilo(Location loc) {
        SiloData data = new SiloData(loc);
        int tnt = ((org.bukkit.block.TileState) loc.getBlock().getState()).getPersistentDataContainer().getOrDefault(plugin.missileItemKey, PersistentDataType.INTEGER, -1);
        data.loaded = tnt >= 0;
        data.tntCount = Math.max(0, tnt);
        return data;
    }

    /**
     * A stand that is already dead stays referenced; onBlockInteract tests isValid as well as
     * null, so that case is still respawned.
     */
    private void removeMissileDisplay(SiloData data) {
        if (data.displayStand != null && !data.displayStand.isDead()) {
            data.displayStand.remove();
            data.displayStand = null;
        }
    }

    /**
     * Builds a fresh 27-slot inventory on every call, so each refresh reopens the view. Slots 10,
     * 12, 14, 16 and 22 hold the buttons that onGUIClick dispatches on by raw slot number, so
     * moving one here needs the same change there.
     */
    public void openSiloGUI(Player p, SiloData data) {
        Inventory inv = Bukkit.createInventory(p, 27, SILO_GUI_TITLE);

        // Glass pane border
        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.setDisplayName(" ");
        border.setItemMeta(borderMeta);
        // Every slot is filled first and the buttons overwrite their slots afterwards.
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, border);
        }

        // 1. TNT Slot (value comes from inventory)
        ItemStack tntItem = new ItemStack(Material.TNT, Math.max(1, data.tntCount));
        ItemMeta tntMeta = tntItem.getItemMeta();
        tntMeta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Warhead TNT Charge");
        tntMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Current Load: " + ChatColor.YELLOW + data.tntCount + " TNT",
                ChatColor.GRAY + "Explosive Power: " + ChatColor.RED + String.format("%.1f", data.getExplosiveStrength()) + " / 20.0",
                ChatColor.GRAY + "(Max 20.0 yield reached at 32 TNT)",
                "",
                ChatColor.YELLOW + "[Left-Click] Add 1 TNT from Inventory",
                ChatColor.YELLOW + "[Shift-Left-Click] Add Max TNT from Inventory",
                ChatColor.RED + "[Right-Click] Remove TNT to Inventory"
        ));
        tntItem.setItemMeta(tntMeta);
        inv.setItem(10, tntItem);

        // 2. Target Lock Compass
        ItemStack targetItem = new ItemStack(Material.COMPASS);
        ItemMeta targetMeta = targetItem.getItemMeta();
        targetMeta.setDisplayName(ChatColor.AQUA + "" + ChatColor.BOLD + "Target Location");
        String targetStr = data.targetLocation != null ? 
                "X: " + data.targetLocation.getBlockX() + " Y: " + data.targetLocation.getBlockY() + " Z: " + data.targetLocation.getBlockZ() : 
                ChatColor.RED + "Not Set (Required)";
        targetMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Target Coordinates:",
                ChatColor.WHITE + targetStr,
                "",
                ChatColor.YELLOW + "[Left-Click] Lock target to crosshair block",
                ChatColor.AQUA + "[Right-Click] Type X Z coordinates in chat"
        ));
        targetItem.setItemMeta(targetMeta);
        inv.setItem(12, targetItem);

        // 3. Status / Info Item
        ItemStack statusItem = new ItemStack(Material.FIREWORK_ROCKET);
        // Information only: a click on slot 14 matches no branch in onGUIClick and does nothing
        // beyond the cancel.
        ItemMeta statusMeta = statusItem.getItemMeta();
        statusMeta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD + "Missile Armed");
        statusMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Status: " + ChatColor.GREEN + "ARMED & READY",
                ChatColor.GRAY + "Warhead Power: " + ChatColor.RED + String.format("%.1f", data.getExplosiveStrength()) + " / 20.0",
                ChatColor.GRAY + "Target: " + (data.targetLocation != null ? ChatColor.GREEN + "LOCKED" : ChatColor.RED + "NOT SET"),
                ChatColor.GRAY + "Range: " + ChatColor.YELLOW + "Unlimited"
        ));
        statusItem.setItemMeta(statusMeta);
        inv.setItem(14, statusItem);

        // 4. Launch Button
        ItemStack launchBtn = new ItemStack(Material.REDSTONE_BLOCK);
        // The lore follows the target state, and onGUIClick refuses to launch while the target is
        // null.
        ItemMeta launchMeta = launchBtn.getItemMeta();
        launchMeta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "🚀 LAUNCH MISSILE!");
        launchMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Click to launch missile at locked target!",
                data.targetLocation != null ? ChatColor.GREEN + "Target: X: " + data.targetLocation.getBlockX() + " Z: " + data.targetLocation.getBlockZ() : ChatColor.RED + "⚠ TARGET NOT SET! Click Compass first.",
                ChatColor.RED + "WARNING: Causes massive high-yield explosion."
        ));
        launchBtn.setItemMeta(launchMeta);
        inv.setItem(16, launchBtn);

        // 5. Unload Button
        ItemStack unloadBtn = new ItemStack(Material.HOPPER);
        ItemMeta unloadMeta = unloadBtn.getItemMeta();
        unloadMeta.setDisplayName(ChatColor.YELLOW + "Retrieve Missile");
        unloadMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "Click to eject Tactical Missile & TNT back to inventory."
        ));
        unloadBtn.setItemMeta(unloadMeta);
        inv.setItem(22, unloadBtn);

        p.openInventory(inv);
        p.playSound(p.getLocation(), Sound.BLOCK_IRON_DOOR_OPEN, 1f, 1.2f);
    }

    /**
     * Every click in a view with the silo title is cancelled first, clicks in the player's own
     * inventory below included, so no items move while the controls are open; only raw slots 0–26,
     * the top inventory, go on to be handled.
     */
    @EventHandler
    public void onGUIClick(InventoryClickEvent event) {
        if (!event.getView().getTitle().equals(SILO_GUI_TITLE)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player p = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= 27) return;

        // Get target silo from target block or nearby silos
        Block b = p.getTargetBlockExact(8);
        if (b == null || b.getType() != Material.SMOKER) {
            b = null;
            for (Map.Entry<Location, SiloData> entry : silos.entrySet()) {
                // The world test comes first because Location.distance rejects locations in
                // different worlds.
                if (entry.getKey().getWorld().equals(p.getWorld()) && entry.getKey().distance(p.getLocation()) < 10) {
                    b = entry.getKey().getBlock();
                    break;
                }
            }
        }

        // A tracked location whose smoker has since been replaced fails here and closes the view.
        if (b == null || b.getType() != Material.SMOKER) {
            p.closeInventory();
            return;
        }

        SiloData data = silos.get(b.getLocation());
        // Only loaded silos have controls; an entry dropped by onBlockBreak or unloaded via slot
        // 22 closes the view.
        if (data == null || !data.loaded) {
            p.closeInventory();
            return;
        }

        // Slot 10: TNT Charge (Left-click to add 1 from inventory, Shift-Left-click to load as much as fits, Right-click to unload up to 16, Shift-Right-click to unload all)
        if (slot == 10) {
            // Right-click takes out up to 16 and shift-right-click all of it; whatever the
            // inventory cannot hold comes back from addItem and is dropped at the player's feet.
            if (event.isRightClick()) {
                // Unload all or stacks of 16 to inventory
                if (data.tntCount > 0) {
                    int removeAmount = event.isShiftClick() ? data.tntCount : Math.min(16, data.tntCount);
                    data.tntCount -= removeAmount;
                    for (ItemStack left : p.getInventory().addItem(new ItemStack(Material.TNT, removeAmount)).values()) {
                        p.getWorld().dropItemNaturally(p.getLocation(), left);
                    }
                    p.playSound(p.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1f);
                }
            } else {
                // Add TNT from inventory!
                int needed = 64 - data.tntCount;
                // The load is capped at 64: a plain click adds 1, shift adds min(64 - count, TNT
                // carried), so 50 loaded and 30 carried gives 14, leaving 64 loaded and 16
                // carried. At 64 nothing happens and no message is sent. Any click that is not a
                // right-click, middle-click included, takes this branch.
                if (needed > 0) {
                    int available = countTNT(p);
                    if (available > 0) {
                        int addAmount = event.isShiftClick() ? Math.min(needed, available) : 1;
                        data.tntCount += addAmount;
                        // countTNT has already shown at least addAmount is carried, so removeTNT
                        // can take the full amount.
                        removeTNT(p, addAmount);
                        p.playSound(p.getLocation(), Sound.ITEM_ARMOR_EQUIP_GENERIC, 1f, 1.2f);
                    } else {
                        p.sendMessage(ChatColor.RED + "You don't have any TNT in your inventory!");
                    }
                }
            }
            // Saved and redrawn after every click on this slot, even when nothing changed.
            saveSilo(data);
            openSiloGUI(p, data); // update display
            return;
        }

        // Slot 12: Target Lock
        if (slot == 12) {
            // Right-click hands this SiloData to the chat flow, closing the view so the player can
            // type; the entry stays until valid coordinates, "cancel" or quitting.
            if (event.isRightClick()) {
                // Chat coordinate targeting input
                p.closeInventory();
                pendingCoordPlayers.put(p.getUniqueId(), data);
                p.sendMessage(ChatColor.GOLD + "=============================================");
                p.sendMessage(ChatColor.AQUA + "🎯 Type target coordinates in chat!");
                p.sendMessage(ChatColor.YELLOW + "Formats accepted: " + ChatColor.WHITE + "X Z " + ChatColor.GRAY + "(e.g. '100 -250') or " + 
                                                ChatColor.WHITE + "X Y Z " + ChatColor.GRAY + "(e.g. '100 64 -250')");
                p.sendMessage(ChatColor.GRAY + "Type " + ChatColor.RED + "cancel" + ChatColor.GRAY + " to exit coordinate targeting mode.");
                p.sendMessage(ChatColor.GOLD + "=============================================");
                p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
            } else {
                // Left-click to aim crosshair
                Block targetBlock = p.getTargetBlockExact(200); // Target up to 200 blocks
                // The controls were opened by right-clicking the core and the player cannot aim
                // meanwhile, so a crosshair still on the silo (within one block of the core on every
                // axis) is no target.
                if (targetBlock != null && targetBlock.getLocation().distanceSquared(data.coreLocation) > 3) {
                    // Offsets of one on every axis give 1 + 1 + 1 = 3 and are refused, while a
                    // block two away on one axis gives 4 and is locked. The block's corner
                    // location is stored; launchMissile adds the centre offset.
                    data.targetLocation = targetBlock.getLocation();
                    p.sendMessage(ChatColor.GREEN + "🎯 Missile target locked to X: " + data.targetLocation.getBlockX() +
                            " Y: " + data.targetLocation.getBlockY() + " Z: " + data.targetLocation.getBlockZ());
                    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2.0f);
                } else {
                    // Also sent when the crosshair is still on the silo itself or nothing lies
                    // within 200 blocks.
                    p.sendMessage(ChatColor.RED + "No block in line of sight to lock target!");
                }
                // Reopened in both cases so the compass and launch lore show the current target.
                openSiloGUI(p, data);
            }
            return;
        }

        // Slot 22: Retract Missile Item
        if (slot == 22) {
            // Missile and TNT go back to the player with overflow dropped; targetLocation is left
            // set and applies again if the silo is reloaded.
            data.loaded = false;
            removeMissileDisplay(data);
            for (ItemStack left : p.getInventory().addItem(plugin.createMissileItem()).values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), left);
            }
            if (data.tntCount > 0) {
                for (ItemStack left : p.getInventory().addItem(new ItemStack(Material.TNT, data.tntCount)).values()) {
                    p.getWorld().dropItemNaturally(p.getLocation(), left);
                }
                data.tntCount = 0;
            }
            saveSilo(data);
            p.playSound(p.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 0.8f);
            p.sendMessage(ChatColor.YELLOW + "Ejected Tactical Missile & TNT from Silo.");
            p.closeInventory();
            return;
        }

        // Slot 16: Launch Missile!
        if (slot == 16) {
            // The view stays open so the player can set a target straight away.
            if (data.targetLocation == null) {
                p.sendMessage(ChatColor.RED + "⚠ Cannot launch missile: Target coordinates are not set!");
                p.sendMessage(ChatColor.YELLOW + "Set target coordinates by Right-clicking the Target Compass to type in chat, or Left-clicking to aim at a block.");
                p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                return;
            }
            // launchMissile resets the silo to unloaded, so the view is closed before it runs.
            p.closeInventory();
            launchMissile(p, data);
            return;
        }
    }

    /**
     * Runs on an async chat thread; world reads and SiloData changes are deferred to the main
     * thread with runTask. Every message from a pending player is cancelled, malformed ones
     * included, so typed coordinates never appear in public chat.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        if (!pendingCoordPlayers.containsKey(p.getUniqueId())) return;

        event.setCancelled(true);
        SiloData data = pendingCoordPlayers.get(p.getUniqueId());
        String message = event.getMessage().trim();

        if (message.equalsIgnoreCase("cancel")) {
            pendingCoordPlayers.remove(p.getUniqueId());
            p.sendMessage(ChatColor.YELLOW + "Coordinate entry cancelled.");
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            return;
        }

        // Runs of commas and whitespace split alike, so "100, -250" and "100 -250" both give two
        // parts; the message was trimmed, so no empty leading part appears.
        String[] parts = message.split("[,\\s]+");
        
        // Format: X Z (2 parts)
        if (parts.length == 2) {
            try {
                double x = Double.parseDouble(parts[0]);
                double z = Double.parseDouble(parts[1]);
                // parseDouble accepts text such as "NaN" and "Infinity", so those are refused here
                // and the player stays in entry mode.
                if (!Double.isFinite(x) || !Double.isFinite(z)) {
                    p.sendMessage(ChatColor.RED + "⚠ Invalid coordinates! Format: X Z (e.g. '100 -250') or X Y Z (e.g. '100 64 -250'). Type 'cancel' to stop.");
                    return;
                }
                
                // Ensure we schedule back to main thread since we are modifying game state/blocks
                pendingCoordPlayers.remove(p.getUniqueId());
                
                // The entry is removed before scheduling so a second message sent before the task
                // runs is ordinary chat; from here a border failure only reopens the view and the
                // compass must be right-clicked again.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!p.getWorld().getWorldBorder().isInside(new Location(p.getWorld(), x, 0, z))) {
                        p.sendMessage(ChatColor.RED + "⚠ Target coordinates are outside the world border!");
                        openSiloGUI(p, data);
                        return;
                    }
                    // Use the highest block at the given X/Z as the target height
                    int y = p.getWorld().getHighestBlockYAt((int)x, (int)z);
                    // Y comes from the highest block at the truncated coordinates, (int) rounding
                    // towards zero so 100.9 becomes 100; a result below the world's minimum height
                    // falls back to 64.
                    if (y < p.getWorld().getMinHeight()) {
                        y = 64;
                    }
                    
                    // X and Z keep their fractional parts; only Y is a whole number here.
                    data.targetLocation = new Location(p.getWorld(), x, y, z);
                    p.sendMessage(ChatColor.GREEN + "🎯 Target coordinates locked to X: " + (int)x + " Y: " + y + " Z: " + (int)z + "!");
                    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2.0f);
                    openSiloGUI(p, data); // Open GUI back on main thread
                });
            } catch (NumberFormatException e) {
                p.sendMessage(ChatColor.RED + "⚠ Invalid coordinates! Format: X Z (e.g. '100 -250') or X Y Z (e.g. '100 64 -250'). Type 'cancel' to stop.");
            }
            return;
        }
        
        // Format: X Y Z (3 parts)
        if (parts.length == 3) {
            try {
                double x = Double.parseDouble(parts[0]);
                double y = Double.parseDouble(parts[1]);
                double z = Double.parseDouble(parts[2]);
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                    p.sendMessage(ChatColor.RED + "⚠ Invalid coordinates! Format: X Z (e.g. '100 -250') or X Y Z (e.g. '100 64 -250'). Type 'cancel' to stop.");
                    return;
                }
                
                pendingCoordPlayers.remove(p.getUniqueId());
                
                // Three-part input is stored as typed once it passes the border and height check;
                // Y equal to the maximum height passes because only values above it are refused.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Location target = new Location(p.getWorld(), x, y, z);
                    if (!p.getWorld().getWorldBorder().isInside(target)
                            || y < p.getWorld().getMinHeight() || y > p.getWorld().getMaxHeight()) {
                        p.sendMessage(ChatColor.RED + "⚠ Target coordinates are outside the world bounds!");
                        openSiloGUI(p, data);
                        return;
                    }
                    data.targetLocation = target;
                    p.sendMessage(ChatColor.GREEN + "🎯 Target coordinates locked to X: " + (int)x + " Y: " + (int)y + " Z: " + (int)z + "!");
                    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2.0f);
                    openSiloGUI(p, data); // Open GUI back on main thread
                });
            } catch (NumberFormatException e) {
                p.sendMessage(ChatColor.RED + "⚠ Invalid coordinates! Format: X Z (e.g. '100 -250') or X Y Z (e.g. '100 64 -250'). Type 'cancel' to stop.");
            }
            return;
        }
        
        // Any other part count leaves the player pending so they can try again.
        p.sendMessage(ChatColor.RED + "⚠ Invalid format! Type coordinates as 'X Z' or 'X Y Z' (e.g. '500 -1200'), or type 'cancel'.");
    }

    /**
     * Entries are keyed by UUID, so without this a player who left mid-entry would still be
     * pending after rejoining.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        pendingCoordPlayers.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Order matters: target check, region check, strength read, then reset and save before any
     * animation, so the silo is already empty while the missile flies. The flight is a repeating
     * task that owns its own rocket stand.
     */
    private void launchMissile(Player p, SiloData data) {
        if (data.targetLocation == null) {
            p.sendMessage(ChatColor.RED + "⚠ Cannot launch missile: Target coordinates are not set!");
            p.sendMessage(ChatColor.YELLOW + "Set target coordinates in chat or aim at a block before launching.");
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }

        Location startLoc = data.coreLocation.clone().add(0.5, 1.0, 0.5);
        Location targetLoc = data.targetLocation;

        // Check protection via RegionSupport
        if (!plugin.getRegionSupport().canShootOrDamage(p, targetLoc)) {
            // Refusing here returns before the reset below, so the silo stays loaded and the
            // target can be changed.
            p.sendMessage(ChatColor.RED + "Cannot launch missile into a protected region!");
            return;
        }

        // Read before tntCount is zeroed below; reading it after the reset would give 2.0.
        double strength = data.getExplosiveStrength();
        
        // Reset silo state instantly
        removeMissileDisplay(data);
        data.loaded = false;
        data.tntCount = 0;
        saveSilo(data);

        World world = startLoc.getWorld();
        
        // Start and target chunks are loaded so the stand can spawn and the blast can act; the
        // target chunk is checked again at apex and at impact.
        if (!startLoc.getChunk().isLoaded()) startLoc.getChunk().load();
        if (!targetLoc.getChunk().isLoaded()) targetLoc.getChunk().load();
        
        try {
            world.playSound(startLoc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2f, 0.5f);
            world.playSound(startLoc, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 2f, 1.5f);
        } catch (Throwable t) {}

        // Spawn missile ArmorStand
        ArmorStand rocket = (ArmorStand) world.spawnEntity(startLoc, EntityType.ARMOR_STAND);
        // This flying stand is separate from the hologram, is not a marker and keeps its default
        // persistence.
        rocket.setInvisible(true);
        rocket.setGravity(false);
        if (rocket.getEquipment() != null) {
            rocket.getEquipment().setHelmet(new ItemStack(Material.TNT));
            rocket.getEquipment().setItemInMainHand(new ItemStack(Material.END_ROD));
        }
        rocket.setCustomName(ChatColor.RED + "" + ChatColor.BOLD + "🚀 Tactical Missile");
        rocket.setCustomNameVisible(true);

        // Centre of the target block on X and Z and one block up, so the blast sits on top of the
        // locked block.
        Location finalTarget = targetLoc.clone().add(0.5, 1.0, 0.5);

        // Launch cinematic sequence: up into sky, then down!
        new BukkitRunnable() {
            // Counts runs, not server ticks; the timer below fires every 2 server ticks, so the
            // caps of 25 and 70 runs are 50 and 140 server ticks.
            int ticks = 0;
            double currentY = startLoc.getY();
            // The apex is 45 above the higher of start and impact. Example: core at Y 64 gives
            // start 65, target block at Y 70 gives finalTarget 71 and apex 116; rising 2.5 per run
            // reaches it on run 21 (65 + 52.5 = 117.5), inside the 25-run cap.
            double apexY = Math.max(startLoc.getY(), finalTarget.getY()) + 45.0;
            boolean descending = false;

            @Override
            public void run() {
                ticks++;
                
                if (!descending) {
                    // Ascending
                    currentY += 2.5; // Fast rise
                    Location loc = startLoc.clone();
                    loc.setY(currentY);
                    
                    if (rocket.isValid()) rocket.teleport(loc);
                    try {
                        world.spawnParticle(Particle.FLAME, loc, 15, 0.3, 0.3, 0.3, 0.1);
                        world.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc, 10, 0.2, 0.5, 0.2, 0.05);
                        world.playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.5f, 0.6f);
                    } catch (Throwable t) {}

                    // Whichever comes first, apex reached or run 26, switches to descent and moves
                    // the rocket straight to apex height above the target, with no horizontal
                    // travel in between.
                    if (currentY >= apexY || ticks > 25) {
                        descending = true;
                        // Relocate high above the target to spawn the descending missile
                        if (!finalTarget.getChunk().isLoaded()) finalTarget.getChunk().load();
                        if (rocket.isValid()) {
                            rocket.teleport(new Location(world, finalTarget.getX(), apexY, finalTarget.getZ()));
                        }
                    }
                } else {
                    // Descending
                    Location loc = rocket.isValid() ? rocket.getLocation() : new Location(world, finalTarget.getX(), apexY, finalTarget.getZ());
                    // Each descending run drops 3.5: from 116 down to 71 that takes 13 runs (116 -
                    // 45.5 = 70.5), ending on run 34, well under the 70-run cap.
                    Location nextLoc = loc.clone().subtract(0, 3.5, 0);
                    
                    if (rocket.isValid()) rocket.teleport(nextLoc);
                    try {
                        world.spawnParticle(Particle.FLAME, nextLoc, 20, 0.4, 0.4, 0.4, 0.1);
                        world.spawnParticle(Particle.LAVA, nextLoc, 8, 0.3, 0.3, 0.3, 0.1);
                        world.playSound(nextLoc, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.5f, 1.2f);
                    } catch (Throwable t) {}

                    // Has hit the ground?
                    if (nextLoc.getY() <= finalTarget.getY() || ticks > 70 || !rocket.isValid()) {
                        // Impact comes from height, the 70-run cap, or at once if the stand was
                        // removed; in every case the blast is at finalTarget, not at the rocket's
                        // last position.
                        try {
                            if (rocket.isValid()) rocket.remove();
                        } catch (Throwable t) {}
                        
                        // Final detonation!
                        if (!finalTarget.getChunk().isLoaded()) finalTarget.getChunk().load();
                        
                        try {
                            world.spawnParticle(Particle.FLASH, finalTarget, 10, 2, 2, 2, 0);
                        } catch (Throwable t) {}
                        
                        try {
                            world.playSound(finalTarget, Sound.ENTITY_GENERIC_EXPLODE, 3f, 0.5f);
                            world.playSound(finalTarget, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 3f, 0.8f);
                        } catch (Throwable t) {}
                        
                        // Detonate large explosions
                        world.createExplosion(finalTarget, (float) strength, true, true);
                        
                        // If explosive strength is huge (> 8.0), trigger secondary cluster explosions around the target
                        if (strength > 8.0) {
                            // Extra blasts start above 8.0, that is from 11 TNT (8.19); one is
                            // added per full 2.5 above 8, so 16 TNT (11.0) gives 1, and 32 or more
                            // TNT (20.0) gives 12 / 2.5 = 4.8, cast to 4.
                            int extraCount = Math.min((int)((strength - 8.0) / 2.5), 6);
                            for (int i = 0; i < extraCount; i++) {
                                // Offsets are uniform within ±0.2 × strength on X and Z, up to 4
                                // blocks each way at 20.0; each extra blast has half the main
                                // strength and, like the main one, sets fire and breaks blocks.
                                double offX = (Math.random() - 0.5) * (strength * 0.4);
                                double offZ = (Math.random() - 0.5) * (strength * 0.4);
                                Location clusterLoc = finalTarget.clone().add(offX, 0, offZ);
                                world.createExplosion(clusterLoc, (float)(strength * 0.5), true, true);
                            }
                        }
                        
                        p.sendMessage(ChatColor.GOLD + "💥 Tactical Missile detonated at X: " + finalTarget.getBlockX() + " Y: " + finalTarget.getBlockY() + " Z: " + finalTarget.getBlockZ() + " with explosive yield " + String.format("%.1f", strength) + "!");
                        // Ends the repeating task; the silo was reset at launch, so nothing else
                        // needs clearing.
                        cancel();
                    }
                }
            }
        }.runTaskTimer(plugin, 1L, 2L);
    }

    /**
     * ignoreCancelled skips breaks another handler cancelled, so contents are not dropped from a
     * core that stays.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block b = event.getBlock();
        if (b.getType() == Material.SMOKER) {
            // An untracked smoker is read from its tile, so a loaded silo broken before any
            // right-click since start-up still drops its contents; a plain smoker reads as
            // unloaded and drops nothing extra.
            SiloData data = silos.containsKey(b.getLocation()) ? silos.remove(b.getLocation()) : readSilo(b.getLocation());
            if (data != null && data.loaded) {
                removeMissileDisplay(data);
                // A fresh missile item is dropped along with the stored TNT as one stack.
                b.getWorld().dropItemNaturally(b.getLocation(), plugin.createMissileItem());
                if (data.tntCount > 0) {
                    b.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(Material.TNT, data.tntCount));
                }
            }
        }
    }

    /**
     * Sums every TNT stack in the inventory contents, whatever its item meta.
     */
    private int countTNT(Player p) {
        int count = 0;
        for (ItemStack item : p.getInventory().getContents()) {
            if (item != null && item.getType() == Material.TNT) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * Takes from stacks in contents order until the amount is met: stacks of 5 and 10 with amount
     * 8 become 0 and 7. A stack that is used up is set to zero rather than removed.
     */
    private void removeTNT(Player p, int amount) {
        for (ItemStack item : p.getInventory().getContents()) {
            if (item != null && item.getType() == Material.TNT) {
                if (item.getAmount() > amount) {
                    item.setAmount(item.getAmount() - amount);
                    return;
                } else {
                    amount -= item.getAmount();
                    item.setAmount(0);
                }
            }
        }
    }
}
