/*
 * Builds translucent, full-bright ribbons, crossed filaments and radial glow discs from vertices
 * written four at a time into a VertexConsumer, each shape fading from a peak alpha to zero. Each
 * drawing method first calls begin, which stores the pose's transformed up normal in a shared
 * static vector and returns the pose matrix. It then routes every corner through emit, which
 * transforms the point into the shared POSITION vector and writes it with that stored normal. The
 * strip and hairline methods turn a caller's across hint into a perpendicular offset axis,
 * filament builds two strips at right angles, and glow walks cosine and sine tables around a
 * centre through rim. Colours come from argb, which clamps alpha into the top byte.
 */
package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Translucent quad helpers for the conduit light renderers.
 *
 * <p>Every vertex is written with position, colour, a fixed UV, no overlay, full-bright light and the pose's up
 * normal. Alpha peaks along the centre of each shape and fades to zero at its edges.
 */
public final class ConduitLightGeometry {
    /**
     * Scratch vectors shared by every call: emit overwrites POSITION for each vertex, and NORMAL
     * holds whatever the last begin stored, so begin must run before emit.
     */
    private static final Vector3f POSITION = new Vector3f();
    private static final Vector3f NORMAL = new Vector3f();

    // Precomputed unit-circle tables for glow polygons with up to TABLES segments.
    private static final int TABLES = 16;
    /**
     * Indexed by segment count; rows 0 to 2 stay null because the loop starts at 3. Each row has
     * segments + 1 entries, so the last one repeats angle 2π and closes the ring; row 4 holds the
     * angles 0, π/2, π, 3π/2 and 2π.
     */
    private static final double[][] COS = new double[TABLES + 1][];
    private static final double[][] SIN = new double[TABLES + 1][];
    static {
        for (int segments = 3; segments <= TABLES; segments++) {
            double step = 2.0D * Math.PI / segments;
            COS[segments] = new double[segments + 1];
            SIN[segments] = new double[segments + 1];
            for (int s = 0; s <= segments; s++) {
                COS[segments][s] = Math.cos(s * step);
                SIN[segments][s] = Math.sin(s * step);
            }
        }
    }

    /**
     * Packed light value given to every vertex; its low and high 16-bit halves both hold 0xF0.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    // Cross-section offsets bounding the strip's four quads: transparent at the extremes, half alpha at ±0.27,
    // full alpha at the centre.
    private static final double[] STRIP_OFFSET = {-1.0D, -0.27D, 0.0D, 0.27D, 1.0D};

    private ConduitLightGeometry() {
    }

    /**
     * Draws two quads sharing the a-b centre line, with peak alpha along it and zero at the outer
     * edges; the half-width changes linearly from widthA at a to widthB at b. Unlike strip, the
     * across axis is only normalised, not made perpendicular to the ray, and an across shorter
     * than 1e-5 collapses every vertex onto the centre line. With widthA 0.2 and widthB 0.05, the
     * outer corners sit 0.2 off a and 0.05 off b on each side.
     */
    public static void taperedStrip(VertexConsumer out, PoseStack.Pose pose,
                                    Vec3 a, Vec3 b, Vec3 across,
                                    double widthA, double widthB,
                                    int rgb, int peakAlpha) {
        double len = Math.sqrt(across.x * across.x + across.y * across.y + across.z * across.z);
        double acrossX = len < 1.0E-5D ? 0.0D : across.x / len;
        double acrossY = len < 1.0E-5D ? 0.0D : across.y / len;
        double acrossZ = len < 1.0E-5D ? 0.0D : across.z / len;

        Matrix4f matrix = begin(pose);
        int peak = argb(rgb, peakAlpha);
        int edge = argb(rgb, 0);

        // Side 0 spans offsets -1 to 0 (edge to peak) and side 1 spans 0 to 1 (peak to edge); each
        // quad is wound a-o0, b-o0, b-o1, a-o1.
        for (int side = 0; side < 2; side++) {
            double o0 = side - 1;
            double o1 = side;
            int c0 = side == 1 ? peak : edge;
            int c1 = side == 0 ? peak : edge;
            double a0 = o0 * widthA;
            double b0 = o0 * widthB;
            double b1 = o1 * widthB;
            double a1 = o1 * widthA;
            emit(out, matrix, a.x + acrossX * a0, a.y + acrossY * a0, a.z + acrossZ * a0, c0);
            emit(out, matrix, b.x + acrossX * b0, b.y + acrossY * b0, b.z + acrossZ * b0, c0);
            emit(out, matrix, b.x + acrossX * b1, b.y + acrossY * b1, b.z + acrossZ * b1, c1);
            emit(out, matrix, a.x + acrossX * a1, a.y + acrossY * a1, a.z + acrossZ * a1, c1);
        }
    }

