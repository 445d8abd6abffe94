/*
 * Receives conduit video effect packets on the client, filters them and either hands them to
 * dedicated effect subsystems or queues them as timed events that are drawn every frame. register
 * installs the packet receiver, a disconnect hook and a level render callback. The receiver runs
 * accept on the client executor, which triggers client state and stores a VideoEvent holding its
 * arrival game tick and an optional ground anchor. Each render pass ages the queued events and
 * drops expired ones. It skips distant events and routes the rest through render into one deferred
 * buffer, which is submitted once. clear resets the queue together with the drain, torrent and
 * surge subsystems.
 */
package net.lorvaren.compoundvmod.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.client.render.VideoSummonRenderer;
import net.lorvaren.compoundvmod.client.video.VideoDrain;
import net.lorvaren.compoundvmod.client.video.VideoEffects;
import net.lorvaren.compoundvmod.client.video.VideoEventPixels;
import net.lorvaren.compoundvmod.client.video.VideoHands;
import net.lorvaren.compoundvmod.client.video.VideoPixelField;
import net.lorvaren.compoundvmod.client.video.VideoPixels;
import net.lorvaren.compoundvmod.client.video.VideoTones;
import net.lorvaren.compoundvmod.client.video.VideoTorrent;
import net.lorvaren.compoundvmod.network.ConduitVideoVfxPayload;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ConduitVideoVfxRenderer {
    /**
     * Single texture bound to both buffers that each event draws into.
     */
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    /**
     * Cap on queued events; accept trims the oldest entries beyond it, so a 97th event removes
     * index 0.
     */
    private static final int MAX_EVENTS = 96;
    /**
     * Squared 96-block radius, so checks compare against distanceToSqr without a square root.
     */
    private static final double MAX_DISTANCE_SQR = 96.0D * 96.0D;

    /**
     * Events kept in arrival order, oldest first, which the trim in accept relies on.
     */
    private static final List<VideoEvent> EVENTS = new ArrayList<>();
    /**
     * Set on the first register call so later calls add no duplicate receivers or callbacks.
     */
    private static boolean registered;

    private ConduitVideoVfxRenderer() {
    }

    /**
     * The sub-renderers register before the packet receiver and the render callback.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ConduitVideoSurgeRenderer.register();
        VideoPixelField.register();
        VideoHands.register();
        VideoDrain.register();
        VideoTorrent.register();
        // accept is deferred to the client executor, so it reads the level and player there rather
        // than on the networking thread.
        ClientPlayNetworking.registerGlobalReceiver(ConduitVideoVfxPayload.TYPE, (payload, context) ->
                context.client().execute(() -> accept(payload)));
        // Leaving the server drops all queued and transient effects.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            Minecraft client = Minecraft.getInstance();
            // With no level or player, or while power rendering is suppressed, the queue is wiped
            // rather than paused, so these events never resume.
            if (client.level == null || client.player == null
                    || UraniumFieldClientState.suppressesPowerRendering()) {
                clear();
                return;
            }
            if (EVENTS.isEmpty()) {
                return;
            }
            long now = client.level.getGameTime();
            // The partial tick makes age fractional, so effects animate between game ticks.
            float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            Camera camera = client.gameRenderer.mainCamera();
            // The camera is handed to VideoPixels before any event draws.
            VideoPixels.view(camera);
            // One buffer set per frame collects every event and is submitted only if something
            // drew.
            DeferredRenderBuffer buffers = new DeferredRenderBuffer("conduit_video_vfx");
            boolean rendered = false;
            for (var iterator = EVENTS.iterator(); iterator.hasNext(); ) {
                VideoEvent event = iterator.next();
                ConduitVideoVfxPayload payload = event.payload();
                // Example: an event created at tick 100, drawn at tick 105 with partial tick 0.5,
                // has age 5.5.
                float age = now - event.createdTick() + partialTick;
                int ttl = eventTtl(payload);
                // Expired events are removed. An age below -1 means the stored tick is ahead of
                // the level's game time, and those events are dropped too.
                if (age > ttl || age < -1.0F) {
                    iterator.remove();
                    continue;
                }
                // Out-of-range events stay queued until they expire, so they reappear if the
                // camera moves closer in time.
                if (!nearCamera(camera.position(), payload)) {
                    continue;
                }
                // The midpoint of the effect's endpoints selects the light pass for both buffers.
                Vec3 middle = payload.start().add(payload.end()).scale(0.5D);
                VideoPixels.Canvas canvas = new VideoPixels.Canvas(
                        buffers.getBuffer(PowerVfxLightPass.blended(middle), WHITE, 204),
                        buffers.getBuffer(PowerVfxLightPass.light(middle), WHITE, 233),
                        context.poseStack().last());
                // progress is age over ttl clamped to 0..1; for example, age 5.5 with ttl 14 gives
                // about 0.39.
                render(canvas, client, event, clamp(age / ttl), age, partialTick);
                rendered = true;
            }
            if (rendered) {
                buffers.submit(context.submitNodeCollector());
            }
        });
    }

    /**
     * Called on disconnect and whenever the render callback finds no level, no player, or
     * suppression active.
     */
    public static void clear() {
        ConduitVideoSurgeRenderer.clear();
        EVENTS.clear();
        VideoDrain.clear();
        VideoTorrent.clear();
        ConduitVideoClientState.clearTransientVfxPresentation();
    }

    /**
     * Only kind 24 events of that actor are removed, and its VideoDrain is discarded; other kinds
     * for the actor stay queued.
     */
    static void discardScreenDrainForActor(int actorId) {
        EVENTS.removeIf(event -> event.payload().kind() == 24
                && event.payload().actorId() == actorId);
        VideoDrain.discard(actorId);
    }

    /**
     * Kinds 0, 24 and 2 return early and are never queued. Every other kind, including those with
     * side effects in the switch, falls through to queuing.
     */
    private static void accept(ConduitVideoVfxPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null || UraniumFieldClientState.suppressesPowerRendering()) {
            return;
        }
        // A kind 24 packet about the local player is ignored unless video mode is on.
        if (payload.kind() == 24
                && payload.actorId() == client.player.getId() && !ConduitVideoClientState.videoMode()) {
            return;
        }
        // At arrival the distance check uses the player's eye position; render later rechecks
        // against the camera.
        if (!nearCamera(client.player.getEyePosition(), payload)) {
            return;
        }
        switch (payload.kind()) {
            // Drain kinds go to VideoDrain. The screen drain starts only for a kind 24 packet
            // whose actor is the local player.
            case 0, 24 -> {
                ConduitVideoClientState.triggerDrain(payload.actorId(), payload.ttlTicks());
                if (payload.kind() == 24
                        && client.player.getId() == payload.actorId()) {
                    ConduitVideoClientState.triggerScreenDrain(payload.ttlTicks(), payload.variant(),
                            payload.karmaIntensity(), payload.seed());
                }
                VideoDrain.start(payload);
                return;
            }
            case 2 -> {
                VideoTorrent.volley(payload);
                VideoEventPixels.accept(payload);
                return;
            }
            // Arrow cases without a return leave the switch and continue on to queuing.
            case 9 -> {
                if (payload.targetId() >= 0) {
                    VideoSummonRenderer.strike(payload.actorId());
                }
            }
            case 11, 19 ->
                    ConduitVideoClientState.triggerMelee(payload.actorId(), 1, false);
            case 12, 20 -> {
                boolean leftHand = talonLeftHand(payload);
                ConduitVideoClientState.triggerMelee(payload.actorId(), 2, leftHand);
                // For the local player, the swing uses the main hand when the talon side matches
                // the main arm. A right-handed player striking with the left talon gets OFF_HAND.
                if (client.player.getId() == payload.actorId()) {
                    boolean mainArmIsLeft = client.player.getMainArm() == HumanoidArm.LEFT;
                    client.player.swingingArm = leftHand == mainArmIsLeft ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                }
            }
            default -> {
            }
        }
        // Only kind 1 gets a ground anchor; the other kinds store null.
        Vec3 anchor = payload.kind() == 1 ? ground(client, payload.start()) : null;
        EVENTS.add(new VideoEvent(payload, client.level.getGameTime(), anchor));
        VideoEventPixels.accept(payload);
        // Example: with 98 events, indices 0 and 1 are removed.
        if (EVENTS.size() > MAX_EVENTS) {
            EVENTS.subList(0, EVENTS.size() - MAX_EVENTS).clear();
        }
    }

    /**
     * Casts 2.6 blocks straight down against block colliders, ignoring fluids. It returns the hit
     * point, or null when no block lies within that reach.
     */
    private static Vec3 ground(Minecraft client, Vec3 body) {
        BlockHitResult hit = client.level.clip(new ClipContext(
                body,
                body.add(0.0D, -2.6D, 0.0D),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                client.player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : null;
    }

    /**
     * Kinds without a case draw nothing here, yet the caller still marks the frame as rendered.
     */
    private static void render(VideoPixels.Canvas canvas, Minecraft client, VideoEvent event, float progress,
                               float age, float partialTick) {
        ConduitVideoVfxPayload payload = event.payload();
        VideoTones tones = tones(payload, progress);
        int seed = payload.seed();
        switch (payload.kind()) {
            case 1 -> {
                boolean grounded = event.anchor() != null;
                // Without an anchor, the takeoff is placed 0.9 blocks below the start and drawn as
                // ungrounded.
                Vec3 ground = grounded ? event.anchor() : payload.start().add(0.0D, -0.9D, 0.0D);
                VideoEffects.surgeTakeoff(canvas, tones, ground, grounded, progress, age, seed);
            }
            case 3 -> {
                Vec3 eye = actorEye(client, payload.actorId(), payload.start(), partialTick);
                // The blade count is the seed's low byte clamped to 3..7: 0x05 gives 5, 0x20 gives
                // 7 and 0 gives 3.
                int count = Math.max(3, Math.min(7, seed & 0xFF));
                VideoEffects.bladesForge(canvas, tones, eye, direction(eye, payload.end()),
                        count, progress, age, seed);
            }
            case 4, 5 -> {
                Entity actor = entity(client, payload.actorId());
                // If the actor is unknown, its feet are taken as one block below start.
                Vec3 feet = actor == null ? payload.start().add(0.0D, -1.0D, 0.0D)
                        : actor.getPosition(partialTick);
                VideoEffects.shroud(canvas, tones, feet, payload.kind() == 5,
                        progress, age, seed);
            }
            case 8 -> VideoEffects.bladeImpact(canvas, tones,
                    payload.targetId() >= 0 ? targetCenter(client, payload.targetId(), payload.end(), partialTick)
                            : payload.end(), progress, seed);
            case 9, 10 -> {
                // Variant 1 selects the non-angel form; any other value draws the angel form.
                boolean angel = payload.variant() != 1;
                // A kind 9 with a target draws a strike from the actor's eye to the target.
                // Otherwise a summon is drawn at 52% of the actor's height, or at end when the
                // actor is unknown.
                if (payload.kind() == 9 && payload.targetId() >= 0) {
                    VideoEffects.summonStrike(canvas, tones, actorEye(client, payload.actorId(), payload.start(), partialTick),
                            targetCenter(client, payload.targetId(), payload.end(), partialTick),
                            angel, progress, age, seed);
                } else {
                    Entity actor = entity(client, payload.actorId());
                    Vec3 center = actor == null ? payload.end()
                            : actor.getPosition(partialTick).add(0.0D, actor.getBbHeight() * 0.52D, 0.0D);
                    VideoEffects.summon(canvas, tones, center, payload.kind() == 10,
                            angel, progress, age, seed);
                }
            }
            case 11 -> {
                // The swing originates 0.42 blocks below the actor's eye.
                Vec3 origin = actorEye(client, payload.actorId(), payload.start(), partialTick).add(0.0D, -0.42D, 0.0D);
                Vec3 target = targetCenter(client, payload.targetId(), payload.end(), partialTick);
                VideoEffects.radiantSweep(canvas, tones, origin, direction(origin, target), progress, age, seed);
            }
            case 12 -> {
                Vec3 origin = actorEye(client, payload.actorId(), payload.start(), partialTick).add(0.0D, -0.42D, 0.0D);
                // The hand sign is -1 for the left talon; the combo step comes from the seed.
                VideoEffects.talonSlash(canvas, tones, origin,
                        targetCenter(client, payload.targetId(), payload.end(), partialTick),
                        talonLeftHand(payload) ? -1 : 1, talonCombo(payload), progress, seed);
            }
            case 13 -> VideoEffects.airwave(canvas, tones, payload.start(), progress, age, seed);
            case 14 -> VideoEffects.rescue(canvas, tones, payload.start(),
                    targetCenter(client, payload.targetId(), payload.end(), partialTick), progress, age, seed);
            case 15, 18 ->
                    VideoEffects.riftTransition(canvas, tones, payload.end(),
                            payload.kind() == 18, progress, age, seed);
            case 16 -> VideoEffects.riftPulse(canvas, tones,
                    payload.end(), progress, age, seed);
            case 17 -> VideoEffects.pixelRain(canvas, tones, payload.start(),
                    targetCenter(client, payload.targetId(), payload.end(), partialTick), progress, age, seed);
            case 19 -> VideoEffects.subdue(canvas, tones,
                    targetCenter(client, payload.targetId(), payload.end(), partialTick), progress, age, seed);
            case 20 -> {
                Vec3 origin = actorEye(client, payload.actorId(), payload.start(), partialTick).add(0.0D, -0.4D, 0.0D);
                Vec3 target = targetCenter(client, payload.targetId(), payload.end(), partialTick);
                int hand = talonLeftHand(payload) ? -1 : 1;
                // Crossing the aim with up gives a horizontal side vector. When the aim is
                // vertical the cross product is near zero, so it falls back to +X. The origin then
                // shifts 0.38 blocks toward the striking hand.
                Vec3 side = direction(origin, target).cross(new Vec3(0.0D, 1.0D, 0.0D));
                side = side.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : side.normalize();
                VideoEffects.execute(canvas, tones, origin.add(side.scale(hand * 0.38D)), target,
                        hand, progress, age, seed);
            }
            case 21, 22 -> {
                Entity target = entity(client, payload.targetId());
                Vec3 center = targetCenter(client, payload.targetId(), payload.end(), partialTick);
                // An unknown target uses a 0.72 by 1.65 box; a known one is widened to at least
                // 0.52 and heightened to at least 0.72.
                double width = target == null ? 0.72D : Math.max(0.52D, target.getBbWidth());
                double height = target == null ? 1.65D : Math.max(0.72D, target.getBbHeight());
                if (payload.kind() == 21) {
                    VideoEffects.torrentBind(canvas, tones, center, width, height, progress, age, seed);
                } else {
                    VideoEffects.torrentOverload(canvas, tones, center, width, height, progress, age, seed);
                }
            }
            case 23 -> {
                // Seed bit 7 selects inward, and the low 7 bits are clamped to 4..24. For example,
                // 0x85 gives inward with 5 pixels, and 0x02 gives outward with 4.
                boolean inward = (seed & 0x80) != 0;
                int count = Math.clamp(seed & 0x7F, 4, 24);
                // Inward effects use the actor's body center and a fixed +Z direction. Outward
                // effects use start, pointing away from end.
                Vec3 body = inward ? targetCenter(client, payload.actorId(), payload.start(), partialTick) : payload.start();
                Vec3 away = inward ? new Vec3(0.0D, 0.0D, 1.0D) : direction(payload.end(), body);
                VideoEffects.bodyPixels(canvas, tones, body, away, count, inward, progress, seed);
            }
            default -> {
            }
        }
    }

    private static VideoTones tones(ConduitVideoVfxPayload payload, float progress) {
        // birth eases from 0 to 1 as progress goes from 0.04 to 0.28. Example: intensity 400 at
        // progress 0.16 gives birth 0.5 and magnitude 300, which variant 1 turns into -300.
        float birth = smooth((progress - 0.04F) / 0.24F);
        int magnitude = java.lang.Math.round(Math.clamp(payload.karmaIntensity(), 0, 1000) * 1.5F * birth);
        int karma = payload.variant() == 1 ? -magnitude : magnitude;
        return VideoTones.of(karma, KarmaRank.of(karma));
    }

    /**
     * Reads the talon combo step from the seed's two low bits; zero counts as the first step,
     * and the result is capped at 3.
     */
    private static int talonCombo(ConduitVideoVfxPayload payload) {
        int combo = payload.seed() & 0x3;
        // Example: seed 0x6 has low bits 2, giving step 2, and bit 2 is also set, so it is a
        // left-hand strike.
        return combo == 0 ? 1 : Math.min(3, combo);
    }

    /**
     * Bit 2 of the seed marks a strike made with the left claw.
     */
    private static boolean talonLeftHand(ConduitVideoVfxPayload payload) {
        return (payload.seed() & 0x4) != 0;
    }

    private static Entity entity(Minecraft client, int id) {
        // A negative id or a missing level yields null, so callers use their fallback positions.
        return client.level == null || id < 0 ? null : client.level.getEntity(id);
    }

    private static Vec3 actorEye(Minecraft client, int id, Vec3 fallback, float partialTick) {
        Entity entity = entity(client, id);
        // The eye is approximated at 88% of the bounding box height above the interpolated
        // position.
        return entity == null ? fallback : entity.getPosition(partialTick).add(0.0D, entity.getBbHeight() * 0.88D, 0.0D);
    }

    private static Vec3 targetCenter(Minecraft client, int id, Vec3 fallback, float partialTick) {
        Entity entity = entity(client, id);
        // The center is taken at 55% of the bounding box height.
        return entity == null ? fallback : entity.getPosition(partialTick).add(0.0D, entity.getBbHeight() * 0.55D, 0.0D);
    }

    private static Vec3 direction(Vec3 from, Vec3 to) {
        Vec3 direction = to.subtract(from);
        // Vectors shorter than 0.01 blocks default to +Z so a zero vector is never normalized.
        return direction.lengthSqr() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
    }

    private static boolean nearCamera(Vec3 viewer, ConduitVideoVfxPayload payload) {
        Vec3 middle = payload.start().add(payload.end()).scale(0.5D);
        // An effect is near if start, end or their midpoint lies within 96 blocks. The midpoint
        // covers long spans whose two ends are both far away.
        return viewer.distanceToSqr(payload.start()) <= MAX_DISTANCE_SQR
                || viewer.distanceToSqr(payload.end()) <= MAX_DISTANCE_SQR
                || viewer.distanceToSqr(middle) <= MAX_DISTANCE_SQR;
    }

    private static int eventTtl(ConduitVideoVfxPayload payload) {
        // TTL is at least 2 ticks, then capped by kind. Kind 16 asking for 30 gets 12, and asking
        // for 1 gets 2.
        int requested = Math.max(2, payload.ttlTicks());
        return switch (payload.kind()) {
            case 1 -> Math.min(requested, 16);
            case 15, 18 -> Math.min(requested, 18);
            case 16 -> Math.min(requested, 12);
            case 17 -> Math.min(requested, 16);
            case 19, 20 ->
                    Math.min(requested, 14);
            case 21, 22 ->
                    Math.min(requested, 14);
            case 23 -> Math.min(requested, 12);
            default -> requested;
        };
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Smoothstep on the clamped input: 0.5 maps to 0.5 and 0.25 maps to 0.15625.
     */
    private static float smooth(float value) {
        float t = clamp(value);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * createdTick is the level game time at arrival, used for aging; anchor is non-null only for
     * kind 1 with ground found.
     */
    private record VideoEvent(ConduitVideoVfxPayload payload, long createdTick, Vec3 anchor) {
    }
}
