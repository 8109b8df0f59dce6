// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Entity {
    ItemStack getItem();

    void setItem(ItemStack item);

    void setItem(ItemStack item, boolean playSound);

    BlockFace getFacing();

    boolean setFacingDirection(BlockFace face, boolean force);

    boolean isVisible();

    void setVisible(boolean visible);

    boolean isFixed();

    void setFixed(boolean fixed);
}
