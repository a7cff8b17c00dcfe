// Stand-in game server (no registry serves one): item meta (name, lore, model data, item model, damage, persistent data).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;

public class StItemMeta implements Damageable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private NamespacedKey itemModel;
    private int damage;
    private StDataContainer data = new StDataContainer();

    @Override
    public boolean hasDisplayName() { return displayName != null; }

    @Override
    public String getDisplayName() { return displayName == null ? "" : displayName; }

    @Override
    public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }

    @Override
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) { customModelData = data; }

    /** Newer API (item model component); the plug-in reaches it by reflection. */
    public void setItemModel(NamespacedKey key) { itemModel = key; }

    public NamespacedKey getItemModel() { return itemModel; }

    @Override
    public int getDamage() { return damage; }

    @Override
    public void setDamage(int damage) { this.damage = damage; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean isEmpty() {
        return displayName == null && !hasLore() && customModelData == null && itemModel == null && damage == 0 && data.isEmpty();
    }

    @Override
    public StItemMeta clone() {
        StItemMeta copy = new StItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.customModelData = customModelData;
        copy.itemModel = itemModel;
        copy.damage = damage;
        copy.data = data.copy();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StItemMeta)) return false;
        StItemMeta m = (StItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(hasLore() ? lore : null, m.hasLore() ? m.lore : null)
                && Objects.equals(customModelData, m.customModelData) && Objects.equals(itemModel, m.itemModel)
                && damage == m.damage && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, hasLore() ? lore : null, customModelData, itemModel, damage, data); }

    @Override
    public String toString() {
        return "meta{" + (displayName != null ? "name=" + displayName + " " : "") + (hasLore() ? "lore=" + lore + " " : "")
                + (customModelData != null ? "model-data=" + customModelData + " " : "") + (itemModel != null ? "model=" + itemModel + " " : "")
                + (damage > 0 ? "damage=" + damage + " " : "") + (data.isEmpty() ? "" : "data=" + data) + "}";
    }
}
