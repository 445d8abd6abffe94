/*
 * Six splinter commands; next() cycles through them in declaration order, and byId wraps any int,
 * including negatives (-1 gives REGROUP), into range.
 */
package net.lorvaren.compoundvmod.power;

public enum SplinterCommand {
    FOLLOW,
    ATTACK,
    GUARD,
    STAY,
    SCATTER,
    REGROUP;

    public SplinterCommand next() {
        SplinterCommand[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    public static SplinterCommand byId(int id) {
        SplinterCommand[] values = values();
        return values[Math.floorMod(id, values.length)];
    }
}
