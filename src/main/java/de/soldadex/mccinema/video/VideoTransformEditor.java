/*
 * Runs crop-editing sessions, one per player, on screens that are playing a local video file, and
 * keeps finished crops. start records the screen, its VideoPlayer and the transform in effect.
 * Hotbar and head-move events then build new VideoTransforms from the current one and push them to
 * the player. save, reset, cancel, stopEditing or quitting change or end the session. Saved crops
 * live in the saved and sources maps under the subtitle manager's key for the file, and every
 * store rewrites the whole YAML file from those maps, which load fills once at construction.
 */
package de.soldadex.mccinema.video;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.Screen;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Live crop editing: while a player edits a screen, scrolling the hotbar zooms and turning the
 * head pans the playing picture. Saved crops are kept per local video file in
 * video-transforms.yml, keyed like SubtitleSettingsManager keys subtitle choices.
 */
public final class VideoTransformEditor implements Listener {

    /**
     * Outcome of start, so the caller can pick its message; only STARTED opens a session.
     */
    public enum StartResult { STARTED, ALREADY_EDITING, NO_PLAYING_LOCAL_VIDEO, SCREEN_BUSY }

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /** Zoom change per hotbar slot scrolled. */
    private static final double ZOOM_STEP = 0.25;
    /** Degrees of head turn that pan across one whole picture at zoom 1. */
    private static final double PAN_DEGREES = 90;

    private final MCCinema plugin;
    private final File dataFile;
    /**
     * Open sessions by player UUID. A player has at most one, and start refuses a second session
     * on a screen with the same name.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Saved crops by file key. sources holds, under the same key, the identity string that is
     * written beside each crop, so a rewrite of the file keeps it.
     */
    private final Map<String, VideoTransform> saved = new HashMap<>();
    private final Map<String, String> sources = new HashMap<>();

    private static final class Session {
        final Screen screen;
        final VideoPlayer video;
        /**
         * The transform in effect when editing began, which cancel puts back.
         */
        final VideoTransform before;

        Session(Screen screen, VideoPlayer video, VideoTransform before) {
            this.screen = screen;
            this.video = video;
            this.before = before;
        }
    }

