/*
 * Named balance presets, each holding six multipliers in the order damage, cooldown, resource
 * cost, flight speed, knockback and environmental damage. DEFAULT and CUSTOM hold the same neutral
 * values of 1.0. A preset's lower-cased name is both its serialized form and the suffix of its
 * translation key, so renaming a constant changes both.
 */
package net.lorvaren.compoundvmod.config;

import java.util.Locale;

public enum BalancePreset {
    DEFAULT(1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f),
    SURVIVAL(0.9f, 1.15f, 1.1f, 0.95f, 0.9f, 0.75f),
    COMPETITIVE(0.75f, 1.35f, 1.15f, 0.9f, 0.75f, 0.25f),
    CINEMATIC(1.3f, 0.75f, 0.75f, 1.15f, 1.3f, 1.2f),
    CHAOTIC(1.75f, 0.55f, 0.5f, 1.35f, 1.6f, 1.5f),
    CUSTOM(1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f);

    private final float damage;
    private final float cooldown;
    private final float resourceCost;
    private final float flightSpeed;
    private final float knockback;
    private final float environmentalDamage;

    BalancePreset(float damage, float cooldown, float resourceCost, float flightSpeed, float knockback, float environmentalDamage) {
        this.damage = damage;
        this.cooldown = cooldown;
        this.resourceCost = resourceCost;
        this.flightSpeed = flightSpeed;
        this.knockback = knockback;
        this.environmentalDamage = environmentalDamage;
    }

    public float damage() {
        return damage;
    }

    public float cooldown() {
        return cooldown;
    }

    public float resourceCost() {
        return resourceCost;
    }

    public float flightSpeed() {
        return flightSpeed;
    }

    public float knockback() {
        return knockback;
    }

    public float environmentalDamage() {
        return environmentalDamage;
    }

    /**
     * COMPETITIVE gives "competitive", and translationKey appends that to its prefix.
     */
    public String serializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public String translationKey() {
        return "compoundvmod.control_center.balance_preset." + serializedName();
    }

    /**
     * Trims and upper-cases the value, then calls valueOf, so " Survival " gives SURVIVAL. Unlike
     * AcquisitionRarity.parse, hyphens and spaces are not mapped. Null returns fallback, and an
     * unknown name makes valueOf throw, which is caught and also returns fallback.
     */
    public static BalancePreset parse(String value, BalancePreset fallback) {
        if (value == null) {
            return fallback;
        }

        try {
            return BalancePreset.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
