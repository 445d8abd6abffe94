/*
 * Builds colored quads for glowing effects and writes them into vertex consumers: camera-facing
 * squares, layered glows, strips, soft-edged ribbons along point paths, and flat arcs, rings and
 * squares. view stores the camera position and the screen right and up axes in static fields that
 * the drawing methods read. Every drawing method subtracts that position, so vertices are
 * camera-relative. blade fills the shared REL buffer, acrossAll fills ACROSS from it, and then
 * ribbon and quad read both. Every vertex passes through vertex, which sets color, a fixed UV, no
 * overlay, full-bright light and an up normal.
 */
package net.lorvaren.compoundvmod.client.video;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lorvaren.compoundvmod.client.ConduitLightGeometry;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class VideoPixels {

    /**
     * Holds two vertex consumers and one pose as a single value.
     */
    public record Canvas(VertexConsumer blocks, VertexConsumer light, PoseStack.Pose pose) {}

    /**
     * Packed light value given to every vertex in vertex, so brightness does not depend on world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Scratch vector reused by view(Camera) to rotate the unit axes; its components are copied out
     * before it is overwritten.
     */
    private static final Vector3f SCRATCH = new Vector3f();

    /**
     * Screen-right axis (rx, ry, rz) and screen-up axis (ux, uy, uz), set by view. Until view runs
     * they are all zero, so block puts all four corners at the center.
     */
    private static float rx;
    private static float ry;
    private static float rz;
    private static float ux;
    private static float uy;
    private static float uz;
    /**
     * World position subtracted from every point before drawing; stays at the origin until view is
     * called.
     */
    private static Vec3 camera = Vec3.ZERO;

    private VideoPixels() {
    }

    /**
     * Gets world-space right and up by rotating the unit X and Y axes with the camera's rotation
     * quaternion.
     */
    public static void view(Camera view) {
        SCRATCH.set(1, 0, 0).rotate(view.rotation());
        float right_x = SCRATCH.x;
        float right_y = SCRATCH.y;
        float right_z = SCRATCH.z;
        SCRATCH.set(0, 1, 0).rotate(view.rotation());
        view(view.position(), right_x, right_y, right_z, SCRATCH.x, SCRATCH.y, SCRATCH.z);
    }

    public static void view(Vec3 position, float right_x, float right_y, float right_z, float up_x, float up_y, float up_z) {
        rx = right_x;
        ry = right_y;
        rz = right_z;
        ux = up_x;
        uy = up_y;
        uz = up_z;
        camera = position;
    }

    public static Vec3 camera() {
        return camera;
    }

    /**
     * Draws one square or rectangle facing the camera, centered on a world point; half_w runs
     * along screen right and half_h along screen up.
     */
    public static void block(
            VertexConsumer out, PoseStack.Pose pose,
            double x, double y, double z,
            float half_w, float half_h,
            int rgb, int alpha) {
        // Alpha of 1 or less draws nothing; values over 255 are clamped, e.g. alpha 300 packs as
        // 255 in the top byte.
        if (alpha <= 1) return;
        int argb = (Math.min(255, alpha) << 24) | (rgb & 0xFFFFFF);
        float cx = (float) (x - camera.x);
        float cy = (float) (y - camera.y);
        float cz = (float) (z - camera.z);

        float ax = rx * half_w;
        float ay = ry * half_w;
        float az = rz * half_w;
        float bx = ux * half_h;
        float by = uy * half_h;
        float bz = uz * half_h;

        // Corners go around the center in order; with right (1,0,0), up (0,1,0) and both halves
        // 0.5 they are (-0.5,-0.5), (0.5,-0.5), (0.5,0.5), (-0.5,0.5) relative to it.
        vertex(out, pose, cx - ax - bx, cy - ay - by, cz - az - bz, argb);
        vertex(out, pose, cx + ax - bx, cy + ay - by, cz + az - bz, argb);
        vertex(out, pose, cx + ax + bx, cy + ay + by, cz + az + bz, argb);
        vertex(out, pose, cx - ax + bx, cy - ay + by, cz - az + bz, argb);
    }

    public static void pixel(
            VertexConsumer out, PoseStack.Pose pose,
            double x, double y, double z,
            float half,
            int rgb, int alpha) {
        block(out, pose, x, y, z, half, half, rgb, alpha);
    }

    public static void glow(
            VertexConsumer light, PoseStack.Pose pose,
            double x, double y, double z,
            float half,
            VideoTones tones, int alpha) {
        // Three nested squares, largest first: 3.4 times half at a ninth of alpha, 1.9 times at a
        // third, then the core at full alpha. Alpha 180 gives 20, 60 and 180; alpha 17 gives 1 for
        // the outer square, which block skips.
        if (alpha <= 1) return;
        block(light, pose, x, y, z, half * 3.4f, half * 3.4f, tones.bright(), alpha / 9);
        block(light, pose, x, y, z, half * 1.9f, half * 1.9f, tones.glow(), alpha / 3);
        block(light, pose, x, y, z, half, half, tones.core(), alpha);
    }

    public static void glow(
            VertexConsumer light, PoseStack.Pose pose,
            double x, double y, double z,
            float half,
            int rgb, int alpha) {
        if (alpha <= 1) return;
        block(light, pose, x, y, z, half * 3.4f, half * 3.4f, rgb, alpha / 9);
        block(light, pose, x, y, z, half * 1.9f, half * 1.9f, rgb, alpha / 3);
        // With one color, only the core changes: it is mixed toward white with factor 0.72.
        block(light, pose, x, y, z, half, half, KarmaPalette.mix(rgb, 0xFFFFFF, 0.72f), alpha);
    }

    public static void arc(
            VertexConsumer light, PoseStack.Pose pose,
            Vec3[] points, double[] widths, int count,
            VideoTones tones, float alpha) {
        if (alpha <= 0.01f || count < 2) return;
        for (int i = 0; i + 1 < count; i++) {
            Vec3 a = points[i].subtract(camera);
            Vec3 b = points[i + 1].subtract(camera);
            // The cross product of the segment direction and the camera-to-a ray is perpendicular
            // to both, so the strip widens sideways on screen. A segment pointing along the view
            // ray gives a near-zero vector and is skipped.
            Vec3 across = b.subtract(a).cross(a);
            if (across.lengthSqr() < 1.0E-12) continue;
            // Each segment uses the mean of its two end widths, so the width steps from one
            // segment to the next.
            double w = (widths[i] + widths[i + 1]) * 0.5;
            // Three strips from wide and faint to narrow and strong; alpha 0.5 gives 19, 60 and
            // 117.
            ConduitLightGeometry.strip(light, pose, a, b, across, w * 3.2, tones.bright(), (int) (38f * alpha));
            ConduitLightGeometry.strip(light, pose, a, b, across, w * 1.35, tones.glow(), (int) (120f * alpha));
            ConduitLightGeometry.strip(light, pose, a, b, across, w * 0.42, tones.core(), (int) (235f * alpha));
        }
    }

    public static void blade(
            VertexConsumer light, PoseStack.Pose pose,
            Vec3[] points, double[] widths, int count,
            int halo, int body, int core,
            float alpha) {
        // Alpha is clamped to 1, and count is capped at the 64 slots of REL and ACROSS so the
        // buffers are not overrun.
        alpha = Math.min(1.0f, alpha);
        count = Math.min(count, REL.length);
        if (alpha <= 0.01f || count < 2) return;
        for (int i = 0; i < count; i++) REL[i] = points[i].subtract(camera);
        acrossAll(count);
        // The plateau is the fraction of each half-width kept fully opaque: 0 fades from the edges
        // straight to the center line, 0.5 keeps half of each side solid.
        ribbon(light, pose, widths, 3.4, count, halo, (int) (52f * alpha), 0.0);
        ribbon(light, pose, widths, 1.5, count, body, (int) (165f * alpha), 0.5);
        ribbon(light, pose, widths, 0.55, count, core, (int) (255f * alpha), 0.45);
    }

    // Camera-relative points and unit side vectors shared by blade, acrossAll and ribbon.
    private static final Vec3[] REL = new Vec3[64];
    private static final Vec3[] ACROSS = new Vec3[64];

    /**
     * Gives each point a unit side vector perpendicular to the local path direction and to the
     * view ray. Points share it across both neighboring segments, so ribbon edges join at the
     * points.
     */
    private static void acrossAll(int count) {
        for (int i = 0; i < count; i++) {
            // Central difference between the neighbors, clamped at the ends. For count 3: point 0
            // uses REL[1]-REL[0], point 1 uses REL[2]-REL[0], point 2 uses REL[2]-REL[1].
            Vec3 tangent = REL[Math.min(count - 1, i + 1)].subtract(REL[Math.max(0, i - 1)]);
            Vec3 across = tangent.cross(REL[i]);
            double length = across.length();
            // A degenerate side reuses the previous point's side, or world up for the first point.
            ACROSS[i] = length < 1.0E-9
                    ? (i > 0 ? ACROSS[i - 1] : new Vec3(0, 1, 0))
                    : across.scale(1.0 / length);
        }
    }

    /**
     * Each segment is drawn as up to three quads across its width: alpha rises from 0 at -w to
     * full at -plateau, stays full across the plateau, and falls back to 0 at +w.
     */
    private static void ribbon(
            VertexConsumer light, PoseStack.Pose pose, double[] widths, double scale, int count,
            int rgb, int alpha, double plateau) {
        if (alpha <= 1) return;
        alpha = Math.min(255, alpha);
        for (int i = 0; i + 1 < count; i++) {
            Vec3 a = REL[i];
            Vec3 b = REL[i + 1];
            double wa = widths[i] * scale;
            double wb = widths[i + 1] * scale;
            Vec3 sa = ACROSS[i];
            Vec3 sb = ACROSS[i + 1];
            // For width 0.1, scale 1.5 and plateau 0.5: w is 0.15 and the solid band is ±0.075,
            // fading to transparent at ±0.15.
            double pa = wa * plateau;
            double pb = wb * plateau;
            quad(light, pose, a, sa, -wa, 0, b, sb, -wb, 0, b, sb, -pb, alpha, a, sa, -pa, alpha, rgb);
            // With plateau 0 the two fade quads meet at the center line, so the middle quad would
            // have no area and is skipped.
            if (plateau > 0.0) {
                quad(light, pose, a, sa, -pa, alpha, b, sb, -pb, alpha, b, sb, pb, alpha, a, sa, pa, alpha, rgb);
            }
            quad(light, pose, a, sa, pa, alpha, b, sb, pb, alpha, b, sb, wb, 0, a, sa, wa, 0, rgb);
        }
    }

    /**
     * Places each corner at its point plus its side vector times its offset, each with its own
     * alpha, so edges can fade.
     */
    private static void quad(
            VertexConsumer out, PoseStack.Pose pose,
            Vec3 p0, Vec3 s0, double o0, int a0,
            Vec3 p1, Vec3 s1, double o1, int a1,
            Vec3 p2, Vec3 s2, double o2, int a2,
            Vec3 p3, Vec3 s3, double o3, int a3,
            int rgb) {
        put(out, pose, p0.x + s0.x * o0, p0.y + s0.y * o0, p0.z + s0.z * o0, rgb, a0);
        put(out, pose, p1.x + s1.x * o1, p1.y + s1.y * o1, p1.z + s1.z * o1, rgb, a1);
        put(out, pose, p2.x + s2.x * o2, p2.y + s2.y * o2, p2.z + s2.z * o2, rgb, a2);
        put(out, pose, p3.x + s3.x * o3, p3.y + s3.y * o3, p3.z + s3.z * o3, rgb, a3);
    }

    public static void taper(
            VertexConsumer light, PoseStack.Pose pose,
            Vec3 a, Vec3 b, double width_a, double width_b,
            int halo, int body, int core,
            float alpha) {
        // Clamps alpha to 1, then draws three tapered strips over one segment with alphas 42, 140
        // and 245 times alpha. The side vector is found as in arc.
        alpha = Math.min(1.0f, alpha);
        if (alpha <= 0.01f) return;
        Vec3 ra = a.subtract(camera);
        Vec3 rb = b.subtract(camera);
        Vec3 across = rb.subtract(ra).cross(ra);
        if (across.lengthSqr() < 1.0E-12) return;
        ConduitLightGeometry.taperedStrip(light, pose, ra, rb, across, width_a * 3.2, width_b * 3.2, halo, (int) (42f * alpha));
        ConduitLightGeometry.taperedStrip(light, pose, ra, rb, across, width_a * 1.3, width_b * 1.3, body, (int) (140f * alpha));
        ConduitLightGeometry.taperedStrip(light, pose, ra, rb, across, width_a * 0.42, width_b * 0.42, core, (int) (245f * alpha));
    }

    public static void beam(
            VertexConsumer light, PoseStack.Pose pose,
            Vec3 a, Vec3 b, double width,
            VideoTones tones, float alpha) {
        // Same as taper with one width at both ends, colored from the bright, glow and core tones.
        taper(light, pose, a, b, width, width, tones.bright(), tones.glow(), tones.core(), alpha);
    }

    public static void line(
            VertexConsumer light, PoseStack.Pose pose,
            Vec3 a, Vec3 b, double width,
            int rgb, int alpha) {
        if (alpha <= 1) return;
        Vec3 ra = a.subtract(camera);
        Vec3 rb = b.subtract(camera);
        Vec3 across = rb.subtract(ra).cross(ra);
        if (across.lengthSqr() < 1.0E-12) return;
        // A single strip at the given width, with integer alpha clamped to 255.
        ConduitLightGeometry.taperedStrip(light, pose, ra, rb, across, width, width, rgb, Math.min(255, alpha));
    }

    public static void halo(
            VertexConsumer light, PoseStack.Pose pose,
            Vec3 at, double radius, int rgb, int alpha) {
        if (alpha <= 1 || radius <= 0.0001) return;
        // Hands over the screen axes so the glow faces the camera; radii of 0.0001 or less are
        // skipped.
        ConduitLightGeometry.glow(light, pose, at.subtract(camera), new Vec3(rx, ry, rz), new Vec3(ux, uy, uz),
                radius, rgb, Math.min(255, alpha), 12);
    }

    /**
     * Draws an arc in the plane of u and v; the direction at angle t is u·cos t + v·sin t.
     */
    public static void flatArc(
            VertexConsumer light, PoseStack.Pose pose,
            Vec3 center, Vec3 u, Vec3 v, double radius, double width,
            double from, double to, int segments, int rgb, int alpha) {
        if (alpha <= 1 || radius <= 0.0001 || segments < 1) return;
        alpha = Math.min(255, alpha);
        Vec3 c = center.subtract(camera);
        // The inner edge is clamped at the center, so a width larger than the radius cannot invert
        // the band.
        double inner = Math.max(0.0, radius - width);
        double outer = radius + width;
        // Angles are split evenly; from 0 to π with 4 segments gives a step of π/4.
        double step = (to - from) / segments;
        for (int i = 0; i < segments; i++) {
            double t0 = from + i * step;
            double t1 = t0 + step;
            double c0 = Math.cos(t0);
            double s0 = Math.sin(t0);
            double c1 = Math.cos(t1);
            double s1 = Math.sin(t1);
            double ax = u.x * c0 + v.x * s0;
            double ay = u.y * c0 + v.y * s0;
            double az = u.z * c0 + v.z * s0;
            double bx = u.x * c1 + v.x * s1;
            double by = u.y * c1 + v.y * s1;
            double bz = u.z * c1 + v.z * s1;
            // Each segment emits two quads: the inner one fades from transparent at the inner edge
            // to full alpha at the radius, and the outer one fades from full alpha at the radius
            // to transparent at the outer edge.
            put(light, pose, c.x + ax * inner, c.y + ay * inner, c.z + az * inner, rgb, 0);
            put(light, pose, c.x + bx * inner, c.y + by * inner, c.z + bz * inner, rgb, 0);
            put(light, pose, c.x + bx * radius, c.y + by * radius, c.z + bz * radius, rgb, alpha);
            put(light, pose, c.x + ax * radius, c.y + ay * radius, c.z + az * radius, rgb, alpha);
            put(light, pose, c.x + ax * radius, c.y + ay * radius, c.z + az * radius, rgb, alpha);
            put(light, pose, c.x + bx * radius, c.y + by * radius, c.z + bz * radius, rgb, alpha);
            put(light, pose, c.x + bx * outer, c.y + by * outer, c.z + bz * outer, rgb, 0);
            put(light, pose, c.x + ax * outer, c.y + ay * outer, c.z + az * outer, rgb, 0);
        }
    }

    public static void flatRing(
            VertexConsumer light, PoseStack.Pose pose,
            Vec3 center, Vec3 u, Vec3 v, double radius, double width,
            int segments, int rgb, int alpha) {
        flatArc(light, pose, center, u, v, radius, width, 0, Math.PI * 2.0, segments, rgb, alpha);
    }

    /**
     * Square in the plane of u and v whose corners are at ±half along each axis.
     */
    public static void flatSquare(
            VertexConsumer out, PoseStack.Pose pose,
            Vec3 center, Vec3 u, Vec3 v, double half,
            int rgb, int alpha) {
        if (alpha <= 1) return;
        alpha = Math.min(255, alpha);
        Vec3 c = center.subtract(camera);
        double ux0 = u.x * half;
        double uy0 = u.y * half;
        double uz0 = u.z * half;
        double vx0 = v.x * half;
        double vy0 = v.y * half;
        double vz0 = v.z * half;
        put(out, pose, c.x - ux0 - vx0, c.y - uy0 - vy0, c.z - uz0 - vz0, rgb, alpha);
        put(out, pose, c.x + ux0 - vx0, c.y + uy0 - vy0, c.z + uz0 - vz0, rgb, alpha);
        put(out, pose, c.x + ux0 + vx0, c.y + uy0 + vy0, c.z + uz0 + vz0, rgb, alpha);
        put(out, pose, c.x - ux0 + vx0, c.y - uy0 + vy0, c.z - uz0 + vz0, rgb, alpha);
    }

    public static void flatQuad(
            VertexConsumer out, PoseStack.Pose pose,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int rgb, int alpha) {
        if (alpha <= 1) return;
        // Takes the four corners as world positions, in the order given, at one flat alpha.
        put(out, pose, a.x - camera.x, a.y - camera.y, a.z - camera.z, rgb, alpha);
        put(out, pose, b.x - camera.x, b.y - camera.y, b.z - camera.z, rgb, alpha);
        put(out, pose, c.x - camera.x, c.y - camera.y, c.z - camera.z, rgb, alpha);
        put(out, pose, d.x - camera.x, d.y - camera.y, d.z - camera.z, rgb, alpha);
    }

    public static void facingQuad(
            VertexConsumer out, PoseStack.Pose pose,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int rgb, int alpha) {
        if (alpha <= 1) return;
        double ax = a.x - camera.x;
        double ay = a.y - camera.y;
        double az = a.z - camera.z;
        double e1x = b.x - a.x;
        double e1y = b.y - a.y;
        double e1z = b.z - a.z;
        double e2x = c.x - a.x;
        double e2y = c.y - a.y;
        double e2z = c.z - a.z;
        // Normal of the plane through a, b and c from (b-a)×(c-a); d is not part of the test.
        double nx = e1y * e2z - e1z * e2y;
        double ny = e1z * e2x - e1x * e2z;
        double nz = e1x * e2y - e1y * e2x;
        // Reverse the winding when the face normal points away from the camera.
        if (nx * ax + ny * ay + nz * az > 0.0) flatQuad(out, pose, a, d, c, b, rgb, alpha);
        else flatQuad(out, pose, a, b, c, d, rgb, alpha);
    }

    private static void put(VertexConsumer out, PoseStack.Pose pose, double x, double y, double z, int rgb, int alpha) {
        // Alpha is clamped to 0..255 at both ends, since callers pass 0 for faded edges;
        // coordinates are narrowed to float.
        vertex(out, pose, (float) x, (float) y, (float) z, (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF));
    }

    /**
     * Returns a new vector holding the current right axis, so callers cannot change the stored
     * fields through it.
     */
    public static Vec3 screenRight() {
        return new Vec3(rx, ry, rz);
    }

    public static Vec3 screenUp() {
        return new Vec3(ux, uy, uz);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z, int argb) {
        // Every vertex gets the same center UV and an up normal that is transformed by the pose.
        out.addVertex(pose, x, y, z)
                .setColor(argb)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0f, 1f, 0f);
    }

    // Integer bit mix of the seed, mapped to [0, 1).
    public static float hash(int seed) {
        // Integer multiplication wraps on overflow. Only the low 24 bits are kept, and 16777215 /
        // 16777216 is just below 1.
        int value = seed * 0x45D9F3B;
        value = (value ^ (value >>> 16)) * 0x45D9F3B;
        value ^= value >>> 16;
        return (value & 0xFFFFFF) / 16_777_216f;
    }
}
