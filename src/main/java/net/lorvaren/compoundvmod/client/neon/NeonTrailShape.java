package net.lorvaren.compoundvmod.client.neon;

import net.minecraft.world.phys.Vec3;

/**
 * Trail curvature for neon folds: cubic Béziers bowed by time-varying radial offsets, plus width, fade and hook
 * weights along them — the shape only.
 */
public final class NeonTrailShape {
    /**
     * Offset at parameter {@code t ∈ [0, 1]} along the fold of lane {@code lane}: a cubic whose control points are
     * bowed radially by low-frequency sinusoids of {@code time} at lane-dependent rates, so no two folds trace the
     * same arch. {@code flow} deepens the arc.
     *
     * @param forward  fold axis, unit
     * @param right    lateral unit
     * @param up       vertical unit
     * @param lane     lane index (de-correlates the phases)
     * @param flow     weight in [0, 1] that stretches the arc
     */
    public static Vec3 foldOffset(Vec3 forward, Vec3 right, Vec3 up, int lane, double t, double time, double flow) {
        // Out-of-range t is clamped instead of extrapolating the cubic.
        double clamped = Math.clamp(t, 0.0, 1.0);
        double inverse = 1.0 - clamped;
        // Radial bow direction: a per-lane golden-angle base turned slowly over time.
        double theta = lane * 2.399 + Math.sin(time * 0.043 + lane) * 0.32;
        Vec3 radial = right.scale(Math.cos(theta)).add(up.scale(Math.sin(theta)));
        // Varied bow depths create asymmetric arches; flow stretches them.
        double depth = 0.85 + 0.28 * Math.clamp(flow, 0.0, 1.0) + 0.13 * Math.sin(time * 0.067 + lane * 1.7);
        double offset = 0.40 + 0.07 * Math.sin(time * 0.091 + lane * 2.1);
        Vec3 p0 = radial.scale(0.16);
        // The middle control points pull backward along forward while the end sits slightly ahead,
        // so the fold bows back before returning.
        Vec3 p1 = forward.scale(-depth * 0.60).add(radial.scale(0.25));
        Vec3 p2 = forward.scale(-depth * 0.78).add(radial.scale(offset));
        Vec3 p3 = forward.scale(depth * 0.22).add(radial.scale(0.18));
        // Cubic Bernstein weights; at t = 0 the result is p0 and at t = 1 it is p3.
        return p0.scale(inverse * inverse * inverse)
                .add(p1.scale(3 * inverse * inverse * clamped))
                .add(p2.scale(3 * inverse * clamped * clamped))
                .add(p3.scale(clamped * clamped * clamped));
    }

    /** Visibility over a fold: zero at both ends, a sine swell between, eased out near the end by {@link #endFade}. */
    public static double foldFade(double t) {
        double clamped = Math.clamp(t, 0.0, 1.0);
        // Ends are forced to zero explicitly; sin(π) is not exactly zero in floating point.
        if (clamped == 0.0 || clamped == 1.0) {
            return 0.0;
        }
        return Math.pow(Math.sin(Math.PI * clamped), 1.3) * endFade(clamped);
    }

    /** Segment width over the fold: ramps in at the start, thins toward the end, scaled by {@code flow}. */
    public static double width(double t, double flow) {
        double clamped = Math.clamp(t, 0.0, 1.0);
        double swell = Math.min(1.0, clamped / 0.10); // quick ramp-in at the start
        double depth = Math.pow(1.0 - clamped, 2.2); // thins toward the end
        // At t = 0.5 with flow 1: (0.012 + 0.14) × 1 × 0.5^2.2 ≈ 0.152 × 0.218 ≈ 0.033.
        return (0.012 + 0.14 * Math.sin(Math.PI * clamped)) * swell * depth * (0.55 + 0.45 * Math.clamp(flow, 0.0, 1.0));
    }

    /** Hook weight: 0 before 0.78, smoothly rising to 1 at the end. */
    public static double hook(double t) {
        double interval = Math.clamp((t - 0.78) / 0.22, 0.0, 1.0);
        // Smoothstep, so the slope is zero at both 0.78 and 1.
        return interval * interval * (3.0 - 2.0 * interval);
    }

    /** Fade weight near the end: 1 before 0.74, smoothly falling to 0 at the end. */
    public static double endFade(double t) {
        double interval = Math.clamp((t - 0.74) / 0.26, 0.0, 1.0);
        return 1.0 - interval * interval * (3.0 - 2.0 * interval);
    }

    /**
     * Position at {@code t ∈ [0, 1]} of a curl: a cubic leaving {@code start} along {@code direction}, arching
     * {@code hand} across {@code side} and lifting along {@code up}.
     */
    public static Vec3 curl(Vec3 start, Vec3 direction, Vec3 side, Vec3 up, double length, double hand, double t) {
        double clamped = Math.clamp(t, 0.0, 1.0);
        double inverse = 1.0 - clamped;
        // The curve starts exactly at start, since the first control point is the start itself.
        Vec3 p1 = start.add(direction.scale(length * 0.45));
        Vec3 p2 = start.add(direction.scale(length)).add(side.scale(hand * length * 0.55)).add(up.scale(length * 0.15));
        // The endpoint sits back at 0.42 of length, so the curl overshoots forward to about length
        // and hooks back.
        Vec3 p3 = start.add(direction.scale(length * 0.42)).add(side.scale(hand * length * 0.72)).add(up.scale(length * 0.32));
        return start.scale(inverse * inverse * inverse)
                .add(p1.scale(3 * inverse * inverse * clamped))
                .add(p2.scale(3 * inverse * clamped * clamped))
                .add(p3.scale(clamped * clamped * clamped));
    }
}
