/*
 * Draws each video blade projectile as a tapered glowing sword with a trailing wake, a crossguard,
 * a tip glow, a halo and a few motes, plus four swept-back barbs for variant 1. extractRenderState
 * copies the variant, blade index, karma intensity and velocity into the render state, and submit
 * builds all geometry from that state alone, aimed along the velocity. A client-tick listener,
 * added on the first constructor call, emits wake sparks for nearby blades. Sparks and body share
 * the tones helper, so both follow the same karma ramp, and both are skipped while power rendering
 * is suppressed.
 */
package net.lorvaren.compoundvmod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.client.PowerVfxLightPass;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.client.video.VideoEventPixels;
import net.lorvaren.compoundvmod.client.video.VideoPixelField;
import net.lorvaren.compoundvmod.client.video.VideoPixels;
import net.lorvaren.compoundvmod.client.video.VideoTones;
import net.lorvaren.compoundvmod.entity.VideoBladeProjectileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a fired video blade as a pixel sword with a wake trailing behind its flight
 * path; the shadow variant grows barbs along its edge. The tone follows the blade's karma
 * intensity, eased in over its first ticks. Blades also shed sparks along their wake
 * every client tick.
 */
public final class VideoBladeRenderer
        extends EntityRenderer<VideoBladeProjectileEntity, VideoBladeRenderState> {

    /**
     * Single texture bound for both deferred buffers in submit; each draw call supplies its own
     * tone.
     */
    private static final Identifier WHITE =
            Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    /**
     * Stored as every render state's light coordinates in extractRenderState, so the blade's
     * lighting ignores the light level where it flies.
     */
    private static final int FULL_BRIGHT = 15728880;
    /**
     * World up, crossed with the flight direction in submit to get the sideways axis for the
     * crossguard, barbs and mote scatter.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Static, so the spark listener is tied to the class rather than to each renderer instance;
     * only read and written inside the synchronized register.
     */
    private static boolean registered;

    public VideoBladeRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Zero radius and strength turn off the ground shadow under the projectile.
        shadowRadius = 0.0F;
        shadowStrength = 0.0F;
        // Every construction calls this, but after the first call the flag makes it return at
        // once.
        register();
    }

    private static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // No sparks without a level and player, while paused, or while power rendering is
            // suppressed, which matches the early return in submit.
            if (client.level == null || client.player == null || client.isPaused()
                    || UraniumFieldClientState.suppressesPowerRendering()) {
                return;
            }
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            // Blades more than 64 blocks from the player (squared distance above 4096) are
            // skipped, so sparks only come from blades near the viewer.
            for (Entity entity : client.level.entitiesForRendering()) {
                if (!(entity instanceof VideoBladeProjectileEntity blade)
                        || blade.distanceToSqr(client.player) > 64.0 * 64.0) {
                    continue;
                }
                Vec3 motion = blade.getDeltaMovement();
                // Uses the integer tickCount for the karma ramp, while submit uses ageInTicks, so
                // sparks and body reach full tint on the same six-tick schedule.
                VideoTones tones = tones(blade.variant(), blade.karmaIntensity(), blade.tickCount);
                // Two sparks scattered along the wake, all lagging the blade, so the motion
                // streaks.
                for (int i = 0; i < 2; i++) {
                    // Backs off from the current position by a random fraction of one tick's
                    // motion, so each spark lies on the segment the blade just covered; a blade at
                    // rest puts both sparks on itself.
                    Vec3 at = blade.position().subtract(motion.scale(rng.nextDouble()));
                    // Half the sparks are lit: smaller (0.012 to 0.022), glow tone, flag 1; the
                    // rest are larger (0.025 to 0.055) in mid or deep tone with flag 0. The
                    // integer argument runs from 8 to 15 and each velocity component stays within
                    // ±0.01.
                    boolean lit = rng.nextFloat() < 0.5F;
                    VideoPixelField.emit(at.x, at.y, at.z,
                            (rng.nextDouble() - 0.5) * 0.02, (rng.nextDouble() - 0.5) * 0.02,
                            (rng.nextDouble() - 0.5) * 0.02,
                            lit ? 0.012F + 0.010F * rng.nextFloat()
                                    : 0.025F + 0.03F * rng.nextFloat(), 8 + rng.nextInt(8),
                            lit ? tones.glow() : (rng.nextBoolean() ? tones.mid() : tones.deep()),
                            lit ? 1 : 0, 0.85F);
                }
            }
        });
    }

    @Override
    protected int getBlockLightLevel(VideoBladeProjectileEntity entity, BlockPos pos) {
        // Full block light for the projectile wherever it is.
        return 15;
    }

    @Override
    public VideoBladeRenderState createRenderState() {
        return new VideoBladeRenderState();
    }

    @Override
    public void extractRenderState(VideoBladeProjectileEntity entity, VideoBladeRenderState state,
            float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.variant = entity.variant();
        state.bladeIndex = entity.bladeIndex();
        state.karmaIntensity = entity.karmaIntensity();
        // Raw per-tick velocity; submit derives heading and sideways axis from it.
        state.movement = entity.getDeltaMovement();
        state.lightCoords = FULL_BRIGHT;
    }

    @Override
    public void submit(VideoBladeRenderState state, PoseStack poseStack,
            SubmitNodeCollector collector, CameraRenderState camera) {
        // Returns before touching the pose stack or buffers, so super.submit is skipped as well
        // while suppressed.
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            return;
        }
        // Squared length below 1e-5 counts as stationary; normalising so short a vector is
        // unstable, so +Z is used instead.
        Vec3 along = state.movement.lengthSqr() < 1.0E-5 ? new Vec3(0.0, 0.0, 1.0)
                : state.movement.normalize();
        // Example: along (0,0,1) crossed with up (0,1,0) gives (-1,0,0). Flying straight up or
        // down makes the product near zero, hence the +X fallback next.
        Vec3 across = along.cross(UP);
        across = across.lengthSqr() < 1.0E-5 ? new Vec3(1.0, 0.0, 0.0) : across.normalize();
        boolean corrupt = state.variant == 1;
        VideoTones tones = tones(state.variant, state.karmaIntensity, state.ageInTicks);

        Vec3 centre = new Vec3(state.x, state.y, state.z);
        // Guard sits 0.42 behind the centre and tip 0.50 ahead, so the blade spans 0.92 along its
        // heading.
        Vec3 guard = centre.subtract(along.scale(0.42));
        Vec3 tip = centre.add(along.scale(0.50));
        // The flicker is per BLADE (bladeIndex), so a volley shimmers desynchronised.
        float shimmer = 0.85F + 0.15F * Mth.sin(state.ageInTicks * 0.72F + state.bladeIndex);

        VideoPixels.view(Minecraft.getInstance().gameRenderer.mainCamera());
        poseStack.pushPose();
        // Shifts by camera minus entity position, so the world-space points built above are drawn
        // at their world location rather than offset from the entity.
        poseStack.translate(camera.pos.x - state.x, camera.pos.y - state.y, camera.pos.z - state.z);
        // Geometry collects into a blended and a light layer, both keyed to the blade centre, and
        // reaches the collector only after popPose.
        DeferredRenderBuffer buffers = new DeferredRenderBuffer("video_blade");
        VideoPixels.Canvas canvas = new VideoPixels.Canvas(
                buffers.getBuffer(PowerVfxLightPass.blended(centre), WHITE, 206),
                buffers.getBuffer(PowerVfxLightPass.light(centre), WHITE, 234),
                poseStack.last());

        // Wake: a long thin ribbon trailing the flight path.
        VideoPixels.taper(canvas.light(), canvas.pose(), centre.subtract(along.scale(1.6)), guard,
                0.0, 0.030, tones.bright(), tones.glow(), tones.core(), 0.55F);
        // Body: a tapered glowing blade.
        VideoPixels.taper(canvas.light(), canvas.pose(), guard, tip,
                0.075 * shimmer, 0.004, tones.bright(), tones.glow(), tones.core(), 1.0F);
        // Crossguard at the hilt.
        VideoPixels.line(canvas.light(), canvas.pose(),
                guard.subtract(across.scale(0.13)), guard.add(across.scale(0.13)), 0.022,
                tones.glow(), 230);
        // Only variant 1 grows barbs; tones likewise maps every other variant to 0.
        if (corrupt) {
            // The shadow variant grows swept-back barbs along its edge.
            for (int b = 0; b < 2; b++) {
                // b = 0 and 1 root the barbs 30% and 60% of the way from guard to tip; each root
                // grows one barb per side, ending 0.10 sideways and 0.12 back.
                Vec3 base = guard.lerp(tip, 0.30 + b * 0.30);
                for (int side = -1; side <= 1; side += 2) {
                    VideoPixels.taper(canvas.light(), canvas.pose(), base,
                            base.add(across.scale(side * 0.10)).subtract(along.scale(0.12)),
                            0.025, 0.002, tones.bright(), tones.glow(), tones.core(), 0.9F);
                }
            }
        }
        // Tinted tip core.
        VideoPixels.glow(canvas.light(), canvas.pose(), tip.x, tip.y, tip.z,
                0.020F, tones, 240);
        // Halo alpha follows the shimmer, which runs 0.70 to 1.00: 70 × shimmer truncates to 49 to
        // 70. The same shimmer sets the body's base width of 0.0525 to 0.075.
        VideoPixels.halo(canvas.light(), canvas.pose(), centre, 0.45, tones.bright(),
                (int) (70.0F * shimmer));
        // Edge dust: a few motes scattered along the blade's length, re-rolled every two ticks.
        int dust = Mth.floor(state.ageInTicks / 2.0F);
        for (int i = 0; i < 3; i++) {
            // Mixing in bladeIndex scatters blades in a volley differently; the 0.7 factor keeps
            // motes within the first 70% from guard toward tip.
            float along01 = VideoPixels.hash(state.bladeIndex * 97 + dust * 13 + i);
            // The sideways hash omits bladeIndex, so every blade shares the same lateral offsets,
            // within ±0.06, for a given two-tick slot.
            Vec3 mote = guard.lerp(tip, along01 * 0.7)
                    .add(across.scale((VideoPixels.hash(dust * 7 + i) - 0.5) * 0.12));
            VideoPixels.pixel(canvas.blocks(), canvas.pose(), mote.x, mote.y, mote.z,
                    0.025F, i == 0 ? tones.mid() : tones.deep(), 200);
        }
        poseStack.popPose();
        buffers.submit(collector);
        super.submit(state, poseStack, collector, camera);
    }

    /** Karma tints the blade in gradually, smoothstepped over its first six ticks. */
    private static VideoTones tones(int variant, int karmaIntensity, float ageInTicks) {
        // Example: at age 3 the ramp is 0.5 and smoothstep gives 0.25 × 2 = 0.5, so intensity 10
        // rounds to 5; from age 6 on the full intensity is used.
        float ramp = Mth.clamp(ageInTicks / 6.0F, 0.0F, 1.0F);
        // Any variant other than 1 is passed as 0.
        return VideoEventPixels.tones(
                variant == 1 ? 1 : 0,
                Math.round(karmaIntensity * ramp * ramp * (3.0F - 2.0F * ramp)));
    }
}
