/*
 * Drives the vehicle feature through simulated players: using a vehicle item on the ground spawns
 * an ArmorStand core with BlockDisplay parts, a click boards it, and server ticks move it where
 * the pilot looks. The tests cover placing, steering and packing each of the four types, fuel
 * burn, fighter missiles with a gunpowder refill, the bomber's TNT payload, biplane guns,
 * sneak-click packing, packing on quit, despawn after idle time, removal on plugin disable, and
 * rebuilding after a chunk reload. The helpers share one convention: the core is found as an
 * ArmorStand and the parts as BlockDisplays in the world's entity list.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StPlayer;
import standin.StWorld;

class VehicleTest extends ServerTest {
    private StWorld world() { return server.getMainWorld(); }

    /** Gives the vehicle item by its command and places it on the ground block at x z; returns the new core. */
    private Entity place(StPlayer who, String type, int x, int z) {
        run(who, "/" + type);
        // Clicking the top face of the block at y = -1 puts the vehicle on the ground at y = 0,
        // centred on the block (x 0.5, z 2.5 for block 0, 2).
        who.rightClick(world().getBlockAt(x, -1, z), BlockFace.UP);
        Entity core = null;
        // Returns whichever ArmorStand the world lists last, or null when none is present.
        for (Entity e : world().entityList()) if (e instanceof ArmorStand) core = e;
        return core;
    }

    private List<Entity> parts() { return world().entityList().stream().filter(e -> e instanceof BlockDisplay).map(e -> (Entity) e).toList(); }

    private List<String> lines(int from) { return since(player, from); }

    @Test
    void eachVehicleIsPlacedBoardedAndMovesWhereThePilotLooks() {
        // The item each type must give back when it is packed up.
        Map<String, Material> items = Map.of("biplane", Material.MANGROVE_BOAT, "fighter", Material.OAK_BOAT, "motorcycle", Material.MINECART,
                "bomber", Material.DARK_OAK_BOAT);
        for (String type : List.of("biplane", "fighter", "motorcycle", "bomber")) {
            // Each round starts from the same spot facing yaw 0, so positions can be checked
            // against fixed numbers.
            player.teleport(new Location(world(), 0.5, 0, 0.5, 0, 0));
            Entity core = place(player, type, 0, 2);
            assertEquals(new Location(world(), 0.5, 0, 2.5), core.getLocation(), type);
            // Placing uses up the item, so the hand is empty and the next right-click boards the
            // vehicle rather than placing another.
            assertEquals(Material.AIR, player.getInventory().getItemInMainHand().getType(), type);
            assertFalse(parts().isEmpty(), type);
            player.rightClick(null, null);
            assertSame(core, player.getVehicle(), type);
            player.swapHands();
            // Yaw -90 faces +X in Minecraft, so after 20 ticks the core must be more than 8 blocks
            // along X, with z and y unchanged.
            player.setRotation(-90, 0);
            server.tick(20);
            Location at = core.getLocation();
            assertTrue(at.getX() > 8 && Math.abs(at.getZ() - 2.5) < 1e-6 && at.getY() == 0, type + " at " + at);
            // Parts must follow the core and stay within 8 blocks of it rather than being left
            // where they were placed.
            for (Entity part : parts()) assertTrue(part.getLocation().distance(at) < 8, type + " part at " + part.getLocation());
            if (type.equals("motorcycle")) { // it climbs a one-block step and rides on along its top
                // Lays a one-block stone step across z 1 to 3, covering the path at z 2.5,
                // starting 3 blocks ahead and running 40 blocks, so the motorcycle must climb to y
                // = 1 and keep going.
                for (int x = (int) at.getX() + 3; x < at.getX() + 40; x++) for (int z = 1; z <= 3; z++) world().getBlockAt(x, 0, z).setType(Material.STONE);
                server.tick(20);
                assertTrue(core.getLocation().getY() == 1 && core.getLocation().getX() > at.getX() + 6, "motorcycle at " + core.getLocation());
            }
            // Sneaking while interacting with the core packs the vehicle: core and parts are
            // removed and the item returns to the hand.
            player.sneak(true);
            player.interactEntity(core);
            player.sneak(false);
            assertFalse(core.isValid(), type);
            assertTrue(parts().isEmpty(), type);
            assertEquals(items.get(type), player.getInventory().getItemInMainHand().getType(), type);
            // Slot 1 must stay empty, so the item is handed back exactly once.
            assertNull(player.getInventory().getItem(1), type);
            // Empties the hand so the next type's command item is the one held.
            player.getInventory().setItemInMainHand(null);
        }
    }

    @Test
    void engineNeedsFuelAndBurnsOneEvery100Ticks() {
        // The fuel rule is switched on before the vehicle is placed.
        plugin.getConfig().set("vehicles.fuelSystem.enabled", true);
        place(player, "biplane", 0, 2);
        player.rightClick(null, null);
        int from = player.messages().size();
        // The first click boarded; this second click tries to start the engine and is refused
        // without coal.
        player.rightClick(null, null);
        assertEquals(List.of("You need COAL in your inventory to start the engine!"), lines(from));
        player.getInventory().addItem(new ItemStack(Material.COAL, 1));
        player.rightClick(null, null);
        // With one coal, the coal is gone within the first 100 ticks, yet the out-of-fuel notice
        // only appears on tick 101, which fixes the 100-tick burn interval.
        server.tick(100);
        assertEquals(Material.AIR, player.getInventory().getItemInMainHand().getType());
        assertFalse(lines(from).contains("Out of fuel! The engine sputtered and stopped."));
        server.tick(1);
        assertTrue(lines(from).contains("Out of fuel! The engine sputtered and stopped."), lines(from).toString());
    }

    @Test
    void fighterMissilesWreckAnotherVehicleAndGunpowderRefillsThem() {
        StPlayer alex = server.join("Alex", true);
        alex.setGameMode(GameMode.CREATIVE);
        // Alex places and boards a bomber at block 0, 8, so the rider on the target receives the
        // hull messages.
        Entity target = place(alex, "bomber", 0, 8);
        alex.interactEntity(target);
        assertSame(target, alex.getVehicle());
        place(player, "fighter", 0, 2);
        player.rightClick(null, null);
        player.rightClick(null, null);
        Location eye = player.getEyeLocation();
        // A positive pitch looks down in Minecraft; atan2 of the eye height above y = 1 over the
        // distance to z 8.5 aims the fighter at the bomber's centre.
        player.setRotation(0, (float) Math.toDegrees(Math.atan2(eye.getY() - 1, 8.5 - eye.getZ())));
        int from = player.messages().size();
        // Seven swings: the first six use up the 6-missile load and the seventh reports that none
        // are left.
        for (int i = 0; i < 7; i++) player.swing();
        assertTrue(lines(from).contains("[Fighter Jet] OUT OF MISSILES! Land and click with Gunpowder to replenish."));
        // Ticks let the missiles fly to the target before the results are checked.
        server.tick(15);
        List<String> alexGot = since(alex, 0);
        assertTrue(alexGot.contains("[Heavy Bomber] Boarded Heavy Bomber!"), alexGot.toString());
        assertTrue(alexGot.contains("[Heavy Bomber] Hull damaged by MISSILE! Health: 116/150"), alexGot.toString());
        assertTrue(alexGot.contains("[Heavy Bomber] YOUR PLANE WAS SHOT DOWN AND DESTROYED!"), alexGot.toString());
        // The fighter's own pilot gets no hull-damage lines, so the hits counted are the bomber's.
        assertFalse(lines(from).toString().contains("Hull damaged"), lines(from).toString());
        assertFalse(target.isValid());
        assertNull(alex.getVehicle());
        // The destroyed bomber's item goes back to its rider, in inventory slot 0.
        assertEquals(Material.DARK_OAK_BOAT, alex.getInventory().getItem(0).getType());
        // the fighter dived into the ground, which stalled it; landed, gunpowder refills the missiles
        assertTrue(lines(from).contains("[Fighter Jet] CRASH! Engine stalled."), lines(from).toString());
        player.getInventory().setItemInMainHand(new ItemStack(Material.GUNPOWDER, 2));
        from = player.messages().size();
        player.rightClick(null, null);
        player.rightClick(null, null);
        // One gunpowder refills to 6/6; the second click finds the rack full and uses nothing, so
        // 1 of the 2 remains.
        assertEquals(List.of("[Fighter Jet] Missiles replenished to 6/6!", "[Fighter Jet] Missiles are already full!"), lines(from));
        assertEquals(1, player.getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void bomberLoadsAtMost16TntAndDropsThem() throws InterruptedException {
        Entity core = place(player, "bomber", 0, 2);
        player.getInventory().setItemInMainHand(new ItemStack(Material.TNT, 20));
        int from = player.messages().size();
        player.rightClick(null, null);
        // The 16-bomb capacity caps the first load at 16 of 20 TNT, and the second click loads
        // none, leaving 4 in hand.
        player.rightClick(null, null);
        assertEquals(List.of("[Heavy Bomber] Loaded 16 TNT bomb(s)! Total Payload: 16/16 TNT", "[Heavy Bomber] TNT Bomb Bay is already full! (16/16 TNT)"),
                lines(from));
        assertEquals(4, player.getInventory().getItemInMainHand().getAmount());
        // Selects an empty slot so the following interactions use an empty hand rather than TNT.
        player.getInventory().setHeldItemSlot(1);
        player.interactEntity(core);
        player.interactEntity(core);
        server.tick(10);
        from = player.messages().size();
        player.swing();
        player.swing();
        // Two quick swings drop only one bomb, so the payload goes from 16 to 15.
        assertEquals(List.of("[Heavy Bomber] Bomb dropped! Payload remaining: 15/16 TNT"), lines(from));
        TNTPrimed tnt = (TNTPrimed) world().entityList().stream().filter(e -> e instanceof TNTPrimed).findFirst().orElseThrow();
        assertEquals(60, tnt.getFuseTicks());
        // The bomb falls with a 60-tick fuse and carries forward speed along +Z, the way yaw 0
        // faces.
        assertTrue(tnt.getVelocity().getZ() > 0.2 && tnt.getVelocity().getY() < 0);
        ((ArmorStand) core).damage(5);
        // Direct damage to the core is taken off the hull instead, 150 down to 145.
        assertTrue(lines(from).contains("[Heavy Bomber] Hull damaged! Health: 145/150"), lines(from).toString());
    }

    @Test
    void biplaneGunsHitTheFirstLivingThingInLineAndBreakGlass() throws InterruptedException {
        Entity core = place(player, "biplane", 0, 2);
        world().getBlockAt(2, 0, 6).setType(Material.GLASS);
        Zombie zombie = (Zombie) world().spawn(new Location(world(), 2.5, 0, 10.5), Zombie.class);
        Zombie behind = (Zombie) world().spawn(new Location(world(), 2.5, 0, 14.5), Zombie.class);
        player.interactEntity(core);
        player.swing();
        // After only one interaction the guns do not fire, so the zombie keeps full health.
        assertEquals(20, zombie.getHealth());
        player.interactEntity(core);
        player.swing();
        // The burst stops at the first living thing: the nearer zombie loses 6, the one behind it
        // none, and the glass in the path is broken.
        assertEquals(14, zombie.getHealth(), 0.1);
        assertEquals(20, behind.getHealth());
        assertEquals(Material.AIR, world().getBlockAt(2, 0, 6).getType());
        // a ridden bomber in line takes the bullets off its hull, not off its core's health
        StPlayer alex = server.join("Alex", true);
        alex.teleport(new Location(world(), 2.5, 0, 16.5));
        Entity bomber = place(alex, "bomber", 2, 10);
        alex.interactEntity(bomber);
        zombie.remove();
        // Real time passes before the next burst; the gun timing here is not counted in ticks.
        Thread.sleep(160);
        player.swing();
        // The ridden bomber loses the same 6 from its hull (150 to 144) while its ArmorStand core
        // keeps full health.
        assertTrue(since(alex, 0).contains("[Heavy Bomber] Hull damaged! Health: 144/150"), since(alex, 0).toString());
        assertEquals(20, ((ArmorStand) bomber).getHealth());
    }

    @Test
    void sneakClickSparesARiddenVehicleAndDropsTheItemWhenTheInventoryIsFull() {
        Entity core = place(player, "motorcycle", 0, 2);
        StPlayer alex = server.join("Alex", false);
        alex.interactEntity(core);
        player.sneak(true);
        // A sneaking click on empty air does nothing here, and packing is refused while Alex still
        // rides the motorcycle.
        player.rightClick(null, null);
        player.interactEntity(core);
        assertTrue(core.isValid());
        assertSame(core, alex.getVehicle());
        alex.sneak(true);
        // All 36 inventory slots are filled, so the packed item cannot be given and must be
        // dropped as an item entity.
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Material.STONE));
        player.interactEntity(core);
        assertFalse(core.isValid());
        assertTrue(world().entityList().stream().anyMatch(e -> e instanceof Item i && i.getItemStack().getType() == Material.MINECART));
    }

    @Test
    void quittingPilotGetsTheVehiclePacked() {
        Entity core = place(player, "motorcycle", 0, 2);
        player.rightClick(null, null);
        // When the pilot quits, the vehicle is packed and its item put in slot 0 of the quitting
        // player's inventory.
        server.quit(player, null);
        assertFalse(core.isValid());
        assertTrue(parts().isEmpty());
        assertEquals(Material.MINECART, player.getInventory().getItem(0).getType());
    }

    @Test
    void emptyVehicleDespawnsAfterTheConfiguredSeconds() throws Exception {
        plugin.getConfig().set("vehicles.despawnWhenUnused", 1);
        Entity core = place(player, "biplane", 0, 2);
        // Five ticks are far under one second, so the core still exists; the idle limit is
        // measured in real time.
        server.tick(5);
        assertTrue(core.isValid());
        Thread.sleep(1100);
        // After 1.1 s of real time, one tick is enough to remove the core and all its parts.
        server.tick(1);
        assertFalse(core.isValid());
        assertTrue(parts().isEmpty());
    }

    @Test
    void disablingThePluginRemovesEveryVehicle() {
        place(player, "bomber", 0, 2);
        place(player, "fighter", 10, 2);
        server.stop();
        assertTrue(world().entityList().stream().noneMatch(e -> e instanceof ArmorStand || e instanceof BlockDisplay));
    }

    @Test
    void vehicleIsRebuiltFromItsPartsAfterChunkUnloadAndLoad() {
        // x 20 is inside chunk 1 (blocks 16 to 31), so the unload and load below act on this
        // vehicle.
        Entity core = place(player, "biplane", 20, 2);
        int count = parts().size();
        world().unloadChunk(1, 0);
        world().loadChunk(1, 0);
        // Reloading must keep the part count the same, with none lost or duplicated.
        assertEquals(count, parts().size());
        player.interactEntity(core);
        player.interactEntity(core);
        // The reloaded vehicle still boards and flies, and its parts must move with the core.
        server.tick(12);
        assertTrue(core.getLocation().getZ() > 5);
        assertEquals(count, parts().size());
        for (Entity part : parts()) assertTrue(part.getLocation().distance(core.getLocation()) < 8);
    }
}
