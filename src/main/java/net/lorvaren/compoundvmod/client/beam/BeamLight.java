/*
 * Builds camera-facing light geometry (ribbons, tapered ribbons, glowing discs, rings, streaks and
 * jittered polylines) and hands the vertices to ConduitLightGeometry. view(Camera) has to run
 * first each frame: it stores the camera position and its rotated right, up and forward axes in
 * static fields that line, taper, glow, streak, crackle and clipNearCamera read. ring and crackle
 * chain their segments through line, and streak is two calls to taper. grain, noise and mix are
 * small deterministic helpers for hashing, smooth variation and colour blending.
 */
package net.lorvaren.compoundvmod.client.beam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lorvaren.compoundvmod.client.ConduitLightGeometry;
import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Light ribbons, discs and rings built around the current camera. */
public final class BeamLight {
    /**
     * Shared camera state, rewritten by view(Camera); until the first call these defaults describe
     * a camera at the origin looking down -Z.
     */
    static Vec3 view = Vec3.ZERO;
    static Vec3 right = new Vec3(1, 0, 0);
    static Vec3 up = new Vec3(0, 1, 0);
    static Vec3 forward = new Vec3(0, 0, -1);

    private BeamLight() {}

    /**
     * Rotates the unit X, Y and -Z axes by the camera quaternion, so right, up and forward stay
     * unit vectors in world space.
     */
    static void view(Camera camera) {
        view = camera.position();
        Vector3f r = new Vector3f(1, 0, 0).rotate(camera.rotation());
        Vector3f u = new Vector3f(0, 1, 0).rotate(camera.rotation());
        Vector3f f = new Vector3f(0, 0, -1).rotate(camera.rotation());
        right = new Vec3(r.x, r.y, r.z);
        up = new Vec3(u.x, u.y, u.z);
        forward = new Vec3(f.x, f.y, f.z);
    }

    /**
     * The ribbon's width runs along the cross product of the segment direction and the vector from
     * the camera to a, which is perpendicular to both, so the ribbon always faces the viewer.
     * Example: camera at the origin, a=(0,0,-5), b=(1,0,-5) gives across=(0,5,0), so a horizontal
     * segment is widened vertically. Widths under 0.012 go to hairline and wider ones go to strip.
     */
    static void line(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b,
            double width, int rgb, int alpha) {
        if (width <= 0 || alpha <= 0) {
            return;
        }
        Vec3 across = b.subtract(a).cross(a.subtract(view));
        if (across.lengthSqr() < 1.0E-12) {
            return; // segment points at the camera, so it has no visible side
        }
        across = across.normalize();
        // Only the upper bound can apply here, because alpha is already known to be positive.
        int fade = Math.clamp(alpha, 0, 255);
        if (width < 0.012) {
            ConduitLightGeometry.hairline(out, pose, a, b, across, width, rgb, fade);
        } else {
            ConduitLightGeometry.strip(out, pose, a, b, across, width, rgb, fade);
        }
    }

    /** A ribbon whose width varies along its length. */
    static void taper(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b,
            double startWidth, double endWidth, int rgb, int alpha) {
        // Returns early only when both widths are non-positive, so a ribbon that narrows to zero
        // at one end still draws. When the segment points at the camera it falls back to the
        // camera's right axis instead of skipping.
        if (alpha <= 0 || (startWidth <= 0 && endWidth <= 0)) {
            return;
        }
        Vec3 across = b.subtract(a).cross(a.subtract(view));
        if (across.lengthSqr() < 1.0E-12) {
            across = right;
        }
        ConduitLightGeometry.taperedStrip(out, pose, a, b, across,
                startWidth, endWidth, rgb, Math.clamp(alpha, 0, 255));
    }

    /**
     * A disc spanned by the camera's right and up axes, so it always faces the viewer.
     */
    static void glow(VertexConsumer out, PoseStack.Pose pose, Vec3 center,
            double radius, int rgb, int alpha) {
        disc(out, pose, center, right, up, radius, rgb, alpha);
    }

    static void surface(VertexConsumer out, PoseStack.Pose pose, Vec3 center, Vec3 normal,
            double radius, int rgb, int alpha) {
        Vec3 u = perpendicular(normal);
        Vec3 v = normal.cross(u).normalize();
        // The disc is built in a basis perpendicular to normal and lifted 0.012 along it, so it
        // sits just off the plane instead of coinciding with it.
        disc(out, pose, center.add(normal.scale(0.012)), u, v, radius, rgb, alpha);
    }

