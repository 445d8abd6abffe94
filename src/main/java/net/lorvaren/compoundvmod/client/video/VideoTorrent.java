/*
 * Keeps one falling-pixel column per acting entity id in a shared map, from which volley() creates
 * or refreshes entries, the client tick advances and removes them, and the render hook draws them.
 * Each tick raycasts the column's floor and ceiling from the last aim point, eases the stored
 * positions toward them and spawns floor particles. At render time the previous and current
 * positions are blended by the partial tick, fades are derived from the ticks since birth and
 * since the last volley, and draw() and read() emit geometry into one deferred buffer. register()
 * must run once before anything draws or expires.
 */
package net.lorvaren.compoundvmod.client.video;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The video torrent field.
 *
 * <p>A column of falling pixels between the floor and a projector plane above it: steady streaks,
 * then a denser downpour of drifting squares, then a sweep reading the volume top to bottom, then a
 * burst at the floor - and between the streaks drift small see-through screens with their own
 * scanlines. On the floor a decode wave radiates outward, switching quads on at its front.
 *
 * <p>The client owns each field, keyed by the acting entity; every volley re-aims it and keeps it
 * alive for a short linger. A reading draws bars walking the target's bounding box and pixels
 * flurrying against it. Everything draws through the shared deferred VFX pass.</p>
 */
public final class VideoTorrent {
    /**
     * Every buffer requested from the deferred pass is bound to this one texture.
     */
    private static final Identifier WHITE =
            Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    /**
     * EAST and SOUTH span the horizontal plane that flat arcs, rings and squares are laid out in.
     */
    private static final Vec3 EAST = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 SOUTH = new Vec3(0.0, 0.0, 1.0);

    /**
     * A field is dropped once its last volley is more than this many ticks old, and a volley
     * arriving after that gap starts a fresh field instead of reusing the old one.
     */
    private static final int LINGER = 9;
    /**
     * Column height used when the upward ray from the floor hits nothing.
     */
    private static final double HEIGHT = 6.5;
    /**
     * Horizontal radius shared by streak and block placement, floor specks, the decode grid and
     * the floor ring.
     */
    private static final double RADIUS = 1.45;
    /**
     * Phase length in ticks, which both tick() (on whole ticks) and draw() (on interpolated time)
     * divide elapsed time by.
     */
    private static final float CYCLE = 24.0f;
    private static final int STREAKS = 34;
    private static final int BLOCKS = 26;
    private static final int SCREENS = 6;

    /**
     * Per-actor state, where floor/top hold the eased positions and floorO/topO the previous
     * tick's. All four stay null until the first tick, and the renderer skips the field until
     * then. target stays -1 until a volley names one, and broke latches the floor burst so it
     * fires once per cycle.
     */
    private static final class Field {
        final int actor;
        final int seed;
        VideoTones tones;
        Vec3 aim;
        Vec3 floor;
        Vec3 floorO;
        Vec3 top;
        Vec3 topO;
        int target = -1;
        long lastVolley;
        long lastRead;
        long born;
        boolean broke;

        /**
         * Only the first payload's actor and seed are kept, and born anchors both the cycle phase
         * and the fade-in.
         */
        Field(ConduitVideoVfxPayload payload, long now) {
            this.actor = payload.actorId();
            this.seed = payload.seed();
            this.born = now;
            this.aim = payload.end();
        }
    }

    /**
     * Keyed by the actor's entity id, so each actor has at most one field at a time.
     */
    private static final Map<Integer, Field> FIELDS = new HashMap<>();
    private static boolean registered;

    private VideoTorrent() {
    }

