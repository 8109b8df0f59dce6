package de.soldadex.mccinema.commands;

/**
 * Source and per-download options.
 */
public record DownloadRequest(
        String source,
        String customName,
        boolean convertFps,
        boolean acceptTools
) {
}
