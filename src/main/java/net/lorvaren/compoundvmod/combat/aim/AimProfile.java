/*
 * Holds fixed aim camera settings for each power and maps the numeric id carried in packets back
 * to a constant. Unknown ids resolve to NONE, so no caller receives null.
 */
package net.lorvaren.compoundvmod.combat.aim;

/**
 * Per-power aim camera settings: offsets, camera distance, field-of-view scale and
 * transition time.
 */
public enum AimProfile {
    NONE(0, 0, 0.00, 0.00, 4.0, 1.00f, 4),
    CONDUIT(1, 3, 0.62, 0.14, 2.45, 0.90f, 6),
    HEAT_VISION(2, 4, 0.58, 0.18, 2.35, 0.86f, 6),
    RADIATION(3, 2, 0.72, 0.12, 2.90, 0.94f, 7),
    THROW(4, 1, 0.66, 0.12, 2.70, 0.95f, 6);

    public final int id;
    public final int priority;
    public final double lateral;
    public final double vertical;
    public final double distance;
    public final float fovScale;
    public final int enterTicks;

    AimProfile(int id, int priority, double lateral, double vertical, double distance, float fovScale, int enterTicks) {
        this.id = id;
        this.priority = priority;
        this.lateral = lateral;
        this.vertical = vertical;
        this.distance = distance;
        this.fovScale = fovScale;
        this.enterTicks = enterTicks;
    }

    /**
     * Scans values() in declaration order and returns the first constant with a matching id. An id
     * no constant has, such as 9 or -1, falls back to NONE.
     */
    public static AimProfile byId(int id) {
        for (AimProfile profile : values()) {
            if (profile.id == id) return profile;
        }
        return NONE;
    }
}