    /**
     * The registered flag makes repeated calls a no-op, so the event callbacks are attached only
     * once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> FIELDS.clear());

        ClientTickEvents.END_CLIENT_TICK.register(VideoTorrent::tick);

        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            Minecraft client = Minecraft.getInstance();
            // Nothing is drawn without fields or a loaded level and player, and the deferred
            // buffer is not created either.
            if (FIELDS.isEmpty() || client.level == null || client.player == null) {
                return;
            }
            if (UraniumFieldClientState.suppressesPowerRendering()) {
                return;
            }

            // The partial tick is used both to blend the tick-rate positions and to make every
            // time value continuous between ticks.
            float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            long clock = client.level.getGameTime();
            VideoPixels.view(client.gameRenderer.mainCamera());
            // One buffer is shared by all fields this frame and submitted once after the loop.
            DeferredRenderBuffer deferred = new DeferredRenderBuffer("video_torrent");

            for (Field field : FIELDS.values()) {
                // A field created by volley() has no positions until tick() has run on it.
                if (field.floor == null || field.top == null) {
                    continue;
                }
                Vec3 floor = field.floorO.lerp(field.floor, partialTick);
                Vec3 top = field.topO.lerp(field.top, partialTick);
                // For example, born at tick 100, last volley at 104, clock 110 and partial tick
                // 0.5 give time 10.5 and since 6.5.
                float time = clock - field.born + partialTick;
                float since = clock - field.lastVolley + partialTick;
                // fadeIn reaches 1 after 3 ticks, and fadeOut holds at 1 for 2 ticks after a
                // volley, then falls linearly to 0 at 9 ticks, the same span as LINGER. With since
                // 6.5 it gives 1 - 4.5/7 ≈ 0.36.
                float fadeIn = Math.min(1.0f, time / 3.0f);
                float fadeOut = since < 2.0f
                        ? 1.0f
                        : Math.max(0.0f, 1.0f - (since - 2.0f) / 7.0f);
                float intensity = fadeIn * fadeOut;
                if (intensity <= 0.01f) {
                    continue;
                }

                // Both buffers are positioned at the column's midpoint, and the canvas pairs them
                // with the current pose.
                VideoPixels.Canvas canvas = new VideoPixels.Canvas(
                        deferred.getBuffer(PowerVfxLightPass.blended(floor.lerp(top, 0.5)), WHITE, 205),
                        deferred.getBuffer(PowerVfxLightPass.light(floor.lerp(top, 0.5)), WHITE, 233),
                        context.poseStack().last());

                Entity actor = client.level.getEntity(field.actor);
                // The hand link is drawn only for a loaded actor not seen in first person, and a
                // null palm makes draw() skip it.
                Vec3 palm = actor != null && !BeamAnchors.firstPerson(actor)
                        ? BeamAnchors.hand(actor, 0, partialTick)
                        : null;
                draw(canvas, field.tones, floor, top, palm, time, intensity, field.seed);

                // A read target is drawn for 8 ticks after the last volley that named it. readFade
                // drops linearly from 1 to 0 over that window and is scaled by the field's
                // intensity.
                Entity target = field.target >= 0 && clock - field.lastRead < 8L
                        ? client.level.getEntity(field.target)
                        : null;
                if (target != null) {
                    float readFade = Math.max(0.0f, 1.0f - (clock - field.lastRead + partialTick) / 8.0f)
                            * intensity;
                    read(canvas, field.tones, target.getPosition(partialTick),
                            target.getBbWidth(), target.getBbHeight(), time, readFade, field.seed + target.getId());
                }
            }

            deferred.submit(context.submitNodeCollector());
        });
    }

    /**
     * A field is reused only if it exists and its last volley is at most LINGER ticks old.
     * Otherwise a new field resets born, restarting the fade-in and the cycle. Aim and tones are
     * refreshed on every volley, but a negative target id leaves the earlier target and its read
     * window untouched.
     */
    public static void volley(ConduitVideoVfxPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return;
        }
        long now = client.level.getGameTime();
        Field field = FIELDS.get(payload.actorId());
        if (field == null || now - field.lastVolley > LINGER) {
            field = new Field(payload, now);
            FIELDS.put(payload.actorId(), field);
        }
        field.aim = payload.end();
        field.lastVolley = now;
        field.tones = VideoEventPixels.tones(payload.variant(), payload.karmaIntensity());
        if (payload.targetId() >= 0) {
            field.target = payload.targetId();
            field.lastRead = now;
        }
    }

    public static void clear() {
        FIELDS.clear();
    }

    /**
     * Losing the level wipes every field, and while paused nothing expires, moves or spawns.
     */
    private static void tick(Minecraft client) {
        if (client.level == null) {
            FIELDS.clear();
            return;
        }
        if (client.isPaused() || FIELDS.isEmpty()) {
            return;
        }
        long now = client.level.getGameTime();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Iterator<Field> it = FIELDS.values().iterator();
        while (it.hasNext()) {
            Field field = it.next();
            // A field ends when volleys stop for more than LINGER ticks or when its actor is no
            // longer loaded in the level.
            if (now - field.lastVolley > LINGER || client.level.getEntity(field.actor) == null) {
                it.remove();
                continue;
            }
            Vec3 floor = ground(client, field.aim);
            Vec3 top = ceiling(client, floor);
            // The old positions are saved before easing so the renderer can blend last tick to
            // this tick, and on the first tick both snap straight to the raycast result.
            field.floorO = field.floor == null ? floor : field.floor;
            field.topO = field.top == null ? top : field.top;
            // Easing covers 45% of the remaining gap per tick. For example, a 2-block jump in aim
            // moves the floor 0.9, then 0.495, and so on.
            field.floor = field.floor == null ? floor : field.floor.lerp(floor, 0.45);
            field.top = field.top == null ? top : field.top.lerp(top, 0.45);

            // Once per cycle, a burst of pixels at the floor.
            float cycle = ((now - field.born) % (long) CYCLE) / CYCLE;
            // Ticks 21 to 23 of each 24-tick cycle give a phase of at least 0.85 (born 100, now
            // 121 gives 21/24 = 0.875). The latch fires the burst on the first of them, and a
            // phase below 0.85 re-arms it.
            if (cycle >= 0.85f && !field.broke) {
                field.broke = true;
                VideoPixelField.burst(field.floor.add(0, 0.25, 0), RADIUS * 0.8, 22, field.tones,
                        new Vec3(0, 0.03, 0), 0.1, 16);
            } else if (cycle < 0.85f) {
                field.broke = false;
            }

            // Two specks rise from the floor each tick.
            for (int n = 0; n < 2; n++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // The square root spreads the specks evenly over the disc's area instead of
                // bunching them at the centre.
                double distance = RADIUS * Math.sqrt(random.nextDouble());
                Vec3 at = field.floor.add(Math.cos(angle) * distance, 0.05, Math.sin(angle) * distance);
                // Half the specks are bright, taking the glow tone and a smaller float argument of
                // 0.012 to 0.022. The rest take the mid tone and 0.03 to 0.06, and the int
                // argument runs from 6 to 13.
                boolean bright = random.nextFloat() < 0.5f;
                VideoPixelField.emit(at.x, at.y, at.z, 0, 0.02 + random.nextDouble() * 0.03, 0,
                        bright ? 0.012f + 0.01f * random.nextFloat() : 0.03f + 0.03f * random.nextFloat(),
                        6 + random.nextInt(8), bright ? field.tones.glow() : field.tones.mid(),
                        bright ? 1 : 0, 0.85f);
            }
        }
    }

    /**
     * Casts 12 blocks down from 0.4 above the aim, so an aim lying on a surface still hits it.
     * Fluids count as ground, and a miss returns the aim unchanged.
     */
    private static Vec3 ground(Minecraft client, Vec3 point) {
        Vec3 from = point.add(0, 0.4, 0);
        BlockHitResult hit = client.level.clip(new ClipContext(from, from.add(0, -12, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, client.player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : point;
    }

    /**
     * Starting 0.3 above the floor keeps the ray from hitting the floor block itself. A ceiling
     * hit puts the top 0.25 below it, fluids are ignored, and with no hit the column is the full
     * HEIGHT.
     */
    private static Vec3 ceiling(Minecraft client, Vec3 floor) {
        Vec3 from = floor.add(0, 0.3, 0);
        BlockHitResult hit = client.level.clip(new ClipContext(from, floor.add(0, HEIGHT, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
        return hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation().add(0, -0.25, 0)
                : floor.add(0, HEIGHT, 0);
    }

    /**
     * Columns under 0.6 tall draw nothing. cycleT picks the phase: below 0.30 gives density 0.6,
     * up to 0.55 gives 0.8 with the sweep, up to 0.85 gives full density with dense blocks, and
     * the rest gives 0.7 with the floor flash. frame steps every 2 ticks, so the hashed choices
     * below change at that rate.
     */
    public static void draw(VideoPixels.Canvas c, VideoTones t, Vec3 floor, Vec3 top, Vec3 palm,
            float time, float intensity, int seed) {
        double height = top.y - floor.y;
        if (height < 0.6) {
            return;
        }
        float cycle = time % CYCLE;
        float cycleT = cycle / CYCLE;
        float density = cycleT < 0.30f ? 0.6f : cycleT < 0.55f ? 0.8f : cycleT < 0.85f ? 1.0f : 0.7f;
        int frame = (int) Math.floor(time / 2.0f);

        projector(c, t, top, time, intensity, frame, seed);
        if (palm != null) {
            link(c, t, palm, top, time, intensity);
        }
        streaks(c, t, floor, top, height, time, intensity * density, frame, seed);
        blocks(c, t, floor, top, height, time, intensity * density, frame, seed, cycleT >= 0.55f && cycleT < 0.85f);
        screens(c, t, floor, top, height, time, intensity, frame, seed);
        if (cycleT >= 0.30f && cycleT < 0.55f) {
            // The sweep starts at the top at cycleT 0.30 and reaches the floor at 0.55. At cycleT
            // 0.425 it sits halfway down.
            sweep(c, t, top.add(0, -(cycleT - 0.30f) / 0.25f * height, 0), intensity * 0.9f, frame);
        }
        decode(c, t, floor, time, intensity, cycleT, seed);
    }

    /**
     * A four-step arc of radius r√2 starting at π/4 places its points at (±r, ±r), tracing a
     * square whose corners match the four glows below.
     */
    private static void projector(VideoPixels.Canvas c, VideoTones t, Vec3 top, float time, float intensity,
            int frame, int seed) {
        double radius = 1.624;
        VideoPixels.flatArc(c.light(), c.pose(), top, EAST, SOUTH, radius * Math.sqrt(2.0), 0.05,
                Math.PI / 4, Math.PI * 2.25, 4, t.glow(), (int) (210 * intensity));
        VideoPixels.flatArc(c.light(), c.pose(), top, EAST, SOUTH, radius * Math.sqrt(2.0), 0.016,
                Math.PI / 4, Math.PI * 2.25, 4, t.core(), (int) (240 * intensity));
        // Six scanlines cross the square, and each frame a row is dropped when its hash is under
        // 0.2 or else shifted in x by up to ±0.1.
        for (int row = 0; row < 6; row++) {
            // Row 0 sits at -1.624 + 0.5 × 0.541 ≈ -1.353.
            double z = -radius + (row + 0.5) * (2.0 * radius / 6);
            if (VideoPixels.hash(seed + frame * 7 + row) < 0.2f) {
                continue;
            }
            double shift = (VideoPixels.hash(seed + frame * 13 + row) - 0.5) * 0.2;
            VideoPixels.line(c.light(), c.pose(), top.add(-radius + shift, -0.02, z),
                    top.add(radius + shift, -0.02, z), 0.02, t.bright(), (int) (150 * intensity));
        }
        for (int corner = 0; corner < 4; corner++) {
            Vec3 at = top.add((corner & 1) == 0 ? -radius : radius, 0, (corner & 2) == 0 ? -radius : radius);
            VideoPixels.glow(c.light(), c.pose(), at.x, at.y, at.z, 0.03f, t, (int) (240 * intensity));
        }
        // The sine keeps the halo between 0.6 and 1.0 of its base alpha.
        VideoPixels.halo(c.light(), c.pose(), top, radius * 1.3, t.bright(),
                (int) (55 * intensity * (0.8f + 0.2f * (float) Math.sin(time * 0.6f))));
    }

    /**
     * run advances 0.08 per tick, so each of the six beads crosses from palm to top in 12.5 ticks,
     * spaced a sixth apart. Their positions snap to twelfths of the link.
     */
    private static void link(VideoPixels.Canvas c, VideoTones t, Vec3 palm, Vec3 top, float time, float intensity) {
        VideoPixels.line(c.light(), c.pose(), palm, top, 0.01, t.glow(), (int) (80 * intensity));
        for (int k = 0; k < 6; k++) {
            double run = time * 0.08 + k / 6.0;
            double s = Math.floor((run - Math.floor(run)) * 12) / 12.0;
            Vec3 at = palm.lerp(top, s);
            VideoPixels.glow(c.light(), c.pose(), at.x, at.y, at.z, 0.02f, t, (int) (220 * intensity));
        }
        VideoPixels.glow(c.light(), c.pose(), palm.x, palm.y, palm.z, 0.035f, t, (int) (240 * intensity));
    }

    private static void streaks(VideoPixels.Canvas c, VideoTones t, Vec3 floor, Vec3 top, double height,
            float time, float alpha, int frame, int seed) {
        for (int k = 0; k < STREAKS; k++) {
            // Offsets +1 to +4 of this stride fix each streak's angle, distance, speed, phase and
            // length, while the frame-keyed hashes change only every other tick.
            int column = seed + k * 7919;
            double angle = VideoPixels.hash(column) * Math.PI * 2;
            double distance = RADIUS * Math.sqrt(VideoPixels.hash(column + 1));
            double speed = 1.1 + VideoPixels.hash(column + 2) * 0.8;
            // fall is the fraction of the height travelled, wrapping at 1. With height 6, speed
            // 1.5 and time 10 it is 2.5 plus the phase, taken mod 1.
            double fall = ((time * speed / height) + VideoPixels.hash(column + 3)) % 1.0;
            fall = Math.floor(fall * height * 4.0) / (height * 4.0); // the fall snaps to quarter-block steps
            // About 12% of frames nudge a streak sideways by up to ±0.125, and about 8% hide it.
            double slip = VideoPixels.hash(column + frame * 31) < 0.12f
                    ? (VideoPixels.hash(column + frame * 37) - 0.5) * 0.25 : 0;
            if (VideoPixels.hash(column + frame * 41) < 0.08f) {
                continue;
            }
            Vec3 head = new Vec3(floor.x + Math.cos(angle) * distance + slip,
                    top.y - fall * height, floor.z + Math.sin(angle) * distance);
            double length = 0.5 + VideoPixels.hash(column + 4) * 0.9;
            // The tail is clamped so a streak never reaches above the projector plane.
            Vec3 tail = head.add(0, Math.min(length, top.y - head.y), 0);
            // Alpha stays full until the last sixth of the fall, then drops to zero at the floor.
            // A fall of 0.9 gives 0.6.
            float fade = (float) Math.min(1.0, (1.0 - fall) * 6.0) * alpha;
            VideoPixels.taper(c.light(), c.pose(), tail, head, 0.002, 0.014, t.bright(), t.glow(), t.core(),
                    fade * 0.85f);
        }
    }

    private static void blocks(VideoPixels.Canvas c, VideoTones t, Vec3 floor, Vec3 top, double height,
            float time, float alpha, int frame, int seed, boolean dense) {
        // Outside the dense phase, 26 × 2 / 3 truncates to 17 squares.
        int count = dense ? BLOCKS : BLOCKS * 2 / 3;
        for (int k = 0; k < count; k++) {
            int cell = seed * 3 + k * 1013;
            double angle = VideoPixels.hash(cell) * Math.PI * 2;
            double distance = RADIUS * Math.sqrt(VideoPixels.hash(cell + 1));
            double speed = 0.35 + VideoPixels.hash(cell + 2) * 0.45;
            // frame * 2 is the time rounded down to an even tick, so a seized square holds one
            // stepped position for that frame.
            float clock = VideoPixels.hash(cell + frame * 43) < 0.15f ? frame * 2.0f : time; // seized squares
            double fall = ((clock * speed / height) + VideoPixels.hash(cell + 3)) % 1.0;
            // Fall snaps to fifth-of-a-block steps, coarser in time but finer in space than the
            // streaks.
            fall = Math.floor(fall * height * 5.0) / (height * 5.0);
            double slip = VideoPixels.hash(cell + frame * 47) < 0.1f
                    ? (VideoPixels.hash(cell + frame * 53) - 0.5) * 0.3 : 0;
            Vec3 at = new Vec3(floor.x + Math.cos(angle) * distance + slip, top.y - fall * height,
                    floor.z + Math.sin(angle) * distance);
            float size = 0.045f + 0.065f * VideoPixels.hash(cell + 4);
            float fade = (float) Math.min(1.0, (1.0 - fall) * 5.0) * alpha;
            // Even and odd squares alternate between mid and deep tones, and about 30% carry a
            // half-size bright core in the light buffer.
            VideoPixels.pixel(c.blocks(), c.pose(), at.x, at.y, at.z, size, (k & 1) == 0 ? t.mid() : t.deep(),
                    (int) (210 * fade));
            if (VideoPixels.hash(cell + 5) < 0.3f) {
                VideoPixels.pixel(c.light(), c.pose(), at.x, at.y, at.z, size * 0.5f, t.bright(), (int) (140 * fade));
            }
        }
    }

    private static void screens(VideoPixels.Canvas c, VideoTones t, Vec3 floor, Vec3 top, double height,
            float time, float alpha, int frame, int seed) {
        // Each screen's rectangle and scanline are laid out along these two vectors from
        // VideoPixels instead of the world axes.
        Vec3 right = VideoPixels.screenRight();
        Vec3 up = VideoPixels.screenUp();
        for (int k = 0; k < SCREENS; k++) {
            int cell = seed * 5 + k * 3571;
            // Each frame a screen blinks out when its hash is under 0.15.
            if (VideoPixels.hash(cell + frame * 59) < 0.15f) {
                continue;
            }
            double angle = VideoPixels.hash(cell) * Math.PI * 2;
            // The spread radius is 0.85 × RADIUS, and the speed of 0.15 to 0.30 makes screens
            // drift far slower than streaks.
            double distance = 1.2325 * Math.sqrt(VideoPixels.hash(cell + 1));
            double speed = 0.15 + VideoPixels.hash(cell + 2) * 0.15;
            double fall = ((time * speed / height) + VideoPixels.hash(cell + 3)) % 1.0;
            Vec3 at = new Vec3(floor.x + Math.cos(angle) * distance, top.y - fall * height,
                    floor.z + Math.sin(angle) * distance);
            // Screens fade over the last quarter of their fall.
            float fade = (float) Math.min(1.0, (1.0 - fall) * 4.0) * alpha;
            float w = 0.13f;
            float h = 0.085f;
            VideoPixels.block(c.blocks(), c.pose(), at.x, at.y, at.z, w, h, t.deep(), (int) (200 * fade));
            // The corners are offset by the half-extents w and h, so the border matches the filled
            // block drawn above.
            Vec3 tl = at.add(right.scale(-w)).add(up.scale(h));
            Vec3 tr = at.add(right.scale(w)).add(up.scale(h));
            Vec3 bl = at.add(right.scale(-w)).add(up.scale(-h));
            Vec3 br = at.add(right.scale(w)).add(up.scale(-h));
            int edge = (int) (200 * fade);
            VideoPixels.line(c.light(), c.pose(), tl, tr, 0.008, t.glow(), edge);
            VideoPixels.line(c.light(), c.pose(), bl, br, 0.008, t.glow(), edge);
            VideoPixels.line(c.light(), c.pose(), tl, bl, 0.008, t.glow(), edge);
            VideoPixels.line(c.light(), c.pose(), tr, br, 0.008, t.glow(), edge);
            double roll = (time * 0.2 + k) % 1.0; // the scanline rolling down each screen
            // Through each roll the scanline moves from +h down to -h.
            Vec3 scan = at.add(up.scale(h - roll * 2.0 * h));
            VideoPixels.line(c.light(), c.pose(), scan.add(right.scale(-w * 0.9)),
                    scan.add(right.scale(w * 0.9)), 0.006, t.bright(), (int) (170 * fade));
        }
    }

    /**
     * Builds the same square-from-arc outline as the projector, with seven lines crossing it at
     * the sweep's current height.
     */
    private static void sweep(VideoPixels.Canvas c, VideoTones t, Vec3 at, float alpha, int frame) {
        double radius = 1.595;
        VideoPixels.flatArc(c.light(), c.pose(), at, EAST, SOUTH, radius * Math.sqrt(2.0), 0.07,
                Math.PI / 4, Math.PI * 2.25, 4, t.glow(), (int) (220 * alpha));
        VideoPixels.flatArc(c.light(), c.pose(), at, EAST, SOUTH, radius * Math.sqrt(2.0), 0.02,
                Math.PI / 4, Math.PI * 2.25, 4, t.core(), (int) (250 * alpha));
        for (int row = -3; row <= 3; row++) {
            // Rows -3 to 3 land at z = ±1.367, ±0.911, ±0.456 and 0.
            double z = row * radius / 3.5;
            VideoPixels.line(c.light(), c.pose(), at.add(-radius, 0, z), at.add(radius, 0, z),
                    0.015, t.bright(), (int) (130 * alpha));
        }
        VideoPixels.halo(c.light(), c.pose(), at, radius, t.glow(), (int) (70 * alpha));
    }

    private static void decode(VideoPixels.Canvas c, VideoTones t, Vec3 floor, float time, float intensity,
            float cycle, int seed) {
        Vec3 at = floor.add(0, 0.03, 0);
        // The rim ring marks the column's edge on the floor at every phase.
        VideoPixels.flatRing(c.light(), c.pose(), at, EAST, SOUTH, RADIUS, 0.04, 32, t.glow(), (int) (170 * intensity));

        double wave = cycle * RADIUS * 1.6; // the front travels out to 1.6x the radius
        int cells = 9;
        // Each of the 9 × 9 cells is 2.9 / 9 ≈ 0.322 wide, and the corner cells outside the disc
        // are skipped.
        double cell = (RADIUS * 2) / cells;
        for (int x = 0; x < cells; x++) {
            for (int z = 0; z < cells; z++) {
                double dx = -RADIUS + (x + 0.5) * cell;
                double dz = -RADIUS + (z + 0.5) * cell;
                double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance > RADIUS) {
                    continue;
                }
                // Brightness is 1 at the wave and falls to 0 at 1.5 cells (≈ 0.483) away. Distance
                // 0.6 with the wave at 0.8 gives 1 - 0.2 / 0.483 ≈ 0.59. Past cycle 0.625 the
                // front lies beyond RADIUS.
                double front = 1.0 - Math.min(1.0, Math.abs(distance - wave) / (cell * 1.5));
                float lit = (float) front * intensity;
                // The time term changes every 3 ticks, so the flickering quads hold for that long.
                if (VideoPixels.hash(seed + x * 17 + z * 131 + (int) (time / 3.0f)) < 0.12f) {
                    lit = Math.max(lit, 0.5f * intensity); // some quads flicker on away from the front
                }
                if (lit <= 0.03f) {
                    continue;
                }
                VideoPixels.flatSquare(c.light(), c.pose(), at.add(dx, 0, dz), EAST, SOUTH, cell * 0.38,
                        t.bright(), (int) (170 * lit));
            }
        }
        // The flash rises as a sine from 0 to a peak at cycle 0.925 and returns to 0 at 1.0, while
        // the ring grows from RADIUS to 1.45 × RADIUS.
        if (cycle >= 0.85f) {
            float flash = (float) Math.sin((cycle - 0.85f) / 0.15f * Math.PI) * intensity;
            VideoPixels.halo(c.light(), c.pose(), at.add(0, 0.2, 0), RADIUS * 1.3, t.core(), (int) (120 * flash));
            VideoPixels.flatRing(c.light(), c.pose(), at, EAST, SOUTH,
                    RADIUS * (1.0 + (cycle - 0.85f) * 3.0), 0.06, 32, t.core(), (int) (200 * flash));
        }
    }

    /**
     * Half-width is 0.6 of the target width, with a floor of 0.3 for thin targets. Nearly faded
     * reads return early.
     */
    public static void read(VideoPixels.Canvas c, VideoTones t, Vec3 feet, double width, double height,
            float time, float alpha, int seed) {
        if (alpha <= 0.02f) {
            return;
        }
        double half = Math.max(0.3, width * 0.6);
        for (int bar = 0; bar < 2; bar++) { // two bars walking the target's box, top to bottom
            // Each bar makes a pass in about 11 ticks, half a pass behind the other, and sits at
            // the top when run is 0.
            double run = (time * 0.09 + bar * 0.5) % 1.0;
            Vec3 at = feet.add(0, height * (1.0 - run), 0);
            VideoPixels.flatArc(c.light(), c.pose(), at, EAST, SOUTH, half * Math.sqrt(2.0), 0.025,
                    Math.PI / 4, Math.PI * 2.25, 4, t.glow(), (int) (200 * alpha));
        }
        int frame = (int) Math.floor(time / 2.0f);
        // i % 4 cycles the 14 pixels through the box's four vertical corner edges, with heights
        // re-hashed every frame and about 30% skipped. Even ones glow in the light buffer, and odd
        // ones are solid in the blocks buffer.
        for (int i = 0; i < 14; i++) {
            int cell = seed + i * 97 + frame * 7;
            int edge = i % 4;
            double sx = (edge & 1) == 0 ? -half : half;
            double sz = (edge & 2) == 0 ? -half : half;
            Vec3 at = feet.add(sx, height * VideoPixels.hash(cell), sz);
            if (VideoPixels.hash(cell + 3) < 0.3f) {
                continue;
            }
            float size = 0.025f + 0.03f * VideoPixels.hash(cell + 5);
            if ((i & 1) == 0) {
                VideoPixels.glow(c.light(), c.pose(), at.x, at.y, at.z, size * 0.4f, t, (int) (220 * alpha));
            } else {
                VideoPixels.pixel(c.blocks(), c.pose(), at.x, at.y, at.z, size, t.mid(), (int) (200 * alpha));
            }
        }
        // The halo sits at 55% of the target's height and shows at full alpha in frames whose hash
        // is under 0.25, otherwise at 40%.
        float flicker = VideoPixels.hash(seed + frame) < 0.25f ? alpha : alpha * 0.4f;
        VideoPixels.halo(c.light(), c.pose(), feet.add(0, height * 0.55, 0), Math.max(width, height) * 0.6,
                t.bright(), (int) (60 * flicker));
    }
}
