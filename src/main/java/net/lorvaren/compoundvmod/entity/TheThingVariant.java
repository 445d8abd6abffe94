package net.lorvaren.compoundvmod.entity;

/**
 * The forms of {@link TheThingEntity}: <b>Stalker</b>, <b>Hunter</b> and <b>Brute</b>.
 * Mapping is by {@link #ordinal()}.
 */
public enum TheThingVariant {
    STALKER,
    HUNTER,
    BRUTE;

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final TheThingVariant[] BY_ID = TheThingVariant.values();

    public int id() {
        return this.ordinal();
    }

    public static TheThingVariant byId(int id) {
        // An id out of range gives STALKER instead of an exception.
        return id >= 0 && id < BY_ID.length ? BY_ID[id] : STALKER;
    }
}
