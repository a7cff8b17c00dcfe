/*
 * Runs a custom 3x4 crafting bench inside a 54-slot chest menu that opens when a player
 * right-clicks a fletching table, together with a browsable book of recipe blueprints. Recipes are
 * rebuilt at construction and on reload: config entries are parsed first, then built-in patterns
 * and generated ammo-modifier patterns fill in ids still missing, so a config entry replaces the
 * default with the same id. Clicks are routed by the open view's title. Grid edits schedule a
 * next-tick rematch that shows the first matching result as a preview, and taking that preview
 * re-matches, pays out and consumes ingredients. Grid items go back to the player when the bench
 * is cleared, left for the recipe book, or closed.
 */
package com.jalnenia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Listens for fletching-table clicks, menu clicks and menu closes. Every menu is told apart only
 * by its exact title or a title prefix, so the title constants must stay distinct and be used
 * identically by the open methods and by onInventoryClick.
 */
public class GunWorkbench implements Listener {

    /**
     * Supplies the config, the loaded guns, the item factories that build recipe results and menu
     * icons, and the persistent-data keys read when matching ammo and blueprint icons.
     */
    private final JalneNia plugin;
    /**
     * Kept in registration order: config recipes first, then built-ins, then generated modifiers.
     * Matching stops at the first recipe that fits, so an earlier recipe wins when two patterns
     * accept the same grid. The hasRecipe guards keep ids unique, ignoring case.
     */
    private final List<GunRecipe> recipes = new ArrayList<>();

    // Grid slots in standard Chest GUI (54 slots)
    private static final int[] GRID_SLOTS = {
        10, 11, 12, 13,
        19, 20, 21, 22,
        28, 29, 30, 31
    };

    /**
     * The grid fills chest rows 2-4 at columns 2-5 (slots 10-13, 19-22, 28-31). Slot 24 sits on
     * the same chest row as the grid's middle row, with the arrow at 23 between them. Grid index i
     * is recipe row i / 4 and column i % 4, so recipe cell [1][1] is index 5, which is
     * GRID_SLOTS[5] = 20.
     */
    private static final int RESULT_SLOT = 24;
    /**
     * Both buttons sit on the fifth chest row, below the grid. The workbench click handler
     * compares raw slots against these constants, so a button moved in openWorkbench must keep the
     * same constant.
     */
    private static final int CLEAR_SLOT = 38;
    private static final int RECIPE_BOOK_SLOT = 40;
    private static final int ARROW_SLOT = 23;

    /**
     * Each title is prefixed with a dark-grey colour code. onInventoryClick compares the full
     * coloured string, so editing a title here changes both the menu and its routing together.
     */
    private static final String WORKBENCH_TITLE = "§8Gun Workbench";
    private static final String RECIPES_TITLE = "§8Recipe Book - Categories";
    private static final String GUNS_RECIPES_TITLE = "§8Blueprints: Guns";
    private static final String VEHICLES_RECIPES_TITLE = "§8Blueprints: Vehicles";
    private static final String AMMO_RECIPES_TITLE = "§8Blueprints: Ammunition";
    private static final String MEDICAL_RECIPES_TITLE = "§8Blueprints: Medical & Gear";
    /**
     * These two prefixes head titles built per recipe or per gun. The click handler recognises
     * them with startsWith, and the full title is cut to 32 characters.
     */
    private static final String DETAIL_TITLE_PREFIX = "§8Recipe: ";
    private static final String AMMO_SELECT_TITLE_PREFIX = "§8Modify: ";

    /**
     * Recipes are built right away. A gun that plugin.getGun does not know at this moment gets no
     * gun, ammo or modifier recipe, because every gun-based register method skips a null gun.
     */
    public GunWorkbench(JalneNia plugin) {
        this.plugin = plugin;
        loadRecipesFromConfig();
    }

    /**
     * Clears and rebuilds the whole list, so edited config patterns take effect and every result
     * item is produced again by the plugin's factories.
     */
    public void reloadRecipes() {
        loadRecipesFromConfig();
    }

    /**
     * Turns one config token into a grid cell. Null, blank, "AIR" and "null" (any case) give an
     * empty cell, and so does an unrecognised code. The long form is MATERIAL:amount:Name, and
     * only the material part is required.
     */
    private RecipeIngredient parseIngredient(String spec) {
        if (spec == null || spec.trim().isEmpty() || spec.equalsIgnoreCase("AIR") || spec.equalsIgnoreCase("null")) return null;
        // The limit of 3 keeps everything after the second colon as the name, even if it has more
        // colons. For example "IRON_NUGGET:2:Some:Name" gives IRON_NUGGET, amount 2 and the name
        // "Some:Name".
        String[] parts = spec.split(":", 3);
        Material mat;
        try {
            // Material names are upper-cased before lookup, so "iron_ingot" works. A name that is
            // not a Material throws and drops into the shorthand codes below.
            mat = Material.valueOf(parts[0].toUpperCase());
        } catch (Exception e) {
            // Handle shorthand placeholder codes
            if (parts[0].equalsIgnoreCase("I8")) return new RecipeIngredient(Material.IRON_INGOT, 8);
            if (parts[0].equalsIgnoreCase("I6")) return new RecipeIngredient(Material.IRON_INGOT, 6);
            if (parts[0].equalsIgnoreCase("I4")) return new RecipeIngredient(Material.IRON_INGOT, 4);
            if (parts[0].equalsIgnoreCase("I16")) return new RecipeIngredient(Material.IRON_INGOT, 16);
            if (parts[0].equalsIgnoreCase("P")) return new RecipeIngredient(Material.OAK_PLANKS, 1);
            if (parts[0].equalsIgnoreCase("R")) return new RecipeIngredient(Material.REDSTONE, 1);
            if (parts[0].equalsIgnoreCase("F")) return new RecipeIngredient(Material.FLINT, 1);
            if (parts[0].equalsIgnoreCase("L")) return new RecipeIngredient(Material.GLASS, 1);
            // G and g are compared case-sensitively, so "G" is a gold ingot and "g" is a gold
            // nugget. The other codes ignore case: "l" also gives glass, and "f" is already taken
            // by the "F" check. Every shorthand returns before any ":amount:name" suffix is read,
            // so the amounts fixed here cannot be overridden.
            if (parts[0].equals("G")) return new RecipeIngredient(Material.GOLD_INGOT, 1);
            if (parts[0].equalsIgnoreCase("D")) return new RecipeIngredient(Material.DIAMOND, 1);
            if (parts[0].equalsIgnoreCase("i")) return new RecipeIngredient(Material.IRON_NUGGET, 1);
            if (parts[0].equals("g")) return new RecipeIngredient(Material.GOLD_NUGGET, 1);
            if (parts[0].equalsIgnoreCase("u")) return new RecipeIngredient(Material.GUNPOWDER, 1);
            if (parts[0].equalsIgnoreCase("f")) return new RecipeIngredient(Material.FLINT, 1);
            return null;
        }
        // With no amount part the minimum is 1. A non-numeric amount is ignored and also leaves 1,
        // so "DIAMOND:x" means one diamond.
        int amount = 1;
        if (parts.length > 1) {
            try {
                amount = Integer.parseInt(parts[1]);
            } catch (Exception ignored) {}
        }
        // Without a third part, any display name is accepted for this cell.
        String requiredName = null;
        if (parts.length > 2) {
            // Underscores stand for spaces in the required name
            requiredName = parts[2].replace("_", " ");
        }
        return new RecipeIngredient(mat, amount, requiredName);
    }

