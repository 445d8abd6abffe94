// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a typed line word by word down it and runs the reached node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the command to the tree; a literal already registered under that name gets the new children merged in. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line (without a leading slash) for the source and runs the command it reaches; returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        input = input.stripTrailing();
        CommandContext<S> context = new CommandContext<>(source, input);
        CommandNode<S> target = walk(root, new StringReader(input), context, "");
        return target.getCommand().run(context);
    }

    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, CommandContext<S> context, String path)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() != null) return node;
            // The error texts in this method are the stub's own wording, not Brigadier's built-in
            // exception messages.
            throw reader.error("Incomplete command '" + path + "', expected one of: " + expected(node, context.getSource()));
        }
        if (node != root) reader.skip(); // the space that ended the previous word
        int start = reader.getCursor();
        String word = nextWord(reader);

        CommandSyntaxException best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                reader.setCursor(start);
                if (!literal.matches(reader)) continue;
                // A matching literal is the only candidate, as in Brigadier.
                if (!child.canUse(context.getSource())) {
                    reader.setCursor(start);
                    throw reader.error("You do not have permission to use '" + join(path, word) + "'");
                }
                return walk(child, reader, context, join(path, word));
            }
        }
        Map<String, Object> saved = new LinkedHashMap<>(context.getArguments());
        boolean refused = false;
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument)) continue;
            // Brigadier would skip this child silently. This stub records the refusal so that, if
            // no other argument parses, the final error names a missing permission rather than an
            // unknown argument.
            if (!child.canUse(context.getSource())) {
                refused = true;
                continue;
            }
            reader.setCursor(start);
            try {
                Object value = argument.parse(reader);
                context.getArguments().put(argument.getName(), value);
                return walk(child, reader, context, join(path, reader.getString().substring(start, reader.getCursor())));
            } catch (CommandSyntaxException e) {
                context.getArguments().clear();
                context.getArguments().putAll(saved);
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        if (best != null) throw best;
        reader.setCursor(start);
        if (node == root) throw reader.error("Unknown command '" + word + "'");
        if (refused) throw reader.error("You do not have permission to use '" + join(path, word) + "'");
        if (node.getChildren().isEmpty()) throw reader.error("Too many arguments: '" + path + "' takes nothing after it");
        throw reader.error("Unknown argument '" + word + "' after '" + path + "', expected one of: "
                + expected(node, context.getSource()));
    }

    private static String nextWord(StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        return space < 0 ? rest : rest.substring(0, space);
    }

    private static String join(String path, String word) {
        return path.isEmpty() ? word : path + " " + word;
    }

    private String expected(CommandNode<S> node, S source) {
        StringJoiner names = new StringJoiner(", ");
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            names.add(child instanceof LiteralCommandNode ? child.getName() : "<" + child.getName() + ">");
        }
        return names.length() == 0 ? "nothing" : names.toString();
    }
}
