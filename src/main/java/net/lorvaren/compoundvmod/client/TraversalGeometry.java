/*
 * Writes flat-coloured quads into a VertexConsumer. box emits six faces of an axis-aligned cuboid
 * and ribbon emits two crossed quads along a segment, both through quad and vertex. Every vertex
 * gets a packed ARGB colour, the texture's centre UV, no overlay, a fixed light value and an
 * upward normal.
 */
package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

public final class TraversalGeometry {
    private TraversalGeometry() {}

    public static void box(VertexConsumer v, PoseStack.Pose p, double x, double y, double z, double w, double h, double d, int rgb, int alpha) {
        Vec3 p000 = new Vec3(x, y, z), p100 = new Vec3(x + w, y, z), p110 = new Vec3(x + w, y + h, z), p010 = new Vec3(x, y + h, z);
        Vec3 p001 = new Vec3(x, y, z + d), p101 = new Vec3(x + w, y, z + d), p111 = new Vec3(x + w, y + h, z + d), p011 = new Vec3(x, y + h, z + d);
        // The six quads cover the min-z, max-z, min-x, max-x, max-y and min-y faces, in that
        // order.
        quad(v, p, p000, p010, p110, p100, rgb, alpha);
        quad(v, p, p001, p101, p111, p011, rgb, alpha);
        quad(v, p, p000, p001, p011, p010, rgb, alpha);
        quad(v, p, p100, p110, p111, p101, rgb, alpha);
        quad(v, p, p010, p011, p111, p110, rgb, alpha);
        quad(v, p, p000, p100, p101, p001, rgb, alpha);
    }

    public static void ribbon(VertexConsumer v, PoseStack.Pose p, Vec3 a, Vec3 b, double width, int rgb, int alpha) {
        Vec3 direction = b.subtract(a).normalize();
        // Crossing with world up gives a horizontal side vector; a vertical segment makes it near
        // zero, so the x axis is used instead.
        Vec3 side = direction.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 0.001) side = new Vec3(1, 0, 0);
        side = side.normalize().scale(width);
        // Perpendicular to both the direction and the side, so the two quads cross at right angles
        // and each is 2 × width wide.
        Vec3 up = direction.cross(side).normalize().scale(width);
        quad(v, p, a.add(side), b.add(side), b.subtract(side), a.subtract(side), rgb, alpha);
        quad(v, p, a.add(up), a.subtract(up), b.subtract(up), b.add(up), rgb, alpha);
    }

    public static void quad(VertexConsumer v, PoseStack.Pose p, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, int alpha) {
        vertex(v, p, a, rgb, alpha);
        vertex(v, p, b, rgb, alpha);
        vertex(v, p, c, rgb, alpha);
        vertex(v, p, d, rgb, alpha);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Vec3 point, int rgb, int alpha) {
        // Alpha goes in the top byte over the masked RGB; alpha 0x80 with rgb 0xFF0000 gives
        // 0x80FF0000.
        consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                .setColor((alpha << 24) | (rgb & 0x00FFFFFF))
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }
}