    private static void disc(VertexConsumer out, PoseStack.Pose pose, Vec3 center,
            Vec3 axisU, Vec3 axisV, double radius, int rgb, int alpha) {
        if (radius <= 0 || alpha <= 0) {
            return;
        }
        int a = Math.clamp(alpha, 0, 255);
        int mid = a * 2 / 5;
        // Fewer segments for small discs: radius 0.03 gives 6, 0.1 gives 10, 0.2 or more gives 14.
        int segments = radius < 0.04 ? 6 : radius < 0.15 ? 10 : 14;
        double sweep = Math.PI * 2 / segments;
        // The core quad ends at 30% of the radius, where alpha drops to two fifths of the full
        // value (alpha 255 gives mid 102).
        double inner = 0.30;
        for (int i = 0; i < segments; i++) {
            double t0 = i * sweep;
            double t1 = (i + 1) * sweep;
            Vec3 d0 = axisU.scale(Math.cos(t0)).add(axisV.scale(Math.sin(t0)));
            Vec3 d1 = axisU.scale(Math.cos(t1)).add(axisV.scale(Math.sin(t1)));
            Vec3 i0 = center.add(d0.scale(radius * inner));
            Vec3 i1 = center.add(d1.scale(radius * inner));
            // A solid core, then a corona fading to zero alpha at the rim.
            ConduitLightGeometry.vertex(out, pose, center, rgb, a);
            ConduitLightGeometry.vertex(out, pose, i0, rgb, mid);
            ConduitLightGeometry.vertex(out, pose, i1, rgb, mid);
            // Each segment emits two quads: one from the centre (listed twice, so the quad
            // collapses to a triangle) to the inner edge, and one from the inner edge out to the
            // rim at zero alpha.
            ConduitLightGeometry.vertex(out, pose, center, rgb, a);
            ConduitLightGeometry.vertex(out, pose, i0, rgb, mid);
            ConduitLightGeometry.vertex(out, pose, center.add(d0.scale(radius)), rgb, 0);
            ConduitLightGeometry.vertex(out, pose, center.add(d1.scale(radius)), rgb, 0);
            ConduitLightGeometry.vertex(out, pose, i1, rgb, mid);
        }
    }

    /** A circular ring in the plane perpendicular to the given normal. */
    static void ring(VertexConsumer out, PoseStack.Pose pose, Vec3 center, Vec3 normal,
            double radius, double width, int rgb, int alpha, int segments) {
        if (radius <= 0 || alpha <= 0) {
            return;
        }
        // u and v form a unit basis of the ring's plane; the loop starts at angle 0 and ends at
        // exactly 2π, so the last segment closes the circle. When segments is zero or less,
        // nothing is drawn.
        Vec3 u = perpendicular(normal);
        Vec3 v = normal.cross(u).normalize();
        Vec3 last = center.add(u.scale(radius));
        for (int i = 1; i <= segments; i++) {
            double angle = Math.PI * 2 * i / segments;
            Vec3 next = center.add(u.scale(Math.cos(angle) * radius)).add(v.scale(Math.sin(angle) * radius));
            line(out, pose, last, next, width, rgb, alpha);
            last = next;
        }
    }

    /** A screen-horizontal streak of light tapering to both ends. */
    static void streak(VertexConsumer out, PoseStack.Pose pose, Vec3 center,
            double halfLength, double width, int rgb, int alpha) {
        // Two tapers along the camera's right axis, each widening from zero at an outer end to the
        // full width at the centre.
        Vec3 a = center.subtract(right.scale(halfLength));
        Vec3 b = center.add(right.scale(halfLength));
        taper(out, pose, a, center, 0, width, rgb, alpha);
        taper(out, pose, center, b, width, 0, rgb, alpha);
    }

    /** A jittered polyline; the jitter pattern changes every {@code rate} time units. */
    static void crackle(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b,
            int seed, float time, int rate, double amplitude, double width,
            int rgb, int alpha, int segments) {
        Vec3 axis = b.subtract(a);
        double length = axis.length();
        if (length < 1.0E-4 || alpha <= 0) {
            return;
        }
        // side and lift, together with direction, give a unit basis perpendicular to the segment,
        // so jitter moves points sideways and never along it.
        Vec3 direction = axis.scale(1 / length);
        Vec3 side = perpendicular(direction);
        Vec3 lift = side.cross(direction).normalize();
        // The jitter hash changes only when frame changes: time 7.5 with rate 3 gives frame 2
        // until time reaches 9. A rate below 1 is treated as 1.
        int frame = (int) Math.floor(time / Math.max(1, rate));
        Vec3 last = a;
        for (int i = 1; i <= segments; i++) {
            double u = (double) i / segments;
            // sin(π·u) is zero at both ends and peaks at the middle, so the jitter is strongest
            // mid-span and the polyline still starts exactly at a.
            double envelope = Math.sin(Math.PI * u);
            Vec3 at = a.add(axis.scale(u));
            // The final point is left unjittered so the polyline ends exactly on b; each offset
            // falls in [-amplitude, amplitude] at the envelope's peak.
            if (i < segments) {
                double jx = grain(seed + frame * 131 + i * 17) - 0.5;
                double jy = grain(seed + frame * 131 + i * 17 + 5) - 0.5;
                at = at.add(side.scale(jx * 2 * amplitude * envelope))
                        .add(lift.scale(jy * 2 * amplitude * envelope));
            }
            line(out, pose, last, at, width, rgb, alpha);
            last = at;
        }
    }

