// Stand-in for the server implementation (org.bukkit.craftbukkit): not the real server; only what MCCinema calls.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public abstract class CraftEntity implements Entity {
    private final UUID uuid;
    protected Location location;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private boolean valid = true;
    private boolean persistent = true;
    private boolean invulnerable;

    protected CraftEntity(Location location, UUID uuid) {
        this.location = location;
        this.uuid = uuid;
    }

    public static Entity create(Class<?> type, Location location, UUID uuid) {
        if (type == ItemFrame.class) return new CraftItemFrame(location, uuid);
        if (type == TextDisplay.class) return new CraftTextDisplay(location, uuid);
        throw new IllegalArgumentException("The stand-in world cannot spawn " + type.getSimpleName());
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location target) {
        if (getWorld() != target.getWorld()) {
            getWorld().removeEntity(this);
            target.getWorld().addEntity(this);
        }
        location = target.clone();
        return true;
    }

    @Override
    public void remove() {
        valid = false;
        getWorld().removeEntity(this);
    }

    @Override public boolean isValid() { return valid; }
    @Override public String getName() { return getClass().getSimpleName().replace("Craft", ""); }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    /**
     * Gravity is ignored in this stub; on a real server, turning it off stops the entity from
     * falling.
     */
    @Override public void setGravity(boolean gravity) { }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    public static class CraftItemFrame extends CraftEntity implements ItemFrame {
        private ItemStack item;
        private BlockFace facing = BlockFace.SOUTH;
        private boolean visible = true;
        private boolean fixed;

        public CraftItemFrame(Location location, UUID uuid) {
            super(location, uuid);
        }

        @Override public ItemStack getItem() { return item == null ? new ItemStack(org.bukkit.Material.AIR) : item.clone(); }
        @Override public void setItem(ItemStack item) { this.item = item == null ? null : item.clone(); }
        /**
         * The sound flag is ignored here; Paper plays the placement sound when it is true.
         */
        @Override public void setItem(ItemStack item, boolean playSound) { setItem(item); }
        @Override public BlockFace getFacing() { return facing; }

        @Override
        public boolean setFacingDirection(BlockFace face, boolean force) {
            facing = face;
            return true;
        }

        @Override public boolean isVisible() { return visible; }
        @Override public void setVisible(boolean visible) { this.visible = visible; }
        @Override public boolean isFixed() { return fixed; }
        @Override public void setFixed(boolean fixed) { this.fixed = fixed; }
    }

    public static class CraftTextDisplay extends CraftEntity implements TextDisplay {
        public CraftTextDisplay(Location location, UUID uuid) {
            super(location, uuid);
        }

        /**
         * The text is dropped in this stub, while Paper shows it on the display.
         */
        @Override public void text(Component text) { }
    }
}
