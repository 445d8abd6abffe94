package net.lorvaren.compoundvmod.neon;

import net.minecraft.world.phys.Vec3;

/** Physics primitives shared by the Neon traversal rules. */
public final class NeonSurfaceMotion {

    public static final double GRAVITY = 0.08;
    public static final double AIR_DRAG = 0.98;

    private NeonSurfaceMotion() {}

    public static double speed(double current, boolean powered, boolean sprint, boolean brake) {
        // Braking loses 20% plus a flat 0.05 per call and never drops below zero; from 1.0 it
        // falls to 0.75.
        if (brake) return Math.max(0, current * 0.80 - 0.05);
        // Unpowered coasting decays more gently; from 1.0 it falls to 0.886 and settles at zero.
        if (!powered) return Math.max(0, current * 0.90 - 0.014);
        double target = sprint ? 1.26 : 1.00;
        // Each step closes 18% of the gap to the target, capped at +0.10 up and -0.09 down; from 0
        // toward 1.26 the first step adds 0.10, not 0.227.
        return current + Math.clamp((target - current) * 0.18, -0.09, 0.10);
    }

    public static double fall(double vertical) {
        // Gravity is taken off before drag, so from rest one step gives -0.0784.
        return (vertical - GRAVITY) * AIR_DRAG;
    }

    /** Turn rate allowed at the given speed; much sharper turns are allowed when nearly stopped. */
    public static double pivot(double speed) {
        // At speed 0 this is 0.28 + 2.6 = 2.88; at or above 0.45 the second term is zero, so at
        // 1.0 only 0.224 is left.
        return 0.28 / (1 + speed * 0.25) + 2.6 * Math.max(0, 0.45 - speed) / 0.45;
    }

    public static Vec3 tangent(Vec3 v, Vec3 normal) {
        // Removes the part of v along normal; normal must be unit length or the projection is
        // scaled wrongly.
        return v.subtract(normal.scale(v.dot(normal)));
    }

    public static Vec3 turn(Vec3 from, Vec3 to, double radians) {
        // A near-zero vector has no direction, so the other vector's direction is used as is.
        if (from.lengthSqr() < 1.0E-8) return to.normalize();
        if (to.lengthSqr() < 1.0E-8) return from.normalize();
        from = from.normalize();
        to = to.normalize();
        double angle = Math.acos(Math.clamp(from.dot(to), -1, 1));
        // Already aligned, so the rotation is skipped to avoid an unstable axis.
        if (angle < 1.0E-5) return to;
        Vec3 axis = from.cross(to);
        // Opposite vectors give a zero cross product, so a fallback axis perpendicular to from is
        // picked, first from world up, then from the x axis.
        if (axis.lengthSqr() < 1.0E-8) axis = tangent(new Vec3(0, 1, 0), from);
        if (axis.lengthSqr() < 1.0E-8) axis = new Vec3(1, 0, 0);
        return rotate(from, axis.normalize(), Math.min(angle, radians));
    }

    /** Parallel transport: rotates v by the rotation that carries fromNormal onto toNormal. */
    public static Vec3 transport(Vec3 v, Vec3 fromNormal, Vec3 toNormal) {
        Vec3 axis = fromNormal.cross(toNormal);
        if (axis.lengthSqr() < 1.0E-8) return v;
        return rotate(v, axis.normalize(), Math.acos(Math.clamp(fromNormal.dot(toNormal), -1, 1)));
    }

    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        // Rodrigues rotation; axis must be unit length.
        return v.scale(Math.cos(angle)).add(axis.cross(v).scale(Math.sin(angle))).add(axis.scale(axis.dot(v) * (1 - Math.cos(angle))));
    }

    /** Biases an airborne dash toward horizontal travel and caps its vertical gain. */
    public static Vec3 airDash(Vec3 actual, Vec3 look, Vec3 heading) {
        Vec3 horizontal = new Vec3(actual.x, 0, actual.z);
        Vec3 dir = turn(horizontal, heading, 0.65);
        // Dash speed is the horizontal speed plus 0.22, kept between 0.90 and 1.65.
        double speed = Math.min(1.65, Math.max(0.90, horizontal.length() + 0.22));
        // Vertical gain can never exceed max(current, 0) + 0.10, so looking up cannot launch
        // higher than that.
        double vertical = Math.min(actual.y * 0.92 + look.y * 0.12, Math.max(actual.y, 0.0) + 0.10);
        return dir.scale(speed).add(0, Math.max(-3.5, vertical), 0);
    }

    /**
     * Carries momentum through a launch, adding a push away from the surface (stronger off walls)
     * and an upward kick.
     */
    public static Vec3 jump(Vec3 momentum, Vec3 surface) {
        // A normal with y below 0.70 counts as a wall and pushes 0.72 along it; floors push only
        // 0.18.
        return momentum.scale(0.93).add(surface.scale(surface.y < 0.70 ? 0.72 : 0.18)).add(0, 0.82, 0);
    }
}
