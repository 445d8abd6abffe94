/*
 * Lists the content presets as enum constants and converts each to the lowercase name used in
 * stored settings and text keys, or back from that name, falling back to a given preset on unknown
 * input.
 */
package net.lorvaren.compoundvmod.config;

import java.util.Locale;

/**
 * Which content modules a preset enables; CUSTOM marks a hand-picked module selection.
 */
public enum ContentProfile {
    FULL_COMPOUND_V,
    THE_BOYS_UNIVERSE_ONLY,
    COMPOUND_V_ORIGINALS_ONLY,
    EXTERNAL_CROSSOVER_ONLY,
    CUSTOM;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The key is built from serializedName, so THE_BOYS_UNIVERSE_ONLY gives
     * "compoundvmod.control_center.content_profile.the_boys_universe_only", the same key the
     * English provider defines.
     */
    public String translationKey() {
        return "compoundvmod.control_center.content_profile." + serializedName();
    }

    public static ContentProfile parse(String value, ContentProfile fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // Trims and uppercases with the root locale, so " custom " parses to CUSTOM; an
            // unknown name makes valueOf throw and returns the fallback.
            return ContentProfile.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
