/*
 * Holds the ways players can gain powers, with a lowercase stored name and a tolerant parse back
 * from it.
 */
package net.lorvaren.compoundvmod.config;

import java.util.Locale;

/**
 * How players come by their powers.
 */
public enum PowerAcquisitionMode {
    DEFAULT_PROGRESSION;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static PowerAcquisitionMode parse(String value, PowerAcquisitionMode fallback) {
        if (value == null) {
            return fallback;
        }
        // Case and surrounding spaces are ignored; unknown names return the fallback.
        try {
            return PowerAcquisitionMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
