/*
 * Resolves the screen named in the arguments and then its running player, and either shows all
 * settings, shows live counters, or reads or changes one setting. Setting ties each alias set to a
 * title, a range and a getter. apply parses and range-checks the raw text and calls the matching
 * setter on the frame processor or packet dispatcher. After a change the getter reads the stored
 * value back, so the reply shows what the player actually holds.
 */
package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.MapTile;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.FrameProcessor;
import de.soldadex.mccinema.video.PacketDispatcher;
import de.soldadex.mccinema.video.VideoPlayer;
import de.soldadex.mccinema.video.film.FilmFrameProcessor;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;

/**
 * Shows and changes the processing and sending settings of a screen's running player. Changes
 * last for that playback only; quality presets are the persistent way.
 */
public class DebugCommand {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    /**
     * Read when the command object is built, so it needs onEnable to have set the instance.
     */
    private final MCCinema plugin = MCCinema.getInstance();

    /**
     * One tunable value. The parser returns null for text that is not a value of the right kind,
     * and the range check is done against min/max (enum settings have none).
     */
    private enum Setting {
        /**
         * min and max apply only to numeric settings. The two enum settings carry 0, 0 and are
         * handled before the range check.
         */
        TEMPORAL("temporal threshold", List.of("temp", "temporal", "temporal-threshold", "tt"), 0, 255,
                v -> v.getFrameProcessor().getTemporalThreshold()),
        PATCH_MODE("patch mode", List.of("patch", "patch-mode", "pm"), 0, 0,
                v -> v.getPacketDispatcher().getPatchMode()),
        PATCH_BLOCK_SIZE("patch block size", List.of("pbs", "patch-block-size"), 8, MapTile.SIZE,
                v -> v.getPacketDispatcher().getPatchBlockSize()),
        FULL_UPDATE_THRESHOLD("full-update threshold", List.of("fut", "full-update-threshold"), 0, 1,
                v -> v.getPacketDispatcher().getFullUpdateThreshold()),
        ERROR_DIFFUSION("error diffusion", List.of("diffusion", "error-diffusion", "ed"), 0, 1,
                v -> v.getFrameProcessor().getErrorDiffusion()),
        ERROR_THRESHOLD("error threshold", List.of("threshold", "error-threshold", "et"), 0, 255,
                v -> v.getFrameProcessor().getErrorThreshold()),
        MAX_PATCHES("max patches", List.of("max-patches", "mpl", "patch-limit"), 1, 64,
                v -> v.getPacketDispatcher().getMaxPatches()),
        MIN_PATCH_AREA("min patch area", List.of("min-patch-area", "mpa"), 1, MapTile.SIZE * MapTile.SIZE,
                v -> v.getPacketDispatcher().getMinPatchArea()),
        DITHER_MODE("dither mode", List.of("mode", "dither-mode", "dm"), 0, 0,
                v -> v.getFrameProcessor().getDitheringMode());

        final String title;
        final List<String> aliases;
        final double min;
        final double max;
        final Function<VideoPlayer, Object> getter;

        Setting(String title, List<String> aliases, double min, double max, Function<VideoPlayer, Object> getter) {
            this.title = title;
            this.aliases = aliases;
            this.min = min;
            this.max = max;
            this.getter = getter;
        }

        /**
         * Case-insensitive and first-match in declaration order. Returns null for unknown words,
         * which onExecute reports as an unknown setting.
         */
        static Setting of(String word) {
            for (Setting setting : values()) {
                if (setting.aliases.contains(word.toLowerCase(Locale.ROOT))) return setting;
            }
            return null;
        }

        /**
         * Only these two parse as doubles. The others use Integer.parseInt, so "1.5" is rejected
         * for them.
         */
        boolean decimal() {
            return this == FULL_UPDATE_THRESHOLD || this == ERROR_DIFFUSION;
        }

        String accepted() {
            if (this == PATCH_MODE) return "one of " + names(PacketDispatcher.PatchMode.values());
            if (this == DITHER_MODE) return "one of " + names(FrameProcessor.DitheringMode.values());
            // The int casts print whole ranges as "0 to 255". Decimal ranges print as doubles,
            // such as "0.0 to 1.0".
            return decimal() ? "a number from " + min + " to " + max : "a whole number from " + (int) min + " to " + (int) max;
        }

