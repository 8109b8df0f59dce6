// Stand-in for the Paper API (io.papermc.paper): not the real server; only what MCCinema calls.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

/** An argument parsed by a native type (what the client sees) and then turned into T on the server. */
public interface CustomArgumentType<T, N> extends ArgumentType<T> {
    ArgumentType<N> getNativeType();

    @Override
    T parse(StringReader reader) throws CommandSyntaxException;

    @Override
    default <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return getNativeType().listSuggestions(context, builder);
    }

    interface Converted<T, N> extends CustomArgumentType<T, N> {
        T convert(N nativeType) throws CommandSyntaxException;

        @Override
        default T parse(StringReader reader) throws CommandSyntaxException {
            return convert(getNativeType().parse(reader));
        }
    }
}
