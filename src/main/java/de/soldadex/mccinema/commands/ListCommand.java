/*
 * Builds the chat output for the two listing commands: screens and video files. Screen listing
 * runs entirely on the calling thread. It sorts screens by name and attaches a hover card to each
 * screen, built from that screen's VideoPlayer state. Video listing scans the videos folder on the
 * calling thread, then probes each file off the server thread. The probing reads and refreshes a
 * metadata cache for that folder, and the finished lines are sent back on the server thread. Both
 * kinds of hover card are built with the shared line helper, so every entry shows a grey label
 * followed by a white value.
 */
package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.download.YoutubeDownloadManager;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.DcpComposition;
import de.soldadex.mccinema.video.SubtitleFiles;
import de.soldadex.mccinema.video.VideoFileTypes;
import de.soldadex.mccinema.video.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ListCommand {

    /**
     * MCCinema.getInstance() is read when this object is constructed, and the next field uses its
     * result at once, so the plugin instance must already be set; if it is null, the constructor
     * fails.
     */
    private final MCCinema plugin = MCCinema.getInstance();
    private final File videosDir = new File(plugin.getDataFolder(), "videos");
    /**
     * Holds probed media details for files in videosDir; listVideos prunes it to the files still
     * present and saves it after every listing.
     */
    private final VideoListCache cache = new VideoListCache(videosDir);

    public void listScreens(CommandSender sender) {
        // Copied into a new list so that sorting never reorders the manager's collection;
        // CASE_INSENSITIVE_ORDER puts "alpha" before "Beta".
        List<Screen> screens = new ArrayList<>(plugin.getScreenManager().getAllScreens());
        screens.sort(Comparator.comparing(Screen::getName, String.CASE_INSENSITIVE_ORDER));

        if (screens.isEmpty()) {
            sender.sendMessage(Component.text("No screens created yet. Use /mcc create <name>.", NamedTextColor.GRAY));
            return;
        }

        sender.sendMessage(header("Screens", screens.size()));
        for (Screen screen : screens) {
            // A null player means the screen has nothing loaded; statusIcon, statusColor and
            // screenHover all treat that case as idle.
            VideoPlayer player = plugin.getVideoPlayer(screen);
            TextComponent.Builder line = Component.text()
                    .append(Component.text("  " + statusIcon(player) + " ", statusColor(player)))
                    .append(Component.text(screen.getName(), NamedTextColor.WHITE))
                    .append(Component.text("  " + screen.getMapWidth() + "\u00D7" + screen.getMapHeight() + " maps", NamedTextColor.GRAY));
            // A local file takes precedence over the live flag, so a player with both shows the
            // file name rather than LIVE.
            if (player != null && player.getVideoFile() != null) {
                line.append(Component.text("  \u2022  " + player.getVideoFile().getName(), NamedTextColor.DARK_GRAY));
            } else if (player != null && player.isLiveStream()) {
                line.append(Component.text("  \u2022  LIVE", NamedTextColor.RED));
            }
            sender.sendMessage(line.build().hoverEvent(HoverEvent.showText(screenHover(screen, player))));
        }
    }

    public void listVideos(CommandSender sender) {
        // The folder is created on first use; the command stops with an error only when it is
        // neither a directory nor creatable.
        if (!videosDir.isDirectory() && !videosDir.mkdirs()) {
            sender.sendMessage(Component.text("Could not open the videos directory.", NamedTextColor.RED));
            return;
        }
        // listFiles returns null on an I/O error, and that case is reported the same way as an
        // empty folder.
        File[] files = videosDir.listFiles(VideoFileTypes::isPlayable);
        if (files == null || files.length == 0) {
            sender.sendMessage(Component.text("No video files found in " + videosDir.getAbsolutePath(), NamedTextColor.GRAY));
            return;
        }
        // Sorting happens before the async task, and lines are built in array order, so the output
        // comes out sorted by name.
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        sender.sendMessage(Component.text("Reading video details…", NamedTextColor.GRAY));

        // Probing media can be slow; keep it off the server thread and send the result back on it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<Component> lines = new ArrayList<>(files.length);
            // Names of every listed file, collected so the cache can drop entries for files that
            // were removed or renamed.
            Set<String> names = new LinkedHashSet<>();
            for (File file : files) {
                names.add(file.getName());
                lines.add(videoLine(file));
            }
            cache.retain(names);
            // A failed save is only logged; the listing is still sent and the in-memory cache
            // keeps its entries.
            try { cache.save(); } catch (Exception e) {
                plugin.getLogger().warning("Could not save video list metadata cache: " + e.getMessage());
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A player who logged off while probing ran receives nothing; console and other
                // non-player senders always receive the result.
                if (sender instanceof Player player && !player.isOnline()) return;
                sender.sendMessage(header("Videos", lines.size()));
                for (Component line : lines) sender.sendMessage(line);
            });
        });
    }

    private Component videoLine(File file) {
        // A cache hit skips probing entirely; on a miss the file is probed and the result is
        // stored.
        YoutubeDownloadManager.MediaDetails details = cache.get(file);
        if (details == null) {
            try {
                // A DCP is resolved using dcp-cache under the plugin folder as its working
                // directory, and its picture asset is probed as the main media.
                if (DcpComposition.isDcp(file)) {
                    DcpComposition dcp = DcpComposition.resolve(file, new File(plugin.getDataFolder(), "dcp-cache"));
                    details = plugin.getYoutubeDownloadManager().probeMedia(dcp.picture());
                    if (details != null) {
                        // Sound is probed only when the picture probe succeeded and the
                        // composition has a sound asset; without a sound result the audio codec
                        // stays null and shows as None.
                        YoutubeDownloadManager.MediaDetails sound = dcp.sound() == null ? null : plugin.getYoutubeDownloadManager().probeMedia(dcp.sound());
                        details = withDcpDetails(details, sound, dcp.subtitles().names());
                    }
                } else details = plugin.getYoutubeDownloadManager().probeMedia(file);
                // Only non-null probe results are cached, so a file that failed is probed again on
                // the next listing.
                if (details != null) cache.put(file, details);
            } catch (Exception e) {
                // Any exception during resolving or probing leaves the file in the list with an
                // "Unavailable" hover instead of dropping it.
                details = null;
                plugin.getLogger().warning("Could not inspect " + file.getName() + ": " + e.getMessage());
            }
        }
        // Directories are treated as DCP compositions here, where File.length says nothing useful,
        // so they are labelled DCP instead of a size.
        String size = file.isDirectory() ? "DCP" : formatFileSize(file.length());
        Component line = Component.text("  ", NamedTextColor.GRAY)
                .append(Component.text(file.getName(), NamedTextColor.WHITE))
                .append(Component.text("  " + size, NamedTextColor.DARK_GRAY));
        return line.hoverEvent(HoverEvent.showText(videoHover(file, details)));
    }

    /**
     * Merges a DCP's picture and sound probes into one record. Size, duration, frame rate, aspect
     * and video codec come from the picture, and the audio codec from the sound. Subtitles are the
     * picture's embedded tracks followed by the composition's names, with duplicates removed in
     * first-seen order. Bit rates add: 250,000,000 + 4,608,000 = 254,608,000, which shows as 254.6
     * Mb/s.
     */
    private static YoutubeDownloadManager.MediaDetails withDcpDetails(YoutubeDownloadManager.MediaDetails picture,
                                                                      YoutubeDownloadManager.MediaDetails sound,
                                                                      List<String> subtitles) {
        LinkedHashSet<String> names = new LinkedHashSet<>(picture.embeddedSubtitles());
        names.addAll(subtitles);
        return new YoutubeDownloadManager.MediaDetails(picture.width(), picture.height(), picture.durationMs(),
                picture.frameRate(), picture.aspect(), picture.videoCodec(), sound == null ? null : sound.audioCodec(),
                List.copyOf(names), picture.bitRate() + (sound == null ? 0L : sound.bitRate()));
    }

    private Component videoHover(File file, YoutubeDownloadManager.MediaDetails details) {
        TextComponent.Builder hover = Component.text().append(Component.text(file.getName(), NamedTextColor.GOLD));
        if (details == null) {
            // With no details, only the subtitle languages found in sidecar files and the size are
            // added below.
            line(hover, "Details", "Unavailable (media probe failed)");
        } else {
            line(hover, "Resolution", details.width() > 0 && details.height() > 0 ? details.width() + "\u00D7" + details.height() : "Unknown");
            line(hover, "Aspect ratio", aspect(details));
            line(hover, "Length", details.durationMs() > 0 ? VideoPlayer.formatDuration(details.durationMs()) : "Unknown");
            // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is;
            // 23.976 becomes "23.98 fps".
            line(hover, "Frame rate", details.frameRate() > 0 ? String.format(Locale.ROOT, "%.2f fps", details.frameRate()) : "Unknown");
            line(hover, "Video", details.videoCodec() == null ? "Unknown" : details.videoCodec());
            line(hover, "Audio", details.audioCodec() == null ? "None" : details.audioCodec());
            if (details.bitRate() > 0) {
                // Bit rate is in bits per second, so 8,500,000 shows as 8.5 Mb/s; a zero or
                // negative rate omits the line.
                line(hover, "Bitrate", String.format(Locale.ROOT, "%.1f Mb/s", details.bitRate() / 1_000_000d));
            }
        }
        // Embedded tracks come first, then sidecar languages; the set drops a language found in
        // both.
        LinkedHashSet<String> subtitles = new LinkedHashSet<>(details == null ? List.of() : details.embeddedSubtitles());
        subtitles.addAll(sidecarLanguages(file));
        line(hover, "Subtitles", subtitles.isEmpty() ? "None" : String.join(", ", subtitles));
        line(hover, "File size", file.isDirectory() ? "DCP directory" : formatFileSize(file.length()));
        return hover.build();
    }

    /**
     * Collects the language of each subtitle sidecar that SubtitleFiles finds for a regular file;
     * directories return an empty list, since DCP subtitles are merged in by withDcpDetails
     * instead.
     */
    private static List<String> sidecarLanguages(File file) {
        if (file.isDirectory()) return List.of();
        List<String> languages = new ArrayList<>();
        for (File sidecar : SubtitleFiles.find(file)) languages.add(SubtitleFiles.language(file, sidecar));
        return languages;
    }

    private static Component screenHover(Screen screen, VideoPlayer player) {
        TextComponent.Builder hover = Component.text().append(Component.text(screen.getName(), NamedTextColor.GOLD));
        // Without a player the screen shows as Idle; otherwise it shows the state's enum name, for
        // example PLAYING.
        line(hover, "Status", player == null ? "Idle" : player.getState().name());
        line(hover, "Maps", screen.getMapWidth() + "\u00D7" + screen.getMapHeight() + " (" + screen.getTotalMaps() + " total)");
        line(hover, "Resolution", screen.getPixelWidth() + "\u00D7" + screen.getPixelHeight());
        line(hover, "Aspect ratio", screen.getAspectRatio().getDisplayName());
        line(hover, "Quality", screen.getQualityPreset().toLowerCase(Locale.ROOT));
        line(hover, "Viewers", Integer.toString(screen.getViewers().size()));
        // Location and facing appear only once the screen has an origin, and facing is skipped
        // when it is null even if an origin is set.
        if (screen.getOrigin() != null) {
            Location origin = screen.getOrigin();
            String world = origin.getWorld() == null ? "Unknown world" : origin.getWorld().getName();
            line(hover, "Location", world + "  " + origin.getBlockX() + ", " + origin.getBlockY() + ", " + origin.getBlockZ());
            if (screen.getFacing() != null) line(hover, "Facing", screen.getFacing().name());
        }
        if (player != null) {
            if (player.getVideoFile() != null) {
                line(hover, "Playing", player.getVideoFile().getName());
            } else if (player.isLiveStream()) {
                line(hover, "Stream", player.getSourceName());
            }
            // Progress appears only when the total duration is known, that is, positive.
            if (player.getTotalDurationMs() > 0) {
                line(hover, "Progress", VideoPlayer.formatDuration(player.getCurrentTimeMs())
                        + " / " + VideoPlayer.formatDuration(player.getTotalDurationMs()));
            }
        }
        return hover.build();
    }

    /**
     * Each entry starts with a newline, so the title appended first stays on its own line and
     * every label/value pair follows below it.
     */
    private static void line(TextComponent.Builder hover, String label, String value) {
        hover.append(Component.text("\n" + label + ": ", NamedTextColor.GRAY))
                .append(Component.text(value, NamedTextColor.WHITE));
    }

    private static Component header(String title, int count) {
        return Component.text(title + " (" + count + ")", NamedTextColor.GOLD);
    }

    /**
     * Uses the probe's aspect string unless it is null, blank, "0:1" or "N/A". Otherwise it
     * derives a ratio from the pixel size, so 1920/1080 = 1.777… shows as "1.78:1". When either
     * dimension is not positive it returns "Unknown".
     */
    private static String aspect(YoutubeDownloadManager.MediaDetails details) {
        String value = details.aspect();
        if (value != null && !value.isBlank() && !value.equals("0:1") && !value.equals("N/A")) return value;
        return details.width() > 0 && details.height() > 0
                ? String.format(Locale.ROOT, "%.2f:1", (double) details.width() / details.height())
                : "Unknown";
    }

    /**
     * States other than PLAYING, PAUSED and LOADING share the idle circle with a missing player;
     * statusColor uses the same split.
     */
    private static String statusIcon(VideoPlayer player) {
        if (player == null) return "○";
        return switch (player.getState()) {
            case PLAYING -> "▶";
            case PAUSED -> "⏸";
            case LOADING -> "⟳";
            default -> "○";
        };
    }

    private static NamedTextColor statusColor(VideoPlayer player) {
        if (player == null) return NamedTextColor.DARK_GRAY;
        return switch (player.getState()) {
            case PLAYING -> NamedTextColor.GREEN;
            case PAUSED -> NamedTextColor.YELLOW;
            case LOADING -> NamedTextColor.AQUA;
            default -> NamedTextColor.DARK_GRAY;
        };
    }

    /**
     * Uses binary units with thresholds at 1024, 1024² and 1024³ bytes: 1,536 bytes gives "1.5
     * KiB" and 1,572,864 gives "1.5 MiB".
     */
    private static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.1f GiB", bytes / (1024.0 * 1024 * 1024));
    }
}
