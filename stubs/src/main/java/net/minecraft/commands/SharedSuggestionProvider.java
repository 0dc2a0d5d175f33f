/* Stand-in for Minecraft's suggestion helper. */
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static CompletableFuture<List<String>> suggest(String[] values, SuggestionsBuilder builder) {
        // Only prefixes match here, while Minecraft also matches after each underscore.
        for (String value : values) {
            builder.suggest(value);
        }
        return builder.buildFuture();
    }
}
