/*
 * Stores the client's static copy of the phantom ability timers: update overwrites all five values
 * at once with no clamping, and clear sets them to zero. PhantomHudRenderer reads them, treating a
 * cooldown of zero or less as ready and eclipseTicks above zero as an active eclipse.
 */
package net.lorvaren.compoundvmod.client;

public final class PhantomClientState {
    private static int stepCooldown;
    private static int dreadCooldown;
    private static int snareCooldown;
    private static int eclipseTicks;
    private static int eclipseCooldown;

    private PhantomClientState() {
    }

    /**
     * Values are never counted down on the client, so they change only when update is called
     * again.
     */
    public static void update(int stepCd, int dreadCd, int snareCd,
                              int eclipse, int eclipseCd) {
        stepCooldown = stepCd;
        dreadCooldown = dreadCd;
        snareCooldown = snareCd;
        eclipseTicks = eclipse;
        eclipseCooldown = eclipseCd;
    }

    public static void clear() {
        stepCooldown = 0;
        dreadCooldown = 0;
        snareCooldown = 0;
        eclipseTicks = 0;
        eclipseCooldown = 0;
    }

    public static int stepCooldown() {
        return stepCooldown;
    }

    public static int dreadCooldown() {
        return dreadCooldown;
    }

    public static int snareCooldown() {
        return snareCooldown;
    }

    public static int eclipseTicks() {
        return eclipseTicks;
    }

    public static int eclipseCooldown() {
        return eclipseCooldown;
    }
}
