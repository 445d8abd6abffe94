/*
 * Holds the local player's Weaver values as static fields: silk, its maximum, three ability
 * cooldowns and four status flags. update overwrites all of them at once and clamps the numbers.
 * Between updates, clientTick counts the cooldowns down and eases displayedSilk toward silk for
 * the HUD bar. The movement and HUD classes read these values through the getters. An update
 * marking the power inactive resets everything through clear.
 */
package net.lorvaren.compoundvmod.client;

public final class WeaverClientState {
    private static boolean active;
    private static int silk;
    /**
     * Starts at 100; update keeps it at least 1, and clear restores 100.
     */
    private static int maxSilk = 100;
    private static float displayedSilk;
    private static int tetherCooldown;
    private static int grappleCooldown;
    private static int cocoonCooldown;
    private static boolean climbing;
    private static boolean ceilingCrawling;
    private static boolean wet;
    private static boolean burning;

    private WeaverClientState() {}

    public static void update(boolean isActive,
                              int value,
                              int maximum,
                              int tetherCd,
                              int grappleCd,
                              int cocoonCd,
                              boolean isClimbing,
                              boolean isCeilingCrawling,
                              boolean isWet,
                              boolean isBurning) {
        boolean wasActive = active;
        active = isActive;
        // Negative silk and cooldowns clamp to 0, and the maximum clamps to 1.
        silk = Math.max(0, value);
        maxSilk = Math.max(1, maximum);
        tetherCooldown = Math.max(0, tetherCd);
        grappleCooldown = Math.max(0, grappleCd);
        cocoonCooldown = Math.max(0, cocoonCd);
        climbing = isClimbing;
        ceilingCrawling = isCeilingCrawling;
        wet = isWet;
        burning = isBurning;

        // On activation the displayed value jumps to the real one, so the bar does not climb from
        // 0; on deactivation every field goes back to its default.
        if (!wasActive && active) {
            displayedSilk = silk;
        } else if (!active) {
            clear();
        }
    }

    public static void clientTick() {
        if (!active) {
            return;
        }
        // These are local countdowns until the next update replaces them with received values.
        if (tetherCooldown > 0) tetherCooldown--;
        if (grappleCooldown > 0) grappleCooldown--;
        if (cocoonCooldown > 0) cocoonCooldown--;

        // Closes 28% of the remaining gap each tick: going from 0 toward 100 gives 28, then 48.16.
        // Once within 0.05, it snaps to the exact value.
        displayedSilk += (silk - displayedSilk) * 0.28F;
        if (Math.abs(silk - displayedSilk) < 0.05F) {
            displayedSilk = silk;
        }
    }

    public static void clear() {
        active = false;
        silk = 0;
        // Matches the initial field value, so a cleared state looks like a fresh one.
        maxSilk = 100;
        displayedSilk = 0.0F;
        tetherCooldown = 0;
        grappleCooldown = 0;
        cocoonCooldown = 0;
        climbing = false;
        ceilingCrawling = false;
        wet = false;
        burning = false;
    }

    public static boolean active() { return active; }
    public static int silk() { return silk; }
    public static int maxSilk() { return maxSilk; }
    public static float displayedSilk() { return displayedSilk; }
    public static int tetherCooldown() { return tetherCooldown; }
    public static int grappleCooldown() { return grappleCooldown; }
    public static int cocoonCooldown() { return cocoonCooldown; }
    public static boolean climbing() { return climbing; }
    public static boolean ceilingCrawling() { return ceilingCrawling; }
    public static boolean wet() { return wet; }
    public static boolean burning() { return burning; }
}
