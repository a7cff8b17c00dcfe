/*
 * Holds one gun's settings, read once from a configuration section, with each key falling back to
 * a built-in default when absent. Every field is final, so a GunType never changes after
 * construction and is only read through its getters. Material, particle and sound names are kept
 * as raw strings and not checked against the game's enums here. The two model-data numbers and the
 * two model names are null when no matching key exists, so callers must allow for null.
 */
package com.jalnenia;

import org.bukkit.configuration.ConfigurationSection;

public class GunType {
    private final String id;
    private final String itemMaterial;
    private final String itemName;
    private final String weight;
    private final String itemCategory;
    private final boolean adsEnabled;
    private final double adsWalkSpeed;
    private final double fireRate;
    private final double reloadSpeed;
    private final String reloadType;
    private final int magSize;
    private final String ammoType;
    private final String ammoItem;
    private final double damage;
    private final double minDamage;
    private final double headshotMultiplier;
    private final double maxRange;
    private final float verticalRecoil;
    private final float horizontalRecoil;
    private final int pelletCount;
    private final double spread;
    private final String tracerParticle;
    private final String fireSound;
    private final String reloadSound;
    /**
     * Boxed so that null can mean no model data was configured.
     */
    private final Integer customModelData;
    private final Integer ammoCustomModelData;
    private final String itemModel;
    private final String ammoItemModel;

    /**
     * The id is passed in separately; every other value is looked up by key in config, with its
     * default given beside it.
     */
    public GunType(ConfigurationSection config, String id) {
        this.id = id;
        this.itemMaterial = config.getString("item", "CROSSBOW");
        this.itemName = config.getString("itemName", "Gun");
        this.weight = config.getString("weight", "MEDIUM");
        this.itemCategory = config.getString("itemCategory", "rifle");
        this.adsEnabled = config.getBoolean("adsEnabled", true);
        this.adsWalkSpeed = config.getDouble("adsWalkSpeed", 0.1);
        this.fireRate = config.getDouble("fireRate", 10.0);
        this.reloadSpeed = config.getDouble("reloadSpeed", 2.0);
        this.reloadType = config.getString("reloadType", "MAGAZINE");
        this.magSize = config.getInt("magSize", 30);
        this.ammoType = config.getString("ammoType", "RIFLE_MAGAZINE");
        this.ammoItem = config.getString("ammoItem", "IRON_NUGGET");
        this.damage = config.getDouble("damage", 8.0);
        // This default is read after damage is set, so it follows that value: damage 8 gives a
        // minimum of 4 and damage 12 gives 6, unless minDamage is set explicitly.
        this.minDamage = config.getDouble("minDamage", this.damage * 0.5);
        this.headshotMultiplier = config.getDouble("headshotMultiplier", 1.5);
        this.maxRange = config.getDouble("maxRange", 100.0);
        // Recoil is read as a double and narrowed to float.
        this.verticalRecoil = (float) config.getDouble("verticalRecoil", 2.0);
        this.horizontalRecoil = (float) config.getDouble("horizontalRecoil", 0.5);
        this.pelletCount = config.getInt("pelletCount", 1);
        this.spread = config.getDouble("spread", 0.0);
        this.tracerParticle = config.getString("tracerParticle", "CRIT");
        this.fireSound = config.getString("fireSound", "ENTITY_FIREWORK_ROCKET_BLAST");
        this.reloadSound = config.getString("reloadSound", "ITEM_FLINTANDSTEEL_USE");
        // Three spellings are accepted and checked in this order, and the first one present wins:
        // with both customModelData: 5 and custom_model_data: 7, the value is 5.
        if (config.contains("customModelData")) {
            this.customModelData = config.getInt("customModelData");
        } else if (config.contains("custom_model_data")) {
            this.customModelData = config.getInt("custom_model_data");
        } else if (config.contains("customModel")) {
            this.customModelData = config.getInt("customModel");
        } else {
            this.customModelData = null;
        }
        // The same three-step lookup for the ammo item, independent of the gun's own value.
        if (config.contains("ammoCustomModelData")) {
            this.ammoCustomModelData = config.getInt("ammoCustomModelData");
        } else if (config.contains("ammo_custom_model_data")) {
            this.ammoCustomModelData = config.getInt("ammo_custom_model_data");
        } else if (config.contains("ammoCustomModel")) {
            this.ammoCustomModelData = config.getInt("ammoCustomModel");
        } else {
            this.ammoCustomModelData = null;
        }
        // Nested defaults give a fixed order for strings: itemModel, then item_model, then
        // custom_item_model, else null.
        this.itemModel = config.getString("itemModel", config.getString("item_model", config.getString("custom_item_model", null)));
        this.ammoItemModel = config.getString("ammoItemModel", config.getString("ammo_item_model", config.getString("ammo_custom_item_model", null)));
    }

    public String getId() {
        return id;
    }

    public String getItemMaterial() {
        return itemMaterial;
    }

    public String getItemName() {
        return itemName;
    }

    public String getWeight() {
        return weight;
    }

    public String getItemCategory() {
        return itemCategory;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public double getAdsWalkSpeed() {
        return adsWalkSpeed;
    }

    public double getFireRate() {
        return fireRate;
    }

    public double getReloadSpeed() {
        return reloadSpeed;
    }

    public String getReloadType() {
        return reloadType;
    }

    public int getMagSize() {
        return magSize;
    }

    public String getAmmoType() {
        return ammoType;
    }

    public String getAmmoItem() {
        return ammoItem;
    }

    public double getDamage() {
        return damage;
    }

    public double getMinDamage() {
        return minDamage;
    }

    public double getHeadshotMultiplier() {
        return headshotMultiplier;
    }

    public double getMaxRange() {
        return maxRange;
    }

    public float getVerticalRecoil() {
        return verticalRecoil;
    }

    public float getHorizontalRecoil() {
        return horizontalRecoil;
    }

    public int getPelletCount() {
        return pelletCount;
    }

    public double getSpread() {
        return spread;
    }

    public String getTracerParticle() {
        return tracerParticle;
    }

    public String getFireSound() {
        return fireSound;
    }

    public String getReloadSound() {
        return reloadSound;
    }

    public Integer getCustomModelData() {
        // Null when none of the three accepted keys was present.
        return customModelData;
    }

    public Integer getAmmoCustomModelData() {
        return ammoCustomModelData;
    }

    public String getItemModel() {
        return itemModel;
    }

    public String getAmmoItemModel() {
        return ammoItemModel;
    }
}
