/*
 * Checks reloading and aiming down sights on real guns given by /gun. The helpers read and write
 * the magazine count and ammo modifier in the gun item's persistent data under the plugin's keys,
 * so tests can start from any ammo level without firing. Reloads are started by right-clicking an
 * empty magazine, sneak-dropping or /gun_reload, and they finish after a reload time that the
 * tests pin at 50 ticks; after() advances the ticks and collects the lines sent. Aiming is toggled
 * by left click and is checked through walk speed, slowness and, for the sniper, the helmet slot.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Aiming down sights (left click) and reloading (empty magazine, sneak-drop, /gun_reload). */
class ReloadAdsTest extends ServerTest {
    /** The gun given by /gun, held in slot 0, with ammo rounds in its magazine. */
    ItemStack gun(String id, int ammo) {
        // The gun lands in slot 0, so an ammo item given next goes to slot 1.
        run("/gun " + id);
        ItemStack gun = player.getInventory().getItemInMainHand();
        // Writes straight into the held stack, so the returned reference tracks later changes made
        // to it.
        ammoTo(gun, ammo);
        return gun;
    }

    int ammo(ItemStack gun) {
        // Unboxes an Integer, so it expects the ammo key to be present on the gun.
        return gun.getItemMeta().getPersistentDataContainer().get(plugin.ammoKey, PersistentDataType.INTEGER);
    }

    String modifier(ItemStack gun) {
        // Returns null when no modifier is stored, which is what a plain ammo item leaves.
        return gun.getItemMeta().getPersistentDataContainer().get(plugin.gunModifierKey, PersistentDataType.STRING);
    }

    /** Lines sent since from, plus those of the next n ticks. */
    List<String> after(int from, int ticks) {
        // Ticks first, so lines sent during those ticks are included.
        server.tick(ticks);
        return since(player, from);
    }

    @Test
    void rightClickOnEmptyMagazineReloadsAfterTheReloadTimeWithOneAmmoItem() {
        ItemStack gun = gun("ak47", 0);
        run("/ammo ak47");
        ItemStack ammo = player.getInventory().getItem(1);
        int from = player.messages().size();
        // An empty magazine plus matching ammo starts a reload instead of a shot.
        player.rightClick(null, null);
        assertEquals(List.of("[action bar] Reloading..."), after(from, 49));
        // After 49 ticks nothing has loaded yet; the 50th tick completes the reload.
        assertEquals(0, ammo(gun));
        player.rightClick(null, null);
        // Index 0 is the earlier "Reloading...", so the click made during the reload sent nothing.
        assertEquals("[action bar] Reloaded!", after(from, 1).get(1));
        assertEquals(30, ammo(gun));
        // One ammo item of the 64 refills all 30 rounds.
        assertEquals(63, ammo.getAmount());
    }

    @Test
    void sneakDropAndCommandReloadFullOrPartialMagazines() {
        ItemStack gun = gun("ak47", 30);
        run("/ammo ak47");
        player.sneak(true);
        int from = player.messages().size();
        // Sneaking while dropping reloads instead of dropping the gun.
        player.dropHeld();
        String full = "Your magazine is already full!";
        // Sneak-drop and the command both refuse a full magazine with the same line.
        assertEquals(List.of(full, full), concat(since(player, from), run("/gun_reload")));
        assertEquals(gun, player.getInventory().getItemInMainHand());
        // The hand stack is fetched again so that ammoTo edits the stack actually held after the
        // drop attempt.
        gun = player.getInventory().getItemInMainHand();
        ammoTo(gun, 10);
        // With 10 of 30 rounds, this setting decides whether reloading is allowed.
        plugin.getConfig().set("settings.allowPartialReload", false);
        String refused = "Partial reloads are disabled! You must empty your magazine to reload.";
        from = player.messages().size();
        player.dropHeld();
        assertEquals(List.of(refused, refused), concat(since(player, from), run("/gun_reload")));
        plugin.getConfig().set("settings.allowPartialReload", true);
        player.dropHeld();
        // The partial reload started by the drop is still running, so the command is refused.
        assertEquals(List.of("You are already reloading!"), run("/gun_reload"));
        server.tick(50);
        assertEquals(30, ammo(player.getInventory().getItemInMainHand()));
    }

