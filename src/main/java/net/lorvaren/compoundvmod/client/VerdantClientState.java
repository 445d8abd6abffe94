/*
 * Keeps a client-side copy of the verdant sap meter, three cooldowns and three condition flags in
 * static fields. update() overwrites every field with incoming values, clamping counts to zero or
 * more and the maximum to at least 1. Between updates, clientTick() counts the cooldowns down and
 * eases displayedSap toward sap. When the state turns inactive, clear() resets every field to its
 * default, so readers get meaningful values only while active() is true.
 */
package net.lorvaren.compoundvmod.client;

public final class VerdantClientState {
    private static boolean active;
    private static int sap;
    private static int maxSap = 100;
    private static float displayedSap;
    private static int rootCooldown;
    private static int bloomCooldown;
    private static int overgrowthCooldown;
    private static boolean sunlit;
    private static boolean watered;
    private static boolean stressed;

    private VerdantClientState() {
    }

    public static void update(
            boolean isActive,
            int value,
            int maximum,
            int rootCd,
            int bloomCd,
            int overgrowthCd,
            boolean isSunlit,
            boolean isWatered,
            boolean isStressed
    ) {
        // Captured before active is overwritten so that the inactive-to-active edge can be
        // detected below.
        boolean wasActive = active;
        active = isActive;
        sap = Math.max(0, value);
        maxSap = Math.max(1, maximum);
        rootCooldown = Math.max(0, rootCd);
        bloomCooldown = Math.max(0, bloomCd);
        overgrowthCooldown = Math.max(0, overgrowthCd);
        sunlit = isSunlit;
        watered = isWatered;
        stressed = isStressed;
        // On activation the animated value jumps straight to the real sap instead of climbing from
        // a stale 0; while the state stays active, clientTick() keeps easing it.
        if (!wasActive && active) {
            displayedSap = sap;
        } else if (!active) {
            // Deactivation discards the values just stored, because clear() resets every field.
            clear();
        }
    }

    public static void clientTick() {
        if (!active) {
            return;
        }
        if (rootCooldown > 0) {
            rootCooldown--;
        }
        if (bloomCooldown > 0) {
            bloomCooldown--;
        }
        if (overgrowthCooldown > 0) {
            overgrowthCooldown--;
        }

        // Each tick moves a quarter of the remaining gap: going from 0 toward 40 it reads 10,
        // 17.5, 23.1 and so on. The snap below ends the tail once the gap is under 0.05.
        displayedSap += (sap - displayedSap) * 0.25F;
        if (Math.abs(sap - displayedSap) < 0.05F) {
            displayedSap = sap;
        }
    }

    public static void clear() {
        active = false;
        sap = 0;
        maxSap = 100;
        displayedSap = 0.0F;
        rootCooldown = 0;
        bloomCooldown = 0;
        overgrowthCooldown = 0;
        sunlit = false;
        watered = false;
        stressed = false;
    }

    public static boolean active() {
        return active;
    }

    public static int sap() {
        return sap;
    }

    public static int maxSap() {
        return maxSap;
    }

    public static float displayedSap() {
        return displayedSap;
    }

    public static int rootCooldown() {
        return rootCooldown;
    }

    public static int bloomCooldown() {
        return bloomCooldown;
    }

    public static int overgrowthCooldown() {
        return overgrowthCooldown;
    }

    public static boolean sunlit() {
        return sunlit;
    }

    public static boolean watered() {
        return watered;
    }

    public static boolean stressed() {
        return stressed;
    }
}
