/*
 * Orders the five cult ranks, each with the minimum favor and completed-task count needed to reach
 * it, plus a translation key and an English fallback name.
 */
package net.lorvaren.compoundvmod.entity.witness;

import java.util.Locale;

public enum CultStage {
    HEARD(0, 0, "Heard"),
    MARKED(6, 1, "Marked"),
    TRUSTED(16, 3, "Trusted"),
    ANOINTED(30, 6, "Anointed"),
    CONSECRATED(64, 11, "Consecrated");

    private final int minimumFavor;
    private final int minimumTasks;
    private final String fallbackName;

    CultStage(int minimumFavor, int minimumTasks, String fallbackName) {
        this.minimumFavor = minimumFavor;
        this.minimumTasks = minimumTasks;
        this.fallbackName = fallbackName;
    }

    public int minimumFavor() {
        return minimumFavor;
    }

    public int minimumTasks() {
        return minimumTasks;
    }

    public String translationKey() {
        return "compoundvmod.cult.stage." + name().toLowerCase(Locale.ROOT);
    }

    public String fallbackName() {
        return fallbackName;
    }

    /**
     * Stops at CONSECRATED instead of wrapping around.
     */
    public CultStage next() {
        int next = Math.min(values().length - 1, ordinal() + 1);
        return values()[next];
    }

    public static CultStage byOrdinal(int ordinal) {
        // Clamps out-of-range input: -1 gives HEARD and 9 gives CONSECRATED.
        return values()[Math.max(0, Math.min(values().length - 1, ordinal))];
    }

    /**
     * Returns the highest stage whose favor and task thresholds are met, never lower than the current one.
     */
    public static CultStage resolve(CultStage current, int favor, int completedTasks) {
        // Example: HEARD with 20 favor and 2 tasks becomes MARKED, since TRUSTED also needs 3
        // tasks.
        CultStage result = current;
        for (CultStage candidate : values()) {
            if (candidate.ordinal() > result.ordinal()
                    && favor >= candidate.minimumFavor
                    && completedTasks >= candidate.minimumTasks) {
                result = candidate;
            }
        }
        return result;
    }
}
