// Stand-in for Brigadier (com.mojang.brigadier): a small real parser/dispatcher; only what MCCinema calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    /**
     * Lacks Brigadier's QUOTABLE_PHRASE, so quoted arguments and string() are not available.
     */
    public enum StringType { SINGLE_WORD, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }
    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return switch (type) {
            case GREEDY_PHRASE -> {
                String text = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                yield text;
            }
            case SINGLE_WORD -> reader.readUnquotedString();
        };
    }
}
