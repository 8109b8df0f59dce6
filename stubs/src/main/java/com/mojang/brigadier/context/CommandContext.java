// Stand-in for Brigadier (com.mojang.brigadier): a small real parser/dispatcher; only what MCCinema calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final List<CommandNode<S>> nodes;

    public CommandContext(S source, Map<String, Object> arguments, List<CommandNode<S>> nodes) {
        this.source = source;
        this.arguments = arguments;
        this.nodes = nodes;
    }

    public CommandContext<S> copy() {
        return new CommandContext<>(source, new LinkedHashMap<>(arguments), new ArrayList<>(nodes));
    }

    public S getSource() { return source; }
    public List<CommandNode<S>> getNodes() { return nodes; }
    public void addNode(CommandNode<S> node) { nodes.add(node); }
    public void putArgument(String name, Object value) { arguments.put(name, value); }

    public Command<S> getCommand() {
        return nodes.isEmpty() ? null : nodes.getLast().getCommand();
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object value = arguments.get(name);
        // Only int and long are boxed. Brigadier maps every primitive, so asking for double.class
        // or boolean.class throws here but not there.
        Class<?> boxed = clazz == int.class ? Integer.class : clazz == long.class ? Long.class : clazz;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return (V) value;
    }
}
