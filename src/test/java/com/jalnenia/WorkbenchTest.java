/*
 * Tests the gun workbench screen that opens when a fletching table is right-clicked: ingredients
 * placed in the grid show a preview of the result in raw slot 24, and clicking that slot gives the
 * item and uses up the ingredients. Further tests cover a recipe override from config.yml, ammo
 * modifiers that require real tagged ammo, handing the grid back when it is cleared, when the
 * recipe book opens and when the screen closes, and moving through the recipe book menus. The
 * helpers click raw slots of the open view and run one tick afterwards, so every check reads the
 * screen after that tick.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class WorkbenchTest extends ServerTest {
    private void open() {
        Block table = server.getMainWorld().getBlockAt(2, 0, 0);
        table.setType(Material.FLETCHING_TABLE);
        player.rightClick(table, BlockFace.UP);
        assertEquals("Gun Workbench", title());
    }

    private String title() {
        return ChatColor.stripColor(player.getOpenView().getTitle());
    }

    private String click(int raw, ClickType type) {
        player.getOpenView().click(raw, type);
        // One tick runs after every click before the title is read, so menu changes and result
        // previews made on that tick are visible.
        server.tick(1);
        return title();
    }

    private String click(int raw) {
        return click(raw, ClickType.LEFT);
    }

    /** Puts a stack on the cursor and drops it into a raw slot of the open view. */
    private void put(int raw, ItemStack stack) {
        // The stack is put on the cursor and dropped with a left click, the way a player places
        // items by hand.
        player.getOpenView().setCursor(stack);
        click(raw);
    }

    private ItemStack slot(int raw) {
        return player.getOpenView().getItem(raw);
    }

    private String gunId(ItemStack item) {
        // A gun is recognised by the string under the plugin's gun-id key; an empty slot gives
        // null.
        return item == null ? null : item.getItemMeta().getPersistentDataContainer().get(plugin.gunIdKey, PersistentDataType.STRING);
    }

    @Test
    void craftsAk47ThroughTheGrid() {
        open();
        // Ten iron go into the first cell although the recipe needs 8 there, leaving 2 as surplus
        // after the craft.
        put(10, new ItemStack(Material.IRON_INGOT, 10));
        for (int s : new int[] {11, 12, 13}) put(s, new ItemStack(Material.IRON_INGOT, 8));
        put(19, new ItemStack(Material.OAK_PLANKS));
        put(28, new ItemStack(Material.OAK_PLANKS));
        put(20, new ItemStack(Material.REDSTONE));
        assertNull(slot(24), "no result while the gold is missing");
        // Shift-click from the hotbar: the gold goes to the first empty top slot, the gold cell 21.
        player.getInventory().setItem(0, new ItemStack(Material.GOLD_INGOT));
        // With a 54-slot top, raw 81 is hotbar slot 0; the shift-click must put the gold in cell
        // 21, the first empty grid slot.
        click(81, ClickType.SHIFT_LEFT);
        assertEquals(Material.GOLD_INGOT, slot(21).getType());
        assertEquals("ak47", gunId(slot(24)));

        for (int s = 0; s < 36; s++) player.getInventory().setItem(s, new ItemStack(Material.DIRT, 64));
        click(24);
        // With every slot full of dirt the craft is refused with a message, and the iron stays at
        // 10 because nothing was used.
        assertTrue(player.messages().get(player.messages().size() - 1).contains("Your inventory is full!"));
        assertEquals(10, slot(10).getAmount());

        player.getInventory().clear();
        click(24);
        assertEquals("ak47", gunId(player.getInventory().getItem(0)));
        assertEquals(2, slot(10).getAmount(), "surplus iron stays");
        // Every used cell and the result slot end up empty, and the cursor stays empty because the
        // gun went straight to the inventory.
        for (int s : new int[] {11, 12, 13, 19, 20, 21, 28, 24}) assertNull(slot(s), "slot " + s);
        assertNull(player.getOpenView().getCursor());
    }

    @Test
    void configRecipeOverridesBuiltIn() throws Exception {
        File config = new File(plugin.getDataFolder(), "config.yml");
        // Appends a recipe whose single cell asks for DIAMOND:2, two diamonds in the first grid
        // slot, then reloads the config.
        Files.writeString(config.toPath(), "\nrecipes:\n  ak47:\n    pattern: [\"DIAMOND:2\", \"\", \"\"]\n", StandardOpenOption.APPEND);
        assertTrue(run("/gun reload").get(0).contains("reloaded"));
        open();
        put(10, new ItemStack(Material.DIAMOND));
        assertNull(slot(24), "one diamond is below the amount");
        // The second diamond joins the first in slot 10, making the count of 2 the override asks
        // for.
        put(10, new ItemStack(Material.DIAMOND));
        assertEquals("ak47", gunId(slot(24)));
        click(24);
        assertEquals("ak47", gunId(player.getInventory().getItem(0)));
        // Crafting uses exactly the two diamonds, so the cell is empty afterwards.
        assertNull(slot(10));
    }

    @Test
    void modifierAmmoNeedsTaggedBaseAmmo() {
        GunType ak = plugin.getGun("ak47");
        ItemStack fake = new ItemStack(Material.GOLD_NUGGET);
        ItemMeta meta = fake.getItemMeta();
        // A plain nugget that only carries the ammo's display name must not count as ammunition.
        meta.setDisplayName(ak.getAmmoType());
        fake.setItemMeta(meta);
        open();
        put(10, fake);
        put(11, new ItemStack(Material.BLAZE_POWDER));
        assertNull(slot(24), "a renamed plain nugget is not ammunition");
        put(10, plugin.createAmmoItem(ak, 1));
        ItemStack result = slot(24);
        // Real ammo plus blaze powder gives the FLAMING modifier and the Incendiary name.
        assertEquals("FLAMING", result.getItemMeta().getPersistentDataContainer().get(plugin.ammoModifierKey, PersistentDataType.STRING));
        assertEquals("Incendiary 7.62x39mm", ChatColor.stripColor(result.getItemMeta().getDisplayName()));
        // Shift-clicking ammo like the preview from the hotbar must not merge it into the result slot.
        player.getInventory().setItem(0, plugin.createModifiedAmmoItem(ak, "FLAMING", 5));
        // Shift-clicking a stack that matches the preview must leave all 5 in the hotbar rather
        // than merging them into the result slot.
        click(81, ClickType.SHIFT_LEFT);
        assertEquals(5, player.getInventory().getItem(0).getAmount());
    }

    @Test
    void gridHandedBackOnClearBookAndClose() {
        open();
        put(10, new ItemStack(Material.IRON_INGOT, 5));
        // Raw 38 clears the grid and the 5 iron go back to inventory slot 0.
        click(38);
        assertNull(slot(10));
        assertEquals(5, player.getInventory().getItem(0).getAmount());
        put(11, new ItemStack(Material.REDSTONE, 3));
        // Opening the recipe book also hands back the grid, with the redstone landing in slot 1.
        assertEquals("Recipe Book - Categories", click(40));
        assertEquals(3, player.getInventory().getItem(1).getAmount());
        assertEquals("Gun Workbench", click(49));
        put(12, new ItemStack(Material.FLINT, 2));
        // Closing the screen returns the flint, and the view falls back to the player's own
        // "Crafting" view.
        player.closeInventory();
        assertEquals("Crafting", title());
        assertEquals(2, player.getInventory().getItem(2).getAmount());
    }

    @Test
    void recipeBookNavigatesToDetailsAndBack() {
        open();
        assertEquals("Recipe Book - Categories", click(40));
        assertEquals("Blueprints: Guns", click(11));
        // The detail page uses the workbench layout: grid cells from 10 and the result in 24, with
        // AK-47 needing 8 iron in slot 13.
        assertEquals("Recipe: AK-47", click(11));
        assertEquals(Material.IRON_INGOT, slot(10).getType());
        assertEquals(8, slot(13).getAmount());
        assertEquals(Material.GOLD_INGOT, slot(21).getType());
        assertEquals(Material.OAK_PLANKS, slot(28).getType());
        assertEquals(Material.LIGHT_GRAY_STAINED_GLASS_PANE, slot(22).getType());
        assertEquals("ak47", gunId(slot(24)));
        // Raw 45 steps back one menu and raw 49 goes up to the categories and from there to the
        // workbench.
        assertEquals("Blueprints: Guns", click(45));
        assertEquals("Recipe: M249", click(23));
        assertEquals("Blueprints: Guns", click(45));
        assertEquals("Recipe Book - Categories", click(49));

        assertEquals("Blueprints: Ammunition", click(15));
        // Ammunition opens a modify page for each base ammo, from which either the base recipe or
        // a modifier recipe is shown.
        assertEquals("Modify: 7.62x39mm", click(11));
        assertEquals("Recipe: 7.62x39mm", click(10));
        assertEquals(Material.GOLD_NUGGET, slot(10).getType());
        assertEquals("Modify: 7.62x39mm", click(45));
        assertEquals("Recipe: Incendiary 7.62x39mm", click(12));
        assertEquals(Material.BLAZE_POWDER, slot(11).getType());
        assertEquals("Modify: 7.62x39mm", click(45));
        assertEquals("Blueprints: Ammunition", click(22));
        assertEquals("Recipe Book - Categories", click(49));

        assertEquals("Blueprints: Vehicles", click(13));
        assertTrue(click(11).startsWith("Recipe: "));
        assertEquals("Blueprints: Vehicles", click(45));
        click(49);
        assertEquals("Blueprints: Medical & Gear", click(31));
        assertTrue(click(11).startsWith("Recipe: "));
        assertEquals("Blueprints: Medical & Gear", click(45));
        click(49);
        assertEquals("Gun Workbench", click(49));
        // Menu clicks must never put an item on the cursor.
        assertNull(player.getOpenView().getCursor(), "menu clicks take nothing");
    }
}
