/* Stand-in for Brigadier's string argument: word() takes [0-9A-Za-z_.+-]; string() takes that or a
   quoted phrase; greedyString() takes the rest of the input. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType {
    private final boolean quotable;
    private final boolean greedy;

    private StringArgumentType(boolean quotable, boolean greedy) {
        this.quotable = quotable;
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false, false);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(true, false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(false, true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** Reads this argument at the start of the input; returns the value and the characters used, or null. */
    public String[] parse(String input) {
        if (greedy) {
            return input.isEmpty() ? null : new String[] {input, input};
        }
        if (quotable && input.startsWith("\"")) {
            StringBuilder value = new StringBuilder();
            for (int i = 1; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c == '\\' && i + 1 < input.length()) {
                    value.append(input.charAt(++i));
                } else if (c == '"') {
                    return new String[] {value.toString(), input.substring(0, i + 1)};
                } else {
                    value.append(c);
                }
            }
            return null;
        }
        int end = 0;
        while (end < input.length() && (Character.isLetterOrDigit(input.charAt(end)) || "_-.+".indexOf(input.charAt(end)) >= 0)) {
            end++;
        }
        return end == 0 ? null : new String[] {input.substring(0, end), input.substring(0, end)};
    }
}
