/*
 * Turns a tagged furnace into a mountable anti-aircraft gun that fires homing arrows. Placing the
 * tagged item copies its tag onto the furnace. Right-clicking seats the player on an invisible,
 * frozen pig tied to that block by metadata. Each arm swing while seated launches an arrow, and a
 * per-tick task steers it toward the player nearest the aim line. The arrow explodes through
 * triggerMissileExplosion either when it hits or when the task ends it, and breaking or
 * sneak-clicking the block removes the seat and drops the gun item again.
 */
package com.jalnenia;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.scheduler.BukkitRunnable;

public class AAGunMechanics implements Listener {
    private final JalneNia plugin;
    /**
     * Last accepted shot time in epoch milliseconds, keyed by player id; it is read with a default
     * of 0, so a player's first shot always passes the 800 ms check.
     */
    private final java.util.Map<java.util.UUID, Long> aaGunCooldowns = new java.util.HashMap<>();

    public AAGunMechanics(JalneNia plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks if the given block is a deployed Anti-Aircraft Gun item (Stored as a tagged furnace).
     */
    private boolean isAAGunBlock(Block block) {
        // A gun is a furnace whose tile state carries plugin.aaGunKey as a string; only the key's
        // presence is tested, not its value.
        if (block == null || block.getType() != Material.FURNACE)
            return false;
        org.bukkit.block.BlockState state = block.getState();
        if (state instanceof org.bukkit.block.TileState) {
            org.bukkit.block.TileState tileState = (org.bukkit.block.TileState) state;
            return tileState.getPersistentDataContainer().has(plugin.aaGunKey, org.bukkit.persistence.PersistentDataType.STRING);
        }
        return false;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(org.bukkit.event.block.BlockPlaceEvent event) {
        org.bukkit.inventory.ItemStack item = event.getItemInHand();
        if (item == null || !item.hasItemMeta())
            return;
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta.getPersistentDataContainer().has(plugin.aaGunKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            Block block = event.getBlockPlaced();
            if (block.getState() instanceof org.bukkit.block.TileState) {
                org.bukkit.block.TileState tileState = (org.bukkit.block.TileState) block.getState();
                // Copies the item's tag into the placed furnace's own data container, which is
                // what isAAGunBlock looks for later; update() writes the changed snapshot back to
                // the block, and without it the tag would stay only on the snapshot.
                tileState.getPersistentDataContainer().set(plugin.aaGunKey, org.bukkit.persistence.PersistentDataType.STRING, "true");
                tileState.update();
            }
            event.getPlayer().sendMessage("§6[AA Gun] §eAnti-Aircraft Gun deployed! Right-click to mount.");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(org.bukkit.event.block.BlockBreakEvent event) {
        Block block = event.getBlock();
        if (isAAGunBlock(block)) {
            // The break is cancelled and the block cleared by hand, so the plain furnace drop does
            // not happen and only the gun item below is dropped.
            event.setCancelled(true);
            block.setType(Material.AIR);
            // Clean up mount if it is currently spawned and tethered to this block
            for (org.bukkit.entity.Entity entity : block.getWorld().getNearbyEntities(block.getLocation()
                    .add(0.5, 0.5, 0.5), 2.0, 2.0, 2.0)) {
                // Searches a 2-block half-size box around the block centre, wider than the 1.5
                // used when seating, and removes every tagged pig found there.
                if (entity instanceof org.bukkit.entity.Pig && entity.hasMetadata("aa_gun_mount")) {
                    entity.remove();
                }
            }
            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), plugin.createAAGunItem());
            event.getPlayer().sendMessage("§6[AA Gun] §eAnti-Aircraft Gun dismantled.");
        }
    }

    @EventHandler
    public void onPlayerInteract(org.bukkit.event.player.PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null)
            return;
        if (!isAAGunBlock(block))
            return;
        Player player = event.getPlayer();
        // Sneak-click with empty main hand: dismantle gun
        if (player.isSneaking() && event.getHand() == org.bukkit.inventory.EquipmentSlot.HAND
                && player.getInventory().getItemInMainHand().getType() == Material.AIR) {
            event.setCancelled(true);
            // Instead of breaking directly, a synthetic BlockBreakEvent is fired, so onBlockBreak
            // here and any other break listener handle dismantling as for a real break; the
            // main-hand check keeps the off-hand copy of the interact event from doing it twice.
            org.bukkit.event.block.BlockBreakEvent breakEvent = new org.bukkit.event.block.BlockBreakEvent(block,
                    player);
            org.bukkit.Bukkit.getPluginManager().callEvent(breakEvent);
            return;
        }
        // Left-clicks on the gun leave the event uncancelled, so normal block breaking still
        // starts.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;
        event.setCancelled(true);
        if (player.getVehicle() != null) {
            player.sendMessage("§cYou are already riding a vehicle.");
            return;
        }
        // Find existing mount entity, or spawn a new one
        org.bukkit.entity.Pig mount = null;
        // Reuses a tagged pig within 1.5 blocks of the block centre, so repeated clicks do not
        // stack seats.
        for (org.bukkit.entity.Entity entity : block.getWorld().getNearbyEntities(block.getLocation().add(0.5, 0.5,
                0.5), 1.5, 1.5, 1.5)) {
            if (entity instanceof org.bukkit.entity.Pig && entity.hasMetadata("aa_gun_mount")) {
                mount = (org.bukkit.entity.Pig) entity;
                break;
            }
        }
        if (mount == null || !mount.isValid()) {
            // The seat is centred on the block, raised 0.05, and turned to the furnace's facing
            // when the block data is directional, so the rider starts out looking along the gun.
            Location spawnLoc = block.getLocation().add(0.5, 0.05, 0.5);
            if (block.getBlockData() instanceof org.bukkit.block.data.Directional) {
                org.bukkit.block.data.Directional dir = (org.bukkit.block.data.Directional) block.getBlockData();
                spawnLoc.setDirection(dir.getFacing().getDirection());
            }
            // The flags below make the seat an invisible, motionless prop: no AI, gravity,
            // collision, damage, sound or far-away despawn.
            mount = block.getWorld().spawn(spawnLoc, org.bukkit.entity.Pig.class);
            mount.setInvisible(true);
            mount.setInvulnerable(true);
            mount.setAI(false);
            mount.setSilent(true);
            mount.setGravity(false);
            mount.setCollidable(false);
            mount.setRemoveWhenFarAway(false);
            // The metadata below is lost on a restart, so the seat is not saved with its chunk either;
            // a new one is spawned on the next mount.
            mount.setPersistent(false);
            // Stores the block's own location; onVehicleExit reads it to put the seat back, and
            // every handler here recognises seats by this key.
            mount.setMetadata("aa_gun_mount", new org.bukkit.metadata.FixedMetadataValue(plugin, block.getLocation()));
        }
        mount.addPassenger(player);
        player.sendMessage("§6[AA Gun] §eOperating AA Gun! §fLeft-click§e to fire tracking missiles.");
    }

    @EventHandler
    public void onPlayerInteractEntity(org.bukkit.event.player.PlayerInteractEntityEvent event) {
        org.bukkit.entity.Entity entity = event.getRightClicked();
        if (!(entity instanceof org.bukkit.entity.Pig) || !entity.hasMetadata("aa_gun_mount"))
            return;
        // Right-clicking a seat mounts it directly; a player who is already riding gets nothing,
        // but the event stays cancelled.
        event.setCancelled(true);
        Player player = event.getPlayer();
        if (player.getVehicle() == null) {
            entity.addPassenger(player);
            player.sendMessage("§6[AA Gun] §eOperating AA Gun! §fLeft-click§e to fire tracking missiles.");
        }
    }

    @EventHandler
    public void onPlayerAnimation(org.bukkit.event.player.PlayerAnimationEvent event) {
        Player player = event.getPlayer();
        org.bukkit.entity.Entity vehicle = player.getVehicle();
        // Arm swings are the fire signal, and they only count while the player's vehicle is a gun
        // seat.
        if (!(vehicle instanceof org.bukkit.entity.Pig) || !vehicle.hasMetadata("aa_gun_mount"))
            return;
        java.util.UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long lastShot = aaGunCooldowns.getOrDefault(uuid, 0L);
        // Shots closer than 800 ms are dropped silently: after a shot at 10 000 ms, a swing at 10
        // 500 is ignored and one at 10 800 fires.
        if (now - lastShot < 800)
            return;
        aaGunCooldowns.put(uuid, now);
        Location eyeLoc = player.getEyeLocation();
        org.bukkit.util.Vector lookDir = player.getLocation().getDirection().normalize();
        // The arrow starts 1.5 blocks ahead of the eyes along the aim, so it does not begin inside
        // the gunner or the seat.
        Location spawnLoc = eyeLoc.clone().add(lookDir.clone().multiply(1.5));
        Arrow arrow = player.getWorld().spawn(spawnLoc, Arrow.class);
        arrow.setShooter(player);
        // With gravity off, the arrow flies straight unless the homing task steers it.
        arrow.setGravity(false);
        // This tag is how onProjectileHit tells missiles from ordinary arrows.
        arrow.setMetadata("aa_missile", new org.bukkit.metadata.FixedMetadataValue(plugin, true));
        // multiply changes lookDir itself, so from here on it has length 1.6; the angle test below
        // ignores length, so the target choice is unaffected.
        arrow.setVelocity(lookDir.multiply(1.6));
        // Pick the target closest to the aim direction
        Player lockedTarget = null;
        double bestAngle = Double.MAX_VALUE;
        for (Player target : player.getWorld().getPlayers()) {
            if (target.equals(player) || target.getGameMode() == org.bukkit.GameMode.SPECTATOR || target.getGameMode() == org.bukkit.GameMode.CREATIVE || target.isDead())
                continue;
            // Range is measured from the gunner's eyes to the target's feet, while the angle below
            // is taken to the target's eyes.
            double dist = eyeLoc.distance(target.getLocation());
            if (dist > 80.0)
                continue; // Max distance of 80 blocks for AA lock-on
            org.bukkit.util.Vector toTarget = target.getEyeLocation().toVector().subtract(eyeLoc.toVector());
            double angle = lookDir.angle(toTarget);
            if (angle < bestAngle) {
                bestAngle = angle;
                lockedTarget = target;
            }
        }
        player.getWorld().playSound(player.getLocation(), org.bukkit.Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.5f, 0.8f);
        player.getWorld().playSound(player.getLocation(), org.bukkit.Sound.ENTITY_GHAST_SHOOT, 1.5f, 0.5f);
        // 0.52 radians is about 30 degrees: a target 10 blocks ahead and 5 to the side sits at
        // atan(0.5) ≈ 0.46 and is locked, while one 6 to the side (≈ 0.54) is not, and the missile
        // then just flies straight.
        final Player finalTarget = (lockedTarget != null && bestAngle < 0.52) ? lockedTarget : null; // Lock-on tolerance
        // Notify gunner
        if (finalTarget != null) {
            player.sendMessage("§c§l[AA Gun] TARGET LOCKED: §e" + finalTarget.getName() + "!");
            player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
        }
        // Spawn homing task
        new BukkitRunnable() {
            // Counts task runs; at one run per tick, the missile lives at most 80 ticks.
            int ticks = 0;

            @Override
            public void run() {
                ticks++;
                // After a hit, onProjectileHit has already exploded and removed the arrow, so
                // isValid is false and the task stops without a second blast; only an arrow still
                // alive at timeout or resting on the ground is exploded here.
                if (!arrow.isValid() || arrow.isDead() || arrow.isOnGround() || ticks > 80) {
                    if (arrow.isValid()) {
                        triggerMissileExplosion(arrow);
                    }
                    this.cancel();
                    return;
                }
                // If the target logs out or dies, the missile keeps its last velocity and only
                // leaves a trail.
                if (finalTarget != null && finalTarget.isOnline() && !finalTarget.isDead()) {
                    Location targetLoc = finalTarget.getEyeLocation().subtract(0, 0.4, 0); // Guide toward center mass
                    org.bukkit.util.Vector toTarget = targetLoc.toVector().subtract(arrow.getLocation().toVector());
                    // Within 0.1 block the direction vector is too short to normalize usefully, so
                    // steering is skipped for that tick.
                    if (toTarget.length() > 0.1) {
                        toTarget.normalize();
                        org.bukkit.util.Vector velocity = arrow.getVelocity();
                        double speed = velocity.length();
                        // Speed carries over from tick to tick; only an arrow slowed below 0.5 is
                        // reset to the launch speed.
                        if (speed < 0.5)
                            speed = 1.6; // Floor speed
                        // Smoothly merge velocity toward target vector (steering inertia sweep)
                        org.bukkit.util.Vector newVel = velocity.normalize().add(toTarget.multiply(0.24));
                        // For a target at right angles, adding 0.24 of the unit direction turns
                        // the arrow by atan(0.24), about 13.5 degrees per tick; the length is then
                        // restored to the previous speed.
                        newVel.normalize().multiply(speed);
                        arrow.setVelocity(newVel);
                    }
                }
                // Particles
                arrow.getWorld().spawnParticle(org.bukkit.Particle.FLAME, arrow.getLocation(), 2, 0.05, 0.05, 0.05, 0.01);
                arrow.getWorld().spawnParticle(org.bukkit.Particle.SMOKE_NORMAL, arrow.getLocation(), 4, 0.1, 0.1, 0.1, 0.02);
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onProjectileHit(org.bukkit.event.entity.ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Arrow))
            return;
        Arrow arrow = (Arrow) event.getEntity();
        // Ordinary arrows are left to the game; only tagged missiles explode.
        if (!arrow.hasMetadata("aa_missile"))
            return;
        triggerMissileExplosion(arrow);
    }

    private void triggerMissileExplosion(Arrow arrow) {
        Location loc = arrow.getLocation();
        org.bukkit.entity.Entity shooter = (org.bukkit.entity.Entity) arrow.getShooter();
        // The shooter is the gunner set at launch; pShooter is null when it is not a player.
        Player pShooter = (shooter instanceof Player) ? (Player) shooter : null;
        // Break windows & glass
        GunMechanics.breakWindowsInRadius(pShooter, loc, 5.0, plugin);
        // With this setting on, the game's power-3 explosion (no fire, breaks blocks, credited to
        // the shooter) deals the damage itself, so the manual damage below is skipped; the setting
        // is off by default.
        boolean breakBlocks = plugin.getConfig().getBoolean("settings.explosionsBreakBlocks", false);
        if (breakBlocks) {
            loc.getWorld().createExplosion(loc, 3.0f, false, true, shooter);
        } else {
            loc.getWorld().spawnParticle(org.bukkit.Particle.EXPLOSION_LARGE, loc, 1, 0.0, 0.0, 0.0, 0.0);
            loc.getWorld().playSound(loc, org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 1.0f);
        }
        // Apply damage
        if (!breakBlocks) {
            // The search box reaches into the cube's corners, so the distance check below trims it
            // to a sphere of radius 4.
            for (org.bukkit.entity.Entity entity : loc.getWorld().getNearbyEntities(loc, 4.0, 4.0, 4.0)) {
                if (!(entity instanceof org.bukkit.entity.LivingEntity) || entity.equals(shooter))
                    continue;
                org.bukkit.entity.LivingEntity living = (org.bukkit.entity.LivingEntity) entity;
                double dist = entity.getLocation().distance(loc);
                if (dist <= 4.0) {
                    // Linear falloff from 14 at the centre to 0 at 4 blocks: 10.5 at 1 block, 7 at
                    // 2, and about 0.05 at 3.99, which the 0.1 floor skips.
                    double damage = 14.0 * (1.0 - (dist / 4.0));
                    if (damage > 0.1) {
                        // The tag exists only while damage() runs, so listeners of the damage
                        // events raised during that call can tell missile damage apart.
                        living.setMetadata("aa_damage_source", new org.bukkit.metadata.FixedMetadataValue(plugin, true));
                        living.damage(damage, shooter);
                        living.removeMetadata("aa_damage_source", plugin);
                    }
                }
            }
        }
        // Removing the arrow makes the homing task's next validity check fail, which ends that
        // task.
        arrow.remove();
    }

    @EventHandler
    public void onVehicleExit(org.bukkit.event.vehicle.VehicleExitEvent event) {
        org.bukkit.entity.Entity vehicle = event.getVehicle();
        if (vehicle instanceof org.bukkit.entity.Pig && vehicle.hasMetadata("aa_gun_mount")) {
            org.bukkit.entity.Pig pig = (org.bukkit.entity.Pig) vehicle;
            // Teleport pig back onto its gun block one tick after the rider exits
            if (pig.hasMetadata("aa_gun_mount")) {
                Location blockLoc = (Location) pig.getMetadata("aa_gun_mount").get(0).value();
                if (blockLoc != null) {
                    // Uses the stored block location rather than the pig's current position, and
                    // waits one tick so the teleport runs after the dismount is done.
                    org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (pig.isValid()) {
                            pig.teleport(blockLoc.clone().add(0.5, 0.05, 0.5));
                        }
                    }, 1L);
                }
            }
        }
    }

    @EventHandler
    public void onEntityDamage(org.bukkit.event.entity.EntityDamageEvent event) {
        org.bukkit.entity.Entity entity = event.getEntity();
        if (entity instanceof org.bukkit.entity.Pig && entity.hasMetadata("aa_gun_mount")) {
            // Cancels every damage event on a seat, alongside setInvulnerable.
            event.setCancelled(true);
        }
    }
}
