package net.lorvaren.compoundvmod.client.neon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lorvaren.compoundvmod.client.ConduitLightGeometry;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Camera-facing light primitives for neon effects.
 *
 * <p>Every primitive here is a flat shape turned toward the camera, so it reads from every angle.
 * The camera basis is snapshotted once per frame in {@link #view(Minecraft)}.</p>
 */
public final class NeonLight {
    static Vec3 VIEW = Vec3.ZERO;
    static Vec3 VIEW_RIGHT = new Vec3(1, 0, 0);
    static Vec3 VIEW_UP = new Vec3(0, 1, 0);

    private NeonLight() {}

    /**
     * Snapshot the camera position and its right and up axes for this frame's primitives.
     */
    static void view(Minecraft minecraft) {
        Camera camera = minecraft.gameRenderer.mainCamera();
        VIEW = camera.position();
        var rotation = camera.rotation();
        var right = new org.joml.Vector3f(1, 0, 0).rotate(rotation);
        var up = new org.joml.Vector3f(0, 1, 0).rotate(rotation);
        VIEW_RIGHT = new Vec3(right.x(), right.y(), right.z());
        VIEW_UP = new Vec3(up.x(), up.y(), up.z());
    }

    /**
     * A camera-facing filament from [a] to [b] at world width [width]. Its side axis is the unit cross
     * of the segment and the view direction; a segment seen end-on is skipped.
     */
    static void filament(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b,
                         double width, int colour, int edgeAlpha) {
        if (width <= 0.0 || edgeAlpha <= 0) {
            return;
        }
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double vx = a.x - VIEW.x, vy = a.y - VIEW.y, vz = a.z - VIEW.z;
        double cx = dy * vz - dz * vy, cy = dz * vx - dx * vz, cz = dx * vy - dy * vx;
        // When the segment points at the camera, the cross product vanishes and there is no side
        // axis to build.
        if (cx * cx + cy * cy + cz * cz < 1.0E-9) {
            return;
        }
        // componentwise normalization to the strip's unit side axis
        double cl = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // This float threshold is looser than the squared check above, so very short cross vectors
        // collapse to a zero side axis instead of being divided.
        if (cl < 1.0E-5f) {
            cx = 0;
            cy = 0;
            cz = 0;
        } else {
            cx /= cl;
            cy /= cl;
            cz /= cl;
        }
        int alpha = Math.clamp(edgeAlpha, 0, 255);
        // very thin filaments use the hairline primitive
        if (width < 0.012) {
            ConduitLightGeometry.hairline(out, pose, a, b, cx, cy, cz, width, colour, alpha);
            return;
        }
        ConduitLightGeometry.strip(out, pose, a, b, cx, cy, cz, width, colour, alpha);
    }

    /** A camera-facing round glow: full alpha at the centre, a ring at 30% radius, fading to zero at the rim. */
    static void dot(VertexConsumer out, PoseStack.Pose pose, Vec3 c, double r, int colour, int alpha) {
        if (r <= 0.0 || alpha <= 0) {
            return;
        }
        int alphaClamped = Math.clamp(alpha, 0, 255);
        // The inner ring carries 40% of the centre alpha. For example, 200 gives 80.
        int coreAlpha = alphaClamped * 2 / 5;
        // fewer segments for smaller dots
        int segments = r < 0.035 ? 6 : r < 0.12 ? 8 : 12;
        // Each table has segments + 1 entries, so index k + 1 at the last wedge wraps to angle 2π
        // without a modulo.
        double[] cos = segments == 6 ? COS6 : segments == 8 ? COS8 : COS12;
        double[] sin = segments == 6 ? SIN6 : segments == 8 ? SIN8 : SIN12;
        double cx = c.x, cy = c.y, cz = c.z;
        double yrx = VIEW_RIGHT.x, yry = VIEW_RIGHT.y, yrz = VIEW_RIGHT.z;
        double yux = VIEW_UP.x, yuy = VIEW_UP.y, yuz = VIEW_UP.z;
        double rInner = r * 0.30;
        Matrix4f pm = ConduitLightGeometry.begin(pose);
        int centre = ConduitLightGeometry.argb(colour, alphaClamped);
        int stop = ConduitLightGeometry.argb(colour, coreAlpha);
        int edge = ConduitLightGeometry.argb(colour, 0);
        // Two wedges per pass: a fan from the centre to the inner ring, then quads from the inner
        // ring out to the faded rim.
        for (int s = 0; s < segments; s += 2) {
            ConduitLightGeometry.emit(out, pm, cx, cy, cz, centre);
            for (int k = s; k <= s + 2; k++) {
                double ox = yrx * cos[k] + yux * sin[k];
                double oy = yry * cos[k] + yuy * sin[k];
                double oz = yrz * cos[k] + yuz * sin[k];
                ConduitLightGeometry.emit(out, pm, cx + ox * rInner, cy + oy * rInner,
                        cz + oz * rInner, stop);
            }
            for (int k = s; k < s + 2; k++) {
                double iox = yrx * cos[k] + yux * sin[k];
                double ioy = yry * cos[k] + yuy * sin[k];
                double ioz = yrz * cos[k] + yuz * sin[k];
                double jox = yrx * cos[k + 1] + yux * sin[k + 1];
                double joy = yry * cos[k + 1] + yuy * sin[k + 1];
                double joz = yrz * cos[k + 1] + yuz * sin[k + 1];
                ConduitLightGeometry.emit(out, pm, cx + iox * rInner, cy + ioy * rInner,
                        cz + ioz * rInner, stop);
                ConduitLightGeometry.emit(out, pm, cx + iox * r, cy + ioy * r, cz + ioz * r, edge);
                ConduitLightGeometry.emit(out, pm, cx + jox * r, cy + joy * r, cz + joz * r, edge);
                ConduitLightGeometry.emit(out, pm, cx + jox * rInner, cy + joy * rInner,
                        cz + joz * rInner, stop);
            }
        }
    }

    // Unit circle tables for dot(), with one extra entry that closes the loop.
    private static final double[] COS6 = rim(6, true);
    private static final double[] SIN6 = rim(6, false);
    private static final double[] COS8 = rim(8, true);
    private static final double[] SIN8 = rim(8, false);
    private static final double[] COS12 = rim(12, true);
    private static final double[] SIN12 = rim(12, false);

    private static double[] rim(int segments, boolean cos) {
        double step = Math.PI * 2.0 / segments;
        double[] unit = new double[segments + 1];
        for (int i = 0; i <= segments; i++) {
            unit[i] = cos ? Math.cos(i * step) : Math.sin(i * step);
        }
        return unit;
    }

    /**
     * A ribbon through the first [used] [points]: at each point the side axis is perpendicular to the
     * path tangent and the view direction. Width and alpha are per point; the sides fade to zero alpha.
     */
    static void ribbon(VertexConsumer out, PoseStack.Pose pose, Vec3[] points,
                       double[] widths, int[] edgeAlphas, int used, int colour) {
        if (used < 2) {
            return;
        }
        // per-point side axes; a degenerate point reuses the previous axis (or the view's up for the first)
        double[] bx = new double[used], by = new double[used], bz = new double[used];
        for (int i = 0; i < used; i++) {
            // The tangent is a central difference for interior points and a one-sided difference
            // at the two ends.
            Vec3 tan = points[Math.min(used - 1, i + 1)].subtract(points[Math.max(0, i - 1)]);
            Vec3 n = tan.cross(points[i].subtract(VIEW));
            double nl = n.length();
            if (nl < 1.0E-9) {
                if (i > 0) {
                    bx[i] = bx[i - 1];
                    by[i] = by[i - 1];
                    bz[i] = bz[i - 1];
                } else {
                    bx[i] = VIEW_UP.x;
                    by[i] = VIEW_UP.y;
                    bz[i] = VIEW_UP.z;
                }
            } else {
                bx[i] = n.x / nl;
                by[i] = n.y / nl;
                bz[i] = n.z / nl;
            }
        }
        for (int i = 0; i + 1 < used; i++) {
            Vec3 a = points[i], b = points[i + 1];
            double wa = widths[i], wb = widths[i + 1];
            int aa = Math.clamp(edgeAlphas[i], 0, 255);
            int ba = Math.clamp(edgeAlphas[i + 1], 0, 255);
            if (aa <= 0 && ba <= 0) {
                continue;
            }
            // Each segment draws two quads, one on each side of the centre line. Each goes from
            // the full edge alpha at the spine to 0 at the offset.
            for (int side = -1; side <= 1; side += 2) {
                ConduitLightGeometry.vertex(out, pose, a.x, a.y, a.z, colour, aa);
                ConduitLightGeometry.vertex(out, pose, b.x, b.y, b.z, colour, ba);
                ConduitLightGeometry.vertex(out, pose,
                        b.x + bx[i + 1] * wb * side, b.y + by[i + 1] * wb * side,
                        b.z + bz[i + 1] * wb * side, colour, 0);
                ConduitLightGeometry.vertex(out, pose,
                        a.x + bx[i] * wa * side, a.y + by[i] * wa * side,
                        a.z + bz[i] * wa * side, colour, 0);
            }
        }
    }

    /**
     * A camera-facing tapered strip from [a] (width [wA]) to [b] (width [wB]). Falls back to the
     * view's right axis when the segment is seen end-on.
     */
    static void taper(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b,
                      double wA, double wB, int colour, int alpha) {
        if (alpha <= 0 || (wA <= 0.0 && wB <= 0.0)) {
            return;
        }
        Vec3 n = b.subtract(a).cross(a.subtract(VIEW));
        if (n.lengthSqr() < 1.0E-9) {
            // VIEW_RIGHT is a unit vector, but a non-degenerate n is passed without normalization.
            // taperedStrip receives whatever length the cross product has.
            n = VIEW_RIGHT;
        }
        ConduitLightGeometry.taperedStrip(out, pose, a, b, n, wA, wB, colour, Math.clamp(alpha, 0, 255));
    }

    /** A camera-facing spark; smaller sparks get fewer sides. */
    static void spark(VertexConsumer out, PoseStack.Pose pose, Vec3 c, double r, int colour, int alpha) {
        spark(out, pose, c, r, colour, alpha, r < 0.05 ? 4 : r < 0.14 ? 6 : 8);
    }

    /** A camera-facing spark disc with [segments] sides. */
    static void spark(VertexConsumer out, PoseStack.Pose pose, Vec3 c, double r, int colour, int alpha,
                      int segments) {
        if (r <= 0.0 || alpha <= 0) {
            return;
        }
        ConduitLightGeometry.glow(out, pose, c, VIEW_RIGHT, VIEW_UP, r, colour,
                Math.clamp(alpha, 0, 255), segments);
    }

    /**
     * A rim quad: from the rim points [a] and [b] to their inward offsets, fading to zero alpha inward.
     */
    static void rim(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 inA, Vec3 inB,
                    int colour, int edgeAlphaA, int edgeAlphaB) {
        if (edgeAlphaA <= 0 && edgeAlphaB <= 0) {
            return;
        }
        ConduitLightGeometry.vertex(out, pose, a, colour, Math.clamp(edgeAlphaA, 0, 255));
        ConduitLightGeometry.vertex(out, pose, b, colour, Math.clamp(edgeAlphaB, 0, 255));
        ConduitLightGeometry.vertex(out, pose, b.add(inB), colour, 0);
        ConduitLightGeometry.vertex(out, pose, a.add(inA), colour, 0);
    }

    /**
     * One crackling filament between [a] and [b]: a chain of filaments whose inner points are nudged
     * sideways by seeded grain while both ends stay pinned. The jitter depends only on the seed, the
     * point index and a frame counter that advances every [rate] units of [time].
     */
    static void crackle(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b, int seed, float time,
                        int rate, double amplitude, double width, int colour, int alpha, int steps) {
        Vec3 ab = b.subtract(a);
        double len = ab.length();
        if (len < 1.0E-4 || alpha <= 0) {
            return;
        }
        Vec3 along = ab.scale(1.0 / len);
        Vec3 side = perpendicular(along);
        Vec3 toward = side.cross(along).normalize();
        // Math.max keeps a rate of 0 or below from dividing by zero. The jitter pattern changes
        // only when the flick index steps.
        int flick = (int) Math.floor(time / Math.max(1, rate));
        Vec3 previous = a;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            // the sin envelope keeps the jitter at zero on both ends
            double bow = Math.sin(Math.PI * t);
            Vec3 point = a.add(ab.scale(t));
            // The last point is b itself, unjittered, so the chain ends exactly on the target.
            if (i < steps) {
                // The 131 and 17 strides separate the seeds for each flick and point. The +5 gives
                // a second, independent value for the other axis.
                double jx = grain(seed + flick * 131 + i * 17) - 0.5;
                double jy = grain(seed + flick * 131 + i * 17 + 5) - 0.5;
                point = point.add(side.scale(jx * 2.0 * amplitude * bow))
                        .add(toward.scale(jy * 2.0 * amplitude * bow));
            }
            filament(out, pose, previous, point, width, colour, alpha);
            previous = point;
        }
    }

    // The highlight pulled toward a warm ember colour; the pull fades out as karma approaches 1500.
    static int ember(KarmaPalette palette, int total) {
        // The pull is 0.78 at karma 0 and drops linearly to 0 at 1500 or above. For example, 750
        // gives 0.39.
        return KarmaPalette.mix(palette.highlight(), 0xFFC24A, 0.78f * (1f - Math.clamp(total / 1500f, 0f, 1f)));
    }

    // Smoothstep of x clamped to [0, 1].
    static float smooth(double x) {
        float t = (float) Math.clamp(x, 0.0, 1.0);
        return t * t * (3f - 2f * t);
    }

    // Heat ramp: secondary -> primary up to 0.5, primary -> ember up to 0.8, ember -> highlight up to 1.
    static int heat(KarmaPalette palette, int ember, double heat) {
        if (heat >= 0.8) {
            return KarmaPalette.mix(ember, palette.highlight(), smooth((heat - 0.8) / 0.2));
        }
        if (heat >= 0.5) {
            return KarmaPalette.mix(palette.primary(), ember, smooth((heat - 0.5) / 0.3));
        }
        return KarmaPalette.mix(palette.secondary(), palette.primary(), smooth(heat / 0.5));
    }

    // Secondary -> primary, reaching primary at 0.62.
    static int bloom(KarmaPalette palette, double bloom) {
        return KarmaPalette.mix(palette.secondary(), palette.primary(), smooth(bloom / 0.62));
    }

    /**
     * Seeded integer hash mapped to [0, 1].
     */
    static double grain(int n) {
        int h = n * 0x45D9F3B;
        h = (h ^ (h >>> 16)) * 0x45D9F3B;
        h ^= h >>> 16;
        // Only the low 16 bits are used, so the result takes 65536 steps from exactly 0 to exactly
        // 1.
        return (h & 0xFFFF) / 65535.0;
    }

    /** A unit vector perpendicular to [direction]. */
    static Vec3 perpendicular(Vec3 direction) {
        Vec3 a = direction.cross(new Vec3(0, 1, 0));
        // When the direction is nearly vertical, crossing with the Y axis degenerates, so the X
        // axis is used instead.
        if (a.lengthSqr() < 1.0E-4) {
            a = direction.cross(new Vec3(1, 0, 0));
        }
        return a.normalize();
    }
}
