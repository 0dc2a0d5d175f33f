/* Stand-in for Brigadier's dispatcher: parses input against the registered trees (a matching literal
   before arguments), runs the command of the last node, and completes the last word. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) {
        // Registering a name that already exists replaces the whole old tree here, whereas
        // Brigadier merges the new node's children into the node already registered.
        root.children.removeIf(child -> child.name.equals(command.name));
        root.children.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S> node = root;
        String rest = input;
        while (!rest.isEmpty()) {
            ArgumentBuilder<S> next = null;
            String used = null;
            // The first child that parses is taken and kept even if later words then fail, whereas
            // Brigadier tries each relevant child and keeps the best parse.
            for (ArgumentBuilder<S> child : children(node, rest, source)) {
                String[] parsed = child.type == null ? new String[] {child.name, child.name} : child.type.parse(rest);
                if (parsed != null) {
                    next = child;
                    used = parsed[1];
                    arguments.put(child.name, parsed[0]);
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException((node == root ? "Unknown command" : "Incorrect argument for command") + " at: " + rest);
            }
            rest = rest.substring(used.length());
            if (!rest.isEmpty() && !rest.startsWith(" ")) {
                throw new CommandSyntaxException("Expected whitespace to end one argument at: " + rest);
            }
            rest = rest.stripLeading();
            node = next;
        }
        if (node.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }

    /** Completions for the last word of the input. */
    public List<String> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Takes the raw input and gives plain strings here, whereas Brigadier's method takes parse
        // results and gives a future of Suggestions.
        int space = input.lastIndexOf(' ');
        ArgumentBuilder<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : space < 0 ? new String[0] : input.substring(0, space).split(" ")) {
            node = children(node, word, source).stream().filter(child -> child.type != null || child.name.equals(word)).findFirst().orElse(null);
            if (node == null) {
                return List.of();
            }
            arguments.put(node.name, word);
        }
        String last = input.substring(space + 1);
        List<String> completions = new ArrayList<>();
        for (ArgumentBuilder<S> child : node.children) {
            SuggestionsBuilder builder = new SuggestionsBuilder(last);
            if (child.requirement.test(source)) {
                completions.addAll(child.type == null ? builder.suggest(child.name).buildFuture().join()
                        : child.suggestions != null ? child.suggestions.getSuggestions(new CommandContext<>(source, arguments), builder).join() : List.of());
            }
        }
        return completions;
    }

    /** The children the input can go to: a literal naming its first word, else the arguments. */
    private List<ArgumentBuilder<S>> children(ArgumentBuilder<S> node, String input, S source) {
        String word = input.split(" ", 2)[0];
        List<ArgumentBuilder<S>> usable = node.children.stream().filter(child -> child.requirement.test(source)).toList();
        List<ArgumentBuilder<S>> literal = usable.stream().filter(child -> child.type == null && child.name.equals(word)).toList();
        return literal.isEmpty() ? usable.stream().filter(child -> child.type != null).toList() : literal;
    }
}
