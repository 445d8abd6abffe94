package net.lorvaren.compoundvmod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.client.PowerVfxLightPass;
import net.lorvaren.compoundvmod.client.PowerVfxRenderMode;
import net.lorvaren.compoundvmod.client.PowerVfxRenderTypes;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.client.video.VideoPixels;
import net.lorvaren.compoundvmod.client.video.VideoSummonForms;
import net.lorvaren.compoundvmod.client.video.VideoTones;
import net.lorvaren.compoundvmod.entity.VideoSummonEntity;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The video summon as the world sees it.
 *
 * <p>Its body is a {@link VideoAngelModel} or {@link VideoDemonModel},
 * posed by {@link VideoSummonPoses}, drawn with a dissolving skin and an
 * additive glow layer. Its form is painted by {@link VideoSummonForms}
 * from the rig those poses produce.</p>
 *
 * <p>Nothing is drawn while
 * {@link UraniumFieldClientState#suppressesPowerRendering()} holds.</p>
 */
public final class VideoSummonRenderer extends EntityRenderer<VideoSummonEntity, VideoSummonRenderState> {

    public static final ModelLayerLocation ANGEL_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("compoundvmod", "video_angel"), "main");
    public static final ModelLayerLocation DEMON_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("compoundvmod", "video_demon"), "main");

    private static final Identifier ANGEL_SKIN = texture("video_angel");
    private static final Identifier ANGEL_GLOW = texture("video_angel_glow");
    private static final Identifier ANGEL_MASK = texture("video_angel_dissolve");
    private static final Identifier DEMON_SKIN = texture("video_demon");
    private static final Identifier DEMON_GLOW = texture("video_demon_glow");
    private static final Identifier DEMON_MASK = texture("video_demon_dissolve");
    /** Plain white texture for the form's canvas; colour comes from the vertices. */
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    /** Packed light for full block and sky brightness. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /** Model scales for the two variants. */
    public static final float ANGEL_SCALE = 0.9F;
    public static final float DEMON_SCALE = 0.95F;
    /** How long a strike flash lasts, in ticks. */
    private static final float STRIKE_TICKS = 10.0F;

    private static final Map<Integer, Long> STRIKES = new HashMap<>();

    private final VideoAngelModel angel;
    private final VideoDemonModel demon;

    public VideoSummonRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow is drawn under the summon.
        this.shadowRadius = 0.0F;
        this.angel = new VideoAngelModel(context.bakeLayer(ANGEL_LAYER));
        this.demon = new VideoDemonModel(context.bakeLayer(DEMON_LAYER));
    }

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("compoundvmod", "textures/entity/" + name + ".png");
    }

    /**
     * Starts the strike flash for an entity at the current game time. The
     * table is cleared once it holds more than 64 entries.
     */
    public static void strike(int entityId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // The whole table is dropped rather than single entries, so flashes still running on other
        // entities can be cut short.
        if (STRIKES.size() > 64) {
            STRIKES.clear();
        }
        // A repeat strike on the same id overwrites the old time and restarts the flash.
        STRIKES.put(entityId, minecraft.level.getGameTime());
    }

    @Override
    protected int getBlockLightLevel(VideoSummonEntity entity, BlockPos pos) {
        // Block light is always full, so the summon glows the same in darkness.
        return 15;
    }

    @Override
    public VideoSummonRenderState createRenderState() {
        return new VideoSummonRenderState();
    }

    @Override
    public void extractRenderState(VideoSummonEntity entity, VideoSummonRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.variant = entity.variant();
        state.remainingTicks = entity.remainingTicks();
        state.flockIndex = entity.flockIndex();
        state.karma = entity.karma();
        state.karmaIntensity = entity.karmaIntensity();
        state.yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Head yaw is kept relative to the body.
        state.headYaw = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - state.yaw);
        state.headPitch = entity.getXRot(partialTick);
        // Multiplying by a large odd constant spreads neighbouring entity ids far apart; int
        // overflow just wraps, which is acceptable for a seed.
        state.seed = entity.getId() * 73_428_767;

        // movement since the last tick, split along and across the facing
        double dx = entity.getX() - entity.xo;
        double dy = entity.getY() - entity.yo;
        double dz = entity.getZ() - entity.zo;
        double yawRad = Math.toRadians(state.yaw);
        // Unit vector of the facing in the XZ plane, with yaw 0 pointing along +Z.
        double fx = -Math.sin(yawRad);
        double fz = Math.cos(yawRad);
        state.forward = (float) (dx * fx + dz * fz);
        // The perpendicular axis is (-fz, fx), so positive sideways is movement to the facing's
        // left in world axes.
        state.sideways = (float) (dx * (-fz) + dz * fx);
        state.climb = (float) dy;

        // the strike flash fades out over STRIKE_TICKS; expired entries are
        // dropped from the table
        Long struckAt = STRIKES.get(entity.getId());
        // With no recorded strike the age is Float.MAX_VALUE, so the check below always yields
        // zero flash. Example: struck 4 ticks ago at partialTick 0.5 gives age 4.5 and strike
        // 0.55.
        float age = struckAt == null
                ? Float.MAX_VALUE
                : entity.level().getGameTime() - struckAt + partialTick;
        state.strike = age < STRIKE_TICKS ? 1.0F - age / STRIKE_TICKS : 0.0F;
        // Only entries whose flash has fully run out are removed; an entity that never renders
        // again keeps its entry until strike() clears the whole table.
        if (struckAt != null && age >= STRIKE_TICKS) {
            STRIKES.remove(entity.getId());
        }

        // fades in over the first 12 ticks and out over the last 10
        float appear = Math.min(1.0F, state.ageInTicks / 12.0F);
        // Adding partialTick keeps the fade smooth between ticks. Example: 5 remaining ticks at
        // partialTick 0.5 gives settle 0.55.
        float settle = Math.min(1.0F, (state.remainingTicks + partialTick) / 10.0F);
        // The lower of the two fades wins, so a summon that is both new and about to expire uses
        // the dimmer one.
        state.visibility = Math.min(appear, settle);

        // Light is forced to full brightness for both block and sky, whatever the surroundings.
        state.lightCoords = FULL_BRIGHT;
    }

    @Override
    public void submit(VideoSummonRenderState state, PoseStack pose, SubmitNodeCollector collector,
            CameraRenderState camera) {
        // Zero visibility means fully dissolved, and power rendering can also be suppressed
        // globally; in either case nothing is submitted.
        if (state.visibility <= 0.0F || UraniumFieldClientState.suppressesPowerRendering()) {
            return;
        }
        // Variant 1 is the demon; every other value draws the angel.
        boolean otherside = state.variant == 1;
        // tones follow karma
        VideoTones tones = VideoTones.of(state.karma, KarmaRank.of(state.karma));

        // the body first, posed and scaled per variant; the form below is
        // placed from the rig taken in this placement
        pose.pushPose();
        // The rigs below are read while this pose is still pushed, so they must be taken before
        // popPose.
        VideoSummonPoses.body(pose, state.yaw, otherside ? DEMON_SCALE : ANGEL_SCALE);
        Vec3 origin = new Vec3(camera.pos.x, camera.pos.y, camera.pos.z);

        // the alpha channel carries the dissolve progress
        int bodyArgb = Math.round(Mth.clamp(state.visibility, 0.0F, 1.0F) * 255.0F) << 24 | 0x00FF_FFFF;
        // Squaring makes the glow boost drop off quickly as the flash fades.
        float striking = state.strike * state.strike;
        // A full flash raises the glow factor from 0.85 to 1.2 before it is capped at 1.
        int glow = glowColor(Math.min(1.0F, state.visibility
                * (0.85F + 0.35F * striking)));

        VideoSummonForms.Rig armature;
        if (otherside) {
            demon.setupAnim(state);
            collector.submitModel(demon, state, pose,
                    RenderTypes.entityCutoutDissolve(DEMON_SKIN, DEMON_MASK),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, bodyArgb, null);
            collector.submitModel(demon, state, pose,
                    PowerVfxRenderTypes.forMode(PowerVfxRenderMode.ADDITIVE_TRANSLUCENT, DEMON_GLOW),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, glow, null);
            armature = VideoSummonPoses.demonRig(pose, demon, origin, DEMON_SCALE);
        } else {
            angel.setupAnim(state);
            collector.submitModel(angel, state, pose,
                    RenderTypes.entityCutoutDissolve(ANGEL_SKIN, ANGEL_MASK),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, bodyArgb, null);
            collector.submitModel(angel, state, pose,
                    PowerVfxRenderTypes.forMode(PowerVfxRenderMode.ADDITIVE_TRANSLUCENT, ANGEL_GLOW),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, glow, null);
            armature = VideoSummonPoses.angelRig(pose, angel, origin, ANGEL_SCALE);
        }
        pose.popPose();

        // the pixels are laid out for the main camera
        VideoPixels.view(Minecraft.getInstance().gameRenderer.mainCamera());

        pose.pushPose();
        // This moves the frame from the entity origin back to the camera origin; the form is drawn
        // with camera-relative coordinates, as the comment below states.
        pose.translate(camera.pos.x - state.x,
                camera.pos.y - state.y,
                camera.pos.z - state.z);

        // the form is drawn camera relative into a blended pass and a light
        // pass, both centred on the middle of the body
        Vec3 centre = new Vec3(state.x, state.y + state.boundingBoxHeight * 0.5, state.z);
        // A fresh buffer is made on each frame and handed to the collector only after both forms
        // have been written.
        DeferredRenderBuffer deferredBuffers = new DeferredRenderBuffer("video_summon");
        VideoPixels.Canvas lines = new VideoPixels.Canvas(
                deferredBuffers.getBuffer(PowerVfxLightPass.blended(centre), WHITE, 206),
                deferredBuffers.getBuffer(PowerVfxLightPass.light(centre), WHITE, 234),
                pose.last());
        if (otherside) {
            VideoSummonForms.demon(lines, tones, armature, state.ageInTicks,
                    state.strike, state.visibility, state.seed);
        } else {
            // the angel's sigil fades out between ticks 6 and 24
            float sigil = 1.0F - Mth.clamp((state.ageInTicks - 6.0F) / 18.0F, 0.0F, 1.0F);
            VideoSummonForms.angel(lines, tones, armature, state.ageInTicks,
                    state.strike, state.visibility, state.seed, sigil);
        }
        pose.popPose();

        deferredBuffers.submit(collector);
        // Runs after the early return, so while the summon is invisible or suppressed the base
        // renderer draws nothing either.
        super.submit(state, pose, collector, camera);
    }

    private static int glowColor(float brightness) {
        // Clamping first keeps the alpha in 0..255, the same packing as the body colour.
        int alpha = Math.round(Mth.clamp(brightness, 0.0F, 1.0F) * 255.0F);
        return alpha << 24 | 0x00FF_FFFF;
    }

}
