/*
 * Runs each command through the server as the admin player or as a guest and checks the exact
 * replies, the items given and the data stored on them. Permission cases use a second player
 * joined with false, who is refused until the server grants a node. Config tests change config.yml
 * on disk or through /gunsettings, reload it and check that the next /gun reply reflects the
 * change. Tab completion is checked against sorted or fixed candidate lists.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import standin.StPlayer;

class CommandsTest extends ServerTest {

    private ItemStack slot(StPlayer who, int index) {
        return who.getInventory().getItem(index);
    }

    @Test
    void gunGivesTheGunWithAFullMagazine() {
        // run returns the replies the command produced.
        assertEquals(List.of("Given AK-47"), run("/gun ak47"));
        ItemStack gun = slot(player, 0);
        assertEquals("ak47", gun.getItemMeta().getPersistentDataContainer().get(plugin.gunIdKey, PersistentDataType.STRING));
        // The magazine count is stored on the item as an integer, full at 30 for the AK-47.
        assertEquals(30, gun.getItemMeta().getPersistentDataContainer().get(plugin.ammoKey, PersistentDataType.INTEGER));
    }

    @Test
    void gunRefusals() {
        assertEquals(List.of("Gun not found."), run("/gun nosuch"));
        StPlayer guest = server.join("Alex", false);
        // The guest lacks the per-gun node and is refused with the gun id.
        assertEquals(List.of("You do not have permission to obtain this gun (awm)!"), run(guest, "/gun awm"));
        server.grant(guest, "jalnenia.gun.awm", true);
        run(guest, "/gun awm");
        assertEquals(Material.CROSSBOW, slot(guest, 0).getType());
        // Granting jalnenia.gun.awm does not cover another gun.
        assertTrue(run(guest, "/gun biplane").get(0).contains("do not have permission"));
    }

    @Test
    void listsAndInfo() {
        List<String> list = run("/gun list");
        // Thirteen reply lines, one of them "- m24 (M24)".
        assertEquals(13, list.size());
        assertTrue(list.contains("- m24 (M24)"));
        assertEquals(list, run("/guns"));
        List<String> info = run("/gun info awm");
        assertTrue(info.get(1).startsWith("Gun Specifications: AWM (awm)"));
        assertTrue(info.get(2).contains("Category: SNIPER"));
        assertEquals(info, run("/guninfo awm"));
        assertEquals(List.of("Gun not found."), run("/guninfo nosuch"));
    }

    @Test
    void usageRepliesOnMissingArguments() {
        assertEquals(List.of("Usage: /gun <id> OR /gun list OR /gun info <id> OR /gun reload"), run("/gun"));
        assertEquals(List.of("Usage: /gun info <id>"), run("/gun info"));
        assertEquals(List.of("Usage: /guninfo <id>"), run("/guninfo"));
        assertEquals(List.of("Usage: /ammo <gun_id/ammo_name> OR /ammo list"), run("/ammo"));
        assertEquals(List.of("Usage: /grenade <frag/flash/smoke> [amount]"), run("/grenade"));
        assertEquals(List.of("Usage: /gunsettings set <setting_path> <value>"), run("/gunsettings set settings.pvpOnly"));
        // With nothing in hand, the reload command only replies.
        assertEquals(List.of("You must hold a weapon to reload!"), run("/gun_reload"));
    }

    @Test
    void ammoByGunOrAmmoNameAndList() {
        assertEquals(List.of("Given ammo: 7.62x39mm"), run("/ammo ak47"));
        // One stack of 64 gold nuggets, the AK-47's ammo item.
        assertEquals(64, slot(player, 0).getAmount());
        assertEquals(Material.GOLD_NUGGET, slot(player, 0).getType());
        // Ammo can be asked for by its name as well as by gun id.
        assertEquals(List.of("Given ammo: 12 Gauge Shell"), run("/ammo 12_Gauge_Shell"));
        assertEquals(List.of("Gun or ammo type not found."), run("/ammo nothing"));
        List<String> list = run("/ammo list");
        assertEquals("Available ammo types:", list.get(0));
        assertTrue(list.contains("- 7.62x39mm (GOLD_NUGGET)"));
    }

    @Test
    void grenadesWithAmount() {
        assertEquals(List.of("Given M84 Flashbang"), run("/grenade flash 3"));
        assertEquals(3, slot(player, 0).getAmount());
        // The grenade type is stored on the item in upper case.
        assertEquals("FLASH", slot(player, 0).getItemMeta().getPersistentDataContainer().get(plugin.grenadeKey, PersistentDataType.STRING));
        assertEquals(List.of("Unknown grenade type. Choose: frag, flash, smoke"), run("/grenade nuke"));
        StPlayer guest = server.join("Alex", false);
        // Refused before anything is given: the guest's first slot stays empty.
        assertEquals(List.of("You do not have permission to execute this command."), run(guest, "/grenade frag 64"));
        assertNull(slot(guest, 0));
    }

    @Test
    void adminItemCommandsAndAliases() {
        String[] commands = {"/aagun", "/biplane", "/fighter", "/motorcycle", "/bomber", "/medkit", "/adrenaline", "/missilesilocore", "/missile",
            "/gun aa_gun", "/gun plane", "/gun jet", "/gun bike", "/gun bomber_plane"};
        for (String command : commands) assertTrue(run(command).get(0).startsWith("Given "), command);
        // Counts every item with meta; matching the 14 commands means each one gave exactly one
        // item, aliases included.
        int items = 0;
        for (ItemStack item : player.getInventory()) if (item != null && item.hasItemMeta()) items += item.getAmount();
        assertEquals(commands.length, items);
        StPlayer guest = server.join("Alex", false);
        assertEquals(List.of("You do not have permission to execute this command."), run(guest, "/medkit"));
        assertNull(slot(guest, 0));
    }

    @Test
    void reloadsReadTheConfigAgain() throws Exception {
        File config = new File(plugin.getDataFolder(), "config.yml");
        // The edit is made to config.yml on disk; the next /gun only shows it after a reload.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("itemName: \"AK-47\"", "itemName: \"Kalash\""));
        assertEquals(List.of("JalneNia configuration and recipes successfully reloaded!"), run("/gun reload"));
        assertEquals(List.of("Given Kalash"), run("/gun ak47"));
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("Kalash", "AK"));
        // /gunreload and /gunsettings reload reload it too; /gun reload's reply also mentions
        // recipes.
        assertEquals(List.of("JalneNia configuration successfully reloaded!"), run("/gunreload"));
        assertEquals(List.of("Given AK"), run("/gun ak47"));
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("\"AK\"", "\"AK-74\""));
        run("/gunsettings reload");
        assertEquals(List.of("Given AK-74"), run("/gun ak47"));
    }

    @Test
    void gunSettingsListAndSetSavesTheConfig() throws Exception {
        // With no arguments /gunsettings lists, the same as /gunsettings list.
        List<String> list = run("/gunsettings");
        assertTrue(list.contains("settings.pvpOnly: false"));
        assertEquals(list, run("/gunsettings list"));
        assertEquals(List.of("Setting settings.pvpOnly has been set to true and saved!"), run("/gunsettings set settings.pvpOnly true"));
        assertTrue(run("/gunsettings list").contains("settings.pvpOnly: true"));
        // set also writes config.yml.
        assertTrue(Files.readString(new File(plugin.getDataFolder(), "config.yml").toPath()).contains("pvpOnly: true"));
        run("/gunsettings set vehicles.despawnWhenUnused 30");
        // The value typed as text is stored so getInt reads 30.
        assertEquals(30, plugin.getConfig().getInt("vehicles.despawnWhenUnused"));
        // A gun section that has only damage becomes a new gun after reload, given under the name
        // "Gun".
        run("/gunsettings set guns.AK74.damage 5");
        run("/gun reload");
        assertEquals(List.of("Given Gun"), run("/gun AK74"));
        // The guest's list lacks the line the admin set.
        assertFalse(run(server.join("Alex", false), "/gunsettings list").contains("settings.pvpOnly: true"));
    }

    @Test
    void tabCompletion() {
        // Ids starting with "a" come back in this order.
        assertEquals(List.of("aagun", "ak47", "awm"), server.tabComplete(player, "gun a"));
        // Sorted first because this test does not depend on candidate order.
        assertEquals(List.of("m1911", "m24", "m249", "mosberg", "mp5"), server.tabComplete(player, "guninfo m").stream().sorted().toList());
        assertEquals(List.of("set"), server.tabComplete(player, "gunsettings s"));
        assertEquals(List.of("settings.pvpOnly"), server.tabComplete(player, "gunsettings set settings.pv"));
        assertEquals(List.of("12_Gauge_Shell"), server.tabComplete(player, "ammo 12"));
        assertEquals(List.of("frag", "flash"), server.tabComplete(player, "grenade f"));
        // /stats completes online player names.
        assertEquals(List.of("Steve"), server.tabComplete(player, "stats St"));
        // A guest without permissions gets no candidates.
        assertEquals(List.of(), server.tabComplete(server.join("Alex", false), "gun a"));
    }
}
