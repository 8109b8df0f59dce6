package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.VideoPlayer;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

public class SeekCommand {

	private final MCCinema plugin = MCCinema.getInstance();
	private static final MiniMessage MM = MiniMessage.miniMessage();

	/** Live streams, unknown lengths and times at or past the end are refused. */
	public void onExecute(CommandSender sender, Screen screen, Long ms) {
		VideoPlayer player = plugin.getVideoPlayer(screen);
		if (player == null) {
			sender.sendMessage(MM.deserialize("<red>No video player for this screen!"));
			return;
		}
		if (player.getState() != VideoPlayer.State.PLAYING && player.getState() != VideoPlayer.State.PAUSED) {
			sender.sendMessage(MM.deserialize("<yellow>Nothing is playing on this screen."));
			return;
		}
		if (player.isLiveStream()) {
			sender.sendMessage(MM.deserialize("<red>Cannot seek in a live stream."));
			return;
		}
		if (player.getTotalDurationMs() <= 0) {
			sender.sendMessage(MM.deserialize("<red>The length of this video is unknown, so it cannot seek."));
			return;
		}
		if (ms >= player.getTotalDurationMs()) {
			sender.sendMessage(MM.deserialize("<red>" + VideoPlayer.formatDuration(ms) + " is past the end of the video ("
					+ VideoPlayer.formatDuration(player.getTotalDurationMs()) + ")."));
			return;
		}
		if (!player.seek(ms)) {
			sender.sendMessage(MM.deserialize("<red>Could not seek now."));
			return;
		}
		sender.sendMessage(MM.deserialize("<green>⏩ Jumped to " + VideoPlayer.formatDuration(ms)));
	}
}
