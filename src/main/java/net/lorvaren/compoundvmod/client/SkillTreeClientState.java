/*
 * Holds the client's copy of the player's power progression. One static update call overwrites
 * every field, clamps the numbers and parses the unlocked node list, and the static getters then
 * read that latest snapshot.
 */
package net.lorvaren.compoundvmod.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class SkillTreeClientState {
    private static String powerKey = "";
    private static int level = 1;
    private static int xp;
    private static int nextXp = 1;
    private static int maxLevel = 1;
    private static int shards;
    private static int karma;
    private static Set<String> unlocked = new HashSet<>();

    private SkillTreeClientState() {
    }

    public static void update(String newPowerKey, int newLevel, int newXp, int newNextXp, int newMaxLevel, int newShards, int newKarma, String unlockedCsv) {
        powerKey = newPowerKey == null ? "" : newPowerKey;
        level = Math.max(1, newLevel);
        xp = Math.max(0, newXp);
        nextXp = Math.max(1, newNextXp);
        maxLevel = Math.max(1, newMaxLevel);
        shards = Math.max(0, newShards);
        // Karma is clamped to the symmetric range -2100..2100, so an incoming 2500 is stored as
        // 2100.
        karma = Math.max(-2100, Math.min(2100, newKarma));
        Set<String> parsed = new HashSet<>();
        // A null or blank CSV yields an empty set. Segments that are empty after trimming, as in
        // "a,,b", are dropped.
        if (unlockedCsv != null && !unlockedCsv.isBlank()) {
            for (String part : unlockedCsv.split(",")) {
                String node = part.trim();
                if (!node.isEmpty()) parsed.add(node);
            }
        }
        // A fresh set replaces the old one instead of mutating it, so views handed out earlier by
        // unlockedNodes keep showing the previous contents.
        unlocked = parsed;
    }

    public static boolean hasPower() { return !powerKey.isEmpty(); }
    public static String powerKey() { return powerKey; }
    public static int level() { return level; }
    public static int xp() { return xp; }
    public static int nextXp() { return nextXp; }
    public static int maxLevel() { return maxLevel; }
    public static int shards() { return shards; }
    public static int karma() { return karma; }
    public static Set<String> unlockedNodes() { return Collections.unmodifiableSet(unlocked); }
    public static boolean hasNode(String nodeId) { return unlocked.contains(nodeId); }
    /**
     * At or above the max level the bar reads full; otherwise it is xp over nextXp capped at 1,
     * e.g. xp 30 of nextXp 120 gives 0.25.
     */
    public static float xpRatio() { return level >= maxLevel ? 1.0F : Math.min(1.0F, (float) xp / Math.max(1, nextXp)); }
}
