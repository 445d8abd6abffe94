// Stand-in for Brigadier's Suggestions: the list of suggested words.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) {
}
