/*
 * Holds the timing, range, radius, cost and cooldown numbers for the radiation discharge. Its
 * helpers turn a hold time in ticks, or a charge from 0 to 1, into those values, and each helper
 * clamps its input first.
 */
package net.lorvaren.compoundvmod.power.radiation;

import net.lorvaren.compoundvmod.combat.aim.AimSource;
import net.lorvaren.compoundvmod.combat.beam.BeamKind;
import net.lorvaren.compoundvmod.combat.beam.BeamProfile;

/** Tuning values for the radiation discharge. */
public final class RadiationTuning {
    private RadiationTuning() {
    }

    public static final int MIN_STORED_CHARGE = 35;
    public static final int BUILD_TICKS = 40;
    public static final int MIN_BUILD_TICKS = 10;
    public static final int STABLE_TICKS = 24;
    public static final int UNSTABLE_TICKS = 36;
    public static final int MIN_DISCHARGE_TICKS = 10;
    public static final int MAX_DISCHARGE_TICKS = 34;
    public static final int COLLAPSE_TICKS = 8;
    public static final int OVERLOAD_BUILD_TICKS = 20;
    public static final int OVERLOAD_DISCHARGE_TICKS = 14;
    public static final double DISCHARGE_RANGE = 42D;
    public static final double OVERLOAD_RANGE = 56D;
    public static final double MIN_RADIUS = .55D;
    public static final double MAX_RADIUS = 1.45D;
    public static final double OVERLOAD_RADIUS = 2.1D;

    public static final BeamProfile PROFILE = new BeamProfile(
            BeamKind.RADIATION, AimSource.CHEST, DISCHARGE_RANGE, OVERLOAD_RANGE,
            .40D, MIN_RADIUS, OVERLOAD_RADIUS, 2);

    /**
     * Charge grows linearly over BUILD_TICKS; for example, 20 ticks gives 0.5, and 40 or more
     * gives 1.
     */
    public static float build(int ticks) {
        return Math.clamp(ticks / (float) BUILD_TICKS, 0F, 1F);
    }

    public static float instability(int ticks) {
        // Instability begins only after the build and stable windows have passed.
        int over = ticks - BUILD_TICKS - STABLE_TICKS;
        // Instability rises from 0 at tick 64 to 1 at tick 100; for example, tick 82 gives 18 / 36
        // = 0.5.
        return over <= 0 ? 0F : Math.clamp(over / (float) UNSTABLE_TICKS, 0F, 1F);
    }

    /**
     * Release is allowed after 10 ticks, which is well before the build reaches full charge.
     */
    public static boolean canRelease(int ticks) {
        return ticks >= MIN_BUILD_TICKS;
    }

    /**
     * Runs linearly from 10 to 34 ticks; for example, charge 0.5 gives round(10 + 24 * 0.5) = 22.
     */
    public static int dischargeTicks(float charge) {
        return Math.round(MIN_DISCHARGE_TICKS + (MAX_DISCHARGE_TICKS - MIN_DISCHARGE_TICKS) * Math.clamp(charge, 0F, 1F));
    }

    public static double radius(float charge) {
        return MIN_RADIUS + (MAX_RADIUS - MIN_RADIUS) * Math.clamp(charge, 0F, 1F);
    }

    /**
     * Cost runs from 20 to 44; for example, charge 0.5 gives 32.
     */
    public static int cost(float charge) {
        return Math.round(20 + 24 * Math.clamp(charge, 0F, 1F));
    }

    /**
     * Cooldown is given in ticks, from 160 to 400; for example, charge 0.5 gives 20 * (8 + 6) =
     * 280.
     */
    public static int cooldown(float charge) {
        return Math.round(20 * (8 + 12 * Math.clamp(charge, 0F, 1F)));
    }
}