    /**
     * Each key under "recipes" is routed by its name. Ammo-modifier suffixes give modifier recipes
     * for the gun id in front. A plain "_ammo" suffix gives a base-ammo recipe. A set of fixed
     * names gives vehicles and gear. Any other key is treated as a gun id. Keys naming an unknown
     * gun silently produce nothing.
     */
    private void loadRecipesFromConfig() {
        recipes.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("recipes");
        
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection recipeSec = section.getConfigurationSection(key);
                if (recipeSec == null) continue;
                
                // A recipe needs at least three pattern rows or it is skipped entirely; rows past
                // the third are ignored.
                List<String> patternList = recipeSec.getStringList("pattern");
                if (patternList == null || patternList.size() < 3) continue;
                
                RecipeIngredient[][] pattern = new RecipeIngredient[3][4];
                for (int r = 0; r < 3; r++) {
                    String rowStr = patternList.get(r);
                    // Tokens are split on runs of whitespace. Missing tokens become empty cells
                    // and tokens past the fourth are ignored: "I8 I8 P" gives I8, I8, P, empty. A
                    // row that starts with spaces yields an empty first token, which parses as an
                    // empty cell and shifts the remaining tokens one column right.
                    String[] items = rowStr.split("\\s+");
                    for (int c = 0; c < 4; c++) {
                        if (c < items.length) {
                            pattern[r][c] = parseIngredient(items[c]);
                        } else {
                            pattern[r][c] = null;
                        }
                    }
                }
                
                // The suffix checks are case-sensitive, while the fixed names below ignore case.
                // The gun id is everything before the first occurrence of the suffix, so
                // "ak47_ammo_shock" registers the SHOCK modifier for "ak47".
                if (key.endsWith("_ammo_flaming")) {
                    String gunId = key.substring(0, key.indexOf("_ammo_flaming"));
                    registerModifiedAmmoRecipe(gunId, "FLAMING", pattern);
                } else if (key.endsWith("_ammo_armor_piercing")) {
                    String gunId = key.substring(0, key.indexOf("_ammo_armor_piercing"));
                    registerModifiedAmmoRecipe(gunId, "ARMOR_PIERCING", pattern);
                } else if (key.endsWith("_ammo_shock")) {
                    String gunId = key.substring(0, key.indexOf("_ammo_shock"));
                    registerModifiedAmmoRecipe(gunId, "SHOCK", pattern);
                } else if (key.endsWith("_ammo_glowing")) {
                    String gunId = key.substring(0, key.indexOf("_ammo_glowing"));
                    registerModifiedAmmoRecipe(gunId, "GLOWING", pattern);
                } else if (key.endsWith("_ammo_phase")) {
                    String gunId = key.substring(0, key.indexOf("_ammo_phase"));
                    registerModifiedAmmoRecipe(gunId, "PHASE", pattern);
                } else if (key.endsWith("_ammo")) {
                    String gunId = key.substring(0, key.indexOf("_ammo"));
                    registerAmmoRecipe(gunId, 1, pattern);
                } else if (key.equalsIgnoreCase("aagun")) {
                    registerAAGunRecipe(pattern);
                } else if (key.equalsIgnoreCase("biplane")) {
                    registerBiplaneRecipe(pattern);
                } else if (key.equalsIgnoreCase("fighter")) {
                    registerFighterRecipe(pattern);
                } else if (key.equalsIgnoreCase("motorcycle")) {
                    registerMotorcycleRecipe(pattern);
                } else if (key.equalsIgnoreCase("bomber")) {
                    registerBomberRecipe(pattern);
                } else if (key.equalsIgnoreCase("medkit")) {
                    registerMedkitRecipe(pattern);
                } else if (key.equalsIgnoreCase("adrenaline")) {
                    registerAdrenalineRecipe(pattern);
                } else if (key.equalsIgnoreCase("grenade_frag") || key.equalsIgnoreCase("frag_grenade")) {
                    registerGrenadeRecipe("frag", pattern);
                } else if (key.equalsIgnoreCase("grenade_flash") || key.equalsIgnoreCase("flash_grenade")) {
                    registerGrenadeRecipe("flash", pattern);
                } else if (key.equalsIgnoreCase("grenade_smoke") || key.equalsIgnoreCase("smoke_grenade")) {
                    registerGrenadeRecipe("smoke", pattern);
                } else if (key.equalsIgnoreCase("missile_silo_core")) {
                    registerMissileSiloCoreRecipe(pattern);
                } else if (key.equalsIgnoreCase("missile")) {
                    registerMissileRecipe(pattern);
                } else {
                    registerGunRecipe(key, pattern);
                }
            }
        }
        
        // Adds the built-in recipes for every id the config did not supply.
        initializeRecipes();
        
        // Auto-generate missing modifier ammo recipes for every loaded gun
        RecipeIngredient A = null;
        // Generates the five modifier recipes for any loaded gun that still lacks them after
        // config and built-ins. Each modifier is the gun's named base ammo plus one catalyst, laid
        // out on the top row.
        for (String gId : plugin.getLoadedGuns().keySet()) {
            com.jalnenia.GunType gun = plugin.getGun(gId);
            if (gun == null) continue;
            
            Material ammoMat;
            try {
                // The gun's configured ammo item must name a Material; otherwise this gun gets no
                // generated modifiers.
                ammoMat = Material.valueOf(gun.getAmmoItem().toUpperCase());
            } catch (Exception e) {
                continue;
            }
            
            String ammoName = gun.getAmmoType();
            // Requires the ammo's display name to equal the gun's ammo type. Because that name is
            // a known ammo type, matches() also checks the ammo-type tag stored in the item's
            // persistent data.
            RecipeIngredient baseAmmoIng = new RecipeIngredient(ammoMat, 1, ammoName);
            
            String[] modifiers = {"FLAMING", "ARMOR_PIERCING", "SHOCK", "GLOWING", "PHASE"};
            for (String mod : modifiers) {
                String recipeId = gId + "_ammo_" + mod.toLowerCase();
                // Ids take the form gunId + "_ammo_" + lower-case modifier, for example
                // "mp5_ammo_phase", the same form the config suffixes and
                // registerModifiedAmmoRecipe use.
                if (!hasRecipe(recipeId)) {
                    // Rows 1 and 2 are all empty. Row 0 is filled for every modifier in the array,
                    // for example SHOCK gives ammo, copper ingot, redstone, empty.
                    RecipeIngredient[][] pattern = new RecipeIngredient[3][4];
                    pattern[1] = new RecipeIngredient[]{A, A, A, A};
                    pattern[2] = new RecipeIngredient[]{A, A, A, A};
                    
                    if (mod.equals("FLAMING")) {
                        pattern[0] = new RecipeIngredient[]{baseAmmoIng, ing(Material.BLAZE_POWDER, 1), A, A};
                    } else if (mod.equals("ARMOR_PIERCING")) {
                        pattern[0] = new RecipeIngredient[]{baseAmmoIng, ing(Material.FLINT, 1), A, A};
                    } else if (mod.equals("SHOCK")) {
                        pattern[0] = new RecipeIngredient[]{baseAmmoIng, ing(Material.COPPER_INGOT, 1), ing(Material.REDSTONE, 1), A};
                    } else if (mod.equals("GLOWING")) {
                        pattern[0] = new RecipeIngredient[]{baseAmmoIng, ing(Material.GLOWSTONE_DUST, 1), A, A};
                    } else if (mod.equals("PHASE")) {
                        pattern[0] = new RecipeIngredient[]{baseAmmoIng, ing(Material.ENDER_PEARL, 1), A, A};
                    }
                    
                    registerModifiedAmmoRecipe(gId, mod, pattern);
                }
            }
        }
        
        // Registration runs again. Ids already present return early through their hasRecipe
        // guards, so this pass only adds entries whose factory produced nothing the first time and
        // does so now.
        initializeRecipes();
    }

    /**
     * Linear search ignoring case, so "HK416" and "hk416" count as the same id.
     */
    private boolean hasRecipe(String id) {
        for (GunRecipe r : recipes) {
            if (r.getId().equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    private RecipeIngredient ing(Material mat, int amount) {
        return new RecipeIngredient(mat, amount);
    }

    /**
     * One grid cell of a pattern. The amount is a minimum stack size, not an exact one.
     * requiredName may contain '&' colour codes, and underscores from the config have already been
     * turned into spaces.
     */
    public static class RecipeIngredient {
        private final Material material;
        private final int amount;
        private final String requiredName;
        public RecipeIngredient(Material material, int amount) {
            this(material, amount, null);
        }
        public RecipeIngredient(Material material, int amount, String requiredName) {
            this.material = material;
            this.amount = amount;
            this.requiredName = requiredName;
        }
        public Material getMaterial() { return material; }
        public int getAmount() { return amount; }
        public String getRequiredName() { return requiredName; }
    }

    /**
     * Pairs an id with a result template and a 3x4 pattern indexed [row][column]. The result is
     * cloned whenever it is shown or handed out, so the template itself never leaves this list.
     */
    public static class GunRecipe {
        private final String id;
        private final ItemStack result;
        private final RecipeIngredient[][] pattern;

        public GunRecipe(String id, ItemStack result, RecipeIngredient[][] pattern) {
            this.id = id;
            this.result = result;
            this.pattern = pattern;
        }

        public String getId() { return id; }
        public ItemStack getResult() { return result; }
        public RecipeIngredient[][] getPattern() { return pattern; }

        /**
         * The grid array uses the same order as GRID_SLOTS, with 12 entries, row by row. Every one
         * of the 12 cells must pass, so the pattern is position-exact: the same shape one column
         * to the right does not match.
         */
        public boolean matches(JalneNia plugin, ItemStack[] grid) {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 4; c++) {
                    RecipeIngredient expected = pattern[r][c];
                    ItemStack actualItem = grid[r * 4 + c];
                    // A missing item counts as AIR with amount 0, so an empty cell matches only an
                    // empty slot, and a filled slot fails against an empty cell.
                    Material actual = actualItem == null ? Material.AIR : actualItem.getType();
                    int actualAmount = actualItem == null ? 0 : actualItem.getAmount();
                    Material expectedMat = expected == null ? Material.AIR : expected.getMaterial();
                    int expectedAmount = expected == null ? 0 : expected.getAmount();

                    if (expectedMat != actual) return false;
                    // Extra items are allowed: 10 iron ingots satisfy an I8 cell, and
                    // consumeIngredients later takes only 8.
                    if (actualAmount < expectedAmount) return false;

                    // Names are compared after stripping colours on both sides, and the expected
                    // name has its '&' codes translated before stripping, so "&aAmmo" and a green
                    // "Ammo" match, ignoring case.
                    if (expected != null && expected.getRequiredName() != null) {
                        if (actualItem == null || !actualItem.hasItemMeta() || !actualItem.getItemMeta().hasDisplayName()) return false;
                        String actualNameClean = ChatColor.stripColor(actualItem.getItemMeta().getDisplayName());
                        String expectedNameClean = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', expected.getRequiredName()));
                        if (!actualNameClean.equalsIgnoreCase(expectedNameClean)) return false;

                        // A required name counts as ammo only when it equals some loaded gun's
                        // ammo type. With a null plugin the check is skipped and a matching name
                        // alone is enough.
                        boolean isAmmoIngredient = false;
                        if (plugin != null) {
                            for (com.jalnenia.GunType gun : plugin.getLoadedGuns().values()) {
                                if (gun.getAmmoType().equalsIgnoreCase(expectedNameClean)) {
                                    isAmmoIngredient = true;
                                    break;
                                }
                            }
                        }
                        // Ammo must also carry the ammo-type tag holding that same type, so an
                        // item renamed to the ammo name, without the tag, fails.
                        if (isAmmoIngredient && plugin != null) {
                            PersistentDataContainer pdc = actualItem.getItemMeta().getPersistentDataContainer();
                            if (!pdc.has(plugin.ammoTypeKey, org.bukkit.persistence.PersistentDataType.STRING)) return false;
                            String ammoType = pdc.get(plugin.ammoTypeKey, org.bukkit.persistence.PersistentDataType.STRING);
                            if (!expectedNameClean.equalsIgnoreCase(ammoType)) return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Built-in defaults. The single-letter and numbered locals use the same materials and amounts
     * as parseIngredient's shorthand codes, so config rows written in those codes describe the
     * same cells.
     */
    private void initializeRecipes() {
        RecipeIngredient A = null;
        RecipeIngredient P = ing(Material.OAK_PLANKS, 1);
        RecipeIngredient R = ing(Material.REDSTONE, 1);
        RecipeIngredient F = ing(Material.FLINT, 1);
        RecipeIngredient L = ing(Material.GLASS, 1);
        RecipeIngredient G = ing(Material.GOLD_INGOT, 1);
        RecipeIngredient D = ing(Material.DIAMOND, 1);
        RecipeIngredient i = ing(Material.IRON_NUGGET, 1);
        RecipeIngredient g = ing(Material.GOLD_NUGGET, 1);
        RecipeIngredient u = ing(Material.GUNPOWDER, 1);
        RecipeIngredient f = ing(Material.FLINT, 1);
        RecipeIngredient I4 = ing(Material.IRON_INGOT, 4);
        RecipeIngredient I6 = ing(Material.IRON_INGOT, 6);
        RecipeIngredient I8 = ing(Material.IRON_INGOT, 8);
        RecipeIngredient I16 = ing(Material.IRON_INGOT, 16);

        // Each gun recipe is added only if plugin.getGun knows the id and no recipe with that id
        // exists yet.
        registerGunRecipe("hk416", new RecipeIngredient[][]{
            { I8, I8, I8, I8 },
            { P, R, I8, A },
            { P, A, A, A }
        });
        registerGunRecipe("ak47", new RecipeIngredient[][]{
            { I8, I8, I8, I8 },
            { P, R, G, A },
            { P, A, A, A }
        });
        registerGunRecipe("mosberg", new RecipeIngredient[][]{
            { I6, I6, I6, A },
            { P, F, I6, A },
            { P, A, A, A }
        });
        registerGunRecipe("remington870", new RecipeIngredient[][]{
            { I6, I6, I6, I6 },
            { P, F, I6, A },
            { P, A, A, A }
        });
        registerGunRecipe("glock19", new RecipeIngredient[][]{
            { I4, I4, I4, A },
            { A, A, I4, A },
            { A, A, I4, A }
        });
        registerGunRecipe("m1911", new RecipeIngredient[][]{
            { G, I4, I4, A },
            { A, A, I4, A },
            { A, A, I4, A }
        });
        registerGunRecipe("mp5", new RecipeIngredient[][]{
            { I6, I6, I6, A },
            { I6, R, I6, A },
            { A, A, I6, A }
        });
        registerGunRecipe("ump45", new RecipeIngredient[][]{
            { I8, I8, I8, A },
            { G, R, I8, A },
            { A, A, I8, A }
        });
        registerGunRecipe("awm", new RecipeIngredient[][]{
            { L, I16, I16, I16 },
            { P, R, D, A },
            { P, I16, A, A }
        });
        registerGunRecipe("m24", new RecipeIngredient[][]{
            { L, I16, I16, I16 },
            { P, R, A, A },
            { P, D, I16, A }
        });
        registerGunRecipe("m249", new RecipeIngredient[][]{
            { I8, I8, I8, I8 },
            { G, R, I8, I8 },
            { G, A, A, A }
        });
        registerGunRecipe("pkm", new RecipeIngredient[][]{
            { I8, I8, I8, I8 },
            { G, R, G, I8 },
            { G, A, A, A }
        });

        // Base ammo recipes fill only the top row. mp5, ump45 and m249 get gun recipes above but
        // no built-in base ammo recipe here.
        registerAmmoRecipe("hk416", 1, new RecipeIngredient[][]{
            { i, i, u, A },
            { A, A, A, A },
            { A, A, A, A }
        });
        registerAmmoRecipe("ak47", 1, new RecipeIngredient[][]{
            { g, g, u, A },
            { A, A, A, A },
            { A, A, A, A }
        });
        registerAmmoRecipe("mosberg", 1, new RecipeIngredient[][]{
            { g, f, u, A },
            { A, A, A, A },
            { A, A, A, A }
        });
        registerAmmoRecipe("remington870", 1, new RecipeIngredient[][]{
            { i, f, u, A },
            { A, A, A, A },
            { A, A, A, A }
        });
        registerAmmoRecipe("glock19", 1, new RecipeIngredient[][]{
            { i, u, A, A },
            { A, A, A, A },
            { A, A, A, A }
        });
        registerAmmoRecipe("m1911", 1, new RecipeIngredient[][]{
            { g, u, A, A },
            { A, A, A, A },
            { A, A, A, A }
        });
        registerAmmoRecipe("awm", 1, new RecipeIngredient[][]{
            { i, i, i, u },
            { A, A, A, A },
            { A, A, A, A }
        });
        registerAmmoRecipe("m24", 1, new RecipeIngredient[][]{
            { g, g, g, u },
            { A, A, A, A },
            { A, A, A, A }
        });
        registerAmmoRecipe("pkm", 1, new RecipeIngredient[][]{
            { g, g, f, u },
            { A, A, A, A },
            { A, A, A, A }
        });

        // For each of these guns the five modifier recipes use the same top-row layout the
        // generation loop in loadRecipesFromConfig builds. Guns unknown to the plugin, or whose
        // ammo item is not a Material, are skipped.
        String[] baseAmmoGuns = {"hk416", "ak47", "mosberg", "remington870", "glock19", "m1911", "awm", "m24", "pkm"};
        for (String gId : baseAmmoGuns) {
            com.jalnenia.GunType gun = plugin.getGun(gId);
            if (gun == null) continue;
            
            Material ammoMat;
            try {
                ammoMat = Material.valueOf(gun.getAmmoItem().toUpperCase());
            } catch (Exception e) {
                continue;
            }
            
            String ammoName = gun.getAmmoType();
            RecipeIngredient baseAmmoIng = new RecipeIngredient(ammoMat, 1, ammoName);
            
            RecipeIngredient blazePowder = ing(Material.BLAZE_POWDER, 1);
            registerModifiedAmmoRecipe(gId, "FLAMING", new RecipeIngredient[][]{
                { baseAmmoIng, blazePowder, A, A },
                { A, A, A, A },
                { A, A, A, A }
            });
            
            RecipeIngredient flintIngredient = ing(Material.FLINT, 1);
            registerModifiedAmmoRecipe(gId, "ARMOR_PIERCING", new RecipeIngredient[][]{
                { baseAmmoIng, flintIngredient, A, A },
                { A, A, A, A },
                { A, A, A, A }
            });
            
            RecipeIngredient copperIngot = ing(Material.COPPER_INGOT, 1);
            RecipeIngredient redstone = ing(Material.REDSTONE, 1);
            registerModifiedAmmoRecipe(gId, "SHOCK", new RecipeIngredient[][]{
                { baseAmmoIng, copperIngot, redstone, A },
                { A, A, A, A },
                { A, A, A, A }
            });
            
            RecipeIngredient glowstoneDust = ing(Material.GLOWSTONE_DUST, 1);
            registerModifiedAmmoRecipe(gId, "GLOWING", new RecipeIngredient[][]{
                { baseAmmoIng, glowstoneDust, A, A },
                { A, A, A, A },
                { A, A, A, A }
            });
            
            RecipeIngredient enderPearl = ing(Material.ENDER_PEARL, 1);
            registerModifiedAmmoRecipe(gId, "PHASE", new RecipeIngredient[][]{
                { baseAmmoIng, enderPearl, A, A },
                { A, A, A, A },
                { A, A, A, A }
            });
        }

        // Vehicle and heavy-weapon patterns share dispensers, furnaces, redstone blocks and iron
        // blocks. The AA gun's bottom-left iron block is the only filled cell on its last row.
        RecipeIngredient Furn = ing(Material.FURNACE, 1);
        RecipeIngredient Disp = ing(Material.DISPENSER, 1);
        RecipeIngredient RedB = ing(Material.REDSTONE_BLOCK, 1);
        RecipeIngredient IronB = ing(Material.IRON_BLOCK, 1);
        registerAAGunRecipe(new RecipeIngredient[][]{
            { I16, I16, I16, A },
            { Disp, Furn, RedB, A },
            { IronB, A, A, A }
        });

        RecipeIngredient MPl = ing(Material.MANGROVE_PLANKS, 1);
        RecipeIngredient MSt = ing(Material.MANGROVE_STAIRS, 1);
        RecipeIngredient MSl = ing(Material.MANGROVE_SLAB, 1);
        RecipeIngredient DSl = ing(Material.POLISHED_DIORITE_SLAB, 1);
        RecipeIngredient CSB = ing(Material.CHISELED_STONE_BRICKS, 1);
        RecipeIngredient Fnc = ing(Material.WARPED_FENCE, 1);
        registerBiplaneRecipe(new RecipeIngredient[][]{
            { MSl, MSl, DSl, MSl },
            { Disp, MPl, CSB, Fnc },
            { A, MSt, A, A }
        });

        // Each of the three I64 cells needs a full 64-stack of iron ingots, so 192 ingots in
        // total.
        RecipeIngredient I64 = ing(Material.IRON_INGOT, 64);
        registerFighterRecipe(new RecipeIngredient[][]{
            { I64, I64, I64, A },
            { Disp, RedB, Furn, A },
            { IronB, A, A, A }
        });

        RecipeIngredient I5 = ing(Material.IRON_INGOT, 5);
        RecipeIngredient Cart = ing(Material.MINECART, 1);
        RecipeIngredient Redst = ing(Material.REDSTONE, 1);
        registerMotorcycleRecipe(new RecipeIngredient[][]{
            { I5, I5, A, A },
            { Cart, Redst, A, A },
            { A, A, A, A }
        });

        RecipeIngredient I32 = ing(Material.IRON_INGOT, 32);
        RecipeIngredient Tnt = ing(Material.TNT, 1);
        registerBomberRecipe(new RecipeIngredient[][]{
            { I32, Tnt, I32, A },
            { Disp, RedB, Furn, A },
            { IronB, A, A, A }
        });

        RecipeIngredient GApple = ing(Material.GOLDEN_APPLE, 1);
        RecipeIngredient GBlock = ing(Material.GOLD_BLOCK, 1);
        RecipeIngredient Pap = ing(Material.PAPER, 1);
        registerMedkitRecipe(new RecipeIngredient[][]{
            { GBlock, GApple, GBlock, Pap },
            { A, A, A, A },
            { A, A, A, A }
        });

        RecipeIngredient Bot = ing(Material.GLASS_BOTTLE, 1);
        RecipeIngredient Blz = ing(Material.BLAZE_POWDER, 1);
        RecipeIngredient Red = ing(Material.REDSTONE, 1);
        registerAdrenalineRecipe(new RecipeIngredient[][]{
            { GApple, Bot, Blz, Red },
            { A, A, A, A },
            { A, A, A, A }
        });

        RecipeIngredient Clay = ing(Material.CLAY_BALL, 1);
        RecipeIngredient Gnp = ing(Material.GUNPOWDER, 1);
        RecipeIngredient Iron = ing(Material.IRON_INGOT, 1);
        // The three grenade patterns differ only in the first cell: clay ball, glowstone dust or
        // slime ball.
        registerGrenadeRecipe("frag", new RecipeIngredient[][]{
            { Clay, Gnp, Iron, Red },
            { A, A, A, A },
            { A, A, A, A }
        });

        RecipeIngredient Glow = ing(Material.GLOWSTONE_DUST, 1);
        registerGrenadeRecipe("flash", new RecipeIngredient[][]{
            { Glow, Gnp, Iron, Red },
            { A, A, A, A },
            { A, A, A, A }
        });

        RecipeIngredient Slm = ing(Material.SLIME_BALL, 1);
        registerGrenadeRecipe("smoke", new RecipeIngredient[][]{
            { Slm, Gnp, Iron, Red },
            { A, A, A, A },
            { A, A, A, A }
        });

        RecipeIngredient Smok = ing(Material.SMOKER, 1);
        registerMissileSiloCoreRecipe(new RecipeIngredient[][]{
            { IronB, Smok, IronB, RedB },
            { A, A, A, A },
            { A, A, A, A }
        });

        registerMissileRecipe(new RecipeIngredient[][]{
            { IronB, Gnp, RedB, Tnt },
            { A, A, A, A },
            { A, A, A, A }
        });
    }

    /**
     * Skips ids already present, which is how config recipes override these defaults. A gun
     * unknown to the plugin gets no recipe.
     */
    private void registerGunRecipe(String gunId, RecipeIngredient[][] pattern) {
        if (hasRecipe(gunId)) return;
        com.jalnenia.GunType gun = plugin.getGun(gunId);
        if (gun != null) {
            ItemStack gunItem = plugin.createGunItem(gun);
            recipes.add(new GunRecipe(gunId, gunItem, pattern));
        }
    }

    /**
     * Unlike the gear methods below, the vehicle and AA gun methods add the factory's item without
     * a null check.
     */
    private void registerAAGunRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("aagun")) return;
        ItemStack aaGun = plugin.createAAGunItem();
        recipes.add(new GunRecipe("aagun", aaGun, pattern));
    }

    private void registerBiplaneRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("biplane")) return;
        ItemStack biplane = plugin.createBiplaneItem();
        recipes.add(new GunRecipe("biplane", biplane, pattern));
    }

    private void registerFighterRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("fighter")) return;
        ItemStack fighter = plugin.createFighterItem();
        recipes.add(new GunRecipe("fighter", fighter, pattern));
    }

    private void registerMotorcycleRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("motorcycle")) return;
        ItemStack motorcycle = plugin.createMotorcycleItem();
        recipes.add(new GunRecipe("motorcycle", motorcycle, pattern));
    }

    private void registerBomberRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("bomber")) return;
        ItemStack bomber = plugin.createBomberItem();
        recipes.add(new GunRecipe("bomber", bomber, pattern));
    }

    /**
     * The medkit, adrenaline, grenade, silo core and missile methods add a recipe only when their
     * factory returns an item, so a later reload or the second pass can still add it.
     */
    private void registerMedkitRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("medkit")) return;
        ItemStack medkit = plugin.createMedkitItem();
        if (medkit != null) recipes.add(new GunRecipe("medkit", medkit, pattern));
    }

    private void registerAdrenalineRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("adrenaline")) return;
        ItemStack adrenaline = plugin.createAdrenalineItem();
        if (adrenaline != null) recipes.add(new GunRecipe("adrenaline", adrenaline, pattern));
    }

    /**
     * The id is "grenade_" plus the lower-cased type. isRecipeMatch builds the same form from a
     * grenade's stored type. The factory is called with 2.
     */
    private void registerGrenadeRecipe(String type, RecipeIngredient[][] pattern) {
        if (hasRecipe("grenade_" + type.toLowerCase())) return;
        ItemStack grenade = plugin.createGrenadeItem(type, 2);
        if (grenade != null) recipes.add(new GunRecipe("grenade_" + type.toLowerCase(), grenade, pattern));
    }

    private void registerMissileSiloCoreRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("missile_silo_core")) return;
        ItemStack core = plugin.createMissileSiloCoreItem();
        if (core != null) recipes.add(new GunRecipe("missile_silo_core", core, pattern));
    }

    private void registerMissileRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("missile")) return;
        ItemStack missile = plugin.createMissileItem();
        if (missile != null) recipes.add(new GunRecipe("missile", missile, pattern));
    }

    /**
     * Registered under gunId + "_ammo". The amount is passed to createAmmoItem, so it shapes the
     * result the player receives.
     */
    private void registerAmmoRecipe(String gunId, int amount, RecipeIngredient[][] pattern) {
        if (hasRecipe(gunId + "_ammo")) return;
        com.jalnenia.GunType gun = plugin.getGun(gunId);
        if (gun != null) {
            ItemStack ammoItem = plugin.createAmmoItem(gun, amount);
            if (ammoItem != null) {
                recipes.add(new GunRecipe(gunId + "_ammo", ammoItem, pattern));
            }
        }
    }

    /**
     * The modifier id is lower-cased while the factory receives the upper-case modifier name.
     */
    private void registerModifiedAmmoRecipe(String gunId, String modifierType, RecipeIngredient[][] pattern) {
        if (hasRecipe(gunId + "_ammo_" + modifierType.toLowerCase())) return;
        com.jalnenia.GunType gun = plugin.getGun(gunId);
        if (gun != null) {
            ItemStack modifiedAmmoItem = plugin.createModifiedAmmoItem(gun, modifierType, 1);
            if (modifiedAmmoItem != null) {
                recipes.add(new GunRecipe(gunId + "_ammo_" + modifierType.toLowerCase(), modifiedAmmoItem, pattern));
            }
        }
    }

    /**
     * Any right-click on a fletching table is cancelled and opens the bench instead.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
            if (event.getClickedBlock().getType() == Material.FLETCHING_TABLE) {
                event.setCancelled(true);
                openWorkbench(event.getPlayer());
            }
        }
    }

    /**
     * Each call creates a fresh inventory, so the grid always starts empty. Items a player placed
     * earlier were handed back when the previous view closed.
     */
    public void openWorkbench(Player player) {
        Inventory inv = Bukkit.createInventory(player, 54, WORKBENCH_TITLE);

        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.setDisplayName(" ");
        border.setItemMeta(borderMeta);

        // Every slot is filled with a blank-named pane first, and then the grid and result slots
        // are cleared, so only those 13 slots can hold player items.
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, border);
        }

        for (int slot : GRID_SLOTS) {
            inv.setItem(slot, null);
        }
        inv.setItem(RESULT_SLOT, null);

        ItemStack clearBtn = new ItemStack(Material.BARRIER);
        ItemMeta clearMeta = clearBtn.getItemMeta();
        clearMeta.setDisplayName("§cClear Grid");
        clearMeta.setLore(Arrays.asList("§7Click to clear all ingredients"));
        clearBtn.setItemMeta(clearMeta);
        inv.setItem(CLEAR_SLOT, clearBtn);

        ItemStack recipeBtn = new ItemStack(Material.BOOK);
        ItemMeta recipeMeta = recipeBtn.getItemMeta();
        recipeMeta.setDisplayName("§eRecipe Book");
        recipeMeta.setLore(Arrays.asList("§7Click to view blueprints"));
        recipeBtn.setItemMeta(recipeMeta);
        inv.setItem(RECIPE_BOOK_SLOT, recipeBtn);

        ItemStack arrow = new ItemStack(Material.ARROW);
        ItemMeta arrowMeta = arrow.getItemMeta();
        arrowMeta.setDisplayName("§7Crafting ->");
        arrow.setItemMeta(arrowMeta);
        inv.setItem(ARROW_SLOT, arrow);

        player.openInventory(inv);
        // The anvil sound plays after the inventory is opened.
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1f, 1f);
    }

    /**
     * Categories sit at 11 (guns), 13 (vehicles), 15 (ammo) and 31 (medical), with back at 49. The
     * category branch of onInventoryClick uses these same numbers.
     */
    public void openRecipeBook(Player player) {
        Inventory inv = Bukkit.createInventory(player, 54, RECIPES_TITLE);

        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.setDisplayName(" ");
        border.setItemMeta(borderMeta);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, border);
        }

        ItemStack gunsCat = new ItemStack(Material.IRON_HORSE_ARMOR);
        ItemMeta gunsMeta = gunsCat.getItemMeta();
        gunsMeta.setDisplayName("§6§lGuns Blueprints");
        gunsMeta.setLore(Arrays.asList(
            "§7Browse recipes for all 12 firearms!",
            "§8(Pistols, Rifles, Shotguns, Snipers, LMGs)",
            "",
            "§eClick to open category ->"
        ));
        gunsCat.setItemMeta(gunsMeta);
        inv.setItem(11, gunsCat);

        ItemStack vehiclesCat = new ItemStack(Material.MINECART);
        ItemMeta vehiclesMeta = vehiclesCat.getItemMeta();
        vehiclesMeta.setDisplayName("§e§lVehicles & Heavy Weapons");
        vehiclesMeta.setLore(Arrays.asList(
            "§7Browse recipes for vehicles and turrets!",
            "§8(Biplane, Fighter, Bomber, Motorcycle, AA Gun)",
            "",
            "§eClick to open category ->"
        ));
        vehiclesCat.setItemMeta(vehiclesMeta);
        inv.setItem(13, vehiclesCat);

        ItemStack ammoCat = new ItemStack(Material.ARROW);
        ItemMeta ammoMeta = ammoCat.getItemMeta();
        ammoMeta.setDisplayName("§b§lAmmunition & Upgrades");
        ammoMeta.setLore(Arrays.asList(
            "§7Browse recipes for gun ammo & elemental modifiers!",
            "§8(Incendiary, Armor Piercing, Shock, Phase, etc.)",
            "",
            "§eClick to open category ->"
        ));
        ammoCat.setItemMeta(ammoMeta);
        inv.setItem(15, ammoCat);

        ItemStack medicalCat = new ItemStack(Material.GLISTERING_MELON_SLICE);
        ItemMeta medicalMeta = medicalCat.getItemMeta();
        medicalMeta.setDisplayName("§a§lMedical & Gear");
        medicalMeta.setLore(Arrays.asList(
            "§7Browse recipes for combat healing & throwables!",
            "§8(Medkits, Adrenaline Syringes, Frag/Flash/Smoke)",
            "",
            "§eClick to open category ->"
        ));
        medicalCat.setItemMeta(medicalMeta);
        inv.setItem(31, medicalCat);

        ItemStack backBtn = new ItemStack(Material.OAK_DOOR);
        ItemMeta backMeta = backBtn.getItemMeta();
        backMeta.setDisplayName("§cBack to Workbench");
        backBtn.setItemMeta(backMeta);
        inv.setItem(49, backBtn);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
    }

    /**
     * gunSlots and gunIds are parallel arrays of 12, so entry i shows gun gunIds[i] at
     * gunSlots[i]. A gun the plugin doesn't know leaves its pane in place. The icon is a full gun
     * item, and its persistent data lets isRecipeMatch find the recipe by gun id.
     */
    public void openGunsRecipeBook(Player player) {
        Inventory inv = Bukkit.createInventory(player, 54, GUNS_RECIPES_TITLE);

        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.setDisplayName(" ");
        border.setItemMeta(borderMeta);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, border);
        }

        int[] gunSlots = {10, 11, 12, 13, 14, 15, 19, 20, 21, 22, 23, 24};
        String[] gunIds = {"hk416", "ak47", "mosberg", "remington870", "glock19", "m1911", "mp5", "ump45", "awm", "m24", "m249", "pkm"};

        for (int i = 0; i < gunIds.length; i++) {
            com.jalnenia.GunType gun = plugin.getGun(gunIds[i]);
            if (gun != null) {
                ItemStack display = plugin.createGunItem(gun);
                ItemMeta meta = display.getItemMeta();
                // The existing lore is copied before the hint line is appended, so the factory
                // item's lore stays above it.
                List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add("");
                lore.add("§eClick to view 3x4 recipe blueprint!");
                meta.setLore(lore);
                display.setItemMeta(meta);
                inv.setItem(gunSlots[i], display);
            }
        }

        ItemStack backBtn = new ItemStack(Material.OAK_DOOR);
        ItemMeta backMeta = backBtn.getItemMeta();
        backMeta.setDisplayName("§cBack to Categories");
        backBtn.setItemMeta(backMeta);
        inv.setItem(49, backBtn);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
    }

    /**
     * Icons are placed at 11, 13, 15, 29, 31, 33 and 35. Clicks here are resolved by display name
     * or by the item's persistent-data keys, not by slot, so positions can change freely.
     */
    public void openVehiclesRecipeBook(Player player) {
        Inventory inv = Bukkit.createInventory(player, 54, VEHICLES_RECIPES_TITLE);

        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.setDisplayName(" ");
        border.setItemMeta(borderMeta);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, border);
        }

        ItemStack biplaneDisplay = plugin.createBiplaneItem();
        if (biplaneDisplay != null) {
            ItemMeta meta = biplaneDisplay.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            meta.setLore(lore);
            biplaneDisplay.setItemMeta(meta);
            inv.setItem(11, biplaneDisplay);
        }

        ItemStack fighterDisplay = plugin.createFighterItem();
        if (fighterDisplay != null) {
            ItemMeta meta = fighterDisplay.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            meta.setLore(lore);
            fighterDisplay.setItemMeta(meta);
            inv.setItem(13, fighterDisplay);
        }

        ItemStack bomberDisplay = plugin.createBomberItem();
        if (bomberDisplay != null) {
            ItemMeta meta = bomberDisplay.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            meta.setLore(lore);
            bomberDisplay.setItemMeta(meta);
            inv.setItem(15, bomberDisplay);
        }

        ItemStack motorcycleDisplay = plugin.createMotorcycleItem();
        if (motorcycleDisplay != null) {
            ItemMeta meta = motorcycleDisplay.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            meta.setLore(lore);
            motorcycleDisplay.setItemMeta(meta);
            inv.setItem(29, motorcycleDisplay);
        }

        ItemStack aaGunDisplay = plugin.createAAGunItem();
        if (aaGunDisplay != null) {
            ItemMeta meta = aaGunDisplay.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            meta.setLore(lore);
            aaGunDisplay.setItemMeta(meta);
            inv.setItem(31, aaGunDisplay);
        }

        ItemStack coreDisplay = plugin.createMissileSiloCoreItem();
        if (coreDisplay != null) {
            ItemMeta meta = coreDisplay.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            meta.setLore(lore);
            coreDisplay.setItemMeta(meta);
            inv.setItem(33, coreDisplay);
        }

        ItemStack missileDisplay = plugin.createMissileItem();
        if (missileDisplay != null) {
            ItemMeta meta = missileDisplay.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            meta.setLore(lore);
            missileDisplay.setItemMeta(meta);
            inv.setItem(35, missileDisplay);
        }

        ItemStack backBtn = new ItemStack(Material.OAK_DOOR);
        ItemMeta backMeta = backBtn.getItemMeta();
        backMeta.setDisplayName("§cBack to Categories");
        backBtn.setItemMeta(backMeta);
        inv.setItem(49, backBtn);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
    }

    /**
     * Uses the same slot and gun arrays as the guns book. The ammo branch of onInventoryClick maps
     * a clicked slot back to its gun through an identical copy of these two arrays, so all four
     * must change together.
     */
    public void openAmmoRecipeBook(Player player) {
        Inventory inv = Bukkit.createInventory(player, 54, AMMO_RECIPES_TITLE);

        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.setDisplayName(" ");
        border.setItemMeta(borderMeta);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, border);
        }

        int[] ammoSlots = {10, 11, 12, 13, 14, 15, 19, 20, 21, 22, 23, 24};
        String[] ammoGunKeys = {"hk416", "ak47", "mosberg", "remington870", "glock19", "m1911", "mp5", "ump45", "awm", "m24", "m249", "pkm"};

        for (int i = 0; i < ammoGunKeys.length; i++) {
            com.jalnenia.GunType gun = plugin.getGun(ammoGunKeys[i]);
            if (gun != null) {
                ItemStack display = plugin.createAmmoItem(gun, 1);
                if (display != null) {
                    ItemMeta meta = display.getItemMeta();
                    List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                    lore.add("");
                    lore.add("§6Upgrade Modifiers Available:");
                    lore.add("§7- §cIncendiary §7- §8Armor Piercing");
                    lore.add("§7- §eShock §7- §aTracker §7- §dPhase");
                    lore.add("");
                    lore.add("§eClick to view ammo & upgrade recipes!");
                    meta.setLore(lore);
                    display.setItemMeta(meta);
                    inv.setItem(ammoSlots[i], display);
                }
            }
        }

        ItemStack backBtn = new ItemStack(Material.OAK_DOOR);
        ItemMeta backMeta = backBtn.getItemMeta();
        backMeta.setDisplayName("§cBack to Categories");
        backBtn.setItemMeta(backMeta);
        inv.setItem(49, backBtn);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
    }

    /**
     * Medical and gear icons sit at 11, 13, 29, 31 and 33. Like the vehicles menu, clicks are
     * resolved by name or by persistent-data key rather than by slot.
     */
    public void openMedicalRecipeBook(Player player) {
        Inventory inv = Bukkit.createInventory(player, 54, MEDICAL_RECIPES_TITLE);

        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.setDisplayName(" ");
        border.setItemMeta(borderMeta);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, border);
        }

        ItemStack medkit = plugin.createMedkitItem();
        if (medkit != null) {
            ItemMeta meta = medkit.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            meta.setLore(lore);
            medkit.setItemMeta(meta);
            inv.setItem(11, medkit);
        }

        ItemStack adrenaline = plugin.createAdrenalineItem();
        if (adrenaline != null) {
            ItemMeta meta = adrenaline.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            meta.setLore(lore);
            adrenaline.setItemMeta(meta);
            inv.setItem(13, adrenaline);
        }

        ItemStack frag = plugin.createGrenadeItem("frag", 2);
        if (frag != null) {
            ItemMeta meta = frag.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            meta.setLore(lore);
            frag.setItemMeta(meta);
            inv.setItem(29, frag);
        }

        ItemStack flash = plugin.createGrenadeItem("flash", 2);
        if (flash != null) {
            ItemMeta meta = flash.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            meta.setLore(lore);
            flash.setItemMeta(meta);
            inv.setItem(31, flash);
        }

        ItemStack smoke = plugin.createGrenadeItem("smoke", 2);
        if (smoke != null) {
            ItemMeta meta = smoke.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            meta.setLore(lore);
            smoke.setItemMeta(meta);
            inv.setItem(33, smoke);
        }

        ItemStack backBtn = new ItemStack(Material.OAK_DOOR);
        ItemMeta backMeta = backBtn.getItemMeta();
        backMeta.setDisplayName("§cBack to Categories");
        backBtn.setItemMeta(backMeta);
        inv.setItem(49, backBtn);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
    }

    /**
     * Shows a read-only picture of the pattern in the same grid slots the bench uses, so the
     * layout matches what the player must place. Every click in this view is cancelled by the
     * detail branch of onInventoryClick.
     */
    public void openRecipeDetail(Player player, GunRecipe recipe) {
        // The prefix is 10 characters including its colour code, so names up to 22 characters fit.
        // Longer names are cut to 32 characters in total, and the detail branch still finds this
        // view through its prefix.
        String detailTitle = DETAIL_TITLE_PREFIX + ChatColor.stripColor(recipe.getResult().getItemMeta().getDisplayName());
        if (detailTitle.length() > 32) {
            detailTitle = detailTitle.substring(0, 32);
        }
        Inventory inv = Bukkit.createInventory(player, 54, detailTitle);

        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.setDisplayName(" ");
        border.setItemMeta(borderMeta);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, border);
        }

        RecipeIngredient[][] pattern = recipe.getPattern();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                RecipeIngredient ing = pattern[r][c];
                int slot = GRID_SLOTS[r * 4 + c];
                // Empty cells show a light grey pane named "Empty", so they stand apart from the
                // darker border panes.
                if (ing == null || ing.getMaterial() == Material.AIR) {
                    ItemStack empty = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
                    ItemMeta meta = empty.getItemMeta();
                    meta.setDisplayName("§7Empty");
                    empty.setItemMeta(meta);
                    inv.setItem(slot, empty);
                } else {
                    // The stack size shows the required minimum.
                    ItemStack display = new ItemStack(ing.getMaterial(), ing.getAmount());
                    ItemMeta meta = display.getItemMeta();
                    // For a cell without a required name, the material name is lower-cased with
                    // spaces and only its first letter capitalised: IRON_INGOT becomes "Iron
                    // ingot".
                    String rawName = ing.getMaterial().name().replace("_", " ").toLowerCase();
                    String capitalized = rawName.substring(0, 1).toUpperCase() + rawName.substring(1);
                    if (ing.getRequiredName() != null) {
                        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', ing.getRequiredName()));
                    } else {
                        meta.setDisplayName("§f" + capitalized);
                    }
                    meta.setLore(Arrays.asList("§7Required: §e" + ing.getAmount() + "x"));
                    display.setItemMeta(meta);
                    inv.setItem(slot, display);
                }
            }
        }

        // The result is cloned, so the template stored in the recipe list is not placed in the
        // inventory.
        inv.setItem(RESULT_SLOT, recipe.getResult().clone());

        ItemStack arrow = new ItemStack(Material.ARROW);
        ItemMeta arrowMeta = arrow.getItemMeta();
        arrowMeta.setDisplayName("§7Required Blueprint layout");
        arrow.setItemMeta(arrowMeta);
        inv.setItem(ARROW_SLOT, arrow);

        // An arrow rather than a door is used here. The detail branch of onInventoryClick acts
        // only on slot 45 and works out where to go back from the item in RESULT_SLOT.
        ItemStack backBtn = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backBtn.getItemMeta();
        backMeta.setDisplayName("§aBack to Recipes");
        backBtn.setItemMeta(backMeta);
        inv.setItem(45, backBtn);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1.1f);
    }

    /**
     * A 27-slot menu: base ammo at 10, the five modifiers at 12 to 16 in the order of the
     * modifiers array, and back at 22. The title carries the ammo type after its 10-character
     * prefix, which the click handler reads back from the stripped title.
     */
    public void openAmmoSelectionBook(Player player, String gunId) {
        com.jalnenia.GunType gun = plugin.getGun(gunId);
        if (gun == null) return;

        String title = AMMO_SELECT_TITLE_PREFIX + gun.getAmmoType();
        if (title.length() > 32) {
            title = title.substring(0, 32);
        }
        Inventory inv = Bukkit.createInventory(player, 27, title);

        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = border.getItemMeta();
        borderMeta.setDisplayName(" ");
        border.setItemMeta(borderMeta);
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, border);
        }

        ItemStack baseAmmo = plugin.createAmmoItem(gun, 1);
        if (baseAmmo != null) {
            ItemMeta meta = baseAmmo.getItemMeta();
            // The icon is renamed, so the slot-10 click handler finds the base recipe by the ammo
            // type in the title and not by this icon's name.
            meta.setDisplayName("§fBase " + gun.getAmmoType() + " Recipe");
            meta.setLore(Arrays.asList("§7Click to view base ammunition recipe."));
            baseAmmo.setItemMeta(meta);
            inv.setItem(10, baseAmmo);
        }

        String[] modifiers = {"FLAMING", "ARMOR_PIERCING", "SHOCK", "GLOWING", "PHASE"};
        int[] modSlots = {12, 13, 14, 15, 16};

        for (int j = 0; j < modifiers.length; j++) {
            ItemStack modAmmo = plugin.createModifiedAmmoItem(gun, modifiers[j], 1);
            if (modAmmo != null) {
                ItemMeta meta = modAmmo.getItemMeta();
                List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                lore.add("");
                lore.add("§eClick to view modifier upgrade recipe!");
                meta.setLore(lore);
                modAmmo.setItemMeta(meta);
                inv.setItem(modSlots[j], modAmmo);
            }
        }

        ItemStack backBtn = new ItemStack(Material.OAK_DOOR);
        ItemMeta backMeta = backBtn.getItemMeta();
        backMeta.setDisplayName("§cBack to Recipes");
        backBtn.setItemMeta(backMeta);
        inv.setItem(22, backBtn);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
    }

    /**
     * Dispatches on the view title. Only the workbench branch lets some clicks through; every
     * other menu cancels all clicks so its icons cannot be taken.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        Inventory inv = event.getInventory();

        // 1. Handle Workbench Crafting Grid
        if (title.equals(WORKBENCH_TITLE)) {
            // In a 54-slot top inventory, raw slots 0-53 are the bench and 54 and above are the
            // player's own inventory.
            int slot = event.getRawSlot();

            // A double-click gathering, or a shift-click moving, items like the previewed result
            // would take that preview for free or merge into it, so these are refused.
            ItemStack preview = inv.getItem(RESULT_SLOT);
            if (preview != null && ((event.getClick() == ClickType.DOUBLE_CLICK && preview.isSimilar(event.getCursor()))
                    || (slot >= 54 && event.isShiftClick() && preview.isSimilar(event.getCurrentItem())))) {
                event.setCancelled(true);
                return;
            }

            // Clicks in the player's inventory are allowed. A shift-click may move items into grid
            // slots, so the result is recomputed one tick later, once the move has been applied.
            if (slot >= 54) {
                if (event.isShiftClick()) {
                    Bukkit.getScheduler().runTask(plugin, () -> updateResult(player, inv));
                }
                return; 
            }

            // Clicks on grid slots are not cancelled, so players place and take items normally.
            // The event fires before the inventory changes, so the rematch is scheduled for the
            // next tick rather than run now.
            boolean isGrid = false;
            for (int s : GRID_SLOTS) {
                if (s == slot) { isGrid = true; break; }
            }

            if (isGrid) {
                Bukkit.getScheduler().runTask(plugin, () -> updateResult(player, inv));
                return;
            }

            // The grid goes back to the player before the preview is removed.
            if (slot == CLEAR_SLOT) {
                event.setCancelled(true);
                returnGridItems(player, inv);
                inv.setItem(RESULT_SLOT, null);
                player.playSound(player.getLocation(), Sound.BLOCK_DISPENSER_FAIL, 1f, 1.2f);
                return;
            }

            // The grid is emptied before the book replaces this view, so ingredients are not left
            // in a bench that no longer exists.
            if (slot == RECIPE_BOOK_SLOT) {
                event.setCancelled(true);
                returnGridItems(player, inv);
                openRecipeBook(player);
                return;
            }

            // The click is cancelled, so the preview is never picked up directly. The recipe is
            // looked up again from the current grid, so a preview that no longer fits yields
            // nothing.
            if (slot == RESULT_SLOT) {
                event.setCancelled(true);
                ItemStack result = inv.getItem(RESULT_SLOT);
                if (result == null || result.getType() == Material.AIR) return;

                ItemStack[] grid = new ItemStack[12];
                for (int i = 0; i < 12; i++) {
                    grid[i] = inv.getItem(GRID_SLOTS[i]);
                }

                GunRecipe matched = null;
                for (GunRecipe recipe : recipes) {
                    if (recipe.matches(plugin, grid)) {
                        matched = recipe;
                        break;
                    }
                }
                if (matched == null) return;

                // A clone of the preview is offered to the player's inventory. Ingredients are
                // consumed only when addItem reports no leftover.
                Map<Integer, ItemStack> leftover = player.getInventory().addItem(result.clone());
                if (!leftover.isEmpty()) {
                    player.sendMessage("§cYour inventory is full!");
                    return;
                }

                consumeIngredients(inv, matched);
                player.playSound(player.getLocation(), Sound.BLOCK_SMITHING_TABLE_USE, 1f, 1f);
                player.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, player.getLocation().add(0, 1, 0), 10, 0.5, 0.5, 0.5, 0.1);
                // Runs at once rather than next tick, because the grid was changed by code here
                // and not by the pending click.
                updateResult(player, inv);
                return;
            }

            // Every other top slot, such as borders, the arrow and empty decoration, is locked.
            event.setCancelled(true);
            return;
        }

        // 2. Handle Category Selection Menu
        if (title.equals(RECIPES_TITLE)) {
            // Raw slots outside 0-53 (the player's own inventory) do nothing here, and the slot
            // numbers below match the category icons placed in openRecipeBook.
            event.setCancelled(true);
            int slot = event.getRawSlot();
            if (slot < 0 || slot >= 54) return;

            if (slot == 49) {
                openWorkbench(player);
                return;
            }

            if (slot == 11) {
                openGunsRecipeBook(player);
            } else if (slot == 13) {
                openVehiclesRecipeBook(player);
            } else if (slot == 15) {
                openAmmoRecipeBook(player);
            } else if (slot == 31) {
                openMedicalRecipeBook(player);
            }
            return;
        }

        // 3. Handle Guns Blueprints Menu
        if (title.equals(GUNS_RECIPES_TITLE)) {
            event.setCancelled(true);
            int slot = event.getRawSlot();
            if (slot < 0 || slot >= 54) return;

            if (slot == 49) {
                openRecipeBook(player);
                return;
            }

            // A pane slot or an empty slot does nothing; only the placed gun icons lead on.
            ItemStack clicked = inv.getItem(slot);
            if (clicked == null || clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;

            ItemMeta meta = clicked.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                String cleanName = ChatColor.stripColor(meta.getDisplayName());
                // Opens the first recipe whose result name equals the clicked name or whose id is
                // the clicked gun's id, so names that contain one another (M24, M249) stay apart.
                for (GunRecipe recipe : recipes) {
                    if (recipe.getResult() != null && recipe.getResult().hasItemMeta()) {
                        String cleanRecipeName = ChatColor.stripColor(recipe.getResult().getItemMeta().getDisplayName());
                        if (cleanRecipeName.equalsIgnoreCase(cleanName) || cleanName.equalsIgnoreCase(cleanRecipeName) ||
                            isRecipeMatch(clicked, recipe)) {
                            openRecipeDetail(player, recipe);
                            return;
                        }
                    }
                }
            }
            return;
        }

        // 4. Handle Vehicles & Heavy Weapons Menu
        if (title.equals(VEHICLES_RECIPES_TITLE)) {
            event.setCancelled(true);
            int slot = event.getRawSlot();
            if (slot < 0 || slot >= 54) return;

            if (slot == 49) {
                openRecipeBook(player);
                return;
            }

            ItemStack clicked = inv.getItem(slot);
            if (clicked == null || clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;

            ItemMeta meta = clicked.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                String cleanName = ChatColor.stripColor(meta.getDisplayName());
                for (GunRecipe recipe : recipes) {
                    if (recipe.getResult() != null && recipe.getResult().hasItemMeta()) {
                        String cleanRecipeName = ChatColor.stripColor(recipe.getResult().getItemMeta().getDisplayName());
                        // Besides exact names, a name that contains the other, or is contained in
                        // it, also counts. The first recipe in list order to pass is opened, so
                        // list order decides between overlapping names.
                        if (cleanRecipeName.equalsIgnoreCase(cleanName) || cleanName.equalsIgnoreCase(cleanRecipeName) ||
                            cleanName.contains(cleanRecipeName) || cleanRecipeName.contains(cleanName) ||
                            isRecipeMatch(clicked, recipe)) {
                            openRecipeDetail(player, recipe);
                            return;
                        }
                    }
                }
            }
            return;
        }

        // 5. Handle Medical & Gear Menu
        if (title.equals(MEDICAL_RECIPES_TITLE)) {
            event.setCancelled(true);
            int slot = event.getRawSlot();
            if (slot < 0 || slot >= 54) return;

            if (slot == 49) {
                openRecipeBook(player);
                return;
            }

            ItemStack clicked = inv.getItem(slot);
            if (clicked == null || clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;

            ItemMeta meta = clicked.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                String cleanName = ChatColor.stripColor(meta.getDisplayName());
                for (GunRecipe recipe : recipes) {
                    if (recipe.getResult() != null && recipe.getResult().hasItemMeta()) {
                        String cleanRecipeName = ChatColor.stripColor(recipe.getResult().getItemMeta().getDisplayName());
                        if (cleanRecipeName.equalsIgnoreCase(cleanName) || cleanName.equalsIgnoreCase(cleanRecipeName) ||
                            cleanName.contains(cleanRecipeName) || cleanRecipeName.contains(cleanName) ||
                            isRecipeMatch(clicked, recipe)) {
                            openRecipeDetail(player, recipe);
                            return;
                        }
                    }
                }
            }
            return;
        }

        // 5.5 Handle Ammunition & Upgrades Main Menu
        if (title.equals(AMMO_RECIPES_TITLE)) {
            event.setCancelled(true);
            int slot = event.getRawSlot();
            if (slot < 0 || slot >= 54) return;

            if (slot == 49) {
                openRecipeBook(player);
                return;
            }

            ItemStack clicked = inv.getItem(slot);
            if (clicked == null || clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;

            ItemMeta meta = clicked.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                // The clicked slot's position in ammoSlots picks the gun id at the same index, for
                // example slot 19 gives index 6, "mp5". A slot outside the list does nothing.
                int[] ammoSlots = {10, 11, 12, 13, 14, 15, 19, 20, 21, 22, 23, 24};
                String[] ammoGunKeys = {"hk416", "ak47", "mosberg", "remington870", "glock19", "m1911", "mp5", "ump45", "awm", "m24", "m249", "pkm"};
                int ammoIdx = -1;
                for (int i = 0; i < ammoSlots.length; i++) {
                    if (ammoSlots[i] == slot) {
                        ammoIdx = i;
                        break;
                    }
                }
                if (ammoIdx != -1) {
                    String gunId = ammoGunKeys[ammoIdx];
                    openAmmoSelectionBook(player, gunId);
                    return;
                }
            }
            return;
        }

        // 6. Handle Ammunition & Upgrades Selection Menu
        if (title.startsWith(AMMO_SELECT_TITLE_PREFIX)) {
            event.setCancelled(true);
            int slot = event.getRawSlot();
            // The ammo menu has 27 slots, so raw slots 27 and above are the player's inventory.
            if (slot < 0 || slot >= 27) return;

            if (slot == 22) {
                openAmmoRecipeBook(player);
                return;
            }

            ItemStack clicked = inv.getItem(slot);
            if (clicked == null || clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;
            ItemMeta meta = clicked.getItemMeta();
            if (meta == null || !meta.hasDisplayName()) return;

            // The stripped title reads "Modify: " plus the ammo type, so the ammo type is
            // recovered from the title text after that label.
            String cleanTitle = ChatColor.stripColor(title);
            if (cleanTitle.startsWith("Modify: ")) {
                String ammoType = cleanTitle.substring("Modify: ".length()).trim();
                // Slot 10 opens the first recipe whose result name equals the ammo type and whose
                // result carries no modifier tag, which separates base ammo from upgraded ammo
                // that shares the name.
                if (slot == 10) {
                    for (GunRecipe recipe : recipes) {
                        ItemStack res = recipe.getResult();
                        if (res != null && res.hasItemMeta()) {
                            String resName = ChatColor.stripColor(res.getItemMeta().getDisplayName());
                            boolean hasMod = res.getItemMeta().getPersistentDataContainer().has(plugin.ammoModifierKey, PersistentDataType.STRING);
                            if (resName.equals(ammoType) && !hasMod) {
                                openRecipeDetail(player, recipe);
                                return;
                            }
                        }
                    }
                } else if (slot >= 12 && slot <= 16) {
                    String cleanClickedName = ChatColor.stripColor(meta.getDisplayName());
                    for (GunRecipe recipe : recipes) {
                        ItemStack res = recipe.getResult();
                        if (res != null && res.hasItemMeta()) {
                            String cleanRecipeName = ChatColor.stripColor(res.getItemMeta().getDisplayName());
                            if (cleanRecipeName.equals(cleanClickedName)) {
                                openRecipeDetail(player, recipe);
                                return;
                            }
                        }
                    }
                }
            }
            return;
        }

        // 7. Handle Recipe Detail Viewing
        if (title.startsWith(DETAIL_TITLE_PREFIX)) {
            // Only the back button at 45 does anything; it works out which menu the recipe came
            // from using the item in the result slot.
            event.setCancelled(true);
            int slot = event.getRawSlot();
            if (slot == 45) {
                ItemStack resultItem = inv.getItem(RESULT_SLOT);
                if (resultItem != null && resultItem.hasItemMeta()) {
                    ItemMeta meta = resultItem.getItemMeta();
                    String cleanName = ChatColor.stripColor(meta.getDisplayName());

                    // Try to match against each loaded gun's ammo type
                    String matchedGunId = null;
                    for (Map.Entry<String, com.jalnenia.GunType> entry : plugin.getLoadedGuns().entrySet()) {
                        String ammoType = entry.getValue().getAmmoType();
                        // The first loaded gun, in map order, whose ammo type ends the result's
                        // name decides the ammo menu. A result with no item meta skips every check
                        // and goes straight to the category menu.
                        if (cleanName.endsWith(ammoType)) {
                            matchedGunId = entry.getKey();
                            break;
                        }
                    }

                    if (matchedGunId != null) {
                        openAmmoSelectionBook(player, matchedGunId);
                        return;
                    }

                    // Try to match against each gun name to open guns category
                    for (String gId : plugin.getLoadedGuns().keySet()) {
                        com.jalnenia.GunType g = plugin.getGun(gId);
                        if (g != null) {
                            String cleanGunName = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', g.getItemName()));
                            if (cleanName.equals(cleanGunName)) {
                                openGunsRecipeBook(player);
                                return;
                            }
                        }
                    }

                    // Fallback checks for vehicles or heavy gear
                    if (cleanName.contains("Biplane") || cleanName.contains("Fighter") || cleanName.contains("Bomber") || cleanName.contains("Motorcycle") || cleanName.contains("Anti-Aircraft") || cleanName.contains("Missile") || cleanName.contains("Silo")) {
                        openVehiclesRecipeBook(player);
                        return;
                    }

                    // Fallback checks for medkit or grenades
                    if (cleanName.contains("Medkit") || cleanName.contains("Adrenaline") || cleanName.contains("Grenade") || cleanName.contains("Flashbang") || cleanName.contains("Smoke")) {
                        openMedicalRecipeBook(player);
                        return;
                    }
                }
                
                // Reached when no check matches, or the result slot holds no named item.
                openRecipeBook(player); // Fall back to category menu
            }
        }
    }

    /**
     * Closing the bench hands the grid back. Items left in the result slot are previews and are
     * not returned.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getView().getTitle().equals(WORKBENCH_TITLE)) {
            if (!(event.getPlayer() instanceof Player)) return;
            Player player = (Player) event.getPlayer();
            Inventory inv = event.getInventory();
            returnGridItems(player, inv);
        }
    }

    /**
     * Reads the grid in GRID_SLOTS order and shows a clone of the first matching recipe's result,
     * or clears the slot when none fits.
     */
    private void updateResult(Player player, Inventory inv) {
        ItemStack[] grid = new ItemStack[12];
        for (int i = 0; i < 12; i++) {
            grid[i] = inv.getItem(GRID_SLOTS[i]);
        }

        GunRecipe matched = null;
        for (GunRecipe recipe : recipes) {
            if (recipe.matches(plugin, grid)) {
                matched = recipe;
                break;
            }
        }

        if (matched != null) {
            inv.setItem(RESULT_SLOT, matched.getResult().clone());
        } else {
            inv.setItem(RESULT_SLOT, null);
        }
    }

    /**
     * Takes each cell's required amount from its slot. If the slot holds exactly the required
     * amount or fewer, it is emptied. With 10 ingots against an I8 cell, 2 remain. Empty cells are
     * untouched, and matches() has already ensured those slots are empty.
     */
    private void consumeIngredients(Inventory inv, GunRecipe matched) {
        RecipeIngredient[][] pattern = matched.getPattern();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                RecipeIngredient ingredient = pattern[r][c];
                if (ingredient != null && ingredient.getMaterial() != Material.AIR) {
                    int slot = GRID_SLOTS[r * 4 + c];
                    ItemStack item = inv.getItem(slot);
                    if (item != null) {
                        int needed = ingredient.getAmount();
                        if (item.getAmount() > needed) {
                            item.setAmount(item.getAmount() - needed);
                        } else {
                            inv.setItem(slot, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each non-empty grid stack is offered to the player's inventory. Whatever does not fit is
     * dropped at the player's feet, and the slot is then cleared, so nothing stays in the menu.
     */
    private void returnGridItems(Player p, Inventory inv) {
        for (int slot : GRID_SLOTS) {
            ItemStack item = inv.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                Map<Integer, ItemStack> leftover = p.getInventory().addItem(item);
                for (ItemStack leftoverItem : leftover.values()) {
                    p.getWorld().dropItemNaturally(p.getLocation(), leftoverItem);
                }
                inv.setItem(slot, null);
            }
        }
    }

    /**
     * Ties a clicked menu icon to a recipe through persistent-data tags rather than names. Each
     * tag set by a plugin factory maps to one fixed recipe id. A null key is skipped, and an item
     * with none of these tags matches nothing.
     */
    private boolean isRecipeMatch(ItemStack clicked, GunRecipe recipe) {
        if (clicked == null || recipe == null || recipe.getResult() == null) return false;
        
        ItemMeta clickedMeta = clicked.getItemMeta();
        ItemMeta recipeMeta = recipe.getResult().getItemMeta();
        if (clickedMeta == null || recipeMeta == null) return false;

        PersistentDataContainer cPdc = clickedMeta.getPersistentDataContainer();
        
        // Match unique custom item keys against the recipe id
        if (plugin.missileSiloCoreKey != null && cPdc.has(plugin.missileSiloCoreKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            if (recipe.getId().equals("missile_silo_core")) return true;
        }
        if (plugin.missileItemKey != null && cPdc.has(plugin.missileItemKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            if (recipe.getId().equals("missile")) return true;
        }
        if (plugin.medkitKey != null && cPdc.has(plugin.medkitKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            if (recipe.getId().equals("medkit")) return true;
        }
        if (plugin.adrenalineKey != null && cPdc.has(plugin.adrenalineKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            if (recipe.getId().equals("adrenaline")) return true;
        }
        if (plugin.planeKey != null && cPdc.has(plugin.planeKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            if (recipe.getId().equals("biplane")) return true;
        }
        if (plugin.fighterKey != null && cPdc.has(plugin.fighterKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            if (recipe.getId().equals("fighter")) return true;
        }
        if (plugin.bomberKey != null && cPdc.has(plugin.bomberKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            if (recipe.getId().equals("bomber")) return true;
        }
        if (plugin.motorcycleKey != null && cPdc.has(plugin.motorcycleKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            if (recipe.getId().equals("motorcycle")) return true;
        }
        if (plugin.aaGunKey != null && cPdc.has(plugin.aaGunKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            if (recipe.getId().equals("aagun")) return true;
        }
        // The grenade's stored type picks the id, for example "smoke" matches "grenade_smoke",
        // ignoring case.
        if (plugin.grenadeKey != null && cPdc.has(plugin.grenadeKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            String type = cPdc.get(plugin.grenadeKey, org.bukkit.persistence.PersistentDataType.STRING);
            if (recipe.getId().equalsIgnoreCase("grenade_" + type)) return true;
        }
        // Gun items carry their gun id
        if (plugin.gunIdKey != null && cPdc.has(plugin.gunIdKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            String gId = cPdc.get(plugin.gunIdKey, org.bukkit.persistence.PersistentDataType.STRING);
            if (recipe.getId().equalsIgnoreCase(gId)) return true;
        }

        return false;
    }
}
