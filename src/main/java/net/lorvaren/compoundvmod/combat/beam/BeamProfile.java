package net.lorvaren.compoundvmod.combat.beam;

import net.lorvaren.compoundvmod.combat.aim.AimSource;

/**
 * Everything about a beam that cannot change mid-fire. The beam itself carries its output, and
 * range and radius are scaled from (profile, output).
 */
public record BeamProfile(
        BeamKind kind,
        AimSource source,
        double minRange,
        double maxRange,
        double entityInflate,
        double minRadius,
        double maxRadius,
        int syncInterval
) {
    /**
     * minRange must be above zero and syncInterval at least one tick, because the publisher
     * compares elapsed ticks against it.
     */
    public BeamProfile {
        if (minRange <= 0 || maxRange < minRange || entityInflate < 0 || minRadius < 0
                || maxRadius < minRadius || syncInterval < 1) {
            throw new IllegalArgumentException("Invalid beam profile for " + kind);
        }
    }

    /**
     * Linear in output: min 4, max 24 at output 0.5 gives 14.
     */
    public double range(float output) {
        return minRange + (maxRange - minRange) * Math.clamp(output, 0F, 1F);
    }

    public double radius(float output) {
        return minRadius + (maxRadius - minRadius) * Math.clamp(output, 0F, 1F);
    }
}
