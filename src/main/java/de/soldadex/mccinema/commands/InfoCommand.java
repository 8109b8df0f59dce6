package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.VideoPlayer;

import java.util.Locale;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/**
 * Shows a screen's size, place and quality, and what it is playing.
 */
public class InfoCommand {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final MCCinema plugin = MCCinema.getInstance();

    public void onExecute(CommandSender sender, Screen screen) {
        Location origin = screen.getOrigin();
        StringBuilder text = new StringBuilder("<gold><bold>Screen " + MM.escapeTags(screen.getName()) + "</bold></gold>")
                .append(line("Maps", screen.getMapWidth() + "×" + screen.getMapHeight() + " (" + screen.getTotalMaps() + " total)"))
                .append(line("Resolution", screen.getPixelWidth() + "×" + screen.getPixelHeight()))
                .append(line("Aspect ratio", screen.getAspectRatio().getDisplayName()))
                .append(line("Quality", screen.getQualityPreset().toLowerCase(Locale.ROOT)))
                .append(line("Location", screen.getWorld().getName() + "  " + origin.getBlockX() + ", " + origin.getBlockY() + ", " + origin.getBlockZ()))
                .append(line("Facing", screen.getFacing().name()))
                .append(line("Viewers", Integer.toString(screen.getViewers().size())));

        VideoPlayer video = plugin.getVideoPlayer(screen);
        if (video == null) {
            text.append(line("Status", "Idle"));
        } else {
            text.append(line("Status", video.getState().name()));
            if (video.getVideoFile() != null) {
                text.append(line("Source", video.getVideoFile().getName()));
            } else {
                text.append(line("Source", (video.isLiveStream() ? "LIVE " : "") + video.getSourceName()));
            }
            if (video.getTotalDurationMs() > 0) {
                text.append(line("Progress", VideoPlayer.formatDuration(video.getCurrentTimeMs())
                        + " / " + VideoPlayer.formatDuration(video.getTotalDurationMs())));
            } else {
                text.append(line("Progress", VideoPlayer.formatDuration(video.getCurrentTimeMs())));
            }
            text.append(line("Timings", video.getPerformanceMetrics().summary()));
        }
        sender.sendMessage(MM.deserialize(text.toString()));
    }

    private static String line(String label, String value) {
        return "\n<gray>" + label + ": <white>" + MM.escapeTags(value) + "</white>";
    }
}
