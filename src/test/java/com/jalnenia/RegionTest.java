/*
 * Checks that WorldGuard regions and GriefPrevention claims stop shots, grenade throws, grenade
 * effects, window breaking and silo launches, and that a bypass permission lets them through.
 * beforePlugin() registers both region plugins before the gun plugin loads and enables them unless
 * enableRegionPlugins is false. The helpers region() and gp.dataStore.addClaim() set up protected
 * areas around the player at the origin. Because the joined player is an op, each test first
 * denies the bypass node so that the protections apply.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.StateFlag;
import java.util.List;
import java.util.UUID;
import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Zombie;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Job 24: WorldGuard and GriefPrevention safe zones refuse shots, grenades, window breaking and silo launches; the bypass permission. */
class RegionTest extends ServerTest {
    /**
     * Read by beforePlugin() during boot(); only noRegionPluginAllowsShots clears it, then boots a
     * second server.
     */
    private boolean enableRegionPlugins = true;
    private GriefPrevention gp;

    @Override
    protected void beforePlugin() {
        // Both plugins are always registered, so with the flag off they are present but never
        // enabled.
        WorldGuardPlugin wg = server.register(new WorldGuardPlugin(), "WorldGuard");
        gp = server.register(new GriefPrevention(), "GriefPrevention");
        if (enableRegionPlugins) {
            server.enable(wg);
            server.enable(gp);
        }
    }

    private void region(int minZ, int maxZ, StateFlag.State pvp) {
        // Always named "zone" in "world", spanning x -5 to 5 at every height from -64 to 320, with
        // the given PvP state.
        WorldGuard.getInstance().getPlatform().getRegionContainer().addRegion("zone", "world", -5, -64, minZ, 5, 320, maxZ, pvp);
    }

    private int ammo() {
        // Reads the magazine count stored in the held item's persistent data under the plugin's
        // ammo key.
        return player.getInventory().getItemInMainHand().getItemMeta().getPersistentDataContainer().get(plugin.ammoKey, PersistentDataType.INTEGER);
    }

    private String shoot() {
        int from = player.messages().size();
        player.rightClick(null, null);
        // Joins the colour-stripped lines with "|"; it returns "" when the click sent nothing.
        return String.join("|", since(player, from));
    }

    @Test
    void shotRefusedInDenyRegionAllowedOutside() {
        run("/gun ak47");
        // The op player would otherwise hold this node, so it is denied to make the region check
        // apply.
        server.grant(player, "jalnenia.bypass.regions", false);
        region(-5, 5, StateFlag.State.DENY);
        assertEquals("You cannot shoot in a safe zone!", shoot());
        // The refused shot costs no round.
        assertEquals(30, ammo());
        // z 8.5 is outside the region's z range of -5 to 5.
        player.teleport(new Location(player.getWorld(), 0.5, 0, 8.5));
        assertEquals("[action bar] Ammo: 29 / 30", shoot());
    }

    @Test
    void grenadeRefusedInOthersClaimAllowedToTrustedBuilder() {
        run("/grenade frag 3");
        server.grant(player, "jalnenia.bypass.regions", false);
        // The claim's owner is a random UUID, so it belongs to someone else.
        Claim claim = gp.dataStore.addClaim("world", -5, -64, -5, 5, 320, 5, UUID.randomUUID());
        assertEquals("You cannot use grenades in a safe zone!", shoot());
        assertEquals(3, player.getInventory().getItemInMainHand().getAmount());
        claim.trustBuilder(player.getUniqueId());
        // Once trusted as a builder the throw goes through silently, and the stack drops from 3 to
        // 2.
        assertEquals("", shoot());
        assertEquals(2, player.getInventory().getItemInMainHand().getAmount());
        // Where GriefPrevention's PvP rules apply, every claim is a safe zone, even to its builders.
        gp.setPvpRulesApply(player.getWorld(), true);
        assertEquals("You cannot use grenades in a safe zone!", shoot());
    }

