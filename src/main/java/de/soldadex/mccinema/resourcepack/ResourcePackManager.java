/*
 * Serves zip files over HTTP so that clients can download them by URL. hostResourcePack reads and
 * hashes the file, starts the shared server on first use, and registers the bytes under a path
 * that contains the hash. The request handler looks each path up, so a pack is served exactly
 * while it is registered. Two maps hold the same entries: one keyed by the caller's key for
 * replacing and removing, and one keyed by URL path for requests.
 */
package de.soldadex.mccinema.resourcepack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import de.soldadex.mccinema.MCCinema;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * Serves resource packs from a built-in HTTP server. The server starts with the first hosted pack
 * and listens on {@code resourcepack.bind-address}:{@code resourcepack.port}; URLs name
 * {@code resourcepack.public-address} and the pack's SHA-1, so changed content gets a new URL.
 */
public class ResourcePackManager {

    /** {@code hash} is the SHA-1 of the zip, as {@code Player.addResourcePack} takes it. */
    public record HostedResourcePack(String url, byte[] hash) {
    }

    /**
     * The whole zip is kept in memory and written out on every request; onStop is kept here so
     * that remove can run it.
     */
    private record Entry(String path, byte[] content, Runnable onStop) {
    }

    private final MCCinema plugin;
    /**
     * Both maps are concurrent because handle reads byPath on server threads while the plugin
     * changes them.
     */
    private final Map<String, Entry> byKey = new ConcurrentHashMap<>();
    private final Map<String, Entry> byPath = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public ResourcePackManager(MCCinema plugin) {
        this.plugin = plugin;
    }

    /**
     * Hosts the zip under the key, replacing a pack hosted under the same key. {@code onStart}
     * runs once the pack is served, {@code onStop} when it stops being served (remove or
     * shutdown); either may be null. Returns null, after logging why, when the pack cannot be
     * read or the server cannot start.
     */
    public HostedResourcePack hostResourcePack(String key, File zip, Runnable onStart, Runnable onStop) {
        try {
            byte[] content = Files.readAllBytes(zip.toPath());
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(content);
            // Reading, hashing and starting the server all happen before remove, so if any of them
            // fails, the pack already under this key stays served.
            int port = startServer();
            String hex = HexFormat.of().formatHex(hash);
            // Key characters other than letters, digits, dot, underscore and hyphen become
            // underscores, so the key "My Pack!" gives /packs/<40 hex digits>/My_Pack_.zip.
            String path = "/packs/" + hex + "/" + key.replaceAll("[^A-Za-z0-9._-]", "_") + ".zip";
            // The old entry's onStop runs before the new entry is registered.
            remove(key);
            Entry entry = new Entry(path, content, onStop);
            byPath.put(path, entry);
            byKey.put(key, entry);
            // The default address is reachable only from the server's own machine.
            String address = plugin.getConfig().getString("resourcepack.public-address", "127.0.0.1");
            if (onStart != null) onStart.run();
            return new HostedResourcePack("http://" + address + ":" + port + path, hash);
        } catch (IOException | RuntimeException | NoSuchAlgorithmException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not host resource pack " + key + ": " + failure, failure);
            return null;
        }
    }

    /** Stops serving the pack hosted under the key; unknown keys are ignored. */
    public void remove(String key) {
        Entry entry = byKey.remove(key);
        if (entry == null) return;
        // The conditional remove matters because two keys with the same sanitised name and the
        // same content share one path, and a newer entry at that path is left in place.
        byPath.remove(entry.path(), entry);
        if (entry.onStop() != null) entry.onStop().run();
    }

    public synchronized void shutdown() {
        // ConcurrentHashMap's key view allows removal while it is iterated.
        for (String key : byKey.keySet()) remove(key);
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges, and stop does not
            // shut down the executor it was given.
            server.stop(0);
            executor.shutdown();
            // Clearing this lets the next hostResourcePack start a fresh server.
            server = null;
        }
    }

    private synchronized int startServer() throws IOException {
        if (server == null) {
            String bind = plugin.getConfig().getString("resourcepack.bind-address", "0.0.0.0");
            // Bind address and port are read only when the server starts. A port of 0 lets the
            // system choose, so the port is taken from the bound address.
            int port = plugin.getConfig().getInt("resourcepack.port", 8765);
            HttpServer created = HttpServer.create(new InetSocketAddress(bind, port), 0);
            created.createContext("/", this::handle);
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "MCCinema resource-pack server");
                // Daemon threads do not keep the JVM running if shutdown is never called.
                thread.setDaemon(true);
                return thread;
            });
            created.setExecutor(executor);
            created.start();
            server = created;
            plugin.getLogger().info("Serving resource packs on " + bind + ":" + created.getAddress().getPort());
        }
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Closing the exchange ends every response, including the 404.
        try (exchange) {
            Entry entry = byPath.get(exchange.getRequestURI().getPath());
            if (entry == null) {
                // A length of -1 sends headers only, with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, entry.content().length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(entry.content());
            }
        }
    }
}
