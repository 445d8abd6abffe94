package net.lorvaren.compoundvmod.config;

import java.util.Locale;

/**
 * How far powers may break blocks: OFF and MOBS_ONLY break none, LIMITED only soft ones, FULL all but the hardest.
 */
public enum PowerGriefingMode {
    OFF,
    MOBS_ONLY,
    LIMITED,
    FULL;

    /**
     * The stored form is the lower-cased name, such as "mobs_only". parse upper-cases it back, so
     * the underscores must stay.
     */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching ignores case and surrounding whitespace. Null or unknown text yields the fallback
     * instead of throwing.
     */
    public static PowerGriefingMode parse(String value, PowerGriefingMode fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // Trimmed and upper-cased with Locale.ROOT. Unknown names such as "partial" give the
            // fallback rather than an exception.
            return PowerGriefingMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
