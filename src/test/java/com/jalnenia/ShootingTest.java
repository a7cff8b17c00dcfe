/*
 * Checks firing guns by right click: ammo cost, damage falloff, headshots, shotgun pellets, glass
 * breaking, refusals, event listeners and ammo modifiers. Targets are zombies with zero armour or
 * other players placed along +z in front of the op player at the origin. aim() turns the player
 * toward a point; shoot() resets the fire-rate lock and reapplies that rotation, so shots can
 * follow one another without waiting. falloff() gives the expected ak47 body damage at a distance,
 * and tests compare health against it.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalnenia.events.GunHeadshotEvent;
import com.jalnenia.events.GunHitEvent;
import com.jalnenia.events.GunKillEvent;
import com.jalnenia.events.GunShootEvent;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import standin.StPlayer;

/** Shooting (GunMechanics.onInteract, right click) and the ammo modifiers. */
class ShootingTest extends ServerTest {
    /** A zombie without armour at (0.5, 0, z). */
    LivingEntity zombie(double z) {
        // Spawns at y 0 along the player's line, x 0.5.
        LivingEntity mob = (LivingEntity) player.getWorld().spawnEntity(new Location(player.getWorld(), 0.5, 0, z), EntityType.ZOMBIE);
        // Zero armour makes health loss equal the raw hit, so the falloff numbers can be matched
        // exactly.
        mob.getAttribute(Attribute.GENERIC_ARMOR).setBaseValue(0);
        return mob;
    }

    /**
     * Used only to turn a direction into yaw and pitch, so it needs no world; left untouched, it
     * gives yaw 0 and pitch 0, facing +z.
     */
    Location aim = new Location(null, 0, 0, 0);

    void aim(double x, double y, double z) {
        // The direction runs from the player's eye to the target point.
        aim.setDirection(new Vector(x, y, z).subtract(player.getEyeLocation().toVector()));
        player.setRotation(aim.getYaw(), aim.getPitch());
    }

    /** Right click at the aim, recoil and fire-rate lock left behind. */
    void shoot() {
        // Clears the fire-rate lock left by the previous shot; the rotation is set again because
        // recoil moved it.
        plugin.getPlayerState(player).setNextFireTime(0);
        player.setRotation(aim.getYaw(), aim.getPitch());
        player.rightClick(null, null);
    }

    ItemStack gun(String id) {
        run("/gun " + id);
        return player.getInventory().getItemInMainHand();
    }

    int ammo(ItemStack gun) {
        return gun.getItemMeta().getPersistentDataContainer().get(plugin.ammoKey, PersistentDataType.INTEGER);
    }

    void load(ItemStack gun, String modifier) {
        ItemMeta meta = gun.getItemMeta();
        meta.getPersistentDataContainer().set(plugin.gunModifierKey, PersistentDataType.STRING, modifier);
        gun.setItemMeta(meta);
    }

    /** ak47: damage 7, minDamage 3.5, maxRange 100, headshot x1.5. */
    static double falloff(double distance) {
        // Falls linearly from 7 at the muzzle to 3.5 at 100 blocks: at 9.6 blocks 3.5 + 3.5 *
        // 0.904 ≈ 6.66.
        return 3.5 + 3.5 * (1 - distance / 100);
    }

    @Test
    void shotCostsOneRoundAndDealsFalloffAndHeadshotDamageUntilTheKill() {
        List<GunKillEvent> kills = new ArrayList<>();
        server.registerEvents(new Listener() {
            @EventHandler
            public void onKill(GunKillEvent e) { kills.add(e); }
        }, plugin);
        ItemStack gun = gun("ak47");
        LivingEntity mob = zombie(10.5);
        // y 1.0 is below head height, so this is a body shot.
        aim(0.5, 1.0, 10.1);
        int from = player.messages().size();
        player.rightClick(null, null);
        assertEquals(29, ammo(gun));
        assertTrue(since(player, from).contains("[action bar] Ammo: 29 / 30"));
        double body = falloff(new Vector(0.5, 1.0, 10.1).distance(player.getEyeLocation().toVector()));
        assertEquals(20 - body, mob.getHealth(), 1e-6);
        // Aiming at y 1.62, the eye height, at the same z makes a headshot at exactly 9.6 blocks,
        // worth about 6.66 * 1.5 ≈ 10.
        aim(0.5, 1.62, 10.1);
        server.tick(4); // the first shot's damage number has risen into this shot's path
        shoot();
        assertEquals(20 - body - falloff(9.6) * 1.5, mob.getHealth(), 1e-6);
        assertTrue(kills.isEmpty());
        shoot();
        // About 3.3 health remains after the two hits, so the third shot kills and fires one
        // GunKillEvent.
        assertTrue(mob.isDead());
        assertEquals(mob, kills.get(0).getVictim());
        run("/gun mosberg");
        player.holdSlot(1);
        // A second, non-op player at z 1.5 is killed by the mosberg pellets in slot 1.
        server.join("Alex", false).teleport(new Location(player.getWorld(), 0.5, 0, 1.5));
        shoot();
        assertEquals(2, kills.size(), "pellets hitting the dead player count no more kills");
    }

