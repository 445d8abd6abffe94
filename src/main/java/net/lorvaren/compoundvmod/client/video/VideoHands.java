package net.lorvaren.compoundvmod.client.video;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.client.ConduitAimClientState;
import net.lorvaren.compoundvmod.client.ConduitClientState;
import net.lorvaren.compoundvmod.client.ConduitVideoClientState;
import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.client.PowerVfxLightPass;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.client.beam.BeamAnchors;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The video-mode hand effect: while a video-mode player holds the hand pose, a karma-toned
 * glow pulses over the palm with a few orbiting motes, and drifting pixels are emitted into
 * the shared {@link VideoPixelField}.
 *
 * <p>Everything is client-local: it reads the local player's and remote players' synced video /
 * hand-pose flags. The local player's effect is hidden in first person.</p>
 */
public final class VideoHands {
    /**
     * Plain white texture; colour comes entirely from the vertex tint.
     */
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");

    private VideoHands() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(VideoHands::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            Minecraft minecraft = Minecraft.getInstance();
            // The uranium field can suppress all power rendering; both this pass and tick() honour
            // it so glow and motes vanish together.
            if (minecraft.level == null || minecraft.player == null
                    || UraniumFieldClientState.suppressesPowerRendering()) {
                return;
            }
            float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            // Created lazily so that frames with no raised hand allocate no buffer and leave the
            // camera untouched.
            DeferredRenderBuffer buffers = null;
            for (Player player : minecraft.level.players()) {
                if (!raised(minecraft, player)) {
                    continue;
                }
                if (player == minecraft.player && minecraft.options.getCameraType().isFirstPerson()) {
                    continue; // No palm glow for the local player in first person.
                }
                if (buffers == null) {
                    buffers = new DeferredRenderBuffer("video_hands");
                    // The camera view is set once per frame, before the first draw that depends on
                    // it.
                    VideoPixels.view(minecraft.gameRenderer.mainCamera());
                }
                net.minecraft.world.phys.Vec3 palm = BeamAnchors.hand(player, 0, partial);
                // Uses the light pass sampled at the palm position; the salt is the entity id, so
                // each player's pulse and mote layout are offset.
                draw(buffers.getBuffer(PowerVfxLightPass.light(palm), WHITE, 232), context.poseStack().last(), palm,
                        tones(minecraft, player), player.tickCount + partial, player.getId());
            }
            if (buffers != null) {
                buffers.submit(context.submitNodeCollector());
            }
        });
    }

    /**
     * A nearby, visible player in video mode shows the hand effect while the hand pose is active
     * or, for the local player, while a torrent is active.
     */
    private static boolean raised(Minecraft minecraft, Player player) {
        // A 64-block range keeps distant players from spending draw or emit work.
        if (!player.isAlive() || player.isInvisible() || player.distanceToSqr(minecraft.player) > 64.0 * 64.0) {
            return false;
        }
        boolean self = player == minecraft.player;
        // The local player also needs the CONDUIT effect; remote players rely only on the synced
        // flag.
        boolean video = self
                ? ConduitVideoClientState.videoMode() && player.hasEffect(ModEffects.CONDUIT)
                : ConduitVideoClientState.remoteVideoMode(player.getId());
        // The torrent only counts for the local player; remote torrents are not considered here.
        return video && (ConduitAimClientState.handPoseActive(player.getUUID(), self)
                || (self && ConduitVideoClientState.torrentActive()));
    }

    private static VideoTones tones(Minecraft minecraft, Player player) {
        int karma = player == minecraft.player
                ? ConduitClientState.karma()
                : ConduitVideoClientState.remoteKarmaValue(player.getId());
        return VideoTones.of(karma, KarmaRank.of(karma));
    }

    /** One luminous palm-light and a few drifting motes, as layered glow pixels. */
    private static void draw(VertexConsumer light, PoseStack.Pose pose, net.minecraft.world.phys.Vec3 palm,
                             VideoTones tones, float time, int salt) {
        // Breathing scale between 0.7 and 1.0 of the base size.
        float breathe = 0.85F + 0.15F * (float) Math.sin(time * 0.6F + salt);
        VideoPixels.halo(light, pose, palm, 0.28 * breathe, tones.glow(), 110);
        VideoPixels.glow(light, pose, palm.x, palm.y, palm.z, 0.045F * breathe, tones, 240);
        for (int i = 0; i < 6; i++) {
            // Motes move in discrete hops every 2 time units rather than orbiting smoothly; the
            // height jitter is reseeded on each hop.
            float hops = (float) Math.floor(time / 2.0F);
            // 1.0472 ≈ 60°, so the six motes start evenly spaced around the palm.
            double angle = i * 1.0472 + hops * (0.55 + 0.2 * VideoPixels.hash(salt + i * 31));
            double radius = 0.12 + 0.06 * VideoPixels.hash(salt + i * 17);
            double up = (VideoPixels.hash(salt + i * 7 + (int) hops) - 0.5) * 0.12;
            VideoPixels.glow(light, pose, palm.x + Math.cos(angle) * radius, palm.y + up,
                    palm.z + Math.sin(angle) * radius, 0.012F, tones, 190);
        }
    }

    /** Slowly drift a few motes out of the palms — cheap particles on the shared pixel field. */
    private static void tick(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null || minecraft.isPaused()
                || UraniumFieldClientState.suppressesPowerRendering()) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (Player player : minecraft.level.players()) {
            if (!raised(minecraft, player)) {
                continue;
            }
            if (player == minecraft.player && minecraft.options.getCameraType().isFirstPerson()) {
                continue; // Kept in sync with draw(): no motes first person.
            }
            // Partial 1.0 takes the hand position at the end of the tick, matching the tick-rate
            // emission.
            net.minecraft.world.phys.Vec3 palm = BeamAnchors.hand(player, 0, 1.0F);
            VideoTones tones = tones(minecraft, player);
            // Three pixels per raised player per tick, with a half split between small light
            // pixels and larger block pixels in the mid or deep tone.
            for (int i = 0; i < 3; i++) {
                boolean bright = random.nextFloat() < 0.5F;
                VideoPixelField.emit(
                        palm.x + (random.nextDouble() - 0.5) * 0.2,
                        palm.y + (random.nextDouble() - 0.5) * 0.2,
                        palm.z + (random.nextDouble() - 0.5) * 0.2,
                        (random.nextDouble() - 0.5) * 0.03, 0.01 + random.nextDouble() * 0.02,
                        (random.nextDouble() - 0.5) * 0.03,
                        bright ? 0.012F + 0.012F * random.nextFloat() : 0.025F + 0.03F * random.nextFloat(),
                        8 + random.nextInt(10),
                        bright ? tones.glow() : (random.nextBoolean() ? tones.mid() : tones.deep()),
                        bright ? VideoPixelField.LIGHT : VideoPixelField.BLOCK, 0.9F);
            }
        }
    }
}
