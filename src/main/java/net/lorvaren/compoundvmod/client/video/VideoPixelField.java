/*
 * Keeps one client-side pool of pixel particles for the video effects: emit and burst write pixels
 * into parallel slots, the end-of-tick handler moves and expires them, and the level-render
 * handler draws the live ones. The counters count, recycle and clock and the remembered level are
 * shared by all three paths. Pixels belong to one level, and a level change or disconnect empties
 * the pool before anything new is drawn.
 */
package net.lorvaren.compoundvmod.client.video;

import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.client.PowerVfxRenderMode;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * The shared pixel-particle system of the video effects, client-side only. Particles live in a
 * static struct-of-arrays field, are simulated each client tick, and are culled beyond a 72-block
 * draw range. Burst sizes are scaled by the client's VFX quality setting.
 *
 * <p>Three kinds: {@link #BLOCK} pixels are solid chunky quads, {@link #LIGHT} pixels are soft
 * additive glows, and {@link #STREAK} pixels are elongated blocks with a fainter additive sheen.
 * All scale in quickly, then shrink and fade over their life. Past the first fifth of life a
 * seeded hash drops a small share of pixels each frame.</p>
 */
public final class VideoPixelField {
    /** Solid chunky pixel. */
    public static final int BLOCK = 0;
    /** Soft additive glow. */
    public static final int LIGHT = 1;
    /** Elongated streak. */
    public static final int STREAK = 2;

    /**
     * Once count reaches this cap, emit stops growing the pool and overwrites the slot at recycle
     * instead.
     */
    private static final int CAPACITY = 1600;
    /**
     * Kept squared so render can cull with a plain squared-distance compare.
     */
    private static final double VIEW_DISTANCE_SQR = 72.0 * 72.0;
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/block/white_concrete.png");

    /**
     * Slot i across all these arrays is one pixel, and only indices below count are live.
     */
    private static final double[] X = new double[CAPACITY];
    private static final double[] Y = new double[CAPACITY];
    private static final double[] Z = new double[CAPACITY];
    private static final float[] VX = new float[CAPACITY];
    private static final float[] VY = new float[CAPACITY];
    private static final float[] VZ = new float[CAPACITY];
    private static final float[] SIZE = new float[CAPACITY];
    private static final float[] DRAG = new float[CAPACITY];
    private static final int[] BORN = new int[CAPACITY];
    private static final int[] LIFE = new int[CAPACITY];
    private static final int[] RGB = new int[CAPACITY];
    private static final int[] SEED = new int[CAPACITY];
    private static final byte[] KIND = new byte[CAPACITY];

    /**
     * count is the live size, recycle the next slot to overwrite when full, and clock the
     * simulation tick that BORN and age are measured against.
     */
    private static int count;
    private static int recycle;
    private static int clock;
    private static Object level;

    private VideoPixelField() {
    }

    /** Reset on leave, advance the simulation each client tick, and extract the draw pass. */
    public static void register() {
        // Dropping the pool on disconnect stops pixels from one server from being drawn in the
        // next session.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientTickEvents.END_CLIENT_TICK.register(VideoPixelField::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            Minecraft minecraft = Minecraft.getInstance();
            // Skipping when the level differs from the stored one avoids drawing stale pixels in
            // the frames before tick has adopted the new level and cleared the pool.
            if (count == 0 || minecraft.level == null || minecraft.level != level
                    || UraniumFieldClientState.suppressesPowerRendering()) {
                return;
            }
            // Runs before render, which reads VideoPixels.camera() for its distance cull.
            VideoPixels.view(minecraft.gameRenderer.mainCamera());
            DeferredRenderBuffer buffers = new DeferredRenderBuffer("video_pixels");
            // BLOCK pixels and the solid part of STREAK go to the emissive buffer, and LIGHT
            // pixels and the streak sheen go to the additive one.
            VideoPixels.Canvas canvas = new VideoPixels.Canvas(
                    buffers.getBuffer(PowerVfxRenderMode.EMISSIVE_OVER_TRANSLUCENT, WHITE, 205),
                    buffers.getBuffer(PowerVfxRenderMode.ADDITIVE_OVER_TRANSLUCENT, WHITE, 232),
                    context.poseStack().last());
            render(canvas, minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true));
            buffers.submit(context.submitNodeCollector());
        });
    }

    /** Spawn one pixel; reuses slots round-robin when the cap is reached. */
    public static void emit(double x, double y, double z, double vx, double vy, double vz, float size,
                            int life, int rgb, int kind, float drag) {
        int i;
        if (count < CAPACITY) {
            i = count++;
        } else {
            // With count at 1600 and recycle at 5, this pixel replaces slot 5 and recycle moves to
            // 6, wrapping to 0 after 1599.
            i = recycle;
            recycle = (recycle + 1) % CAPACITY;
        }
        X[i] = x;
        Y[i] = y;
        Z[i] = z;
        VX[i] = (float) vx;
        VY[i] = (float) vy;
        VZ[i] = (float) vz;
        SIZE[i] = size;
        DRAG[i] = drag;
        BORN[i] = clock;
        // A life of 0 or 1 becomes 2, which keeps render's age / LIFE divisor positive.
        LIFE[i] = Math.max(2, life);
        RGB[i] = rgb;
        KIND[i] = (byte) kind;
        // Mixing the birth tick with the slot index gives pixels emitted on the same tick
        // different drop patterns in render.
        SEED[i] = clock * 977 + i * 131;
    }

    /** A spherical cloud or pop of drifting pixels. */
    public static void burst(Vec3 center, double radius, int pixels, VideoTones tones, Vec3 inherit,
                             double speed, int life) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // With 40 pixels requested, a scale of 0.5 gives 20 attempts, while a scale of 0.1 is
        // clamped to 0.35 and gives 14.
        float quality = Math.clamp(ClientPresentationConfig.get().vfxScale(), 0.35F, 1.0F);
        int total = Math.max(1, Math.round(pixels * quality));
        for (int i = 0; i < total; i++) {
            double x = random.nextDouble() - 0.5;
            double y = random.nextDouble() - 0.5;
            double z = random.nextDouble() - 0.5;
            double length = Math.sqrt(x * x + y * y + z * z);
            // Near-zero vectors can't be normalised, so they are skipped and a burst may emit
            // fewer than total.
            if (length < 1.0E-4) {
                continue;
            }
            x /= length;
            y /= length;
            z /= length;
            // The cube root spreads reach evenly through the ball's volume, and the spawn point
            // then uses only 35% of that reach.
            double reach = radius * Math.cbrt(random.nextDouble());
            double sx = center.x + x * reach * 0.35;
            double sy = center.y + y * reach * 0.35;
            double sz = center.z + z * reach * 0.35;
            // Each pixel gets between 35% and 100% of speed outward, plus the inherited velocity.
            double push = speed * (0.35 + 0.65 * random.nextDouble());
            double vx = x * push + inherit.x;
            double vy = y * push + inherit.y;
            double vz = z * push + inherit.z;
            // A life of 20 yields 11 to 22 ticks after truncation.
            int timeToLive = (int) (life * (0.55 + 0.6 * random.nextDouble()));
            float roll = random.nextFloat();
            // About 52% of rolls become blocks, 32% lights and 16% streaks.
            if (roll < 0.52F) {
                int rgb = random.nextFloat() < 0.55F ? tones.deep() : tones.mid();
                float size = 0.035F + 0.09F * random.nextFloat() * random.nextFloat();
                emit(sx, sy, sz, vx, vy, vz, size, timeToLive, rgb, BLOCK, 0.88F);
                // Roughly 30% of blocks gain two neighbours offset on x and y, so one iteration
                // can emit three pixels.
                if (random.nextFloat() < 0.3F) {
                    double offset = size * 2.0;
                    emit(sx + offset, sy, sz, vx, vy, vz, size, timeToLive, rgb, BLOCK, 0.88F);
                    emit(sx, sy + offset, sz, vx, vy, vz, size, timeToLive, rgb, BLOCK, 0.88F);
                }
            } else if (roll < 0.84F) {
                int rgb = random.nextFloat() < 0.6F ? tones.bright() : tones.glow();
                emit(sx, sy, sz, vx, vy, vz, 0.014F + 0.022F * random.nextFloat(), timeToLive, rgb, LIGHT, 0.9F);
            } else {
                int rgb = random.nextFloat() < 0.5F ? tones.mid() : tones.bright();
                // Streaks keep 60% of their horizontal and 30% of their vertical velocity.
                emit(sx, sy, sz, vx * 0.6, vy * 0.3, vz * 0.6,
                        0.028F + 0.04F * random.nextFloat(), timeToLive, rgb, STREAK, 0.86F);
            }
        }
    }

    /** Live pixel count. */
    public static int live() {
        return count;
    }

    public static void clear() {
        // Resetting the counters is enough, because slots at or above count are never read; clock
        // keeps running.
        count = 0;
        recycle = 0;
    }

    private static void tick(Minecraft minecraft) {
        if (level != minecraft.level) {
            clear();
            level = minecraft.level;
        }
        // clock advances only on unpaused ticks with live pixels, so ages count simulated ticks
        // only.
        if (minecraft.level == null || minecraft.isPaused() || count == 0) {
            return;
        }
        clock++;
        // Walking down means the slot that remove swaps into i comes from a higher index and has
        // already been processed this tick.
        for (int i = count - 1; i >= 0; i--) {
            // A pixel born at clock 10 with life 5 is removed on the tick when clock reaches 16.
            if (clock - BORN[i] > LIFE[i]) {
                remove(i);
                continue;
            }
            // Position moves by the old velocity before drag applies; with drag 0.9, VY 0.02
            // becomes 0.0192.
            X[i] += VX[i];
            Y[i] += VY[i];
            Z[i] += VZ[i];
            float drag = DRAG[i];
            VX[i] *= drag;
            VY[i] = VY[i] * drag + 0.0012F; // a whisper of lift: pixels drift up
            VZ[i] *= drag;
        }
    }

    private static void remove(int index) {
        // Swap-with-last removal is constant time but does not preserve slot order.
        int last = --count;
        if (index != last) {
            X[index] = X[last];
            Y[index] = Y[last];
            Z[index] = Z[last];
            VX[index] = VX[last];
            VY[index] = VY[last];
            VZ[index] = VZ[last];
            SIZE[index] = SIZE[last];
            DRAG[index] = DRAG[last];
            BORN[index] = BORN[last];
            LIFE[index] = LIFE[last];
            RGB[index] = RGB[last];
            KIND[index] = KIND[last];
            SEED[index] = SEED[last];
        }
        // recycle must stay below count so that a later full-pool emit overwrites a slot inside
        // the live range.
        if (recycle >= count) {
            recycle = 0;
        }
    }

    private static void render(VideoPixels.Canvas canvas, float partial) {
        Vec3 camera = VideoPixels.camera();
        for (int i = 0; i < count; i++) {
            double dx = X[i] - camera.x;
            double dy = Y[i] - camera.y;
            double dz = Z[i] - camera.z;
            if (dx * dx + dy * dy + dz * dz > VIEW_DISTANCE_SQR) {
                continue;
            }
            // Adding the partial tick makes fading and shrinking smooth between simulation ticks.
            float age = (clock - BORN[i]) + partial;
            float t = Math.clamp(age / LIFE[i], 0.0F, 1.0F);
            // Past the first fifth of life, a seeded hash drops ~7% of pixels each frame.
            if (t > 0.2F && VideoPixels.hash(SEED[i] + (int) age) < 0.07F) {
                continue;
            }
            // Fade-in reaches full over 1.5 ticks, and fade-out falls linearly from t 0.55 to zero
            // at t 1.
            float in = Math.min(1.0F, age / 1.5F);
            float out = t < 0.55F ? 1.0F : (1.0F - t) / 0.45F;
            float fade = in * out;
            // Size grows from 0.55 at t 0 to 1.0 at t 0.12 (0.55 + 3.75 × 0.12), then shrinks to
            // 0.6 at the end of life.
            float size = SIZE[i] * (t < 0.12F ? 0.55F + 3.75F * t : 1.0F - 0.4F * (t - 0.12F) / 0.88F);
            switch (KIND[i]) {
                case BLOCK -> VideoPixels.pixel(canvas.blocks(), canvas.pose(), X[i], Y[i], Z[i],
                        size, RGB[i], (int) (215.0F * fade));
                case LIGHT -> VideoPixels.glow(canvas.light(), canvas.pose(), X[i], Y[i], Z[i],
                        size, RGB[i], (int) (240.0F * fade));
                // Any kind value other than BLOCK or LIGHT is drawn as a streak.
                default -> {
                    // Streak: an elongated solid block with a thinner, fainter additive copy.
                    VideoPixels.block(canvas.blocks(), canvas.pose(), X[i], Y[i], Z[i],
                            size * 2.9F, size * 0.5F, RGB[i], (int) (190.0F * fade));
                    VideoPixels.block(canvas.light(), canvas.pose(), X[i], Y[i], Z[i],
                            size * 2.9F, size * 0.22F, RGB[i], (int) (90.0F * fade));
                }
            }
        }
    }
}
