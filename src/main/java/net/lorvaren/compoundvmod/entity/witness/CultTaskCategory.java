/*
 * Names the four kinds of cult task, each with a translation key built from its lower-cased name
 * and an English fallback label.
 */
package net.lorvaren.compoundvmod.entity.witness;

import java.util.Locale;

public enum CultTaskCategory {
    OFFERING("Offering"),
    HUNT("Hunt"),
    RITUAL("Ritual"),
    DEVOTION("Devotion / Corruption");

    private final String fallbackName;

    CultTaskCategory(String fallbackName) {
        this.fallbackName = fallbackName;
    }

    public String translationKey() {
        return "compoundvmod.cult.category." + name().toLowerCase(Locale.ROOT);
    }

    public String fallbackName() {
        return fallbackName;
    }
}
