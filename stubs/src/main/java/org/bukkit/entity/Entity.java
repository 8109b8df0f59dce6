// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public interface Entity {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void remove();

    boolean isValid();

    String getName();

    void setPersistent(boolean persistent);

    boolean isPersistent();

    void setInvulnerable(boolean invulnerable);

    boolean isInvulnerable();

    void setGravity(boolean gravity);

    PersistentDataContainer getPersistentDataContainer();
}