    /**
     * Emits a single vertex in the same format as the shapes; it calls begin itself, so NORMAL is
     * refreshed for this pose.
     */
    public static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 position, int rgb, int alpha) {
        vertex(out, pose, position.x, position.y, position.z, rgb, alpha);
    }

    public static void vertex(VertexConsumer out, PoseStack.Pose pose,
                              double x, double y, double z, int rgb, int alpha) {
        emit(out, begin(pose), x, y, z, argb(rgb, alpha));
    }

    public static void strip(VertexConsumer out, PoseStack.Pose pose,
                             Vec3 a, Vec3 b, Vec3 across, double width,
                             int rgb, int peakAlpha) {
        strip(out, pose, a, b, across.x, across.y, across.z, width, rgb, peakAlpha);
    }

    /**
     * Scalar form of the strip, doing every vector normalisation inline without {@code Vec3} allocations.
     */
    public static void strip(VertexConsumer out, PoseStack.Pose pose,
                             Vec3 a, Vec3 b,
                             double acrossX, double acrossY, double acrossZ,
                             double width, int rgb, int peakAlpha) {
        // Make the across axis perpendicular to the ray and normalise it; if that collapses, fall back to
        // ray × (0, 0, 1), then to +X.
        double rayX = b.x - a.x;
        double rayY = b.y - a.y;
        double rayZ = b.z - a.z;
        double rayLength = Math.sqrt(rayX * rayX + rayY * rayY + rayZ * rayZ);
        // A ray shorter than 1e-5 is treated as zero, so the projection below leaves across
        // unchanged.
        if (rayLength < 1.0E-5D) {
            rayX = rayY = rayZ = 0.0D;
        } else {
            rayX /= rayLength;
            rayY /= rayLength;
            rayZ /= rayLength;
        }
        // Subtracting the component along the ray leaves the part of across perpendicular to it.
        // After the normalisation below, p is either unit length or exactly zero, so the 1e-3
        // checks that follow only catch the zero case.
        double dot = acrossX * rayX + acrossY * rayY + acrossZ * rayZ;
        double px = acrossX - rayX * dot;
        double py = acrossY - rayY * dot;
        double pz = acrossZ - rayZ * dot;
        double pLength = Math.sqrt(px * px + py * py + pz * pz);
        if (pLength < 1.0E-5D) {
            px = py = pz = 0.0D;
        } else {
            px /= pLength;
            py /= pLength;
            pz /= pLength;
        }
        // The computed fallback is ray × (0, 1, 0) = (-rayZ, 0, rayX). A ray along +Z with across
        // parallel to it gives (-1, 0, 0), while a vertical ray yields zero and drops through to
        // +X on the next check.
        if (px * px + py * py + pz * pz < 1.0E-3D) {
            double worldUpX = rayY * 0.0D - rayZ * 1.0D;
            double worldUpY = rayZ * 0.0D - rayX * 0.0D;
            double worldUpZ = rayX * 1.0D - rayY * 0.0D;
            double uLength = Math.sqrt(worldUpX * worldUpX + worldUpY * worldUpY + worldUpZ * worldUpZ);
            if (uLength < 1.0E-5D) {
                px = py = pz = 0.0D;
            } else {
                px = worldUpX / uLength;
                py = worldUpY / uLength;
                pz = worldUpZ / uLength;
            }
        }
        if (px * px + py * py + pz * pz < 1.0E-3D) {
            px = 1.0D;
            py = 0.0D;
            pz = 0.0D;
        }
        Matrix4f matrix = begin(pose);
        int peak = argb(rgb, peakAlpha);
        int halfPeak = argb(rgb, peakAlpha / 2);
        int edge = argb(rgb, 0);
        // Four quads fill the gaps between the five STRIP_OFFSET stops scaled by width, so the
        // strip is 2 × width across. Alpha runs edge, half, peak, half, edge, where half is
        // peakAlpha / 2 in integer division, so 255 gives 127.
        for (int side = 0; side < 4; side++) {
            double o0 = STRIP_OFFSET[side] * width;
            double o1 = STRIP_OFFSET[side + 1] * width;
            int c0 = side == 0 ? edge : (side == 2 ? peak : halfPeak);
            int c1 = side == 3 ? edge : (side == 1 ? peak : halfPeak);
            emit(out, matrix, a.x + px * o0, a.y + py * o0, a.z + pz * o0, c0);
            emit(out, matrix, b.x + px * o0, b.y + py * o0, b.z + pz * o0, c0);
            emit(out, matrix, b.x + px * o1, b.y + py * o1, b.z + pz * o1, c1);
            emit(out, matrix, a.x + px * o1, a.y + py * o1, a.z + pz * o1, c1);
        }
    }

    public static void hairline(VertexConsumer out, PoseStack.Pose pose,
                                Vec3 a, Vec3 b, Vec3 across, double width,
                                int rgb, int peakAlpha) {
        hairline(out, pose, a, b, across.x, across.y, across.z, width, rgb, peakAlpha);
    }

    /** Scalar form of the hairline, with the vector maths inlined. */
    public static void hairline(VertexConsumer out, PoseStack.Pose pose,
                                Vec3 a, Vec3 b,
                                double acrossX, double acrossY, double acrossZ,
                                double width, int rgb, int peakAlpha) {
        double rayX = b.x - a.x;
        double rayY = b.y - a.y;
        double rayZ = b.z - a.z;
        double rayLength = Math.sqrt(rayX * rayX + rayY * rayY + rayZ * rayZ);
        if (rayLength < 1.0E-5D) {
            rayX = rayY = rayZ = 0.0D;
        } else {
            rayX /= rayLength;
            rayY /= rayLength;
            rayZ /= rayLength;
        }
        double dot = acrossX * rayX + acrossY * rayY + acrossZ * rayZ;
        double px = acrossX - rayX * dot;
        double py = acrossY - rayY * dot;
        double pz = acrossZ - rayZ * dot;
        // Unlike strip, the projection is tested before it is normalised, so the 1e-3 threshold
        // applies to its raw squared length. With ray (0, 0, 1), an across of (0, 0.02, 0) has
        // squared length 0.0004 and is replaced by the fallback (-1, 0, 0).
        if (px * px + py * py + pz * pz < 1.0E-3D) {
            px = rayY * 0.0D - rayZ * 1.0D;
            py = rayZ * 0.0D - rayX * 0.0D;
            pz = rayX * 1.0D - rayY * 0.0D;
        }
        if (px * px + py * py + pz * pz < 1.0E-3D) {
            px = 1.0D;
            py = 0.0D;
            pz = 0.0D;
        }
        // Normalising after both fallbacks gives every accepted axis unit length, including the
        // raw cross product.
        double pLength = Math.sqrt(px * px + py * py + pz * pz);
        if (pLength < 1.0E-5D) {
            px = py = pz = 0.0D;
        } else {
            px /= pLength;
            py /= pLength;
            pz /= pLength;
        }
        Matrix4f matrix = begin(pose);
        int peak = argb(rgb, peakAlpha);
        int edge = argb(rgb, 0);
        // Draws two quads, each width wide, with peak alpha on the a-b line and zero at ±width;
        // this is the taperedStrip layout with a constant width.
        for (int side = 0; side < 2; side++) {
            double o0 = (side - 1) * width;
            double o1 = side * width;
            int c0 = side == 1 ? peak : edge;
            int c1 = side == 0 ? peak : edge;
            emit(out, matrix, a.x + px * o0, a.y + py * o0, a.z + pz * o0, c0);
            emit(out, matrix, b.x + px * o0, b.y + py * o0, b.z + pz * o0, c0);
            emit(out, matrix, b.x + px * o1, b.y + py * o1, b.z + pz * o1, c1);
            emit(out, matrix, a.x + px * o1, a.y + py * o1, a.z + pz * o1, c1);
        }
    }

    /**
     * Draws two strips of half-width gap crossed at right angles along a-b, the second at half the
     * alpha. The first axis is direction × (0, 1, 0), replaced by +X when that cross product
     * nearly vanishes; the second is direction × first. For a vertical direction (0, 1, 0), the
     * first axis becomes +X and the second is (0, 0, -1).
     */
    public static void filament(VertexConsumer out, PoseStack.Pose pose,
                                Vec3 a, Vec3 b, double gap,
                                int rgb, int peakAlpha) {
        Vec3 direction = b.subtract(a).normalize();
        Vec3 near = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (near.lengthSqr() < 1.0E-3D) {
            near = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 first = near.normalize();
        strip(out, pose, a, b, first, gap, rgb, peakAlpha);
        strip(out, pose, a, b, direction.cross(first), gap, rgb, peakAlpha / 2);
    }

    /**
     * Uses a default of 8 segments.
     */
    public static void glow(VertexConsumer out, PoseStack.Pose pose,
                            Vec3 center, Vec3 across, Vec3 up, double radius,
                            int rgb, int peakAlpha) {
        glow(out, pose, center, across, up, radius, rgb, peakAlpha, 8);
    }

    /**
     * Fills an ellipse around center with a fan whose centre carries peakAlpha and whose rim fades
     * to zero. across and up are used unnormalised, so the semi-axes are radius × |across| and
     * radius × |up|. Counts below 3 are raised to 3; counts up to TABLES reuse the shared tables,
     * and larger ones build fresh arrays on each call.
     */
    public static void glow(VertexConsumer out, PoseStack.Pose pose,
                            Vec3 center, Vec3 across, Vec3 up, double radius,
                            int rgb, int peakAlpha, int minSegments) {
        double[] circleCos;
        double[] circleSin;
        int segments = Math.max(3, minSegments);
        if (segments <= TABLES) {
            circleCos = COS[segments];
            circleSin = SIN[segments];
        } else {
            double step = 2.0D * Math.PI / segments;
            circleCos = new double[segments + 1];
            circleSin = new double[segments + 1];
            for (int s = 0; s <= segments; s++) {
                circleCos[s] = Math.cos(s * step);
                circleSin[s] = Math.sin(s * step);
            }
        }
        double centerX = center.x;
        double centerY = center.y;
        double centerZ = center.z;
        double acrossX = across.x;
        double acrossY = across.y;
        double acrossZ = across.z;
        double upX = up.x;
        double upY = up.y;
        double upZ = up.z;
        Matrix4f matrix = begin(pose);
        int centerColor = argb(rgb, peakAlpha);
        int edge = argb(rgb, 0);
        int s = 0;
        // Each quad covers two segments: the centre plus rim points s, s + 1 and s + 2. This needs
        // s + 2 ≤ segments, hence the closing entry in each table. With 8 segments the loop emits
        // quads at s = 0, 2, 4 and 6 and ends at s = 8.
        while (s + 1 < segments) {
            emit(out, matrix, centerX, centerY, centerZ, centerColor);
            rim(out, matrix, centerX, centerY, centerZ, acrossX, acrossY, acrossZ, upX, upY, upZ, circleCos[s] * radius, circleSin[s] * radius, edge);
            rim(out, matrix, centerX, centerY, centerZ, acrossX, acrossY, acrossZ, upX, upY, upZ, circleCos[s + 1] * radius, circleSin[s + 1] * radius, edge);
            rim(out, matrix, centerX, centerY, centerZ, acrossX, acrossY, acrossZ, upX, upY, upZ, circleCos[s + 2] * radius, circleSin[s + 2] * radius, edge);
            s += 2;
        }
        // With an odd segment count the last quad repeats the centre, collapsing it to a triangle.
        if (s < segments) {
            // With 5 segments the loop stops at s = 4, and this quad covers rim points 4 and 5,
            // where entry 5 is the closing copy of point 0.
            emit(out, matrix, centerX, centerY, centerZ, centerColor);
            rim(out, matrix, centerX, centerY, centerZ, acrossX, acrossY, acrossZ, upX, upY, upZ, circleCos[s] * radius, circleSin[s] * radius, edge);
            rim(out, matrix, centerX, centerY, centerZ, acrossX, acrossY, acrossZ, upX, upY, upZ, circleCos[s + 1] * radius, circleSin[s + 1] * radius, edge);
            emit(out, matrix, centerX, centerY, centerZ, centerColor);
        }
    }

    /**
     * Places a rim point at center + across × the across offset + up × the up offset; callers pass
     * the cosine and sine already scaled by radius.
     */
    private static void rim(VertexConsumer out, Matrix4f matrix,
                            double centerX, double centerY, double centerZ,
                            double acrossX, double acrossY, double acrossZ,
                            double upX, double upY, double upZ,
                            double across, double up, int color) {
        emit(out, matrix,
                centerX + acrossX * across + upX * up,
                centerY + acrossY * across + upY * up,
                centerZ + acrossZ * across + upZ * up,
                color);
    }

    /**
     * Stores the pose's transformed (0, 1, 0) normal in NORMAL for all following emit calls and
     * returns the pose matrix used to transform positions. Each drawing method calls it once
     * before emitting.
     */
    public static Matrix4f begin(PoseStack.Pose pose) {
        pose.transformNormal(0.0F, 1.0F, 0.0F, NORMAL);
        return pose.pose();
    }

    /**
     * Transforms the point by matrix, narrowing each coordinate to float, then writes it with the
     * fixed UV of 0.5, 0.5, no overlay, FULL_BRIGHT light and the NORMAL from the most recent
     * begin. A direct caller must call begin first for the normal to match the pose.
     */
    public static void emit(VertexConsumer out, Matrix4f matrix, double x, double y, double z, int argb) {
        matrix.transformPosition((float) x, (float) y, (float) z, POSITION);
        out.addVertex(POSITION.x, POSITION.y, POSITION.z)
                .setColor(argb)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(NORMAL.x, NORMAL.y, NORMAL.z);
    }

    /**
     * Clamps alpha to 0-255 into the top byte and keeps only the low 24 bits of rgb, so any alpha
     * already in rgb is dropped. argb(0x80FF8040, 300) gives 0xFFFF8040, and argb(0xFF8040, -5)
     * gives 0x00FF8040.
     */
    public static int argb(int rgb, int alpha) {
        return Math.clamp(alpha, 0, 255) << 24 | (rgb & 0x00FFFFFF);
    }
}
