/*
 * Maps a proficiency level to heat-vision beam numbers: range, output fraction, overheat limit,
 * overheat cooldown and a three-step tier. Each per-level lookup first passes the level through
 * clamp, so the level tables are read only at indices 1 to MAX_LEVEL and their index 0 entries are
 * never used.
 */
package net.lorvaren.compoundvmod.power.heatvision;

import net.lorvaren.compoundvmod.combat.aim.AimSource;
import net.lorvaren.compoundvmod.combat.beam.BeamKind;
import net.lorvaren.compoundvmod.combat.beam.BeamProfile;

public final class HeatVisionTuning {
    public static final int MAX_LEVEL = 6;

    public enum Tier {
        LOW,
        NORMAL,
        MAXIMUM
    }

    private static final double[] RANGE_BY_LEVEL = {
            0.0, 18.0, 23.0, 28.0, 34.0, 40.0, 46.0
    };

    public static final double HOMELANDER_RANGE_MULTIPLIER = 1.35;
    public static final double ENTITY_INFLATE = 0.30;
    public static final int STARTUP_TICKS = 2;
    public static final int SHUTDOWN_TICKS = 5;

    private static final int[] OVERHEAT_LIMIT_TICKS_BY_LEVEL = {
            0, 420, 360, 310, 270, 235, 205
    };

    private static final int[] OVERHEAT_COOLDOWN_TICKS_BY_LEVEL = {
            0, 50, 65, 80, 100, 120, 140
    };

    private HeatVisionTuning() {
    }

    /**
     * Builds one profile for the whole level span. The swing value uses the level 1 range and the
     * regular value uses the level 6 range, both scaled in the homelander case, e.g. 18 * 1.35 =
     * 24.3 and 46 * 1.35 = 62.1.
     */
    public static BeamProfile profile(boolean homelander) {
        double multiplier = homelander ? HOMELANDER_RANGE_MULTIPLIER : 1.0;
        double swing = RANGE_BY_LEVEL[1] * multiplier;
        double regular = RANGE_BY_LEVEL[MAX_LEVEL] * multiplier;
        return new BeamProfile(BeamKind.HEAT_VISION, AimSource.EYES, swing,
                regular, ENTITY_INFLATE, 0.0, 0.0,
                STARTUP_TICKS);
    }

    public static int clamp(int proficiencyLevel) {
        return Math.max(1, Math.min(MAX_LEVEL, proficiencyLevel));
    }

    public static float output(int proficiencyLevel) {
        // Maps levels 1 to 6 onto 0 to 1 in fifths: level 1 gives 0, level 4 gives 3/5 = 0.6 and
        // level 6 gives 1; levels outside the range read as the nearest end.
        return (clamp(proficiencyLevel) - 1) / (float) (MAX_LEVEL - 1);
    }

    public static double range(int proficiencyLevel, boolean homelander) {
        double range = RANGE_BY_LEVEL[clamp(proficiencyLevel)];
        return homelander ? range * HOMELANDER_RANGE_MULTIPLIER : range;
    }

    public static int overheatLimit(int proficiencyLevel, boolean heatEconomy,
            boolean clashControl) {
        int ticks = OVERHEAT_LIMIT_TICKS_BY_LEVEL[clamp(proficiencyLevel)];
        // The two bonuses stack, with rounding after each one, e.g. level 1: 420 * 1.18 = 495.6
        // rounds to 496, then 496 * 1.10 = 545.6 rounds to 546.
        if (heatEconomy) {
            ticks = Math.round(ticks * 1.18F);
        }
        if (clashControl) {
            ticks = Math.round(ticks * 1.10F);
        }
        return ticks;
    }

    public static int overheatCooldown(int proficiencyLevel, boolean heatEconomy) {
        int ticks = OVERHEAT_COOLDOWN_TICKS_BY_LEVEL[clamp(proficiencyLevel)];
        if (heatEconomy) {
            ticks = Math.round(ticks * 0.78F);
        }
        // The 20-tick floor is applied after the reduction; the smallest table value gives 50 *
        // 0.78 = 39, so no current level reaches the floor.
        return Math.max(20, ticks);
    }

    public static Tier tier(int proficiencyLevel) {
        int clamped = clamp(proficiencyLevel);
        if (clamped <= 2) {
            return Tier.LOW;
        }
        if (clamped <= 4) {
            return Tier.NORMAL;
        }
        return Tier.MAXIMUM;
    }
}
