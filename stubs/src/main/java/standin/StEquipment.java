// Stand-in game server (no registry serves one): the helmet and main hand of a mob or armour stand.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class StEquipment implements EntityEquipment {
    private ItemStack helmet;
    private ItemStack mainHand;

    @Override
    public ItemStack getHelmet() { return helmet != null ? helmet : new ItemStack(Material.AIR); }

    @Override
    public void setHelmet(ItemStack helmet) { this.helmet = helmet == null ? null : helmet.clone(); }

    @Override
    public ItemStack getItemInMainHand() { return mainHand != null ? mainHand : new ItemStack(Material.AIR); }

    @Override
    public void setItemInMainHand(ItemStack item) { mainHand = item == null ? null : item.clone(); }
}
