package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.download.DownloadProgressCallback;
import de.soldadex.mccinema.download.YoutubeDownloadManager;

import java.io.File;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DownloadCommand {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final MCCinema plugin = MCCinema.getInstance();

    /**
     * Without recorded consent nothing is queued and the sender learns what would be fetched.
     * "--accept" records consent first.
     */
    public void onExecute(DownloadRequest request, CommandSender sender) {
        YoutubeDownloadManager downloads = plugin.getYoutubeDownloadManager();
        if (request.acceptTools()) downloads.acceptTools();
        if (!downloads.hasUserConsent()) {
            sender.sendMessage(MM.deserialize("<yellow>Downloads need media tools that MCCinema sets up on first use:"));
            sender.sendMessage(MM.deserialize("<gray>- <white>yt-dlp</white> (the configured copy, a managed copy fetched for the release channel, or the one on the PATH)"));
            sender.sendMessage(MM.deserialize("<gray>- <white>ffmpeg</white> (a static build is fetched only when no working ffmpeg is found)"));
            sender.sendMessage(MM.deserialize("<gray>Allow this once by adding <white>--accept</white>: <white>/mcc download "
                    + MM.escapeTags(request.source() + (request.customName() == null ? "" : " " + request.customName()))
                    + (request.convertFps() ? "" : " --no-convert") + " --accept"));
            return;
        }
        String name = request.customName() == null ? "" : " <gray>as <white>" + MM.escapeTags(request.customName());
        int ahead = downloads.queueDownload(request.source(), request.customName(), request.convertFps(), new Progress(sender));
        sender.sendMessage(MM.deserialize("<green>⬇ Download queued: <white>" + MM.escapeTags(request.source()) + name
                + (ahead > 0 ? " <gray>(" + ahead + " ahead)" : "")));
    }

    /** Replies on the main thread; progress is shown in steps of 25%. */
    private final class Progress implements DownloadProgressCallback {

        private final CommandSender sender;
        private int shown = -1;

        private Progress(CommandSender sender) {
            this.sender = sender;
        }

        @Override
        public void onProgress(int progress) {
            // A lower value starts another file (video then audio), so steps start over.
            if (progress < shown) shown = -1;
            int step = progress / 25 * 25;
            if (step <= shown) return;
            shown = step;
            send("<gray>Downloading... <white>" + step + "%");
        }

        @Override
        public void onConversionStart(String message) {
            send("<yellow>" + MM.escapeTags(message));
        }

        @Override
        public void onSubtitleStatus(String message) {
            send("<gray>" + MM.escapeTags(message));
        }

        @Override
        public void onComplete(File file) {
            send("<green>✔ Downloaded <white>" + MM.escapeTags(file.getName()) + "</white> into videos/. <gray>Play it with <white>/mcc play "
                    + MM.escapeTags("<screen> " + file.getName()));
        }

        @Override
        public void onError(Throwable exception) {
            send("<red>Download failed. <gray>" + MM.escapeTags(plugin.getYoutubeDownloadManager().userMessage(exception)));
        }

        private void send(String message) {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (sender instanceof Player player && !player.isOnline()) return;
                sender.sendMessage(MM.deserialize(message));
            });
        }
    }
}
