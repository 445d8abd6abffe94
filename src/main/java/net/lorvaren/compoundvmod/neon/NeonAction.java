package net.lorvaren.compoundvmod.neon;

/**
 * One verb of the shared input vocabulary. Ordinals are the wire encoding, so append only.
 */
public enum NeonAction {
    TRAVERSAL,
    STOP,
    PRIMARY,
    HEAVY_START,
    HEAVY_RELEASE,
    CONTROL_START,
    CONTROL_RELEASE,
    MISSILES,
    AIR_STRIKE,
    ULTIMATE,
    MELEE_SWING,
    /**
     * UNKNOWN must stay last: decode treats every ordinal from UNKNOWN upward as out of range.
     */
    UNKNOWN;

    public static NeonAction decode (int id) {
        // Negative or too-large ids map to UNKNOWN instead of throwing, so bad wire input cannot
        // crash decoding.
        return id >= 0 && id < UNKNOWN.ordinal () ? values () [id] : UNKNOWN;
    }
}
