/*
 * Runs rideable vehicles, each made of an invisible armor stand core that a player rides and a set
 * of block displays laid out around it. The constructor builds one part layout per vehicle kind.
 * spawnPlane and registerOrReconstructPlane turn a layout into displays and store a BiplaneData
 * entry keyed by the core's UUID. A repeating task reads those entries every tick: it steers the
 * core from the pilot's look direction and speed, handles fuel, gravity and collisions, then
 * teleports each display to its rotated offset. Event handlers spawn vehicles from tagged items,
 * board, refuel, reload, dismantle, fire weapons, apply hull damage and remove a vehicle when its
 * rider disconnects. Persistent data tags on cores and displays let entries be rebuilt after a
 * reload or chunk load, and part index ties each display to its layout slot.
 */
package com.jalnenia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class BiplaneMechanics implements Listener {
    private final JalneNia plugin;
    /**
     * Live vehicle state keyed by core UUID. Entries are added by spawnPlane and
     * registerOrReconstructPlane. They are removed by the flight loop, chunk unload, dismantling,
     * explodePlane, cleanupAllPlanes and disconnect handling. The flight loop gathers doomed keys
     * first and removes them after iterating, because removing from a HashMap while walking its
     * entrySet would throw ConcurrentModificationException.
     */
    private final Map<UUID, BiplaneData> activePlanes = new HashMap<>();
    /**
     * Each layout is built once and shared by reference by every vehicle of that kind. Position i
     * in the list is also display i in BiplaneData.displays and the index saved on that display,
     * so reordering or inserting parts changes which display a saved index points to.
     */
    private final List<PlanePart> partsList = new ArrayList<>();
    private final List<PlanePart> fighterPartsList = new ArrayList<>();
    private final List<PlanePart> motorcyclePartsList = new ArrayList<>();
    private final List<PlanePart> bomberPartsList = new ArrayList<>();
    /**
     * Stored as a STRING on the core holding the vehicle type; its presence is what marks an armor
     * stand as a vehicle core across restarts.
     */
    private final NamespacedKey planeTypeKey;
    /**
     * Stored on each display as the owning core's UUID string, used by reconstruction to find
     * displays that belong to a core.
     */
    private final NamespacedKey planeChildKey;
    /**
     * Stored on each display as an INTEGER slot into the layout list, so a reloaded display can be
     * put back in the right position.
     */
    private final NamespacedKey planePartIndexKey;

    /**
     * One visual block of a vehicle, placed in the vehicle's own frame: localX to the right,
     * localY up and localZ forward, as getRelativeLocation interprets them. Propeller parts are
     * additionally rotated each tick around (pivotX, pivotY) in the X-Y plane facing forward.
     */
    public static class PlanePart {
        /**
         * Offsets in blocks before the per-type height and forward shift is added in spawnPlane,
         * registerOrReconstructPlane and the flight loop.
         */
        public final double localX, localY, localZ;
        public final Material material;
        public final BlockData blockData;
        public final boolean isPropeller;
        /**
         * Centre of propeller rotation in local X and Y. A blade whose offset equals the pivot
         * does not move when rotated, which is how the engine hub parts stay still.
         */
        public final double pivotX, pivotY;
        /**
         * Display scale; full-size parts use (1, 1, 1).
         */
        public final Vector3f scale;
        /**
         * Display translation that shifts the block model by minus half its scale so the block is
         * centred on the display's location rather than having its corner there.
         */
        public final Vector3f translationOffset;

        /**
         * Shorthand for a full-size part that rotates, if at all, around the fuselage axis (pivot
         * 0, 0).
         */
        public PlanePart(double localX, double localY, double localZ, Material material, boolean isPropeller) {
            this(localX, localY, localZ, material, isPropeller, 0, 0);
        }

        public PlanePart(double localX, double localY, double localZ, BlockData blockData, boolean isPropeller) {
            this(localX, localY, localZ, blockData, isPropeller, 0, 0);
        }

        /**
         * Builds default block data for the material, so parts made this way use the block's
         * default state such as facing.
         */
        public PlanePart(double localX, double localY, double localZ, Material material, boolean isPropeller, double pivotX, double pivotY) {
            this.localX = localX;
            this.localY = localY;
            this.localZ = localZ;
            this.material = material;
            // Bukkit.createBlockData(Material) gives the material's default block state.
            this.blockData = Bukkit.createBlockData(material);
            this.isPropeller = isPropeller;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.scale = new Vector3f(1f, 1f, 1f);
            this.translationOffset = new Vector3f(-0.5f, -0.5f, -0.5f);
        }

        public PlanePart(double localX, double localY, double localZ, BlockData blockData, boolean isPropeller, double pivotX, double pivotY) {
            this.localX = localX;
            this.localY = localY;
            this.localZ = localZ;
            this.material = blockData.getMaterial();
            this.blockData = blockData;
            this.isPropeller = isPropeller;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.scale = new Vector3f(1f, 1f, 1f);
            this.translationOffset = new Vector3f(-0.5f, -0.5f, -0.5f);
        }

        /**
         * Scaled parts are never propellers. Worked example: scale (0.3, 0.6, 0.6) gives
         * translationOffset (-0.15, -0.3, -0.3), centring the shrunken block on its location.
         */
        public PlanePart(double localX, double localY, double localZ, Material material, Vector3f scale) {
            this.localX = localX;
            this.localY = localY;
            this.localZ = localZ;
            this.material = material;
            this.blockData = Bukkit.createBlockData(material);
            this.isPropeller = false;
            this.pivotX = 0;
            this.pivotY = 0;
            this.scale = scale;
            // Halving each axis of the scale keeps a scaled block centred the same way a full
            // block is centred by -0.5.
            this.translationOffset = new Vector3f(-scale.x / 2f, -scale.y / 2f, -scale.z / 2f);
        }

        public PlanePart(double localX, double localY, double localZ, BlockData blockData, Vector3f scale) {
            this.localX = localX;
            this.localY = localY;
            this.localZ = localZ;
            this.material = blockData.getMaterial();
            this.blockData = blockData;
            this.isPropeller = false;
            this.pivotX = 0;
            this.pivotY = 0;
            this.scale = scale;
            this.translationOffset = new Vector3f(-scale.x / 2f, -scale.y / 2f, -scale.z / 2f);
        }
    }

    /**
     * In-memory state for one live vehicle. Nothing here is written to the entity's persistent
     * data, so health, ammo, speed and engine state start again from these defaults whenever
     * registerOrReconstructPlane rebuilds an entry.
     */
    public static class BiplaneData {
        public final ArmorStand core;
        /**
         * Same length and order as parts; display i always shows parts.get(i).
         */
        public final List<BlockDisplay> displays;
        public final List<PlanePart> parts;
        public final String type;
        /**
         * Toggled by right-click and the swap-hands key; the flight loop only accelerates, burns
         * fuel and spins propellers while it is true.
         */
        public boolean engineOn = false;
        /**
         * In blocks per tick; the action bar multiplies by 20 to show blocks per second, so 1.2 is
         * shown as 24.0.
         */
        public double speed = 0.0;
        /**
         * In radians. It grows without wrapping; sin and cos in the display update handle any
         * size.
         */
        public double propellerAngle = 0.0;
        /**
         * Timestamp in milliseconds shared by every weapon and by the motorcycle hop. The flight
         * loop also reads it to suspend motorcycle ground snapping for 350 ms after a hop.
         */
        public long lastShotTime = 0;
        /**
         * Core location, with yaw and pitch, at the last display update; null until the first
         * update so that one always happens.
         */
        public org.bukkit.Location lastLoc = null;
        /**
         * Propeller angle at the last display update, compared to detect whether blades still need
         * moving on a vacant vehicle.
         */
        public double lastPropellerAngle = 0.0;
        /**
         * Counts flight-loop ticks for this entry; drives fuel burn every 100 ticks, display
         * refresh every 3 ticks and particle and sound cadence.
         */
        public int tickCount = 0;
        /**
         * Hull points out of 150, as the damage messages show; the vehicle explodes when this
         * reaches 0 or below.
         */
        public double health = 150.0;
        /**
         * Fighter missiles; 6 is the cap used by refilling and the action bar.
         */
        public int missiles = 6;
        /**
         * Loaded bomber TNT; 16 is the cap used by loading and the action bar. It is dropped as
         * items when the vehicle is dismantled or its rider disconnects.
         */
        public int tnt = 0;
        /**
         * Refreshed on every tick that has a player pilot; the vacancy despawn timer measures from
         * it, and from creation for a vehicle never ridden.
         */
        public long lastUsedTime = System.currentTimeMillis();

        public BiplaneData(ArmorStand core, List<BlockDisplay> displays, List<PlanePart> parts, String type) {
            this.core = core;
            this.displays = displays;
            this.parts = parts;
            this.type = type;
        }
    }

    /**
     * Finds a two-block-high non-solid space near loc. It tries all 100 offsets in a 5 by 4 by 5
     * box (x and z from -2 to 2, y from -1 to 2), first demanding a solid block underneath, then
     * in a second pass accepting any free space. The closest candidate wins; on equal distance the
     * first found stays. Returns null when neither pass finds one. Example: inside a wall with
     * open air and a floor one block up, offset (0, 1, 0) at distance 1 is returned.
     */
    private org.bukkit.Location findNearestSafeLocation(org.bukkit.Location loc) {
        org.bukkit.Location best = null;
        double bestDist = Double.MAX_VALUE;
        // Integer offsets keep loc's fractional position, so a candidate sits at the same spot
        // within its block as loc.
        for (int x = -2; x <= 2; x++) {
            for (int y = -1; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    org.bukkit.Location candidate = loc.clone().add(x, y, z);
                    org.bukkit.block.Block b0 = candidate.getBlock();
                    org.bukkit.block.Block b1 = candidate.clone().add(0, 1, 0).getBlock();
                    org.bukkit.block.Block bFloor = candidate.clone().add(0, -1, 0).getBlock();
                    // Needs the candidate block and the one above it clear for a two-block-tall
                    // rider, plus a solid floor so the vehicle does not land in mid-air.
                    if (!b0.getType().isSolid() && !b1.getType().isSolid() && bFloor.getType().isSolid()) {
                        double dist = candidate.distance(loc);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = candidate;
                        }
                    }
                }
            }
        }
        // Second pass runs only when no floored space exists, trading a possible fall for getting
        // out of solid blocks.
        if (best == null) {
            for (int x = -2; x <= 2; x++) {
                for (int y = -1; y <= 2; y++) {
                    for (int z = -2; z <= 2; z++) {
                        org.bukkit.Location candidate = loc.clone().add(x, y, z);
                        org.bukkit.block.Block b0 = candidate.getBlock();
                        org.bukkit.block.Block b1 = candidate.clone().add(0, 1, 0).getBlock();
                        if (!b0.getType().isSolid() && !b1.getType().isSolid()) {
                            double dist = candidate.distance(loc);
                            if (dist < bestDist) {
                                bestDist = dist;
                                best = candidate;
                            }
                        }
                    }
                }
            }
        }
        // Callers check for null and leave the vehicle where it was in that case.
        return best;
    }

    /**
     * Order matters: the namespaced keys and all four layouts must exist before
     * scanAndRegisterExistingPlanes, because reconstruction reads the keys and picks a layout by
     * type.
     */
    public BiplaneMechanics(JalneNia plugin) {
        this.plugin = plugin;
        this.planeTypeKey = new NamespacedKey(plugin, "biplane_type");
        this.planeChildKey = new NamespacedKey(plugin, "biplane_child_core_uuid");
        this.planePartIndexKey = new NamespacedKey(plugin, "biplane_part_index");
        // Each setup method appends to its own list; running one twice would double that layout
        // and break the index mapping of saved displays.
        setupPartsList();
        setupFighterPartsList();
        setupMotorcyclePartsList();
        setupBomberPartsList();
        // Scheduled with zero delay and a period of one tick; the first run happens on a later
        // server tick, not inside this constructor.
        startFlightLoop();
        // Rebuilds entries for cores that already exist in loaded worlds, such as after a plugin
        // reload.
        scanAndRegisterExistingPlanes();
    }

    /**
     * Removes one fuel item and reports success. In creative mode with
     * settings.infiniteAmmoInCreative on (the default is true) nothing is taken and it returns
     * true. The fuel name is upper-cased and resolved with Material.valueOf, so a name such as
     * coal works; an unknown name falls back to COAL. Returns false when no matching stack is
     * found, which the flight loop treats as running out.
     */
    private boolean consumeFuel(Player player, String fuelItemName) {
        // Infinite ammo/fuel in creative mode check
        if (plugin.getConfig().getBoolean("settings.infiniteAmmoInCreative", true) && player.getGameMode() == GameMode.CREATIVE) {
            return true;
        }

        // Material.valueOf throws IllegalArgumentException for an unknown constant, which is what
        // the fallback catches.
        Material fuelMat;
        try {
            fuelMat = Material.valueOf(fuelItemName.toUpperCase());
        } catch (IllegalArgumentException e) {
            fuelMat = Material.COAL;
        }

        // Takes from the first matching stack in inventory order; setting an amount of 0 empties
        // that slot.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == fuelMat) {
                // Only one item is taken per call, regardless of stack size.
                item.setAmount(item.getAmount() - 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Same creative rule and material lookup as consumeFuel, but only checks for a non-empty
     * matching stack. Used to allow starting an engine; nothing is consumed until the flight
     * loop's next 100-tick fuel check.
     */
    private boolean hasFuel(Player player, String fuelItemName) {
        // Infinite ammo/fuel in creative mode check
        if (plugin.getConfig().getBoolean("settings.infiniteAmmoInCreative", true) && player.getGameMode() == GameMode.CREATIVE) {
            return true;
        }

        Material fuelMat;
        try {
            fuelMat = Material.valueOf(fuelItemName.toUpperCase());
        } catch (IllegalArgumentException e) {
            fuelMat = Material.COAL;
        }

        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == fuelMat && item.getAmount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Biplane layout. The engine hub and four blades are propellers with the default pivot (0, 0),
     * so blades circle the fuselage axis. Worked example: the top blade at (0, 1) rotated by pi/2
     * moves to local (-1, 0). The hub at (0, 0) stays put. Wing slabs run from x -5 to 5 at z 0.5
     * with diorite at plus and minus 3.
     */
    private void setupPartsList() {
        // Nose and engine
        partsList.add(new PlanePart(0, 0, 1.5, Material.CHISELED_STONE_BRICKS, false)); // Nose block
        // A propeller at the pivot rotates onto itself, so flagging the hub true only adds work,
        // not movement.
        partsList.add(new PlanePart(0, 0, 2.1, Material.WARPED_FENCE_GATE, true));      // Engine core

        // Propeller blades
        partsList.add(new PlanePart(0, 1, 2.1, Material.WARPED_FENCE, true));
        // The four blades sit one block from the pivot in each direction, forming a cross that the
        // flight loop spins.
        partsList.add(new PlanePart(0, -1, 2.1, Material.WARPED_FENCE, true));
        partsList.add(new PlanePart(1, 0, 2.1, Material.WARPED_FENCE, true));
        partsList.add(new PlanePart(-1, 0, 2.1, Material.WARPED_FENCE, true));

        // Fuselage and cockpit glass
        partsList.add(new PlanePart(0, 0, 0.5, Material.MANGROVE_PLANKS, false));
        partsList.add(new PlanePart(0, -0.5, -0.5, Material.MANGROVE_PLANKS, false));
        partsList.add(new PlanePart(0, 0, -1.5, Material.MANGROVE_PLANKS, false));
        partsList.add(new PlanePart(0, 0, -2.5, Material.MANGROVE_PLANKS, false));
        partsList.add(new PlanePart(0, 0.5, 0.5, Material.LIGHT_BLUE_STAINED_GLASS, false));
        partsList.add(new PlanePart(0, 0.5, -0.5, Material.LIGHT_BLUE_STAINED_GLASS, false));

        // Tail Stabilizer
        Stairs tailStairs = (Stairs) Bukkit.createBlockData(Material.MANGROVE_STAIRS);
        // Facing is fixed in the block data; the display transformation below uses no rotation of
        // its own.
        tailStairs.setFacing(BlockFace.SOUTH);
        partsList.add(new PlanePart(0, 1, -2.5, tailStairs, false));

        // Tail fins and wings (mangrove slabs with two polished diorite slabs)
        Slab slabData = (Slab) Bukkit.createBlockData(Material.MANGROVE_SLAB);
        slabData.setType(Slab.Type.BOTTOM);
        partsList.add(new PlanePart(1, 0, -2.5, slabData, false));
        partsList.add(new PlanePart(-1, 0, -2.5, slabData, false));
        
        partsList.add(new PlanePart(-1, 0, 0.5, slabData, false));
        partsList.add(new PlanePart(-2, 0, 0.5, slabData, false));
        
        Slab dioriteSlab = (Slab) Bukkit.createBlockData(Material.POLISHED_DIORITE_SLAB);
        dioriteSlab.setType(Slab.Type.BOTTOM);
        partsList.add(new PlanePart(-3, 0, 0.5, dioriteSlab, false));
        
        partsList.add(new PlanePart(-4, 0, 0.5, slabData, false));
        partsList.add(new PlanePart(-5, 0, 0.5, slabData, false));

        partsList.add(new PlanePart(1, 0, 0.5, slabData, false));
        partsList.add(new PlanePart(2, 0, 0.5, slabData, false));
        
        partsList.add(new PlanePart(3, 0, 0.5, dioriteSlab, false));
        
        partsList.add(new PlanePart(4, 0, 0.5, slabData, false));
        partsList.add(new PlanePart(5, 0, 0.5, slabData, false));
    }

    /**
     * Fighter layout, placed with a height offset of 2 and shifted 1 block back by the -1 forward
     * offset used wherever fighters are positioned. Polished tuff pieces go through
     * getBlockDataSafely, so a server that cannot parse those ids shows stone slabs or stairs
     * instead. No part is a propeller.
     */
    private void setupFighterPartsList() {
        // 1. Lower rear exhaust nozzles (bottom row at Y=0.0, below windows at Y=1.0)
        // Left nozzle (x=-1.0) at z=-2: stone slab
        Slab stoneSlabLeft = (Slab) Bukkit.createBlockData(Material.STONE_SLAB);
        stoneSlabLeft.setType(Slab.Type.BOTTOM);
        fighterPartsList.add(new PlanePart(-1.0, 0, -2.0, stoneSlabLeft, false));

        // Center nozzle (x=0.0) at z=-2: stone slab
        Slab stoneSlabCenter = (Slab) Bukkit.createBlockData(Material.STONE_SLAB);
        stoneSlabCenter.setType(Slab.Type.BOTTOM);
        fighterPartsList.add(new PlanePart(0.0, 0, -2.0, stoneSlabCenter, false));

        // Right nozzle (x=1.0) at z=-2: stone slab
        Slab stoneSlabRight = (Slab) Bukkit.createBlockData(Material.STONE_SLAB);
        stoneSlabRight.setType(Slab.Type.BOTTOM);
        fighterPartsList.add(new PlanePart(1.0, 0, -2.0, stoneSlabRight, false));

        // 2. Bottom center support at z=-1, Y=0.0
        fighterPartsList.add(new PlanePart(0.0, 0, -1.0, Material.ACACIA_WOOD, false));

        // 3. Wing root sections at z=0 (below windows, at Y=0.0)
        BlockData tuffSlabLeft = getBlockDataSafely("minecraft:polished_tuff_slab", Material.STONE_SLAB);
        // The instanceof guard keeps the setType call from failing if the returned block data is
        // not a slab.
        if (tuffSlabLeft instanceof Slab) ((Slab) tuffSlabLeft).setType(Slab.Type.BOTTOM);
        fighterPartsList.add(new PlanePart(-2.0, 0, 0.0, tuffSlabLeft, false));

        Stairs stoneStairInnerLeft3 = (Stairs) Bukkit.createBlockData(Material.STONE_STAIRS);
        stoneStairInnerLeft3.setFacing(BlockFace.WEST);
        fighterPartsList.add(new PlanePart(-1.0, 0, 0.0, stoneStairInnerLeft3, false));

        BlockData tuffStairCenter3 = getBlockDataSafely("minecraft:polished_tuff_stairs", Material.STONE_STAIRS);
        if (tuffStairCenter3 instanceof Stairs) ((Stairs) tuffStairCenter3).setFacing(BlockFace.NORTH);
        fighterPartsList.add(new PlanePart(0.0, 0, 0.0, tuffStairCenter3, false));

        // Cockpit glass at z=0, Y=1.0
        fighterPartsList.add(new PlanePart(0.0, 1.0, 0.0, Material.TINTED_GLASS, false));

        Stairs stoneStairInnerRight3 = (Stairs) Bukkit.createBlockData(Material.STONE_STAIRS);
        stoneStairInnerRight3.setFacing(BlockFace.EAST);
        fighterPartsList.add(new PlanePart(1.0, 0, 0.0, stoneStairInnerRight3, false));

        BlockData tuffSlabRight = getBlockDataSafely("minecraft:polished_tuff_slab", Material.STONE_SLAB);
        if (tuffSlabRight instanceof Slab) ((Slab) tuffSlabRight).setType(Slab.Type.BOTTOM);
        fighterPartsList.add(new PlanePart(2.0, 0, 0.0, tuffSlabRight, false));

        // 4. Wing section below cockpit at z=1 (below windows, at Y=0.0)
        Stairs stoneStairInnerLeft4 = (Stairs) Bukkit.createBlockData(Material.STONE_STAIRS);
        stoneStairInnerLeft4.setFacing(BlockFace.WEST);
        fighterPartsList.add(new PlanePart(-1.0, 0, 1.0, stoneStairInnerLeft4, false));

        BlockData tuffStairCenter4 = getBlockDataSafely("minecraft:polished_tuff_stairs", Material.STONE_STAIRS);
        if (tuffStairCenter4 instanceof Stairs) ((Stairs) tuffStairCenter4).setFacing(BlockFace.NORTH);
        fighterPartsList.add(new PlanePart(0.0, 0, 1.0, tuffStairCenter4, false));

        // Cockpit glass at z=1, Y=1.0
        fighterPartsList.add(new PlanePart(0.0, 1.0, 1.0, Material.TINTED_GLASS, false));

        Stairs stoneStairInnerRight4 = (Stairs) Bukkit.createBlockData(Material.STONE_STAIRS);
        stoneStairInnerRight4.setFacing(BlockFace.EAST);
        fighterPartsList.add(new PlanePart(1.0, 0, 1.0, stoneStairInnerRight4, false));

        // 5. Nose cone at z=2, Y=0.0
        Stairs noseStair = (Stairs) Bukkit.createBlockData(Material.STONE_STAIRS);
        noseStair.setFacing(BlockFace.NORTH);
        fighterPartsList.add(new PlanePart(0.0, 0, 2.0, noseStair, false));
    }

    /**
     * Motorcycle layout: every part uses the scale constructor, so none are propellers and each is
     * shrunk and centred. These parts are placed 1.5 above the core rather than 2 like the
     * aircraft, with no forward shift.
     */
    private void setupMotorcyclePartsList() {
        org.bukkit.block.data.BlockData coal = Bukkit.createBlockData(Material.COAL_BLOCK);
        org.bukkit.block.data.BlockData ironBlock = Bukkit.createBlockData(Material.IRON_BLOCK);
        org.bukkit.block.data.BlockData anvil = Bukkit.createBlockData(Material.ANVIL);
        org.bukkit.block.data.BlockData redConcrete = Bukkit.createBlockData(Material.RED_CONCRETE);
        org.bukkit.block.data.BlockData blackCarpet = Bukkit.createBlockData(Material.BLACK_CARPET);
        org.bukkit.block.data.BlockData ironBars = Bukkit.createBlockData(Material.IRON_BARS);
        org.bukkit.block.data.BlockData handleBar = Bukkit.createBlockData(Material.POLISHED_ANDESITE);
        org.bukkit.block.data.BlockData hopper = Bukkit.createBlockData(Material.HOPPER);
        org.bukkit.block.data.BlockData glowstone = Bukkit.createBlockData(Material.GLOWSTONE);
        org.bukkit.block.data.BlockData redstoneBlock = Bukkit.createBlockData(Material.REDSTONE_BLOCK);

        // 1. Tires (Coal Blocks) - Scaled down to not be too big
        motorcyclePartsList.add(new PlanePart(0, -0.3, -0.8, coal, new Vector3f(0.3f, 0.6f, 0.6f)));
        motorcyclePartsList.add(new PlanePart(0, -0.3, 0.8, coal, new Vector3f(0.3f, 0.6f, 0.6f)));

        // 2. Bike Frame & Chassis (Iron Blocks, Anvil, Red Concrete) - Scaled down
        motorcyclePartsList.add(new PlanePart(0, -0.2, 0, ironBlock, new Vector3f(0.18f, 0.15f, 1.4f)));
        motorcyclePartsList.add(new PlanePart(0, 0.0, 0, anvil, new Vector3f(0.38f, 0.38f, 0.38f)));
        motorcyclePartsList.add(new PlanePart(0, 0.25, 0.25, redConcrete, new Vector3f(0.42f, 0.3f, 0.5f)));

        // 3. Rider Seat & Steering Bars (Carpet, Iron Bars, Polished Andesite) - Scaled down and lowered
        motorcyclePartsList.add(new PlanePart(0, 0.22, -0.22, blackCarpet, new Vector3f(0.38f, 0.1f, 0.45f)));
        
        // Steering stem (Iron Bars)
        motorcyclePartsList.add(new PlanePart(0, 0.35, 0.55, ironBars, new Vector3f(0.1f, 0.4f, 0.1f)));
        
        // Handle bar (Polished Andesite)
        motorcyclePartsList.add(new PlanePart(0, 0.55, 0.55, handleBar, new Vector3f(0.7f, 0.1f, 0.1f)));

        // 4. Exhaust Pipe (Hopper) - Scaled down
        motorcyclePartsList.add(new PlanePart(0.18, -0.12, -0.45, hopper, new Vector3f(0.15f, 0.15f, 0.6f)));

        // 5. Headlights (Glowstone) and Taillights (Redstone Blocks) - Scaled down
        motorcyclePartsList.add(new PlanePart(0, 0.4, 0.7, glowstone, new Vector3f(0.25f, 0.25f, 0.15f)));
        motorcyclePartsList.add(new PlanePart(0, 0.15, -0.65, redstoneBlock, new Vector3f(0.2f, 0.12f, 0.12f)));
    }

    /**
     * Bomber layout with a fuselage along z from -3 to 2, a dispenser bomb bay hanging at y -0.6
     * and wings spanning x -6 to 6. The loop adds two engine pods at x = plus and minus 3, each
     * with its own pivot so blades spin around that pod rather than the fuselage.
     */
    private void setupBomberPartsList() {
        // 1. Tail Section (Y=+1 above rail Y=0)
        Stairs darkStairsTail = (Stairs) Bukkit.createBlockData(Material.DARK_OAK_STAIRS);
        darkStairsTail.setFacing(BlockFace.SOUTH);
        bomberPartsList.add(new PlanePart(0, 1.0, -3.0, darkStairsTail, false));

        Slab darkSlabTail = (Slab) Bukkit.createBlockData(Material.DARK_OAK_SLAB);
        darkSlabTail.setType(Slab.Type.BOTTOM);
        bomberPartsList.add(new PlanePart(-1, 0, -3.0, darkSlabTail, false));
        bomberPartsList.add(new PlanePart(0, 0, -3.0, Material.DARK_OAK_PLANKS, false));
        bomberPartsList.add(new PlanePart(1, 0, -3.0, darkSlabTail, false));

        // 2. Fuselage Body
        bomberPartsList.add(new PlanePart(0, 0, -2.0, Material.DARK_OAK_PLANKS, false));

        // 3. Bomb Bay (Between rails Y=-0.6)
        bomberPartsList.add(new PlanePart(0, 0, -1.0, Material.DARK_OAK_PLANKS, false));
        bomberPartsList.add(new PlanePart(0, -0.6, 0.0, Material.DISPENSER, false));
        bomberPartsList.add(new PlanePart(0, 0, 0.0, Material.DARK_OAK_PLANKS, false));

        // 4. Cockpit Section (Y=+1 above rail Y=0)
        bomberPartsList.add(new PlanePart(0, 1.0, 0.0, Material.BLACK_STAINED_GLASS, false));
        bomberPartsList.add(new PlanePart(0, 0, 1.0, Material.DARK_OAK_PLANKS, false));
        bomberPartsList.add(new PlanePart(0, 1.0, 1.0, Material.BLACK_STAINED_GLASS, false));

        // 5. Nose Cone
        Stairs darkStairsNose = (Stairs) Bukkit.createBlockData(Material.DARK_OAK_STAIRS);
        darkStairsNose.setFacing(BlockFace.NORTH);
        bomberPartsList.add(new PlanePart(0, 0, 2.0, darkStairsNose, false));

        // 6. Wings (Sandwiched between rails Y=0, wider to -6 and +6)
        Slab darkSlabWing = (Slab) Bukkit.createBlockData(Material.DARK_OAK_SLAB);
        darkSlabWing.setType(Slab.Type.BOTTOM);

        Slab dioriteSlabWing = (Slab) Bukkit.createBlockData(Material.POLISHED_DIORITE_SLAB);
        dioriteSlabWing.setType(Slab.Type.BOTTOM);

        // Twelve wing positions: x = 0 is skipped for the fuselage, plus and minus 3 get an engine
        // pod of six parts, plus and minus 5 get diorite, the rest dark oak slabs.
        for (int x = -6; x <= 6; x++) {
            if (x == 0) continue; // Fuselage
            // Pivot (x, 0) centres rotation on the pod. Worked example for x = 3: the blade at
            // (3.8, 0) rotated by pi/2 has dx 0.8 and dy 0, so it moves to (3, 0.8), directly
            // above the hub.
            if (Math.abs(x) == 3) {
                // Place chiseled stone bricks at x=+/-3
                // Base block
                bomberPartsList.add(new PlanePart(x, 0, 0.5, Material.CHISELED_STONE_BRICKS, false));
                // Backing propeller block (Warped Fence Gate)
                bomberPartsList.add(new PlanePart(x, 0, 1.2, Material.WARPED_FENCE_GATE, true, x, 0.0));
                // Propeller blades (4 warped fences spinning around the gate center)
                bomberPartsList.add(new PlanePart(x, 0.8, 1.2, Material.WARPED_FENCE, true, x, 0.0));
                bomberPartsList.add(new PlanePart(x, -0.8, 1.2, Material.WARPED_FENCE, true, x, 0.0));
                bomberPartsList.add(new PlanePart(x + 0.8, 0, 1.2, Material.WARPED_FENCE, true, x, 0.0));
                bomberPartsList.add(new PlanePart(x - 0.8, 0, 1.2, Material.WARPED_FENCE, true, x, 0.0));
            } else if (Math.abs(x) == 5) {
                bomberPartsList.add(new PlanePart(x, 0, 0.5, dioriteSlabWing, false));
            } else {
                bomberPartsList.add(new PlanePart(x, 0, 0.5, darkSlabWing, false));
            }
        }
    }

    /**
     * Parses a namespaced block id and returns default block data for the fallback material if
     * parsing throws; createBlockData(String) rejects unknown ids with IllegalArgumentException.
     */
    private org.bukkit.block.data.BlockData getBlockDataSafely(String minecraftId, Material fallback) {
        try {
            return Bukkit.createBlockData(minecraftId);
        } catch (Exception e) {
            return Bukkit.createBlockData(fallback);
        }
    }

    /**
     * Converts a vehicle-local offset to a world location using the center's yaw and pitch.
     * forward is the look direction, right is forward crossed with world up, and up is right
     * crossed with forward, giving a basis that tilts with pitch. Worked example with yaw 0 and
     * pitch 0: forward (0, 0, 1), right (-1, 0, 0), up (0, 1, 0), so local (2, 0, 0.5) adds (-2,
     * 0, 0.5). The result keeps the center's yaw and pitch.
     */
    public static org.bukkit.Location getRelativeLocation(org.bukkit.Location center, double localX, double localY, double localZ) {
        org.bukkit.util.Vector forward = center.getDirection().normalize();
        org.bukkit.util.Vector globalUp = new org.bukkit.util.Vector(0, 1, 0);

        org.bukkit.util.Vector right;
        // Near straight up or down the cross product with world up approaches zero and cannot be
        // normalised, so right is taken from yaw alone. At yaw 0 this gives (-1, 0, 0), the same
        // as the level case.
        if (Math.abs(forward.getY()) > 0.999) {
            double yawRad = Math.toRadians(center.getYaw());
            right = new org.bukkit.util.Vector(-Math.cos(yawRad), 0, -Math.sin(yawRad)).normalize();
        } else {
            // forward × (0, 1, 0) points to the viewer's right, for example west when facing
            // south.
            right = forward.clone().crossProduct(globalUp).normalize();
        }

        // Recomputing up from right and forward, rather than using world up, makes parts tilt with
        // the vehicle's pitch.
        org.bukkit.util.Vector up = right.clone().crossProduct(forward).normalize();

        // Vector.multiply changes these three local vectors in place, which is harmless because
        // none are used afterwards.
        org.bukkit.util.Vector worldOffset = right.multiply(localX)
                                                 .add(up.multiply(localY))
                                                 .add(forward.multiply(localZ));

        // Cloning keeps the caller's center location unchanged.
        return center.clone().add(worldOffset);
    }

    /**
     * Checks the in-memory metadata first and then the persistent type key. The metadata marker
     * disappears when the plugin reloads, while the persistent key is saved with the entity, so
     * either one suffices.
     */
    public boolean isBiplaneCore(org.bukkit.entity.Entity entity) {
        if (entity == null) return false;
        if (entity.hasMetadata("biplane_core")) return true;
        return entity.getPersistentDataContainer().has(planeTypeKey, PersistentDataType.STRING);
    }

    /**
     * Same two-tier check as isBiplaneCore, but for display parts.
     */
    public boolean isBiplaneChild(org.bukkit.entity.Entity entity) {
        if (entity == null) return false;
        if (entity.hasMetadata("biplane_child")) return true;
        return entity.getPersistentDataContainer().has(planeChildKey, PersistentDataType.STRING);
    }

    /**
     * Entry point for event handlers: yields null for anything that is not a tagged armor stand
     * core, otherwise the live entry, rebuilding it if needed.
     */
    public BiplaneData getOrReconstructData(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof ArmorStand core)) return null;
        if (!isBiplaneCore(core)) return null;
        return registerOrReconstructPlane(core);
    }

    /**
     * Returns the live entry or rebuilds one from the entity's saved tags. The type defaults to
     * BIPLANE when the key holds no string. Displays tagged with this core's UUID within a
     * 15-block box are slotted by their saved index, and any slot left empty or holding a removed
     * display gets a fresh display spawned at the part's current position. Health, ammo and engine
     * state restart from the BiplaneData defaults.
     */
    public BiplaneData registerOrReconstructPlane(ArmorStand core) {
        UUID coreId = core.getUniqueId();
        // An existing entry wins, so calling this repeatedly from events is cheap and never spawns
        // duplicate displays.
        if (activePlanes.containsKey(coreId)) return activePlanes.get(coreId);
        if (!isBiplaneCore(core)) return null;

        // A type string that matches none of the three named kinds falls to the last branch and
        // uses the biplane layout, but keeps its own string in data.type.
        String type = core.getPersistentDataContainer().get(planeTypeKey, PersistentDataType.STRING);
        if (type == null) type = "BIPLANE";

        // Restores the fast metadata marker lost on reload so later isBiplaneCore calls hit the
        // first check.
        if (!core.hasMetadata("biplane_core")) {
            core.setMetadata("biplane_core", new org.bukkit.metadata.FixedMetadataValue(plugin, true));
        }
        // These offset values must match spawnPlane and the flight loop's table, or rebuilt
        // displays would jump when the loop first moves them.
        List<PlanePart> parts;
        double offsetY;
        double offsetZ;
        if (type.equals("FIGHTER")) {
            parts = fighterPartsList;
            offsetY = 2.0;
            offsetZ = -1.0;
        } else if (type.equals("MOTORCYCLE")) {
            parts = motorcyclePartsList;
            offsetY = 1.5;
            offsetZ = 0.0;
        } else if (type.equals("BOMBER")) {
            parts = bomberPartsList;
            offsetY = 2.0;
            offsetZ = 0.0;
        } else {
            parts = partsList;
            offsetY = 2.0;
            offsetZ = 0.0;
        }
        // Collect existing BlockDisplays in the area (radius 15) to recover state after reload
        BlockDisplay[] displayArray = new BlockDisplay[parts.size()];
        // getNearbyEntities takes half-extents, so this is a 30-block cube centred on the core,
        // not a sphere.
        double searchRadius = 15.0;
        for (org.bukkit.entity.Entity entity : core.getNearbyEntities(searchRadius, searchRadius, searchRadius)) {
            if (entity instanceof BlockDisplay display) {
                String parentUuidStr = display.getPersistentDataContainer().get(planeChildKey, PersistentDataType.STRING);
                // Only displays whose saved parent UUID matches this core are taken; displays of
                // other vehicles nearby are ignored.
                if (parentUuidStr != null && parentUuidStr.equals(coreId.toString())) {
                    Integer partIndex = display.getPersistentDataContainer().get(planePartIndexKey, PersistentDataType.INTEGER);
                    // Rejects a missing index or one outside this layout, for example an index
                    // saved under a longer layout.
                    if (partIndex != null && partIndex >= 0 && partIndex < parts.size()) {
                        // If two displays carry the same index, the one visited later occupies the
                        // slot.
                        displayArray[partIndex] = display;
                        if (!display.hasMetadata("biplane_child")) {
                            display.setMetadata("biplane_child", new org.bukkit.metadata.FixedMetadataValue(plugin, coreId.toString()));
                        }
                    }
                }
            }
        }

        // Fill in any missing displays which were deleted or out of range
        List<BlockDisplay> displays = new ArrayList<>();
        // Walking every index in order builds a displays list exactly as long as parts, which the
        // flight loop relies on when it indexes both together.
        for (int i = 0; i < parts.size(); i++) {
            BlockDisplay display = displayArray[i];
            // isValid is false for a display that has been removed, so such a slot is refilled as
            // well.
            if (display == null || !display.isValid()) {
                PlanePart part = parts.get(i);
                // Uses the core's current yaw and pitch, so a fresh part appears where the loop
                // would place it with the propeller at angle 0.
                org.bukkit.Location partLoc = getRelativeLocation(core.getLocation(), part.localX, part.localY + offsetY, part.localZ + offsetZ);

                display = core.getWorld().spawn(partLoc, BlockDisplay.class);
                display.setBlock(part.blockData);
                display.setGravity(false);
                display.setInvulnerable(true);

                // The left and right rotations are identity quaternions; only the centring
                // translation and the part's scale are applied.
                Transformation partTrans = new Transformation(
                    part.translationOffset,
                    new Quaternionf(),
                    part.scale,
                    new Quaternionf()
                );
                display.setTransformation(partTrans);
                // Three ticks of client-side interpolation matches the flight loop's refresh of at
                // least every third tick while ridden, so movement looks continuous rather than
                // stepped.
                display.setTeleportDuration(3);
                // Both tags are set: metadata for fast checks this session, persistent data so the
                // display can be matched to its core after a restart.
                display.setMetadata("biplane_child", new org.bukkit.metadata.FixedMetadataValue(plugin, coreId.toString()));
                display.getPersistentDataContainer().set(planeChildKey, PersistentDataType.STRING, coreId.toString());
                display.getPersistentDataContainer().set(planePartIndexKey, PersistentDataType.INTEGER, i);
            }
            displays.add(display);
        }

        // The entry references the shared layout list, not a copy.
        BiplaneData data = new BiplaneData(core, displays, parts, type);
        activePlanes.put(coreId, data);
        return data;
    }

    /**
     * Walks every entity in every loaded world once at startup and rebuilds an entry for each
     * tagged armor stand.
     */
    private void scanAndRegisterExistingPlanes() {
        for (org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
            for (org.bukkit.entity.Entity entity : world.getEntities()) {
                if (entity instanceof ArmorStand && isBiplaneCore(entity)) {
                    registerOrReconstructPlane((ArmorStand) entity);
                }
            }
        }
    }

    /**
     * Re-registers cores in a chunk as it loads, rebuilding or reusing their displays.
     */
    @EventHandler
    public void onChunkLoad(org.bukkit.event.world.ChunkLoadEvent event) {
        for (org.bukkit.entity.Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof ArmorStand && isBiplaneCore(entity)) {
                registerOrReconstructPlane((ArmorStand) entity);
            }
        }
    }

    /**
     * Drops only the in-memory entry; the core and its displays stay in the saved chunk and are
     * matched again by registerOrReconstructPlane when it loads.
     */
    @EventHandler
    public void onChunkUnload(org.bukkit.event.world.ChunkUnloadEvent event) {
        for (org.bukkit.entity.Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof ArmorStand && isBiplaneCore(entity)) {
                // Because BiplaneData is not saved, health, missiles and TNT are back at defaults
                // after the chunk reloads.
                activePlanes.remove(entity.getUniqueId());
            }
        }
    }

    /**
     * Creates a new vehicle at loc facing its yaw. It sets pitch on the passed location itself, so
     * the caller's Location object is changed. The core is tagged with metadata and the type
     * string, then one display per part is spawned, tagged with the core UUID and its index, and
     * the entry is stored. The type is stored as given; unknown strings build a biplane.
     */
    public void spawnPlane(org.bukkit.Location loc, String type) {
        // Zero pitch makes every part spawn level even if the caller's location was tilted.
        loc.setPitch(0);
        ArmorStand core = loc.getWorld().spawn(loc, ArmorStand.class);
        core.setInvisible(true);
        // Not invulnerable, so damage fires its event, which onEntityDamage cancels and takes off
        // the hull.
        core.setInvulnerable(false);
        // Without gravity the armor stand does not fall on its own; all vertical motion comes from
        // the flight loop's teleports.
        core.setGravity(false);
        core.setBasePlate(false);

        // Same metadata key and value that isBiplaneCore checks.
        core.setMetadata("biplane_core", new org.bukkit.metadata.FixedMetadataValue(plugin, true));
        // Saved with the entity so the core can be recognised after a restart.
        core.getPersistentDataContainer().set(planeTypeKey, PersistentDataType.STRING, type);

        List<BlockDisplay> displays = new ArrayList<>();
        List<PlanePart> parts;
        double offsetY;
        double offsetZ;
        // Offsets per type: fighters sit 2 up and 1 back, motorcycles 1.5 up, bombers and biplanes
        // 2 up; this table appears three times and all three must agree.
        if (type.equals("FIGHTER")) {
            parts = fighterPartsList;
            offsetY = 2.0;
            offsetZ = -1.0;
        } else if (type.equals("MOTORCYCLE")) {
            parts = motorcyclePartsList;
            offsetY = 1.5;
            offsetZ = 0.0;
        } else if (type.equals("BOMBER")) {
            parts = bomberPartsList;
            offsetY = 2.0;
            offsetZ = 0.0;
        } else {
            parts = partsList;
            offsetY = 2.0;
            offsetZ = 0.0;
        }

        // The loop index becomes both the display's list position and its saved part index.
        for (int i = 0; i < parts.size(); i++) {
            PlanePart part = parts.get(i);
            // The height and forward shifts are added to the part's local Y and Z before the frame
            // conversion, so they tilt with pitch like any other offset.
            org.bukkit.Location partLoc = getRelativeLocation(loc, part.localX, part.localY + offsetY, part.localZ + offsetZ);

            BlockDisplay display = loc.getWorld().spawn(partLoc, BlockDisplay.class);
            display.setBlock(part.blockData);
            display.setGravity(false);
            display.setInvulnerable(true);

            Transformation partTrans = new Transformation(
                part.translationOffset,
                new Quaternionf(),
                part.scale,
                new Quaternionf()
            );
            display.setTransformation(partTrans);
            display.setTeleportDuration(3);

            display.setMetadata("biplane_child", new org.bukkit.metadata.FixedMetadataValue(plugin, core.getUniqueId().toString()));
            display.getPersistentDataContainer().set(planeChildKey, PersistentDataType.STRING, core.getUniqueId().toString());
            display.getPersistentDataContainer().set(planePartIndexKey, PersistentDataType.INTEGER, i);

            displays.add(display);
        }
        // The entry is stored directly, so the flight loop picks the vehicle up from its next tick
        // on.
        activePlanes.put(core.getUniqueId(), new BiplaneData(core, displays, parts, type));
    }

    /**
     * Per-tick driver for every entry. For each vehicle it checks that the chunk is loaded and the
     * core alive, applies piloted or vacant movement, increments tickCount, then decides whether
     * to move the displays. Piloted movement goes in this order: unstick a motorcycle, take the
     * pilot's yaw and pitch, burn fuel, change speed, build the next location, guard against the
     * void, apply gravity, test collisions, then teleport or bump.
     */
    private void startFlightLoop() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Keys collected here are removed only after the loop over the map finishes.
                List<UUID> toRemove = new ArrayList<>();

                for (Map.Entry<UUID, BiplaneData> entry : activePlanes.entrySet()) {
                    BiplaneData data = entry.getValue();
                    ArmorStand core = data.core;

                    // Shifting a block coordinate right by 4 gives its chunk coordinate and floors
                    // negatives correctly: block -1 is in chunk -1, block 17 in chunk 1.
                    int cx = core.getLocation().getBlockX() >> 4;
                    int cz = core.getLocation().getBlockZ() >> 4;
                    // Checking the chunk first avoids touching a vehicle whose chunk is unloading.
                    // Its entities stay in the world and chunk load registers it again.
                    if (!core.getWorld().isChunkLoaded(cx, cz)) {
                        toRemove.add(entry.getKey());
                        continue;
                    }

                    // A core that died or was removed takes its displays with it before the entry
                    // is dropped.
                    if (!core.isValid() || core.isDead()) {
                        cleanupDisplays(data);
                        toRemove.add(entry.getKey());
                        continue;
                    }

                    // Only the first passenger steers; any further passengers just ride along.
                    Entity passenger = core.getPassengers().isEmpty() ? null : core.getPassengers().get(0);

                    // The pattern match also binds the player used for steering, fuel and messages
                    // below.
                    if (passenger instanceof Player player) {
                        org.bukkit.Location currentLoc = core.getLocation();
                        // Riding keeps refreshing this, so the despawn countdown only starts once
                        // the vehicle is left empty.
                        data.lastUsedTime = System.currentTimeMillis();

                        // A motorcycle found with solid blocks at its feet or head level is moved
                        // to the nearest free space before moving, keeping its facing. If no space
                        // exists it stays where it is.
                        if (data.type.equals("MOTORCYCLE")) {
                            // Move the bike to a free spot if it is stuck inside a block
                            org.bukkit.block.Block curBlock = currentLoc.getBlock();
                            // One block above the core covers the rider's head height.
                            org.bukkit.block.Block headBlock = currentLoc.clone().add(0, 1.0, 0).getBlock();
                            if (curBlock.getType().isSolid() || headBlock.getType().isSolid()) {
                                // The returned location carries no yaw or pitch of its own, so
                                // both are copied from the current location before teleporting.
                                org.bukkit.Location safeLoc = findNearestSafeLocation(currentLoc);
                                if (safeLoc != null) {
                                    safeLoc.setYaw(currentLoc.getYaw());
                                    safeLoc.setPitch(currentLoc.getPitch());
                                    core.teleport(safeLoc);
                                    currentLoc = safeLoc;
                                }
                            }
                        }

                        // The vehicle faces wherever the pilot looks; the core's own rotation only
                        // follows this.
                        float pYaw = player.getLocation().getYaw();
                        float pPitch = player.getLocation().getPitch();

                        currentLoc.setYaw(pYaw);
                        // Pitch 0 keeps the motorcycle's displays level; aircraft tilt with the
                        // pilot's pitch.
                        if (data.type.equals("MOTORCYCLE")) {
                            currentLoc.setPitch(0.0f); // Keep bike completely straight/horizontal
                        } else {
                            currentLoc.setPitch(pPitch);
                        }

                        // Consume fuel if engine is ON and fuel system is enabled
                        if (data.engineOn) {
                            // Fuel is optional and off unless vehicles.fuelSystem.enabled is true
                            // in the config.
                            boolean fuelEnabled = plugin.getConfig().getBoolean("vehicles.fuelSystem.enabled", false);
                            if (fuelEnabled) {
                                // Consume 1 fuel item every 5 seconds (100 ticks) to keep it running
                                if (data.tickCount % 100 == 0) {
                                    // Burns one item whenever tickCount is a multiple of 100,
                                    // about every 5 seconds at 20 ticks per second. tickCount
                                    // keeps counting while the engine is off, so the first burn
                                    // after starting can come anywhere from 0 to 99 ticks later.
                                    String fuelItemName = plugin.getConfig().getString("vehicles.fuelSystem.fuelItem", "COAL");
                                    // Running out stops the engine; speed then decays on later
                                    // ticks rather than dropping to zero at once.
                                    if (!consumeFuel(player, fuelItemName)) {
                                        data.engineOn = false;
                                        player.sendMessage("§cOut of fuel! The engine sputtered and stopped.");
                                        player.playSound(player.getLocation(), Sound.ENTITY_MINECART_RIDING, 1.0f, 1.2f);
                                    }
                                }
                            }
                        }

                        // With the engine on, speed grows each tick up to the type's cap. Fighter
                        // adds 0.075 up to 1.8, reaching it in 24 ticks. Motorcycle adds 0.06 up
                        // to 0.8: 14 steps give 0.84, clamped to 0.8. Other types add 0.05 up to
                        // 1.2, reaching it in 24 ticks.
                        if (data.engineOn) {
                            // Bombers and biplanes share the last branch of both ternaries.
                            double maxSpeed = data.type.equals("FIGHTER") ? 1.8 : (data.type.equals("MOTORCYCLE") ? 0.8 : 1.2);
                            double acceleration = data.type.equals("FIGHTER") ? 0.075 : (data.type.equals("MOTORCYCLE") ? 0.06 : 0.05);
                            // Math.min clamps the overshoot of the last step.
                            data.speed = Math.min(data.speed + acceleration, maxSpeed);
                            // Adjust propeller angle scale
                            data.propellerAngle += 0.6;
                        } else {
                            // With the engine off a motorcycle loses 0.04 per tick (0.8 to 0 in 20
                            // ticks) and aircraft 0.02 (1.2 to 0 in 60 ticks). Math.max keeps
                            // speed from going negative.
                            double decay = data.type.equals("MOTORCYCLE") ? 0.04 : 0.02;
                            data.speed = Math.max(data.speed - decay, 0.0);
                            // Unpowered blades turn in proportion to speed, so they wind down as
                            // the vehicle slows.
                            data.propellerAngle += data.speed * 0.4;
                        }

                        // Calculate new potential location based on facing direction
                        org.bukkit.util.Vector dir;
                        // Movement follows the pilot's current look vector, not the core's stored
                        // direction.
                        if (data.type.equals("MOTORCYCLE")) {
                            // Motorcycle moves in the horizontal direction only
                            dir = player.getLocation().getDirection().setY(0).normalize();
                        } else {
                            // Aircraft move along the full 3D look vector, so looking up climbs
                            // and looking down dives.
                            dir = player.getLocation().getDirection().normalize();
                        }
                        // currentLoc already carries the pilot's yaw and pitch, so newLoc does too
                        // and the core turns as it moves.
                        org.bukkit.Location newLoc = currentLoc.clone().add(dir.multiply(data.speed));

                        // Void Protection: if the vehicle is about to fall into the void, send it back to spawn
                        if (newLoc.getY() < newLoc.getWorld().getMinHeight() + 2) {
                            // Triggers for any vehicle type when the next position is within 2
                            // blocks of the world's minimum height. The core is sent to the world
                            // spawn point and stopped.
                            player.sendMessage("§6§l[Motorcycle] §cPrevented falling into the void! Teleported back to spawn.");
                            org.bukkit.Location spawnSafe = player.getWorld().getSpawnLocation();
                            newLoc = spawnSafe;
                            core.teleport(spawnSafe);
                            data.speed = 0;
                        }

                        // Gravity when engine is off and moving slow
                        if (!data.type.equals("MOTORCYCLE") && !data.engineOn && data.speed < 0.2 && !newLoc.clone().subtract(0, 0.5, 0).getBlock().getType().isSolid()) {
                            // Only aircraft sink this way: 0.08 per tick when the engine is off,
                            // speed is under 0.2 and there is no solid block half a block below.
                            newLoc.add(0, -0.08, 0);
                        }

                        // Collision checks block lookup BEFORE moving the core entity yet
                        boolean hitWall = false;
                        // Motorcycle collision first settles the wheels onto terrain, then probes
                        // for walls. Aircraft only test the block at the new position.
                        if (data.type.equals("MOTORCYCLE")) {
                            // Prevent climbing walls/ceilings using collision boxes & natural walking slopes
                            boolean isHopping = System.currentTimeMillis() - data.lastShotTime < 350;
                            // The column searched below is the block column of the target
                            // position, so the bike follows the ground where it is going.
                            org.bukkit.Location testLoc = newLoc.clone();
                            boolean placed = false;

                            // While a hop is in its 350 ms window the bike neither snaps to ground
                            // nor falls, so the 0.8 lift from the hop holds for that time before
                            // snapping resumes.
                            if (!isHopping) {
                                // Searches from one block above the current block down to four
                                // below it, taking the first solid block whose top is an allowed
                                // landing surface.
                                double currentY = currentLoc.getY();
                                // Worked example at currentY 64.0: startY 65 and endY 60.
                                int startY = (int) Math.floor(currentY) + 1;
                                int endY = (int) Math.floor(currentY) - 4;
                                for (int y = startY; y >= endY; y--) {
                                    org.bukkit.block.Block block = testLoc.getWorld().getBlockAt(testLoc.getBlockX(), y, testLoc.getBlockZ());
                                    if (block.getType().isSolid()) {
                                        double candidateY = y + 1.0;
                                        // A landing surface may be at most 1.05 above the current
                                        // height, so the bike climbs a one-block step but not two.
                                        // At currentY 64.0 a solid block at y 64 gives 65.0,
                                        // allowed; one at y 65 gives 66.0, rejected.
                                        if (candidateY <= currentY + 1.05) {
                                            // Check 2-block vertical clearance for the bike (to prevent entering ceilings or clipping inside 2-tall blocks)
                                            org.bukkit.block.Block above1 = testLoc.getWorld().getBlockAt(testLoc.getBlockX(), y + 1, testLoc.getBlockZ());
                                            org.bukkit.block.Block above2 = testLoc.getWorld().getBlockAt(testLoc.getBlockX(), y + 2, testLoc.getBlockZ());
                                            // Two clear blocks above the landing block stop the
                                            // bike from snapping into a low ceiling; if they are
                                            // not clear, the search continues lower.
                                            if (!above1.getType().isSolid() && !above2.getType().isSolid()) {
                                                // Snaps exactly onto the top face of the block.
                                                newLoc.setY(candidateY);
                                                placed = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // If no floor found within natural downward slope range, fall continuously (-0.25 blocks per tick)
                                if (!placed) {
                                    // With no landing within five blocks down, the bike falls 0.25
                                    // per tick until a later tick finds ground in range.
                                    newLoc.add(0, -0.25, 0);
                                }
                            }

                            // 3-point wall collision check (center, front and back)
                            double[] offsets = {0.0, 0.65, -0.65};
                            // Probes the centre plus one point ahead and one behind along dir; a
                            // solid block at the probe's height or one above counts as a wall.
                            for (double offset : offsets) {
                                org.bukkit.Location checkLoc = newLoc.clone();
                                if (offset != 0) {
                                    checkLoc.add(dir.clone().multiply(offset));
                                }
                                // After ground snapping, floor(Y) is the air block resting on the
                                // floor, so this checks the rider's feet and head space rather
                                // than the ground itself.
                                int blockY1 = (int) Math.floor(checkLoc.getY());
                                int blockY2 = blockY1 + 1;
                                org.bukkit.block.Block b1 = checkLoc.getWorld().getBlockAt(checkLoc.getBlockX(), blockY1, checkLoc.getBlockZ());
                                org.bukkit.block.Block b2 = checkLoc.getWorld().getBlockAt(checkLoc.getBlockX(), blockY2, checkLoc.getBlockZ());
                                if (b1.getType().isSolid() || b2.getType().isSolid()) {
                                    hitWall = true;
                                    break;
                                }
                            }
                        } else {
                            // Plane collision: check if hitting walls while moving
                            if (data.speed > 0.05 && newLoc.getBlock().getType().isSolid()) {
                                // Aircraft crash only when moving faster than 0.05 per tick into a
                                // block that is solid at the new position; slow drifting into
                                // blocks does not count as a crash.
                                hitWall = true;
                            }
                        }

                        // On a hit the core is not moved to newLoc; a motorcycle is pushed back or
                        // relocated, while an aircraft stays put.
                        if (hitWall) {
                            if (data.type.equals("MOTORCYCLE")) {
                                // Bump physics: stop, push back slightly and play bump sound
                                data.speed = 0.0;
                                // Pushback is measured from the current position, away from the
                                // direction of travel.
                                org.bukkit.util.Vector pushBack = dir.clone().multiply(-0.4);
                                org.bukkit.Location pushLoc = currentLoc.clone().add(pushBack);
                                
                                // Double check it doesnt walk into another wall behind
                                int pbY1 = (int) Math.floor(pushLoc.getY());
                                // The push target needs both its foot and head blocks clear, the
                                // same two-block test used for walls.
                                int pbY2 = pbY1 + 1;
                                org.bukkit.block.Block pb1 = pushLoc.getWorld().getBlockAt(pushLoc.getBlockX(), pbY1, pushLoc.getBlockZ());
                                org.bukkit.block.Block pb2 = pushLoc.getWorld().getBlockAt(pushLoc.getBlockX(), pbY2, pushLoc.getBlockZ());
                                if (!pb1.getType().isSolid() && !pb2.getType().isSolid()) {
                                    core.teleport(pushLoc);
                                } else {
                                    // Hit between walls/corner! Find safe spot immediately preserving direction and pitch
                                    org.bukkit.Location safeLoc = findNearestSafeLocation(currentLoc);
                                    // In a corner where the pushback is also blocked, the nearest
                                    // free space is used instead; if none exists the bike stays
                                    // where it is.
                                    if (safeLoc != null) {
                                        safeLoc.setYaw(currentLoc.getYaw());
                                        safeLoc.setPitch(currentLoc.getPitch());
                                        core.teleport(safeLoc);
                                    }
                                }
                                // The bump sound plays whether or not the bike was moved.
                                newLoc.getWorld().playSound(newLoc, Sound.ENTITY_ARMOR_STAND_HIT, 0.8f, 0.5f);
                            } else {
                                // Biplane / Plane crash handling
                                if (data.type.equals("FIGHTER")) {
                                    // Any type other than fighter, including bombers, gets the
                                    // biplane crash message.
                                    player.sendMessage("§8§l[Fighter Jet] §cCRASH! Engine stalled.");
                                } else {
                                    player.sendMessage("§c§l[Biplane] CRASH! Engine stalled.");
                                }
                                player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.8f);
                                player.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, player.getLocation(), 3, 0.5, 0.5, 0.5, 0.1);
                                // A crash stops the engine and speed without touching hull health.
                                data.engineOn = false;
                                data.speed = 0.0;
                            }
                        } else {
                            // Teleports the core, which carries the riders with it; the displays
                            // follow later in this tick when the update rule below allows it.
                            core.teleport(newLoc);

                            // Visual highlights
                            if (data.type.equals("FIGHTER") && data.engineOn) {
                                // Exhaust flame nozzle particles
                                org.bukkit.Location nozzleLoc = getRelativeLocation(newLoc, 0.0, 2.0, -3.2);
                                // The exhaust point at local (0, 2.0, -3.2) includes the fighter's
                                // height offset of 2. Its nozzle slabs sit at local z -2 plus the
                                // fighter's -1 forward offset, i.e. -3, so the flame appears just
                                // behind them.
                                newLoc.getWorld().spawnParticle(Particle.FLAME, nozzleLoc, 2, 0.05, 0.05, 0.05, 0.02);
                                newLoc.getWorld().spawnParticle(Particle.SMOKE_NORMAL, nozzleLoc, 3, 0.1, 0.1, 0.1, 0.01);
                            } else if (data.type.equals("MOTORCYCLE") && data.engineOn) {
                                // Smoke on every second tick; flame is added above 0.2 per tick (4
                                // blocks per second); engine sound every fifth tick.
                                if (data.tickCount % 2 == 0) {
                                    // Exhaust smoke particles
                                    org.bukkit.Location exhaustLoc = getRelativeLocation(newLoc, 0.3, 0.1, -0.9);
                                    // The exhaust point at local (0.3, 0.1, -0.9) sits behind and
                                    // to the right of the core.
                                    newLoc.getWorld().spawnParticle(Particle.SMOKE_NORMAL, exhaustLoc, 1, 0.02, 0.02, 0.02, 0.01);
                                    // 0.2 per tick is 4 blocks per second.
                                    if (data.speed > 0.2) {
                                        newLoc.getWorld().spawnParticle(Particle.FLAME, exhaustLoc, 1, 0.01, 0.01, 0.01, 0.005);
                                    }
                                }
                                // Every fifth tick is four times a second at 20 ticks per second.
                                if (data.tickCount % 5 == 0) {
                                    newLoc.getWorld().playSound(newLoc, Sound.ENTITY_MINECART_RIDING, 0.5f, 1.4f);
                                }
                            }
                        }

                        // Send ActionBar
                        String engineStatus = data.engineOn ? "§a§lRUNNING" : "§c§lOFF";
                        // Speed is stored per tick, so multiplying by 20 gives blocks per second.
                        // Example: 0.8 shows as 16.0.
                        String speedStr = String.format("%.1f", data.speed * 20.0); // blocks/sec
                        // Sent every tick for the pilot. The fighter bar shows missiles instead of
                        // engine state; the caps shown (6 and 16) are written into the text and
                        // must match the refill code.
                        if (data.type.equals("FIGHTER")) {
                            player.sendActionBar(ChatColor.translateAlternateColorCodes('&',
                                "&bSpeed: &e" + speedStr + " m/s &r| &cMissiles: &e" + data.missiles + "/6 &r| &aLeft-Click to Fire Missile"));
                        } else if (data.type.equals("BOMBER")) {
                            player.sendActionBar(ChatColor.translateAlternateColorCodes('&',
                                "&c&lHeavy Bomber &r| &6Engine: " + engineStatus + " &r| &bSpeed: &e" + speedStr + " m/s &r| &cTNT: &e" + data.tnt + "/16 &r| &aLeft-Click to Drop Bomb"));
                        } else if (data.type.equals("MOTORCYCLE")) {
                            player.sendActionBar(ChatColor.translateAlternateColorCodes('&',
                                "&6&lIron Motorcycle &r| &6Engine: " + engineStatus + " &r| &bSpeed: &e" + speedStr + " m/s &r| &eRight-Click / Press F to Toggle &r| &aLeft-Click to Hop"));
                        } else {
                            player.sendActionBar(ChatColor.translateAlternateColorCodes('&',
                                "&d&lRedwood Biplane &r| &6Engine: " + engineStatus + " &r| &bSpeed: &e" + speedStr + " m/s &r| &eRight-Click / Press F to Toggle &r| &aLeft-Click to Fire"));
                        }
                    } else {
                        // Vehicle is vacant
                        org.bukkit.Location currentLoc = core.getLocation();

                        // Turn off engine, decelerate
                        data.engineOn = false;
                        // Leaving a vehicle stops it at once; its momentum is not kept.
                        data.speed = 0;
                        // The blades wind down geometrically. Since the display update also runs
                        // while the angle moves by more than 0.01 per tick, updates continue until
                        // the angle drops to about 0.1 radian.
                        data.propellerAngle *= 0.9;

                        // Vacancy despawn logic
                        int despawnSeconds = plugin.getConfig().getInt("vehicles.despawnWhenUnused", 0);
                        // vehicles.despawnWhenUnused is in seconds and 0, the default, turns
                        // despawning off.
                        if (despawnSeconds > 0) {
                            // Milliseconds since the last tick with a pilot, or since the entry
                            // was created if nobody has ridden it.
                            long unusedMs = System.currentTimeMillis() - data.lastUsedTime;
                            // Worked example: a value of 300 removes the vehicle once it has been
                            // empty for more than 300000 ms, five minutes. The long literal keeps
                            // the multiplication from overflowing int for large settings.
                            if (unusedMs > despawnSeconds * 1000L) {
                                cleanupDisplays(data);
                                core.remove();
                                toRemove.add(entry.getKey());
                                continue;
                            }
                        }

                        // An empty motorcycle searches its column from three blocks above down to
                        // four below and snaps onto the first solid block with a non-solid block
                        // above it, so it can move up as well as down. With no such block it drops
                        // 0.15.
                        if (data.type.equals("MOTORCYCLE")) {
                            // Snap to the nearest solid block on the ground
                            boolean placed = false;
                            // Starting above the current block lets a bike embedded in terrain
                            // climb back onto the surface.
                            int startY = currentLoc.getBlockY() + 3;
                            int endY = currentLoc.getBlockY() - 4;
                            for (int y = startY; y >= endY; y--) {
                                org.bukkit.block.Block block = currentLoc.getWorld().getBlockAt(currentLoc.getBlockX(), y, currentLoc.getBlockZ());
                                if (block.getType().isSolid()) {
                                    org.bukkit.block.Block above = currentLoc.getWorld().getBlockAt(currentLoc.getBlockX(), y + 1, currentLoc.getBlockZ());
                                    if (!above.getType().isSolid()) {
                                        currentLoc.setY(y + 1.0);
                                        core.teleport(currentLoc);
                                        placed = true;
                                        break;
                                    }
                                }
                            }
                            // A bike with no ground in range keeps sinking 0.15 per tick.
                            if (!placed) {
                                core.teleport(currentLoc.add(0, -0.15, 0));
                            }
                        } else {
                            // Biplane gravity
                            if (!currentLoc.clone().subtract(0, 0.1, 0).getBlock().getType().isSolid()) {
                                // Empty aircraft fall 0.15 per tick until the block just below is
                                // solid; engine and speed are already zero here.
                                core.teleport(currentLoc.add(0, -0.15, 0));
                            }
                        }
                    }

                    // Incremented on every processed tick, ridden or not, so fuel and particle
                    // cadences count from whenever the entry was created.
                    data.tickCount++;

                    // Read after all teleports this tick, so displays follow the core's final
                    // position.
                    org.bukkit.Location coreLoc = core.getLocation();
                    // Movement is detected above 0.01 blocks (squared distance 0.0001) or above
                    // 0.01 degrees of yaw or pitch. The world check runs first because
                    // distanceSquared throws IllegalArgumentException when the two locations are
                    // in different worlds.
                    boolean coreMoved = data.lastLoc == null ||
                        data.lastLoc.getWorld() != coreLoc.getWorld() ||
                        data.lastLoc.distanceSquared(coreLoc) > 0.0001 ||
                        Math.abs(data.lastLoc.getYaw() - coreLoc.getYaw()) > 0.01 ||
                        Math.abs(data.lastLoc.getPitch() - coreLoc.getPitch()) > 0.01;
                    // Also true while a vacant vehicle's propeller angle is still decaying, so the
                    // wind-down stays visible.
                    boolean propellerSpinning = data.engineOn || data.speed > 0.001 || Math.abs(data.propellerAngle - data.lastPropellerAngle) > 0.01;

                    // Skipping updates for parked vehicles avoids teleporting every display of
                    // every idle vehicle each tick.
                    boolean shouldUpdateDisplays = false;
                    // Piloted vehicles refresh at least every third tick, matching the three-tick
                    // teleport interpolation of the displays.
                    if (passenger instanceof Player) {
                        // Update every 3 ticks if occupied, or whenever the core moved
                        if (data.tickCount % 3 == 0 || coreMoved) {
                            // The every-third-tick rule also keeps propellers turning while the
                            // pilot hovers in place.
                            shouldUpdateDisplays = true;
                        }
                    } else {
                        // Update only when moved or propeller is spinning
                        if (coreMoved || propellerSpinning) {
                            // Vacant vehicles refresh only when something visible has changed.
                            shouldUpdateDisplays = true;
                        }
                    }

                    // Recomputes each part's world position from the core location, the type's
                    // offsets and, for propellers, the current blade angle.
                    if (shouldUpdateDisplays) {
                        double offsetY;
                        double offsetZ;
                        // Must stay identical to the offset tables in spawnPlane and
                        // registerOrReconstructPlane.
                        if (data.type.equals("FIGHTER")) {
                            offsetY = 2.0;
                            offsetZ = -1.0;
                        } else if (data.type.equals("MOTORCYCLE")) {
                            offsetY = 1.5;
                            offsetZ = 0.0;
                        } else if (data.type.equals("BOMBER")) {
                            offsetY = 2.0;
                            offsetZ = 0.0;
                        } else {
                            offsetY = 2.0;
                            offsetZ = 0.0;
                        }

                        // displays and parts have the same length by construction, so one index
                        // addresses both.
                        for (int i = 0; i < data.displays.size(); i++) {
                            BlockDisplay display = data.displays.get(i);
                            // The shared layout object gives the part's fixed local offset; only
                            // the rotated copy in lx and ly changes per tick.
                            PlanePart part = data.parts.get(i);

                            double lx = part.localX;
                            double ly = part.localY;
                            double lz = part.localZ;

                            // Rotates the part around its pivot in the plane perpendicular to
                            // forward, which makes the blades spin like a propeller disc.
                            if (part.isPropeller) {
                                double cos = Math.cos(data.propellerAngle);
                                double sin = Math.sin(data.propellerAngle);
                                // Offsets are taken relative to the pivot so that rotation happens
                                // around the hub rather than the core.
                                double dx = part.localX - part.pivotX;
                                double dy = part.localY - part.pivotY;
                                // Standard 2D rotation. Example: dx 1, dy 0 at angle pi/2 gives lx
                                // = pivotX + 0 and ly = pivotY + 1, a quarter turn.
                                lx = part.pivotX + (dx * cos - dy * sin);
                                ly = part.pivotY + (dx * sin + dy * cos);
                            }

                            // Forward is not rotated, so a propeller stays in its disc plane;
                            // partLoc also inherits the core's yaw and pitch.
                            org.bukkit.Location partLoc = getRelativeLocation(coreLoc, lx, ly + offsetY, lz + offsetZ);
                            display.teleport(partLoc);
                        }
                        // A clone, because coreLoc is a live copy that later code in this loop
                        // could mutate.
                        data.lastLoc = coreLoc.clone();
                        data.lastPropellerAngle = data.propellerAngle;
                    }
                }
                // Removal happens here, after the iteration over the map, to avoid a
                // ConcurrentModificationException.
                for (UUID id : toRemove) {
                    activePlanes.remove(id);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Removes a vehicle's displays only; the caller is responsible for the core and the map entry.
     */
    private void cleanupDisplays(BiplaneData data) {
        for (BlockDisplay display : data.displays) {
            // Skipping displays that are already gone keeps this safe to call twice for the same
            // vehicle.
            if (display.isValid()) {
                display.remove();
            }
        }
    }

    /**
     * Three stages are checked in order. First, right-clicking a block with a tagged vehicle item
     * places that vehicle. Second, a pilot right-clicking reloads or toggles the engine. Third, a
     * player on foot right-clicking near a vehicle reloads, dismantles or boards it. Each stage
     * returns once it acts.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        // Placement only needs a block right-click; a clicked block is always present for that
        // action.
        if (item != null && item.hasItemMeta() && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            ItemMeta meta = item.getItemMeta();
            // The item keys live on the plugin instance; each key maps to one type string passed
            // to spawnPlane.
            if (meta.getPersistentDataContainer().has(plugin.planeKey, PersistentDataType.STRING)) {
                // Place custom plane item
                event.setCancelled(true);
                // Centre of the block above the clicked one, so the core stands on top of it.
                org.bukkit.Location spawnLoc = event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5);
                spawnLoc.setYaw(event.getPlayer().getLocation().getYaw());
                // Pitch 0 makes the new vehicle level no matter where the player is looking.
                spawnLoc.setPitch(0.0f);

                // Cancelling first stops the item from being placed as an ordinary block or used
                // normally.
                spawnPlane(spawnLoc, "BIPLANE");
                // One item is used per placement, in creative mode as well.
                item.setAmount(item.getAmount() - 1);
                event.getPlayer().sendMessage("§d§l[Biplane] §eRedwood Biplane deployed! Right-click to board.");
                return;
            } else if (meta.getPersistentDataContainer().has(plugin.fighterKey, PersistentDataType.STRING)) {
                // Place custom fighter jet item
                event.setCancelled(true);
                org.bukkit.Location spawnLoc = event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5);
                spawnLoc.setYaw(event.getPlayer().getLocation().getYaw());
                spawnLoc.setPitch(0.0f);

                spawnPlane(spawnLoc, "FIGHTER");
                item.setAmount(item.getAmount() - 1);
                event.getPlayer().sendMessage("§8§l[Fighter Jet] §eIron Fighter Jet deployed! Right-click to board.");
                return;
            } else if (meta.getPersistentDataContainer().has(plugin.motorcycleKey, PersistentDataType.STRING)) {
                // Place custom motorcycle item
                event.setCancelled(true);
                org.bukkit.Location spawnLoc = event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5);
                spawnLoc.setYaw(event.getPlayer().getLocation().getYaw());
                spawnLoc.setPitch(0.0f);

                spawnPlane(spawnLoc, "MOTORCYCLE");
                item.setAmount(item.getAmount() - 1);
                event.getPlayer().sendMessage("§6§l[Motorcycle] §eIron Motorcycle deployed! Right-click to board.");
                return;
            } else if (meta.getPersistentDataContainer().has(plugin.bomberKey, PersistentDataType.STRING)) {
                // Place custom heavy bomber item
                event.setCancelled(true);
                org.bukkit.Location spawnLoc = event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5);
                spawnLoc.setYaw(event.getPlayer().getLocation().getYaw());
                spawnLoc.setPitch(0.0f);

                spawnPlane(spawnLoc, "BOMBER");
                item.setAmount(item.getAmount() - 1);
                event.getPlayer().sendMessage("§c§l[Heavy Bomber] §eHeavy Bomber deployed! Right-click to board.");
                return;
            }
        }

        // Right-click while riding a vehicle: reload or toggle engine
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR) {
            // Only riders whose vehicle is a tagged core reach the pilot actions; other riders
            // fall through to later checks.
            Entity vehicle = player.getVehicle();
            if (vehicle instanceof ArmorStand && isBiplaneCore(vehicle)) {
                // The pilot is the first passenger, matching who steers in the flight loop.
                boolean isPilot = !vehicle.getPassengers().isEmpty() && vehicle.getPassengers().get(0).equals(player);
                if (!isPilot) return; // Only the pilot can interact
                BiplaneData data = getOrReconstructData(vehicle);
                // The client fires this event once per hand; acting only on the main hand keeps
                // one click from toggling the engine twice.
                if (data != null && event.getHand() == org.bukkit.inventory.EquipmentSlot.HAND) {
                    // Check if Gunpowder is held for missile replenishment
                    ItemStack handItem = player.getInventory().getItemInMainHand();
                    // Gunpowder refills fighter missiles, but only while parked: speed at most 0.1
                    // and the engine off. Any other type gets a refusal message.
                    if (handItem != null && handItem.getType() == Material.GUNPOWDER) {
                        event.setCancelled(true);
                        if (data.type.equals("FIGHTER")) {
                            if (data.speed > 0.1 || data.engineOn) {
                                player.sendMessage("§8§l[Fighter Jet] §cYou must land and shut down the engine to replenish missiles!");
                                return;
                            }
                            if (data.missiles >= 6) {
                                player.sendMessage("§8§l[Fighter Jet] §aMissiles are already full!");
                                return;
                            }
                            // One gunpowder restores all six missiles regardless of how many were
                            // used.
                            data.missiles = 6;
                            // Taken even in creative mode, unlike TNT loading below.
                            handItem.setAmount(handItem.getAmount() - 1);
                            player.sendMessage("§8§l[Fighter Jet] §aMissiles replenished to 6/6!");
                            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 1.0f, 1.5f);
                            player.getWorld().spawnParticle(Particle.SMOKE_NORMAL, vehicle.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.02);
                        } else {
                            player.sendMessage("§d§l[Biplane] §cThis plane does not have a missile system!");
                        }
                        return;
                    }

                    // TNT Replenishment for Bombers
                    if (handItem != null && handItem.getType() == Material.TNT) {
                        // TNT loads bomber bombs only when speed is at most 0.2 and the engine is
                        // off.
                        event.setCancelled(true);
                        if (data.type.equals("BOMBER")) {
                            if (data.speed > 0.2 || data.engineOn) {
                                player.sendMessage("§c§l[Heavy Bomber] §cYou must land and shut down the engine to load TNT bombs!");
                                return;
                            }
                            int maxTnt = 16; // Max bombs capacity
                            if (data.tnt >= maxTnt) {
                                player.sendMessage("§c§l[Heavy Bomber] §aTNT Bomb Bay is already full! (16/16 TNT)");
                                return;
                            }
                            // Loads as much as fits. Worked example: 10 loaded and 20 held gives
                            // space 6, so 6 are added and 14 stay in hand.
                            int space = maxTnt - data.tnt;
                            int toAdd = Math.min(space, handItem.getAmount());
                            
                            // Creative players load TNT without losing their stack.
                            if (player.getGameMode() != GameMode.CREATIVE) {
                                handItem.setAmount(handItem.getAmount() - toAdd);
                            }
                            data.tnt += toAdd;
                            player.sendMessage("§c§l[Heavy Bomber] §aLoaded " + toAdd + " TNT bomb(s)! Total Payload: §e" + data.tnt + "/16 TNT");
                            player.playSound(player.getLocation(), Sound.ENTITY_ARMOR_STAND_PLACE, 1.0f, 1.2f);
                            player.getWorld().spawnParticle(Particle.SMOKE_NORMAL, vehicle.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.02);
                        } else {
                            player.sendMessage("§d§l[Vehicle] §cThis vehicle does not have a bomb bay!");
                        }
                        return;
                    }

                    // Any other held item toggles the engine.
                    event.setCancelled(true);
                    // Only starting can be refused; stopping always succeeds.
                    boolean targetState = !data.engineOn;
                    if (targetState) {
                        // With fuel enabled, starting only checks for fuel; the flight loop burns
                        // it later.
                        boolean fuelEnabled = plugin.getConfig().getBoolean("vehicles.fuelSystem.enabled", false);
                        if (fuelEnabled) {
                            String fuelItemName = plugin.getConfig().getString("vehicles.fuelSystem.fuelItem", "COAL");
                            // The message repeats the configured name as written.
                            if (!hasFuel(player, fuelItemName)) {
                                player.sendMessage("§cYou need " + fuelItemName + " in your inventory to start the engine!");
                                return;
                            }
                        }
                    }
                    // Anything other than fighter or motorcycle, bombers included, gets the
                    // biplane messages.
                    data.engineOn = targetState;
                    player.playSound(player.getLocation(), Sound.ENTITY_MINECART_RIDING, 1.0f, data.engineOn ? 0.6f : 1.2f);
                    String startMsg, stopMsg;
                    if (data.type.equals("FIGHTER")) {
                        startMsg = "§a§l[Fighter Jet] Engine Started!";
                        stopMsg = "§c§l[Fighter Jet] Engine Stopped.";
                    } else if (data.type.equals("MOTORCYCLE")) {
                        startMsg = "§a§l[Motorcycle] Engine Started!";
                        stopMsg = "§c§l[Motorcycle] Engine Stopped.";
                    } else {
                        startMsg = "§a§l[Biplane] Engine Started!";
                        stopMsg = "§c§l[Biplane] Engine Stopped.";
                    }
                    player.sendMessage(data.engineOn ? startMsg : stopMsg);
                    return;
                }
            }
        }

        // Board and mount logic (riding, dismantling, replenishment by right-click on vehicle's invisible hitbox core)
        if ((event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR) && player.getVehicle() == null) {
            // Only players on foot reach this stage, since riders were handled above.
            ArmorStand closestPlane = null;
            // Starting the best distance at 4 excludes the corners of the 4-block search box.
            double closestDist = 4.0;
            // Find our custom plane cores within 4 blocks of the player
            for (Entity entity : player.getNearbyEntities(4.0, 4.0, 4.0)) {
                // The closest qualifying core wins.
                if (entity instanceof ArmorStand && isBiplaneCore(entity)) {
                    double dist = player.getLocation().distance(entity.getLocation());
                    // Look in front check to prevent selecting a vehicle behind you!
                    if (dist < closestDist) {
                        // Within 1.5 blocks any direction counts; farther away the core must be
                        // roughly in front of the player.
                        if (dist < 1.5) {
                            closestDist = dist;
                            closestPlane = (ArmorStand) entity;
                        } else {
                            // Measured from the eyes to the core's base; with lookDir both are
                            // unit vectors after normalising.
                            org.bukkit.util.Vector toEntity = entity.getLocation().toVector().subtract(player.getEyeLocation().toVector());
                            org.bukkit.util.Vector lookDir = player.getLocation().getDirection().normalize();
                            double dot = lookDir.dot(toEntity.normalize());
                            // A dot product above 0.3 means the core is within about 72.5 degrees
                            // of the look direction, since acos(0.3) is about 72.5.
                            if (dot > 0.3) { // In front of player
                                closestDist = dist;
                                closestPlane = (ArmorStand) entity;
                            }
                        }
                    }
                }
            }

            // No qualifying core means the click is left alone and proceeds as a normal
            // interaction.
            if (closestPlane != null) {
                UUID planeId = closestPlane.getUniqueId();
                // Also rebuilds the entry when the chunk has loaded but the entry was not yet
                // registered.
                BiplaneData data = getOrReconstructData(closestPlane);
                if (data != null) {
                    event.setCancelled(true); // stop placement of block in hand

                    // Check if Gunpowder is held for missile replenishment
                    ItemStack handItem = player.getInventory().getItemInMainHand();
                    // Same rules and costs as the pilot's reload, applied from the ground.
                    if (handItem != null && handItem.getType() == Material.GUNPOWDER) {
                        if (data.type.equals("FIGHTER")) {
                            if (data.speed > 0.1 || data.engineOn) {
                                player.sendMessage("§8§l[Fighter Jet] §cYou must land and shut down the engine to replenish missiles!");
                                return;
                            }
                            if (data.missiles >= 6) {
                                player.sendMessage("§8§l[Fighter Jet] §aMissiles are already full!");
                                return;
                            }
                            data.missiles = 6;
                            handItem.setAmount(handItem.getAmount() - 1);
                            player.sendMessage("§8§l[Fighter Jet] §aMissiles replenished to 6/6!");
                            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 1.0f, 1.5f);
                            player.getWorld().spawnParticle(Particle.SMOKE_NORMAL, closestPlane.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.02);
                        } else {
                            player.sendMessage("§d§l[Biplane] §cThis plane does not have a missile system!");
                        }
                        return;
                    }

                    // TNT Replenishment for Bombers
                    if (handItem != null && handItem.getType() == Material.TNT) {
                        // Same parked limit and fill-to-16 loading as the pilot's path.
                        if (data.type.equals("BOMBER")) {
                            if (data.speed > 0.2 || data.engineOn) {
                                player.sendMessage("§c§l[Heavy Bomber] §cYou must land and shut down the engine to load TNT bombs!");
                                return;
                            }
                            int maxTnt = 16;
                            if (data.tnt >= maxTnt) {
                                player.sendMessage("§c§l[Heavy Bomber] §aTNT Bomb Bay is already full! (16/16 TNT)");
                                return;
                            }
                            int space = maxTnt - data.tnt;
                            // Example: 14 loaded and 5 held adds only 2.
                            int toAdd = Math.min(space, handItem.getAmount());
                            
                            if (player.getGameMode() != GameMode.CREATIVE) {
                                handItem.setAmount(handItem.getAmount() - toAdd);
                            }
                            data.tnt += toAdd;
                            player.sendMessage("§c§l[Heavy Bomber] §aLoaded " + toAdd + " TNT bomb(s)! Total Payload: §e" + data.tnt + "/16 TNT");
                            player.playSound(player.getLocation(), Sound.ENTITY_ARMOR_STAND_PLACE, 1.0f, 1.2f);
                            player.getWorld().spawnParticle(Particle.SMOKE_NORMAL, closestPlane.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.02);
                        } else {
                            player.sendMessage("§d§l[Vehicle] §cThis vehicle does not have a bomb bay!");
                        }
                        return;
                    }

                    // Sneaking dismantles an empty vehicle: it returns the item for its type and
                    // drops any loaded TNT. Missiles and hull damage are not carried over.
                    if (player.isSneaking() && closestPlane.getPassengers().isEmpty()) {
                        // Shift right click: Dismantle plane/motorcycle back into its item
                        cleanupDisplays(data);
                        // The core is removed before the item is given, so the vehicle cannot be
                        // dismantled twice.
                        closestPlane.remove();
                        activePlanes.remove(planeId);

                        ItemStack itemToGive;
                        String dismantleMsg;
                        if (data.type.equals("FIGHTER")) {
                            itemToGive = plugin.createFighterItem();
                            dismantleMsg = "§8§l[Fighter Jet] §eIron Fighter Jet dismantled.";
                        } else if (data.type.equals("MOTORCYCLE")) {
                            itemToGive = plugin.createMotorcycleItem();
                            dismantleMsg = "§6§l[Motorcycle] §eIron Motorcycle picked up.";
                        } else if (data.type.equals("BOMBER")) {
                            itemToGive = plugin.createBomberItem();
                            dismantleMsg = "§c§l[Heavy Bomber] §eHeavy Bomber dismantled.";
                        } else {
                            itemToGive = plugin.createBiplaneItem();
                            dismantleMsg = "§d§l[Biplane] §eRedwood Biplane dismantled.";
                        }

                        // Drop any loaded TNT at the player
                        if (data.tnt > 0) {
                            player.getWorld().dropItemNaturally(player.getLocation(), new ItemStack(Material.TNT, data.tnt));
                        }

                        // addItem returns the items that did not fit; those are dropped at the
                        // player's feet.
                        player.getInventory().addItem(itemToGive).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
                        player.sendMessage(dismantleMsg);
                        return;
                    }

                    // Board the plane/motorcycle!
                    if (closestPlane.getPassengers().isEmpty()) {
                        // Boarding requires an empty vehicle, so the player who boards becomes its
                        // first passenger and therefore the pilot.
                        closestPlane.addPassenger(player);
                        String boardMsg;
                        if (data.type.equals("FIGHTER")) {
                            boardMsg = "§8§l[Fighter Jet] §eBoarded Iron Fighter Jet!";
                        } else if (data.type.equals("MOTORCYCLE")) {
                            boardMsg = "§6§l[Motorcycle] §eMounted Iron Motorcycle!";
                        } else if (data.type.equals("BOMBER")) {
                            boardMsg = "§c§l[Heavy Bomber] §eBoarded Heavy Bomber!";
                        } else {
                            boardMsg = "§d§l[Biplane] §eBoarded Redwood Biplane!";
                        }
                        player.sendMessage(boardMsg);
                    }
                }
            }
        }
    }

    /**
     * Handles a right-click aimed directly at a core: gunpowder refills a parked fighter, sneaking
     * dismantles an empty vehicle, and otherwise the player boards if it is empty. The event is
     * cancelled for every core so vanilla armor stand interaction does not happen.
     */
    @EventHandler
    public void onPlayerInteractEntity(org.bukkit.event.player.PlayerInteractEntityEvent event) {
        // Clicks on display parts do not qualify; only the core armor stand does.
        Entity clicked = event.getRightClicked();
        if (clicked instanceof ArmorStand && isBiplaneCore(clicked)) {
            // Cancelled before any checks so even a refused action leaves the armor stand
            // untouched.
            event.setCancelled(true);
            Player player = event.getPlayer();
            UUID planeId = clicked.getUniqueId();
            // Null only if the entity is no longer a tagged core.
            BiplaneData data = getOrReconstructData(clicked);
            if (data == null) return;

            // Check if Gunpowder is held
            ItemStack handItem = player.getInventory().getItemInMainHand();
            // Same gunpowder rules as the other refill paths.
            if (handItem != null && handItem.getType() == Material.GUNPOWDER) {
                if (data.type.equals("FIGHTER")) {
                    if (data.speed > 0.1 || data.engineOn) {
                        player.sendMessage("§8§l[Fighter Jet] §cYou must land and shut down the engine to replenish missiles!");
                        return;
                    }
                    if (data.missiles >= 6) {
                        player.sendMessage("§8§l[Fighter Jet] §aMissiles are already full!");
                        return;
                    }
                    // Sets the full count of 6 at the cost of one gunpowder.
                    data.missiles = 6;
                    handItem.setAmount(handItem.getAmount() - 1);
                    player.sendMessage("§8§l[Fighter Jet] §aMissiles replenished to 6/6!");
                    player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 1.0f, 1.5f);
                    player.getWorld().spawnParticle(Particle.SMOKE_NORMAL, clicked.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.02);
                } else {
                    player.sendMessage("§d§l[Biplane] §cThis plane does not have a missile system!");
                }
                return;
            }

            // Sneaking with nothing riding dismantles into the type's item and returns loaded TNT
            // as dropped items.
            if (player.isSneaking() && clicked.getPassengers().isEmpty()) {
                cleanupDisplays(data);
                clicked.remove();
                activePlanes.remove(planeId);

                ItemStack itemToGive;
                String dismantleMsg;
                if (data.type.equals("FIGHTER")) {
                    itemToGive = plugin.createFighterItem();
                    dismantleMsg = "§8§l[Fighter Jet] §eIron Fighter Jet dismantled.";
                } else if (data.type.equals("MOTORCYCLE")) {
                    itemToGive = plugin.createMotorcycleItem();
                    dismantleMsg = "§6§l[Motorcycle] §eIron Motorcycle picked up.";
                } else if (data.type.equals("BOMBER")) {
                    itemToGive = plugin.createBomberItem();
                    dismantleMsg = "§c§l[Heavy Bomber] §eHeavy Bomber dismantled.";
                } else {
                    itemToGive = plugin.createBiplaneItem();
                    dismantleMsg = "§d§l[Biplane] §eRedwood Biplane dismantled.";
                }

                // Drop any loaded TNT at the player
                if (data.tnt > 0) {
                    player.getWorld().dropItemNaturally(player.getLocation(), new ItemStack(Material.TNT, data.tnt));
                }

                // Leftovers that do not fit in the inventory drop at the player.
                player.getInventory().addItem(itemToGive).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
                player.sendMessage(dismantleMsg);
                return;
            }

            // Boards only an empty vehicle, making the clicker the pilot.
            if (clicked.getPassengers().isEmpty()) {
                clicked.addPassenger(player);
                String boardMsg;
                if (data.type.equals("FIGHTER")) {
                    boardMsg = "§8§l[Fighter Jet] §eBoarded Iron Fighter Jet!";
                } else if (data.type.equals("MOTORCYCLE")) {
                    boardMsg = "§6§l[Motorcycle] §eMounted Iron Motorcycle!";
                } else if (data.type.equals("BOMBER")) {
                    boardMsg = "§c§l[Heavy Bomber] §eBoarded Heavy Bomber!";
                } else {
                    boardMsg = "§d§l[Biplane] §eBoarded Redwood Biplane!";
                }
                player.sendMessage(boardMsg);
            }
        }
    }

    /**
     * Handles right-clicks aimed at a point on a core armor stand. It applies the same gunpowder
     * and dismantle rules as onPlayerInteractEntity. It also lets a pilot already riding toggle
     * the engine with the main hand, and lets a player on foot board an empty vehicle.
     */
    @EventHandler
    public void onPlayerInteractAtEntity(org.bukkit.event.player.PlayerInteractAtEntityEvent event) {
        Entity clicked = event.getRightClicked();
        if (clicked instanceof ArmorStand && isBiplaneCore(clicked)) {
            // Cancelling stops vanilla armor stand handling, such as taking or placing equipment.
            event.setCancelled(true);
            Player player = event.getPlayer();
            UUID planeId = clicked.getUniqueId();
            BiplaneData data = getOrReconstructData(clicked);
            if (data == null) return;

            // Check if Gunpowder is held
            ItemStack handItem = player.getInventory().getItemInMainHand();
            // Gunpowder rules match the other refill paths.
            if (handItem != null && handItem.getType() == Material.GUNPOWDER) {
                if (data.type.equals("FIGHTER")) {
                    if (data.speed > 0.1 || data.engineOn) {
                        player.sendMessage("§8§l[Fighter Jet] §cYou must land and shut down the engine to replenish missiles!");
                        return;
                    }
                    if (data.missiles >= 6) {
                        player.sendMessage("§8§l[Fighter Jet] §aMissiles are already full!");
                        return;
                    }
                    data.missiles = 6;
                    handItem.setAmount(handItem.getAmount() - 1);
                    player.sendMessage("§8§l[Fighter Jet] §aMissiles replenished to 6/6!");
                    player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 1.0f, 1.5f);
                    player.getWorld().spawnParticle(Particle.SMOKE_NORMAL, clicked.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.02);
                } else {
                    player.sendMessage("§d§l[Biplane] §cThis plane does not have a missile system!");
                }
                return;
            }

            // The dismantle flow matches onPlayerInteractEntity.
            if (player.isSneaking() && clicked.getPassengers().isEmpty()) {
                cleanupDisplays(data);
                clicked.remove();
                activePlanes.remove(planeId);

                ItemStack itemToGive;
                String dismantleMsg;
                if (data.type.equals("FIGHTER")) {
                    itemToGive = plugin.createFighterItem();
                    dismantleMsg = "§8§l[Fighter Jet] §eIron Fighter Jet dismantled.";
                } else if (data.type.equals("MOTORCYCLE")) {
                    itemToGive = plugin.createMotorcycleItem();
                    dismantleMsg = "§6§l[Motorcycle] §eIron Motorcycle picked up.";
                } else if (data.type.equals("BOMBER")) {
                    itemToGive = plugin.createBomberItem();
                    dismantleMsg = "§c§l[Heavy Bomber] §eHeavy Bomber dismantled.";
                } else {
                    itemToGive = plugin.createBiplaneItem();
                    dismantleMsg = "§d§l[Biplane] §eRedwood Biplane dismantled.";
                }

                // Drop any loaded TNT at the player
                if (data.tnt > 0) {
                    player.getWorld().dropItemNaturally(player.getLocation(), new ItemStack(Material.TNT, data.tnt));
                }

                player.getInventory().addItem(itemToGive).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
                player.sendMessage(dismantleMsg);
                return;
            }

            // Check if player is already the pilot/passenger
            if (clicked.getPassengers().contains(player)) {
                // Passengers who are not the first rider return here without any effect.
                boolean isPilot = !clicked.getPassengers().isEmpty() && clicked.getPassengers().get(0).equals(player);
                // Because the clicker is already a passenger, the vehicle is not empty, so
                // returning here also skips the boarding step.
                if (!isPilot) return; // Non-pilots cannot interact or toggle engines!
                // Toggle Engine ON/OFF!
                if (event.getHand() == org.bukkit.inventory.EquipmentSlot.HAND) {
                    // The engine toggle matches the one in onPlayerInteract, including the fuel
                    // check on start.
                    boolean targetState = !data.engineOn;
                    if (targetState) {
                        boolean fuelEnabled = plugin.getConfig().getBoolean("vehicles.fuelSystem.enabled", false);
                        if (fuelEnabled) {
                            String fuelItemName = plugin.getConfig().getString("vehicles.fuelSystem.fuelItem", "COAL");
                            if (!hasFuel(player, fuelItemName)) {
                                player.sendMessage("§cYou need " + fuelItemName + " in your inventory to start the engine!");
                                return;
                            }
                        }
                    }
                    data.engineOn = targetState;
                    player.playSound(player.getLocation(), Sound.ENTITY_MINECART_RIDING, 1.0f, data.engineOn ? 0.6f : 1.2f);
                    String startMsg, stopMsg;
                    if (data.type.equals("FIGHTER")) {
                        startMsg = "§a§l[Fighter Jet] Engine Started!";
                        stopMsg = "§c§l[Fighter Jet] Engine Stopped.";
                    } else if (data.type.equals("MOTORCYCLE")) {
                        startMsg = "§a§l[Motorcycle] Engine Started!";
                        stopMsg = "§c§l[Motorcycle] Engine Stopped.";
                    } else {
                        startMsg = "§a§l[Biplane] Engine Started!";
                        stopMsg = "§c§l[Biplane] Engine Stopped.";
                    }
                    player.sendMessage(data.engineOn ? startMsg : stopMsg);
                    return;
                }
            }

            // Board the plane/motorcycle
            if (clicked.getPassengers().isEmpty()) {
                // Reached by a player on foot clicking an empty vehicle.
                clicked.addPassenger(player);
                String boardMsg;
                if (data.type.equals("FIGHTER")) {
                    boardMsg = "§8§l[Fighter Jet] §eBoarded Iron Fighter Jet!";
                } else if (data.type.equals("MOTORCYCLE")) {
                    boardMsg = "§6§l[Motorcycle] §eMounted Iron Motorcycle!";
                } else if (data.type.equals("BOMBER")) {
                    boardMsg = "§c§l[Heavy Bomber] §eBoarded Heavy Bomber!";
                } else {
                    boardMsg = "§d§l[Biplane] §eBoarded Redwood Biplane!";
                }
                player.sendMessage(boardMsg);
            }
        }
    }

    // Listen for custom toggle hotkey (Default: F) while mounted
    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        // Pressing the swap-hands key, F by default, while piloting toggles the engine; the swap
        // itself is cancelled so items stay in their hands.
        Player player = event.getPlayer();
        Entity vehicle = player.getVehicle();
        if (vehicle instanceof ArmorStand && isBiplaneCore(vehicle)) {
            // Passengers other than the pilot keep normal swapping.
            boolean isPilot = !vehicle.getPassengers().isEmpty() && vehicle.getPassengers().get(0).equals(player);
            if (!isPilot) return; // Protect dashboard and buttons from passengers
            BiplaneData data = getOrReconstructData(vehicle);
            if (data != null) {
                // Cancelled before the fuel check, so even a refused start does not swap hands.
                event.setCancelled(true);
                // Starting needs fuel when the fuel system is on; stopping does not.
                boolean targetState = !data.engineOn;
                if (targetState) {
                    boolean fuelEnabled = plugin.getConfig().getBoolean("vehicles.fuelSystem.enabled", false);
                    if (fuelEnabled) {
                        String fuelItemName = plugin.getConfig().getString("vehicles.fuelSystem.fuelItem", "COAL");
                        if (!hasFuel(player, fuelItemName)) {
                            player.sendMessage("§cYou need " + fuelItemName + " in your inventory to start the engine!");
                            return;
                        }
                    }
                }
                data.engineOn = targetState;
                player.playSound(player.getLocation(), Sound.ENTITY_MINECART_RIDING, 1.0f, data.engineOn ? 0.6f : 1.2f);
                String startMsg, stopMsg;
                if (data.type.equals("FIGHTER")) {
                    startMsg = "§a§l[Fighter Jet] Engine Started!";
                    stopMsg = "§c§l[Fighter Jet] Engine Stopped.";
                } else if (data.type.equals("MOTORCYCLE")) {
                    startMsg = "§a§l[Motorcycle] Engine Started!";
                    stopMsg = "§c§l[Motorcycle] Engine Stopped.";
                } else {
                    startMsg = "§a§l[Biplane] Engine Started!";
                    stopMsg = "§c§l[Biplane] Engine Stopped.";
                }
                player.sendMessage(data.engineOn ? startMsg : stopMsg);
            }
        }
    }

    // Left-click arm swing while piloting: fire weapons, drop bombs or hop
    @EventHandler
    public void onPlayerAnimation(org.bukkit.event.player.PlayerAnimationEvent event) {
        // Arm swings, which include left-clicks, trigger the pilot's weapon or hop, but only while
        // the engine runs.
        Player player = event.getPlayer();
        Entity vehicle = player.getVehicle();
        // Only riders of a tagged core qualify; others swing normally.
        if (vehicle instanceof ArmorStand && isBiplaneCore(vehicle)) {
            boolean isPilot = !vehicle.getPassengers().isEmpty() && vehicle.getPassengers().get(0).equals(player);
            if (!isPilot) return; // Passengers cannot fire guns
            BiplaneData data = getOrReconstructData(vehicle);
            // With the engine off, swinging does nothing for any type.
            if (data != null && data.engineOn) {
                // Motorcycles hop instead of firing.
                if (data.type.equals("MOTORCYCLE")) {
                    // Jump action on left-click!
                    long now = System.currentTimeMillis();
                    // Hops are limited to one per 400 ms; the same timestamp makes the flight loop
                    // skip ground snapping for 350 ms.
                    if (now - data.lastShotTime < 400) return;
                    // The time is recorded even if the bike is airborne and does not hop, so
                    // airborne swings also reset the cooldown.
                    data.lastShotTime = now;

                    // The core's position is used to decide whether the bike is on the ground.
                    org.bukkit.Location loc = vehicle.getLocation();
                    // Only jump if on the ground
                    if (loc.clone().subtract(0, 0.1, 0).getBlock().getType().isSolid()) {
                        // Lifts the bike 0.8 blocks in one teleport; the flight loop then carries
                        // it forward and snaps it to ground after the hop window.
                        org.bukkit.Location jumpLoc = loc.clone().add(0, 0.8, 0);
                        vehicle.teleport(jumpLoc);
                        player.playSound(player.getLocation(), Sound.ENTITY_HORSE_JUMP, 1.0f, 1.2f);
                        player.getWorld().spawnParticle(Particle.CLOUD, loc, 5, 0.3, 0.1, 0.3, 0.05);
                    }
                    return;
                }

                // Bombers drop one primed TNT per swing, at most once per 400 ms.
                if (data.type.equals("BOMBER")) {
                    long now = System.currentTimeMillis();
                    // The cooldown starts before the ammo check, so a swing with an empty bay also
                    // starts the 400 ms window.
                    if (now - data.lastShotTime < 400) return; // Bomb drop cooldown (400ms)
                    data.lastShotTime = now;

                    // Ammo is in data.tnt, which only loading and dropping change.
                    if (data.tnt <= 0) {
                        player.sendMessage("§c§l[Heavy Bomber] §cOUT OF TNT BOMBS! Land the plane and right-click it with TNT to arm (Max 16).");
                        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 0.5f);
                        return;
                    }

                    // Deduct 1 TNT from bay
                    data.tnt--;

                    // Drop TNT from between the rails (x=0, z=0, dropped 1.2 blocks below core) moving slowly with the bomber
                    org.bukkit.Location dropLoc = getRelativeLocation(vehicle.getLocation(), 0, -1.2, 0);
                    // Dropped 1.2 blocks along the vehicle's local down axis, so the release point
                    // shifts backward or forward as the bomber pitches.
                    TNTPrimed tnt = dropLoc.getWorld().spawn(dropLoc, TNTPrimed.class);
                    // 3 seconds (60 ticks) fuse
                    tnt.setFuseTicks(60);

                    // Give the TNT momentum matching the plane
                    Vector planeDir = vehicle.getLocation().getDirection().normalize();
                    // Inherits 80 percent of the bomber's speed along its facing plus 0.3 per tick
                    // downward. Example: at 1.2 speed the bomb starts at 0.96 blocks per tick
                    // forward.
                    Vector velocity = planeDir.multiply(data.speed * 0.8).add(new Vector(0, -0.3, 0)); // drop slightly
                    tnt.setVelocity(velocity);

                    player.getWorld().playSound(dropLoc, Sound.ENTITY_TNT_PRIMED, 1.2f, 1.0f);
                    player.getWorld().playSound(dropLoc, Sound.BLOCK_DISPENSER_LAUNCH, 1.2f, 0.8f);
                    player.sendMessage("§c§l[Heavy Bomber] §eBomb dropped! Payload remaining: §a" + data.tnt + "/16 TNT");
                    return;
                }

                // Fighters fire a homing missile, an arrow with its gravity turned off that a
                // separate task steers every tick.
                if (data.type.equals("FIGHTER")) {
                    // Fire Fighter Missile!
                    long now = System.currentTimeMillis();
                    // The missile count is the only limit here; the timestamp is written below but
                    // not compared.
                    if (data.missiles <= 0) {
                        player.sendMessage("§8§l[Fighter Jet] §cOUT OF MISSILES! Land and click with Gunpowder to replenish.");
                        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 0.5f);
                        return;
                    }
                    data.lastShotTime = now;
                    // A missile is spent before firing, so the count never goes below zero.
                    data.missiles--;

                    // Eye position and look direction set the launch point and the lock-on cone.
                    Location eyeLoc = player.getEyeLocation();
                    // Later multiplied in place to the launch velocity; only its direction matters
                    // for the angle checks below.
                    Vector lookDir = player.getLocation().getDirection().normalize();

                    // Shoot from slightly in front of eyes so it doesn't hit player
                    Location spawnLoc = eyeLoc.clone().add(lookDir.clone().multiply(2.5));
                    // Spawned 2.5 blocks ahead of the eyes so the arrow starts clear of the pilot
                    // and vehicle.
                    Arrow missile = player.getWorld().spawn(spawnLoc, Arrow.class);
                    // The shooter is read back when the missile explodes, to credit damage and to
                    // spare the shooter's own vehicle.
                    missile.setShooter(player);
                    // With gravity off the missile flies straight unless the homing task steers
                    // it.
                    missile.setGravity(false);
                    // onProjectileHit uses this tag to tell missiles from other arrows.
                    missile.setMetadata("fighter_missile", new FixedMetadataValue(plugin, true));

                    // Apply initial cruising velocity
                    Vector cruiseSpeed = lookDir.multiply(1.8);
                    // 1.8 blocks per tick, 36 blocks per second.
                    missile.setVelocity(cruiseSpeed);

                    // Lock on the player closest to the crosshair
                    Player lockedTarget = null;
                    // Tracks the smallest angle found; a target is locked below only if that angle
                    // is under 0.6 radian.
                    double bestAngle = Double.MAX_VALUE;
                    // Targets more than 150 blocks from the shooter's eyes, measured to their
                    // feet, are skipped.
                    double maxRange = 150.0;
                    // Considers only players in the shooter's world; mobs are never locked onto.
                    for (Player target : player.getWorld().getPlayers()) {
                        if (target.equals(player)) continue;
                        // Spectators, creative players and dead players cannot be targeted.
                        if (target.getGameMode() == GameMode.SPECTATOR || target.getGameMode() == GameMode.CREATIVE || target.isDead()) continue;
                        double dist = eyeLoc.distance(target.getLocation());
                        if (dist > maxRange) continue;

                        // Aims from eye to eye, so the angle reflects where the crosshair points.
                        Vector toTarget = target.getEyeLocation().toVector().subtract(eyeLoc.toVector());
                        // Vector.angle returns radians from 0 to pi, and the length of lookDir
                        // does not affect it.
                        double angle = lookDir.angle(toTarget); // radians
                        // The smallest angle wins, not the nearest distance.
                        if (angle < bestAngle) {
                            bestAngle = angle;
                            lockedTarget = target;
                        }
                    }

                    // Both launch sounds play at the shooter whether or not a lock follows.
                    player.getWorld().playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.5f, 0.8f);
                    player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GHAST_SHOOT, 1.5f, 0.5f);

                    // Only lock if within the crosshair cone (angle < 0.6 rad)
                    final Player finalTarget = (lockedTarget != null && bestAngle < 0.6) ? lockedTarget : null;
                    // 0.6 radian is about 34 degrees; outside that cone the missile flies
                    // straight.
                    if (finalTarget != null) {
                        player.sendMessage("§8§l[Fighter Jet] §c§lTARGET LOCKED: §e" + finalTarget.getName() + "!");
                        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
                    }

                    // Steering task that homes the missile onto the locked target
                    new BukkitRunnable() {
                        // Counts ticks of flight for the 100-tick limit, 5 seconds at 20 ticks per
                        // second.
                        int ticks = 0;
                        @Override
                        public void run() {
                            // Runs every tick from the launch tick on, since the timer has no
                            // delay.
                            ticks++;
                            // Flight ends after 100 ticks, on hitting the ground, or when the
                            // arrow is gone. An arrow already exploded on hit is removed and no
                            // longer valid, so it does not explode a second time.
                            if (!missile.isValid() || missile.isDead() || missile.isOnGround() || ticks > 100) { // 5 seconds max flight
                                // A missile that is still valid when its flight ends here explodes
                                // at its current position.
                                if (missile.isValid()) {
                                    triggerFighterMissileExplosion(missile);
                                }
                                cancel();
                                return;
                            }

                            // Steering stops for good once the target logs off or dies, leaving
                            // the missile to fly straight.
                            if (finalTarget != null && finalTarget.isOnline() && !finalTarget.isDead()) {
                                // Steer strongly towards target!
                                Location targetLoc = finalTarget.getEyeLocation().subtract(0, 0.4, 0); // slightly below eyes
                                // Aims 0.4 below the target's eyes, at the upper body.
                                Vector toTarget = targetLoc.toVector().subtract(missile.getLocation().toVector());
                                // Within 0.1 blocks the direction is skipped to avoid normalising
                                // a near-zero vector.
                                if (toTarget.length() > 0.1) {
                                    toTarget.normalize();
                                    Vector velocity = missile.getVelocity();
                                    // The current speed is kept so steering turns the missile
                                    // without speeding it up.
                                    double speed = velocity.length();
                                    // A missile slowed below 0.5 per tick is put back to the 1.8
                                    // launch speed.
                                    if (speed < 0.5) speed = 1.8;

                                    // Smoothly steer and maintain constant speed
                                    Vector steered = velocity.normalize().add(toTarget.multiply(0.28)).normalize().multiply(speed);
                                    // Adding 0.28 of the target direction to the unit heading
                                    // turns at most about 15.6 degrees per tick, atan(0.28).
                                    // Example: heading (1, 0, 0) with the target along +z gives
                                    // about (0.963, 0, 0.27) after normalising.
                                    missile.setVelocity(steered);
                                }
                            }

                            // Visual flame thruster trails
                            missile.getWorld().spawnParticle(Particle.FLAME, missile.getLocation(), 2, 0.05, 0.05, 0.05, 0.01);
                            // The trail is drawn every tick at the missile's position, with or
                            // without a lock.
                            missile.getWorld().spawnParticle(Particle.SMOKE_NORMAL, missile.getLocation(), 4, 0.1, 0.1, 0.1, 0.02);
                        }
                    }.runTaskTimer(plugin, 0L, 1L);

                } else {
                    // Throttle left click to prevent rapid spamming (150ms cooldown)
                    long now = System.currentTimeMillis();
                    // Biplanes, and any type not handled above, fire twin guns at most once per
                    // 150 ms.
                    if (now - data.lastShotTime < 150) return;
                    data.lastShotTime = now;

                    // Gun positions are computed from the core's location and facing.
                    org.bukkit.Location coreLoc = vehicle.getLocation();

                    // Shoot using the two machine guns on the wings (local offsets relative to core)
                    org.bukkit.Location leftGun = getRelativeLocation(coreLoc, -2.0, 0.0, 0.5);
                    // Guns sit 2 blocks left and right of the core and half a block forward,
                    // without the height offset used for displays.
                    org.bukkit.Location rightGun = getRelativeLocation(coreLoc, 2.0, 0.0, 0.5);

                    // Fire hitscan bullets from both wing guns
                    fireMachineGun(player, leftGun);
                    // Each gun traces its own ray along the pilot's look direction.
                    fireMachineGun(player, rightGun);

                    player.getWorld().playSound(coreLoc, Sound.ENTITY_ITEM_BREAK, 1.2f, 0.5f); // gun sound
                    player.getWorld().playSound(coreLoc, Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 0.8f, 1.8f); // shell/reload
                }
            }
        }
    }

    /** The name hull messages give a vehicle type, as explodePlane names it. */
    private static String vehicleName(String type) {
        // Any type string other than the three named ones, including BIPLANE, gives "Biplane".
        return type.equals("FIGHTER") ? "Fighter Jet" : type.equals("MOTORCYCLE") ? "Motorcycle" : type.equals("BOMBER") ? "Heavy Bomber" : "Biplane";
    }

    /**
     * Explodes a tagged missile the moment it hits a block or entity; the explosion removes the
     * arrow.
     */
    @EventHandler
    public void onProjectileHit(org.bukkit.event.entity.ProjectileHitEvent event) {
        // The metadata tag set at launch separates missiles from ordinary arrows.
        if (event.getEntity() instanceof Arrow missile && missile.hasMetadata("fighter_missile")) {
            triggerFighterMissileExplosion(missile);
        }
    }

    /**
     * Traces a ray from gunLoc along the shooter's look direction in one-block steps, up to 60
     * blocks. Blocks that GunMechanics.isWindowBlock accepts are broken when
     * plugin.getRegionSupport().canShootOrDamage allows it, and the ray continues through them.
     * Any other solid block ends it with crack particles. At each step the first living entity
     * found nearby, other than the shooter and the shooter's vehicle, takes 6 damage and ends the
     * ray.
     */
    private void fireMachineGun(Player shooter, org.bukkit.Location gunLoc) {
        // Uses the pilot's look direction, not the vehicle's, so both guns converge on where the
        // pilot aims.
        org.bukkit.util.Vector dir = shooter.getLocation().getDirection().normalize();
        org.bukkit.Location current = gunLoc.clone();
        // One-block steps can pass over a thin corner of a block diagonally; the 0.8 entity box
        // widens the hit area.
        int range = 60;
        // Step i covers the point i + 1 blocks from the gun.
        for (int i = 0; i < range; i++) {
            current.add(dir);
            org.bukkit.block.Block hitBlock = current.getBlock();
            // The window test comes before the solid test, so windows are broken rather than
            // stopping the bullet.
            if (GunMechanics.isWindowBlock(hitBlock)) {
                if (plugin.getRegionSupport().canShootOrDamage(shooter, hitBlock.getLocation())) {
                    GunMechanics.breakWindow(hitBlock);
                }
            } else if (hitBlock.getType().isSolid()) {
                // Particles use the hit block's data so the spray shows that block.
                current.getWorld().spawnParticle(org.bukkit.Particle.BLOCK_CRACK, current, 5, 0.1, 0.1, 0.1, hitBlock.getBlockData());
                // A solid block stops the ray.
                return; // block hit
            }
            // particle trail
            current.getWorld().spawnParticle(org.bukkit.Particle.CRIT, current, 1, 0, 0, 0, 0);

            // entity hit
            for (org.bukkit.entity.Entity entity : current.getWorld().getNearbyEntities(current, 0.8, 0.8, 0.8)) {
                // Excludes the shooter and the core they ride; the entity order comes from
                // getNearbyEntities, so one entity is hit per ray.
                if (entity instanceof LivingEntity living && !entity.equals(shooter) && !entity.equals(shooter.getVehicle())) {
                    // Respect server armor durability: do not break or damage armor items!
                    org.bukkit.inventory.ItemStack[] armor = null;
                    // Saved durability values, indexed by armor slot to match the saved armor
                    // copies.
                    int[] durabilities = null;
                    // Only player victims get armor durability preserved.
                    if (living instanceof org.bukkit.entity.Player victim) {
                        // Records each armor slot's item and damage value before the hit so they
                        // can be put back afterwards.
                        org.bukkit.inventory.ItemStack[] originalArmor = victim.getInventory().getArmorContents();
                        armor = new org.bukkit.inventory.ItemStack[originalArmor.length];
                        durabilities = new int[originalArmor.length];
                        for (int j = 0; j < originalArmor.length; j++) {
                            if (originalArmor[j] != null) {
                                armor[j] = originalArmor[j].clone();
                                // Only items whose meta is Damageable have a damage value to save;
                                // other slots keep 0.
                                if (originalArmor[j].getItemMeta() instanceof org.bukkit.inventory.meta.Damageable) {
                                    durabilities[j] = ((org.bukkit.inventory.meta.Damageable) originalArmor[j].getItemMeta()).getDamage();
                                }
                            }
                        }
                    }

                    // 6.0 damage is three hearts; naming the shooter as source credits kills and
                    // lets armor reduce it.
                    living.damage(6.0, shooter); // 3 hearts damage!
                    // Clearing invulnerability ticks lets the second gun's bullet in the same
                    // swing, and the next burst, land too.
                    living.setNoDamageTicks(0); // override invulnerability frames so consecutive shots deal damage!

                    // Runs after damage() so the restore overwrites any durability the hit took
                    // off.
                    if (living instanceof org.bukkit.entity.Player && armor != null) {
                        org.bukkit.entity.Player victim = (org.bukkit.entity.Player) living;
                        // Immediately repair armor durability to match pre-hit state
                        org.bukkit.inventory.ItemStack[] currentArmor = victim.getInventory().getArmorContents();
                        // Restores per slot only when the item type is still the same, so an armor
                        // piece swapped or broken meanwhile is left alone.
                        for (int j = 0; j < currentArmor.length; j++) {
                            // Comparing the current piece with the saved copy checks that the slot
                            // still holds the same kind of item.
                            if (currentArmor[j] != null && armor[j] != null && currentArmor[j].getType() == armor[j].getType()) {
                                org.bukkit.inventory.meta.ItemMeta meta = currentArmor[j].getItemMeta();
                                if (meta instanceof org.bukkit.inventory.meta.Damageable) {
                                    ((org.bukkit.inventory.meta.Damageable) meta).setDamage(durabilities[j]);
                                    currentArmor[j].setItemMeta(meta);
                                }
                            }
                        }
                        // Writes the repaired pieces back, since they are separate objects from
                        // what the inventory holds.
                        victim.getInventory().setArmorContents(currentArmor);
                    }

                    // Special visual red spark hit effects
                    living.getWorld().spawnParticle(org.bukkit.Particle.REDSTONE, living.getLocation().add(0, 1.0, 0), 6, 0.2, 0.2, 0.2, new org.bukkit.Particle.DustOptions(org.bukkit.Color.RED, 1.0f));
                    // Feedback plays at the hit entity's location.
                    living.getWorld().playSound(living.getLocation(), Sound.ENTITY_BLAZE_HURT, 0.8f, 1.5f);
                    // Ends the ray after the first entity hit.
                    return;
                }
            }
        }
    }

    /**
     * Stops the vehicle when any passenger leaves, not only the pilot; the flight loop would zero
     * speed on the next vacant tick anyway.
     */
    @EventHandler
    public void onVehicleExit(org.bukkit.event.vehicle.VehicleExitEvent event) {
        // Bukkit reports the exit through the vehicle entity, which here is the core.
        Entity vehicle = event.getVehicle();
        if (vehicle instanceof ArmorStand && isBiplaneCore(vehicle)) {
            BiplaneData data = getOrReconstructData(vehicle);
            if (data != null) {
                // Turning the engine off also means a remounting pilot must restart it, passing
                // the fuel check again.
                data.engineOn = false;
                data.speed = 0.0;
            }
        }
    }

    /**
     * Destroys a vehicle after its hull runs out. It plays effects and picks the type's item. The
     * first passenger, if a player, is ejected, told, dealt 10 damage and given the item (or it
     * drops when the inventory has no empty slot). With no pilot the item drops at the core. Then
     * the displays, core and entry are removed.
     */
    private void explodePlane(BiplaneData data) {
        ArmorStand core = data.core;
        org.bukkit.Location loc = core.getLocation();

        // Boom effects + sound
        loc.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, loc, 5, 0.5, 0.5, 0.5, 0.1);
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.6f);
        loc.getWorld().playSound(loc, Sound.ENTITY_WITHER_DEATH, 1.0f, 0.8f);

        // Eject passenger and drop item
        List<Entity> passengers = core.getPassengers();
        // The item returned depends only on the type; ammo and health are not stored on it.
        ItemStack planeItem;
        String name;
        
        if (data.type.equals("FIGHTER")) {
            planeItem = plugin.createFighterItem();
            name = "Fighter Jet";
        } else if (data.type.equals("MOTORCYCLE")) {
            planeItem = plugin.createMotorcycleItem();
            name = "Motorcycle";
        } else if (data.type.equals("BOMBER")) {
            planeItem = plugin.createBomberItem();
            name = "Heavy Bomber";
        } else {
            planeItem = plugin.createBiplaneItem();
            name = "Biplane";
        }

        // Only the first passenger is handled; other riders are not ejected or damaged here.
        if (!passengers.isEmpty() && passengers.get(0) instanceof Player pilot) {
            pilot.sendMessage(data.type.equals("MOTORCYCLE") ? "§c§l[" + name + "] §eYOUR MOTORCYCLE WAS DESTROYED!" : "§c§l[" + name + "] §eYOUR PLANE WAS SHOT DOWN AND DESTROYED!");
            // The pilot is removed from the core before damage so they take it standing on their
            // own.
            core.removePassenger(pilot);
            // 10 damage is five hearts, with no source entity.
            pilot.damage(10.0); // inflict 5 hearts of explosion pilot damage

            // firstEmpty returns -1 when no slot is empty; then the item drops at the pilot's
            // feet.
            if (pilot.getInventory().firstEmpty() != -1) {
                pilot.getInventory().addItem(planeItem);
            } else {
                pilot.getWorld().dropItemNaturally(pilot.getLocation(), planeItem);
            }
        } else {
            // An unoccupied vehicle leaves its item at the core's location.
            loc.getWorld().dropItemNaturally(loc, planeItem);
        }

        // Remove visuals and clean up
        cleanupDisplays(data);
        // Removing the core also frees any remaining passengers.
        core.remove();
        // The UUID is still readable after the entity is removed.
        activePlanes.remove(core.getUniqueId());
    }

    /**
     * Turns damage to a core into hull damage and cancels the event, so the armor stand itself
     * never takes the damage. Damage to display parts is cancelled with no effect. Missile blasts
     * lower hull health directly instead of going through here.
     */
    @EventHandler
    public void onEntityDamage(org.bukkit.event.entity.EntityDamageEvent event) {
        org.bukkit.entity.Entity entity = event.getEntity();
        if (entity instanceof ArmorStand && isBiplaneCore(entity)) {
            // Cancelling keeps the armor stand alive; only data.health tracks the vehicle's
            // condition.
            event.setCancelled(true);
            BiplaneData data = getOrReconstructData(entity);
            if (data == null) return;

            // Raw event damage as reported before cancelling.
            double damage = event.getDamage();
            // The marker is read from the core itself, not from the damage source.
            boolean isAA = entity.hasMetadata("aa_damage_source");
            if (isAA) {
                damage *= 6.0; // Anti-aircraft hits deal extra hull damage
            }

            // Example: an ordinary 5-point hit leaves 145 of 150; marked anti-aircraft damage, 5
            // times 6, leaves 120.
            data.health -= damage;

            // Notify pilot of hit and hull HP
            List<Entity> passengers = entity.getPassengers();
            // Only a player pilot is told.
            if (!passengers.isEmpty() && passengers.get(0) instanceof Player pilot) {
                pilot.playSound(pilot.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
                // Above 100 the health shows green, above 45 yellow, otherwise red.
                String hpColor = data.health > 100.0 ? "§a" : data.health > 45.0 ? "§e" : "§c";
                String planeLabel = vehicleName(data.type);
                pilot.sendMessage("§c§l[" + planeLabel + "] §7Hull damaged! " + (isAA ? "§c[AA HIT] " : "") + "§7Health: " + hpColor + String.format("%.0f", data.health) + "§7/150");
            }

            // Explodes at zero or below; the removed core is never processed again.
            if (data.health <= 0.0) {
                explodePlane(data);
            }
        } else if (entity instanceof org.bukkit.entity.BlockDisplay && isBiplaneChild(entity)) {
            // Parts are invulnerable already; cancelling also covers any damage that still raises
            // an event.
            event.setCancelled(true);
        }
    }

    /**
     * Removes every tracked vehicle's displays and core from the world and empties the map;
     * vehicles in unloaded chunks are not in the map and are untouched.
     */
    public void cleanupAllPlanes() {
        for (BiplaneData data : activePlanes.values()) {
            cleanupDisplays(data);
            // Only removes a core that is still valid.
            if (data.core != null && data.core.isValid()) {
                data.core.remove();
            }
        }
        // Cleared after the loop rather than during it, to avoid modifying the map while
        // iterating.
        activePlanes.clear();
    }

    /**
     * Removes the vehicle of a player who leaves the server and gives its item back. Any rider
     * triggers this, not just the pilot, and loaded TNT drops as items at the player's position.
     */
    private void handlePlayerDisconnect(Player player) {
        Entity vehicle = player.getVehicle();
        // Players not riding a tagged core are ignored.
        if (vehicle instanceof ArmorStand && isBiplaneCore(vehicle)) {
            BiplaneData data = getOrReconstructData(vehicle);
            if (data != null) {
                // The player is dismounted first so getVehicle reports nothing afterwards.
                vehicle.removePassenger(player);
                cleanupDisplays(data);
                vehicle.remove();
                activePlanes.remove(vehicle.getUniqueId());

                // Give the vehicle item back to the player
                ItemStack planeItem;
                // Hull damage and missiles are not carried on the returned item.
                if (data.type.equals("FIGHTER")) {
                    planeItem = plugin.createFighterItem();
                } else if (data.type.equals("MOTORCYCLE")) {
                    planeItem = plugin.createMotorcycleItem();
                } else if (data.type.equals("BOMBER")) {
                    planeItem = plugin.createBomberItem();
                } else {
                    planeItem = plugin.createBiplaneItem();
                }
                
                // Drop loaded TNT on the floor so it is not lost
                if (data.tnt > 0) {
                    // TNT drops as items in the world, not into the inventory.
                    player.getWorld().dropItemNaturally(player.getLocation(), new ItemStack(Material.TNT, data.tnt));
                }

                // Same inventory-or-drop rule as explodePlane.
                if (player.getInventory().firstEmpty() != -1) {
                    player.getInventory().addItem(planeItem);
                } else {
                    player.getWorld().dropItemNaturally(player.getLocation(), planeItem);
                }
            }
        }
    }

    /**
     * Detonates a missile at its current location and removes it. With
     * settings.explosionsBreakBlocks off (the default), it plays effects and applies its own
     * damage falloff. With it on, a real explosion of power 4 damages and breaks blocks instead.
     * Windows within 6 blocks break first in both cases.
     */
    private void triggerFighterMissileExplosion(Arrow missile) {
        Location loc = missile.getLocation();
        // The shooter can be null or a non-player; both are allowed.
        ProjectileSource shooter = missile.getShooter();
        // Window breaking takes a Player, so non-player shooters are passed as null.
        Player pShooter = (shooter instanceof Player) ? (Player) shooter : null;
        
        // Read on every explosion, so config changes apply without restarting.
        boolean breakBlocks = plugin.getConfig().getBoolean("settings.explosionsBreakBlocks", false);

        // Break windows using shared utility
        GunMechanics.breakWindowsInRadius(pShooter, loc, 6.0, plugin);

        // The real explosion does its own entity damage, which is why the manual damage below runs
        // only when block breaking is off.
        if (breakBlocks) {
            // Create an actual explosion that breaks blocks
            loc.getWorld().createExplosion(loc, 4.0f, false, true, (shooter instanceof Entity) ? (Entity) shooter : null);
        } else {
            // Visual and sound only; the damage comes from the loop below.
            loc.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, loc, 10, 0.5, 0.5, 0.5, 0.15);
            loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 2.2f, 0.8f);
        }

        // Inflict Blast Damage to nearby entities within 6.0 blocks radius!
        if (!breakBlocks) {
            // getNearbyEntities uses a box, so corners up to about 10.4 blocks away are included;
            // the 0.1 floor gives those minimum damage.
            double radius = 6.0;
            // Returns a snapshot, so explodePlane removing entities during this loop is allowed.
            for (Entity target : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
                // Living entities other than cores, the shooter and the arrow itself take blast
                // damage.
                if (target instanceof LivingEntity living && !isBiplaneCore(target) && !target.equals(shooter) && !target.equals(missile)) {
                    double dist = loc.distance(living.getLocation());
                    // Damage falls off linearly with distance. Example: 3 blocks away gives 1 -
                    // 3/6 = 0.5, so 21 damage.
                    double damageFactor = 1.0 - (dist / radius);
                    // Anything beyond 5.4 blocks gets the floor of 0.1, i.e. 4.2 damage.
                    if (damageFactor < 0.1) damageFactor = 0.1;
                    // 42 at the centre is enough to kill an unarmoured player.
                    double finalDamage = 42.0 * damageFactor;

                    // Crediting the shooter makes kills count for them.
                    living.damage(finalDamage, (shooter instanceof Entity) ? (Entity) shooter : null);
                } else if (target instanceof ArmorStand && isBiplaneCore(target) && !target.equals(missile)) {
                    // Check if it's the plane the missile was fired from (don't hit own plane!)
                    BiplaneData otherPlane = getOrReconstructData(target);
                    // Null only for an armor stand that stopped being a core.
                    if (otherPlane != null) {
                        // The shooter's own vehicle, any one they ride, is never damaged by their
                        // missile.
                        if (shooter != null && target.getPassengers().contains(shooter)) {
                            continue; // skip your own plane!
                        }
                        // Same falloff as for entities, applied to the hull instead.
                        double dist = loc.distance(target.getLocation());
                        double damageFactor = 1.0 - (dist / radius);
                        if (damageFactor < 0.1) damageFactor = 0.1;
                        double finalDamage = 42.0 * damageFactor;

                        // Hull damage from missiles goes straight to health and skips
                        // onEntityDamage and its anti-aircraft multiplier.
                        otherPlane.health -= finalDamage;

                        List<Entity> passengers = target.getPassengers();
                        if (!passengers.isEmpty() && passengers.get(0) instanceof Player pilot) {
                            pilot.playSound(pilot.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
                            // Same colour thresholds as onEntityDamage.
                            String hpColor = otherPlane.health > 100.0 ? "§a" : otherPlane.health > 45.0 ? "§e" : "§c";
                            pilot.sendMessage("§c§l[" + vehicleName(otherPlane.type) + "] §7Hull damaged by MISSILE! Health: " + hpColor + String.format("%.0f", otherPlane.health) + "§7/150");
                        }

                        // A hull at zero or below explodes right away, ejecting and damaging its
                        // pilot.
                        if (otherPlane.health <= 0.0) {
                            explodePlane(otherPlane);
                        }
                    }
                }
            }
        }

        // Removing the arrow makes the homing task end on its next check without exploding again.
        missile.remove();
    }

    /**
     * Runs the disconnect cleanup when a player leaves normally.
     */
    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        // The vehicle is removed and refunded before the player's data is saved on quit.
        handlePlayerDisconnect(event.getPlayer());
    }

    /**
     * Also handled for kicks; when the kick goes ahead, the quit that follows finds the player no
     * longer riding, so the item is not given twice.
     */
    @EventHandler
    public void onPlayerKick(org.bukkit.event.player.PlayerKickEvent event) {
        // Uses the same cleanup as a normal quit.
        handlePlayerDisconnect(event.getPlayer());
    }
}
