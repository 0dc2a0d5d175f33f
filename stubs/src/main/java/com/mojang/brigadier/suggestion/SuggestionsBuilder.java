/* Stand-in for Brigadier's suggestions builder: keeps what starts with the text typed so far. */
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> suggestions = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public SuggestionsBuilder suggest(String text) {
        // Filters by prefix here, while Brigadier's suggest keeps any text except one equal to the
        // remainder.
        if (text.toLowerCase().startsWith(remaining.toLowerCase())) {
            suggestions.add(text);
        }
        return this;
    }

    public CompletableFuture<List<String>> buildFuture() {
        return CompletableFuture.completedFuture(suggestions);
    }
}
