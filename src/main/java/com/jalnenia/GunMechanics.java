/*
 * Handles guns, grenades, medkits and adrenaline items, each recognised by a string tag in its
 * persistent data, and most uses start in the player interact handler. The plugin supplies one
 * PlayerState per player, and several handlers read and write it: the aiming flag and saved
 * helmet, the reloading flag and token, and the next allowed fire time. A right click on a loaded
 * gun goes through fireWeapon, which traces rays, applies damage and fires the custom gun events.
 * An empty magazine or a sneak-drop leads to startReload instead, and its delayed task completes
 * only if the swap, drop or damage handlers have not cleared the reloading flag in the meantime.
 * Armor piercing hits tag the target with metadata, which onEntityDamageByEntity consumes during
 * the same damage call.
 */
package com.jalnenia;

import com.jalnenia.events.GunADSEndEvent;
import com.jalnenia.events.GunADSStartEvent;
import com.jalnenia.events.GunHeadshotEvent;
import com.jalnenia.events.GunHitEvent;
import com.jalnenia.events.GunKillEvent;
import com.jalnenia.events.GunReloadEvent;
import com.jalnenia.events.GunShootEvent;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Team;

public class GunMechanics implements Listener {
    /**
     * The owning plugin supplies the config, the item tag keys, gun definitions, per-player
     * PlayerState and the region checks used throughout this listener.
     */
    private final JalneNia plugin;
    /**
     * Shared formatter for the floating damage numbers, with one decimal place, so 12.34 shows as
     * 12.3.
     */
    private static final DecimalFormat df = new DecimalFormat("0.0");
    /**
     * Drives pellet spread in fireWeapon and smoke particle placement. The recoil direction uses
     * ThreadLocalRandom instead.
     */
    private final Random random = new Random();

    public GunMechanics(JalneNia plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks run in a fixed order: disabled worlds, then grenade, medkit, adrenaline and gun. The
     * first tag found decides the outcome, so an item carrying several tags is handled only as the
     * earliest. For guns, a left click toggles aiming and a right click either shoots or, on an
     * empty magazine, starts a reload.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player p = event.getPlayer();

        // Disabled worlds check
        List<String> disabledWorlds = plugin.getConfig().getStringList("settings.disabledWorlds");
        if (disabledWorlds != null && disabledWorlds.contains(p.getWorld().getName())) {
            // Check if player holds a gun or grenade and cancel interact action
            ItemStack item = event.getItem();
            if (item != null && item.hasItemMeta()) {
                org.bukkit.persistence.PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
                if (pdc.has(plugin.gunIdKey, PersistentDataType.STRING) || pdc.has(plugin.grenadeKey, PersistentDataType.STRING)) {
                    p.sendMessage(ChatColor.RED + "Guns and weapons are disabled in this world!");
                    event.setCancelled(true);
                }
            }
            return;
        }

        // Items without meta cannot carry any of the tags, so they fall through to vanilla
        // handling.
        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) return;

        org.bukkit.persistence.PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();

