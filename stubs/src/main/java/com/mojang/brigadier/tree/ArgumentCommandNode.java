// Stand-in for Brigadier's ArgumentCommandNode: a node that parses one typed value with its ArgumentType.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> suggestionsProvider;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement,
            SuggestionProvider<S> suggestionsProvider) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.suggestionsProvider = suggestionsProvider;
    }

    @Override
    public String getName() { return name; }
    public ArgumentType<T> getType() { return type; }

    /** Parses the value at the cursor; it must end at a space or the end of the input. */
    public T parse(StringReader reader) throws CommandSyntaxException {
        T value = type.parse(reader);
        // Brigadier runs this separator check in its dispatcher, not in the node.
        if (reader.canRead() && reader.peek() != ' ') {
            throw reader.error("Expected whitespace to end one argument, but found trailing data");
        }
        return value;
    }
}
