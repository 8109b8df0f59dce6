/*
 * Lets a player view and pick personal subtitle tracks for a screen's current local video. Also
 * lets a sender save a per-video setting that shows one track on the screen for everyone. Every
 * entry point first calls playable, which rejects screens that lack a player, a video file or any
 * subtitle track. While the admin setting is enabled, personal selections are refused. The admin
 * setting is saved through the subtitle settings manager, keyed by the video file, before it is
 * applied to the player.
 */
package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.SubtitleCatalog;
import de.soldadex.mccinema.video.SubtitleSettingsManager;
import de.soldadex.mccinema.video.VideoPlayer;

import java.io.File;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SubtitleCommand {

	private final MCCinema plugin = MCCinema.getInstance();

	public void show(Player player, Screen screen) {
		VideoPlayer video = playable(screen, player);
		if (video == null) return;

		SubtitleCatalog catalog = video.getSubtitleCatalog();
		String personal = video.getPersonalSubtitleTrack(player.getUniqueId());
		SubtitleSettingsManager.Setting admin = video.getSubtitleSetting();
		player.sendMessage(Component.text("Subtitle tracks: " + String.join(", ", catalog.names()), NamedTextColor.GOLD));
		// When the admin setting is on but names no track, the catalog's first track is reported
		// as the one shown.
		player.sendMessage(Component.text(admin.enabled()
				? "Screen subtitles: " + (admin.track() == null ? catalog.firstName() : admin.track()) + " (admin controlled)"
				: "Your action-bar subtitles: " + (personal == null ? "off" : personal), NamedTextColor.GRAY));
		player.sendMessage(Component.text("Use /mcc subtitle " + screen.getName() + " on|off or select <track>.", NamedTextColor.GRAY));
	}

	public void personal(Player player, Screen screen, String action, String trackArgument) {
		VideoPlayer video = playable(screen, player);
		if (video == null) return;
		if (video.getSubtitleSetting().enabled()) {
			player.sendMessage(Component.text("Subtitles are displayed on this screen by an admin setting.", NamedTextColor.YELLOW));
			return;
		}
		// "off" clears the selection, "on" picks the catalog's first track, and any other action
		// uses the track argument, trimmed and lower-cased with the root locale so matching does
		// not depend on the server locale.
		String selection = action.equals("off") ? null
				: action.equals("on") ? video.getSubtitleCatalog().firstName()
				: trackArgument.strip().toLowerCase(Locale.ROOT);
		if (selection != null && video.getSubtitleCatalog().get(selection) == null) {
			player.sendMessage(Component.text("Unknown subtitle track. Available: " + String.join(", ", video.getSubtitleCatalog().names()),
					NamedTextColor.RED));
			return;
		}
		video.setPersonalSubtitleTrack(player.getUniqueId(), selection);
		player.sendMessage(Component.text("Your subtitles: " + (selection == null ? "off" : selection), NamedTextColor.GREEN));
	}

	public void global(CommandSender sender, Screen screen, String action, String trackArgument) {
		VideoPlayer video = playable(screen, sender);
		if (video == null) return;
		SubtitleSettingsManager.Setting previous = video.getSubtitleSetting();
		// With no track argument the previously saved track is kept, so switching the setting on
		// or off keeps the chosen track.
		String track = trackArgument == null ? previous.track()
				: trackArgument.strip().toLowerCase(Locale.ROOT);
		if (trackArgument != null && video.getSubtitleCatalog().get(track) == null) {
			sender.sendMessage(Component.text("Unknown subtitle track. Available: " + String.join(", ", video.getSubtitleCatalog().names()),
					NamedTextColor.RED));
			return;
		}
		// For any action other than off, a missing track or one absent from the catalog falls back
		// to the first track. For example, a saved track that is not in the current catalog is
		// replaced by firstName().
		if (!action.equals("off") && (track == null || video.getSubtitleCatalog().get(track) == null)) {
			track = video.getSubtitleCatalog().firstName();
		}
		SubtitleSettingsManager.Setting setting = new SubtitleSettingsManager.Setting(!action.equals("off"), track);
		File source = video.getVideoFile();
		// The setting reaches the player only after a successful save, so a failed save leaves the
		// live setting unchanged.
		if (!plugin.getSubtitleSettingsManager().save(source, setting)) {
			sender.sendMessage(Component.text("Could not save this video's subtitle setting.", NamedTextColor.RED));
			return;
		}
		video.setGlobalSubtitleSetting(setting);
		sender.sendMessage(Component.text(setting.enabled()
				? "Screen subtitles: " + track + " (saved for this video)."
				: "Screen subtitles off (saved for this video). Viewers may use personal subtitles.",
				NamedTextColor.GREEN));
	}

	private VideoPlayer playable(Screen screen, CommandSender sender) {
		VideoPlayer video = plugin.getVideoPlayer(screen);
		if (video == null || video.getVideoFile() == null || video.getSubtitleCatalog().isEmpty()) {
			sender.sendMessage(Component.text("This screen has no local video with text subtitle tracks.", NamedTextColor.YELLOW));
			return null;
		}
		return video;
	}
}
