/*
 * Builds each frame's rift visuals from a render state that extractRenderState fills with the
 * variant, remaining ticks, radius, karma intensity and a seed derived from the entity id. submit
 * turns the age and the remaining ticks into an openness factor, then queues three layers relative
 * to the entity: a core quad, a counter-rotating ring quad and a rim of fragment quads, each
 * through PowerVfxSubmitPhase. It finishes with a world-space light rig from submitLight. All
 * layers share one seed-derived phase and one polarity blend, and noise returns fixed values per
 * seed and index, so the layout stays stable from frame to frame.
 */
package net.lorvaren.compoundvmod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.client.PowerVfxLightPass;
import net.lorvaren.compoundvmod.client.PowerVfxSubmitPhase;
import net.lorvaren.compoundvmod.client.video.VideoEffects;
import net.lorvaren.compoundvmod.client.video.VideoEventPixels;
import net.lorvaren.compoundvmod.client.video.VideoPixels;
import net.lorvaren.compoundvmod.client.video.VideoTones;
import net.lorvaren.compoundvmod.entity.VideoRiftEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the video rift as a horizontal textured aperture, a counter-rotating ripple layer,
 * a flickering rim of square pixel fragments around the perimeter and a light rig of rings,
 * a sigil and falling beams. The colours blend from white towards the kind or evil palette
 * as the karma intensity rises. Animated purely client-side from the entity age.
 */
