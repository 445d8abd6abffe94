/*
 * Lists a beam's phases, each with a numeric id for packets; byId maps unknown ids to NONE, and
 * only FIRING and DISCHARGE count as emitting.
 */
package net.lorvaren.compoundvmod.combat.beam;

public enum BeamPhase {
    /** Beam is closed. */
    NONE(0),
    CHARGING(1),
    FIRING(2),
    DISCHARGE(3),
    COLLAPSE(4),
    STARTUP(5);

    public final int id;

    BeamPhase(int id) {
        this.id = id;
    }

    public boolean emitting() {
        return this == FIRING || this == DISCHARGE;
    }

    public static BeamPhase byId(int id) {
        for (BeamPhase phase : values()) {
            if (phase.id == id) {
                return phase;
            }
        }
        return NONE;
    }
}
