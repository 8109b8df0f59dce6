/*
 * Builds, hosts and tracks shader resource packs that decode film frames on specific client
 * versions. prepare and prepareFullscreen zip bundled resources into one pack per PackKey and save
 * the zip under a name ending in its SHA-256. They host it through ResourcePackManager and publish
 * it by swapping in a new immutable map. request chooses the pack for the player's client
 * protocol, checking ViaVersion before Paper, and sends it in place of any earlier one. onStatus
 * accepts status only for the pack currently requested and stamps each successful load with a new
 * generation number. isLoaded compares that generation and the loaded key with the wanted mode and
 * screen size, and onQuit drops all per-player state.
 */
package de.soldadex.mccinema.video.film;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.resourcepack.ResourcePackManager;
import de.soldadex.mccinema.screen.Screen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.Plugin;

public final class FilmResourcePack implements Listener {

    private final MCCinema plugin;

    /**
     * A width of 0 marks the normal map pack; fullscreen packs carry the screen's pixel size, so
     * each size gets its own pack.
     */
    private record PackKey(ClientVersion version, int width, int height, boolean experimental) {
        boolean fullscreen() {return width > 0;}
    }

    private enum ClientVersion {
        /**
         * The name picks the resource folder and the pack file name, and the protocol is compared
         * with the client's reported protocol.
         */
        V26_2("26.2", 776), V26_3("26.3", 777);
        private final String name;
        private final int protocol;
        ClientVersion(String name, int protocol) {
            this.name = name;
            this.protocol = protocol;
        }
        static ClientVersion forProtocol(int protocol) {
            for (ClientVersion version : values()) {
                if (version.protocol == protocol) return version;
            }
            return null;
        }
    }

    private record DecoderPack(UUID id, ResourcePackManager.HostedResourcePack hosted) {
    }

    /**
     * Replaced whole with an immutable copy under the instance lock, so unsynchronized readers
     * always see a complete map.
     */
    private volatile Map<PackKey, DecoderPack> packs = Map.of();
    /**
     * The pack key last sent to each player; request returns early when it already matches.
     */
    private final Map<UUID, PackKey> requested = new ConcurrentHashMap<>();
    /**
     * The generation of the player's last successful load; absent means no decoder pack is loaded.
     */
    private final Map<UUID, Long> loaded = new ConcurrentHashMap<>();
    private final Map<UUID, PackKey> loadedPack = new ConcurrentHashMap<>();
    private final Set<UUID> unsupported = ConcurrentHashMap.newKeySet();
    /**
     * incrementAndGet starts at 1, so 0 can mean that no pack is loaded.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Limits the ViaVersion failure warning to a single log line.
     */
    private boolean warnedViaApi;

