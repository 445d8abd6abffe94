/*
 * Keeps a short list of active drain effects started from network payloads, ages them on client
 * ticks and draws them each frame. At each tick end, every drain ages by one tick, expires once
 * past its ttl, and otherwise emits loose pixel particles through VideoPixelField. On each level
 * render, every remaining drain resolves a hand, a source and an elbow position. draw() then
 * layers a source frame or screen plane, the river, the filaments and the palm glow into one
 * DeferredRenderBuffer. The list is shared by tick, render, start, discard and clear. Nothing ages
 * or draws until register() has hooked the events.
 */
package net.lorvaren.compoundvmod.client.video;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.client.PowerVfxLightPass;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.client.beam.BeamAnchors;
import net.lorvaren.compoundvmod.network.ConduitVideoVfxPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side drain effect: a river of voxel pixels flowing from a source (a target entity
 * or a fixed point) into the actor's hand, with filaments along the beam, a glitching
 * source (or a pixel screen plane) and a glow gathering at the palm.
 */
public final class VideoDrain
{
    /**
     * Plain texture bound to both buffers that every drain's canvas gets from the shared
     * DeferredRenderBuffer.
     */
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");

    /**
     * Cap on concurrent drains; start() evicts the oldest once this many remain.
     */
    private static final int MAX_ACTIVE = 12;
    /**
     * Number of river pixels evaluated per drain per frame; each has its own seeded birth and
     * lifetime, so only a subset is visible at any progress.
     */
    private static final int RIVER = 200;
    private static final int FILAMENTS = 4;
    private static final int FILAMENT_POINTS = 14;
    /**
     * Scratch point and width arrays shared by every filaments() call, fully overwritten for each
     * lane before being handed to blade().
     */
    private static final Vec3[] FILAMENT = new Vec3[FILAMENT_POINTS];
    private static final double[] FILAMENT_WIDTHS = new double[FILAMENT_POINTS];

    /**
     * Drains in start order, so index 0 is always the oldest, which the eviction in start() relies
     * on.
     */
    private static final List<Drain> ACTIVE = new ArrayList<>();
    /**
     * Set on the first register() call so later calls return without adding duplicate listeners.
     */
    private static boolean registered;

    /**
     * Per-drain state: fixed values copied from the payload, a mutable source that tracks the
     * target while it is loaded, and an age in ticks advanced only by tick().
     */
    private static final class Drain
    {
        final int actor;
        final int target;
        final int seed;
        final int ttl;
        final boolean screen;
        final VideoTones tones;
        final Vec3 origin;
        Vec3 source;
        int age;

        Drain(final ConduitVideoVfxPayload payload)
        {
            this.actor = payload.actorId();
            this.target = payload.targetId();
            this.seed = payload.seed();
            // With the 6-tick floor, the closing burst at age ttl - 3 is always a reachable age,
            // at least 3.
            this.ttl = Math.max(6, payload.ttlTicks());
            // Payload kind 24 selects the screen-plane variant instead of the glitching source
            // frame.
            this.screen = payload.kind() == 24;
            this.tones = VideoEventPixels.tones(payload.variant(), payload.karmaIntensity());
            // The end point is the hand fallback when the actor entity is not loaded; start is the
            // initial source and is overwritten while the target is tracked.
            this.origin = payload.end();
            this.source = payload.start();
        }
    }

    private VideoDrain()
    {
    }

