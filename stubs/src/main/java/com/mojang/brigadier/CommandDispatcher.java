// Stand-in for Brigadier (com.mojang.brigadier): a small real parser/dispatcher; only what MCCinema calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Parses input against the node tree and runs the reached node's command. A word that equals a
 * literal child selects only that literal; otherwise every argument child is tried, and the
 * branch that consumed the most input wins.
 */
public class CommandDispatcher<S> {
    private static final char SEPARATOR = ' ';
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Only the last reached node's command runs, with no redirects, forks or result consumers.
     * With all input read but no command, a single parse error is rethrown; otherwise the message
     * is "Unknown or incomplete command" where Brigadier throws "Unknown command".
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getNodes().isEmpty()) throw error("Unknown command", reader);
            throw error("Incorrect argument for command", reader);
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw error("Unknown or incomplete command", reader);
        }
        return context.getCommand().run(context);
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }

    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        return parseNodes(root, reader, new CommandContext<>(source, new LinkedHashMap<>(), new ArrayList<>()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContext<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(context.getSource())) continue;
            CommandContext<S> childContext = context.copy();
            StringReader reader = new StringReader(originalReader.getString());
            reader.setCursor(cursor);
            try {
                // A RuntimeException from a child's parse escapes here; Brigadier turns it into a
                // syntax error.
                child.parse(reader, childContext);
                if (reader.canRead() && reader.peek() != SEPARATOR) {
                    throw error("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            childContext.addNode(child);
            // Always asks for two more characters, since this tree has no redirects, for which
            // Brigadier checks only one.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, childContext));
            } else {
                potentials.add(new ParseResults<>(childContext, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            ParseResults<S> best = potentials.getFirst();
            for (ParseResults<S> candidate : potentials) {
                boolean candidateDone = !candidate.getReader().canRead();
                boolean bestDone = !best.getReader().canRead();
                if (candidateDone && !bestDone
                        || candidateDone == bestDone && candidate.getExceptions().isEmpty() && !best.getExceptions().isEmpty()) {
                    best = candidate;
                }
            }
            return best;
        }
        StringReader reader = new StringReader(originalReader.getString());
        reader.setCursor(cursor);
        return new ParseResults<>(context, reader, errors);
    }

    /** Suggestions for the last word of the input, from the children reached so far. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContext<S> context = parse.getContext();
        CommandNode<S> parent = context.getNodes().isEmpty() ? root : context.getNodes().getLast();
        String input = parse.getReader().getString();
        int start = parse.getReader().getCursor();
        if (start < input.length() && input.charAt(start) == SEPARATOR) start++;
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        List<Suggestions> all = new ArrayList<>();
        // Each child's future is joined at once, and texts are added in child order with
        // duplicates kept, where Brigadier merges them into a sorted, deduplicated set.
        for (CommandNode<S> child : parent.getChildren()) {
            try {
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException ignored) {
                // a child that cannot suggest adds nothing
            }
        }
        List<String> texts = new ArrayList<>();
        all.forEach(s -> s.getList().forEach(x -> texts.add(x.getText())));
        texts.forEach(builder::suggest);
        return builder.buildFuture();
    }
}