        // 1. Grenade Check
        if (pdc.has(plugin.grenadeKey, PersistentDataType.STRING)) {
            String grenadeType = pdc.get(plugin.grenadeKey, PersistentDataType.STRING);
            if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                event.setCancelled(true);
                if (!plugin.getRegionSupport().canShootOrDamage(p, p.getLocation())) {
                    p.sendMessage(ChatColor.RED + "You cannot use grenades in a safe zone!");
                    return;
                }
                throwGrenade(p, item, grenadeType);
            }
            return;
        }

        // 1.5 Medkit and Adrenaline Check
        if (pdc.has(plugin.medkitKey, PersistentDataType.STRING)) {
            // Medkit and adrenaline follow the same pattern as grenades: a right click is
            // cancelled and handed to the use method, and any other action returns untouched.
            if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                event.setCancelled(true);
                useMedkit(p, item);
            }
            return;
        }
        if (pdc.has(plugin.adrenalineKey, PersistentDataType.STRING)) {
            if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                event.setCancelled(true);
                useAdrenaline(p, item);
            }
            return;
        }


        // 2. Gun Check
        if (!pdc.has(plugin.gunIdKey, PersistentDataType.STRING)) return;

        // An id with no loaded gun definition returns before the event is cancelled, so the base
        // item keeps its vanilla behaviour.
        String gunId = pdc.get(plugin.gunIdKey, PersistentDataType.STRING);
        GunType gun = plugin.getGun(gunId);
        if (gun == null) return;

        // Verify if permission is required to use this weapon
        boolean requirePerm = plugin.getConfig().getBoolean("settings.gunsRequirePermissionPerType", false);
        // Any one of the four nodes is enough. Nodes use the lowercased id: gun id AK47 checks
        // jalnenia.use.ak47.
        if (requirePerm) {
            if (!p.hasPermission("jalnenia.use." + gun.getId().toLowerCase()) 
                    && !p.hasPermission("jalnenia.use.*")
                    && !p.hasPermission("jalnenia.gun." + gun.getId().toLowerCase())
                    && !p.hasPermission("jalnenia.gun.*")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to use this weapon (" + gun.getId() + ")!");
                event.setCancelled(true);
                return;
            }
        }

        // Prevent standard item interaction
        event.setCancelled(true);

        // Every action that gets past the permission check has already been cancelled just above,
        // including actions that are neither left nor right clicks.
        PlayerState state = plugin.getPlayerState(p);

        // 3. Toggle ADS (Left Click Air/Block)
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // Always ensure the player's held gun turns into the custom resource pack weapon model on clicking
            syncGunVisuals(item, gun);

            // Aiming cannot be toggled during a reload. startReload itself ends aiming before the
            // reload starts, which keeps the two states apart.
            if (gun.isAdsEnabled() && !state.isReloading()) {
                toggleAds(p, gun, state);
            }
            return;
        }

        // 4. Shoot Weapon (Right Click Air/Block)
        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // Force sync custom item model state
            syncGunVisuals(item, gun);

            // If player is reloading, do nothing on right click
            if (state.isReloading()) return;

            // Check Region Safe Zones
            if (!plugin.getRegionSupport().canShootOrDamage(p, p.getLocation())) {
                p.sendMessage(ChatColor.RED + "You cannot shoot in a safe zone!");
                return;
            }

            // Get ammo in mag
            int currentAmmo = pdc.getOrDefault(plugin.ammoKey, PersistentDataType.INTEGER, 0);

            // Empty mag: Attempt Reload
            if (currentAmmo <= 0) {
                // A missing ammo tag reads as 0, so a gun item without it starts a reload on its
                // first right click instead of firing.
                startReload(p, item, gun, state);
                return;
            }

            // Fire rate limit check
            if (System.currentTimeMillis() < state.getNextFireTime()) {
                // fireWeapon sets nextFireTime to the time of the last shot plus 1000 / fireRate
                // ms, so fireRate 10 allows one shot per 100 ms. Clicks that come earlier are
                // dropped silently and cost no round.
                return;
            }

            // Trigger GunShootEvent
            GunShootEvent shootEvent = new GunShootEvent(p, gun, currentAmmo);
            // Listeners see the round count before it is decremented and can cancel the shot. A
            // cancelled shot uses no ammo and does not move the fire lock.
            Bukkit.getPluginManager().callEvent(shootEvent);
            if (shootEvent.isCancelled()) return;

            // Execute shot
            fireWeapon(p, item, gun, currentAmmo, state);
        }
    }

    /**
     * Lowers the held stack's amount by one. The launched snowball carries the grenade type in its
     * own persistent data, which is how onProjectileHit later recognises it and picks the effect.
     */
    private void throwGrenade(Player p, ItemStack item, String grenadeType) {
        // Consume grenade item
        item.setAmount(item.getAmount() - 1);

        // Throw custom projectile snowball
        Snowball snowball = p.launchProjectile(Snowball.class);
        // The type string is stored unchanged; detonateGrenade compares it ignoring case.
        snowball.getPersistentDataContainer().set(plugin.grenadeKey, PersistentDataType.STRING, grenadeType);

        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 1f);
    }

    /**
     * Ignores every projectile except snowballs tagged by throwGrenade, so ordinary snowballs keep
     * vanilla behaviour.
     */
    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof org.bukkit.entity.Snowball)) return;
        org.bukkit.entity.Snowball snowball = (org.bukkit.entity.Snowball) event.getEntity();
        org.bukkit.persistence.PersistentDataContainer pdc = snowball.getPersistentDataContainer();
        if (!pdc.has(plugin.grenadeKey, PersistentDataType.STRING)) return;

        String grenadeType = pdc.get(plugin.grenadeKey, PersistentDataType.STRING);
        if (grenadeType == null) return;

        // Calculate location of impact
        org.bukkit.Location hitLoc;
        // On a block hit the point moves one block along the struck face's normal, into the space
        // in front of the face, so the effects start outside the solid block. For example, hitting
        // the top face of the block at (4, 63, 9) gives (4, 64, 9). An entity hit uses the
        // snowball's own position.
        if (event.getHitBlock() != null) {
            hitLoc = event.getHitBlock().getLocation().add(event.getHitBlockFace().getDirection());
        } else {
            hitLoc = event.getEntity().getLocation();
        }

        // The shooter may not be a player. Then thrower is null, and both this region check and
        // the per-target checks in detonateGrenade are skipped.
        Player thrower = (snowball.getShooter() instanceof Player) ? (Player) snowball.getShooter() : null;
        // The thrower's permission is checked at the impact point. A grenade landing where they
        // may not damage does nothing at all, not even particles.
        if (thrower != null && !plugin.getRegionSupport().canShootOrDamage(thrower, hitLoc)) {
            thrower.sendMessage(ChatColor.RED + "Your grenade detonated inside a safe zone. No effects applied.");
            return;
        }

        detonateGrenade(thrower, hitLoc, grenadeType);
    }

    /**
     * Picks the effect by type name, ignoring case; any other name does nothing. Frag and flash
     * check the region rule per target against the thrower. The thrower is not excluded, so they
     * are hit too when in range. With a null thrower, every living target in range is affected and
     * frag damage has no source entity.
     */
    private void detonateGrenade(Player thrower, org.bukkit.Location loc, String type) {
        if (type.equalsIgnoreCase("FRAG")) {
            // Fragmentation Explosion VFX/SFX & Block Destruction
            loc.getWorld().spawnParticle(org.bukkit.Particle.EXPLOSION_LARGE, loc, 5, 1.0, 1.0, 1.0, 0.1);
            loc.getWorld().playSound(loc, org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.9f);

            // Break windows and glass
            breakWindowsInRadius(thrower, loc, 5.0, plugin);

            // Apply falloff damages to nearby living entities
            double radius = 6.0;
            // getNearbyEntities searches a box with half-size 6, so a corner can be about 10.4
            // blocks away; the fraction clamp below gives those targets zero damage. Windows are
            // broken within 5 blocks first, while damage reaches up to 6.
            for (org.bukkit.entity.Entity entity : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
                if (entity instanceof org.bukkit.entity.LivingEntity) {
                    // Armor stands are skipped even though they are living entities.
                    if (entity instanceof org.bukkit.entity.ArmorStand) continue;

                    org.bukkit.entity.LivingEntity target = (org.bukkit.entity.LivingEntity) entity;

                    // Region safety zone check
                    if (thrower != null && !plugin.getRegionSupport().canShootOrDamage(thrower, target.getLocation())) {
                        continue;
                    }

                    double distance = target.getLocation().distance(loc);
                    // Linear falloff: a target at distance 3 of radius 6 gets fraction 0.5 and
                    // takes 8 damage. Damage must exceed 0.5, so only targets closer than 5.8125
                    // blocks are hurt, since 16 × (1 − 5.8125 / 6) = 0.5.
                    double damageFraction = 1.0 - (distance / radius);
                    if (damageFraction < 0.0) damageFraction = 0.0;

                    double finalDamage = 16.0 * damageFraction; // Max 16 hp (8 hearts)
                    if (finalDamage > 0.5) {
                        target.damage(finalDamage, thrower);
                        // Clearing the invulnerability window after each hit means a target just
                        // hurt by something else still takes the next hit in full.
                        target.setNoDamageTicks(0);
                    }
                }
            }
        } else if (type.equalsIgnoreCase("FLASH")) {
            // Stun Flashbang VFX/SFX
            loc.getWorld().spawnParticle(org.bukkit.Particle.FLASH, loc, 3, 0.5, 0.5, 0.5, 0.0, org.bukkit.Color.WHITE);
            loc.getWorld().spawnParticle(org.bukkit.Particle.FIREWORKS_SPARK, loc, 30, 1.0, 1.0, 1.0, 0.3);
            loc.getWorld().playSound(loc, org.bukkit.Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 2.0f, 2.0f);
            loc.getWorld().playSound(loc, org.bukkit.Sound.BLOCK_ANVIL_LAND, 1.2f, 2.0f);

            double radius = 8.0;
            // Flash has no falloff. Every living target in the 8-block box, except armor stands
            // and targets in regions the thrower may not damage, gets the same three effects.
            for (org.bukkit.entity.Entity entity : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
                if (entity instanceof org.bukkit.entity.LivingEntity) {
                    if (entity instanceof org.bukkit.entity.ArmorStand) continue;

                    org.bukkit.entity.LivingEntity target = (org.bukkit.entity.LivingEntity) entity;

                    // Region safety zone check
                    if (thrower != null && !plugin.getRegionSupport().canShootOrDamage(thrower, target.getLocation())) {
                        continue;
                    }

                    // Apply stun effects: Blindness, Slowness, and Weakness for 6 seconds
                    target.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.BLINDNESS, 120, 1, false, true));
                    // All three last 120 ticks, which is 6 seconds. Amplifiers start at zero, so
                    // these are Blindness II, Slowness IV and Weakness II; the final true shows
                    // particles.
                    target.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SLOW, 120, 3, false, true));
                    target.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.WEAKNESS, 120, 1, false, true));
                }
            }
        } else if (type.equalsIgnoreCase("SMOKE")) {
            // Smoke Cloud Screen
            loc.getWorld().playSound(loc, org.bukkit.Sound.ENTITY_CAT_HISS, 1.0f, 0.5f);
            loc.getWorld().playSound(loc, org.bukkit.Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 0.8f);

            // The smoke cloud is a repeating task that starts at once and runs again every 5
            // ticks. It needs no cleanup elsewhere because it cancels itself.
            new org.bukkit.scheduler.BukkitRunnable() {
                // Counts completed runs. The counter lives in this anonymous task object, so each
                // smoke grenade has its own.
                int runs = 0;
                @Override
                public void run() {
                    // Runs 0 to 60 fire every 5 ticks, so the cloud lasts about 300 ticks, or 15
                    // seconds.
                    if (runs > 60) { // about 15 seconds duration (runs every 5 ticks)
                        cancel();
                        return;
                    }
                    // On every tenth run, which is every 50 ticks, a quieter hiss is replayed
                    // while the cloud lasts.
                    if (runs % 10 == 0) {
                        loc.getWorld().playSound(loc, org.bukkit.Sound.BLOCK_FIRE_EXTINGUISH, 0.4f, 0.6f);
                    }
                    // Spawn particles randomly inside a 3.5 block radius sphere
                    for (int i = 0; i < 12; i++) {
                        // Spherical coordinates with a radius drawn uniformly from 0 to 3.5. Since
                        // r is not weighted by volume, particles gather more densely near the
                        // centre. The y offset adds 0.5 to lift the cloud slightly.
                        double theta = random.nextDouble() * 2 * Math.PI;
                        double phi = random.nextDouble() * Math.PI;
                        double r = random.nextDouble() * 3.5;
                        double x = r * Math.sin(phi) * Math.cos(theta);
                        double y = r * Math.sin(phi) * Math.sin(theta);
                        double z = r * Math.cos(phi);

                        loc.getWorld().spawnParticle(org.bukkit.Particle.CAMPFIRE_COSY_SMOKE, loc.clone().add(x, y + 0.5, z), 1, 0.0, 0.0, 0.0, 0.01);
                    }
                    runs++;
                }
            }.runTaskTimer(plugin, 0L, 5L);
        }
    }

    /**
     * Flips the aiming state for the held gun. Turning it on fires GunADSStartEvent and turning it
     * off fires GunADSEndEvent; if either is cancelled, the state, speed and helmet stay as they
     * were. A gun counts as a sniper when its item category is sniper or its id contains sniper,
     * ignoring case.
     */
    private void toggleAds(Player p, GunType gun, PlayerState state) {
        boolean isSniper = gun.getItemCategory().equalsIgnoreCase("sniper") 
                        || gun.getId().toLowerCase().contains("sniper");

        if (!state.isAds()) {
            GunADSStartEvent adsStart = new GunADSStartEvent(p, gun);
            Bukkit.getPluginManager().callEvent(adsStart);
            if (adsStart.isCancelled()) return;

            state.setAds(true);
            // Walk speed comes from the gun definition. turnOffAds later sets it to 0.2, Bukkit's
            // default walk speed, whatever it was before aiming.
            p.setWalkSpeed((float) gun.getAdsWalkSpeed());

            if (isSniper) {
                // For Sniper: Hide player helmet and put up high-quality scope overlay pumpkin
                if (!state.hasSavedHelmet()) {
                    state.setSavedHelmetItem(p.getInventory().getHelmet());
                }

                // Put up carved pumpkin scope helmet
                ItemStack scopePumpkin = new ItemStack(Material.CARVED_PUMPKIN);
                ItemMeta meta = scopePumpkin.getItemMeta();
                if (meta != null) {
                    // The name contains Sniper Scope, which onDrop matches to stop the overlay
                    // from being dropped.
                    meta.setDisplayName(ChatColor.AQUA + "§lSniper Scope");
                    scopePumpkin.setItemMeta(meta);
                }
                p.getInventory().setHelmet(scopePumpkin);

                // Play spyglass scoping sound & action bar
                try {
                    // Any exception while playing the sound is ignored, so the scope still
                    // engages.
                    p.playSound(p.getLocation(), org.bukkit.Sound.ITEM_SPYGLASS_USE, 1.0f, 1.0f);
                } catch (Exception ignored) {}

                // Send ADS Engaged Action Bar
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(
                        ChatColor.AQUA + "🎯 SNIPER SCOPE: ENGAGED"));

                // Give heavy slowness (Slowness VII) so player can barely move while scoping
                p.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SLOW, 1000000, 6, false, false, false));
            } else {
                // Standard ADS
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ChatColor.GRAY + "ADS: ON"));

                // Apply Slowness III while aiming
                p.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SLOW, 1000000, 2, false, false, false));
            }
        } else {
            // Turning aiming off also goes through turnOffAds, which restores any saved helmet.
            GunADSEndEvent adsEnd = new GunADSEndEvent(p, gun);
            Bukkit.getPluginManager().callEvent(adsEnd);
            if (adsEnd.isCancelled()) return;

            turnOffAds(p, state);
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ChatColor.GRAY + "ADS: OFF"));
        }
    }

    /**
     * A utility method to robustly turn off ADS mode, remove the slowness effect,
     * and restore the player's previous helmet if it was a scope.
     */
    public static void turnOffAds(Player p, PlayerState state) {
        // The cleanup runs when either aiming is on or a helmet is still saved, so a leftover
        // helmet is restored even if the aiming flag was already cleared. With both clear the call
        // does nothing. Removing SLOW clears every Slowness effect on the player, not only the one
        // added by toggleAds.
        if (state.isAds() || state.hasSavedHelmet()) {
            state.setAds(false);
            p.setWalkSpeed(0.2f);
            p.removePotionEffect(PotionEffectType.SLOW);

            // Restore helmet
            if (state.hasSavedHelmet()) {
                // The saved helmet goes back into the slot, normally replacing the scope pumpkin,
                // before the saved copy is cleared.
                p.getInventory().setHelmet(state.getSavedHelmetItem());
                state.clearSavedHelmet();

                // Play stop using spyglass sound
                try {
                    p.playSound(p.getLocation(), org.bukkit.Sound.ITEM_SPYGLASS_STOP_USING, 1.0f, 1.0f);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Fires one shot. It writes the decremented round count to the item and moves the fire lock,
     * then traces one ray per pellet and applies damage, modifiers and events for each hit. Recoil
     * and the fire sound follow once for the whole shot. The caller must already have checked that
     * ammo is above zero and that the fire lock has passed, as onInteract does.
     */
    private void fireWeapon(Player p, ItemStack item, GunType gun, int ammo, PlayerState state) {
        // Consume ammo
        int newAmmo = ammo - 1;
        ItemMeta meta = item.getItemMeta();

        // Grab active gun modifier if any
        String activeModifier = meta.getPersistentDataContainer().get(plugin.gunModifierKey, PersistentDataType.STRING);

        // The new count is saved before any ray is traced, so a shot whose pellets all miss or are
        // blocked still costs one round. The modifier read just above applies to every pellet of
        // this shot.
        meta.getPersistentDataContainer().set(plugin.ammoKey, PersistentDataType.INTEGER, newAmmo);
        item.setItemMeta(meta);

        // Create modifier suffix for action bar
        String modifierSuffix = "";
        // Only the five known modifier names get a suffix. Any other tag value shows no suffix,
        // triggers no hit effect below and keeps the gun's own tracer.
        if (activeModifier != null) {
            if (activeModifier.equalsIgnoreCase("FLAMING")) {
                modifierSuffix = " §c(Incendiary)";
            } else if (activeModifier.equalsIgnoreCase("ARMOR_PIERCING")) {
                modifierSuffix = " §8(Armor Piercing)";
            } else if (activeModifier.equalsIgnoreCase("SHOCK")) {
                modifierSuffix = " §e(Shock)";
            } else if (activeModifier.equalsIgnoreCase("GLOWING")) {
                modifierSuffix = " §a(Glowing)";
            } else if (activeModifier.equalsIgnoreCase("PHASE")) {
                modifierSuffix = " §d(Phase)";
            }
        }

        // Send eye-catching action bar
        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(
                ChatColor.GOLD + "Ammo: " + newAmmo + " / " + gun.getMagSize() + modifierSuffix));

        // Update fire lock
        state.setNextFireTime(System.currentTimeMillis() + (long) (1000.0 / gun.getFireRate()));

        // Rays pass the shooter, marker stands (damage numbers) and, with pvpOnly, every non-player
        boolean pvpOnly = plugin.getConfig().getBoolean("settings.pvpOnly", false);
        // pvpOnly is read once per shot. Armor stands that are not markers still pass the filter
        // and can be hit.
        java.util.function.Predicate<org.bukkit.entity.Entity> rayFilter = e -> e != p && e instanceof org.bukkit.entity.LivingEntity
                && !(e instanceof org.bukkit.entity.ArmorStand && ((org.bukkit.entity.ArmorStand) e).isMarker())
                && (!pvpOnly || e instanceof Player);

        // Process shots/pellets
        for (int i = 0; i < gun.getPelletCount(); i++) {
            // Apply bullet spread
            org.bukkit.util.Vector direction = p.getEyeLocation().getDirection();
            // Each axis gets an offset drawn from [−spread/2, spread/2) before the vector is
            // normalised again, so with spread 0.1 each axis moves by at most 0.05 on a unit
            // direction. A spread of 0 or less fires straight.
            if (gun.getSpread() > 0) {
                direction.add(new org.bukkit.util.Vector(
                        (random.nextDouble() - 0.5) * gun.getSpread(),
                        (random.nextDouble() - 0.5) * gun.getSpread(),
                        (random.nextDouble() - 0.5) * gun.getSpread()
                )).normalize();
            }

            // Penetrating ray casting
            org.bukkit.Location currentRayStart = p.getEyeLocation();
            org.bukkit.util.Vector rayDir = direction.clone();
            // remRange shrinks as windows are passed, so a bullet through glass never travels
            // further than maxRange in total.
            double remRange = gun.getMaxRange();
            org.bukkit.util.RayTraceResult result = null;
            // Allows at most 10 windows per pellet, which also bounds the loop.
            int windowsPenetrated = 0;

            // Each pass traces from currentRayStart. The loop ends on no hit, a non-window hit, a
            // window in a protected region, used-up range, or the tenth window.
            while (remRange > 0.0 && windowsPenetrated < 10) {
                // The arguments ignore fluids, let passable blocks stop the ray (false), and widen
                // the ray to 0.1 when testing entity boxes.
                result = p.getWorld().rayTrace(
                        currentRayStart,
                        rayDir,
                        remRange,
                        org.bukkit.FluidCollisionMode.NEVER,
                        false,
                        0.1,
                        rayFilter
                );

                if (result == null) {
                    break; // Traveled full max distance without collision
                }

                // Handle PHASE Modifier
                if (activeModifier != null && activeModifier.equalsIgnoreCase("PHASE") && result.getHitBlock() != null) {
                    // PHASE lets a bullet pass the first block it hits: tracing restarts 1.25
                    // blocks further along the ray. The remaining range is measured from the eye,
                    // so maxRange 40 with a wall at 12 leaves 40 − 12 − 1.25 = 26.75. If no range
                    // is left, the wall stays the result. If the second trace misses, result
                    // becomes null and the pellet counts as a miss.
                    org.bukkit.util.Vector hitPos = result.getHitPosition();
                    org.bukkit.util.Vector continuedStart = hitPos.clone().add(rayDir.clone().multiply(1.25));

                    double distanceTravelled = hitPos.distance(p.getEyeLocation().toVector());
                    double remainingRange = gun.getMaxRange() - distanceTravelled - 1.25;

                    // This runs before the window check, so a PHASE bullet passes through glass
                    // without breaking it, unless the second trace itself ends on glass.
                    if (remainingRange > 0.0) {
                        org.bukkit.util.RayTraceResult phaseResult = p.getWorld().rayTrace(
                                continuedStart.toLocation(p.getWorld()),
                                rayDir,
                                remainingRange,
                                org.bukkit.FluidCollisionMode.NEVER,
                                false,
                                0.1,
                                rayFilter
                        );

                        // Visual cool particles of teleportation
                        p.getWorld().spawnParticle(org.bukkit.Particle.PORTAL, hitPos.toLocation(p.getWorld()), 15, 0.1, 0.1, 0.1, 0.1);
                        p.getWorld().spawnParticle(org.bukkit.Particle.PORTAL, continuedStart.toLocation(p.getWorld()), 15, 0.1, 0.1, 0.1, 0.1);
                        try {
                            p.getWorld().playSound(hitPos.toLocation(p.getWorld()), org.bukkit.Sound.ENTITY_ENDERMAN_TELEPORT, 0.6f, 1.5f);
                        } catch (Exception ignored) {}

                        if (phaseResult != null) {
                            result = phaseResult;
                        } else {
                            result = null;
                        }
                    }
                }

                // Check if we hit a window block
                if (result != null && result.getHitBlock() != null && isWindowBlock(result.getHitBlock())) {
                    org.bukkit.block.Block hitBlock = result.getHitBlock();
                    // Glass breaks only where the shooter may damage. Otherwise the pane stops the
                    // bullet and becomes the hit point for falloff and the tracer.
                    if (plugin.getRegionSupport().canShootOrDamage(p, hitBlock.getLocation())) {
                        // Break window and continue penetration
                        breakWindow(hitBlock);
                        windowsPenetrated++;

                        // Calculate new starting point for the next ray tracing step
                        org.bukkit.util.Vector hitPos = result.getHitPosition();
                        // Example: with remRange 50 and glass 10 blocks from the ray start, 50 −
                        // 10.15 = 39.85 is left, and the next trace starts 0.15 blocks past the
                        // hit point.
                        double stepDist = hitPos.distance(currentRayStart.toVector());
                        remRange -= stepDist + 0.15; // Advance 0.15 blocks past hit position
                        currentRayStart = hitPos.clone().add(rayDir.clone().multiply(0.15)).toLocation(p.getWorld());
                        continue;
                    } else {
                        break; // Region protection zone, block bullet
                    }
                } else {
                    break; // Hit solid block, entity, or traveled full range
                }
            }

            // result is the final hit: an entity, a non-window block, or a window the shooter may
            // not break. Block hits deal no damage but still draw a tracer to the hit point.
            if (result != null) {
                // Compute distance for damage falloff
                double distance = result.getHitPosition().distance(p.getEyeLocation().toVector());
                double baseDamage;

                // Falloff is linear, from full damage at the eye down to minDamage at maxRange,
                // and is always measured from the eye, even after window or PHASE steps. Example:
                // damage 10, minDamage 4, maxRange 50 and a hit at 25 blocks give 4 + 6 × 0.5 = 7.
                if (plugin.getConfig().getBoolean("settings.damageFalloffEnabled", true)) {
                    double damageFraction = 1.0 - (distance / gun.getMaxRange());
                    if (damageFraction < 0.0) damageFraction = 0.0;
                    baseDamage = gun.getMinDamage() + (gun.getDamage() - gun.getMinDamage()) * damageFraction;
                } else {
                    baseDamage = gun.getDamage();
                }

                // Check if entity found
                if (result.getHitEntity() != null) {
                    // The cast holds because rayFilter lets through only living entities.
                    org.bukkit.entity.LivingEntity target = (org.bukkit.entity.LivingEntity) result.getHitEntity();

                    // With friendly fire off, two players on the same team, each looked up on
                    // their own scoreboard, are skipped. continue moves to the next pellet, so
                    // this pellet deals no damage and draws no tracer.
                    if (!plugin.getConfig().getBoolean("settings.friendlyFire", true) && target instanceof Player) {
                        Player targetPlayer = (Player) target;
                        Team shooterTeam = p.getScoreboard().getEntryTeam(p.getName());
                        Team victimTeam = targetPlayer.getScoreboard().getEntryTeam(targetPlayer.getName());
                        if (shooterTeam != null && victimTeam != null && shooterTeam.equals(victimTeam)) {
                            p.sendMessage(ChatColor.RED + "Friendly fire is disabled!");
                            continue;
                        }
                    }

                    // Protected regions check
                    if (!plugin.getRegionSupport().canShootOrDamage(p, target.getLocation())) {
                        p.sendMessage(ChatColor.RED + "You cannot shoot entities inside this safe zone!");
                        continue;
                    }

                    // Check for headshot (location hit Y is near entity's head height)
                    boolean isHeadshot = result.getHitPosition().getY() > (target.getLocation().getY() + target.getEyeHeight() - 0.4);
                    // A hit counts as a headshot when the hit point is above eye height minus 0.4.
                    // For a target standing at y 64 with eye height 1.62, the hit must be above
                    // 65.22; damage is then multiplied by the gun's headshot multiplier.
                    double finalDamage = isHeadshot ? baseDamage * gun.getHeadshotMultiplier() : baseDamage;

                    // Apply Gun Modifier damage & effects
                    if (activeModifier != null) {
                        // Modifier effects are applied before GunHitEvent, so fire, potions and
                        // shield changes remain even if a listener cancels the hit. Only the armor
                        // piercing tag is taken back in that case.
                        if (activeModifier.equalsIgnoreCase("FLAMING")) {
                            target.setFireTicks(80); // 4 seconds burn
                            target.getWorld().spawnParticle(org.bukkit.Particle.FLAME, target.getLocation().add(0, 1, 0), 10, 0.3, 0.5, 0.3, 0.05);
                        } else if (activeModifier.equalsIgnoreCase("ARMOR_PIERCING")) {
                            // +30% damage against armored targets, strips shield, tags target to bypass blocking
                            if (target instanceof Player) {
                                Player targetPlayer = (Player) target;
                                // A raised shield is lowered and put on a 40-tick cooldown before
                                // the damage is dealt.
                                if (targetPlayer.isBlocking()) {
                                    try {
                                        targetPlayer.clearActiveItem();
                                        targetPlayer.setCooldown(Material.SHIELD, 40); // 2 sec cooldown
                                    } catch (Exception ignored) {}
                                }
                            }
                            // Tag damaged entity so the next EntityDamageByEntity ignores blocking
                            try { target.setMetadata("ap_bullet", new org.bukkit.metadata.FixedMetadataValue(plugin, true)); } catch (Exception ignored) {}
                            // Safe armor count check
                            double armorPoints = 0;
                            // Some entities may lack the armor attribute; any exception leaves
                            // armorPoints at 0 and the bonus off. The ×1.3 comes after the
                            // headshot multiplier, so 7 × 2 × 1.3 = 18.2.
                            try { armorPoints = target.getAttribute(org.bukkit.attribute.Attribute.GENERIC_ARMOR).getValue(); } catch (Exception ignored) {}
                            if (armorPoints > 0) {
                                finalDamage *= 1.3; // Apply +30% on top of regular base damage
                            }
                            target.getWorld().spawnParticle(org.bukkit.Particle.CRIT, target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.1);
                        } else if (activeModifier.equalsIgnoreCase("SHOCK")) {
                            // Slowness III and Weakness I for 2 seconds (40 ticks)
                            try {
                                // Amplifier 2 is Slowness III and 0 is Weakness I, each for 40
                                // ticks.
                                target.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SLOW, 40, 2, false, true));
                                target.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.WEAKNESS, 40, 0, false, true));
                            } catch (Exception ignored) {}
                            
                            try { target.getWorld().playSound(target.getLocation(), org.bukkit.Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.8f, 1.8f); } catch (Exception ignored) {}
                            
                            // Fall back to CRIT_MAGIC if the spark particle fails
                            try { 
                                target.getWorld().spawnParticle(org.bukkit.Particle.ELECTRIC_SPARK, target.getLocation().add(0, 1, 0), 12, 0.3, 0.5, 0.3, 0.1); 
                            } catch (Exception ex) { 
                                target.getWorld().spawnParticle(org.bukkit.Particle.CRIT_MAGIC, target.getLocation().add(0, 1, 0), 12, 0.3, 0.5, 0.3, 0.1); 
                            }
                        } else if (activeModifier.equalsIgnoreCase("GLOWING")) {
                            // Show Glowing Effect
                            try { target.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.GLOWING, 100, 0, false, true)); } catch (Exception ignored) {}
                            // Glowing lasts 100 ticks, which is 5 seconds.
                            try { 
                                target.getWorld().spawnParticle(org.bukkit.Particle.GLOW, target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.05); 
                            } catch (Exception ex) { 
                                target.getWorld().spawnParticle(org.bukkit.Particle.REDSTONE, target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.05); 
                            }
                        } else if (activeModifier.equalsIgnoreCase("PHASE")) {
                            target.getWorld().spawnParticle(org.bukkit.Particle.PORTAL, target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.1);
                        }
                    }

                    // Trigger GunHitEvent
                    GunHitEvent hitEvent = new GunHitEvent(p, target, gun, finalDamage, isHeadshot);
                    // Listeners may cancel the hit or change its damage. The changed value then
                    // goes into the headshot event and the real damage call.
                    Bukkit.getPluginManager().callEvent(hitEvent);
                    if (hitEvent.isCancelled()) {
                        // If the hit is cancelled, the armor piercing tag is removed so it cannot
                        // affect a later, unrelated damage event. On a normal hit,
                        // onEntityDamageByEntity removes it during target.damage.
                        target.removeMetadata("ap_bullet", plugin);
                        continue;
                    }

                    finalDamage = hitEvent.getDamage();

                    if (isHeadshot) {
                        // Trigger GunHeadshotEvent
                        GunHeadshotEvent hsEvent = new GunHeadshotEvent(p, target, gun, finalDamage);
                        // For headshots a second event fires, starting from the damage set by
                        // GunHitEvent listeners, and its result is the damage actually dealt.
                        Bukkit.getPluginManager().callEvent(hsEvent);
                        if (hsEvent.isCancelled()) {
                            target.removeMetadata("ap_bullet", plugin);
                            continue;
                        }
                        finalDamage = hsEvent.getDamage();
                    }

                    // Apply actual damage
                    boolean wasAlive = !target.isDead() && target.getHealth() > 0;
                    // wasAlive is read just before the damage call, so GunKillEvent fires only
                    // when this hit takes a living target to death or zero health, never for a
                    // target that was already dead.
                    target.damage(finalDamage, p);
                    target.setNoDamageTicks(0); // Prevent immunity blocks consecutive shooting damage

                    // Kill check
                    if (wasAlive && (target.isDead() || target.getHealth() <= 0)) {
                        GunKillEvent killEvent = new GunKillEvent(p, target, gun);
                        Bukkit.getPluginManager().callEvent(killEvent);
                    }

                    // Spawn floating damage text indicator
                    spawnDamageIndicator(result.getHitPosition().toLocation(p.getWorld()), finalDamage, isHeadshot);
                }

                // Spawn tracer line (override particle if modifier is active)
                String tracerParticleName = gun.getTracerParticle();
                // The names here must match Particle constant names. spawnTracer falls back to
                // CRIT for any name that valueOf rejects.
                if (activeModifier != null) {
                    if (activeModifier.equalsIgnoreCase("FLAMING")) {
                        tracerParticleName = "FLAME";
                    } else if (activeModifier.equalsIgnoreCase("ARMOR_PIERCING")) {
                        tracerParticleName = "CRIT";
                    } else if (activeModifier.equalsIgnoreCase("SHOCK")) {
                        tracerParticleName = "ELECTRIC_SPARK";
                    } else if (activeModifier.equalsIgnoreCase("GLOWING")) {
                        tracerParticleName = "GLOW";
                    } else if (activeModifier.equalsIgnoreCase("PHASE")) {
                        tracerParticleName = "PORTAL";
                    }
                }
                // Tracers for hits run from the current eye location to the hit point, passing
                // through any glass broken on the way.
                spawnTracer(p.getEyeLocation(), result.getHitPosition().toLocation(p.getWorld()), tracerParticleName);
            } else {
                // Didn't hit anything: Show tracer to max range (override particle if modifier is active)
                String tracerParticleName = gun.getTracerParticle();
                if (activeModifier != null) {
                    if (activeModifier.equalsIgnoreCase("FLAMING")) {
                        tracerParticleName = "FLAME";
                    } else if (activeModifier.equalsIgnoreCase("ARMOR_PIERCING")) {
                        tracerParticleName = "CRIT";
                    } else if (activeModifier.equalsIgnoreCase("SHOCK")) {
                        tracerParticleName = "ELECTRIC_SPARK";
                    } else if (activeModifier.equalsIgnoreCase("GLOWING")) {
                        tracerParticleName = "GLOW";
                    } else if (activeModifier.equalsIgnoreCase("PHASE")) {
                        tracerParticleName = "PORTAL";
                    }
                }
                // On a miss the tracer runs the full maxRange along the spread direction. multiply
                // changes direction in place, and direction is not used again for this pellet.
                org.bukkit.Location endLoc = p.getEyeLocation().add(direction.multiply(gun.getMaxRange()));
                spawnTracer(p.getEyeLocation(), endLoc, tracerParticleName);
            }
        }

        // Apply Recoil: Horizontal and Vertical
        double vertRecoil = gun.getVerticalRecoil();
        // Recoil is applied once per shot, whatever the pellet count. Horizontal recoil keeps its
        // configured size but gets a random sign, so 1.5 becomes +1.5 or −1.5 degrees of yaw.
        // Vertical recoil is subtracted from pitch, and lower pitch turns the view upward.
        double horizRecoil = gun.getHorizontalRecoil();

        // Randomize horizontal direction: +/- horizRecoil
        double finalHoriz = (java.util.concurrent.ThreadLocalRandom.current().nextBoolean() ? 1.0 : -1.0) * horizRecoil;

        org.bukkit.Location loc = p.getLocation();
        // These absolute angles are used only by the fallback below. Pitch is clamped to the range
        // −90 to 90.
        float targetYaw = (float) (loc.getYaw() + finalHoriz);
        float targetPitch = (float) (loc.getPitch() - vertRecoil);

        // Clamp pitch
        if (targetPitch < -90f) targetPitch = -90f;
        if (targetPitch > 90f) targetPitch = 90f;

        // With all five axes flagged relative and zero offsets, the teleport adds only the yaw and
        // pitch deltas to the current rotation and leaves the position as is.
        boolean appliedRelative = false;
        try {
            // Reflectively apply relative rotation recoil via Paper's TeleportFlag API
            Class<?> flagClass = null;
            Class<?> relativeClass = null;
            try {
                // In the newer API the flags live in TeleportFlag with the Relative enum nested
                // inside. The older form is a single Player.TeleportFlag enum, so both class
                // variables point to it.
                flagClass = Class.forName("io.papermc.paper.entity.TeleportFlag");
                relativeClass = Class.forName("io.papermc.paper.entity.TeleportFlag$Relative");
            } catch (ClassNotFoundException ignored) {
                // Otherwise try Bukkit's Player.TeleportFlag
                try {
                    flagClass = Class.forName("org.bukkit.entity.Player$TeleportFlag");
                    relativeClass = flagClass;
                } catch (ClassNotFoundException ex) {
                    // Not found
                }
            }

            if (flagClass != null && relativeClass != null) {
                // Determine if it's new Paper API ("X", "Y", "Z", "YAW", "PITCH") or the older Bukkit API ("RELATIVE_X", etc)
                boolean isNewPaper = (relativeClass != flagClass);
                Object relativeX = Enum.valueOf((Class<Enum>) relativeClass, isNewPaper ? "X" : "RELATIVE_X");
                Object relativeY = Enum.valueOf((Class<Enum>) relativeClass, isNewPaper ? "Y" : "RELATIVE_Y");
                Object relativeZ = Enum.valueOf((Class<Enum>) relativeClass, isNewPaper ? "Z" : "RELATIVE_Z");
                Object relativeYaw = Enum.valueOf((Class<Enum>) relativeClass, isNewPaper ? "YAW" : "RELATIVE_YAW");
                Object relativePitch = Enum.valueOf((Class<Enum>) relativeClass, isNewPaper ? "PITCH" : "RELATIVE_PITCH");

                // The array's element type is the flag class, so its class matches the varargs
                // parameter of the teleport method, which is looked up below by its exact
                // signature.
                Object flagsArray = java.lang.reflect.Array.newInstance(flagClass, 5);
                java.lang.reflect.Array.set(flagsArray, 0, relativeX);
                java.lang.reflect.Array.set(flagsArray, 1, relativeY);
                java.lang.reflect.Array.set(flagsArray, 2, relativeZ);
                java.lang.reflect.Array.set(flagsArray, 3, relativeYaw);
                java.lang.reflect.Array.set(flagsArray, 4, relativePitch);

                java.lang.reflect.Method teleportMethod = Player.class.getMethod("teleport", org.bukkit.Location.class, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.class, flagsArray.getClass());
                // Zero x, y and z with relative flags keep the position; yaw and pitch carry only
                // the recoil deltas.
                org.bukkit.Location relativeLoc = new org.bukkit.Location(p.getWorld(), 0.0, 0.0, 0.0, (float) finalHoriz, (float) -vertRecoil);
                teleportMethod.invoke(p, relativeLoc, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.PLUGIN, flagsArray);
                appliedRelative = true;
            }
        } catch (Exception ignored) {
            // Fall back to standard rotation
        }

        if (!appliedRelative) {
            // Apply recoil by updating actual rotation
            p.setRotation(targetYaw, targetPitch);
        }

        // Fire sound - parse custom String fireSound to Sound enum
        try {
            // Sound.valueOf needs the exact constant name. An unknown name skips the sound without
            // failing the shot.
            org.bukkit.Sound fireSound = org.bukkit.Sound.valueOf(gun.getFireSound());
            p.getWorld().playSound(p.getLocation(), fireSound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {}
    }

    private void showHitMarker(Player p, boolean isHeadshot) {
        String markerChar = isHeadshot ? ChatColor.GOLD + "✕" : ChatColor.WHITE + "✕";
        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(markerChar));
        p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.45f, isHeadshot ? 1.8f : 1.35f);
    }

    /**
     * Places one particle per block, starting at start and moving towards end, so a distance of
     * 4.6 gives particles at 0, 1, 2, 3 and 4 blocks. A particle name that valueOf rejects falls
     * back to CRIT.
     */
    private void spawnTracer(org.bukkit.Location start, org.bukkit.Location end, String particleName) {
        org.bukkit.Particle particle;
        try {
            particle = org.bukkit.Particle.valueOf(particleName.toUpperCase());
        } catch (Exception e) {
            particle = org.bukkit.Particle.CRIT;
        }

        double distance = start.distance(end);
        org.bukkit.util.Vector direction = end.toVector().subtract(start.toVector()).normalize();

        for (double d = 0; d <= distance; d += 1.0) {
            org.bukkit.Location loc = start.clone().add(direction.clone().multiply(d));
            start.getWorld().spawnParticle(particle, loc, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Spawns an invisible, gravity-free armor stand half a block above the hit, with its visible
     * name showing the damage, then moves it up 0.03 blocks each tick. The stand is removed once
     * ticks passes 40, after 41 moves that lift it about 1.23 blocks.
     */
    private void spawnDamageIndicator(org.bukkit.Location loc, double damage, boolean isHeadshot) {
        org.bukkit.entity.ArmorStand indicator = (org.bukkit.entity.ArmorStand) loc.getWorld().spawnEntity(
                loc.clone().add(0, 0.5, 0),
                org.bukkit.entity.EntityType.ARMOR_STAND
        );
        indicator.setInvisible(true);
        indicator.setInvulnerable(true);
        // A marker stand: the shot's ray traces pass it by.
        indicator.setMarker(true);
        indicator.setSmall(true);
        indicator.setCustomNameVisible(true);
        indicator.setGravity(false);

        // Headshots use bold gold text with a suffix and other hits use red, giving for example
        // -12.3 or -24.6 (Headshot).
        String color = isHeadshot ? ChatColor.GOLD.toString() + ChatColor.BOLD : ChatColor.RED.toString();
        String text = color + "-" + df.format(damage);
        if (isHeadshot) text += " (Headshot)";
        indicator.setCustomName(text);

        // Task to float up and delete the indicator after 2 seconds
        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks > 40) {
                    indicator.remove();
                    cancel();
                    return;
                }
                org.bukkit.Location newLoc = indicator.getLocation().add(0, 0.03, 0);
                indicator.teleport(newLoc);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Starts a timed reload. GunReloadEvent fires first and can cancel it, even before any ammo is
     * checked. An ammo stack matches when it has the gun's ammo material and an ammo type tag
     * equal to the gun's, ignoring case. In creative with infiniteAmmoInCreative on, no ammo is
     * needed or used. The result is settled in a task that runs after reloadSpeed seconds.
     */
    public void startReload(Player p, ItemStack item, GunType gun, PlayerState state) {
        // Trigger GunReloadEvent
        GunReloadEvent reloadEvent = new GunReloadEvent(p, gun, item);
        Bukkit.getPluginManager().callEvent(reloadEvent);
        if (reloadEvent.isCancelled()) return;

        // Check compatible ammo in inventory
        org.bukkit.Material ammoMat;
        try {
            // The name is upper-cased so config names in any case match. Any failure, including a
            // null name, falls back to PAPER.
            ammoMat = org.bukkit.Material.valueOf(gun.getAmmoItem().toUpperCase());
        } catch (Exception e) {
            ammoMat = org.bukkit.Material.PAPER;
        }

        ItemStack ammoToConsume = null;
        String modifierToLoad = null;
        // Scans the inventory in slot order and stops at the first matching stack. Its modifier is
        // remembered so the completion step can prefer the same kind.
        for (ItemStack invItem : p.getInventory().getContents()) {
            if (invItem != null && invItem.getType() == ammoMat && invItem.hasItemMeta()) {
                org.bukkit.persistence.PersistentDataContainer pdc = invItem.getItemMeta().getPersistentDataContainer();
                if (pdc.has(plugin.ammoTypeKey, PersistentDataType.STRING)) {
                    String ammoType = pdc.get(plugin.ammoTypeKey, PersistentDataType.STRING);
                    if (gun.getAmmoType().equalsIgnoreCase(ammoType)) {
                        ammoToConsume = invItem;
                        modifierToLoad = pdc.get(plugin.ammoModifierKey, PersistentDataType.STRING);
                        break;
                    }
                }
            }
        }

        // Creative status and the config flag are read once here and reused when the reload
        // completes, even if the game mode changes in between.
        boolean isCreative = p.getGameMode() == org.bukkit.GameMode.CREATIVE;
        boolean infCreative = plugin.getConfig().getBoolean("settings.infiniteAmmoInCreative", true);

        // Without ammo and without the creative exemption, the reload never starts and the
        // reloading flag stays off.
        if (ammoToConsume == null && (!isCreative || !infCreative)) {
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(
                    ChatColor.RED + "You don't have any remaining " + gun.getAmmoType() + "."));
            return;
        }

        // Load everything in final for anonymous runnable
        final String modifierToLoadFinal = modifierToLoad;

        // Set reloading state
        state.setReloading(true);
        // The token is captured after the flag is set. The task completes only if the state is
        // still reloading with the same token, so clearing the flag, as the swap, drop and damage
        // handlers do, cancels the reload.
        final int reloadToken = state.getReloadToken();

        // Turn off ADS if reloading
        if (state.isAds()) {
            // Aiming ends through toggleAds, which fires GunADSEndEvent. If a listener cancels
            // that event, aiming stays on during the reload.
            toggleAds(p, gun, state);
        }

        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(
                ChatColor.YELLOW + "Reloading..."));

        // Play reload sound
        try {
            org.bukkit.Sound reloadSound = org.bukkit.Sound.valueOf(gun.getReloadSound());
            p.getWorld().playSound(p.getLocation(), reloadSound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {}

        // Reload task
        new org.bukkit.scheduler.BukkitRunnable() {
            // Runs once after reloadSpeed × 20 ticks, so 2.5 seconds gives 50 ticks.
            @Override
            public void run() {
                // Check if reload was interrupted (e.g. switch weapon, dropped item, damaged)
                if (!state.isReloading() || state.getReloadToken() != reloadToken) return;

                // The flag is cleared first, so even a failed completion below leaves the player
                // able to shoot and reload again.
                state.setReloading(false);

                // Consume ammo (ensure our match matches)
                org.bukkit.Material finalAmmoMat;
                try {
                    finalAmmoMat = org.bukkit.Material.valueOf(gun.getAmmoItem().toUpperCase());
                } catch (Exception e) {
                    finalAmmoMat = org.bukkit.Material.PAPER;
                }

                ItemStack consumedItem = null;
                for (ItemStack invItem : p.getInventory().getContents()) {
                    if (invItem != null && invItem.getType() == finalAmmoMat && invItem.hasItemMeta()) {
                        org.bukkit.persistence.PersistentDataContainer pdc = invItem.getItemMeta().getPersistentDataContainer();
                        if (pdc.has(plugin.ammoTypeKey, PersistentDataType.STRING)) {
                            String ammoType = pdc.get(plugin.ammoTypeKey, PersistentDataType.STRING);
                            if (gun.getAmmoType().equalsIgnoreCase(ammoType)) {
                                // Match modifier
                                String m = pdc.get(plugin.ammoModifierKey, PersistentDataType.STRING);
                                // The first choice is a stack with the same modifier found at the
                                // start, with null matching null for plain ammo, so the magazine
                                // loads the kind of ammo the reload began with.
                                if ((modifierToLoadFinal == null && m == null) || (modifierToLoadFinal != null && modifierToLoadFinal.equals(m))) {
                                    consumedItem = invItem;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Fallback: lookup any matching ammo if exact modifier item was removed
                if (consumedItem == null) {
                    // If that exact ammo is gone, any stack of the right type is used and its own
                    // modifier is loaded instead.
                    for (ItemStack invItem : p.getInventory().getContents()) {
                        if (invItem != null && invItem.getType() == finalAmmoMat && invItem.hasItemMeta()) {
                            org.bukkit.persistence.PersistentDataContainer pdc = invItem.getItemMeta().getPersistentDataContainer();
                            if (pdc.has(plugin.ammoTypeKey, PersistentDataType.STRING)) {
                                String ammoType = pdc.get(plugin.ammoTypeKey, PersistentDataType.STRING);
                                if (gun.getAmmoType().equalsIgnoreCase(ammoType)) {
                                    consumedItem = invItem;
                                    break;
                                }
                            }
                        }
                    }
                }

                // A failure here only shows a message: the gun keeps its old round count and no
                // ammo is taken.
                if (consumedItem == null && (!isCreative || !infCreative)) {
                    p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(
                            ChatColor.RED + "Reload failed: Ammo missing."));
                    return;
                }

                String finalModifier = null;
                if (consumedItem != null) {
                    org.bukkit.persistence.PersistentDataContainer cpdc = consumedItem.getItemMeta().getPersistentDataContainer();
                    finalModifier = cpdc.get(plugin.ammoModifierKey, PersistentDataType.STRING);
                    // One item from the stack is used per reload. The magazine is set to its full
                    // size however many rounds were left, and leftover rounds are not returned. In
                    // creative with infinite ammo the stack is left untouched.
                    if (!isCreative || !infCreative) {
                        consumedItem.setAmount(consumedItem.getAmount() - 1);
                    }
                }

                // Refill gun: the held one, since a sneak-drop hands over the dropped copy of it
                ItemStack held = p.getInventory().getItemInMainHand();
                // isSimilar ignores stack size. When the held item is not similar, the stack
                // passed to startReload is updated instead.
                ItemStack gunItem = item.isSimilar(held) ? held : item;
                ItemMeta gunMeta = gunItem.getItemMeta();
                gunMeta.getPersistentDataContainer().set(plugin.ammoKey, PersistentDataType.INTEGER, gun.getMagSize());

                // The loaded ammo's modifier replaces the gun's, and plain ammo removes it, so the
                // gun's modifier always matches the last magazine loaded.
                if (finalModifier != null) {
                    gunMeta.getPersistentDataContainer().set(plugin.gunModifierKey, PersistentDataType.STRING, finalModifier);
                } else {
                    gunMeta.getPersistentDataContainer().remove(plugin.gunModifierKey);
                }
                gunItem.setItemMeta(gunMeta);

                String modDisplay = "";
                if (finalModifier != null) {
                    if (finalModifier.equalsIgnoreCase("FLAMING")) {
                        modDisplay = " (Incendiary)";
                    } else if (finalModifier.equalsIgnoreCase("ARMOR_PIERCING")) {
                        modDisplay = " (Armor Piercing)";
                    } else if (finalModifier.equalsIgnoreCase("SHOCK")) {
                        modDisplay = " (Shock)";
                    } else if (finalModifier.equalsIgnoreCase("GLOWING")) {
                        modDisplay = " (Glowing)";
                    } else if (finalModifier.equalsIgnoreCase("PHASE")) {
                        modDisplay = " (Phase)";
                    }
                }

                p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(
                        ChatColor.GREEN + "Reloaded!" + modDisplay));
            }
        }.runTaskLater(plugin, (long) (gun.getReloadSpeed() * 20.0));
    }

    /**
     * Changing the held slot cancels a reload by clearing the flag that the scheduled task checks,
     * and it always ends aiming. onItemHeld handles the same event to sync the gun model.
     */
    @EventHandler
    public void onSwap(PlayerItemHeldEvent event) {
        Player p = event.getPlayer();
        PlayerState state = plugin.getPlayerState(p);
        if (state.isReloading()) {
            state.setReloading(false);
            p.sendMessage(ChatColor.RED + "Reload cancelled.");
        }
        turnOffAds(p, state);
    }

    /**
     * Handles three cases in order. It blocks dropping the scope pumpkin, turns a sneak-drop of a
     * gun into a reload request, and for any other drop cancels a reload and ends aiming.
     */
    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        Player p = event.getPlayer();
        ItemStack item = event.getItemDrop().getItemStack();

        // 0. Special check: If player is trying to drop their sniper scope carved pumpkin overlay, cancel it
        if (item != null && item.getType() == Material.CARVED_PUMPKIN 
                && item.hasItemMeta() 
                && item.getItemMeta().hasDisplayName() 
                && item.getItemMeta().getDisplayName().contains("Sniper Scope")) {
            // The name is matched with contains, so the color codes set in toggleAds do not stop
            // the match.
            event.setCancelled(true);
            return;
        }

        // 1. Sneak Drop to Reload
        if (item != null && item.hasItemMeta()) {
            org.bukkit.persistence.PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
            if (pdc.has(plugin.gunIdKey, PersistentDataType.STRING)) {
                // Trigger if player is sneaking
                if (p.isSneaking()) {
                    // While sneaking, the drop of any tagged gun is cancelled, even when no reload
                    // starts, so the gun is never dropped this way.
                    event.setCancelled(true);
                    String gunId = pdc.get(plugin.gunIdKey, PersistentDataType.STRING);
                    GunType gun = plugin.getGun(gunId);
                    if (gun != null) {
                        PlayerState state = plugin.getPlayerState(p);
                        if (!state.isReloading()) {
                            int currentAmmo = pdc.getOrDefault(plugin.ammoKey, PersistentDataType.INTEGER, 0);
                            // The reload is refused when the magazine is full or, with
                            // allowPartialReload off, when any rounds are left. A missing ammo tag
                            // counts as 0.
                            if (currentAmmo >= gun.getMagSize()) {
                                p.sendMessage(ChatColor.YELLOW + "Your magazine is already full!");
                                return;
                            }
                            if (currentAmmo > 0 && !plugin.getConfig().getBoolean("settings.allowPartialReload", true)) {
                                p.sendMessage(ChatColor.RED + "Partial reloads are disabled! You must empty your magazine to reload.");
                                return;
                            }
                            // The stack passed here is the dropped copy; the reload task writes to
                            // the held gun when the two are similar.
                            startReload(p, item, gun, state);
                        }
                    }
                    // A sneak-drop of a gun never reaches the cancel logic below, even if the gun
                    // id is unknown or a reload is already running.
                    return;
                }
            }
        }

        // 2. Standard drop cancels reload
        PlayerState state = plugin.getPlayerState(p);
        if (state.isReloading()) {
            state.setReloading(false);
            p.sendMessage(ChatColor.RED + "Reload cancelled.");
        }
        // A normal drop of any item, including a gun dropped without sneaking, cancels a reload
        // and ends aiming.
        turnOffAds(p, state);
    }

    @EventHandler
    public void onInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player p = (Player) event.getWhoClicked();
        // While the player is scoped with a saved helmet, clicks that touch armor slots or any
        // carved pumpkin are cancelled, which keeps the overlay in place until turnOffAds restores
        // the helmet. Other slots stay usable.
        PlayerState state = plugin.getPlayerState(p);

        // If player is aiming down sights and has a saved helmet that was replaced by the carved pumpkin overlay
        if (state.isAds() && state.hasSavedHelmet()) {
            // Block any click involving the helmet slot (HELMET slot type in armor section, or the physical Head slot in index 39/Raw Slot 5)
            if (event.getSlotType() == org.bukkit.event.inventory.InventoryType.SlotType.ARMOR 
                    || event.getSlot() == 39 
                    || event.getRawSlot() == 5 
                    || (event.getCurrentItem() != null && event.getCurrentItem().getType() == Material.CARVED_PUMPKIN)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        Player p = event.getPlayer();
        // Quitting runs the same cleanup as leaving aim: the helmet is restored, walk speed is
        // reset and Slowness is removed.
        PlayerState state = plugin.getPlayerState(p);
        
        // Turn off ADS effects if player logs out while holding down sights
        turnOffAds(p, state);
    }

    @EventHandler
    public void onPlayerDeath(org.bukkit.event.entity.PlayerDeathEvent event) {
        Player p = event.getEntity();
        // turnOffAds does nothing here if the player was neither aiming nor holding a saved
        // helmet.
        PlayerState state = plugin.getPlayerState(p);

        // Dying ends aiming and restores a helmet the sniper scope replaced
        turnOffAds(p, state);
    }

    @EventHandler
    public void onPlayerDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player) {
            Player p = (Player) event.getEntity();
            // Any damage to a player, from any cause, interrupts a reload while
            // reloadInterruptOnDamage is on, which is the default. Aiming is not affected.
            if (plugin.getConfig().getBoolean("settings.reloadInterruptOnDamage", true)) {
                PlayerState state = plugin.getPlayerState(p);
                if (state.isReloading()) {
                    state.setReloading(false);
                    p.sendMessage(ChatColor.RED + "Reload interrupted by damage!");
                }
            }
        }
    }

    /**
     * LOWEST priority runs this before listeners at higher priorities, so they see the damage with
     * the blocking reduction already removed. The tag is set by an armor piercing hit in
     * fireWeapon just before target.damage, and the first such event removes it.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.LOWEST)
    public void onEntityDamageByEntity(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        // Armor Piercing damage bypass: Force actual health loss by overriding blocking damage modifiers
        if (event.getEntity().hasMetadata("ap_bullet")) {
            // Clean up metadata
            event.getEntity().removeMetadata("ap_bullet", plugin);

            // If Player is blocking, lower the shield & set cooldown
            if (event.getEntity() instanceof Player) {
                Player targetPlayer = (Player) event.getEntity();
                if (targetPlayer.isBlocking()) {
                    try {
                        targetPlayer.clearActiveItem();
                        targetPlayer.setCooldown(Material.SHIELD, 40); // 2 second cooldown
                    } catch (Exception ignored) {}
                }
            }

            // Remove the blocking damage reduction if the modifier applies
            try {
                org.bukkit.event.entity.EntityDamageEvent.DamageModifier blockingMod = org.bukkit.event.entity.EntityDamageEvent.DamageModifier.BLOCKING;
                if (event.isApplicable(blockingMod)) {
                    // Setting the BLOCKING modifier to 0 removes the shield's reduction from the
                    // final damage.
                    event.setDamage(blockingMod, 0.0);
                }
            } catch (Throwable ignored) {
                // Modifier not supported, damage is left unchanged
            }
        }
    }

    /**
     * Blocks renaming an item in an anvil to a gun's name or ammo type unless the first input
     * already carries an ammo type or gun id tag. Names are compared without colors and ignoring
     * case after & codes in the configured names are translated, so a gun ammo type of &6Rifle
     * Ammo matches a result named rifle ammo.
     */
    @EventHandler
    public void onPrepareAnvil(org.bukkit.event.inventory.PrepareAnvilEvent event) {
        ItemStack result = event.getResult();
        if (result == null || !result.hasItemMeta() || !result.getItemMeta().hasDisplayName()) return;

        String resultName = org.bukkit.ChatColor.stripColor(result.getItemMeta().getDisplayName()).trim();
        
        // Look up if it matches any loaded gun's ammo type or item name
        for (GunType gun : plugin.getLoadedGuns().values()) {
            // Recomputed for each loaded gun on every anvil update. The first gun whose names
            // match decides, and a result that matches no gun is left alone.
            String ammoTypeClean = org.bukkit.ChatColor.stripColor(org.bukkit.ChatColor.translateAlternateColorCodes('&', gun.getAmmoType())).trim();
            String gunNameClean = org.bukkit.ChatColor.stripColor(org.bukkit.ChatColor.translateAlternateColorCodes('&', gun.getItemName())).trim();
            
            if (resultName.equalsIgnoreCase(ammoTypeClean) || resultName.equalsIgnoreCase(gunNameClean)) {
                // Check if first input slot contains our genuine ammo or gun item
                ItemStack first = event.getInventory().getItem(0);
                // Only the first input slot is checked for the tags.
                boolean isRealAmmo = first != null && first.hasItemMeta() && first.getItemMeta().getPersistentDataContainer().has(plugin.ammoTypeKey, org.bukkit.persistence.PersistentDataType.STRING);
                boolean isRealGun = first != null && first.hasItemMeta() && first.getItemMeta().getPersistentDataContainer().has(plugin.gunIdKey, org.bukkit.persistence.PersistentDataType.STRING);
                
                if (!isRealAmmo && !isRealGun) {
                    // Block the mimic anvil combination result
                    event.setResult(null);
                    return;
                }
            }
        }
    }

    /**
     * Any material whose name contains GLASS counts, including panes and stained or tinted
     * variants. Null and air are never windows.
     */
    public static boolean isWindowBlock(org.bukkit.block.Block block) {
        if (block == null) return false;
        org.bukkit.Material mat = block.getType();
        if (mat == org.bukkit.Material.AIR) return false;
        String name = mat.name();
        return name.contains("GLASS");
    }

    /**
     * Plays the glass sound and crack particles at the block centre, then breaks the block
     * naturally, so it drops whatever vanilla rules give. If the block is still there afterwards,
     * it is set to air. Failures of the sound or particle are ignored.
     */
    public static void breakWindow(org.bukkit.block.Block block) {
        if (block == null || block.getType() == org.bukkit.Material.AIR) return;
        org.bukkit.World world = block.getWorld();
        org.bukkit.Location loc = block.getLocation().add(0.5, 0.5, 0.5);
        try {
            world.playSound(loc, org.bukkit.Sound.BLOCK_GLASS_BREAK, 1.0f, 1.0f);
        } catch (Exception ignored) {}
        try {
            world.spawnParticle(org.bukkit.Particle.BLOCK_CRACK, loc, 20, 0.25, 0.25, 0.25, block.getBlockData());
        } catch (Exception ignored) {}
        block.breakNaturally();
        if (block.getType() != org.bukkit.Material.AIR) {
            block.setType(org.bukkit.Material.AIR);
        }
    }

    /**
     * Scans every block in the bounding cube and breaks glass whose centre lies within the radius.
     * For example, centre x 10.3 with radius 5 scans x from 5 to 16. A null plugin skips the
     * region check; otherwise each block is checked against the source player, who may be null.
     */
    public static void breakWindowsInRadius(Player sourcePlayer, org.bukkit.Location center, double radius, JalneNia plugin) {
        if (center == null || center.getWorld() == null) return;
        int minX = (int) Math.floor(center.getX() - radius);
        int maxX = (int) Math.ceil(center.getX() + radius);
        int minY = (int) Math.floor(center.getY() - radius);
        int maxY = (int) Math.ceil(center.getY() + radius);
        int minZ = (int) Math.floor(center.getZ() - radius);
        int maxZ = (int) Math.ceil(center.getZ() + radius);
        org.bukkit.World world = center.getWorld();
        double rSq = radius * radius;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    org.bukkit.block.Block block = world.getBlockAt(x, y, z);
                    if (isWindowBlock(block)) {
                        double distSq = block.getLocation().add(0.5, 0.5, 0.5).distanceSquared(center);
                        if (distSq <= rSq) {
                            if (plugin == null || plugin.getRegionSupport().canShootOrDamage(sourcePlayer, block.getLocation())) {
                                breakWindow(block);
                            }
                        }
                    }
                }
            }
        }
    }

    // --- Custom Item Consumables (Medkit & Adrenaline) ---
    private void useMedkit(Player p, ItemStack item) {
        // The medkit is refused only when health is full and there is no Slowness, Poison, Wither
        // or fire. Blindness or Nausea alone do not allow its use, although a use clears them too.
        if (p.getHealth() >= p.getMaxHealth() && !p.hasPotionEffect(org.bukkit.potion.PotionEffectType.SLOW) 
                && !p.hasPotionEffect(org.bukkit.potion.PotionEffectType.POISON)
                && !p.hasPotionEffect(org.bukkit.potion.PotionEffectType.WITHER)
                && p.getFireTicks() <= 0) {
            p.sendMessage(ChatColor.YELLOW + "You are already at full health and have no negative status conditions!");
            return;
        }

        // One item is used before healing. Ten health points are added up to the maximum, so 15 of
        // 20 becomes 20, not 25.
        item.setAmount(item.getAmount() - 1);
        
        double newHealth = Math.min(p.getMaxHealth(), p.getHealth() + 10.0);
        p.setHealth(newHealth);
        
        // Heal negative effects
        p.removePotionEffect(org.bukkit.potion.PotionEffectType.SLOW);
        p.removePotionEffect(org.bukkit.potion.PotionEffectType.POISON);
        p.removePotionEffect(org.bukkit.potion.PotionEffectType.WITHER);
        p.removePotionEffect(org.bukkit.potion.PotionEffectType.BLINDNESS);
        p.removePotionEffect(org.bukkit.potion.PotionEffectType.CONFUSION);
        p.setFireTicks(0);
        
        try {
            p.getWorld().playSound(p.getLocation(), org.bukkit.Sound.ITEM_ARMOR_EQUIP_GENERIC, 1.0f, 1.2f);
            p.getWorld().playSound(p.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_BURP, 0.8f, 1.1f);
            p.getWorld().spawnParticle(org.bukkit.Particle.HEART, p.getLocation().add(0, 1.2, 0), 12, 0.4, 0.5, 0.4, 0.1);
        } catch (Exception ignored) {}
        
        p.sendMessage(ChatColor.GREEN + "✚ Used Tactical Medkit! Restored health & cleansed negative effects.");
    }

    private void useAdrenaline(Player p, ItemStack item) {
        // Adrenaline has no precondition and is always used. Healing is 4 points capped at maximum
        // health, so 18 of 20 becomes 20.
        item.setAmount(item.getAmount() - 1);
        
        double newHealth = Math.min(p.getMaxHealth(), p.getHealth() + 4.0);
        p.setHealth(newHealth);
        
        // Give Speed II and Resistance I for 15 seconds, Regeneration I for 5 seconds
        p.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SPEED, 300, 1));
        // 300 ticks is 15 seconds and 100 ticks is 5; amplifier 1 is Speed II and 0 is level I.
        p.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.DAMAGE_RESISTANCE, 300, 0));
        p.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.REGENERATION, 100, 0));
        
        try {
            p.getWorld().playSound(p.getLocation(), org.bukkit.Sound.ENTITY_ITEM_BREAK, 0.8f, 1.8f);
            p.getWorld().playSound(p.getLocation(), org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.4f);
            p.getWorld().spawnParticle(org.bukkit.Particle.VILLAGER_HAPPY, p.getLocation().add(0, 1.2, 0), 15, 0.4, 0.5, 0.4, 0.1);
        } catch (Exception ignored) {}
        
        p.sendMessage(ChatColor.LIGHT_PURPLE + "⚡ Injected Adrenaline Syringe! Speed II & Resistance active for 15s.");
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player p = event.getPlayer();
        // The item is read from the new slot index, since the held slot has not changed yet when
        // this event fires.
        ItemStack item = p.getInventory().getItem(event.getNewSlot());
        if (item != null && item.hasItemMeta()) {
            org.bukkit.persistence.PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
            if (pdc.has(plugin.gunIdKey, PersistentDataType.STRING)) {
                String gunId = pdc.get(plugin.gunIdKey, PersistentDataType.STRING);
                GunType gun = plugin.getGun(gunId);
                if (gun != null) {
                    syncGunVisuals(item, gun);
                }
            }
        }
    }

    /**
     * Updates the model data on the item's meta and writes the meta back. The gun definition's
     * value wins; when it has none, three spellings of the config key under guns.<id> are tried.
     * Both values, even when still null, go to applyCustomModel. Called on every left or right
     * click with a gun and on every change to a gun slot.
     */
    private void syncGunVisuals(ItemStack item, GunType gun) {
        if (item == null || !item.hasItemMeta() || gun == null) return;
        
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();

        // Apply custom model data & custom item model, falling back to config values
        Integer cmd = gun.getCustomModelData();
        if (cmd == null) {
            cmd = plugin.getCustomModelDataFromConfig(
                "guns." + gun.getId() + ".customModelData",
                "guns." + gun.getId() + ".custom_model_data",
                "guns." + gun.getId() + ".customModel"
            );
        }

        String model = gun.getItemModel();
        if (model == null) {
            model = plugin.getItemModelFromConfig(
                "guns." + gun.getId() + ".itemModel",
                "guns." + gun.getId() + ".item_model",
                "guns." + gun.getId() + ".custom_item_model"
            );
        }

        plugin.applyCustomModel(meta, cmd, model);
        
        item.setItemMeta(meta);
    }
}
