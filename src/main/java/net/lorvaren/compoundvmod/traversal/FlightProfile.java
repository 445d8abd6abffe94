/*
 * Tuning records for FlightMotion, with four presets. The compact constructor rejects values that
 * would break the motion math, such as drag of 1 or more or boostSpeed below maxSpeed. lowTurnRate
 * applies at rest and highTurnRate at maxSpeed, and each preset turns more slowly when fast.
 */
package net.lorvaren.compoundvmod.traversal;

/** Per-branch flight handling values. */
public record FlightProfile(double acceleration, double maxSpeed, double boostSpeed, double drag,
                            double lowTurnRate, double highTurnRate, double bankStrength,
                            double climbPenalty, double diveBonus, float cameraDistance,
                            float fovIncrease, double collisionResponse) {
    public static final FlightProfile VIDEO = new FlightProfile(0.075D, 1.34D, 1.65D, 0.035D,
        0.270D, 0.075D, 1.20D, 0.28D, 0.22D, 5.0F, 14.0F, 0.28D);
    public static final FlightProfile SANGUINE = new FlightProfile(0.055D, 1.12D, 1.35D, 0.025D,
        0.210D, 0.048D, 1.50D, 0.32D, 0.28D, 5.8F, 13.0F, 0.20D);
    public static final FlightProfile NEON = new FlightProfile(0.120D, 1.65D, 2.05D, 0.040D,
        0.320D, 0.100D, 0.65D, 0.22D, 0.12D, 4.5F, 16.0F, 0.35D);
    public static final FlightProfile HEAVY = new FlightProfile(0.035D, 1.00D, 1.30D, 0.020D,
        0.140D, 0.035D, 1.00D, 0.40D, 0.30D, 6.0F, 10.0F, 0.20D);

    /**
     * cameraDistance, fovIncrease, bankStrength, climbPenalty and diveBonus are not checked here.
     */
    public FlightProfile {
        if (!(acceleration > 0 && maxSpeed > 0 && boostSpeed >= maxSpeed && drag >= 0 && drag < 1
            && lowTurnRate > 0 && highTurnRate > 0 && collisionResponse >= 0 && collisionResponse <= 1))
            throw new IllegalArgumentException("Invalid flight profile");
    }
}
