// Stand-in for Minecraft's SharedSuggestionProvider: offers the given words that start with what was typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Stream<String> words, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        // Matches only at the start of the word, while Minecraft also matches right after any '.'
        // or '_' inside it.
        words.filter(word -> word.toLowerCase(Locale.ROOT).startsWith(typed)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> words, SuggestionsBuilder builder) {
        Stream.Builder<String> stream = Stream.builder();
        words.forEach(stream::add);
        return suggest(stream.build(), builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] words, SuggestionsBuilder builder) {
        return suggest(Arrays.stream(words), builder);
    }
}
