package de.soldadex.mccinema.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import de.soldadex.mccinema.screen.AspectRatio;

import io.papermc.paper.command.brigadier.MessageComponentSerializer;
import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.jspecify.annotations.NonNull;

/**
 * Brigadier argument type for {@link AspectRatio} values.
 *
 * <p>Accepts a single word and resolves it case-insensitively to the matching
 * {@link AspectRatio} constant name. Tab-completion returns all
 * {@link AspectRatio} names that start with the current input, so the player
 * can discover available ratios by pressing Tab.
 */
public final class AspectRatioArgument implements CustomArgumentType.Converted<AspectRatio, String> {

    /**
     * The message names the rejected text so the player sees what failed to match.
     */
    private static final DynamicCommandExceptionType UNKNOWN_RATIO = new DynamicCommandExceptionType(value ->
            MessageComponentSerializer.message().serialize(
                    Component.text("Unknown aspect ratio: " + value)));

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull AspectRatio convert(final @NonNull String input) throws CommandSyntaxException {
        // A linear scan with equalsIgnoreCase replaces valueOf, so any letter case matches, and an
        // unknown name becomes a command syntax error instead of an IllegalArgumentException.
        return Arrays.stream(AspectRatio.values())
                .filter(r -> r.name().equalsIgnoreCase(input))
                .findFirst()
                .orElseThrow(() -> UNKNOWN_RATIO.create(input));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull ArgumentType<String> getNativeType() {
        // word() stops at the first space and only accepts unquoted word characters, which Java
        // enum constant names satisfy.
        return StringArgumentType.word();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <S> @NonNull CompletableFuture<Suggestions> listSuggestions(
            final @NonNull CommandContext<S> context, final SuggestionsBuilder builder) {
        // Both sides are lower-cased, so suggestions ignore case; empty input suggests every
        // ratio.
        final String input = builder.getRemainingLowerCase();
        Arrays.stream(AspectRatio.values())
                .map(Enum::name)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                .forEach(builder::suggest);
        return builder.buildFuture();
    }
}
