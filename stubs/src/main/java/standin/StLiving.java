// Stand-in game server (no registry serves one): a living entity with health, damage, attributes and potion effects.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDamageEvent.DamageModifier;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public abstract class StLiving extends StEntity implements LivingEntity {
    protected double health;
    protected double eyeHeight;
    protected int noDamageTicks;
    private double lastDamage;
    private final Attr maxHealth;
    private final Attr armor;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final StEquipment equipment = new StEquipment();
    private boolean ai = true;
    private boolean collidable = true;
    private boolean removeWhenFarAway;
    private boolean invisible;

    protected StLiving(StWorld world, Location loc, EntityType type, UUID id, double width, double height, double eyeHeight,
            double maxHealth, double armor) {
        super(world, loc, type, id, width, height);
        this.eyeHeight = eyeHeight;
        this.health = maxHealth;
        this.maxHealth = new Attr(maxHealth);
        this.armor = new Attr(armor);
    }

    protected StLiving(StWorld world, Location loc, EntityType type, double width, double height, double eyeHeight, double maxHealth,
            double armor) {
        this(world, loc, type, UUID.randomUUID(), width, height, eyeHeight, maxHealth, armor);
    }

    @Override
    public void tick() {
        super.tick();
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.getDuration() == 1) effects.remove(e.getType());
            else if (e.getDuration() > 1) effects.put(e.getType(), new PotionEffect(e.getType(), e.getDuration() - 1, e.getAmplifier()));
        }
        // Burning only counts down here and never hurts, where the server deals fire damage to an
        // entity that is on fire.
        if (fireTicks > 0) fireTicks--;
        if (noDamageTicks > 0) noDamageTicks--;
    }

    @Override
    public void damage(double amount) { damage(amount, null, DamageCause.CUSTOM); }

    @Override
    public void damage(double amount, Entity source) { damage(amount, source, DamageCause.ENTITY_ATTACK); }

    public void damage(double amount, Entity source, DamageCause cause) {
        // an invulnerable entity, armour stands too, is hurt by no damage and fires no damage event
        if (isDead() || isInvulnerable() || ignoresDamage()) return;
        boolean frames = noDamageTicks > 10;
        if (frames && amount <= lastDamage) return;
        double base = frames ? amount - lastDamage : amount;
        // Only the base, blocking and armour modifiers are filled and armour toughness counts as
        // zero, while the server also adds modifiers such as resistance and absorption.
        Map<DamageModifier, Double> mods = new EnumMap<>(DamageModifier.class);
        mods.put(DamageModifier.BASE, base);
        double blocking = 0;
        if (this instanceof StPlayer && ((StPlayer) this).isBlocking() && source != null) {
            blocking = -base;
            mods.put(DamageModifier.BLOCKING, blocking);
        }
        double a = armor.getValue();
        if (a > 0) {
            double d = base + blocking;
            mods.put(DamageModifier.ARMOR, -d * Math.min(20, Math.max(a / 5, a - d / 2)) / 25);
        }
        EntityDamageEvent event = source != null ? new EntityDamageByEntityEvent(source, this, cause, mods) : new EntityDamageEvent(this, cause, mods);
        StServer.get().callEvent(event);
        if (event.isCancelled() || isInvulnerable()) return;
        health = Math.max(0, getHealth() - event.getFinalDamage());
        lastDamage = amount;
        if (!frames) noDamageTicks = 20;
        if (health <= 0) die();
    }

    /** Creative and spectator players take no damage. */
    protected boolean ignoresDamage() { return false; }

    /**
     * The death event gets an empty drop list and the entity is removed at once, whereas the
     * server drops loot and keeps the body for its death animation.
     */
    protected void die() {
        dead = true;
        health = 0;
        StServer.get().callEvent(new EntityDeathEvent(this, new ArrayList<>()));
        remove();
    }

    @Override
    public double getHealth() { return Math.min(health, getMaxHealth()); }

    @Override
    public void setHealth(double value) {
        // Out-of-range values are clamped into zero to max health here, where the server throws
        // IllegalArgumentException for them.
        health = Math.max(0, Math.min(value, getMaxHealth()));
        if (health <= 0 && !isDead()) die();
    }

    @Override
    public double getMaxHealth() { return maxHealth.getValue(); }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only max health and armour have instances, and every other attribute gives null here,
        // even ones the server gives this entity type.
        return attribute == Attribute.GENERIC_MAX_HEALTH ? maxHealth : attribute == Attribute.GENERIC_ARMOR ? armor : null;
    }

    @Override
    public double getEyeHeight() { return eyeHeight; }

    @Override
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    @Override
    public EntityEquipment getEquipment() { return equipment; }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }

    @Override
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    @Override
    public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }

    /**
     * This setter and the three after it only store their flag, and nothing here reads it, so AI,
     * collision, despawning and visibility stay as they were, unlike on the server.
     */
    @Override
    public void setAI(boolean ai) { this.ai = ai; }

    @Override
    public void setCollidable(boolean collidable) { this.collidable = collidable; }

    @Override
    public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }

    @Override
    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    private static final class Attr implements AttributeInstance {
        private double base;

        Attr(double base) {
            this.base = base;
        }

        @Override
        public void setBaseValue(double value) { base = value; }

        /**
         * Gives the base value alone; attribute modifiers, which the server adds in, are not
         * applied.
         */
        @Override
        public double getValue() { return base; }
    }
}