public final class VideoRiftRenderer extends EntityRenderer<VideoRiftEntity, VideoRiftRenderState> {
    private static final Identifier RIFT_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod",
            "textures/entity/conduit_video_rift.png");
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    /**
     * Packed light value with block and sky light both at their maximum; vertices and the render
     * state both use it, so the rift ignores world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Ticks the opening ramp takes from age zero; CLOSE_TICKS is the matching ramp over the final
     * remaining ticks.
     */
    private static final int FORM_TICKS = 14;
    private static final int CLOSE_TICKS = 14;
    /**
     * Slots around the rim; some are skipped each frame by the activity test in submit.
     */
    private static final int RIM_FRAGMENT_COUNT = 28;
    private static final float TWO_PI = (float) (Math.PI * 2.0);

    public VideoRiftRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Both zeroed so no ground shadow is drawn under the rift.
        this.shadowRadius = 0.0F;
        this.shadowStrength = 0.0F;
    }

    @Override
    protected int getBlockLightLevel(VideoRiftEntity entity, BlockPos pos) {
        // Reports full block light wherever the entity stands.
        return 15;
    }

    /**
     * The rift is drawn far wider than the entity's own box, so culling uses the
     * gameplay radius to keep it visible while its anchor is off screen.
     */
    @Override
    protected AABB getBoundingBoxForCulling(VideoRiftEntity entity) {
        // Uses the same 0.5–32 clamp as submit, then grows the box by that radius sideways and by
        // one block up and down.
        float r = net.minecraft.util.Mth.clamp(entity.radius(), 0.5F, 32.0F);
        return entity.getBoundingBox().inflate(r, 1.0D, r);
    }

    @Override
    public void submit(VideoRiftRenderState state, PoseStack poseStack, SubmitNodeCollector queue,
            CameraRenderState cameraState) {
        // Both ramps go through smoothstep and the smaller one wins. Age 7 gives 7/14 = 0.5, which
        // stays 0.5; with 3 ticks left, 3/14 ≈ 0.214 smooths to about 0.118, so the rift is mostly
        // shut.
        float emergence = smooth(Mth.clamp(state.ageInTicks / (float) FORM_TICKS, 0.0F, 1.0F));
        float decay = smooth(Mth.clamp(state.remainingTicks / (float) CLOSE_TICKS, 0.0F, 1.0F));
        float open = Math.min(emergence, decay);
        // A rift this faint skips all geometry but still hands off to the base submit.
        if (open <= 0.005F) {
            super.submit(state, poseStack, queue, cameraState);
            return;
        }

        // Only variant 1 takes the evil palette; every other value uses the kind one.
        boolean evil = state.variant == 1;
        float radius = Mth.clamp(state.radius, 0.5F, 32.0F);
        // The aperture is 36% of the radius, kept within 2.5–7.5. Radius 10 gives 3.6, radius 4
        // clamps up to 2.5 and radius 32 clamps down to 7.5.
        float apertureRadius = Mth.clamp(radius * 0.36F, 2.5F, 7.5F);
        float animatedRadius = apertureRadius * open;
        // The low 8 bits of the seed give a phase in 0–1 that offsets each rift's animation.
        float phase = (state.visualSeed & 255) / 255.0F;
        // Breathing changes the core size by at most ±1.8%.
        float breath = 1.0F + Mth.sin(state.ageInTicks * 0.115F + phase * TWO_PI) * 0.018F;
        int coreAlpha = Mth.clamp(Math.round(248.0F * open), 0, 255);
        // Karma of 1000 or more gives full alignment. Polarity is scaled by emergence rather than
        // open, so colours start white while forming but keep their tint as the rift closes.
        float alignment = smooth(Mth.clamp(state.karmaIntensity / 1000.0F, 0.0F, 1.0F));
        float polarity = alignment * emergence;
        int innerBase = lerpRgb(0xFFFFFF, evil ? 0xC2123F : 0xA9E7F7, polarity);

        poseStack.pushPose();
        // The core, ring and rim sit at different small heights (−0.035, +0.025, +0.072), so the
        // overlapping flat quads stay separated.
        poseStack.translate(0.0F, -0.035F, 0.0F);
        // The core turns at 0.26° per tick, while the ring below turns the other way at 0.54° per
        // tick.
        poseStack.mulPose(Axis.YP.rotationDegrees(state.ageInTicks * 0.26F + phase * 31.0F));
        int ir = red(innerBase);
        int ig = green(innerBase);
        int ib = blue(innerBase);
        float coreHalf = animatedRadius * breath;
        PowerVfxSubmitPhase.geometry(queue, poseStack,
                PowerVfxLightPass.light(new Vec3(state.x, state.y, state.z)), RIFT_TEXTURE,
                (pose, consumer) -> horizontalTexturedQuad(consumer, pose, coreHalf, ir, ig, ib, coreAlpha));
        poseStack.popPose();

        // A sawtooth from 0 to 1 that repeats about every 28.6 ticks. Over each cycle the ring
        // grows from 94% to 107% of the aperture, and its alpha fades from 122 to 44, both scaled
        // by open.
        float wave = Mth.frac(state.ageInTicks * 0.035F + phase);
        float ringHalf = animatedRadius * (0.94F + wave * 0.13F);
        int ringAlpha = Mth.clamp(Math.round((122.0F - wave * 78.0F) * open), 0, 255);
        int ringColor = lerpRgb(0xFFFFFF, evil ? 0xD02C8E : 0xFFE3A0, polarity);
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.025F, 0.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.ageInTicks * 0.54F - phase * 47.0F));
        int sr = red(ringColor);
        int sg = green(ringColor);
        int sb = blue(ringColor);
        PowerVfxSubmitPhase.geometry(queue, poseStack,
                PowerVfxLightPass.blended(new Vec3(state.x, state.y, state.z)), RIFT_TEXTURE,
                (pose, consumer) -> horizontalTexturedQuad(consumer, pose, ringHalf, sr, sg, sb, ringAlpha));
        poseStack.popPose();
        // Changes every 3 ticks and feeds the activity seed, so the rim's flicker steps at that
        // rate.
        int interval = Mth.floor(state.ageInTicks / 3.0F);
        // The evil rim turns the opposite way and slightly faster.
        float rotation = state.ageInTicks * (evil ? -0.012F : 0.010F) + phase * TWO_PI;
        // Fragment half-size is 1.5% of the radius, kept within 0.10–0.34. Radius 10 gives 0.15
        // before scaling by open.
        float pixelHalf = Mth.clamp(radius * 0.015F, 0.10F, 0.34F) * open;
        // Places the rim just outside the animated aperture, with a slow wobble of ±0.8%.
        float pixelRadius = animatedRadius * (1.005F + Mth.sin(state.ageInTicks * 0.080F) * 0.008F);
        int pixelBase = lerpRgb(0xFFFFFF, evil ? 0xE8184E : 0x86D6EC, polarity);
        int pr = red(pixelBase);
        int pg = green(pixelBase);
        int pb = blue(pixelBase);
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.072F, 0.0F);
        PowerVfxSubmitPhase.geometry(queue, poseStack,
                PowerVfxLightPass.light(new Vec3(state.x, state.y, state.z)), RIFT_TEXTURE, (pose, consumer) -> {
                    for (int i = 0; i < RIM_FRAGMENT_COUNT; i++) {
                        // Fixed per seed and slot, this shifts each fragment by up to ±5% of a
                        // turn (±18°) from even spacing.
                        float angularOffset = (noise(state.visualSeed, i) - 0.5F) * 0.10F;
                        float angle = rotation + TWO_PI * ((i / (float) RIM_FRAGMENT_COUNT) + angularOffset);
                        // Mixing the interval into the seed redraws activity every 3 ticks; the
                        // index is spread by 13 and offset by 7 so activity does not track the
                        // angular jitter.
                        float activity = noise(state.visualSeed ^ interval * 0x45D9F3B, i * 13 + 7);
                        // Fragments with low activity drop out for this frame, giving the rim its flicker.
                        if (activity < 0.13F) {
                            continue;
                        }
                        // Activity above the 0.13 cutoff pushes fragments from about 0.67
                        // pixelHalf inward to 0.9 pixelHalf outward.
                        float radialWave = (activity - 0.5F) * pixelHalf * 1.8F;
                        float x = Mth.cos(angle) * (pixelRadius + radialWave);
                        float z = Mth.sin(angle) * (pixelRadius + radialWave);
                        // The tangential extent ranges from 0.72 to 1.46 of pixelHalf, and the
                        // radial extent from 0.50 to 0.94, each fixed per slot.
                        float tangent = pixelHalf * (0.72F + noise(state.visualSeed + 31, i) * 0.74F);
                        float radial = pixelHalf * (0.50F + noise(state.visualSeed + 79, i) * 0.44F);
                        // Alpha runs from about 133 to 234 times open; activity 1 gives 234.
                        int fragmentAlpha = Mth.clamp(Math.round((118.0F + (activity * 116.0F)) * open), 0, 255);
                        rimPixel(consumer, pose, x, z, angle, tangent, radial, pr, pg, pb, fragmentAlpha);
                    }
                });
        poseStack.popPose();

        // The light rig is sized from the animated aperture, so it opens and closes with the
        // geometry.
        submitLight(state, poseStack, queue, cameraState, evil, animatedRadius, open, emergence);

        super.submit(state, poseStack, queue, cameraState);
    }

    /**
     * Draws the glowing rings, the sigil, 20 falling beams with end glows and a halo into one
     * deferred buffer. It submits that buffer only after popping its pose, so the caller's stack
     * is left unchanged.
     */
    private static void submitLight(VideoRiftRenderState state, PoseStack poseStack,
            SubmitNodeCollector queue, CameraRenderState cameraState, boolean evil, float radius,
            float open, float emergence) {
        // The light rig is built in world coordinates, so the entity-relative pose is shifted back.
        VideoPixels.view(Minecraft.getInstance().gameRenderer.mainCamera());
        poseStack.pushPose();
        poseStack.translate(cameraState.pos.x - state.x, cameraState.pos.y - state.y,
                cameraState.pos.z - state.z);

        // Vertices collect here and reach the queue only at the final submit call.
        DeferredRenderBuffer buffers = new DeferredRenderBuffer("video_rift_light");
        Vec3 center = new Vec3(state.x, state.y + 0.09D, state.z);
        // The canvas pairs a blended buffer and a light buffer, both on the white texture, with
        // the camera-relative pose.
        VideoPixels.Canvas canvas = new VideoPixels.Canvas(
                buffers.getBuffer(PowerVfxLightPass.blended(center), WHITE, 206),
                buffers.getBuffer(PowerVfxLightPass.light(center), WHITE, 234), poseStack.last());
        // Tone intensity is karma scaled by emergence and rounded, matching how polarity fades in
        // during forming.
        VideoTones tones = VideoEventPixels.tones(evil ? 1 : 0, Math.round(state.karmaIntensity * emergence));
        // East and south span the horizontal plane, so the rings, sigil and halo lie flat.
        Vec3 east = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 south = new Vec3(0.0D, 0.0D, 1.0D);

        VertexConsumer glow = canvas.light();
        PoseStack.Pose pose = canvas.pose();
        // Two rings at the same radius: a wide, dimmer glow band and a narrow, brighter core line.
        VideoPixels.flatRing(glow, pose, center, east, south, radius * 1.02D, 0.20D,
                72, tones.glow(), Math.round(190.0F * open));
        VideoPixels.flatRing(glow, pose, center, east, south, radius * 1.02D, 0.05D,
                72, tones.core(), Math.round(235.0F * open));
        VideoEffects.sigil(canvas, tones, center.add(0.0D, 0.020D, 0.0D), east, south,
                radius * 0.72D, !evil, state.ageInTicks, open * 0.85F);

        // There are 20 beams around the rim, each jittered by up to 3% of a turn. Each falls 2–6
        // blocks, scaled by open and by a pulse between 0.2 and 1.0 whose phase differs per beam
        // (i × 1.7).
        for (int i = 0; i < 20; i++) {
            float offset = noise(state.visualSeed + 53, i) * 0.03F;
            float angle = TWO_PI * ((i / 20.0F) + offset);
            Vec3 source = center.add(Mth.cos(angle) * radius, 0.0D, Mth.sin(angle) * radius);
            double pulse = 0.60D + 0.40D * Math.sin(state.ageInTicks * 0.10D + (i * 1.7D));
            double fall = (2.0D + 4.0D * noise(state.visualSeed + 97, i)) * open * pulse;
            Vec3 end = source.add(0.0D, -fall, 0.0D);
            VideoPixels.beam(glow, pose, source, end, 0.05D, tones, open * 0.70F);
            VideoPixels.glow(glow, pose, end.x, end.y, end.z, 0.030F, tones,
                    Math.round(220.0F * open));
        }

        // A faint halo at 80% of the radius.
        VideoPixels.halo(glow, pose, center, radius * 0.8D, tones.bright(),
                Math.round(60.0F * open));
        poseStack.popPose();
        buffers.submit(queue);
    }

    @Override
    public VideoRiftRenderState createRenderState() {
        return new VideoRiftRenderState();
    }

    @Override
    public void extractRenderState(VideoRiftEntity entity, VideoRiftRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.variant = entity.variant();
        state.remainingTicks = entity.remainingTicks();
        state.radius = entity.radius();
        state.karmaIntensity = entity.karmaIntensity();
        // Multiplication wraps on overflow; the seed depends only on the entity id, so the pattern
        // is fixed for each entity.
        state.visualSeed = entity.getId() * 73428767;
        state.lightCoords = FULL_BRIGHT;
    }

    /**
     * Emits the quad twice: first wound one way with an upward normal, then in reverse order with
     * a downward normal, so it shows from above and below. UVs span the whole texture.
     */
    private static void horizontalTexturedQuad(VertexConsumer consumer, PoseStack.Pose pose, float half, int red,
            int green, int blue, int alpha) {
        vertex(consumer, pose, -half, 0.0F, -half, 0.0F, 0.0F, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, -half, 0.0F, half, 0.0F, 1.0F, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, half, 0.0F, half, 1.0F, 1.0F, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, half, 0.0F, -half, 1.0F, 0.0F, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, half, 0.0F, -half, 1.0F, 0.0F, red, green, blue, alpha, -1.0F);
        vertex(consumer, pose, half, 0.0F, half, 1.0F, 1.0F, red, green, blue, alpha, -1.0F);
        vertex(consumer, pose, -half, 0.0F, half, 0.0F, 1.0F, red, green, blue, alpha, -1.0F);
        vertex(consumer, pose, -half, 0.0F, -half, 0.0F, 0.0F, red, green, blue, alpha, -1.0F);
    }

    /**
     * Builds a rectangle centred on (x, z) with edges along the radial direction and its 90°
     * rotation. It is one-sided with an upward normal and samples one small fixed patch of the
     * texture.
     */
    private static void rimPixel(VertexConsumer consumer, PoseStack.Pose pose, float x, float z, float angle,
            float tangent, float radial, int red, int green, int blue, int alpha) {
        float radialX = Mth.cos(angle);
        float radialZ = Mth.sin(angle);
        float tangentX = -radialZ;
        float tangentZ = radialX;
        float tx = tangentX * tangent;
        float tz = tangentZ * tangent;
        float rx = radialX * radial;
        float rz = radialZ * radial;
        float u0 = 0.5028125F;
        float u1 = 0.5128125F;
        float v0 = 0.1278125F;
        float v1 = 0.1378125F;
        vertex(consumer, pose, x - tx - rx, 0.0F, z - tz - rz, u0, v0, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, x - tx + rx, 0.0F, z - tz + rz, u0, v1, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, x + tx + rx, 0.0F, z + tz + rz, u1, v1, red, green, blue, alpha, 1.0F);
        vertex(consumer, pose, x + tx - rx, 0.0F, z + tz - rz, u1, v0, red, green, blue, alpha, 1.0F);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, float u,
            float v, int red, int green, int blue, int alpha, float normalY) {
        // Every vertex is full-bright with no overlay; only the Y normal is given, and it is
        // transformed by the pose.
        consumer.addVertex(pose, x, y, z).setColor(red, green, blue, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(pose, 0.0F, normalY, 0.0F);
    }

    /**
     * Smoothstep: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Blends each channel separately after clamping the amount; alpha is dropped. White to
     * 0xC2123F at 0.5 gives red 224.5 → 225, green 136.5 → 137 and blue 159, which is 0xE1899F.
     */
    private static int lerpRgb(int start, int end, float amount) {
        float blend = Mth.clamp(amount, 0.0F, 1.0F);
        int red = Math.round(red(start) + (red(end) - red(start)) * blend);
        int green = Math.round(green(start) + (green(end) - green(start)) * blend);
        int blue = Math.round(blue(start) + (blue(end) - blue(start)) * blend);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * The channel helpers read 8 bits each and ignore anything above bit 23.
     */
    private static int red(int rgb) {
        return (rgb >> 16) & 255;
    }

    private static int green(int rgb) {
        return (rgb >> 8) & 255;
    }

    private static int blue(int rgb) {
        return rgb & 255;
    }

    /**
     * Integer hash with wrapping multiplies and xor-shifts. Clearing the sign bit and dividing
     * gives a value in 0–1 that is always the same for the same seed and index.
     */
    private static float noise(int seed, int index) {
        int value = seed * 73428767 ^ index * 912931 ^ 0x2C1B3C6D;
        value ^= value >>> 13;
        value *= 1274126177;
        value ^= value >>> 16;
        return (value & Integer.MAX_VALUE) / (float) Integer.MAX_VALUE;
    }
}