    static List<String> concat(List<String> a, List<String> b) {
        // Mutates and returns a, so the first list must be modifiable.
        a.addAll(b);
        return a;
    }

    @Test
    void firstMatchingAmmoItemDecidesTheModifierAndCreativeNeedsNone() {
        ItemStack gun = gun("ak47", 0);
        GunType ak = plugin.getGun("ak47");
        // Slot 1 holds hk416 ammo that does not match, slot 2 a SHOCK ak47 item and slot 3 five
        // plain ak47 items.
        player.getInventory().addItem(plugin.createAmmoItem(plugin.getGun("hk416"), 1), plugin.createModifiedAmmoItem(ak, "SHOCK", 1),
                plugin.createAmmoItem(ak, 5));
        player.rightClick(null, null);
        server.tick(50);
        // The first matching slot, 2, is used: its modifier moves to the gun and the slot empties.
        assertEquals("SHOCK", modifier(gun));
        assertNull(player.getInventory().getItem(2));
        ammoTo(gun, 0);
        player.rightClick(null, null);
        server.tick(50);
        assertNull(modifier(gun));
        // The next reload takes a plain item from slot 3, 5 to 4, and clears the modifier.
        assertEquals(4, player.getInventory().getItem(3).getAmount());
        player.getInventory().setItem(3, null);
        ammoTo(gun, 0);
        int from = player.messages().size();
        player.rightClick(null, null);
        // Only non-matching ammo remains, so the reload is refused by name.
        assertEquals(List.of("[action bar] You don't have any remaining 7.62x39mm."), after(from, 50));
        player.setGameMode(GameMode.CREATIVE);
        player.rightClick(null, null);
        server.tick(50);
        // In creative mode the reload completes without any ammo item.
        assertEquals(30, ammo(gun));
    }

    @Test
    void listenersCancelTheReloadAndTheAiming() {
        // Cancelling GunReloadEvent must stop the reload and cancelling GunADSStartEvent must stop
        // aiming.
        server.registerEvents(new org.bukkit.event.Listener() {
            @org.bukkit.event.EventHandler
            public void onReload(com.jalnenia.events.GunReloadEvent e) { e.setCancelled(true); }

            @org.bukkit.event.EventHandler
            public void onAim(com.jalnenia.events.GunADSStartEvent e) { e.setCancelled(true); }
        }, plugin);
        ItemStack gun = gun("ak47", 0);
        run("/ammo ak47");
        run("/gun_reload");
        server.tick(60);
        assertEquals(0, ammo(gun));
        player.leftClick(null);
        // 0.2 is the unchanged default walk speed, so aiming never began.
        assertEquals(0.2f, player.getWalkSpeed());
    }

    void ammoTo(ItemStack gun, int ammo) {
        // getItemMeta returns a copy, so the edited meta has to be set back on the stack.
        ItemMeta meta = gun.getItemMeta();
        meta.getPersistentDataContainer().set(plugin.ammoKey, PersistentDataType.INTEGER, ammo);
        gun.setItemMeta(meta);
    }

