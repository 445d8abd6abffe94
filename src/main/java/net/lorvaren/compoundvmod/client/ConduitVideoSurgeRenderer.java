/*
 * Draws a client-side video surge effect for up to six nearby players who carry the conduit effect
 * and are surging. Each tracked player gets a sliced silhouette built from their skin, trailing
 * afterimage echoes and pixel particles, and when the surge ends, a set of collapsing horizontal
 * lines. A static map keyed by entity id holds one Signal per player. The end-of-tick handler
 * adds, ages and drops signals and sheds particles, while the world render callback reads the same
 * map with the partial tick to interpolate between ticks. A HUD callback adds brief edge flicker
 * for the local player in first person, and all state is wiped on disconnect, on a level change or
 * when UraniumFieldClientState reports power rendering as suppressed.
 */
package net.lorvaren.compoundvmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.client.video.VideoPixelField;
import net.lorvaren.compoundvmod.client.video.VideoPixels;
import net.lorvaren.compoundvmod.client.video.VideoTones;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ConduitVideoSurgeRenderer {
    /**
     * Flat texture for glow quads and shard lines; those always sample its centre at (0.5, 0.5),
     * so their colour comes from the vertex tint.
     */
    private static final Identifier SOLID = Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    /**
     * Signals keyed by entity id, written by the tick and unload handlers and read by the render,
     * HUD and replacesBody code; tick caps new entries at six.
     */
    private static final Map<Integer, Signal> SIGNALS = new HashMap<>();
    /**
     * Level the signals belong to; when it differs from the client's current level, the callbacks
     * clear the map.
     */
    private static ClientLevel level;
    private static boolean registered;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Six body boxes, one per row: min corner x, y, z in frame units, width along right, height
     * along up, depth along depth, then the skin pixel u, v origin and pixel width and height,
     * later divided by 64 for a 64-pixel sheet.
     */
    private static final float[][] PARTS = {
            {-0.25f, 1.5f, -0.25f, 0.5f, 0.5f, 0.5f, 8f, 8f, 8f, 8f},
            {-0.25f, 0.75f, -0.125f, 0.5f, 0.75f, 0.25f, 20f, 20f, 8f, 12f},
            {-0.5f, 0.75f, -0.125f, 0.25f, 0.75f, 0.25f, 44f, 20f, 4f, 12f},
            {0.25f, 0.75f, -0.125f, 0.25f, 0.75f, 0.25f, 36f, 52f, 4f, 12f},
            {-0.25f, 0f, -0.125f, 0.25f, 0.75f, 0.25f, 4f, 20f, 4f, 12f},
            {0f, 0f, -0.125f, 0.25f, 0.75f, 0.25f, 20f, 52f, 4f, 12f}};

    private ConduitVideoSurgeRenderer() {
    }

    public static void register() {
        // Guard so repeated calls do not register every listener twice.
        if (registered) return;
        registered = true;
        ClientPlayConnectionEvents.DISCONNECT.register((ClientPlayConnectionEvents.Disconnect) (_h, _c) -> clear());
        // Drops the signal as soon as its entity leaves the client world, rather than waiting for
        // the next tick's sweep.
        ClientEntityEvents.ENTITY_UNLOAD.register(
                (ClientEntityEvents.Unload) (entity, _l) -> SIGNALS.remove(entity.getId()));
        ClientTickEvents.END_CLIENT_TICK.register(ConduitVideoSurgeRenderer::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            Minecraft client = Minecraft.getInstance();
            // A level change or suppression between ticks clears all signals here, so nothing
            // stale is drawn this frame.
            if (client.level != level || client.player == null ||
                    UraniumFieldClientState.suppressesPowerRendering()) {
                clear();
                return;
            }
            float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            Vec3 camera = client.gameRenderer.mainCamera().position();
            DeferredRenderBuffer buffers = new DeferredRenderBuffer("video_surge_signal");
            for (Signal signal : SIGNALS.values()) {
                // Dead or invisible players keep their signal but draw nothing this frame.
                if (!signal.player.isAlive() || signal.player.isInvisible()) continue;
                boolean firstPerson = signal.player == client.player &&
                        client.options.getCameraType().isFirstPerson();
                // Ages are whole ticks; adding the partial tick makes growth and fades move
                // smoothly between ticks, and exit stays -1 while the surge is live.
                float age = signal.age + partial;
                float exit = signal.exit < 0 ? -1f : signal.exit + partial;
                // Live signals follow liveDispersion; during the exit, dispersion eases from 1 to
                // 0 over six ticks, e.g. exit 3 gives 1 - smooth(0.5) = 0.5.
                float dispersion = exit < 0 ? liveDispersion(age, signal.seed) :
                        1f - smooth(exit / 6f);
                Frame live = signal.frame(partial, exit);
                // The local player's own karma picks the colours; other players use the value held
                // for their id.
                int karma = signal.player == client.player ?
                        ConduitClientState.karma() :
                        ConduitVideoClientState.remoteKarmaValue(signal.player.getId());
                VideoTones tones = VideoTones.of(karma, KarmaRank.of(karma));
                // The solid silhouette is skipped for the local player in first person and waits
                // for replacesBody, i.e. from tick 3 until six ticks into the exit; echoes and
                // shards are still drawn.
                if (!firstPerson && replacesBody(signal.player.getId()))
                    silhouette(context.poseStack(), buffers, camera, live, age, dispersion,
                            235, signal.seed, true, tones);
                for (Echo echo : signal.echoes) {
                    float t = echo.age + partial;
                    // Echoes show from tick 1 to 12 of their life, drifting by 0.11 of their
                    // captured velocity per tick and fading linearly: at t = 6, alpha is round(108
                    // * 0.5) = 54 and dispersion is smooth(0.5) = 0.5.
                    if (t < 1f || t > 12f) continue;
                    Frame frame = echo.frame.moved(echo.velocity.scale(t * 0.11));
                    silhouette(context.poseStack(), buffers, camera, frame, t,
                            smooth(t / 12f), Math.round(108f * (1f - t / 12f)),
                            signal.seed + echo.seed, false, tones);
                }
                shards(context.poseStack(), buffers, camera, signal, live, age, exit,
                        dispersion, tones);
            }
            // Every signal writes into the one buffer, which is submitted once after the loop.
            buffers.submit(context.submitNodeCollector());
        });
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("compoundvmod",
                "video_signal_feedback"), (g, tracker) -> {
            Minecraft client = Minecraft.getInstance();
            ClientPresentationConfig config = ClientPresentationConfig.get();
            // The overlay appears only for the local player in first person, with fullscreen
            // overlays on and reduced flashes off, and under the same level and suppression checks
            // as the world pass.
            if (PowerHudGuards.shouldSkipPowerHud(client) ||
                    !client.options.getCameraType().isFirstPerson() ||
                    !config.fullscreenOverlaysEnabled() || config.reducedFlashes() ||
                    client.level != level ||
                    UraniumFieldClientState.suppressesPowerRendering()) return;
            Signal signal = SIGNALS.get(client.player.getId());
            if (signal == null) return;
            float partial = tracker.getGameTimeDeltaPartialTick(true);
            // t counts from the surge start while live and from the exit start afterwards, so the
            // flicker plays during the first five ticks of each phase.
            float t = signal.exit < 0 ? signal.age + partial : signal.exit + partial;
            if (t > 5f) return;
            int w = g.guiWidth(), h = g.guiHeight();
            // Half a sine over five ticks: 0 at t = 0, peak 1 at t = 2.5, back to 0 at t = 5,
            // giving a top alpha of 72.
            float envelope = Mth.sin(Math.min(1f, t / 5f) * Mth.PI);
            VideoTones hudTones = VideoTones.of(ConduitClientState.karma(),
                    KarmaRank.of(ConduitClientState.karma()));
            for (int i = 0; i < 7; i++) {
                // Addition binds before the mask, so the sign bit of (i * 61 + seed) is cleared
                // and the modulo yields a row in 0..h-1; Math.max keeps a zero-height GUI from
                // dividing by zero. Even lines sit on the left edge and odd ones on the right,
                // with lengths from 12 to 54 pixels.
                int y = (i * 61 + signal.seed & 0x7fffffff) % Math.max(1, h);
                int length = 12 + i * 7;
                int x = i % 2 == 0 ? 0 : w - length;
                int alpha = Math.round(envelope * 72f);
                g.fill(x, y, x + length, y + 1, alpha << 24 | hudTones.glow());
                // Division binds before the shift, so the offset shadow line uses half the alpha
                // in the mid tone.
                g.fill(x + 2, y + 2, x + length + 2, y + 3, alpha / 2 << 24 | hudTones.mid());
            }
        });
    }

    /**
     * Public query by entity id; true only while the player is alive, visible, in the tracked
     * level and not suppressed, at least three ticks into the surge and fewer than six ticks into
     * any exit.
     */
    public static boolean replacesBody(int id) {
        Signal signal = SIGNALS.get(id);
        return signal != null && level == Minecraft.getInstance().level &&
                signal.player.isAlive() && !signal.player.isInvisible() &&
                !UraniumFieldClientState.suppressesPowerRendering() &&
                signal.age >= 3 && (signal.exit < 0 || signal.exit < 6);
    }

    /**
     * Ramps from 0 to full over the first five ticks, holds until tick 8, then settles over six
     * ticks to a floor of 0.12 by tick 14. Each three-tick bucket adds a glitch of 0.45 when its
     * hash exceeds 0.82, scaled by how far the settle has gone; e.g. at age 11 settle is 0.5,
     * giving 0.56 without the glitch or 0.785 with it.
     */
    private static float liveDispersion(float age, int seed) {
        if (age < 8f) return smooth(age / 5f);
        float settle = 1f - smooth((age - 8f) / 6f);
        float glitch = VideoPixels.hash(seed + (int) (age / 3f) * 31) > 0.82f ? 0.45f : 0f;
        return 0.12f + 0.88f * settle + glitch * (1f - settle);
    }

    /**
     * Used on disconnect, level changes and suppression; resetting level makes the next tick adopt
     * the client's level afresh.
     */
    public static void clear() {
        SIGNALS.clear();
        level = null;
    }

    private static void tick(Minecraft client) {
        ConduitVideoClientState.checkLevel();
        // A level change empties the map before the new level is adopted.
        if (level != client.level) {
            clear();
            level = client.level;
        }
        if (level == null || client.player == null ||
                UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        // While paused, no signal ages, so effects freeze rather than expire.
        if (client.isPaused()) return;
        // Drops signals whose id now maps to another entity or none, or whose player died, became
        // a spectator, lost the conduit effect or moved past 64 blocks; the local player is also
        // dropped when video mode is off. A signal that merely stops surging is kept so it can
        // play its exit.
        SIGNALS.entrySet().removeIf(entry -> level.getEntity(entry.getKey()) != entry.getValue().player ||
                !entry.getValue().player.isAlive() || entry.getValue().player.isSpectator() ||
                !entry.getValue().player.hasEffect(ModEffects.CONDUIT) ||
                (entry.getValue().player == client.player &&
                        !ConduitVideoClientState.videoMode()) ||
                entry.getValue().player.distanceToSqr(client.player) > 64 * 64.0);
        // Candidates are the six nearest active conduit players within 64 blocks, nearest first.
        List<? extends Player> watched = level.players().stream()
                .filter(player -> player.isAlive() && !player.isSpectator() &&
                        player.hasEffect(ModEffects.CONDUIT) && active(player) &&
                        player.distanceToSqr(client.player) < 64 * 64.0)
                .sorted(Comparator.comparingDouble(player ->
                        player.distanceToSqr(client.player)))
                .limit(6).toList();
        for (Player player : watched) {
            // Existing signals are always kept, but a new one is refused once six are tracked, so
            // the cap holds even when the nearest set changes.
            if (SIGNALS.size() >= 6 && !SIGNALS.containsKey(player.getId())) continue;
            SIGNALS.computeIfAbsent(player.getId(), _id ->
                    new Signal((AbstractClientPlayer) player));
        }
        // Each remaining signal advances one tick and sheds particles, and is removed once its
        // exit count passes 12; the teleport path reaches this at once by setting 13.
        SIGNALS.values().removeIf(signal -> {
            boolean active = active(signal.player);
            signal.tick(active);
            shed(client, signal, active);
            return signal.exit > 12;
        });
    }

    /**
     * Spawns pixel particles around a signal's body frame in its player's karma tones; nothing is
     * shed for invisible players or for the local player in first person.
     */
    private static void shed(Minecraft client, Signal signal, boolean active) {
        Player player = signal.player;
        if (player.isInvisible() ||
                (player == client.player && client.options.getCameraType().isFirstPerson())) return;
        boolean local = player == client.player;
        int karma = local ? ConduitClientState.karma() :
                ConduitVideoClientState.remoteKarmaValue(player.getId());
        VideoTones tones = VideoTones.of(karma, KarmaRank.of(karma));
        Frame frame = signal.frame(0f, signal.exit < 0 ? -1f : signal.exit);
        // A near-zero heading falls back to +z, so normalising never divides by zero.
        Vec3 heading = signal.heading.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) :
                signal.heading.normalize();
        // One burst marks the tick the surge age reaches 1 and another the first exit tick; each
        // drifts opposite the heading.
        if (active && signal.age == 1 || signal.exit == 0)
            VideoPixelField.burst(frame.center(), 1.0, 0x2e, tones, heading.scale(-0.08), 0.16, 20);
        if (!active) return;
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        double speed = signal.velocity.length();
        // Faster motion sheds more: 4 particles at rest, 7 at 0.5 blocks per tick, capped at 13
        // from 1.5 upward.
        int count = 4 + (int) Math.min(9, speed * 6.0);
        for (int i = 0; i < count; i++) {
            // Samples a box 0.7 wide, 1.8 tall and 0.35 deep in frame coordinates; point shifts y
            // down by one, so heights span from one unit below the centre to 0.8 above it.
            Vec3 at = frame.point((rng.nextDouble() - 0.5) * 0.7,
                    rng.nextDouble() * 1.8, (rng.nextDouble() - 0.5) * 0.35);
            // Particles are thrown back against the heading, harder with speed, plus up to 0.02 of
            // random jitter per axis.
            double drag = 0.05 + speed * 0.12;
            double vx = -heading.x * drag + (rng.nextDouble() - 0.5) * 0.04;
            double vy = -heading.y * drag + (rng.nextDouble() - 0.5) * 0.04;
            double vz = -heading.z * drag + (rng.nextDouble() - 0.5) * 0.04;
            // About half are larger deep or mid-tone pieces of kind 0, about a third are small
            // bright or glow specks of kind 1, and the last 15% are mid-tone kind 2 pieces passed
            // 0.86 instead of 0.9.
            float roll = rng.nextFloat();
            if (roll < 0.50f)
                VideoPixelField.emit(at.x, at.y, at.z, vx, vy, vz,
                        0.03f + 0.07f * rng.nextFloat(), 12 + rng.nextInt(14),
                        rng.nextFloat() < 0.55f ? tones.deep() : tones.mid(),
                        0, 0.9f);
            else if (roll < 0.85f)
                VideoPixelField.emit(at.x, at.y, at.z, vx, vy, vz,
                        0.012f + 0.020f * rng.nextFloat(), 10 + rng.nextInt(12),
                        rng.nextFloat() < 0.5f ? tones.bright() : tones.glow(),
                        1, 0.9f);
            else
                VideoPixelField.emit(at.x, at.y, at.z, vx, vy, vz,
                        0.030f + 0.035f * rng.nextFloat(), 9 + rng.nextInt(8),
                        tones.mid(), 2, 0.86f);
        }
    }

    /**
     * The local player needs both video mode and a surge; remote players rely on remoteSurging for
     * their id.
     */
    private static boolean active(Player player) {
        return player == Minecraft.getInstance().player ?
                ConduitVideoClientState.videoMode() && ConduitVideoClientState.surging() :
                ConduitVideoClientState.remoteSurging(player.getId());
    }

    /**
     * Per-player tracking record: age counts ticks since the surge began or restarted, exit is -1
     * while live and then counts ticks since it ended, and lastEcho holds the age of the last
     * captured echo.
     */
    private static final class Signal {
        final AbstractClientPlayer player;
        final int seed;
        final ArrayDeque<Echo> echoes = new ArrayDeque<>();
        Vec3 lastPosition;
        Vec3 velocity = Vec3.ZERO;
        Vec3 heading;
        int age;
        int exit = -1;
        int lastEcho;

        Signal(AbstractClientPlayer player) {
            this.player = player;
            // Hashing the UUID keeps the seed the same if the signal is dropped and recreated, so
            // the slice scatter and glitch patterns repeat for the same player.
            seed = player.getUUID().hashCode();
            lastPosition = player.position();
            heading = player.getLookAngle();
        }

        void tick(boolean active) {
            age++;
            // Echoes age here and expire after 12 ticks, matching the render window.
            echoes.removeIf(echo -> ++echo.age > 12);
            Vec3 motion = player.position().subtract(lastPosition);
            // A jump of more than eight blocks in one tick counts as a teleport: echoes are
            // dropped and exit is set to 13, so the caller removes the signal at once instead of
            // stretching a trail across the gap.
            if (motion.lengthSqr() > 64.0) {
                echoes.clear();
                exit = 13;
                return;
            }
            if (active) {
                // Restarting from an exit begins a fresh surge at age 0 with no old echoes.
                if (exit >= 0) {
                    age = 0;
                    echoes.clear();
                }
                exit = -1;
                // Below 0.1 blocks of movement per tick, the look direction stands in for the
                // motion direction.
                Vec3 direction = motion.lengthSqr() > 0.01 ?
                        motion.normalize() : player.getLookAngle();
                // A turn is a change of roughly more than 45 degrees from the previous heading,
                // i.e. a dot product below 0.7.
                boolean turn = direction.dot(heading) < 0.7;
                // Echoes need motion above about 0.81 blocks per tick (squared length 0.65) and
                // are captured every four ticks, or every two while turning; at most three are
                // kept, oldest dropped first.
                if (motion.lengthSqr() > 0.65 && age - lastEcho >= (turn ? 2 : 4)) {
                    echoes.add(new Echo(frame(0f, -1f), velocity, age));
                    while (echoes.size() > 3) echoes.removeFirst();
                    lastEcho = age;
                }
                heading = direction;
                velocity = motion;
            } else if (exit < 0) {
                exit = 0;
            } else {
                exit++;
            }
            lastPosition = player.position();
        }

        /**
         * With upright 0, the up axis is the heading itself, so the silhouette lies along its
         * path. With a surge wall, or as the exit eases upright over six ticks, up becomes world
         * up and the body stands.
         */
        Frame frame(float partial, float exitTime) {
            boolean wall = player == Minecraft.getInstance().player ?
                    ConduitVideoClientState.surgeWall() :
                    ConduitVideoClientState.remoteSurgeWall(player.getId());
            Vec3 direction = heading.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : heading.normalize();
            // right is the heading turned 90 degrees in the horizontal plane; a vertical heading
            // has no horizontal part, so +x is used.
            Vec3 right = new Vec3(direction.z, 0, -direction.x);
            if (right.lengthSqr() < 0.01) right = new Vec3(1, 0, 0);
            right = right.normalize();
            float upright = exitTime < 0 ? (wall ? 1f : 0f) :
                    smooth(exitTime / 6f);
            Vec3 up = direction.lerp(UP, upright);
            if (up.lengthSqr() < 0.01) up = UP;
            up = up.normalize();
            // depth completes the set of axes, perpendicular to both right and up.
            Vec3 depth = right.cross(up).normalize();
            // The centre rises from 0.6 to 1.0 above the feet as upright grows, so in a standing
            // frame, point's y = 0 lands on the feet.
            return new Frame(player.getPosition(partial).add(0, 0.6 + upright * 0.4, 0),
                    right, up, depth, player.getSkin().body().texturePath());
        }
    }

    /**
     * Frozen snapshot of a signal's frame; its seed receives the signal age at capture, which
     * varies the slice pattern per echo, and its age counts up to 12 before removal.
     */
    private static final class Echo {
        final Frame frame;
        final Vec3 velocity;
        final int seed;
        int age;

        Echo(Frame frame, Vec3 velocity, int seed) {
            this.frame = frame;
            this.velocity = velocity;
            this.seed = seed;
        }
    }

    /**
     * point maps local coordinates along the three axes with y = 1 at the centre; moved shifts
     * only the centre.
     */
    private record Frame(Vec3 center, Vec3 right, Vec3 up, Vec3 depth, Identifier skin) {
        Vec3 point(double x, double y, double z) {
            return center.add(right.scale(x)).add(up.scale(y - 1.0)).add(depth.scale(z));
        }

        Frame moved(Vec3 offset) {
            return new Frame(center.add(offset), right, up, depth, skin);
        }
    }

    /**
     * Cuts every PARTS box into horizontal slices and draws each slice as a six-faced box, pushed
     * sideways by seeded noise scaled by dispersion. Live silhouettes use the skin with depth
     * testing, a karma tint and an extra glow pass. Echoes use a blended pass and tone colours,
     * and drop about a quarter of their slices.
     */
    private static void silhouette(PoseStack poses, DeferredRenderBuffer buffers,
                                   Vec3 camera, Frame frame, float age, float dispersion,
                                   int alpha, int seed, boolean live, VideoTones tones) {
        if (alpha <= 0) return;
        VertexConsumer skin = buffers.getBuffer(live ? PowerVfxRenderMode.DEPTH_TESTED_WORLD :
                PowerVfxLightPass.blended(frame.center), frame.skin);
        VertexConsumer light = live ? buffers.getBuffer(PowerVfxLightPass.light(frame.center),
                SOLID, 236) : null;
        int skinTint = KarmaPalette.mix(tones.deep(), tones.mid(), 0.55f);
        int index = 0;
        for (float[] part : PARTS) {
            // The 0.5-tall first row gets 3 slices and the 0.75-tall rows get 4, so index runs
            // from 0 to 22 across all parts.
            int slices = part[4] < 0.6 ? 3 : 4;
            for (int j = 0; j < slices; j++, index++) {
                // Addition binds before the mask, so which slices are skipped depends on both the
                // index and the seed.
                if (!live && (index + seed & 3) == 0) continue;
                float peel = (float) noise(seed, index);
                float band = part[4] / slices;
                // Slices start scattering zero to two ticks apart (index % 3), each easing in over
                // three ticks.
                float stagger = smooth((age - index % 3) / 3f);
                double dx = (peel - 0.5) * dispersion * stagger *
                        (live ? 0.35 : 0.65);
                double dz = noise(seed + 7, index) * dispersion * 0.23;
                float y = part[1] + j * band;
                float gap = 0.002f + dispersion * 0.012f;
                Vec3 a = frame.point(part[0] + dx, y + gap, part[2] + dz);
                Vec3 b = frame.point(part[0] + part[3] + dx, y + gap, part[2] + dz);
                Vec3 c = frame.point(part[0] + part[3] + dx, y + band - gap, part[2] + dz);
                Vec3 d = frame.point(part[0] + dx, y + band - gap, part[2] + dz);
                Vec3 back = frame.depth.scale(part[5]);
                int color = live ? skinTint : tones.tone(2 + index % 3);
                // Slice j counts upward from the bottom but texture v grows downward, so slice 0
                // takes the bottom strip: for the body row (v 20, height 12, 4 slices), j = 0
                // covers pixels 29 to 32.
                float v0 = (part[7] + part[9] * (1f - (j + 1f) / slices)) / 64f;
                float v1 = v0 + part[9] / slices / 64f;
                // Draws the front face, then the back, two sides and two caps; every face reuses
                // the slice's front texture strip.
                quad(poses, skin, camera, a, b, c, d, part[6] / 64f, v0,
                        (part[6] + part[8]) / 64f, v1, color, alpha);
                quad(poses, skin, camera, b.add(back), a.add(back), d.add(back), c.add(back),
                        part[6] / 64f, v0, (part[6] + part[8]) / 64f, v1, color, alpha);
                quad(poses, skin, camera, a.add(back), a, d, d.add(back),
                        part[6] / 64f, v0, (part[6] + part[8]) / 64f, v1, color, alpha);
                quad(poses, skin, camera, b, b.add(back), c.add(back), c,
                        part[6] / 64f, v0, (part[6] + part[8]) / 64f, v1, color, alpha);
                quad(poses, skin, camera, d, c, c.add(back), d.add(back),
                        part[6] / 64f, v0, (part[6] + part[8]) / 64f, v1, color, alpha);
                quad(poses, skin, camera, a.add(back), b.add(back), b, a,
                        part[6] / 64f, v0, (part[6] + part[8]) / 64f, v1, color, alpha);
                if (light != null) {
                    // Raising the positive half of a wave that moves along the body to the sixth
                    // power leaves narrow bright bands. A hashed flash of 0.8 fires in two-tick
                    // buckets, and slices whose light stays below 0.03 get no glow.
                    double wave = Math.sin(age * 0.45 - y / 1.8 * 5.0 - part[0] * 3.0);
                    float crawl = (float) Math.pow(Math.max(0.0, wave), 6.0);
                    float flash = VideoPixels.hash(seed + index * 13 +
                            (int) (age / 2f)) > 0.93f ? 0.8f : 0f;
                    float lit = Math.max(crawl, flash);
                    if (lit > 0.03f) {
                        // Glow scales with the silhouette alpha: at the live alpha of 235, it is
                        // 190 times lit.
                        int glow = Math.round(190f * lit * alpha / 235f);
                        quad(poses, light, camera, a, b, c, d,
                                0.5f, 0.5f, 0.5f, 0.5f, tones.glow(), glow);
                        quad(poses, light, camera, b.add(back), a.add(back),
                                d.add(back), c.add(back),
                                0.5f, 0.5f, 0.5f, 0.5f, tones.glow(), glow);
                    }
                }
            }
        }
    }

    /**
     * Drawn only in the first six exit ticks: seven thin lines stacked 0.15 apart along up,
     * alternately drifting right and left and widening as they fade. At exit 3, each line is
     * offset 0.27 with half-width 0.37 and alpha 50.
     */
    private static void shards(PoseStack poses, DeferredRenderBuffer buffers,
                               Vec3 camera, Signal signal, Frame frame,
                               float age, float exit, float dispersion, VideoTones tones) {
        VertexConsumer out = buffers.getBuffer(PowerVfxLightPass.blended(frame.center), SOLID);
        if (exit >= 0f && exit < 6f)
            for (int i = 0; i < 7; i++) {
                Vec3 center = frame.center.add(frame.up.scale((i - 3) * 0.15))
                        .add(frame.right.scale((i % 2 == 0 ? 1 : -1) * exit * 0.09));
                rectangle(poses, out, camera, center, frame.right.scale(0.16 + exit * 0.07),
                        frame.up.scale(0.008), tones.glow(), Math.round((1f - exit / 6f) * 100f));
            }
    }

    /**
     * a and b are half-extents from the centre, so each side of the rectangle is twice their
     * length.
     */
    private static void rectangle(PoseStack p, VertexConsumer v, Vec3 camera, Vec3 center,
                                  Vec3 a, Vec3 b, int rgb, int alpha) {
        quad(p, v, camera, center.subtract(a).subtract(b), center.add(a).subtract(b),
                center.add(a).add(b), center.subtract(a).add(b), 0.5f, 0.5f, 0.5f, 0.5f,
                rgb, alpha);
    }

    // Emits the quad in both windings so it is visible from either side.
    private static void quad(PoseStack p, VertexConsumer out, Vec3 camera, Vec3 a, Vec3 b,
                             Vec3 c, Vec3 d, float u0, float v0, float u1, float v1,
                             int rgb, int alpha) {
        // Positions are made camera-relative before the pose matrix is applied.
        Matrix4f m = p.last().pose();
        vertex(out, m, a.subtract(camera), u0, v1, rgb, alpha);
        vertex(out, m, b.subtract(camera), u1, v1, rgb, alpha);
        vertex(out, m, c.subtract(camera), u1, v0, rgb, alpha);
        vertex(out, m, d.subtract(camera), u0, v0, rgb, alpha);
        vertex(out, m, d.subtract(camera), u0, v0, rgb, alpha);
        vertex(out, m, c.subtract(camera), u1, v0, rgb, alpha);
        vertex(out, m, b.subtract(camera), u1, v1, rgb, alpha);
        vertex(out, m, a.subtract(camera), u0, v1, rgb, alpha);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, float u, float v,
                               int rgb, int alpha) {
        // Colour packs alpha into the top byte over a 24-bit rgb; every vertex gets the same fixed
        // light value and an upward normal.
        out.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(alpha << 24 | rgb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00f000f0)
                .setNormal(0f, 1f, 0f);
    }

    /**
     * Clamped smoothstep 3t² − 2t³: 0 at or below 0, 1 at or above 1; e.g. 0.5 maps to 0.5 and
     * 0.25 to 0.15625.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    // Deterministic hash of (seed, i) mapped to [0, 1).
    private static double noise(int seed, int i) {
        // The long constants widen the int arguments, so the mixing runs in 64 bits before the low
        // 24 bits are kept.
        long x = seed * 0x9e3779b97f4a7c15L + i * 0xbf58476d1ce4e5b9L;
        x ^= x >>> 30;
        x *= 0xbf58476d1ce4e5b9L;
        x ^= x >>> 27;
        return (x & 0xffffffL) / 16777216.0;
    }
}
