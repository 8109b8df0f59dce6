/*
 * Converts a seek position, typed as plain seconds or as a colon-separated timecode, into
 * milliseconds. convert first tries the whole input as a long count of seconds. Only if that fails
 * to parse or overflows does it match the pattern of up to three digit groups and sum hours,
 * minutes and seconds with overflow-checked arithmetic. Suggestions offer a few fixed timecodes.
 */
package de.soldadex.mccinema.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.MessageComponentSerializer;
import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.jspecify.annotations.NonNull;

/**
 * Brigadier argument type for seek positions.
 *
 * <p>Accepts raw seconds ({@code 90}) or a timecode with optional hours and
 * minutes ({@code 1:30}, {@code 0:01:05}).
 */
public final class SeekTimeArgument implements CustomArgumentType.Converted<Long, String> {

    /**
     * Group 1 is hours, group 2 minutes and group 3 seconds; hours can only appear together with
     * minutes. "1:30" fills groups 2 and 3 and gives 90_000 ms, and "0:01:05" gives 65_000 ms.
     * Fields are not range-limited, so "0:90" means 90 seconds.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(?:(?:(\\d+):)?(\\d+):)?(\\d+)");

    private static final SimpleCommandExceptionType INVALID_TIME = new SimpleCommandExceptionType(
            MessageComponentSerializer.message().serialize(
                    Component.text("Invalid time. Use [HH:]MM:SS or seconds.")));

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull Long convert(final @NonNull String input) throws CommandSyntaxException {
        try {
            // "90" becomes 90_000 ms. An overflowing count or one too long for a long is caught
            // below and falls through to the timecode path, where it fails the same way.
            long milliseconds = Math.multiplyExact(Long.parseLong(input), 1000L);
            if (milliseconds < 0) {
                // This CommandSyntaxException is not covered by the catch below, so a negative
                // number such as "-5" ends parsing right here.
                throw INVALID_TIME.create();
            }
            return milliseconds;
        } catch (NumberFormatException | ArithmeticException ignored) {
            // Fall back to timecode parsing.
        }

        final Matcher matcher = TIME_PATTERN.matcher(input);
        if (!matcher.matches()) {
            throw INVALID_TIME.create();
        }

        try {
            // An optional group that did not match returns null and counts as zero.
            long hours = matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1));
            long minutes = matcher.group(2) == null ? 0 : Long.parseLong(matcher.group(2));
            long seconds = Long.parseLong(matcher.group(3));
            long milliseconds = Math.multiplyExact(
                    Math.addExact(Math.addExact(Math.multiplyExact(hours, 3_600), Math.multiplyExact(minutes, 60)), seconds),
                    1000L);
            if (milliseconds < 0) {
                throw INVALID_TIME.create();
            }
            return milliseconds;
        } catch (NumberFormatException | ArithmeticException ignored) {
            // Digit runs too long for a long, or sums that overflow, end up here as an invalid
            // time.
            throw INVALID_TIME.create();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull ArgumentType<String> getNativeType() {
        // Greedy, so convert sees the whole remaining text; any embedded space makes the pattern
        // fail.
        return StringArgumentType.greedyString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <S> @NonNull CompletableFuture<Suggestions> listSuggestions(
            final @NonNull CommandContext<S> context, final SuggestionsBuilder builder) {
        final String input = builder.getRemainingLowerCase();
        // The fixed values hold only digits and colons, so comparing them with the lower-cased
        // input is enough.
        Stream.of("0:00", "1:00", "5:00", "10:00")
                .filter(value -> value.startsWith(input))
                .forEach(builder::suggest);
        return builder.buildFuture();
    }
}
