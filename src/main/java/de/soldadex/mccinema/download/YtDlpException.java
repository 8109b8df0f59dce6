/*
 * Turns a failed yt-dlp run into a categorized exception. getMessage() carries a user-facing
 * sentence, and diagnostics() keeps the stripped raw output for logs. fromProcess checks for a
 * timeout first, then tests the lowercased output against groups of substrings in a fixed order.
 * The first group that matches decides the Reason, and EXTRACTION_FAILED is the fallback. Because
 * the patterns overlap, changing their order changes how errors are classified.
 */
package de.soldadex.mccinema.download;

import java.util.Locale;

/** Structured yt-dlp failure with a user-facing message and the raw process output as diagnostics. */
public final class YtDlpException extends Exception {

    /** Failure categories. */
    public enum Reason {
        AUTHENTICATION_REQUIRED,
        COOKIES_INVALID,
        JAVASCRIPT_RUNTIME,
        OFFLINE,
        RATE_LIMITED,
        UNSUPPORTED,
        TIMEOUT,
        TOOL_UNAVAILABLE,
        EXTRACTION_FAILED
    }

    private final Reason reason;
    private final String diagnostics;

    /**
     * The constructor is private, so instances come only from fromProcess.
     */
    private YtDlpException(Reason reason, String userMessage, String diagnostics) {
        super(userMessage);
        this.reason = reason;
        this.diagnostics = diagnostics;
    }

    /** Classifies yt-dlp process output. */
    static YtDlpException fromProcess(ExternalProcess.Result result, boolean cookiesUsed) {
        // Null output becomes empty so that the substring checks never fail. Locale.ROOT keeps
        // lowercasing independent of the server's locale.
        String output = result.output() == null ? "" : result.output().strip(), lower = output.toLowerCase(Locale.ROOT);
        // The timeout is checked before any text, so partial output from a killed process cannot
        // be mistaken for another cause.
        if (result.timedOut()) return new YtDlpException(Reason.TIMEOUT, "The media service took too long to respond.", output);
        // The bare "offline" test matches that word anywhere in the output. Such output is
        // classified as OFFLINE before the unsupported, rate-limit or login patterns are checked.
        if (lower.contains("not currently live") || lower.contains("is offline") || lower.contains("offline"))
            return new YtDlpException(Reason.OFFLINE, "This channel or video is not currently live.", output);
        if (lower.contains("unsupported url") || lower.contains("no suitable extractor"))
            return new YtDlpException(Reason.UNSUPPORTED, "This media URL is not supported.", output);
        // JavaScript runtime errors are checked before the login patterns below,
        // so they are not reported as authentication problems.
        if (lower.contains("no supported javascript runtime") || lower.contains("javascript runtime")
                || lower.contains("signature solving failed") || lower.contains("n challenge solving failed"))
            return new YtDlpException(Reason.JAVASCRIPT_RUNTIME, "YouTube support is temporarily unavailable on this server.", output);
        // Both conditions must hold: the output mentions python3 and also reports a missing file
        // or command.
        if (lower.contains("python3") && (lower.contains("no such file") || lower.contains("not found")))
            return new YtDlpException(Reason.TOOL_UNAVAILABLE, "The media resolver installation is damaged and will be repaired automatically.", output);
        if (lower.contains("http error 429") || lower.contains("too many requests") || lower.contains("rate limit") || lower.contains("temporarily blocked"))
            return new YtDlpException(Reason.RATE_LIMITED, "The media provider is rate-limiting this server. Please try again later.", output);
        // This is checked before the login patterns, so output such as "cookie invalid, login
        // required" becomes COOKIES_INVALID rather than AUTHENTICATION_REQUIRED.
        if (lower.contains("cookie") && (lower.contains("invalid") || lower.contains("failed to load") || lower.contains("http error 400")))
            return new YtDlpException(Reason.COOKIES_INVALID, "The configured YouTube login has expired or is invalid.", output);
        // Both the typographic and the straight apostrophe forms of the bot check are matched.
        // cookiesUsed only changes the message, not the Reason.
        if (lower.contains("sign in") || lower.contains("login") || lower.contains("authentication") || lower.contains("private video")
                || lower.contains("members-only") || lower.contains("age-restricted") || lower.contains("confirm you’re not a bot")
                || lower.contains("confirm you're not a bot"))
            return new YtDlpException(Reason.AUTHENTICATION_REQUIRED, cookiesUsed
                    ? "The configured YouTube login was rejected or has expired." : "This media requires a YouTube login.", output);
        // Output that matches no earlier pattern, including empty output, ends up here.
        return new YtDlpException(Reason.EXTRACTION_FAILED, "The media provider could not resolve this URL.", output);
    }

    public Reason reason() { return reason; }
    public String diagnostics() { return diagnostics; }
}
