// Stand-in for the command library's tree node: a literal (no argument type) or a typed argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    /**
     * Duplicate names are allowed in this list; real Brigadier keys children by name and merges
     * duplicates.
     */
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;
    private SuggestionProvider<S> suggestions;

    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public ArgumentType<?> getType() { return type; }
    public List<CommandNode<S>> getChildren() { return children; }
    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }

    public void setup(Command<S> command, Predicate<S> requirement, SuggestionProvider<S> suggestions) {
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
    }

    /** Literal: the matched name, or null when the word differs. Argument: the parsed value. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) return type.parse(reader);
        int start = reader.getCursor();
        String word = reader.canRead() ? reader.readWord() : "";
        if (word.equals(name)) return name;
        reader.setCursor(start);
        return null;
    }

    public void listSuggestions(CommandContext<S> ctx, SuggestionsBuilder builder) throws CommandSyntaxException {
        if (type == null) {
            if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) builder.suggest(name);
        } else if (suggestions != null) {
            suggestions.getSuggestions(ctx, builder);
        }
    }
}
