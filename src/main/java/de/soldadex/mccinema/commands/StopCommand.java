/*
 * Stops the video player bound to a screen, blanks the screen and confirms to the sender; a screen
 * with no player gets an error instead.
 */
package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.VideoPlayer;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

public class StopCommand {

	private final MCCinema plugin = MCCinema.getInstance();
	private static final MiniMessage MM = MiniMessage.miniMessage();

	public void onExecute(CommandSender sender, Screen screen) {
		VideoPlayer player = plugin.getVideoPlayer(screen);
		if (player == null) {
			sender.sendMessage(MM.deserialize("<red>No video player for this screen!"));
			return;
		}
		player.stop();
		// Filling the screen with the blank color after stopping clears whatever was drawn last.
		plugin.getScreenManager().fillScreenWithBlankColor(screen);
		sender.sendMessage(MM.deserialize("<red>⏹ Stopped playback"));
	}
}
