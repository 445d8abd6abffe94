package net.lorvaren.compoundvmod.config;

import java.util.Locale;

/**
 * How much the server sends for effects that scale with it, such as the predator scent trails.
 */
public enum NetworkBudget {
    LOW,
    NORMAL,
    HIGH;

    /**
     * Lower-case constant names, so HIGH is stored as "high". A rename changes what parse accepts
     * back.
     */
    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching ignores case and surrounding whitespace. Null or unknown text yields the fallback
     * instead of throwing.
     */
    public static NetworkBudget parse(String value, NetworkBudget fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // Trimmed and upper-cased with Locale.ROOT, so " Normal " maps to NORMAL. Anything
            // else, including an empty string, gives the fallback.
            return NetworkBudget.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
