/*
 * Drives the anti-aircraft gun and missile silo through player actions. Commands hand out items,
 * right-clicks place and use them, clicks on the open view work the silo controls, and server
 * ticks let missiles fly. Helpers build fixtures at fixed spots, with the gun at 0 0 3 and the
 * silo core at 5 0 5. They capture replies by noting the message count before an action and
 * reading since() after it. A listener added before each test cancels block breaks while
 * refuseBreaks is set, so tests can show that a refused break changes nothing.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Pig;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StPlayer;
import standin.StWorld;

class AAGunSiloTest extends ServerTest {
    private StWorld world() {
        return server.getMainWorld();
    }

    /**
     * Filters the main world's entities down to one type; tests use it to count arrows, pigs,
     * dropped items and armor stands.
     */
    private <T> List<T> all(Class<T> type) {
        return world().entityList().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * Renders drops as "TYPExAMOUNT" in entity-list order so a whole drop set can be compared with
     * a single List.of.
     */
    private List<String> drops() {
        return all(Item.class).stream().map(i -> i.getItemStack().getType() + "x" + i.getItemStack().getAmount()).toList();
    }

    /**
     * Read by the listener at every break; tests set it just before a break and clear it
     * afterwards.
     */
    private boolean refuseBreaks;

    /** Another plug-in refusing block breaks at a lower priority while refuseBreaks is set, as in a protected area. */
    @BeforeEach
    void protection() {
        // The anonymous listener reads this test instance's field. At LOW priority it runs before
        // NORMAL and later handlers, so those see the break already cancelled.
        server.registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOW)
            public void onBreak(BlockBreakEvent event) {
                if (refuseBreaks) event.setCancelled(true);
            }
        }, plugin);
    }

    /** Places the AA gun item on the ground at 0 0 3. */
    private Block deployGun() {
        run("/aagun");
        // Clicking the top face of the block below puts the gun at 0 0 3, the block returned.
        player.rightClick(world().getBlockAt(0, -1, 3), BlockFace.UP);
        return world().getBlockAt(0, 0, 3);
    }

    /** Builds the iron base and bars around 5 0 5 and places the core there; returns what the player was told. */
    private List<String> placeCore(boolean built) {
        // Over the 3x3 around 5 5, an iron block goes under each cell at y -1, and iron bars go on
        // the four corners (dx and dz both nonzero) at y 0 and 1. With built false nothing is
        // placed.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (built) world().getBlockAt(5 + dx, -1, 5 + dz).setType(Material.IRON_BLOCK);
                if (built && dx != 0 && dz != 0) {
                    world().getBlockAt(5 + dx, 0, 5 + dz).setType(Material.IRON_BARS);
                    world().getBlockAt(5 + dx, 1, 5 + dz).setType(Material.IRON_BARS);
                }
            }
        }
        run("/missilesilocore");
        // Counting first lets since() return only the replies to this click.
        int from = player.messages().size();
        // The top face of 5 -1 5 puts the core at 5 0 5, the middle of the base.
        player.rightClick(world().getBlockAt(5, -1, 5), BlockFace.UP);
        return since(player, from);
    }

    /** A built silo loaded with a missile, its controls open. */
    private Block openLoadedSilo() {
        assertTrue(placeCore(true).contains("✅ Missile Silo Core assembled! Right-click with a Tactical Missile to load it."));
        Block core = world().getBlockAt(5, 0, 5);
        run("/missile");
        // Two right-clicks on the core with the missile in hand should end with the controls open,
        // which the title check confirms.
        player.rightClick(core, BlockFace.UP);
        player.rightClick(core, BlockFace.UP);
        assertEquals("Missile Silo Controls", ChatColor.stripColor(player.getOpenView().getTitle()));
        return core;
    }

    /**
     * raw is the slot index in the open view. The single tick lets any reaction the plug-in
     * schedules run before the replies are read.
     */
    private List<String> click(int raw, ClickType type) {
        int from = player.messages().size();
        player.getOpenView().click(raw, type);
        server.tick(1);
        return since(player, from);
    }

    /** Asks for typed coordinates and types them. */
    private List<String> typeTarget(String text) {
        // A right-click on slot 12 starts typed entry; the next chat line is the answer.
        click(12, ClickType.RIGHT);
        int from = player.messages().size();
        player.chat(text);
        server.tick(1);
        return since(player, from);
    }

    private int tntHeld() {
        int n = 0;
        // Empty slots come back null and are skipped; amounts from every TNT stack are summed.
        for (ItemStack s : player.getInventory().getContents()) if (s != null && s.getType() == Material.TNT) n += s.getAmount();
        return n;
    }

    @Test
    void aaMissileHomesOnPlayerInFrontAndHurtsThem() {
        Block gun = deployGun();
        // A second player to be the target.
        StPlayer alex = server.join("Alex", false);
        alex.teleport(new Location(world(), 1.5, 0, 25.5));
        // Glass next to Alex; it must be gone afterwards, so the hit also breaks blocks.
        world().getBlockAt(3, 0, 25).setType(Material.GLASS);
        player.rightClick(gun, BlockFace.UP);
        // Right-clicking the gun seats the player on a pig.
        assertTrue(player.getVehicle() instanceof Pig);
        int from = player.messages().size();
        // Two swings leave exactly one arrow.
        player.swing();
        player.swing();
        assertEquals(1, all(Arrow.class).size());
        // The missile travels at exactly 1.6 blocks per tick.
        assertEquals(1.6, all(Arrow.class).get(0).getVelocity().length(), 1e-9);
        assertTrue(since(player, from).contains("[AA Gun] TARGET LOCKED: Alex!"));
        // aimed level and to his left, the missile only reaches him by homing
        server.tick(16);
        // After 16 ticks the missile has gone, and Alex's health lies strictly between 6 and 14.
        assertTrue(all(Arrow.class).isEmpty());
        assertTrue(alex.getHealth() < 14 && alex.getHealth() > 6, "health " + alex.getHealth());
        assertEquals(Material.AIR, world().getBlockAt(3, 0, 25).getType());
    }

    @Test
    void seatReturnsAfterRiderLeavesAndTakesNoDamage() {
        Block gun = deployGun();
        player.rightClick(gun, BlockFace.UP);
        Pig pig = (Pig) player.getVehicle();
        // The seat is moved away from the gun before the rider leaves.
        pig.teleport(new Location(world(), 9, 0, 9));
        player.sneak(true);
        assertNull(player.getVehicle());
        server.tick(1);
        // One tick later it sits at 0.5 0.05 3.5, the gun block's centre, slightly raised.
        assertEquals(0, pig.getLocation().distance(new Location(world(), 0.5, 0.05, 3.5)), 1e-9);
        // A pig has 10 health by default, so still being at 10 after 5 damage means the hit had no
        // effect.
        pig.damage(5, player);
        assertEquals(10, pig.getHealth());
        player.sneak(false);
        player.rightClick(gun, BlockFace.UP);
        // Remounting reuses the same pig instead of spawning another.
        assertEquals(pig, player.getVehicle());
        assertEquals(1, all(Pig.class).size());
        // the seat is not saved with its chunk, so no seat without its runtime tag outlives a restart
        player.sneak(true);
        // Moved far away so chunk 0 0, which holds the gun, can unload.
        player.teleport(new Location(world(), 100, 0, 100));
        world().unloadChunk(0, 0);
        world().loadChunk(0, 0);
        assertTrue(all(Pig.class).isEmpty());
    }

    @Test
    void sneakClickWithEmptyHandDismantlesGun() {
        Block gun = deployGun();
        player.rightClick(gun, BlockFace.UP);
        player.sneak(true);
        // A sneak-click and a plain break are both tried while breaks are refused; neither may
        // remove the furnace or drop anything.
        refuseBreaks = true;
        player.rightClick(gun, BlockFace.UP);
        player.breakBlock(gun);
        assertEquals(Material.FURNACE, gun.getType());
        assertTrue(all(Item.class).isEmpty());
        refuseBreaks = false;
        int from = player.messages().size();
        // Once breaks are allowed, the sneak-click dismantles the gun: the block is removed, the
        // seat is gone and the one drop is the tagged gun item.
        player.rightClick(gun, BlockFace.UP);
        assertTrue(since(player, from).contains("[AA Gun] Anti-Aircraft Gun dismantled."));
        assertEquals(Material.AIR, gun.getType());
        assertTrue(all(Pig.class).isEmpty());
        List<Item> drops = all(Item.class);
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).getItemStack().getItemMeta().getPersistentDataContainer().has(plugin.aaGunKey, PersistentDataType.STRING));
    }

    @Test
    void siloLaunchesAtTypedTargetWithStrengthFromTnt() {
        openLoadedSilo();
        player.getInventory().addItem(new ItemStack(Material.TNT, 16));
        // Shift-left on slot 10 moves all 16 TNT into the silo.
        click(10, ClickType.SHIFT_LEFT);
        assertEquals(0, tntHeld());
        // Only X and Z were typed; the reply fills in Y as -1.
        assertTrue(typeTarget("40 -30").contains("🎯 Target coordinates locked to X: 40 Y: -1 Z: -30!"));
        // Typing the target leaves the controls open.
        assertEquals("Missile Silo Controls", ChatColor.stripColor(player.getOpenView().getTitle()));
        int from = player.messages().size();
        // Slot 16 launches; 200 ticks gives the missile time to arrive.
        click(16, ClickType.LEFT);
        server.tick(200);
        // With 16 TNT loaded the yield is 11.0; the blast is reported at Y 0, one above the locked
        // Y -1.
        assertTrue(since(player, from).contains("💥 Tactical Missile detonated at X: 40 Y: 0 Z: -30 with explosive yield 11.0!"));
        assertEquals(Material.AIR, world().getBlockAt(40, -1, -30).getType());
        assertTrue(all(ArmorStand.class).isEmpty());
    }

    @Test
    void tntGoesInUpTo64AndOutBy16OrAllAndDropsWithTheCore() throws Exception {
        Block core = openLoadedSilo();
        // With no TNT held, the left click only replies.
        assertTrue(click(10, ClickType.LEFT).contains("You don't have any TNT in your inventory!"));
        player.getInventory().addItem(new ItemStack(Material.TNT, 70));
        // A left click moves one TNT in: 70 becomes 69 held.
        click(10, ClickType.LEFT);
        assertEquals(69, tntHeld());
        // Shift-left fills the silo to 64: 63 more go in, leaving 6.
        click(10, ClickType.SHIFT_LEFT);
        assertEquals(6, tntHeld());
        assertEquals(64, player.getOpenView().getItem(10).getAmount());
        // A right click takes 16 out (22 held); shift-right then takes the other 48, giving back
        // all 70.
        click(10, ClickType.RIGHT);
        assertEquals(22, tntHeld());
        click(10, ClickType.SHIFT_RIGHT);
        assertEquals(70, tntHeld());
        // One TNT goes back in to survive the restart.
        click(10, ClickType.LEFT);
        player.closeInventory();
        refuseBreaks = true;
        // Refused, so the core and its load stay.
        player.breakBlock(core);
        refuseBreaks = false;
        // a restart: the chunk saved, the plug-in started anew, the chunk loaded again
        player.teleport(new Location(world(), 100, 0, 100));
        // The chunk unloads and a fresh plug-in instance is enabled before the chunk loads again.
        world().unloadChunk(0, 0);
        plugin.setEnabled(false);
        server.enable((JalneNia) server.loadPlugin(getClass().getClassLoader()));
        world().loadChunk(0, 0);
        player.teleport(new Location(world(), 0.5, 0, 0.5));
        player.rightClick(core, BlockFace.UP);
        assertEquals("Missile Silo Controls", ChatColor.stripColor(player.getOpenView().getTitle()));
        // The single TNT and one armor stand came through the restart.
        assertEquals(1, player.getOpenView().getItem(10).getAmount());
        assertEquals(1, all(ArmorStand.class).size());
        player.closeInventory();
        player.breakBlock(core);
        // Breaking the core drops the missile, the loaded TNT and the core itself as a smoker, and
        // leaves no armor stand.
        assertEquals(List.of("FIREWORK_ROCKETx1", "TNTx1", "SMOKERx1"), drops());
        assertTrue(all(ArmorStand.class).isEmpty());
    }

    @Test
    void loadTakenOutIntoAFullInventoryDropsAtThePlayer() {
        openLoadedSilo();
        player.getInventory().addItem(new ItemStack(Material.TNT, 20));
        click(10, ClickType.SHIFT_LEFT);
        // All 36 storage slots filled with stone, so nothing taken out can fit.
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        // The 16 TNT from the right click drop at the player.
        click(10, ClickType.RIGHT);
        // Slot 22 hands back the missile and the remaining 4 TNT, which drop too, in the order
        // checked below.
        click(22, ClickType.LEFT);
        assertEquals(List.of("TNTx16", "FIREWORK_ROCKETx1", "TNTx4"), drops());
    }

    @Test
    void badTargetsAndLaunchWithoutTargetAreRefused() {
        Block core = openLoadedSilo();
        // Launching before a target is set is refused.
        assertTrue(click(16, ClickType.LEFT).contains("⚠ Cannot launch missile: Target coordinates are not set!"));
        // opened by right-clicking the core, the crosshair stays on the silo itself
        Location at = new Location(world(), 5.5, 0, 2.5);
        at.setDirection(new Vector(0, -1, 3));
        player.teleport(at);
        player.rightClick(core, BlockFace.NORTH);
        assertTrue(click(12, ClickType.LEFT).contains("No block in line of sight to lock target!"));
        // Each invalid entry keeps the prompt waiting, so the next chat line is read as
        // coordinates again.
        assertTrue(typeTarget("abc 5").get(0).startsWith("⚠ Invalid coordinates!"));
        int from = player.messages().size();
        player.chat("1 2 3 4");
        assertTrue(since(player, from).get(0).startsWith("⚠ Invalid format!"));
        from = player.messages().size();
        // Y 400 fails the world height check.
        player.chat("0 400 0");
        server.tick(1);
        assertTrue(since(player, from).contains("⚠ Target coordinates are outside the world bounds!"));
        // X of 40 million fails the world border check.
        assertTrue(typeTarget("40000000 0").contains("⚠ Target coordinates are outside the world border!"));
        assertTrue(typeTarget("cancel").contains("Coordinate entry cancelled."));
        from = player.messages().size();
        player.chat("5 5");
        // After cancel, chat is ordinary again and shows as the player's message.
        assertEquals(List.of("<Steve> 5 5"), since(player, from));
    }

    @Test
    void coreOffTheStructureAndMissileByHandAreRefused() {
        // Without the iron base and bars the core is refused, is not placed and stays in hand as a
        // smoker.
        assertTrue(placeCore(false).contains("⚠ Missile Silo Core must be placed on a valid Missile Silo structure!"));
        assertEquals(Material.AIR, world().getBlockAt(5, 0, 5).getType());
        assertEquals(Material.SMOKER, player.getInventory().getItemInMainHand().getType());
        run("/missile");
        // The smoker stays in slot 0, so the missile given next is in slot 1.
        player.holdSlot(1);
        int from = player.messages().size();
        // A right-click with no block, aimed at the air.
        player.rightClick(null, null);
        assertTrue(since(player, from).contains("⚠ You cannot launch a Tactical Missile by hand!"));
    }
}
