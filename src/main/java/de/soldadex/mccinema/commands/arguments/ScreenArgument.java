package de.soldadex.mccinema.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import de.soldadex.mccinema.MCCinema;
import de.soldadex.mccinema.screen.Screen;

import io.papermc.paper.command.brigadier.MessageComponentSerializer;
import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.jspecify.annotations.NonNull;

/**
 * Brigadier argument type that resolves a string to a {@link Screen} instance.
 *
 * <p>Uses {@link CustomArgumentType.Converted} so the string input is
 * automatically converted to a {@link Screen} object before reaching the
 * command handler. If the screen name is not found, a user-facing error
 * is sent immediately and execution is aborted.
 */
public final class ScreenArgument implements CustomArgumentType.Converted<Screen, String> {

    private static final DynamicCommandExceptionType UNKNOWN_SCREEN = new DynamicCommandExceptionType(name ->
            MessageComponentSerializer.message().serialize(
                    Component.text("Screen '" + name + "' not found.")));

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull Screen convert(final @NonNull String input) throws CommandSyntaxException {
        // An empty lookup result becomes a syntax error naming the input, so handlers always
        // receive an existing screen.
        return MCCinema.getInstance().getScreenManager().getScreen(input)
                .orElseThrow(() -> UNKNOWN_SCREEN.create(input));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull ArgumentType<String> getNativeType() {
        // word() means screen names containing spaces or characters outside the unquoted word set
        // cannot be typed here.
        return StringArgumentType.word();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <S> @NonNull CompletableFuture<Suggestions> listSuggestions(
            final @NonNull CommandContext<S> context, final SuggestionsBuilder builder) {
        // Filtering ignores case, but the suggestion inserts the stored name exactly as getName
        // returns it.
        final String input = builder.getRemainingLowerCase();
        MCCinema.getInstance().getScreenManager().getAllScreens().stream()
                .map(Screen::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                .forEach(builder::suggest);
        return builder.buildFuture();
    }
}
