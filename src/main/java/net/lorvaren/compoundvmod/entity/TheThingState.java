package net.lorvaren.compoundvmod.entity;

/**
 * Behavior state of a {@link TheThingEntity}; ids are the ordinals.
 */
public enum TheThingState {
    IDLE_CROUCH,
    STALKING,
    SPRINT,
    ATTACK,
    CARRY,
    SWIM,
    LEAP,
    BREAK;

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final TheThingState[] BY_ID = TheThingState.values();

    public int id() {
        return this.ordinal();
    }

    public static TheThingState byId(int id) {
        // An id out of range gives IDLE_CROUCH instead of an exception.
        return id >= 0 && id < BY_ID.length ? BY_ID[id] : IDLE_CROUCH;
    }
}