    @Test
    void grenadeLandingInOthersClaimHasNoEffect() {
        run("/grenade frag");
        server.grant(player, "jalnenia.bypass.regions", false);
        // The claim covers z 4 to 40 and the player stands outside it, so only the landing spot is
        // protected.
        gp.dataStore.addClaim("world", -20, -64, 4, 20, 320, 40, UUID.randomUUID());
        Zombie zombie = player.getWorld().spawn(new Location(player.getWorld(), 0.5, 0, 6.5), Zombie.class);
        // Pitch 0 throws level along +z, into the claim.
        player.setRotation(0, 0);
        player.rightClick(null, null);
        int from = player.messages().size();
        server.tick(40);
        assertTrue(since(player, from).contains("Your grenade detonated inside a safe zone. No effects applied."));
        // The zombie inside the claim keeps its full health.
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
    }

    @Test
    void shotBreaksWindowOutsideRegionOnly() {
        run("/gun ak47");
        server.grant(player, "jalnenia.bypass.regions", false);
        // The region covers z 5 to 7, so of the two panes in the shot's path only the one at z 6
        // is inside it.
        region(5, 7, StateFlag.State.DENY);
        player.getWorld().getBlockAt(0, 1, 3).setType(Material.GLASS);
        player.getWorld().getBlockAt(0, 1, 6).setType(Material.GLASS);
        player.setRotation(0, 0);
        shoot();
        assertEquals(Material.AIR, player.getWorld().getBlockAt(0, 1, 3).getType());
        // The pane at z 3 breaks but the bullet still does not break the protected one behind it.
        assertEquals(Material.GLASS, player.getWorld().getBlockAt(0, 1, 6).getType());
    }

    @Test
    void siloLaunchRefusedIntoRegion() {
        World w = player.getWorld();
        // Iron floor, 3 by 3, at y -1 under x and z 6 to 8.
        for (int i = 0; i < 9; i++) w.getBlockAt(6 + i % 3, -1, 6 + i / 3).setType(Material.IRON_BLOCK);
        // Iron bars two high (c / 4 is 0 or 1) on the four corners, x and z each 6 or 8.
        for (int c = 0; c < 8; c++) w.getBlockAt(c % 2 == 0 ? 6 : 8, c / 4, c / 2 % 2 == 0 ? 6 : 8).setType(Material.IRON_BARS);
        // A smoker in the middle completes the structure that the clicks below use.
        w.getBlockAt(7, 0, 7).setType(Material.SMOKER);
        run("/missile");
        server.grant(player, "jalnenia.bypass.regions", false);
        region(-5, 5, StateFlag.State.DENY);
        player.rightClick(w.getBlockAt(7, 0, 7), BlockFace.UP);
        player.rightClick(w.getBlockAt(7, 0, 7), BlockFace.UP);
        player.setRotation(0, 90);
        // Slot 12 of the opened view is clicked before slot 16 triggers the launch; the player,
        // inside the region, looks straight down first.
        player.getOpenView().click(12, ClickType.LEFT);
        int from = player.messages().size();
        player.getOpenView().click(16, ClickType.LEFT);
        assertEquals(List.of("Cannot launch missile into a protected region!"), since(player, from));
    }

    @Test
    void bypassPermissionFromConfigPassesChecks() {
        run("/gun ak47");
        region(-5, 5, StateFlag.State.DENY);
        gp.dataStore.addClaim("world", -5, -64, -5, 5, 320, 5, UUID.randomUUID());
        // The config is changed at runtime, so the bypass node is read at check time and not
        // cached at enable.
        plugin.getConfig().set("settings.regionProtectionBypassPermission", "my.bypass");
        server.grant(player, "my.bypass", false);
        // The region and the claim overlap here, so the later success shows the bypass passes both
        // checks.
        assertEquals("You cannot shoot in a safe zone!", shoot());
        server.grant(player, "my.bypass", true);
        assertEquals("[action bar] Ammo: 29 / 30", shoot());
    }

    @Test
    void noRegionPluginAllowsShots() throws Exception {
        // Stops the server that @BeforeEach booted with the plugins enabled, then boots again with
        // them only registered.
        server.stop();
        enableRegionPlugins = false;
        boot();
        run("/gun ak47");
        server.grant(player, "jalnenia.bypass.regions", false);
        region(-5, 5, StateFlag.State.DENY);
        gp.dataStore.addClaim("world", -5, -64, -5, 5, 320, 5, UUID.randomUUID());
        // The region and claim are still added through the APIs, yet with the plugins disabled the
        // shot costs a round as usual.
        assertEquals("[action bar] Ammo: 29 / 30", shoot());
    }
}
