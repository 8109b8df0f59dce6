/*
 * Handles two media-tool subcommands: retry starts a background repair of the download tooling and
 * reports how it ended, and show prints a status summary. Both read from the plugin's shared
 * YoutubeDownloadManager. Retry refuses to run until the user has given consent. Its result
 * message is sent back on the server's main thread once the asynchronous repair completes.
 */
package de.soldadex.mccinema.commands;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.download.YoutubeDownloadManager;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

public class MediaCommand {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final MCCinema plugin = MCCinema.getInstance();

    public void retry(CommandSender sender) {
        YoutubeDownloadManager downloadManager = plugin.getYoutubeDownloadManager();
        if (!downloadManager.hasUserConsent()) {
            sender.sendMessage(MM.deserialize("<yellow>Media tools have not been accepted yet. Start a URL once to begin setup."));
            return;
        }
        // The returned request reports started as false when a setup is already in progress, so a
        // second retry never launches a parallel repair.
        YoutubeDownloadManager.RepairRequest repairRequest = downloadManager.requestRepairAsync();
        if (!repairRequest.started()) {
            sender.sendMessage(MM.deserialize("<yellow>Media tool setup is already running. <gray>Check <white>/mcc media<gray> shortly."));
            return;
        }

        sender.sendMessage(MM.deserialize("<yellow>Retrying media tool setup..."));
        // runTask moves the reply and the logging onto the server's main thread, because the
        // completion can fire on whichever thread finished the repair.
        repairRequest.completion().whenComplete((ignored, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (throwable == null) {
                sender.sendMessage(MM.deserialize("<green>Media tools are ready."));
            } else {
                // escapeTags stops angle brackets in the error text from being parsed as
                // MiniMessage formatting.
                sender.sendMessage(MM.deserialize("<red>Media setup failed. <gray>" + MM.escapeTags(downloadManager.userMessage(throwable))));
                downloadManager.logYtDlpFailure("initialize media support", "manual retry", throwable);
            }
        }));
    }

    public void show(CommandSender sender) {
        YoutubeDownloadManager downloadManager = plugin.getYoutubeDownloadManager();
        // Ready takes precedence over initializing, and any other state is shown as unavailable.
        String status = downloadManager.isReady() ? "<green>Ready" : downloadManager.isInitializing() ? "<yellow>Initializing" : "<red>Unavailable";
        sender.sendMessage(MM.deserialize("<gold><bold>MCCinema media support"));
        sender.sendMessage(MM.deserialize("<gray>Status: " + status));
        sender.sendMessage(MM.deserialize("<gray>yt-dlp: <white>" + value(downloadManager.ytDlpVersion())));
        sender.sendMessage(MM.deserialize("<gray>JavaScript: <white>" + value(downloadManager.jsRuntimeVersion())));
        String cookies = downloadManager.cookieStatusDescription();
        sender.sendMessage(MM.deserialize("<gray>YouTube cookies: <white>" + MM.escapeTags(cookies)));
        // The export hint appears only when cookies are configured but unusable; the exact "Not
        // configured" description suppresses it.
        if (!downloadManager.hasUsableCookies() && !cookies.equals("Not configured")) {
            sender.sendMessage(MM.deserialize("<gray>Export fresh YouTube cookies in Netscape format to <white>youtube_cookies.txt<gray>; no reload is needed."));
        }
        if (downloadManager.initializationFailure() != null) {
            sender.sendMessage(MM.deserialize("<gray>Last setup error: <red>" + MM.escapeTags(downloadManager.initializationFailure())));
            sender.sendMessage(MM.deserialize("<gray>Retry with <white>/mcc media retry"));
        }
    }

    /**
     * Null or blank versions become "Not available"; any other value is tag-escaped before it is
     * embedded in MiniMessage.
     */
    private String value(String value) {
        return value == null || value.isBlank() ? "Not available" : MM.escapeTags(value);
    }
}
