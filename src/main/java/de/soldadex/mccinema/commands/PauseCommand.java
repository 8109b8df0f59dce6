package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.VideoPlayer;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

public class PauseCommand {

	private final MCCinema plugin = MCCinema.getInstance();
	private static final MiniMessage MM = MiniMessage.miniMessage();

	/** Only a playing video can be paused; the picture stays on its last frame. */
	public void onExecute(CommandSender sender, Screen screen) {
		VideoPlayer player = plugin.getVideoPlayer(screen);
		if (player == null) {
			sender.sendMessage(MM.deserialize("<red>No video player for this screen!"));
			return;
		}
		if (player.getState() != VideoPlayer.State.PLAYING) {
			sender.sendMessage(MM.deserialize(player.getState() == VideoPlayer.State.PAUSED
					? "<yellow>Playback is already paused." : "<yellow>Nothing is playing on this screen."));
			return;
		}
		player.pause();
		sender.sendMessage(MM.deserialize("<yellow>⏸ Paused at " + VideoPlayer.formatDuration(player.getCurrentTimeMs())));
	}
}
