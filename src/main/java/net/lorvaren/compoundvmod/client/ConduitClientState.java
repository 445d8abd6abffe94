/*
 * Client-side copy of the player's conduit values: karma, smoke reserve, four cooldowns and level
 * progress. update writes all of them and the static getters read them back. update also compares
 * the rank of the incoming karma with the last rank, and starts the karma presentation only on a
 * real rank change. reset restores the defaults and re-arms the silent first update.
 */
package net.lorvaren.compoundvmod.client;

import net.lorvaren.compoundvmod.progression.KarmaRank;

public final class ConduitClientState {
    private static int karma, smokeReserve, dashCooldownTicks, shotCooldownTicks, bombCooldownTicks, karmaBombCooldownTicks;
    private static int level = 1, xp, nextXp = 1, maxLevel = 4;
    private static boolean rankInitialized;
    private static KarmaRank lastRank = KarmaRank.DRIFTER;
    private ConduitClientState() {}

    public static void update(int value, int reserve, int dash, int shot, int bomb, int karmaBomb,
            int playerLevel, int playerXp, int playerNextXp, int playerMaxLevel) {
        int previous = karma;
        // The rank comes from the raw value before the clamp below, while previous holds the old
        // clamped karma.
        KarmaRank newRank = KarmaRank.of(value);
        // The first update after a reset only records the rank, so entering a world plays no
        // change effect. lastRank is stored even while rendering is suppressed, so a change hidden
        // then is not replayed later.
        if (!UraniumFieldClientState.suppressesPowerRendering() && rankInitialized && newRank != lastRank) {
            ConduitKarmaPresentation.changed(previous, value);
        }
        lastRank = newRank;
        rankInitialized = true;
        // Karma is kept within -2100..2100, whatever the sender passes.
        karma = Math.max(-2100, Math.min(2100, value));
        smokeReserve = Math.max(0, Math.min(100, reserve));
        dashCooldownTicks = Math.max(0, dash);
        shotCooldownTicks = Math.max(0, shot);
        bombCooldownTicks = Math.max(0, bomb);
        karmaBombCooldownTicks = Math.max(0, karmaBomb);
        // Level and nextXp floor at 1, which keeps any xp / nextXp ratio from dividing by zero.
        level = Math.max(1, playerLevel); xp = Math.max(0, playerXp);
        nextXp = Math.max(1, playerNextXp); maxLevel = Math.max(1, playerMaxLevel);
    }
    public static int karma() { return karma; }
    public static int smokeReserve() { return smokeReserve; }
    public static int dashCooldownTicks() { return dashCooldownTicks; }
    public static int shotCooldownTicks() { return shotCooldownTicks; }
    public static int bombCooldownTicks() { return bombCooldownTicks; }
    public static int karmaBombCooldownTicks() { return karmaBombCooldownTicks; }
    public static int level() { return level; } public static int xp() { return xp; }
    public static int nextXp() { return nextXp; } public static int maxLevel() { return maxLevel; }
    /**
     * unlocked(3) is true for levels 3 and up, and false for levels 1 and 2.
     */
    public static boolean unlocked(int required) { return level >= required; }
    public static void reset() {
        // A pending rank preview plays on without the conduit effect.
        if (!ConduitKarmaPresentation.previewPending()) ConduitKarmaPresentation.clear();
        karma = 0; smokeReserve = 0; dashCooldownTicks = 0; shotCooldownTicks = 0; bombCooldownTicks = 0; karmaBombCooldownTicks = 0;
        // Clearing rankInitialized makes the next update a silent baseline again.
        level = 1; xp = 0; nextXp = 1; maxLevel = 4; rankInitialized = false;
        lastRank = KarmaRank.DRIFTER;
    }
}
