// Stand-in for a player's Minecraft client: keeps what the server sends it; not a real client.
package standin.host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;

/**
 * One player's client: the 128x128 colours of every map it was sent (patch packets and the
 * server's renderer path), chat and action-bar text, sounds, and the resource packs it loaded
 * (fetched over HTTP and checked against their SHA-1, answered with status events).
 */
public class Client {
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final String name;
    private final boolean decline;
    private final Consumer<String> printer;
    private final Map<Integer, byte[]> maps = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> rendered = new ConcurrentHashMap<>();
    private final Map<UUID, byte[]> packs = new ConcurrentHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<Packet<?>> packets = new ArrayList<>();

    public Client(String name, boolean decline, Consumer<String> printer) {
        this.name = name;
        this.decline = decline;
        this.printer = printer;
    }

    public void receive(Packet<?> packet) {
        synchronized (packets) {
            packets.add(packet);
            if (packets.size() > 4096) packets.removeFirst();
        }
        if (packet instanceof ClientboundMapItemDataPacket map) {
            // Like a real client, one packet or canvas update at a time.
            synchronized (maps) {
                byte[] colours = maps.computeIfAbsent(map.mapId().id(), id -> new byte[128 * 128]);
                map.colorPatch().ifPresent(patch -> apply(colours, patch));
            }
        }
    }

    private static void apply(byte[] colours, MapItemSavedData.MapPatch patch) {
        for (int row = 0; row < patch.height(); row++) {
            for (int col = 0; col < patch.width(); col++) {
                int x = patch.startX() + col;
                int y = patch.startY() + row;
                if (x < 128 && y < 128) colours[y * 128 + x] = patch.mapColors()[row * patch.width() + col];
            }
        }
    }

    /** The renderer path: pixels of the canvas that changed since the last render reach the client. */
    public void applyCanvas(int mapId, byte[] canvas) {
        // Copies canvas changes straight into the client with no packet, so packets() never holds
        // them; the real server sends rendered canvas changes as map data packets.
        synchronized (maps) {
            byte[] colours = maps.computeIfAbsent(mapId, id -> new byte[128 * 128]);
            byte[] last = rendered.computeIfAbsent(mapId, id -> new byte[128 * 128]);
            for (int i = 0; i < canvas.length; i++) {
                if (canvas[i] != last[i]) {
                    colours[i] = canvas[i];
                    last[i] = canvas[i];
                }
            }
        }
    }

    public void chat(String text) {
        chat(text, text);
    }

    public void chat(Component message) { chat(plain(message), shown(message)); }

    private void chat(String text, String printed) {
        synchronized (messages) {
            messages.add(text);
        }
        printer.accept("[" + name + "] " + printed);
    }

    public void actionBar(Component message) {
        String text = plain(message);
        synchronized (actionBars) {
            actionBars.add(text);
        }
        printer.accept("[" + name + "] [action bar] " + text);
    }

    /** Prints a change of the player's view (place, game mode, spectator target, post effects). */
    public void view(String change) {
        printer.accept("[" + name + "] [view] " + change);
    }

    public void sound(String event) {
        synchronized (sounds) {
            sounds.add(event);
        }
        printer.accept("[" + name + "] [sound] " + event);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The printed form: the text, and a hover's text after it in brackets. */
    static String shown(Component component) {
        return component.hoverEvent() != null && component.hoverEvent().value() instanceof Component hover
                ? plain(component) + " [" + plain(hover).replace("\n", " | ") + "]" : plain(component);
    }

    public void addResourcePack(Player player, UUID id, String url, byte[] hash) {
        printer.accept("[" + name + "] [resource pack] " + url);
        if (decline) {
            status(player, id, Status.DECLINED);
            return;
        }
        status(player, id, Status.ACCEPTED);
        URI uri;
        try {
            uri = URI.create(url);
            if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) throw new IllegalArgumentException(url);
        } catch (IllegalArgumentException e) {
            status(player, id, Status.INVALID_URL);
            return;
        }
        HTTP.sendAsync(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofByteArray())
                .whenComplete((response, failure) -> {
                    boolean ok = failure == null && response.statusCode() == 200;
                    if (ok && hash != null && hash.length > 0) ok = Arrays.equals(sha1(response.body()), hash);
                    if (!ok) {
                        status(player, id, Status.FAILED_DOWNLOAD);
                        return;
                    }
                    packs.put(id, response.body());
                    status(player, id, Status.DOWNLOADED);
                    // Reports success at once without reading the pack; a real client reloads its
                    // resources first and can answer FAILED_RELOAD instead.
                    status(player, id, Status.SUCCESSFULLY_LOADED);
                });
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void status(Player player, UUID id, Status status) {
        printer.accept("[" + name + "] [resource pack] " + status);
        Bukkit.getScheduler().runTask(null, () -> {
            if (player.isOnline()) Bukkit.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(player, id, status));
        });
    }

    public void removeResourcePack(UUID id) {
        if (packs.remove(id) != null) printer.accept("[" + name + "] [resource pack] removed " + id);
    }

    /** The bytes of each resource pack now loaded, by id. */
    public Map<UUID, byte[]> packs() { return Map.copyOf(packs); }

    /** Each map's 128x128 colour indices as this client sees them. */
    public Map<Integer, byte[]> maps() { return maps; }

    public void clearMessages() { synchronized (messages) { messages.clear(); } }

    public List<String> messages() { synchronized (messages) { return List.copyOf(messages); } }
    public List<String> actionBars() { synchronized (actionBars) { return List.copyOf(actionBars); } }
    /** "play <sound>" / "stop <sound>", in order. */
    public List<String> sounds() { synchronized (sounds) { return List.copyOf(sounds); } }
    public List<Packet<?>> packets() { synchronized (packets) { return List.copyOf(packets); } }
}
