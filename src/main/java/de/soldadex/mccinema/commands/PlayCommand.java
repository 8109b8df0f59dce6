package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.download.YoutubeDownloadManager;
import de.soldadex.mccinema.download.YtDlpException;
import de.soldadex.mccinema.screen.Screen;
import de.soldadex.mccinema.video.DcpComposition;
import de.soldadex.mccinema.video.VideoFileTypes;
import de.soldadex.mccinema.video.VideoPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PlayCommand {

	private final MCCinema plugin = MCCinema.getInstance();
	private static final MiniMessage MM = MiniMessage.miniMessage();

	/**
	 * Target names are checked first; an unknown or offline name stops the request. Local files
	 * and DCP folders resolve as PlayRequestArgument does (videos/ first, then the data folder);
	 * URLs are resolved by yt-dlp off the main thread. Film and fullscreen packs are built before
	 * the player is created, so a failure leaves the screen as it was.
	 */
	public void onExecute(Screen screen, PlayRequest request, CommandSender sender) {
		List<UUID> targets = new ArrayList<>();
		List<String> unknown = new ArrayList<>();
		for (String name : request.targetPlayerNames()) {
			Player target = Bukkit.getPlayerExact(name);
			if (target == null) unknown.add(name);
			else targets.add(target.getUniqueId());
		}
		if (!unknown.isEmpty()) {
			sender.sendMessage(MM.deserialize("<red>Unknown or offline player(s): <white>" + MM.escapeTags(String.join(", ", unknown))));
			return;
		}

		String source = request.source();
		String lower = source.toLowerCase(Locale.ROOT);
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			playUrl(screen, request, sender, targets);
			return;
		}
		File file = resolve(source);
		if (file == null) {
			sender.sendMessage(MM.deserialize("<red>Video not found: <white>" + MM.escapeTags(source)
					+ "</white> <gray>(put videos in plugins/" + plugin.getDataFolder().getName() + "/videos/)"));
			return;
		}
		if (!VideoFileTypes.isPlayable(file)) {
			sender.sendMessage(MM.deserialize("<red>Not a playable video: <white>" + MM.escapeTags(file.getName())));
			return;
		}
		if (!file.isDirectory()) {
			start(screen, request, sender, targets, file.getName(), video -> video.setLocalFile(file));
			return;
		}
		sender.sendMessage(MM.deserialize("<gray>Reading the cinema package <white>" + MM.escapeTags(file.getName()) + "</white>..."));
		Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
			try {
				DcpComposition dcp = DcpComposition.resolve(file, new File(plugin.getDataFolder(), "dcp-cache"));
				Bukkit.getScheduler().runTask(plugin, () -> start(screen, request, sender, targets, file.getName(), video -> video.setDcp(file, dcp)));
			} catch (IOException failure) {
				Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(MM.deserialize(
						"<red>Could not read the cinema package: <white>" + MM.escapeTags(String.valueOf(failure.getMessage())))));
			}
		});
	}

	private void playUrl(Screen screen, PlayRequest request, CommandSender sender, List<UUID> targets) {
		YoutubeDownloadManager tools = plugin.getYoutubeDownloadManager();
		if (request.acceptTools()) tools.acceptTools();
		if (!tools.hasUserConsent()) {
			sender.sendMessage(MM.deserialize("<yellow>Playing URLs needs media tools (yt-dlp, ffmpeg) that MCCinema sets up on first use."));
			sender.sendMessage(MM.deserialize("<gray>Allow this once by adding <white>--accept-tools</white>: <white>/mcc play "
					+ MM.escapeTags(screen.getName() + " " + request.rawInput()) + " --accept-tools"));
			return;
		}
		// A setup still running is waited for by resolveStream.
		if (!tools.isReady() && !tools.isInitializing()) {
			sender.sendMessage(MM.deserialize("<red>Media tools are not available. <gray>See <white>/mcc media</white>."));
			return;
		}
		String url = request.source();
		sender.sendMessage(MM.deserialize("<gray>Resolving <white>" + MM.escapeTags(url) + "</white>..."));
		Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
			try {
				YoutubeDownloadManager.ResolvedStream stream = tools.resolveStream(url);
				Bukkit.getScheduler().runTask(plugin, () -> start(screen, request, sender, targets,
						stream.title() == null ? url : stream.title(),
						video -> video.setStream(stream.url(), stream.audioUrl(), stream.headers(), stream.title(), stream.live())));
			} catch (YtDlpException | IllegalStateException failure) {
				tools.logYtDlpFailure("resolve stream", url, failure);
				Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(MM.deserialize(
						"<red>Could not open the URL: <white>" + MM.escapeTags(tools.userMessage(failure)))));
			}
		});
	}

	private void start(Screen screen, PlayRequest request, CommandSender sender, List<UUID> targets, String name,
					   Consumer<VideoPlayer> source) {
		if (request.experimental() || request.fullscreen()) {
			try {
				if (request.fullscreen()) plugin.getFilmResourcePack().prepareFullscreen(screen, request.experimental());
				else plugin.getFilmResourcePack().prepare();
			} catch (IOException | RuntimeException failure) {
				sender.sendMessage(MM.deserialize("<red>Could not prepare the film resource pack: <white>"
						+ MM.escapeTags(String.valueOf(failure.getMessage()))));
				return;
			}
		}
		VideoPlayer video = plugin.createVideoPlayer(screen);
		source.accept(video);
		video.setRequester(sender);
		video.setTargetPlayerIds(targets);
		video.setFilm(request.experimental(), request.fullscreen());
		QualityCommand.applyTo(video, screen.getQualityPreset());
		// The parser always fills in a mode, so only a typed --dither overrides the preset and
		// the configured default.
		if (request.rawInput().toLowerCase(Locale.ROOT).matches("(.*\\s)?--dither(\\s.*)?")) {
			video.getFrameProcessor().setDitheringMode(request.ditheringMode());
		}
		if (request.withAudio()) video.setAudio(request.chunkDurationMs());
		video.play();
		sender.sendMessage(MM.deserialize("<green>▶ Playing <white>" + MM.escapeTags(name) + "</white> on <white>"
				+ MM.escapeTags(screen.getName()) + "</white>"
				+ (targets.isEmpty() ? "" : " <gray>for " + targets.size() + " player(s)")
				+ (request.withAudio() && !video.isLiveStream() ? " <gray>with sound" : "")));
	}

	/** Absolute paths as given; relative names under videos/ first, then in the data folder. */
	private File resolve(String name) {
		File direct = new File(name);
		if (direct.isAbsolute()) return direct.exists() ? direct : null;
		File inVideos = new File(plugin.getDataFolder(), "videos/" + name);
		if (inVideos.exists()) return inVideos;
		File inData = new File(plugin.getDataFolder(), name);
		return inData.exists() ? inData : null;
	}
}
