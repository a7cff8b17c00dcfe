// Stand-in for the game server API (no registry serves it): only the members the plug-in calls.
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED") { };
    public static final PotionEffectType SLOW = new PotionEffectType("SLOW") { };
    public static final PotionEffectType DAMAGE_RESISTANCE = new PotionEffectType("DAMAGE_RESISTANCE") { };
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION") { };
    public static final PotionEffectType POISON = new PotionEffectType("POISON") { };
    public static final PotionEffectType WITHER = new PotionEffectType("WITHER") { };
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS") { };
    public static final PotionEffectType CONFUSION = new PotionEffectType("CONFUSION") { };
    public static final PotionEffectType WEAKNESS = new PotionEffectType("WEAKNESS") { };
    public static final PotionEffectType GLOWING = new PotionEffectType("GLOWING") { };
    private final String name;

    /**
     * Nothing registers these instances, so this stub has no lookup by name like Bukkit's
     * getByName.
     */
    protected PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
