// Stand-in for the command library's dispatcher: a tree of literal and argument nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        // A second register of the same name replaces the whole node here; real Brigadier merges
        // the new node's children and command into the existing one.
        root.getChildren().removeIf(c -> c.getName().equals(node.getName()));
        root.getChildren().add(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    /** Parses and runs one command line (without the leading slash); returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> m = parse(root, new StringReader(input, 0), source, new HashMap<>(), null);
        if (m.node == null) throw new CommandSyntaxException(m.error);
        return m.node.getCommand().run(new CommandContext<>(source, input, m.args));
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> args, String error) {}

    private Match<S> parse(CommandNode<S> node, StringReader r, S source, Map<String, Object> args, String error) {
        if (!r.canRead()) {
            return node.getCommand() != null ? new Match<>(node, args, null)
                    : new Match<>(null, args, node == root ? "Unknown command" : "Incomplete command: " + r.getString());
        }
        if (node != root) {
            if (r.getString().charAt(r.getCursor()) != ' ') {
                return new Match<>(null, args, "Expected whitespace to end one argument, found: " + r.getRemaining());
            }
            r.setCursor(r.getCursor() + 1);
        }
        int start = r.getCursor();
        String err = node == root ? "Unknown command: " + r.getRemaining().split(" ")[0]
                : "Unknown or incomplete argument: " + r.getRemaining();
        // Every usable child is tried in insertion order, backtracking on failure; real Brigadier
        // tries only the literal matching the next word when one exists, otherwise only the
        // argument children.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            r.setCursor(start);
            Map<String, Object> next = new HashMap<>(args);
            try {
                Object value = child.parse(r);
                if (value == null) continue;
                if (child.getType() != null) next.put(child.getName(), value);
            } catch (CommandSyntaxException e) {
                err = e.getMessage();
                continue;
            }
            Match<S> m = parse(child, r, source, next, err);
            if (m.node != null) return m;
            err = m.error;
        }
        return new Match<>(null, args, err);
    }

    /** Suggestions for the last (possibly partial) word of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int cut = input.lastIndexOf(' ') + 1;
        SuggestionsBuilder builder = new SuggestionsBuilder(input, cut);
        CommandNode<S> node = root;
        Map<String, Object> args = new HashMap<>();
        StringReader r = new StringReader(input.substring(0, cut), 0);
        outer:
        while (r.canRead()) {
            int start = r.getCursor();
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                r.setCursor(start);
                try {
                    Object value = child.parse(r);
                    if (value == null || (r.canRead() && r.getString().charAt(r.getCursor()) != ' ')) continue;
                    if (child.getType() != null) args.put(child.getName(), value);
                    if (r.canRead()) r.setCursor(r.getCursor() + 1);
                    node = child;
                    continue outer;
                } catch (CommandSyntaxException ignored) {
                }
            }
            return builder.buildFuture();
        }
        CommandContext<S> ctx = new CommandContext<>(source, input, args);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                child.listSuggestions(ctx, builder);
            } catch (CommandSyntaxException ignored) {
            }
        }
        return builder.buildFuture();
    }
}
