// Stand-in game server (no registry serves one): the player's inventory (0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand).
package standin;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StPlayerInventory extends StInventory implements PlayerInventory {
    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private int held;

    public StPlayerInventory(StPlayer owner) {
        super(owner, 41, "Inventory");
    }

    @Override
    public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) { return add(0, 36, items); }

    @Override
    public int firstEmpty() { return firstEmpty(0, 36); }

    @Override
    public int getHeldItemSlot() { return held; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        // Only the index changes here; the real server also sends the new slot to the player's
        // client.
        held = slot;
    }

    private ItemStack orAir(ItemStack stack) { return stack != null ? stack : new ItemStack(Material.AIR); }

    @Override
    public ItemStack getItemInMainHand() { return orAir(getItem(held)); }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }

    @Override
    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }

    @Override
    public ItemStack getHelmet() { return getItem(HELMET); }

    @Override
    public void setHelmet(ItemStack helmet) { setItem(HELMET, helmet); }

    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(BOOTS), getItem(LEGGINGS), getItem(CHESTPLATE), getItem(HELMET)};
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        if (items.length > 4) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected 4 or less");
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, i < items.length ? items[i] : null);
    }
}
