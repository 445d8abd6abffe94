package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShapeRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Draws wireframe boxes around the head and body zones of the Conduit-aimed target while
 * aiming mode is on. The active zone pulses on a 1.1&nbsp;second sine cycle.
 * <ul>
 *   <li><b>Body zone</b> – blue, lower part of the hitbox.</li>
 *   <li><b>Head zone</b> – red, top part of the hitbox.</li>
 * </ul>
 * Active zone uses a brighter / wider stroke; inactive zone stays as a translucent hint.
 * Nothing is drawn while the uranium field suppresses power rendering.
 */
public final class ConduitAimRenderer {

    // Body zone colour.
    private static final int BODY_RGB = 0x33A8FF;
    // Head zone colour.
    private static final int HEAD_RGB = 0xFF4632;
    /**
     * Fraction of hitbox height where the head slab starts; 0.78 leaves the top 22% as head, so a
     * 1.8-tall box splits at 1.404.
     */
    private static final double HEAD_FRACTION = 0.78;
    /**
     * Guards register() so repeat calls never add a second END_MAIN listener and double-draw the
     * boxes.
     */
    private static boolean registered;

    private ConduitAimRenderer() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        LevelRenderEvents.END_MAIN.register(ConduitAimRenderer::render);
    }

    /**
     * Runs after the main level pass; any missing state (suppression, not aiming, no level,
     * negative target id, dead or absent entity) draws nothing.
     */
    private static void render(LevelRenderContext ctx) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            return;
        }
        if (!ConduitAimClientState.aiming()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // A negative target id means no target, so the entity lookup is skipped.
        if (level == null || ConduitAimClientState.targetId() < 0) {
            return;
        }
        Entity target = level.getEntity(ConduitAimClientState.targetId());
        if (target == null || !target.isAlive()) {
            return;
        }
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.position();
        AABB box = target.getBoundingBox();
        // Head slab is the top 22% of the overall hitbox; body box the rest.
        double headMinY = box.minY + (box.maxY - box.minY) * HEAD_FRACTION;
        // Both zones are inflated by 0.04 so their edges sit just outside the entity's own outline
        // instead of z-fighting it.
        AABB headBox = new AABB(box.minX, headMinY, box.minZ, box.maxX, box.maxY, box.maxZ)
                .inflate(0.04);
        AABB bodyBox = new AABB(box.minX, box.minY, box.minZ, box.maxX, headMinY, box.maxZ)
                .inflate(0.04);
        // 1.1 second sine cycle, ranging from 0.1 to 1.0.
        float phase = (System.currentTimeMillis() % 1100L) / 1100.0f * (float) (Math.PI * 2.0);
        // Sine swings between -1 and 1, so flicker spans 0.10 to 1.00.
        float flicker = 0.55f + 0.45f * Mth.sin(phase);
        int zone = ConduitAimClientState.zone();
        PoseStack pose = ctx.poseStack();
        MultiBufferSource.BufferSource buffers = ctx.bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderTypes.LINES);
        // Body first so the head zone draws on top where they overlap.
        // Zone ids: 2 = body, 1 = head.
        drawZone(pose, lines, bodyBox, cam, BODY_RGB, zone == 2, flicker);
        drawZone(pose, lines, headBox, cam, HEAD_RGB, zone == 1, flicker);
        // Flushes the line batch now so the boxes are drawn in this frame's pass.
        buffers.endBatch(RenderTypes.LINES);
    }

    private static void drawZone(PoseStack pose, VertexConsumer lines, AABB box, Vec3 cam,
                                 int rgb, boolean active, float flicker) {
        int inactiveAlpha = 0x78;   // dim, steady edges for the inactive zone
        int inactiveFill = 0x24;    // faint glow for the inactive zone too
        // Active core alpha runs from 0xB4 + 0x4B*0.1 = 187 up to 0xB4 + 0x4B = 255, so it never
        // exceeds one byte.
        int coreAlpha = active ? (int) (0xB4 + 0x4B * flicker) : inactiveAlpha;
        // Active glow alpha scales 0x46 by flicker, giving 7 at the dimmest and 70 at the
        // brightest.
        int glowA = active ? (int) (0x46 * flicker) : inactiveFill;
        float coreWidth = active ? 3.0f : 1.6f;
        float glowWidth = active ? 6.5f : 4.0f;
        // Outer glow pass (wider, dimmer) then inner core edges.
        renderBox(pose, lines, box, cam, (glowA << 24) | rgb, glowWidth);
        renderBox(pose, lines, box, cam, (coreAlpha << 24) | rgb, coreWidth);
    }

    private static void renderBox(PoseStack pose, VertexConsumer lines, AABB box, Vec3 cam,
                                  int argb, float width) {
        // Offsets by the negated camera position because the pose stack is camera-relative.
        ShapeRenderer.renderShape(pose, lines, Shapes.create(box),
                -cam.x, -cam.y, -cam.z, argb, width);
    }
}