    /**
     * Synchronized together with the flag, so racing callers cannot register the listeners twice.
     */
    public static synchronized void register()
    {
        if (registered)
        {
            return;
        }
        registered = true;

        // Drains from a previous connection would otherwise survive into the next session.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ACTIVE.clear());
        ClientTickEvents.END_CLIENT_TICK.register(VideoDrain::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(context ->
        {
            final Minecraft client = Minecraft.getInstance();
            // Skips the whole frame when nothing is active, no world or player exists, or the
            // uranium field state suppresses power rendering.
            if (ACTIVE.isEmpty()
                || client.level == null
                || client.player == null
                || UraniumFieldClientState.suppressesPowerRendering())
            {
                return;
            }

            // Partial tick used to interpolate entity positions and ageTicks between ticks, so
            // motion is smooth at frame rate.
            final float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            // The camera is handed to VideoPixels before any draw call in this frame.
            VideoPixels.view(client.gameRenderer.mainCamera());
            // One buffer collects every drain for this frame and is submitted once after the loop.
            final DeferredRenderBuffer buffers = new DeferredRenderBuffer("video_drain");

            for (final Drain drain : ACTIVE)
            {
                final Entity ringEntity = client.level.getEntity(drain.actor);
                final Vec3 hand = hand(ringEntity, drain, partial);
                final Vec3 source = source(client, drain, partial);
                // Same own-screen skip as in tick(), so the local player's screen drain shows
                // neither geometry nor particles in first person.
                final boolean ownScreen = drain.screen
                    && ringEntity == client.player
                    && client.options.getCameraType().isFirstPerson();
                if (ownScreen)
                {
                    // The actor's own screen drain is not drawn in first person.
                    continue;
                }

                // Both buffers are keyed at the beam midpoint and share the current pose.
                final VideoPixels.Canvas canvas = new VideoPixels.Canvas(
                    buffers.getBuffer(PowerVfxLightPass.blended(hand.lerp(source, 0.5D)), WHITE, 206),
                    buffers.getBuffer(PowerVfxLightPass.light(hand.lerp(source, 0.5D)), WHITE, 234),
                    context.poseStack().last());
                // In first person the palm glow is scaled down and the arm line, beads and
                // orbiting sparks are skipped.
                final boolean firstPerson = ringEntity == client.player
                    && client.options.getCameraType().isFirstPerson();
                // Progress is interpolated and clamped to 1; for example age 9, partial 0.5 and
                // ttl 20 give 9.5 / 20 = 0.475.
                draw(canvas, source, hand, elbow(ringEntity, hand, partial), drain.tones,
                    Math.min(1.0F, (drain.age + partial) / drain.ttl),
                    drain.age + partial, drain.seed, drain.screen, firstPerson);
            }

            buffers.submit(context.submitNodeCollector());
        });
    }

    /**
     * Each actor has at most one drain, and the list never grows past MAX_ACTIVE.
     */
    public static void start(final ConduitVideoVfxPayload payload)
    {
        // A new payload from the same actor replaces its running drain rather than stacking with
        // it.
        ACTIVE.removeIf(drain -> drain.actor == payload.actorId());
        // Only reached when twelve drains from other actors remain; dropping index 0 keeps the
        // size at the cap after the add.
        if (ACTIVE.size() >= MAX_ACTIVE)
        {
            ACTIVE.removeFirst(); // drop the oldest drain
        }
        ACTIVE.add(new Drain(payload));
    }

    /** Removes the drain owned by the given actor. */
    public static void discard(final int actor)
    {
        ACTIVE.removeIf(drain -> drain.actor == actor);
    }

    public static void clear()
    {
        ACTIVE.clear();
    }

    /**
     * Ages drains and spawns their particles; runs at the end of each client tick.
     */
    private static void tick(final Minecraft client)
    {
        // With no world loaded, nothing can be anchored, so every drain is dropped.
        if (client.level == null)
        {
            ACTIVE.clear();
            return;
        }
        // While paused, ages do not advance, so drains resume where they stopped.
        if (client.isPaused() || ACTIVE.isEmpty())
        {
            return;
        }

        final ThreadLocalRandom random = ThreadLocalRandom.current();
        final Iterator<Drain> iterator = ACTIVE.iterator();
        while (iterator.hasNext())
        {
            final Drain drain = iterator.next();
            drain.age++;
            // Age is raised before the check, so ages 1 through ttl are processed; with ttl 6 the
            // drain is removed on the seventh tick.
            if (drain.age > drain.ttl)
            {
                iterator.remove();
                continue;
            }

            final Entity ringEntity = client.level.getEntity(drain.actor);
            // Whole-tick positions (partial 1.0), since particles are spawned once per tick.
            final Vec3 hand = hand(ringEntity, drain, 1.0F);
            final Vec3 source = source(client, drain, 1.0F);
            // Stays within 0..1 here because ages above ttl were removed just above.
            final float progress = (float) drain.age / drain.ttl;
            // The drain still ages and expires while skipped; only its particles are suppressed.
            if (drain.screen && ringEntity == client.player && client.options.getCameraType().isFirstPerson())
            {
                continue;
            }

            // Pixels lifted off the source, drifting toward the hand.
            if (progress < 0.8F)
            {
                // Drift is 2% of the source-to-hand offset per tick; a 5-block beam gives 0.1
                // blocks per tick. Three particles spawn each tick until 80% progress.
                final Vec3 toward = hand.subtract(source).scale(0.02D);
                for (int n = 0; n < 3; n++)
                {
                    // The screen variant spawns in a tighter cube (0.18 versus 0.45 wide) around
                    // its source.
                    final double spread = drain.screen ? 0.18D : 0.45D;
                    final Vec3 at = source.add(
                        (random.nextDouble() - 0.5D) * spread,
                        (random.nextDouble() - 0.5D) * spread,
                        (random.nextDouble() - 0.5D) * spread);
                    // About 35% of particles are lit: these are smaller and use the glow tone,
                    // while the rest are larger and use mid or deep tones.
                    final boolean lit = random.nextFloat() < 0.35F;
                    VideoPixelField.emit(at.x, at.y, at.z,
                        toward.x + (random.nextDouble() - 0.5D) * 0.03D,
                        toward.y + 0.01D + (random.nextDouble() - 0.5D) * 0.03D,
                        toward.z + (random.nextDouble() - 0.5D) * 0.03D,
                        lit ? 0.012F + 0.012F * random.nextFloat() : 0.03F + 0.05F * random.nextFloat(),
                        8 + random.nextInt(10),
                        lit ? drain.tones.glow() : random.nextBoolean() ? drain.tones.mid() : drain.tones.deep(),
                        lit ? 1 : random.nextFloat() < 0.25F ? 2 : 0, 0.88F);
                }
            }
            // Hand sparks start after 15% progress and appear on roughly 70% of ticks.
            if (progress > 0.15F && random.nextFloat() < 0.7F)
            {
                // Small sparks kicked off the hand.
                final Vec3 ring = new Vec3(
                    random.nextDouble() - 0.5D,
                    random.nextDouble() - 0.3D,
                    random.nextDouble() - 0.5D).scale(0.06D);
                VideoPixelField.emit(hand.x, hand.y, hand.z, ring.x, ring.y, ring.z,
                    0.01F + 0.01F * random.nextFloat(), 4 + random.nextInt(5), drain.tones.core(), 1, 0.8F);
            }

            // Equality makes this fire exactly once per drain.
            if (drain.age == drain.ttl - 3)
            {
                // Closing burst at the hand just before the drain ends.
                VideoPixelField.burst(hand, 0.35D, 18, drain.tones, Vec3.ZERO, 0.1D, 12);
            }
        }
    }

    /**
     * A loaded actor uses its BeamAnchors hand point; an unloaded one falls back to the payload's
     * end point.
     */
    private static Vec3 hand(final Entity entity, final Drain drain, final float partial)
    {
        final Vec3 drawn = entity == null
            ? drain.origin
            : BeamAnchors.hand(entity, 0, partial);
        return drawn;
    }

    /**
     * Follows the target entity while it is loaded; otherwise the last known position
     * is kept.
     */
    private static Vec3 source(final Minecraft client, final Drain drain, final float partial)
    {
        // A negative target id means a fixed source, which keeps the payload's start point.
        if (drain.target >= 0)
        {
            final Entity target = client.level.getEntity(drain.target);
            if (target != null)
            {
                // Aims 60% of the way up the target's bounding box. Storing the result keeps the
                // last seen position once the target unloads; both tick and render update it.
                drain.source = target.getPosition(partial).add(0.0D, target.getBbHeight() * 0.6D, 0.0D);
            }
        }
        return drain.source;
    }

    /** Halfway between hand and shoulder for living actors, otherwise just below the hand. */
    private static Vec3 elbow(final Entity entity, final Vec3 hand, final float partial)
    {
        // Only living entities have the body rotation used to place a shoulder.
        if (entity instanceof LivingEntity living)
        {
            // Body yaw is interpolated from the previous to the current value. wrapDegrees takes
            // the short way across the -180/180 seam instead of spinning nearly a full turn.
            final double yaw = Math.toRadians(living.yBodyRotO
                + Mth.wrapDegrees(living.yBodyRot - living.yBodyRotO) * partial);
            // Horizontal unit vector from the yaw; yaw 0 gives (1, 0, 0).
            final Vec3 side = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
            // The shoulder sits at 76% of the box height standing or 62% crouching, offset 0.34
            // sideways, and the elbow is the midpoint between it and the hand.
            final Vec3 shoulder = entity.getPosition(partial)
                .add(0.0D, entity.getBbHeight() * (entity.isCrouching() ? 0.62D : 0.76D), 0.0D)
                .add(side.scale(0.34D));
            return hand.lerp(shoulder, 0.5D);
        }
        // Non-living or unloaded actors get an elbow 0.3 blocks straight below the hand.
        return hand.add(0.0D, -0.3D, 0.0D);
    }

    /**
     * Builds a frame around the source-to-hand beam, then layers the source effect, river,
     * filaments and palm in that order. All inputs are passed in, so it does not read ACTIVE.
     */
    public static void draw(
        final VideoPixels.Canvas canvas,
        final Vec3 source,
        final Vec3 hand,
        final Vec3 elbow,
        final VideoTones tones,
        final float progress,
        final float ageTicks,
        final int seed,
        final boolean screen,
        final boolean firstPerson)
    {
        final Vec3 axis = hand.subtract(source);
        final double length = axis.length();
        // A near-zero beam would divide by zero when normalising; the whole drain, palm included,
        // is skipped for that frame.
        if (length < 0.001D)
        {
            return;
        }

        final Vec3 forward = axis.scale(1.0D / length);
        // The horizontal perpendicular is the cross product with world up. For a vertical beam it
        // collapses to about zero, so the x axis is used instead.
        final Vec3 sideVec = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        final Vec3 side = (sideVec.lengthSqr() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : sideVec.normalize());
        // side2 completes a right-handed frame perpendicular to both forward and side.
        final Vec3 side2 = side.cross(forward).normalize();

        // grow ramps 0 to 1 over the first 12% of progress and shrink ramps 1 to 0 over the last
        // 10%. Progress 0.06 gives grow 0.5, and 0.95 gives shrink 0.5.
        final float grow = smooth(progress / 0.12F);
        final float shrink = 1.0F - smooth((progress - 0.9F) / 0.1F);
        // Changes every two ticks; mixed into hash salts so glitch and filament shapes re-roll at
        // that rate.
        final int recordStep = (int) Math.floor(ageTicks / 2.0F);

        if (screen)
        {
            // A plane of pixels at the source that drop out one by one.
            screenPlane(canvas, source, forward, side, side2, tones, progress, seed);
        }
        else
        {
            // A glitching frame of pixels at the source that fades as it is drained.
            sourceGlitch(canvas, source, side, side2, tones, progress, ageTicks,
                recordStep, seed, grow * shrink);
        }
        // The river is drawn in both modes.
        river(canvas, source, hand, side, side2, length, tones, progress, ageTicks,
            seed, screen);

        // The same fade envelope that is passed to sourceGlitch.
        final float alpha = grow * shrink;
        filaments(canvas, source, hand, side, side2, length, tones, progress, recordStep, seed, alpha);

        palm(canvas, hand, elbow, tones, progress, ageTicks, firstPerson);
    }

    /** A camera-facing frame at the source with flickering pixels and interference slabs,
     *  re-rolled every two ticks. */
    private static void sourceGlitch(
        final VideoPixels.Canvas canvas,
        final Vec3 source,
        final Vec3 side,
        final Vec3 side2,
        final VideoTones tones,
        final float progress,
        final float ageTicks,
        final int recordStep,
        final int seed,
        final float alpha)
    {
        // Fades down to 40% between 20% and 80% progress.
        final float falling = 1.0F - 0.6F * smooth((progress - 0.2F) / 0.6F);
        // Below this the frame would be nearly invisible, so nothing is drawn.
        final float strength = alpha * falling;
        if (strength <= 0.02F)
        {
            return;
        }
        // Half-size is 0.42 plus 0.06 times a hash that changes every recordStep, so the frame
        // jitters in size.
        final double half = 0.42D + 0.06D * VideoPixels.hash(seed + recordStep * 3);
        // Camera-facing axes keep the frame square to the viewer instead of the beam frame.
        final Vec3 right = VideoPixels.screenRight();
        final Vec3 up = VideoPixels.screenUp();
        final Vec3[] face = new Vec3[]
            {
                source.add(right.scale(-half)).add(up.scale(-half)),
                source.add(right.scale(half)).add(up.scale(-half)),
                source.add(right.scale(half)).add(up.scale(half)),
                source.add(right.scale(-half)).add(up.scale(half))
            };
        // frame edges, some randomly dropped
        for (int edge = 0; edge < 4; edge++)
        {
            // Edges whose hash falls under 0.15 are dropped for this two-tick step.
            if (VideoPixels.hash(seed + recordStep * 7 + edge) < 0.15F)
            {
                continue;
            }
            // Since + binds tighter than &, the next corner is (edge + 1) & 3, which wraps edge 3
            // back to corner 0 and closes the square.
            VideoPixels.line(canvas.light(), canvas.pose(), face[edge], face[edge + 1 & 3],
                0.018D, tones.glow(), (int) (190.0F * strength));
        }
        // pixels inside the frame, each re-rolled at its own rate
        for (int crack = 0; crack < 14; crack++)
        {
            final int salt = seed + crack * 97;
            // Each crack re-rolls its spot whenever floor(ageTicks / period) changes, with a
            // period of 1.5 plus twice its hash ticks. Adding crack staggers the counters between
            // cracks.
            final int alive = (int) Math.floor(ageTicks / (1.5F + 2.0F * VideoPixels.hash(salt)))
                + crack;
            // Offsets span 0.8 of the frame around the source in camera space.
            final float px = (VideoPixels.hash(salt + alive * 31) - 0.5F) * 0.8F;
            final float py = (VideoPixels.hash(salt + alive * 37) - 0.5F) * 0.8F;
            final Vec3 at = source.add(right.scale(px)).add(up.scale(py));
            final float dot = 0.04F + 0.07F * VideoPixels.hash(salt + alive * 41);
            final float kind = VideoPixels.hash(salt + alive * 43);
            // kind picks the look: under 0.3 a glow, under 0.7 a mid-tone pixel, otherwise a
            // deep-tone pixel.
            if (kind < 0.3F)
            {
                VideoPixels.glow(canvas.light(), canvas.pose(), at.x, at.y, at.z, dot * 0.3F,
                    tones, (int) (220.0F * strength));
            }
            else
            {
                VideoPixels.pixel(canvas.blocks(), canvas.pose(), at.x, at.y, at.z, dot,
                    kind < 0.7F ? tones.mid() : tones.deep(), (int) (215.0F * strength));
            }
        }
        // two horizontal interference slabs
        for (int slab = 0; slab < 2; slab++)
        {
            // Slab height and sideways shift re-roll every recordStep.
            final float rise = (VideoPixels.hash(seed + recordStep * 11 + slab) - 0.5F) * 0.7F;
            final float skew = (VideoPixels.hash(seed + recordStep * 13 + slab) - 0.5F) * 0.3F;
            final Vec3 at = source.add(up.scale(rise)).add(right.scale(skew));
            VideoPixels.block(canvas.blocks(), canvas.pose(), at.x, at.y, at.z,
                0.5F, 0.03F, tones.mid(), (int) (170.0F * strength));
            VideoPixels.block(canvas.light(), canvas.pose(), at.x, at.y, at.z,
                0.5F, 0.012F, tones.bright(), (int) (140.0F * strength));
        }
        // soft halo around the source
        VideoPixels.halo(canvas.light(), canvas.pose(), source, 0.7D, tones.bright(),
            (int) (60.0F * strength));
    }

    /** An 8x5 grid of pixels at the source; each leaves at its own seeded progress,
     *  lighting up shortly before it goes. */
    private static void screenPlane(
        final VideoPixels.Canvas canvas,
        final Vec3 source,
        final Vec3 forward,
        final Vec3 side,
        final Vec3 side2,
        final VideoTones tones,
        final float progress,
        final int seed)
    {
        // Five rows of eight give 40 cells, indexed row * 8 + column.
        for (int row = 0; row < 5; row++)
        {
            for (int column = 0; column < 8; column++)
            {
                final int index = row * 8 + column;
                // Each cell's leaving point is 0.05 plus 0.6 times its hash. Once progress passes
                // it, the cell is gone for the rest of the drain.
                final float leaves = 0.05F + 0.6F * VideoPixels.hash(seed + index * 31);
                if (progress > leaves)
                {
                    continue;
                }
                // warn ramps over the 0.12 of progress before leaving; with leaves 0.5 and
                // progress 0.44, warn is smooth(0.5) = 0.5.
                final float warn = smooth((progress - (leaves - 0.12F)) / 0.12F);
                // Columns centre on 3.5, giving side offsets -0.35 to 0.35; rows go from +0.2 to
                // -0.2 along side2, both with 0.1 spacing.
                final Vec3 at = source.add(side.scale((column - 3.5D) * 0.1D))
                    .add(side2.scale((2.0D - row) * 0.1D));
                // Index parity follows the column because rows hold an even count, so unwarned
                // cells form vertical mid/bright stripes.
                final int shade = warn > 0.5F ? tones.glow()
                    : (index & 1) == 0 ? tones.mid() : tones.bright();
                VideoPixels.pixel(canvas.blocks(), canvas.pose(), at.x, at.y, at.z,
                    0.045F, shade, 190);
                if (warn > 0.0F)
                {
                    VideoPixels.pixel(canvas.light(), canvas.pose(), at.x, at.y, at.z,
                        0.05F, tones.core(), (int) (200.0F * warn));
                }
            }
        }
    }

    /** Pixels flowing from the source into the hand, each on its own seeded curve. */
    private static void river(
        final VideoPixels.Canvas canvas,
        final Vec3 source,
        final Vec3 hand,
        final Vec3 side,
        final Vec3 side2,
        final double length,
        final VideoTones tones,
        final float progress,
        final float ageTicks,
        final int seed,
        final boolean screen)
    {
        // The screen variant uses a fixed 0.25. Otherwise it is 0.3 plus 0.12 per block of length,
        // capped at 0.9: 3 blocks give 0.66, and 5 already reach the cap.
        final double wander = screen ? 0.25D : Math.min(0.9D, 0.3D + length * 0.12D);
        for (int k = 0; k < RIVER; k++)
        {
            // The large stride gives each pixel its own salt range, and salt+1 to salt+9 seed its
            // separate properties.
            final int salt = seed + k * 7919;
            // birth is 0.02 plus 0.7 times the hash and life 0.16 plus 0.24 times it, both as
            // fractions of total progress.
            final float birth = 0.02F + 0.7F * VideoPixels.hash(salt);
            final float life = 0.16F + 0.24F * VideoPixels.hash(salt + 1);
            // local is the pixel's own 0..1 progress; birth 0.3, life 0.2 and progress 0.4 give
            // 0.5.
            float local = (progress - birth) / life;
            if (local <= 0.0F || local >= 1.0F)
            {
                continue;
            }
            // Ease-in: slow near the source, fast into the palm.
            final double t = Math.pow(local, 1.55D);
            final boolean snap = VideoPixels.hash(salt + 2) < 0.33F;
            // Some pixels move in nine discrete steps.
            final double t2 = snap ? Math.floor(t * 9.0D) / 9.0D : t;
            final double ox = (VideoPixels.hash(salt + 3) - 0.5D) * 2.0D * wander;
            final double oy = (VideoPixels.hash(salt + 4) - 0.5D) * 2.0D * wander;
            // Per-pixel sideways bend and upward arch, strongest mid-way.
            final double swing = (VideoPixels.hash(salt + 5) - 0.5D) * length * 0.35D;
            final double lift = (0.1D + 0.25D * VideoPixels.hash(salt + 6))
                * Math.min(2.0D, length * 0.3D);
            // spread falls to 0 at the hand and curve is a parabola peaking at 1 when t2 is 0.5.
            // At t2 = 1 every offset vanishes, so every pixel lands exactly on the hand.
            final double spread = Math.pow(1.0D - t2, 1.2D);
            final double curve = 4.0D * t2 * (1.0D - t2);
            // Phase offset by k keeps neighbouring pixels out of step.
            final double wave = Math.sin(ageTicks * 0.7D + k * 1.3D) * 0.05D * spread;
            final Vec3 pos = source.lerp(hand, t2)
                .add(side.scale(ox * spread + swing * curve + wave))
                .add(side2.scale(oy * spread + lift * curve));
            // Fade in at the start and out near the palm.
            final float appear = Math.min(1.0F, local / 0.08F);
            final float vanish = local > 0.88F ? (1.0F - local) / 0.12F : 1.0F;
            final float fade = appear * vanish;
            // Pixels shrink as they approach the hand.
            final float quantize = (float) (1.0D - 0.65D * t2);
            final float spark = VideoPixels.hash(salt + 7);
            // The thresholds split pixels into solid blocks (under 0.42), glow sparks (under 0.8)
            // and flat slabs.
            if (spark < 0.42F)
            {
                // Solid pixel, lit near the hand.
                final float bulk = (0.035F + 0.06F * VideoPixels.hash(salt + 8)) * quantize;
                final int chunk = VideoPixels.hash(salt + 9) < 0.55F ? tones.mid() : tones.deep();
                VideoPixels.pixel(canvas.blocks(), canvas.pose(), pos.x, pos.y, pos.z,
                    bulk, chunk, (int) (220.0F * fade));
                // The light overlay ramps from 0 at t2 0.6 to 120 times fade at the hand.
                if (t2 > 0.6D)
                {
                    VideoPixels.pixel(canvas.light(), canvas.pose(), pos.x, pos.y, pos.z,
                        bulk * 0.7F, tones.bright(),
                        (int) (120.0F * fade * (t2 - 0.6D) / 0.4D));
                }
            }
            else if (spark < 0.8F)
            {
                // Glowing spark.
                final float start = (0.014F + 0.016F * VideoPixels.hash(salt + 8)) * (float) (1.0D - 0.3D * t2);
                VideoPixels.glow(canvas.light(), canvas.pose(), pos.x, pos.y, pos.z,
                    start, tones, (int) (240.0F * fade));
            }
            else
            {
                // Flat slab with a lit core.
                final float size = (0.022F + 0.03F * VideoPixels.hash(salt + 8)) * quantize;
                VideoPixels.block(canvas.blocks(), canvas.pose(), pos.x, pos.y, pos.z,
                    size * 2.8F, size * 0.45F, tones.mid(), (int) (190.0F * fade));
                VideoPixels.block(canvas.light(), canvas.pose(), pos.x, pos.y, pos.z,
                    size * 2.8F, size * 0.18F, tones.glow(), (int) (150.0F * fade));
            }
        }
    }

    /** Thin curved filaments along the beam, each lane re-rolled every two ticks. */
    private static void filaments(
        final VideoPixels.Canvas canvas,
        final Vec3 source,
        final Vec3 hand,
        final Vec3 side,
        final Vec3 side2,
        final double length,
        final VideoTones tones,
        final float progress,
        final int recordStep,
        final int seed,
        final float alpha)
    {
        // Matches the cutoff in sourceGlitch; nearly invisible filaments are skipped.
        if (alpha <= 0.02F)
        {
            return;
        }
        for (int f = 0; f < FILAMENTS; f++)
        {
            // recordStep in the salt re-rolls each lane's shape and dropout every two ticks.
            final int salt = seed + f * 131 + recordStep * 17;
            // Lanes randomly drop out for a frame.
            if (VideoPixels.hash(salt) < 0.25F)
            {
                continue;
            }
            // Per-lane bend, arch and ripple wavelength.
            final double detour = (VideoPixels.hash(salt + 1) - 0.5D) * length * 0.3D;
            final double rise = (0.08D + 0.2D * VideoPixels.hash(salt + 2))
                * Math.min(2.0D, length * 0.3D);
            // The ripple runs 2 to 5 half-waves along the lane.
            final double ripples = 2.0D + 3.0D * VideoPixels.hash(salt + 3);
            for (int i = 0; i < FILAMENT_POINTS; i++)
            {
                // The 14 points span t = 0 to 1 inclusive, so the lane starts at the source and
                // ends at the hand.
                final double t = i / (double) (FILAMENT_POINTS - 1);
                final double curve = 4.0D * t * (1.0D - t);
                // Ripple amplitude shrinks to zero at the hand, and the lane index shifts its
                // phase.
                final double ripple = Math.sin(t * ripples * Math.PI + f) * 0.06D * (1.0D - t);
                FILAMENT[i] = source.lerp(hand, t)
                    .add(side.scale(detour * curve + ripple))
                    .add(side2.scale(rise * curve));
                // Width grows from 0.0064 at the source to 0.016 at the hand, times alpha.
                FILAMENT_WIDTHS[i] = 0.016D * (0.4D + 0.6D * t) * alpha;
            }
            // Opacity rises with progress from 0.6 to 1.0 of 0.8 times alpha.
            VideoPixels.blade(canvas.light(), canvas.pose(), FILAMENT, FILAMENT_WIDTHS,
                FILAMENT_POINTS, tones.bright(), tones.glow(), tones.core(), 0.8F * alpha * (0.6F + 0.4F * progress));
        }
    }

    /** The glow gathering at the hand: a pulsing halo and core, an arm line with beads and
     *  orbiting sparks (third person only), and a flare ring at the end. */
    private static void palm(
        final VideoPixels.Canvas canvas,
        final Vec3 hand,
        final Vec3 elbow,
        final VideoTones tones,
        final float progress,
        final float ageTicks,
        final boolean firstPerson)
    {
        // hold builds over the first 80% of progress and drives halo size, line and bead
        // brightness, and orbit radius.
        final float hold = smooth(progress / 0.8F);
        // read is a half sine over the final 14%, zero at 0.86 and 1.0 and peaking at 1 at 0.93.
        final float read = progress > 0.86F
            ? (float) Math.sin((progress - 0.86F) / 0.14F * Math.PI) : 0.0F;
        // Sizes shrink to 35% in first person, where the hand is close to the camera.
        final float zoom = firstPerson ? 0.35F : 1.0F;
        // Pulses between 0.7 and 1.0 with ageTicks.
        final float beat = 0.85F + 0.15F * (float) Math.sin(ageTicks * 1.4F);

        VideoPixels.halo(canvas.light(), canvas.pose(), hand, (0.22D + 0.2D * hold + 0.35D * read) * zoom,
            tones.glow(), (int) ((70.0F + 90.0F * hold + 80.0F * read) * beat));
        VideoPixels.glow(canvas.light(), canvas.pose(), hand.x, hand.y, hand.z,
            (0.03F + 0.035F * hold + 0.03F * read) * zoom * beat, tones, 250);

        if (!firstPerson)
        {
            VideoPixels.line(canvas.light(), canvas.pose(), hand, elbow, 0.03D, tones.bright(),
                (int) (90.0F * hold));
            // Beads running from the hand up the arm.
            for (int b = 0; b < 3; b++)
            {
                // Three beads are spaced a third apart. Each travels from hand to elbow in about
                // 11 ticks (1 / 0.09), fading as it nears the elbow.
                final double run = ageTicks * 0.09D + b / 3.0D;
                final double t = run - Math.floor(run);
                final Vec3 bead = hand.lerp(elbow, t);
                VideoPixels.glow(canvas.light(), canvas.pose(), bead.x, bead.y, bead.z,
                    0.014F, tones, (int) (220.0F * hold * (1.0D - t)));
            }

            // Sparks orbiting the hand, tightening as the drain fills.
            final int clones = 7;
            for (int i = 0; i < clones; i++)
            {
                // Seven sparks are evenly spaced around a circle whose radius shrinks from 0.2 to
                // 0.1 as hold reaches 1, squashed to 70% vertically.
                final double angle = ageTicks * 0.35D + i * (Math.PI * 2.0D / clones);
                final double radius = 0.2D - 0.1D * hold;
                final Vec3 right = VideoPixels.screenRight();
                final Vec3 up = VideoPixels.screenUp();
                final Vec3 at = hand.add(right.scale(Math.cos(angle) * radius))
                    .add(up.scale(Math.sin(angle) * radius * 0.7D));
                VideoPixels.glow(canvas.light(), canvas.pose(), at.x, at.y, at.z,
                    0.01F, tones, (int) (200.0F * (0.4F + 0.6F * hold)));
            }
        }

        if (read > 0.0F)
        {
            // The ring radius grows from 0.15 to 0.65 across the final 14% of progress.
            final double radius = (0.15D + 0.5D * (progress - 0.86D) / 0.14D) * zoom;
            VideoPixels.flatRing(canvas.light(), canvas.pose(), hand, VideoPixels.screenRight(),
                VideoPixels.screenUp(), radius, 0.03D * zoom, 20, tones.glow(), (int) (220.0F * read));
        }
    }

    /**
     * Smoothstep with clamping, so inputs below 0 give 0 and above 1 give 1; 0.5 gives 0.5 and
     * 0.25 gives 0.15625.
     */
    private static float smooth(float t)
    {
        t = Math.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
