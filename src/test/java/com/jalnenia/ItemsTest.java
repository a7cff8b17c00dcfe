/*
 * Checks the consumable items: frag, flash and smoke grenades, the medkit and adrenaline, the
 * anvil rename guard and config-driven model data. Each test gives items with commands through
 * run(), acts as the joined player by setting rotation and right-clicking, advances server ticks,
 * then asserts on block, entity health, potion and particle state. throwDown() makes the landing
 * spot predictable, so the frag damage expectations are exact formulas of distance from (0,0,0).
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import standin.StItemMeta;

/**
 * Inherits the booted server, the enabled plugin and an op player from ServerTest, which are
 * rebuilt before every test.
 */
class ItemsTest extends ServerTest {
    private LivingEntity spawn(EntityType type, double x, double z) {
        // Spawns at y 0 and casts the result to LivingEntity, so it only suits living entity
        // types.
        return (LivingEntity) server.getMainWorld().spawnEntity(new Location(server.getMainWorld(), x, 0, z), type);
    }

    /** Throws a held grenade straight down: it lands on the ground block (0,-1,0) and detonates at (0,0,0). */
    private void throwDown(String type) {
        // Two grenades are given so the throw leaves one in hand; the frag test checks that the
        // amount drops to 1.
        run("/grenade " + type + " 2");
        // Pitch 90 points the view straight down, so the throw has no horizontal travel.
        player.setRotation(0, 90);
        player.rightClick(null, null);
        // Everything asserted after throwDown relies on the grenade landing and detonating within
        // these three ticks.
        server.tick(3);
    }

    private ItemStack held() {
        return player.getInventory().getItemInMainHand();
    }

    @Test
    void fragGrenadeHurtsMobsNearWhereItLandsWithFallOffAndBreaksGlass() {
        // The pane at (3,0,0) must shatter while the one at (5,1,0) must survive, which bounds how
        // far glass breaking reaches from the burst.
        server.getMainWorld().getBlockAt(3, 0, 0).setType(Material.GLASS);
        server.getMainWorld().getBlockAt(5, 1, 0).setType(Material.GLASS);
        // Offset (3, 1) from the burst gives distance sqrt(9 + 1) = sqrt(10); a pig starts with 10
        // health.
        LivingEntity near = spawn(EntityType.PIG, 3, 1);
        LivingEntity edge = spawn(EntityType.PIG, 5, 3);
        // The armour stand sits close to the burst yet must keep its 20 health, so armour stands
        // take no grenade damage.
        LivingEntity stand = spawn(EntityType.ARMOR_STAND, 1, 1);
        throwDown("frag");
        assertEquals(1, held().getAmount());
        // 16 * (1 - distance / 6): sqrt(10) away gives 7.57; sqrt(34) away gives 0.45, which is skipped.
        assertEquals(10 - 16 * (1 - Math.sqrt(10) / 6), near.getHealth(), 1e-6);
        assertEquals(10, edge.getHealth());
        assertEquals(20, stand.getHealth());
        // The thrower at (0.5, 0.5) is sqrt(0.5) ≈ 0.71 away and is not spared: 16 * (1 - 0.71 /
        // 6) ≈ 14.1 damage leaves about 5.9.
        assertEquals(20 - 16 * (1 - Math.sqrt(0.5) / 6), player.getHealth(), 1e-6);
        assertEquals(Material.AIR, server.getMainWorld().getBlockAt(3, 0, 0).getType());
        assertEquals(Material.GLASS, server.getMainWorld().getBlockAt(5, 1, 0).getType());
    }