    public FilmResourcePack(MCCinema plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds only the missing non-fullscreen packs, one per client version, and keeps the ones
     * already hosted.
     */
    public synchronized void prepare() throws IOException {
        if (plugin.getResourcePackManager() == null) throw new IOException("Resource-pack hosting is disabled");
        Map<PackKey, DecoderPack> prepared = new HashMap<>(packs);
        for (ClientVersion version : ClientVersion.values()) {
            PackKey key = new PackKey(version, 0, 0, true);
            if (!prepared.containsKey(key)) prepared.put(key, prepare(key));
        }
        packs = Map.copyOf(prepared);
    }

    public synchronized void prepareFullscreen(Screen screen,
                                               boolean experimental) throws IOException {
        if (plugin.getResourcePackManager() == null) throw new IOException("Resource-pack hosting is disabled");
        // Fullscreen packs are built only for 26.3, which matches the client check in request.
        PackKey key = new PackKey(ClientVersion.V26_3, screen.getPixelWidth(), screen.getPixelHeight(), experimental);
        if (packs.containsKey(key)) return;
        Map<PackKey, DecoderPack> updated = new HashMap<>(packs);
        updated.put(key, prepare(key));
        packs = Map.copyOf(updated);
    }

    private DecoderPack prepare(PackKey packKey) throws IOException {
        ClientVersion version = packKey.version();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Every pack contains pack.mcmeta and the text fragment shader; the experimental
            // include and the fullscreen post files are added below.
            List<String> paths = new ArrayList<>(List.of("pack.mcmeta",
                    "assets/minecraft/shaders/core/text.fsh"));
            if (packKey.experimental()) paths.add("assets/minecraft/shaders/include/mcc_film.glsl");
            if (packKey.fullscreen()) paths.addAll(List.of(
                    "assets/minecraft/shaders/core/text.vsh",
                    "assets/minecraft/shaders/include/mcc_film_vertex.glsl",
                    "assets/mcc/post_effect/fullscreen.json",
                    "assets/mcc/shaders/post/copy_current.fsh",
                    "assets/mcc/shaders/post/fullscreen_present.fsh"));
            if (packKey.fullscreen() && packKey.experimental()) paths.addAll(List.of(
                    "assets/mcc/shaders/post/fullscreen_decode.fsh",
                    "assets/mcc/shaders/post/frame_state.fsh",
                    "assets/mcc/shaders/post/fullscreen_present_film.fsh"));
            for (String path : paths) {
                // The fullscreen map variant takes the -map versions of text.fsh and
                // fullscreen.json. mcc_film.glsl always comes from the shared film-pack root.
                // Other fullscreen files, apart from pack.mcmeta and text.fsh, come from the
                // 26.3-fullscreen folder, and everything else comes from the client version's
                // folder.
                String source = packKey.fullscreen() && !packKey.experimental() && path.endsWith("text.fsh")
                        ? "film-pack/26.3-fullscreen/assets/minecraft/shaders/core/text-map.fsh"
                        : packKey.fullscreen() && !packKey.experimental() && path.endsWith("fullscreen.json")
                        ? "film-pack/26.3-fullscreen/assets/mcc/post_effect/fullscreen-map.json"
                        : path.endsWith("mcc_film.glsl") ? "film-pack/" + path
                        : packKey.fullscreen() && !path.equals("pack.mcmeta") && !path.endsWith("text.fsh")
                        ? "film-pack/26.3-fullscreen/" + path : "film-pack/" + version.name + "/" + path;
                try (InputStream resource = plugin.getResource(source)) {
                    // A missing bundled file aborts the whole pack, so nothing is hosted for that
                    // key.
                    if (resource == null) throw new IOException("Missing decoder resource: " + path);
                    ZipEntry entry = new ZipEntry(path);
                    // Fixed entry times make identical inputs produce identical zip bytes and
                    // therefore the same digest and file name.
                    entry.setTime(0);
                    zip.putNextEntry(entry);
                    if (path.endsWith("fullscreen.json")) {
                        // The post-effect JSON gets the screen's pixel size; the other files are
                        // copied byte for byte.
                        String shader = new String(resource.readAllBytes(), StandardCharsets.UTF_8)
                                .replace("@FRAME_WIDTH@", Integer.toString(packKey.width()))
                                .replace("@FRAME_HEIGHT@", Integer.toString(packKey.height()));
                        zip.write(shader.getBytes(StandardCharsets.UTF_8));
                    } else resource.transferTo(zip);
                    zip.closeEntry();
                }
            }
        }
        byte[] content = bytes.toByteArray();
        String digest;
        try {
            digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
        // An experimental 26.3 fullscreen pack at 256x144 is named film_26_3_fullscreen_256x144_
        // followed by the hex digest, and a normal 26.2 pack is named film_26_2_ followed by the
        // digest.
        String key = (packKey.experimental() ? "film_" : "maps_") + version.name.replace('.', '_')
                + (packKey.fullscreen() ? "_fullscreen_" + packKey.width() + "x" + packKey.height() : "") + "_" + digest;
        Path file = plugin.getDataFolder().toPath().resolve(key + ".zip");
        Files.write(file, content);
        var result = plugin.getResourcePackManager().hostResourcePack(key, file.toFile(), () -> {}, () -> {});
        if (result == null) throw new IOException("Could not host the " + version.name + " film decoder pack");
        // A name-based UUID makes the id depend only on the key, so identical pack content always
        // gets the same id.
        return new DecoderPack(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)), result);
    }

    public void request(Player player) {
        // Shorthand for the normal experimental map pack, with no screen.
        request(player, false, null, true);
    }

    /**
     * Returns without side effects when this pack is already requested. Unknown protocols, and
     * fullscreen on non-26.3 clients, mark the player unsupported and send one message; a protocol
     * of 0 or less is skipped without marking. The mark skips only fullscreen requests, so a 26.2
     * client still gets the normal decoder pack.
     */
    public void request(Player player, boolean fullscreen,
                        Screen screen, boolean experimental) {
        UUID playerId = player.getUniqueId();
        // Nothing is hosted before prepare has run, so requests are skipped until then.
        if (packs.isEmpty() || fullscreen && unsupported.contains(playerId)) return;
        int protocol = clientProtocol(player);
        if (protocol <= 0) return;
        ClientVersion version = ClientVersion.forProtocol(protocol);
        if (version == null) {
            if (unsupported.add(playerId)) {
                player.sendMessage("Decoder playback supports Minecraft 26.2 and 26.3 clients (protocol "
                        + protocol + " detected).");
            }
            return;
        }
        if (fullscreen && version != ClientVersion.V26_3) {
            if (unsupported.add(playerId)) {
                player.sendMessage("Fullscreen playback requires a Minecraft 26.3 client.");
            }
            return;
        }
        // Non-fullscreen requests always use the experimental key with zero size, which is the
        // only kind prepare builds.
        PackKey packKey = fullscreen
                ? new PackKey(version, screen.getPixelWidth(), screen.getPixelHeight(), experimental)
                : new PackKey(version, 0, 0, true);
        DecoderPack pack = packs.get(packKey);
        // Returns when no pack is hosted for this key, such as a screen size not prepared yet, or
        // when this exact pack is already requested.
        if (pack == null || packKey.equals(requested.get(playerId))) return;
        PackKey old = requested.put(playerId, packKey);
        // Switching packs removes the previous decoder pack from the client so two decoders are
        // not stacked.
        if (old != null) {DecoderPack oldPack = packs.get(old); if (oldPack != null) {player.removeResourcePack(oldPack.id());}}
        // The player counts as not loaded until onStatus reports success for the new pack.
        loaded.remove(playerId);
        loadedPack.remove(playerId);
        try {
            player.addResourcePack(pack.id(), pack.hosted().url(), pack.hosted().hash(),
                    (fullscreen ? "Fullscreen playback" : "Experimental film") + " needs the Minecraft " + version.name
                    + " resource pack", false);
        } catch (RuntimeException failure) {
            // Removes the entry only if it still holds this key, so the next request call tries
            // again.
            requested.remove(playerId, packKey);
            loaded.remove(playerId);
            plugin.getLogger().warning("Could not send film decoder: " + failure.getMessage());
        }
    }

    /**
     * ViaVersion reports the real client protocol when it translates connections; Paper's value is
     * used when ViaVersion is absent, disabled, returns 0 or less, or fails.
     */
    private int clientProtocol(Player player) {
        Plugin viaPlugin = plugin.getServer().getPluginManager().getPlugin("ViaVersion");
        if (viaPlugin != null && viaPlugin.isEnabled()) {
            try {
                int protocol = ViaVersionClientProtocol.get(player);
                if (protocol > 0) return protocol;
            } catch (LinkageError | RuntimeException failure) {
                if (!warnedViaApi) {
                    warnedViaApi = true;
                    plugin.getLogger().warning("Could not query ViaVersion client protocol; using Paper: "
                            + failure.getMessage());
                }
            }
        }
        return player.getProtocolVersion();
    }

    /** Returns a number that changes each time this player loads a decoder pack, or 0 if none is loaded. */
    public long loadedGeneration(Player player) {
        return loaded.getOrDefault(player.getUniqueId(), 0L);
    }
    public boolean isLoaded(Player player) {return loadedGeneration(player) != 0;}
    public boolean isUnsupported(Player player) {return unsupported.contains(player.getUniqueId());}
    /**
     * Non-fullscreen checks ignore size and experimental flag; a player with the map pack loaded
     * asked about fullscreen gets false.
     */
    public boolean isLoaded(Player player, boolean fullscreen,
                            Screen screen, boolean experimental) {
        PackKey key = loadedPack.get(player.getUniqueId());
        return key != null && key.fullscreen() == fullscreen
                && (!fullscreen || key.experimental() == experimental)
                && (!fullscreen || key.width() == screen.getPixelWidth()
                && key.height() == screen.getPixelHeight()) && isLoaded(player);
    }

    public boolean isDecoderPack(UUID id) {
        // A null id is never a decoder pack.
        return id != null && packs.values().stream().anyMatch(pack -> id.equals(pack.id()));
    }
    public void allowRetry(Player player) {
        // Players with a loaded pack keep their request, so request does not send the same pack
        // again.
        if (!isLoaded(player)) requested.remove(player.getUniqueId());
        unsupported.remove(player.getUniqueId());
    }

    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent event) {
        PackKey packKey = null;
        // Maps the event's pack id back to its key; statuses for other packs are ignored.
        for (Map.Entry<PackKey, DecoderPack> entry : packs.entrySet()) {
            if (entry.getValue().id().equals(event.getID())) {packKey = entry.getKey(); break;}
        }
        if (packKey == null) return;
        UUID id = event.getPlayer().getUniqueId();
        // Statuses for a pack that is no longer the requested one, such as the old pack after a
        // switch, leave the state alone.
        if (!packKey.equals(requested.get(id))) return;
        switch (event.getStatus()) {
            // Each success gets a fresh generation, letting FilmPlaybackGate notice a reload even
            // when the same pack loads again.
            case SUCCESSFULLY_LOADED -> {loadedPack.put(id, packKey); loaded.put(id, generation.incrementAndGet());}
            case DECLINED, FAILED_DOWNLOAD, INVALID_URL, FAILED_RELOAD, DISCARDED -> {
                loaded.remove(id);
                loadedPack.remove(id);
                event.getPlayer().sendMessage("Video playback is unavailable until its decoder pack loads.");
            }
            // Intermediate statuses such as ACCEPTED or DOWNLOADED clear the loaded state until
            // SUCCESSFULLY_LOADED arrives.
            default -> {loaded.remove(id); loadedPack.remove(id);}
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clearing every map lets a rejoining player get the pack and the version check again.
        requested.remove(event.getPlayer().getUniqueId());
        loaded.remove(event.getPlayer().getUniqueId());
        loadedPack.remove(event.getPlayer().getUniqueId());
        unsupported.remove(event.getPlayer().getUniqueId());
    }
}
