/*
 * An enum of Heat Vision block-work levels, each carrying a heat scale, with a text round trip
 * through serializedName() and parse().
 */
package net.lorvaren.compoundvmod.config;

import java.util.Locale;

/**
 * Block-work level for Heat Vision.
 */
public enum HeatVisionMining {
    OFF(0.0F),
    SLOW(0.5F),
    NORMAL(1.0F),
    FAST(2.0F);

    private final float heatScale;

    HeatVisionMining(float heatScale) {
        this.heatScale = heatScale;
    }

    public float heatScale() {
        return heatScale;
    }

    public boolean allowsBlockWork() {
        return this != OFF;
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Trims the text and upper-cases it in Locale.ROOT, so parse(" fast ", OFF) gives FAST. Null
     * or an unknown name returns fallback.
     */
    public static HeatVisionMining parse(String value, HeatVisionMining fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return HeatVisionMining.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
