/*
 * Turns the greedy text of a play command into a PlayRequest. convert tokenizes the text with
 * double-quote grouping and then decides how many leading tokens form the source. A quoted first
 * token or an http(s) URL takes one token; otherwise the longest prefix before the first "--"
 * option that names an existing file wins. Later tokens are read as options, some of which consume
 * the next token as a value, and every other token is collected as a target player name.
 * Suggestions follow the same layout: video file names first, then options, option values and
 * online player names for the word being typed.
 */
package de.soldadex.mccinema.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.commands.PlayRequest;
import de.soldadex.mccinema.video.FrameProcessor;
import de.soldadex.mccinema.video.VideoFileTypes;

import io.papermc.paper.command.brigadier.MessageComponentSerializer;
import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jspecify.annotations.NonNull;

/**
 * Greedy command argument parser for play requests.
 *
 * <p>The first value can be a local filename with spaces, a URL or a quoted name.
 * Options and target player names follow the source.
 */
public final class PlayRequestArgument implements CustomArgumentType.Converted<PlayRequest, String> {

    /**
     * Carries a ready-made message string; every parsing failure in this class is raised through
     * it.
     */
    private static final DynamicCommandExceptionType INVALID_REQUEST = new DynamicCommandExceptionType(message ->
            MessageComponentSerializer.message().serialize(Component.text(message.toString())));

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull PlayRequest convert(final @NonNull String input) throws CommandSyntaxException {
        // The trimmed text, not input, is stored in the request and checked for a leading quote.
        final String trimmed = input.trim();
        if (trimmed.isBlank()) {
            throw INVALID_REQUEST.create("A video file or URL is required.");
        }

        final List<String> tokens = tokenize(trimmed);
        // Only a quote at the very start marks the source as quoted. A quote later in the text
        // still groups characters in tokenize but does not skip the file-prefix search.
        final boolean quotedSource = trimmed.startsWith("\"");
        final int sourceTokenCount = sourceTokenCount(tokens, quotedSource);
        // Tokens of an unquoted file name are rejoined with single spaces, so a name containing
        // doubled spaces is only found when it is typed in quotes.
        final String source = String.join(" ", tokens.subList(0, sourceTokenCount));

        boolean audio = false;
        boolean experimental = false;
        boolean fullscreen = false;
        boolean explicitDither = false;
        boolean acceptToolUpdates = false;
        // Used when --audio has no value; "single" or "0" sets it to 0 instead.
        int chunkDurationMs = 10_000;
        FrameProcessor.DitheringMode dither = FrameProcessor.DitheringMode.FLOYD_STEINBERG_REDUCED;
        final List<String> targetPlayers = new ArrayList<>();

        for (int i = sourceTokenCount; i < tokens.size(); i++) {
            final String token = tokens.get(i);
            if (token.equalsIgnoreCase("--audio")) {
                audio = true;
                // The value after --audio is optional and is consumed only if isAudioChunkArgument
                // accepts it, so in "--audio Steve" Steve stays a target player.
                if (i + 1 < tokens.size() && isAudioChunkArgument(tokens.get(i + 1))) {
                    final String value = tokens.get(++i).toLowerCase(Locale.ROOT);
                    if (value.equals("single") || value.equals("0")) {
                        chunkDurationMs = 0;
                    } else {
                        // isAudioChunkArgument has already shown that this parses as an int. "-5"
                        // passes that check and is rejected just below, and "30" becomes 30_000
                        // ms.
                        final int seconds = Integer.parseInt(value);
                        if (seconds < 0) {
                            throw INVALID_REQUEST.create("Chunk duration must be positive or 'single'.");
                        }
                        // Capped rather than overflowing: a longer chunk is still one chunk.
                        chunkDurationMs = (int) Math.min(Integer.MAX_VALUE, seconds * 1000L);
                    }
                }
            } else if (token.equalsIgnoreCase("--accept-tools")) {
                acceptToolUpdates = true;
            } else if (token.equalsIgnoreCase("--experimental")) {
                experimental = true;
            } else if (token.equalsIgnoreCase("--fullscreen")) {
                fullscreen = true;
            } else if (token.equalsIgnoreCase("--dither")) {
                // Recorded apart from dither so that a clash with --experimental is caught after
                // the loop, whichever of the two options comes first.
                explicitDither = true;
                // Unlike --audio, --dither always consumes the next token, even if that token is
                // another option.
                if (i + 1 >= tokens.size()) {
                    throw INVALID_REQUEST.create("Missing dithering mode after --dither.");
                }
                final String mode = tokens.get(++i);
                try {
                    // Mode names are matched after upper-casing, so "floyd_steinberg_reduced"
                    // selects FLOYD_STEINBERG_REDUCED.
                    dither = FrameProcessor.DitheringMode.valueOf(mode.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw INVALID_REQUEST.create("Invalid dithering mode: " + mode);
                }
            } else if (token.startsWith("--")) {
                // Unlike the download parser, a bare "--accept" is not recognised here and ends up
                // in this branch.
                throw INVALID_REQUEST.create("Unknown option: " + token);
            } else {
                // Names are passed on as typed; no check against online players happens here.
                targetPlayers.add(token);
            }
        }

        if (experimental && explicitDither) {
            throw INVALID_REQUEST.create("--experimental cannot be combined with --dither.");
        }

        // List.copyOf gives the request an unmodifiable snapshot of the collected names.
        return new PlayRequest(trimmed, source, audio, chunkDurationMs, dither, experimental, fullscreen, acceptToolUpdates, List.copyOf(targetPlayers));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull ArgumentType<String> getNativeType() {
        return StringArgumentType.greedyString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <S> @NonNull CompletableFuture<Suggestions> listSuggestions(final @NonNull CommandContext<S> context, final SuggestionsBuilder builder) {
        // Raw remaining text, with case and spaces kept, because the whole greedy string is a
        // single argument.
        final String currentRaw = builder.getRemaining();
        final File dir = new File(MCCinema.getInstance().getDataFolder(), "videos");
        final String[] videoFiles = dir.list((dirPath, name) -> VideoFileTypes.isPlayable(new File(dirPath, name)));
        // File names are offered only while no option has been typed. If none matches the prefix,
        // the code falls through to per-word suggestions.
        if (videoFiles != null && !currentRaw.contains("--")) {
            boolean fileSuggested = false;
            for (final String videoFile : videoFiles) {
                if (videoFile.toLowerCase(Locale.ROOT).startsWith(currentRaw.toLowerCase(Locale.ROOT))) {
                    builder.suggest(videoFile);
                    fileSuggested = true;
                }
            }
            if (fileSuggested) {
                return builder.buildFuture();
            }
        }

        // With no space yet, only file names apply, so the first word gets no other suggestions.
        final int lastSpace = currentRaw.lastIndexOf(' ');
        if (lastSpace < 0) {
            return builder.buildFuture();
        }

        // The offset builder starts just after the last space, so a suggestion replaces only the
        // word being typed. With "film.mp4 --di" it points at "--di".
        final SuggestionsBuilder currentWordBuilder = builder.createOffset(builder.getStart() + lastSpace + 1);
        final String current = currentWordBuilder.getRemainingLowerCase();
        final String beforeCurrent = currentRaw.substring(0, lastSpace).trim();
        final int previousSpace = beforeCurrent.lastIndexOf(' ');
        // When beforeCurrent has no space, previousSpace is -1 and all of beforeCurrent is taken
        // as the previous word.
        final String previous = beforeCurrent.substring(previousSpace + 1);

        final List<String> suggestions;
        if (previous.equalsIgnoreCase("--audio")) {
            suggestions = new ArrayList<>(List.of("single", "5", "10", "15", "30", "60"));
        } else if (previous.equalsIgnoreCase("--dither")) {
            suggestions = new ArrayList<>(Arrays.stream(FrameProcessor.DitheringMode.values()).map(Enum::name).toList());
        } else {
            suggestions = new ArrayList<>(List.of("--audio", "--dither", "--experimental", "--fullscreen"));
        }
        // After --dither only mode names fit; player names are added in every other case.
        if (!previous.equalsIgnoreCase("--dither")) {
            Bukkit.getOnlinePlayers().stream().map(Player::getName).forEach(suggestions::add);
        }

        suggestions.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(current))
                .forEach(currentWordBuilder::suggest);
        return currentWordBuilder.buildFuture();
    }

    private int sourceTokenCount(List<String> tokens, boolean quotedSource) {
        // tokens cannot be empty here, because tokenize throws on an empty list.
        if (quotedSource || isUrl(tokens.getFirst())) {
            return 1;
        }

        // With no option present, firstOption stays at the token count, so every prefix up to the
        // whole input is tried.
        int firstOption = tokens.size();
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).startsWith("--")) {
                firstOption = i;
                break;
            }
        }