    public VideoTransformEditor(MCCinema plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "video-transforms.yml");
        // load runs only here, so the maps reflect the file as it was when the editor was built.
        load();
    }

    public StartResult start(Player player, Screen screen) {
        if (sessions.containsKey(player.getUniqueId())) return StartResult.ALREADY_EDITING;
        for (Session session : sessions.values()) {
            // Screens are matched by name, not by identity, both here and in stopEditing.
            if (session.screen.getName().equals(screen.getName())) return StartResult.SCREEN_BUSY;
        }
        VideoPlayer video = plugin.getVideoPlayer(screen);
        // Without a local file there is nothing to key a saved crop by, so no session opens.
        if (video == null || video.getVideoFile() == null) return StartResult.NO_PLAYING_LOCAL_VIDEO;
        // Snapshots the current transform as the cancel target before any edit changes it.
        sessions.put(player.getUniqueId(), new Session(screen, video, video.getTransform()));
        player.sendMessage(MM.deserialize("<green>Editing the crop of <white>" + screen.getName() + "</white>.\n"
                + "<gray>Scroll the hotbar to zoom, turn your head to move the picture.\n"
                + "<gray>Then <white>/mcc crop save</white>, <white>/mcc crop reset</white> or <white>/mcc crop cancel</white>."));
        showStatus(player, video.getTransform());
        return StartResult.STARTED;
    }

    public boolean save(Player player) {
        // The session is removed before storing, so editing ends even when the write fails; the
        // transform stays applied on the player either way.
        Session session = sessions.remove(player.getUniqueId());
        if (session == null) return false;
        VideoTransform transform = session.video.getTransform();
        File file = session.video.getVideoFile();
        if (store(file, transform)) {
            player.sendMessage(MM.deserialize("<green>Crop saved for <white>" + file.getName() + "</white>: " + describe(transform)));
        } else {
            player.sendMessage(MM.deserialize("<red>The crop is applied but could not be saved. <gray>See the server log."));
        }
        return true;
    }

    public boolean reset(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return false;
        // Reset keeps the session open, so cancel still restores the crop from before the session,
        // not DEFAULT.
        session.video.setTransform(VideoTransform.DEFAULT);
        player.sendMessage(MM.deserialize("<yellow>Crop reset. <gray>Keep editing, or save or cancel."));
        showStatus(player, VideoTransform.DEFAULT);
        return true;
    }

    /**
     * Ends the player's session and restores the transform from before it started. False when the
     * player was not editing.
     */
    public boolean cancel(Player player, boolean notify) {
        Session session = sessions.remove(player.getUniqueId());
        if (session == null) return false;
        session.video.setTransform(session.before);
        if (notify) player.sendMessage(MM.deserialize("<yellow>Crop editing cancelled; the previous crop is back."));
        return true;
    }

    /**
     * Ends any session on this screen without restoring, because its playback is over.
     */
    public void stopEditing(Screen screen) {
        // An explicit iterator lets entries be removed while scanning the map.
        for (Iterator<Map.Entry<UUID, Session>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Session> entry = it.next();
            if (!entry.getValue().screen.getName().equals(screen.getName())) continue;
            it.remove();
            // The player may no longer be online, hence the null check before messaging.
            Player player = plugin.getServer().getPlayer(entry.getKey());
            if (player != null) player.sendMessage(MM.deserialize("<yellow>Crop editing ended because playback stopped."));
        }
    }

    /**
     * Files with no saved crop get DEFAULT, zoom 1 and centred. This is synchronized like store,
     * which writes the saved map.
     */
    public synchronized VideoTransform saved(File video) {
        return saved.getOrDefault(plugin.getSubtitleSettingsManager().key(video), VideoTransform.DEFAULT);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onItemHeld(PlayerItemHeldEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null) return;
        // Example: slot 3 to 2 gives delta -1; slot 8 to 0 gives -8, which is wrapped to +1 below.
        int delta = event.getNewSlot() - event.getPreviousSlot();
        // The hotbar wraps around: 8 -> 0 is one slot forward, not eight back.
        if (delta > 4) delta -= 9;
        if (delta < -4) delta += 9;
        // The held slot stays put while editing; scrolling towards lower slots zooms in.
        event.setCancelled(true);
        VideoTransform current = session.video.getTransform();
        // Each slot is one ZOOM_STEP, so delta -1 at zoom 1 gives 1.25. The constructor clamps the
        // result to 1..MAX_ZOOM, so scrolling past either end yields an equal transform and apply
        // sends nothing.
        apply(event.getPlayer(), session, new VideoTransform(current.zoom() - delta * ZOOM_STEP, current.focusX(), current.focusY()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null || event.getTo() == null) return;
        double yaw = event.getTo().getYaw() - event.getFrom().getYaw();
        double pitch = event.getTo().getPitch() - event.getFrom().getPitch();
        // Wraps the yaw change into -180..180, so crossing the 0/360 seam counts as a small turn:
        // 350 to 10 gives -340, then 200, then 20.
        yaw = ((yaw % 360) + 540) % 360 - 180;
        // Walking without turning the head leaves the crop alone.
        if (yaw == 0 && pitch == 0) return;
        VideoTransform current = session.video.getTransform();
        // Pan per degree shrinks as zoom grows. At zoom 2 the scale is 180, so an 18-degree turn
        // moves the focus by 0.1 of the source, and the constructor keeps the result within the
        // margins.
        double scale = PAN_DEGREES * current.zoom();
        // Turning right or looking down moves the view right or down in the picture.
        apply(event.getPlayer(), session, new VideoTransform(current.zoom(),
                current.focusX() + yaw / scale, current.focusY() + pitch / scale));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quitting acts as a silent cancel that restores the earlier crop; for a player who was
        // not editing it does nothing.
        cancel(event.getPlayer(), false);
    }

    private void apply(Player player, Session session, VideoTransform transform) {
        // Records compare by value, so an edit that clamps to no change sends neither a new
        // transform nor an action bar.
        if (transform.equals(session.video.getTransform())) return;
        session.video.setTransform(transform);
        showStatus(player, transform);
    }

    private void showStatus(Player player, VideoTransform transform) {
        player.sendActionBar(MM.deserialize("<gold>Crop</gold> <gray>" + describe(transform)));
    }

    private static String describe(VideoTransform transform) {
        // Locale.ROOT keeps the decimal point a dot whatever the server locale.
        return String.format(Locale.ROOT, "zoom %.2fx, focus %.2f / %.2f", transform.zoom(), transform.focusX(), transform.focusY());
    }

    /**
     * Rebuilds the whole YAML from memory each time, so every saved crop is rewritten, not only
     * this one. The in-memory entry is updated even if the write fails.
     */
    private synchronized boolean store(File video, VideoTransform transform) {
        String id = plugin.getSubtitleSettingsManager().key(video);
        saved.put(id, transform);
        sources.put(id, plugin.getSubtitleSettingsManager().identity(video));
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, VideoTransform> entry : saved.entrySet()) {
            String path = "videos." + entry.getKey();
            config.set(path + ".source", sources.get(entry.getKey()));
            config.set(path + ".zoom", entry.getValue().zoom());
            config.set(path + ".focus-x", entry.getValue().focusX());
            config.set(path + ".focus-y", entry.getValue().focusY());
        }
        try {
            config.save(dataFile);
            return true;
        } catch (IOException error) {
            plugin.getLogger().log(Level.SEVERE, "Could not save video crops", error);
            return false;
        }
    }

    private void load() {
        if (!dataFile.isFile()) return;
        ConfigurationSection videos = YamlConfiguration.loadConfiguration(dataFile).getConfigurationSection("videos");
        if (videos == null) return;
        for (String id : videos.getKeys(false)) {
            ConfigurationSection entry = videos.getConfigurationSection(id);
            if (entry == null) continue;
            // Missing keys default to zoom 1 and centred, and the VideoTransform constructor
            // clamps any out-of-range stored values.
            saved.put(id, new VideoTransform(entry.getDouble("zoom", 1), entry.getDouble("focus-x", .5), entry.getDouble("focus-y", .5)));
            // An entry without a source uses its key as the source.
            sources.put(id, entry.getString("source", id));
        }
    }
}
