/*
 * Maps named rarities to multipliers that scale a loot chance, and reads a rarity either from
 * config text or from an older numeric multiplier.
 */
package net.lorvaren.compoundvmod.config;

import java.util.Locale;

/**
 * Named acquisition rarity, each mapped to a loot chance multiplier.
 */
public enum AcquisitionRarity {
    COMMON("common", 1.0f),
    UNCOMMON("uncommon", 0.65f),
    RARE("rare", 0.35f),
    VERY_RARE("very_rare", 0.18f),
    ULTRA_RARE("ultra_rare", 0.08f);

    private final String serializedName;
    private final float lootMultiplier;

    AcquisitionRarity(String serializedName, float lootMultiplier) {
        this.serializedName = serializedName;
        this.lootMultiplier = lootMultiplier;
    }

    public String serializedName() {
        return serializedName;
    }

    public float lootMultiplier() {
        return lootMultiplier;
    }

    /**
     * Scales and clamps to [0, 1], and a non-finite base gives 0. For example, 0.5 on RARE gives
     * 0.175, while 2.0 on COMMON clamps to 1.0.
     */
    public float applyToChance(float baseChance) {
        if (!Float.isFinite(baseChance)) {
            return 0.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, baseChance * lootMultiplier));
    }

    /**
     * Trims and lower-cases the text and turns hyphens and spaces into underscores, so "Very-Rare"
     * becomes very_rare and matches VERY_RARE. Null or an unmatched value returns fallback.
     */
    public static AcquisitionRarity parse(String value, AcquisitionRarity fallback) {
        if (value == null) {
            return fallback;
        }

        String normalized = value.trim().toLowerCase(java.util.Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (AcquisitionRarity rarity : values()) {
            if (rarity.serializedName.equals(normalized) || rarity.name().equalsIgnoreCase(normalized)) {
                return rarity;
            }
        }
        return fallback;
    }

    /**
     * A non-finite value, or one within 0.0001 of 1.0, returns fallback rather than COMMON.
     * Otherwise it returns the rarity with the nearest multiplier: 0.3 gives RARE (0.05 away,
     * against 0.12 for VERY_RARE). On a tie the earlier constant wins, because only a strictly
     * smaller distance replaces it.
     */
    public static AcquisitionRarity fromLegacyMultiplier(float multiplier, AcquisitionRarity fallback) {
        if (!Float.isFinite(multiplier) || Math.abs(multiplier - 1.0f) < 0.0001f) {
            return fallback;
        }

        AcquisitionRarity closest = fallback;
        float bestDistance = Float.MAX_VALUE;
        for (AcquisitionRarity rarity : values()) {
            float distance = Math.abs(rarity.lootMultiplier - multiplier);
            if (distance < bestDistance) {
                bestDistance = distance;
                closest = rarity;
            }
        }
        return closest;
    }
}
