// Stand-in game server (no registry serves one): the item factory handing out fresh item meta.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public class StItemFactory implements ItemFactory {
    @Override
    public ItemMeta getItemMeta(Material material) {
        return material == null || material.isAir() ? null : new StItemMeta();
    }
}