    /** Clips a segment against a sphere around the camera; null when nothing usable remains. */
    static Vec3[] clipNearCamera(Vec3 start, Vec3 end, double radius) {
        Vec3 delta = end.subtract(start);
        double lengthSqr = delta.lengthSqr();
        if (lengthSqr < 1.0E-6) {
            return null;
        }
        Vec3 fromCamera = start.subtract(view);
        // Parameter of the point on the segment closest to the camera, clamped to the segment;
        // when that point lies outside the sphere, the segment is returned unchanged.
        double closest = Math.clamp(-fromCamera.dot(delta) / lengthSqr, 0.0, 1.0);
        if (fromCamera.add(delta.scale(closest)).lengthSqr() >= radius * radius) {
            return new Vec3[] { start, end };
        }

        // Solves |fromCamera + t·delta|² = radius² for t, giving the entry and exit parameters.
        // Example: camera at the origin, start=(-4,0,0), end=(4,0,0), radius 1 give entry 0.375
        // and exit 0.625.
        double b = 2.0 * fromCamera.dot(delta);
        double c = fromCamera.lengthSqr() - radius * radius;
        double discriminant = b * b - 4.0 * lengthSqr * c;
        if (discriminant <= 0.0) {
            return new Vec3[] { start, end };
        }
        double sqrt = Math.sqrt(discriminant);
        double entry = (-b - sqrt) / (2.0 * lengthSqr);
        double exit = (-b + sqrt) / (2.0 * lengthSqr);
        // When start is outside the sphere, only the part before entry is kept, pulled back by
        // 0.01. In the example t=0.365, so the result ends at (-1.08,0,0) and the part beyond the
        // sphere is dropped.
        if (fromCamera.lengthSqr() >= radius * radius && entry > 0.0) {
            double t = Math.min(1.0, entry - 0.01);
            return t <= 0.005 ? null : new Vec3[] { start, start.add(delta.scale(t)) };
        }
        // When start is inside the sphere, or entry lies behind it, only the part after exit is
        // kept, pushed forward by 0.01. Slivers shorter than 0.005 in parameter give null.
        double t = Math.max(0.0, exit + 0.01);
        return t >= 0.995 ? null : new Vec3[] { start.add(delta.scale(t)), end };
    }

    /**
     * Crosses the axis with world up, or with world X when the axis is nearly vertical; the result
     * is a unit vector perpendicular to axis.
     */
    static Vec3 perpendicular(Vec3 axis) {
        Vec3 side = axis.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0E-4) {
            side = axis.cross(new Vec3(1, 0, 0));
        }
        return side.normalize();
    }

    /** Integer hash of the seed mapped into [0, 1]. */
    static double grain(int seed) {
        // Multiply and xor-shift mixing, where int overflow wraps. The low 16 bits are then
        // divided by 65535, so the same seed always gives the same value in [0, 1].
        int value = seed * 0x45D9F3B;
        value = (value ^ (value >>> 16)) * 0x45D9F3B;
        return ((value ^ (value >>> 16)) & 0xFFFF) / 65535.0;
    }

    /** One-dimensional value noise with smoothstep interpolation. */
    static double noise(int seed, double x) {
        // Lattice values come from grain at floor(x) and floor(x)+1, with seeds spaced 7919 apart,
        // and are blended by smoothstep. Example: x=2.25 gives f=0.25 and s=0.15625.
        int i = (int) Math.floor(x);
        double f = x - i;
        double s = f * f * (3 - 2 * f);
        return grain(seed + i * 7919) * (1 - s) + grain(seed + (i + 1) * 7919) * s;
    }

    /**
     * Interpolates each 8-bit channel of a 0xRRGGBB colour and drops any higher bits; t is clamped
     * to [0, 1]. Example: mix(0xFF0000, 0x0000FF, 0.5) rounds 127.5 up in each channel, giving
     * 0x800080.
     */
    static int mix(int from, int to, double t) {
        double c = Math.clamp(t, 0.0, 1.0);
        int r = (int) Math.round(((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * c);
        int g = (int) Math.round(((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * c);
        int b = (int) Math.round((from & 255) + ((to & 255) - (from & 255)) * c);
        return (r << 16) | (g << 8) | b;
    }
}
