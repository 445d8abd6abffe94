/*
 * Holds five static ints describing the local player's graviton state: update overwrites all five
 * together, clear zeroes them, and the getters return the last stored values.
 */
package net.lorvaren.compoundvmod.client;

/**
 * Client-side mirror of the local player's graviton state, read by the HUD.
 * All values are zero until {@link #update} is called.
 */
public final class GravitonClientState {

    private static int charge;
    private static int wellTicks;
    private static int zeroGTicks;
    private static int singularityCooldown;
    private static int meteorCooldown;

    private GravitonClientState() {}

    /**
     * Values are stored as given with no range checks, so readers may see negative counts or a
     * charge above 100.
     */
    public static void update(int chargeValue, int well, int zeroG, int singularityCd, int meteorCd) {
        charge = chargeValue;
        wellTicks = well;
        zeroGTicks = zeroG;
        singularityCooldown = singularityCd;
        meteorCooldown = meteorCd;
    }

    public static void clear() {
        charge = 0;
        wellTicks = 0;
        zeroGTicks = 0;
        singularityCooldown = 0;
        meteorCooldown = 0;
    }

    public static int charge() {
        return charge;
    }

    public static int wellTicks() {
        return wellTicks;
    }

    public static int zeroGTicks() {
        return zeroGTicks;
    }

    public static int singularityCooldown() {
        return singularityCooldown;
    }

    public static int meteorCooldown() {
        return meteorCooldown;
    }
}
