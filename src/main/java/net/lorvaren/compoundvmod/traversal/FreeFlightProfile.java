/*
 * Tuning record for FreeFlight with two presets. The compact constructor enforces rules FreeFlight
 * relies on: burstSpeed at least flightSpeed, and braking at least acceleration, so approach's
 * limit never drops below acceleration. It also keeps hoverDamping in [0, 1), so idle hover always
 * shrinks, and pitchFollow in [0, 1].
 */
package net.lorvaren.compoundvmod.traversal;

/** Tuning values for free flight. */
public record FreeFlightProfile(
    double flightSpeed,
    double verticalSpeed,
    double burstSpeed,
    double acceleration,
    double braking,
    double burstAcceleration,
    double burstExitBraking,
    double hoverDamping,
    double turnSlow,
    double turnFast,
    double pitchFollow
) {
    /**
     * turnSlow exceeds turnFast in both presets, so bursts steer less as speed builds.
     */
    public static final FreeFlightProfile HOMELANDER =
        new FreeFlightProfile(0.95D, 0.72D, 3.20D, 0.12D, 0.24D,
            0.30D, 0.34D, 0.68D, 0.45D, 0.085D, 0.85D);
    /** Generic flight profile, slower than HOMELANDER. */
    public static final FreeFlightProfile FLIGHT =
        new FreeFlightProfile(0.62D, 0.46D, 1.45D, 0.075D, 0.15D,
            0.110D, 0.16D, 0.80D, 0.40D, 0.120D, 0.85D);

    public FreeFlightProfile {
        if (!(flightSpeed > 0 && verticalSpeed > 0 && burstSpeed >= flightSpeed
            && acceleration > 0 && braking >= acceleration && burstAcceleration > 0
            && burstExitBraking > 0 && hoverDamping >= 0 && hoverDamping < 1
            && turnSlow > 0 && turnFast > 0 && pitchFollow >= 0 && pitchFollow <= 1))
            throw new IllegalArgumentException("Invalid free flight profile");
    }
}