        /**
         * Applies the raw value; false when it is not accepted.
         */
        boolean apply(VideoPlayer video, String raw) {
            FrameProcessor frames = video.getFrameProcessor();
            PacketDispatcher packets = video.getPacketDispatcher();
            if (this == PATCH_MODE) {
                PacketDispatcher.PatchMode mode = constant(PacketDispatcher.PatchMode.class, raw);
                if (mode == null) return false;
                packets.setPatchMode(mode);
                return true;
            }
            if (this == DITHER_MODE) {
                FrameProcessor.DitheringMode mode = constant(FrameProcessor.DitheringMode.class, raw);
                if (mode == null) return false;
                frames.setDitheringMode(mode);
                return true;
            }
            double value;
            try {
                // Integers are widened to double here and cast back to int in the switch below.
                value = decimal() ? Double.parseDouble(raw) : Integer.parseInt(raw);
            } catch (NumberFormatException error) {
                return false;
            }
            // The negated form also rejects NaN, which fails both comparisons and would slip past
            // a check written as value < min || value > max.
            if (!(value >= min && value <= max)) return false;
            switch (this) {
                case TEMPORAL -> frames.setTemporalThreshold((int) value);
                case PATCH_BLOCK_SIZE -> packets.setPatchBlockSize((int) value);
                case FULL_UPDATE_THRESHOLD -> packets.setFullUpdateThreshold(value);
                case ERROR_DIFFUSION -> frames.setErrorDiffusion(value);
                case ERROR_THRESHOLD -> frames.setErrorThreshold((int) value);
                case MAX_PATCHES -> packets.setMaxPatches((int) value);
                case MIN_PATCH_AREA -> packets.setMinPatchArea((int) value);
                // The two enum settings returned earlier, so this branch is never taken by them.
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * args = label, screen name[, setting[, value]].
     */
    public void onExecute(String[] args, Player player) {
        // args[0] is the subcommand label.
        if (args.length < 2) {
            player.sendMessage(MM.deserialize("<red>Usage: /mcc debug <screen> [setting [value]]"));
            return;
        }
        Optional<Screen> screen = plugin.getScreenManager().getScreen(args[1]);
        if (screen.isEmpty()) {
            player.sendMessage(MM.deserialize("<red>Screen not found: " + args[1]));
            return;
        }
        VideoPlayer video = plugin.getVideoPlayer(screen.get());
        if (video == null) {
            player.sendMessage(MM.deserialize("<red>Nothing is playing on <white>" + screen.get().getName() + "</white>."));
            return;
        }
        // With no setting word the command behaves like "show".
        String word = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "show";
        if (word.equals("show")) {
            show(player, screen.get(), video);
            return;
        }
        if (word.equals("status")) {
            status(player, screen.get(), video);
            return;
        }
        // "show" and "status" are checked first, so no alias can use those words.
        Setting setting = Setting.of(word);
        if (setting == null) {
            player.sendMessage(MM.deserialize("<red>Unknown setting: " + args[2]));
            return;
        }
        if (args.length < 4) {
            // Without a value the command only reports the current value and what it accepts.
            player.sendMessage(MM.deserialize("<gold>" + setting.title + ": <white>" + setting.getter.apply(video)
                    + " <gray>(" + setting.accepted() + ")"));
            return;
        }
        if (!setting.apply(video, args[3])) {
            player.sendMessage(MM.deserialize("<red>Invalid " + setting.title + " '" + args[3] + "'. <gray>Expected " + setting.accepted() + "."));
            return;
        }
        // Reads the value back through the getter instead of echoing the input, so "007" is
        // reported as 7.
        player.sendMessage(MM.deserialize("<green>" + capitalize(setting.title) + " set to <white>" + setting.getter.apply(video)
                + "</white> on " + screen.get().getName() + "."));
    }

    private void show(Player player, Screen screen, VideoPlayer video) {
        StringBuilder text = new StringBuilder("<gold>Settings of " + screen.getName()
                + " <gray>(preset " + QualityCommand.QualityPreset.of(screen.getQualityPreset()).name().toLowerCase(Locale.ROOT) + ")");
        for (Setting setting : Setting.values()) {
            text.append("\n<gray>").append(setting.title).append(" <dark_gray>[").append(String.join("|", setting.aliases))
                    .append("]</dark_gray>: <white>").append(setting.getter.apply(video));
        }
        FilmFrameProcessor film = video.getFrameProcessor().getFilmFrameProcessor();
        if (film != null) {
            text.append("\n<gray>film high precision: <white>").append(film.isHighPrecision())
                    .append("\n<gray>film flat filter: <white>").append(film.getFlatRange()).append(" / ").append(film.getFlatColorStep());
        }
        player.sendMessage(MM.deserialize(text.toString()));
    }

    private void status(Player player, Screen screen, VideoPlayer video) {
        PacketDispatcher packets = video.getPacketDispatcher();
        StringBuilder text = new StringBuilder("<gold>Status of " + screen.getName() + " <gray>(" + video.getState() + ")")
                .append("\n<gray>timings: <white>").append(MM.escapeTags(video.getPerformanceMetrics().summary()))
                .append("\n<gray>frames sent: <white>").append(packets.getFramesSent())
                .append("<gray>, skipped: <white>").append(packets.getFramesSkipped())
                .append("\n<gray>bytes per viewer (last frame): <white>").append(packets.getLastBytesPerViewer());
        FilmFrameProcessor film = video.getFrameProcessor().getFilmFrameProcessor();
        if (film != null) {
            text.append("\n<gray>film temporal tolerance: <white>").append(film.getTemporalTolerance())
                    .append("\n<gray>film measured bandwidth: <white>")
                    .append(String.format(Locale.ROOT, "%.1f KiB/s", film.getMeasuredBytesPerSecond() / 1024));
        }
        player.sendMessage(MM.deserialize(text.toString()));
    }

    private static <E extends Enum<E>> E constant(Class<E> type, String raw) {
        try {
            // Upper-cases the text and maps hyphens to underscores, so "ab-cd" matches a constant
            // AB_CD. Unknown names give null.
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    private static String names(Enum<?>[] constants) {
        return String.join(", ", Arrays.stream(constants).map(Enum::name).toList());
    }

    private static String capitalize(String text) {
        // Expects a non-empty text, which every Setting title is.
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