    @Test
    void shotgunPelletsAllLandAndTheFireRateLocksTheNextShot() {
        ItemStack gun = gun("mosberg");
        LivingEntity mob = zombie(2.3);
        // Raised to y 1 and placed 1.8 blocks ahead, level with the shot.
        mob.teleport(new Location(player.getWorld(), 0.5, 1, 2.3));
        // 40 health keeps the zombie alive through all eight pellets.
        mob.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(40);
        mob.setHealth(40);
        // level and close, so no pellet meets a damage indicator floating 0.5 above another's hit
        shoot();
        // 8 pellets of 1.5 + 1.5 * (1 - about 1.4 / 100)
        assertEquals(40 - 8 * 2.979, mob.getHealth(), 0.05);
        // Without resetting the fire-rate lock this click fires nothing, so ammo stays at 5.
        player.rightClick(null, null); // 1.2 shots a second
        assertEquals(5, ammo(gun));
    }

    @Test
    void glassBreaksUpToTenBlocksAndPhaseCrossesOneWall() {
        ItemStack gun = gun("ak47");
        // Panes at eye height, z 2 to 4, with the zombie behind them at z 8.5.
        for (int z = 2; z <= 4; z++) player.getWorld().getBlockAt(0, 1, z).setType(Material.GLASS);
        LivingEntity mob = zombie(8.5);
        shoot();
        assertEquals(Material.AIR, player.getWorld().getBlockAt(0, 1, 3).getType());
        assertTrue(mob.getHealth() < 20);
        mob.remove();
        // Eleven panes from z 2 to 12 are placed.
        for (int z = 2; z <= 12; z++) player.getWorld().getBlockAt(0, 1, z).setType(Material.GLASS_PANE);
        mob = zombie(14.5);
        shoot();
        assertEquals(Material.AIR, player.getWorld().getBlockAt(0, 1, 11).getType());
        // Ten panes break (z 2 to 11); the eleventh at z 12 stops the bullet, so the zombie is
        // unharmed.
        assertEquals(Material.GLASS_PANE, player.getWorld().getBlockAt(0, 1, 12).getType());
        assertEquals(20, mob.getHealth());
        player.getWorld().getBlockAt(0, 1, 12).setType(Material.STONE);
        shoot();
        // An ordinary shot does not pass stone.
        assertEquals(20, mob.getHealth());
        load(gun, "PHASE");
        shoot();
        // PHASE crosses one solid block without breaking it and reaches the zombie.
        assertEquals(Material.STONE, player.getWorld().getBlockAt(0, 1, 12).getType());
        assertTrue(mob.getHealth() < 20);
    }

    @Test
    void refusals() {
        ItemStack gun = gun("ak47");
        LivingEntity mob = zombie(5.5);
        // The world named "world" is listed, so any shot in it is refused.
        plugin.getConfig().set("settings.disabledWorlds", List.of("world"));
        int from = player.messages().size();
        shoot();
        assertEquals(List.of("Guns and weapons are disabled in this world!"), since(player, from));
        plugin.getConfig().set("settings.disabledWorlds", List.of());
        plugin.getConfig().set("settings.gunsRequirePermissionPerType", true);
        // All four permission nodes are denied, so the per-type check fails.
        for (String node : List.of("jalnenia.use.ak47", "jalnenia.use.*", "jalnenia.gun.ak47", "jalnenia.gun.*")) server.grant(player, node, false);
        from = player.messages().size();
        shoot();
        assertEquals(List.of("You do not have permission to use this weapon (ak47)!"), since(player, from));
        // The refused shot costs no round.
        assertEquals(30, ammo(gun));
        server.grant(player, "jalnenia.use.ak47", true);
        StPlayer alex = server.join("Alex", false);
        alex.teleport(new Location(player.getWorld(), 0.5, 0, 8.5));
        // With pvpOnly set, the zombie at z 5.5 takes no damage and the shot carries on to the
        // player at z 8.5 behind it.
        plugin.getConfig().set("settings.pvpOnly", true);
        shoot();
        assertEquals(29, ammo(gun));
        assertEquals(20, mob.getHealth());
        assertTrue(alex.getHealth() < 20, "the zombie in front does not shield him");
        alex.setHealth(20);
        plugin.getConfig().set("settings.pvpOnly", false);
        mob.remove();
        // Friendly fire is off; while only the other player is on team "red" the shot hurts him.
        plugin.getConfig().set("settings.friendlyFire", false);
        server.getMainScoreboard().registerNewTeam("red").addEntry("Alex");
        shoot();
        double health = alex.getHealth();
        assertTrue(health < 20);
        server.getMainScoreboard().getTeam("red").addEntry("Steve");
        from = player.messages().size();
        shoot();
        // With both players on the same team the hit is refused with a message and no damage.
        assertTrue(since(player, from).contains("Friendly fire is disabled!"));
        assertEquals(health, alex.getHealth());
    }

