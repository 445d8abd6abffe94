package net.lorvaren.compoundvmod.power;

/**
 * Starlight's flight animation states. The state is sent by ordinal in
 * StarlightFlightAnimSyncPayload, so the order must stay the same on both sides.
 */
public enum StarlightFlightAnimState {
    /** Not flying. */
    NONE,
    /**
     * New states go after DODGE_BACK_RIGHT; inserting one anywhere else shifts every later
     * ordinal.
     */
    TAKEOFF,
    HOVER_IDLE,
    HOVER_MOVE,
    FLY_CRUISE,
    FLY_FAST,
    ASCEND,
    LAND,
    DODGE_LEFT,
    DODGE_RIGHT,
    DODGE_FORWARD_LEFT,
    DODGE_FORWARD_RIGHT,
    DODGE_BACK_LEFT,
    DODGE_BACK_RIGHT;

    /**
     * An unknown ordinal falls back to NONE, so a bad value reads as not flying.
     */
    public static StarlightFlightAnimState byId(int id) {
        // Any id outside 0 to 13 gives NONE, negatives included. values() returns a new array on
        // each call.
        StarlightFlightAnimState[] states = values();
        return id >= 0 && id < states.length ? states[id] : NONE;
    }
}
