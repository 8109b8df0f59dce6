/*
 * Parses the greedy text of a download command into a DownloadRequest. The input is split on
 * whitespace and option flags are pulled out wherever they appear. The first remaining token
 * becomes the source, and every later token is joined into an optional custom name. The source
 * then goes through YoutubeDownloadManager.normalizeSource, and an IllegalArgumentException from
 * it is reported to the player as a command syntax error.
 */
package de.soldadex.mccinema.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.commands.DownloadRequest;
import de.soldadex.mccinema.download.YoutubeDownloadManager;

import io.papermc.paper.command.brigadier.MessageComponentSerializer;
import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.jspecify.annotations.NonNull;

/**
 * Custom command argument parser for download requests.
 *
 * <p>The first non-option token is the source. Every following non-option token
 * is treated as a custom video name, because names can contain spaces.
 */
public final class DownloadRequestArgument implements CustomArgumentType.Converted<DownloadRequest, String> {

    /**
     * Raised both for blank input and for input made only of flags, such as "--no-convert
     * --accept".
     */
    private static final SimpleCommandExceptionType MISSING_SOURCE = new SimpleCommandExceptionType(
            MessageComponentSerializer.message().serialize(Component.text("A YouTube URL or video ID is required.")));

    /**
     * The argument is the complete error text, which convert builds from the raw source and the
     * normalizer's message.
     */
    private static final DynamicCommandExceptionType INVALID_SOURCE = new DynamicCommandExceptionType(message ->
            MessageComponentSerializer.message().serialize(Component.text(message.toString())));

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull DownloadRequest convert(final @NonNull String input) throws CommandSyntaxException {
        if (input.isBlank()) {
            throw MISSING_SOURCE.create();
        }

        // Splitting on runs of whitespace after trimming means repeated spaces inside a custom
        // name collapse to one when it is rejoined, so "abc  My   Film" gives the name "My Film".
        final List<String> tokens = new ArrayList<>(Arrays.asList(input.trim().split("\\s+")));
        String source = null;
        final List<String> customName = new ArrayList<>();
        // Read from the config on every conversion and true when the key is absent; "--no-convert"
        // can only turn it off, never on.
        boolean convertFps = MCCinema.getInstance().getConfig().getBoolean("youtube.auto-convert-fps", true);
        boolean acceptToolUpdates = false;

        // Flags are matched case-insensitively at any position, so "id --accept name" and
        // "--accept id name" parse the same way. Any other token starting with "--" is not
        // rejected and becomes the source or part of the name.
        for (String token : tokens) {
            if (token.equalsIgnoreCase("--no-convert")) {
                convertFps = false;
                continue;
            }
            if (token.equalsIgnoreCase("--accept") || token.equalsIgnoreCase("--accept-tools")) {
                acceptToolUpdates = true;
                continue;
            }
            if (source == null) {
                source = token;
            } else {
                customName.add(token);
            }
        }

        if (source == null) {
            throw MISSING_SOURCE.create();
        }

        try {
            source = YoutubeDownloadManager.normalizeSource(source);
        } catch (IllegalArgumentException e) {
            // The message quotes the token as typed, because source is only reassigned when
            // normalization returns.
            throw INVALID_SOURCE.create("Invalid source '" + source + "': " + e.getMessage());
        }

        // An empty name list maps to null, not to an empty string.
        return new DownloadRequest(source, customName.isEmpty() ? null : String.join(" ", customName), convertFps, acceptToolUpdates);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull ArgumentType<String> getNativeType() {
        // greedyString hands convert all remaining text, so this argument has to be the last one
        // in its command.
        return StringArgumentType.greedyString();
    }
}
