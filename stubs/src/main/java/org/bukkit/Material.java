// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit;

public enum Material {
    ACACIA_WOOD(Kind.SOLID),
    AIR(Kind.PASSABLE),
    ANVIL(Kind.SOLID),
    ARROW(Kind.ITEM),
    BARRIER(Kind.SOLID),
    BEDROCK(Kind.SOLID),
    BLACK_CARPET(Kind.PASSABLE),
    BLACK_STAINED_GLASS(Kind.SOLID),
    BLAZE_POWDER(Kind.ITEM),
    BOOK(Kind.ITEM),
    CARVED_PUMPKIN(Kind.SOLID),
    CHISELED_STONE_BRICKS(Kind.SOLID),
    CLAY_BALL(Kind.ITEM),
    COAL(Kind.ITEM),
    COAL_BLOCK(Kind.SOLID),
    COMPASS(Kind.ITEM),
    COPPER_INGOT(Kind.ITEM),
    CROSSBOW(Kind.ITEM, 1),
    DARK_OAK_BOAT(Kind.ITEM, 1),
    DARK_OAK_PLANKS(Kind.SOLID),
    DARK_OAK_SLAB(Kind.SOLID),
    DARK_OAK_STAIRS(Kind.SOLID),
    DIAMOND(Kind.ITEM),
    DIAMOND_HORSE_ARMOR(Kind.ITEM, 1),
    DIRT(Kind.SOLID),
    DISPENSER(Kind.SOLID),
    ENDER_PEARL(Kind.ITEM, 16),
    END_ROD(Kind.PASSABLE),
    FIREWORK_ROCKET(Kind.ITEM),
    FLETCHING_TABLE(Kind.SOLID),
    FLINT(Kind.ITEM),
    FURNACE(Kind.SOLID),
    GLASS(Kind.SOLID),
    GLASS_BOTTLE(Kind.ITEM),
    GLASS_PANE(Kind.SOLID),
    GLISTERING_MELON_SLICE(Kind.ITEM),
    GLOWSTONE(Kind.SOLID),
    GLOWSTONE_DUST(Kind.ITEM),
    GOLDEN_APPLE(Kind.ITEM),
    GOLD_BLOCK(Kind.SOLID),
    GOLD_INGOT(Kind.ITEM),
    GOLD_NUGGET(Kind.ITEM),
    GRASS_BLOCK(Kind.SOLID),
    GRAY_STAINED_GLASS_PANE(Kind.SOLID),
    GUNPOWDER(Kind.ITEM),
    HOPPER(Kind.SOLID),
    IRON_BARS(Kind.SOLID),
    IRON_BLOCK(Kind.SOLID),
    IRON_HELMET(Kind.ITEM, 1),
    IRON_HORSE_ARMOR(Kind.ITEM, 1),
    IRON_INGOT(Kind.ITEM),
    IRON_NUGGET(Kind.ITEM),
    LIGHT_BLUE_STAINED_GLASS(Kind.SOLID),
    LIGHT_GRAY_STAINED_GLASS_PANE(Kind.SOLID),
    MANGROVE_BOAT(Kind.ITEM, 1),
    MANGROVE_PLANKS(Kind.SOLID),
    MANGROVE_SLAB(Kind.SOLID),
    MANGROVE_STAIRS(Kind.SOLID),
    MINECART(Kind.ITEM, 1),
    NETHERITE_HORSE_ARMOR(Kind.ITEM, 1),
    OAK_BOAT(Kind.ITEM, 1),
    OAK_DOOR(Kind.SOLID),
    OAK_PLANKS(Kind.SOLID),
    PAPER(Kind.ITEM),
    POLISHED_ANDESITE(Kind.SOLID),
    POLISHED_DIORITE_SLAB(Kind.SOLID),
    REDSTONE(Kind.ITEM),
    REDSTONE_BLOCK(Kind.SOLID),
    RED_CONCRETE(Kind.SOLID),
    RED_DYE(Kind.ITEM),
    SHIELD(Kind.ITEM, 1),
    SLIME_BALL(Kind.ITEM),
    SMOKER(Kind.SOLID),
    STONE(Kind.SOLID),
    STONE_SLAB(Kind.SOLID),
    STONE_STAIRS(Kind.SOLID),
    TINTED_GLASS(Kind.SOLID),
    TNT(Kind.SOLID),
    WARPED_FENCE(Kind.SOLID),
    WARPED_FENCE_GATE(Kind.SOLID);

    private enum Kind {
        ITEM, SOLID, PASSABLE
    }

    private final Kind kind;
    private final int maxStack;

    Material(Kind kind) {
        this(kind, 64);
    }

    Material(Kind kind, int maxStack) {
        this.kind = kind;
        this.maxStack = maxStack;
    }

    public boolean isBlock() { return kind != Kind.ITEM; }

    public boolean isSolid() { return kind == Kind.SOLID; }

    public boolean isAir() { return this == AIR; }

    public int getMaxStackSize() { return maxStack; }

    /** A block material by its minecraft: id or name, or null. */
    public static Material matchMaterial(String name) {
        // Unlike Bukkit, spaces are not turned into underscores here, so "oak planks" gives null
        // where Bukkit gives OAK_PLANKS.
        String key = name.toUpperCase(java.util.Locale.ROOT).replaceFirst("^MINECRAFT:", "");
        for (Material m : values()) if (m.name().equals(key)) return m;
        return null;
    }
}
