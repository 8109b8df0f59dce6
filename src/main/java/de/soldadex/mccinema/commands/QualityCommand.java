package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.FrameProcessor;
import de.soldadex.mccinema.video.PacketDispatcher;
import de.soldadex.mccinema.video.VideoPlayer;
import de.soldadex.mccinema.video.film.FilmFrameProcessor;

import java.util.Locale;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

/**
 * Quality presets: named bundles of the debug settings, stored on the screen and applied to every
 * playback on it.
 */
public class QualityCommand {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    /**
     * From QUALITY to PERFORMANCE each preset sends fewer changed pixels (coarser dithering, higher
     * change thresholds, fewer and larger patches) at the cost of fidelity.
     */
    public enum QualityPreset {
        QUALITY("Highest fidelity, most bandwidth", FrameProcessor.DitheringMode.FLOYD_STEINBERG, 2, 1.0, 0,
                PacketDispatcher.PatchMode.BOUNDING, 16, 0.5, 32, 16, true, 0, 1),
        // BALANCED dithers with the configured dithering.mode.
        BALANCED("Good picture at moderate bandwidth", null, 8, 0.85, 8,
                PacketDispatcher.PatchMode.BLOCKS, 32, 0.6, 16, 64, false, 8, 4),
        PERFORMANCE("Least bandwidth, coarser picture", FrameProcessor.DitheringMode.ORDERED, 20, 0.6, 16,
                PacketDispatcher.PatchMode.BLOCKS, 64, 0.7, 8, 256, false, 16, 8);

        final String description;
        final FrameProcessor.DitheringMode dithering;
        final int temporalThreshold;
        final double errorDiffusion;
        final int errorThreshold;
        final PacketDispatcher.PatchMode patchMode;
        final int patchBlockSize;
        final double fullUpdateThreshold;
        final int maxPatches;
        final int minPatchArea;
        final boolean filmHighPrecision;
        final int filmFlatRange;
        final int filmFlatColorStep;

        QualityPreset(String description, FrameProcessor.DitheringMode dithering, int temporalThreshold, double errorDiffusion,
                      int errorThreshold, PacketDispatcher.PatchMode patchMode, int patchBlockSize, double fullUpdateThreshold,
                      int maxPatches, int minPatchArea, boolean filmHighPrecision, int filmFlatRange, int filmFlatColorStep) {
            this.description = description;
            this.dithering = dithering;
            this.temporalThreshold = temporalThreshold;
            this.errorDiffusion = errorDiffusion;
            this.errorThreshold = errorThreshold;
            this.patchMode = patchMode;
            this.patchBlockSize = patchBlockSize;
            this.fullUpdateThreshold = fullUpdateThreshold;
            this.maxPatches = maxPatches;
            this.minPatchArea = minPatchArea;
            this.filmHighPrecision = filmHighPrecision;
            this.filmFlatRange = filmFlatRange;
            this.filmFlatColorStep = filmFlatColorStep;
        }

        /**
         * The preset a stored name stands for; "high" is QUALITY, and a missing or unknown name is
         * BALANCED.
         */
        public static QualityPreset of(String name) {
            if (name == null) return BALANCED;
            String upper = name.trim().toUpperCase(Locale.ROOT);
            if (upper.equals("HIGH")) return QUALITY;
            for (QualityPreset preset : values()) {
                if (preset.name().equals(upper)) return preset;
            }
            return BALANCED;
        }

        /** The preset's dithering; BALANCED's is the configured dithering.mode. */
        FrameProcessor.DitheringMode dithering() {
            return dithering == null ? FrameProcessor.configuredMode() : dithering;
        }
    }

    public void show(CommandSender sender, Screen screen) {
        QualityPreset preset = QualityPreset.of(screen.getQualityPreset());
        VideoPlayer video = MCCinema.getInstance().getVideoPlayer(screen);
        sender.sendMessage(MM.deserialize("<gold>Quality of " + screen.getName() + ": <white>" + preset.name().toLowerCase(Locale.ROOT)
                + "</white> <gray>- " + preset.description + "\n" + describe(preset)
                + (video == null ? "" : "\n<gray>Current playback: <white>" + video.getFrameProcessor().getDitheringMode()
                + "<gray>, temporal threshold <white>" + video.getFrameProcessor().getTemporalThreshold()
                + "<gray>, patch mode <white>" + video.getPacketDispatcher().getPatchMode())
                + "\n<gray>Presets: quality (high), balanced, performance"));
    }

    public void apply(CommandSender sender, Screen screen, QualityPreset preset) {
        screen.setQualityPreset(preset.name());
        MCCinema.getInstance().getScreenManager().saveScreens();
        VideoPlayer video = MCCinema.getInstance().getVideoPlayer(screen);
        if (video != null) applyTo(video, preset.name());
        sender.sendMessage(MM.deserialize("<green>Quality of " + screen.getName() + " set to <white>" + preset.name().toLowerCase(Locale.ROOT)
                + "</white>" + (video != null ? " and applied to the current playback." : ".") + "\n" + describe(preset)));
    }

    /**
     * Sets a player's processing and sending settings from the named preset (see QualityPreset.of).
     */
    public static void applyTo(VideoPlayer video, String presetName) {
        QualityPreset preset = QualityPreset.of(presetName);
        FrameProcessor frames = video.getFrameProcessor();
        frames.setDitheringMode(preset.dithering());
        frames.setTemporalThreshold(preset.temporalThreshold);
        frames.setErrorDiffusion(preset.errorDiffusion);
        frames.setErrorThreshold(preset.errorThreshold);
        PacketDispatcher packets = video.getPacketDispatcher();
        packets.setPatchMode(preset.patchMode);
        packets.setPatchBlockSize(preset.patchBlockSize);
        packets.setFullUpdateThreshold(preset.fullUpdateThreshold);
        packets.setMaxPatches(preset.maxPatches);
        packets.setMinPatchArea(preset.minPatchArea);
        FilmFrameProcessor film = frames.getFilmFrameProcessor();
        if (film != null) {
            film.setHighPrecision(preset.filmHighPrecision);
            film.setFlatFilter(preset.filmFlatRange, preset.filmFlatColorStep);
        }
    }

    private static String describe(QualityPreset preset) {
        return "<gray>dither <white>" + preset.dithering() + "<gray>, temporal threshold <white>" + preset.temporalThreshold
                + "<gray>, error diffusion <white>" + preset.errorDiffusion + "<gray>, error threshold <white>" + preset.errorThreshold
                + "\n<gray>patch mode <white>" + preset.patchMode + "<gray>, block size <white>" + preset.patchBlockSize
                + "<gray>, full-update threshold <white>" + preset.fullUpdateThreshold + "<gray>, max patches <white>" + preset.maxPatches
                + "<gray>, min patch area <white>" + preset.minPatchArea
                + "\n<gray>film: high precision <white>" + preset.filmHighPrecision + "<gray>, flat filter <white>"
                + preset.filmFlatRange + "/" + preset.filmFlatColorStep;
    }
}