        int fileTokenCount = 0;
        // The last match is kept, so the longest existing name wins. If both "My" and "My
        // Film.mp4" exist, "My Film.mp4 Steve" takes two tokens as the source.
        for (int i = 1; i <= firstOption; i++) {
            String candidate = String.join(" ", tokens.subList(0, i));
            if (localVideoExists(candidate)) {
                fileTokenCount = i;
            }
        }
        // With no existing file, every token before the first option forms the source, so
        // "clip.mp4 Steve --audio" gives "clip.mp4 Steve". If the first token is itself an option,
        // max keeps one token.
        return fileTokenCount > 0 ? fileTokenCount : Math.max(1, firstOption);
    }

    private boolean localVideoExists(String name) {
        MCCinema plugin = MCCinema.getInstance();
        // Absolute paths are checked as given. Relative names are looked up under videos/ first
        // and then directly in the data folder.
        File direct = new File(name);
        if (direct.isAbsolute()) {
            return direct.exists();
        }
        return new File(plugin.getDataFolder(), "videos/" + name).exists()
                || new File(plugin.getDataFolder(), name).exists();
    }

    private List<String> tokenize(String input) throws CommandSyntaxException {
        final List<String> tokens = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean tokenStarted = false;

        for (int i = 0; i < input.length(); i++) {
            final char character = input.charAt(i);
            // Quote characters toggle quoting and are dropped, yet they start a token, so `"My
            // Film.mp4" Steve` yields "My Film.mp4" and "Steve", and a bare "" yields an empty
            // token.
            if (character == '"') {
                quoted = !quoted;
                tokenStarted = true;
                continue;
            }
            if (Character.isWhitespace(character) && !quoted) {
                if (tokenStarted) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    tokenStarted = false;
                }
                continue;
            }
            current.append(character);
            tokenStarted = true;
        }

        if (quoted) {
            throw INVALID_REQUEST.create("Unclosed quote in play command.");
        }
        if (tokenStarted) {
            tokens.add(current.toString());
        }
        // An empty first token, as produced by a leading "", counts as a missing source.
        if (tokens.isEmpty() || tokens.getFirst().isBlank()) {
            throw INVALID_REQUEST.create("A video file or URL is required.");
        }
        return tokens;
    }

    private boolean isUrl(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        // Only the http and https schemes count here; any other text goes through the file-prefix
        // search.
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Accepts anything Integer.parseInt takes, including negative numbers and a leading "+", so
     * convert does the sign check.
     */
    private boolean isAudioChunkArgument(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.equals("single") || lower.equals("0")) {
            return true;
        }
        try {
            Integer.parseInt(lower);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
