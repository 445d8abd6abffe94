package net.lorvaren.compoundvmod.combat.beam;

/**
 * Each kind is its own beam slot per player. Several beams of different kinds can run at once for
 * one player, and closing one leaves the others untouched. Within a kind there is exactly one beam
 * at a time.
 */
public enum BeamKind {
    HEAT_VISION(1),
    RADIATION(2);

    public final int id;

    BeamKind(int id) {
        this.id = id;
    }

    /**
     * Returns null for an unknown id, unlike the other byId lookups, so callers must check.
     */
    public static BeamKind byId(int id) {
        for (BeamKind kind : values()) {
            if (kind.id == id) {
                return kind;
            }
        }
        return null;
    }
}
