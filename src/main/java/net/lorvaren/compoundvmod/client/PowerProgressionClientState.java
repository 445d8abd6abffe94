/*
 * Holds the most recent progression values passed to update, for HUD rendering to read each frame;
 * an empty key means no power is held.
 */
package net.lorvaren.compoundvmod.client;

public final class PowerProgressionClientState {
    private static String powerKey = "";
    private static int level = 1;
    private static int xp = 0;
    private static int nextXp = 1;
    private static int maxLevel = 1;

    private PowerProgressionClientState() {
    }

    /**
     * Clamps inputs so readers never see a level or max below 1 or a next-xp of 0. A null key
     * becomes empty, which makes hasPower false.
     */
    public static void update(String newPowerKey, int newLevel, int newXp, int newNextXp, int newMaxLevel) {
        powerKey = newPowerKey == null ? "" : newPowerKey;
        level = Math.max(1, newLevel);
        xp = Math.max(0, newXp);
        nextXp = Math.max(1, newNextXp);
        maxLevel = Math.max(1, newMaxLevel);
    }

    public static boolean hasPower() {
        return !powerKey.isEmpty();
    }

    public static String powerKey() {
        return powerKey;
    }

    public static int level() {
        return level;
    }

    public static int xp() {
        return xp;
    }

    public static int nextXp() {
        return nextXp;
    }

    public static int maxLevel() {
        return maxLevel;
    }

    public static float progressRatio() {
        // At or above the max level the bar is full regardless of xp. Otherwise 30 of 120, for
        // example, gives 0.25, capped at 1.
        if (level >= maxLevel) {
            return 1.0F;
        }

        return Math.min(1.0F, xp / (float) Math.max(1, nextXp));
    }
}
