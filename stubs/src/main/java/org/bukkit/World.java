// Stand-in for the Paper API (org.bukkit): not the real server; only what MCCinema and bStats call.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A world of a few blocks (air elsewhere) and the entities in it. */
public class World {
    private final String name;
    private final UUID uid;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    /**
     * Always (0.5, 64, 0.5) in this stub, whereas Bukkit returns the world's configured spawn
     * point.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public Material getType(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), Material.AIR); }

    public void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(key(x, y, z));
        else blocks.put(key(x, y, z), type);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) players.add(p);
        return players;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e)) result.add(type.cast(e));
        return result;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity = type.cast(CraftEntity.create(type, location.clone(), UUID.randomUUID()));
        if (function != null) function.accept(entity);
        addEntity(entity);
        return entity;
    }

    /** Host: puts an entity into the world's list. */
    public void addEntity(Entity entity) { entities.add(entity); }

    /** Host: takes an entity out of the world's list. */
    public void removeEntity(Entity entity) { entities.remove(entity); }

    /** Walks the blocks the ray passes (voxel by voxel) and returns the first solid one with the face entered. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode, boolean ignorePassable) {
        // The fluid mode and ignorePassable arguments are not used, and a block counts only when
        // its Material is solid, hit as a full cube; Bukkit traces each block's real collision
        // shape.
        Vector d = direction.clone().normalize();
        if (d.lengthSquared() == 0) return null;
        double px = start.getX();
        double py = start.getY();
        double pz = start.getZ();
        int x = (int) Math.floor(px);
        int y = (int) Math.floor(py);
        int z = (int) Math.floor(pz);
        int stepX = d.getX() > 0 ? 1 : -1;
        int stepY = d.getY() > 0 ? 1 : -1;
        int stepZ = d.getZ() > 0 ? 1 : -1;
        double tDeltaX = d.getX() == 0 ? Double.MAX_VALUE : Math.abs(1 / d.getX());
        double tDeltaY = d.getY() == 0 ? Double.MAX_VALUE : Math.abs(1 / d.getY());
        double tDeltaZ = d.getZ() == 0 ? Double.MAX_VALUE : Math.abs(1 / d.getZ());
        double tMaxX = d.getX() == 0 ? Double.MAX_VALUE : ((stepX > 0 ? x + 1 - px : px - x) * tDeltaX);
        double tMaxY = d.getY() == 0 ? Double.MAX_VALUE : ((stepY > 0 ? y + 1 - py : py - y) * tDeltaY);
        double tMaxZ = d.getZ() == 0 ? Double.MAX_VALUE : ((stepZ > 0 ? z + 1 - pz : pz - z) * tDeltaZ);
        double t = 0;
        BlockFace face = null;
        while (t <= maxDistance) {
            Material type = getType(x, y, z);
            if (type.isSolid() && face != null) {
                Vector position = new Vector(px, py, pz).add(d.clone().multiply(t));
                return new RayTraceResult(position, getBlockAt(x, y, z), face);
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                t = tMaxX;
                tMaxX += tDeltaX;
                x += stepX;
                face = stepX > 0 ? BlockFace.WEST : BlockFace.EAST;
            } else if (tMaxY < tMaxZ) {
                t = tMaxY;
                tMaxY += tDeltaY;
                y += stepY;
                face = stepY > 0 ? BlockFace.DOWN : BlockFace.UP;
            } else {
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                z += stepZ;
                face = stepZ > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
            }
        }
        return null;
    }
}
