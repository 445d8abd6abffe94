/*
 * Mirrors the server's Chronos timers in static fields. update overwrites them with a fresh
 * snapshot, and clientTick counts them down each client tick so the values keep falling between
 * syncs.
 */
package net.lorvaren.compoundvmod.client;

/** Latest Chronos cooldown/state snapshot from the server, ticked client-side. */
public final class ChronosClientState {
    private static int stopTicks;
    private static int stopMaxTicks;
    private static int stopCooldown;
    private static int rushCooldown;
    private static int sightTicks;
    private static int rewindCooldown;

    private ChronosClientState() {}

    /**
     * Values are stored as given, with no clamping.
     */
    public static void update(int stop, int stopMax, int stopCd, int rushCd, int sight, int rewindCd) {
        stopTicks = stop;
        stopMaxTicks = stopMax;
        stopCooldown = stopCd;
        rushCooldown = rushCd;
        sightTicks = sight;
        rewindCooldown = rewindCd;
    }

    public static void clientTick() {
        // Each countdown stops at 0. stopMaxTicks is never decremented, so it stays the total that
        // stopTicks counts down from.
        if (stopTicks > 0) stopTicks--;
        if (stopCooldown > 0) stopCooldown--;
        if (rushCooldown > 0) rushCooldown--;
        if (sightTicks > 0) sightTicks--;
        if (rewindCooldown > 0) rewindCooldown--;
    }

    public static void clear() {
        // The chained assignment zeroes all six fields, stopMaxTicks included.
        stopTicks = stopMaxTicks = stopCooldown = rushCooldown = sightTicks = rewindCooldown = 0;
    }

    public static int stopTicks() { return stopTicks; }

    public static int stopMaxTicks() { return stopMaxTicks; }

    public static int stopCooldown() { return stopCooldown; }

    public static int rushCooldown() { return rushCooldown; }

    public static int sightTicks() { return sightTicks; }

    public static int rewindCooldown() { return rewindCooldown; }
}
