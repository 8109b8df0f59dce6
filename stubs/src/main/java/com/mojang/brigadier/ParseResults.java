// Stand-in for Brigadier (com.mojang.brigadier): a small real parser/dispatcher; only what MCCinema calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/** Outcome of {@link CommandDispatcher#parse}: the deepest context reached and the errors met on the way. */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    private final java.util.Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(CommandContext<S> context, StringReader reader, java.util.Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    /**
     * Gives a CommandContext, not the CommandContextBuilder Brigadier returns here.
     */
    public CommandContext<S> getContext() { return context; }
    public StringReader getReader() { return reader; }
    public java.util.Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }
}
