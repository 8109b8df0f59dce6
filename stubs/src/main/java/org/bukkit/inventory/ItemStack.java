// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }

    /** A copy of the meta: changes count only after setItemMeta, as on the real server. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        return type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        // Always true; the real method returns false for meta that does not suit the type.
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }
}