    @Test
    void flashBlindsSlowsAndWeakensEveryoneInItsBox() {
        // The pig at (7,7) must be affected and the one at x 9 must not, so the box edge lies
        // between 7 and 9 blocks out.
        LivingEntity corner = spawn(EntityType.PIG, 7, 7);
        LivingEntity outside = spawn(EntityType.PIG, 9, 0);
        throwDown("flash");
        PotionEffect slow = corner.getPotionEffect(PotionEffectType.SLOW);
        assertEquals(3, slow.getAmplifier());
        // A range rather than an exact value leaves room for the ticks the effect has run since
        // detonation.
        assertTrue(slow.getDuration() > 100 && slow.getDuration() <= 120);
        assertTrue(corner.hasPotionEffect(PotionEffectType.BLINDNESS) && corner.hasPotionEffect(PotionEffectType.WEAKNESS));
        // The thrower is inside the box too and gets blinded.
        assertTrue(player.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertFalse(outside.hasPotionEffect(PotionEffectType.BLINDNESS));
        // The flash deals no damage: the pig keeps its 10 health.
        assertEquals(10, corner.getHealth());
    }

    @Test
    void smokeCloudLastsAboutFifteenSeconds() {
        throwDown("smoke");
        // At 253 ticks after the throw the cloud has emitted some, but not all, of its smoke
        // particles.
        server.tick(250);
        int midway = server.getMainWorld().particles().getOrDefault(Particle.CAMPFIRE_COSY_SMOKE, 0);
        assertTrue(midway > 0 && midway < 61 * 12);
        server.tick(100);
        // By tick 353 the count reaches 61 * 12 and stays there at 453, so emission ends between
        // 253 and 353 ticks, about 300 ticks or fifteen seconds.
        assertEquals(61 * 12, server.getMainWorld().particles().get(Particle.CAMPFIRE_COSY_SMOKE));
        server.tick(100);
        assertEquals(61 * 12, server.getMainWorld().particles().get(Particle.CAMPFIRE_COSY_SMOKE));
    }

    @Test
    void medkitHealsAndCleansesAndIsRefusedAtFullHealthAdrenalineAlwaysWorks() {
        // Three medkits are given: two are used and the refused third must stay in hand.
        run("/medkit");
        run("/medkit");
        run("/medkit");
        player.setHealth(5);
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 200, 1));
        player.setFireTicks(100);
        // The first use heals 5 to 15, removes the slowness and puts out the fire.
        player.rightClick(null, null);
        assertEquals(15, player.getHealth());
        assertFalse(player.hasPotionEffect(PotionEffectType.SLOW));
        assertEquals(0, player.getFireTicks());
        player.rightClick(null, null);
        // The second use heals from 15 but stops at the maximum of 20.
        assertEquals(20, player.getHealth());
        int from = player.messages().size();
        // At full health with no bad effects the kit is refused with a message and not consumed.
        player.rightClick(null, null);
        assertEquals("You are already at full health and have no negative status conditions!", since(player, from).get(0));
        assertEquals(1, held().getAmount());

        run("/adrenaline");
        run("/adrenaline");
        // The medkit stack takes slot 0, so the adrenaline given afterwards lands in slot 1.
        player.holdSlot(1);
        // Used at full health, unlike the medkit, and the stack of two drops to one.
        player.rightClick(null, null);
        assertEquals(1, held().getAmount());
        assertEquals(1, player.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        // An exact 300 shows that no tick passes between the use and this check.
        assertEquals(300, player.getPotionEffect(PotionEffectType.DAMAGE_RESISTANCE).getDuration());
        assertTrue(player.hasPotionEffect(PotionEffectType.REGENERATION));
        player.setHealth(10);
        player.rightClick(null, null);
        // The second adrenaline raises health from 10 to 14.
        assertEquals(14, player.getHealth());
    }

    @Test
    void anvilRefusesPlainItemsRenamedToGunOrAmmoNames() {
        ItemStack paper = new ItemStack(Material.PAPER);
        // A null result means the anvil refuses the rename; both names differ in case from the gun
        // and ammo names, and the second carries a colour code, so the comparison ignores both.
        assertNull(server.prepareAnvil(player, paper, "ak-47"));
        assertNull(server.prepareAnvil(player, paper, "§e7.62X39mm"));
        assertNotNull(server.prepareAnvil(player, paper, "Lucky paper"));
        run("/gun ak47");
        // A real gun can still be renamed to its own gun name.
        assertNotNull(server.prepareAnvil(player, held(), "AK-47"));
    }

    @Test
    void customModelDataAndItemModelFromConfigReachTheItems() {
        // The ak47 settings take effect only after /gun reload before the gun is given.
        run("/gunsettings set guns.ak47.customModelData 1001");
        run("/gunsettings set guns.ak47.itemModel Jalnenia:AK47");
        run("/gun reload");
        run("/gun ak47");
        StItemMeta gun = (StItemMeta) held().getItemMeta();
        assertEquals(1001, gun.getCustomModelData());
        // The configured "Jalnenia:AK47" reaches the item as the key jalnenia:ak47, in lower case.
        assertEquals(new NamespacedKey("jalnenia", "ak47"), gun.getItemModel());
        // No reload follows these item settings, yet the next grenade carries them, so item
        // settings are read when the grenade is made.
        run("/gunsettings set items.grenade_frag.customModelData 7");
        run("/gunsettings set items.grenade_frag.itemModel frag");
        run("/grenade frag");
        // The gun occupies slot 0, so the grenade is in slot 1.
        StItemMeta frag = (StItemMeta) player.getInventory().getItem(1).getItemMeta();
        assertEquals(7, frag.getCustomModelData());
        // An item model with no namespace ends up in the minecraft namespace.
        assertEquals(NamespacedKey.minecraft("frag"), frag.getItemModel());
    }
}