    @Test
    void reloadIsCancelledBySlotChangeDropAndDamage() {
        ItemStack gun = gun("ak47", 0);
        run("/ammo ak47");
        player.rightClick(null, null);
        int from = player.messages().size();
        // Switching away and back cancels the running reload.
        player.holdSlot(1);
        player.holdSlot(0);
        player.rightClick(null, null);
        // Damage interrupts the reload that the right click restarted, so nothing loads within the
        // 50 ticks.
        player.damage(1);
        assertEquals(List.of("Reload cancelled.", "[action bar] Reloading...", "Reload interrupted by damage!"), after(from, 50));
        assertEquals(0, ammo(gun));
        // With damage interrupts off, the first reload starts at tick 0, the slot swap at tick 10
        // cancels it and the next click starts another reload that damage no longer stops.
        plugin.getConfig().set("settings.reloadInterruptOnDamage", false);
        player.rightClick(null, null);
        server.tick(10);
        player.holdSlot(1);
        player.holdSlot(0);
        player.rightClick(null, null);
        player.damage(1);
        server.tick(40);
        // At tick 50 the cancelled first reload would have finished, but ammo stays 0.
        assertEquals(0, ammo(gun), "the interrupted reload does nothing");
        server.tick(10);
        // The second reload, started at tick 10, finishes at tick 60.
        assertEquals(30, ammo(gun));
        ammoTo(gun, 0);
        player.rightClick(null, null);
        from = player.messages().size();
        // Not sneaking, so the drop cancels the reload.
        player.dropHeld();
        assertEquals(List.of("Reload cancelled."), after(from, 50));
    }

    @Test
    void aimingDownSightsSlowsAndEndsOnToggleOrReload() {
        ItemStack gun = gun("ak47", 30);
        run("/ammo ak47");
        player.leftClick(null);
        // Aiming halves the walk speed from 0.2 to 0.1 and adds slowness at amplifier 2.
        assertEquals(0.1f, player.getWalkSpeed());
        assertEquals(2, player.getPotionEffect(PotionEffectType.SLOW).getAmplifier());
        player.leftClick(null);
        assertEquals(0.2f, player.getWalkSpeed());
        assertFalse(player.hasPotionEffect(PotionEffectType.SLOW));
        player.leftClick(null);
        player.setHealth(0);
        // Death ends aiming immediately, before any tick.
        assertEquals(0.2f, player.getWalkSpeed(), "death ends aiming");
        // One tick passes before aiming again.
        server.tick(1);
        player.leftClick(null);
        ammoTo(gun, 0);
        // Starting a reload on an empty magazine ends aiming.
        player.rightClick(null, null);
        assertEquals(0.2f, player.getWalkSpeed());
        assertFalse(player.hasPotionEffect(PotionEffectType.SLOW));
    }

    @Test
    void sniperScopeTakesTheHelmetSlotUntilToggleSlotChangeDeathDropOrQuit() {
        ItemStack helmet = new ItemStack(Material.IRON_HELMET);
        player.getInventory().setHelmet(helmet);
        gun("awm", 5);
        player.leftClick(null);
        // The AWM scope puts a carved pumpkin in the helmet slot and slowness at amplifier 6.
        assertEquals(Material.CARVED_PUMPKIN, player.getInventory().getHelmet().getType());
        assertEquals(6, player.getPotionEffect(PotionEffectType.SLOW).getAmplifier());
        // Clicking slot 5 of the open view neither removes the pumpkin nor puts it on the cursor.
        player.getOpenView().click(5, ClickType.LEFT);
        assertEquals(Material.CARVED_PUMPKIN, player.getInventory().getHelmet().getType());
        assertNull(player.getOpenView().getCursor());
        player.leftClick(null);
        // Toggling off restores the very same helmet instance.
        assertSame(helmet, player.getInventory().getHelmet());
        player.leftClick(null);
        player.holdSlot(1);
        assertSame(helmet, player.getInventory().getHelmet());
        player.holdSlot(0);
        player.leftClick(null);
        player.setHealth(0);
        assertSame(helmet, player.getInventory().getHelmet());
        server.tick(1);
        player.leftClick(null);
        player.dropHeld();
        assertSame(helmet, player.getInventory().getHelmet());
        // The drop removed the gun, so a new AWM is given to test quitting while scoped.
        gun("awm", 5);
        player.leftClick(null);
        server.quit(player, null);
        assertSame(helmet, player.getInventory().getHelmet());
    }
}