    @Test
    void listenersCancelTheShotOrTheHitAndChangeTheDamage() {
        // Arrays let the anonymous listener read values the test changes between shots.
        boolean[] cancelShot = {true};
        double[] damage = {-1};
        server.registerEvents(new Listener() {
            @EventHandler
            public void onShoot(GunShootEvent e) { e.setCancelled(cancelShot[0]); }

            @EventHandler
            public void onHit(GunHitEvent e) {
                // A negative value cancels the hit; otherwise it replaces the damage.
                if (damage[0] < 0) e.setCancelled(true);
                else e.setDamage(damage[0]);
            }

            @EventHandler
            public void onHeadshot(GunHeadshotEvent e) { e.setDamage(e.getDamage() + 2); }
        }, plugin);
        ItemStack gun = gun("ak47");
        LivingEntity mob = zombie(5.5);
        aim(0.5, 1.0, 5.1);
        shoot();
        // A cancelled GunShootEvent fires nothing and costs no round.
        assertEquals(30, ammo(gun));
        cancelShot[0] = false;
        shoot();
        assertEquals(29, ammo(gun));
        // A cancelled GunHitEvent still costs a round but deals no damage.
        assertEquals(20, mob.getHealth());
        damage[0] = 3;
        shoot();
        // The listener's 3 replaces the falloff damage: 20 to 17.
        assertEquals(17, mob.getHealth(), 1e-9);
        aim(0.5, 1.62, 5.1);
        shoot();
        // The headshot drops health by 5, the listener's 3 plus 2, so the headshot listener's
        // change comes after the hit value and no multiplier is added on top.
        assertEquals(12, mob.getHealth(), 1e-9);
    }

    @Test
    void ammoModifiersOnTheTarget() {
        ItemStack gun = gun("ak47");
        LivingEntity mob = zombie(5.5);
        aim(0.5, 1.0, 5.1);
        load(gun, "FLAMING");
        shoot();
        // FLAMING sets the target on fire for 80 ticks.
        assertEquals(80, mob.getFireTicks());
        load(gun, "SHOCK");
        shoot();
        // SHOCK adds slowness at amplifier 2 and 40 ticks of weakness.
        assertEquals(2, mob.getPotionEffect(PotionEffectType.SLOW).getAmplifier());
        assertEquals(40, mob.getPotionEffect(PotionEffectType.WEAKNESS).getDuration());
        load(gun, "GLOWING");
        // Health is reset because the earlier shots hurt the zombie.
        mob.setHealth(20);
        shoot();
        assertEquals(100, mob.getPotionEffect(PotionEffectType.GLOWING).getDuration());
        mob.getAttribute(Attribute.GENERIC_ARMOR).setBaseValue(2);
        mob.setHealth(20);
        load(gun, "ARMOR_PIERCING");
        shoot();
        // +30% against armour, then the zombie's 2 armour points take 1.6%
        double hit = falloff(new Vector(0.5, 1.0, 5.1).distance(player.getEyeLocation().toVector())) * 1.3;
        assertEquals(20 - hit * (1 - 0.016), mob.getHealth(), 1e-6);
    }

    @Test
    void armorPiercingGoesThroughAShield() {
        ItemStack gun = gun("ak47");
        StPlayer alex = server.join("Alex", false);
        alex.teleport(new Location(player.getWorld(), 0.5, 0, 5.5));
        alex.setBlocking(true);
        aim(0.5, 1.0, 5.1);
        // The blocking player takes no damage from a normal shot.
        shoot();
        assertEquals(20, alex.getHealth());
        load(gun, "ARMOR_PIERCING");
        shoot();
        assertTrue(alex.getHealth() < 20);
        assertFalse(alex.isBlocking());
        // ARMOR_PIERCING passes the shield, ends blocking and puts the shield on a 40-tick
        // cooldown.
        assertEquals(40, alex.getCooldown(Material.SHIELD));
    }
}
