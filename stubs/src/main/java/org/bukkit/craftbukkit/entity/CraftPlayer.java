// Stand-in for the server implementation (org.bukkit.craftbukkit): not the real server; only what MCCinema calls.
package org.bukkit.craftbukkit.entity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapCanvas;
import org.bukkit.util.RayTraceResult;
import standin.host.Client;

/** A joined stand-in player; what the server sends it goes to its {@link Client}. */
public class CraftPlayer extends CraftEntity implements Player {
    private final String name;
    private final Client client;
    private final ServerPlayer handle;
    private final int protocol;
    private final Set<Key> postEffects = new java.util.AbstractSet<>() {
        private final Set<Key> keys = ConcurrentHashMap.newKeySet();
        @Override public java.util.Iterator<Key> iterator() { return keys.iterator(); }
        @Override public int size() { return keys.size(); }

        @Override
        public boolean add(Key key) {
            boolean added = keys.add(key);
            if (added) client.view("post effect + " + key.asString());
            return added;
        }

        @Override
        public boolean remove(Object key) {
            boolean removed = keys.remove(key);
            if (removed) client.view("post effect - " + ((Key) key).asString());
            return removed;
        }
    };
    private final Map<Integer, MapCanvas> canvases = new ConcurrentHashMap<>();
    private volatile boolean online = true;
    private volatile boolean op;
    private GameMode gameMode = GameMode.CREATIVE;
    private Entity spectatorTarget;
    private int heldSlot;
    private Runnable saver = () -> { };

    public CraftPlayer(String name, UUID uuid, Location location, int protocol, Client client) {
        super(location, uuid);
        this.name = name;
        this.protocol = protocol;
        this.client = client;
        this.handle = new ServerPlayer(new ServerGamePacketListenerImpl(client::receive));
    }

    public ServerPlayer getHandle() { return handle; }

    public Client client() { return client; }

    /** The canvas this player's client draws a map through (renderer path). */
    public Map<Integer, MapCanvas> canvases() { return canvases; }

    public void setSaver(Runnable saver) { this.saver = saver; }
    public void setOnline(boolean online) { this.online = online; }
    public void setHeldSlot(int slot) { heldSlot = slot; }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean hasPermission(String permission) {
        return Bukkit.getServer().permissionDefault(permission, op);
    }

    @Override public void sendMessage(String message) { client.chat(message); }
    @Override public void sendMessage(Component message) { client.chat(message); }
    @Override public void sendActionBar(Component message) { client.actionBar(message); }

    /**
     * The eye height is fixed at 1.62 here; Paper takes the player's current eye height, which is
     * lower while sneaking, for example.
     */
    public Location getEyeLocation() {
        Location eye = getLocation();
        eye.add(0, 1.62, 0);
        return eye;
    }

    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        return getWorld().rayTraceBlocks(eye, eye.getDirection(), maxDistance, FluidCollisionMode.NEVER, false);
    }

    @Override public GameMode getGameMode() { return gameMode; }
    @Override
    public void setGameMode(GameMode mode) {
        if (mode != GameMode.SPECTATOR) spectatorTarget = null;
        if (mode != gameMode) client.view("game mode " + mode);
        gameMode = mode;
    }

    @Override public Entity getSpectatorTarget() { return spectatorTarget; }

    /** Leaving a target fires PlayerStopSpectatingEntityEvent first; cancelled, the target stays. */
    @Override
    public void setSpectatorTarget(Entity entity) {
        if (entity != null && gameMode != GameMode.SPECTATOR) throw new IllegalArgumentException("Player must be in spectator mode");
        if (spectatorTarget != null && spectatorTarget != entity) {
            PlayerStopSpectatingEntityEvent event = new PlayerStopSpectatingEntityEvent(this, spectatorTarget);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                client.view("still spectating " + spectatorTarget.getName());
                return;
            }
        }
        spectatorTarget = entity;
        if (entity != null) location = entity.getLocation();
        client.view(entity == null ? "spectating nothing" : "spectating " + entity.getName() + " at " + position());
    }

    @Override
    public boolean teleport(Location target) {
        boolean moved = super.teleport(target);
        if (moved && online) client.view("at " + position());
        return moved;
    }

    private String position() {
        return String.format(java.util.Locale.ROOT, "%s %.2f %.2f %.2f", location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
    }

    @Override public void saveData() { saver.run(); }
    @Override public int getProtocolVersion() { return protocol; }
    @Override public Set<Key> postEffects() { return postEffects; }

    @Override
    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        client.addResourcePack(this, id, url, hash);
    }

    @Override public void removeResourcePack(UUID id) { client.removeResourcePack(id); }

    /**
     * Location, category, volume and pitch are ignored here.
     */
    @Override public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) { client.sound("play " + sound); }
    @Override public void stopSound(String sound, SoundCategory category) { client.sound("stop " + sound); }

    public PlayerInventory getInventory() {
        return new PlayerInventory() {
            @Override public int getHeldItemSlot() { return heldSlot; }
        };
    }
}
