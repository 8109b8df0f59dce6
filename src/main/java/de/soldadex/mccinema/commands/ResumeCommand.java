package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.VideoPlayer;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

public class ResumeCommand {

	private final MCCinema plugin = MCCinema.getInstance();
	private static final MiniMessage MM = MiniMessage.miniMessage();

	/** Only a paused video can be resumed; it continues from the frozen frame. */
	public void onExecute(CommandSender sender, Screen screen) {
		VideoPlayer player = plugin.getVideoPlayer(screen);
		if (player == null) {
			sender.sendMessage(MM.deserialize("<red>No video player for this screen!"));
			return;
		}
		if (player.getState() != VideoPlayer.State.PAUSED) {
			sender.sendMessage(MM.deserialize("<yellow>Playback is not paused."));
			return;
		}
		player.resume();
		sender.sendMessage(MM.deserialize("<green>▶ Resumed at " + VideoPlayer.formatDuration(player.getCurrentTimeMs())));
	}
}
