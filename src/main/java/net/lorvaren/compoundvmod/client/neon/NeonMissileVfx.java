/*
 * Turns server snapshots of Neon missiles into client-side visuals: trails, launch flashes, target
 * lock markers, salvo charge-up effects and impact bursts. Payloads reach accept on the client
 * thread. accept updates one Track per missile in TRACKS and queues short-lived Launch, Lock and
 * Salvo events in bounded deques. tick advances a shared clock, ages every Track and prunes
 * anything past its lifetime. render then draws everything from these static collections, using
 * partial ticks to interpolate between samples. clear empties every collection but leaves the
 * clock running, so birth stamps recorded afterwards still compare correctly against it.
 */
package net.lorvaren.compoundvmod.client.neon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.neon.NeonKarma;
import net.lorvaren.compoundvmod.neon.NeonMissileSalvo;
import net.lorvaren.compoundvmod.network.NeonMissilePayload;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Presentation-only buffered Neon energy salvos.  The server streams owned missile snapshots; this
 * layer smooths, tapers, and fades them.
 */
final class NeonMissileVfx {
    /**
     * Maximum number of position samples kept per track; the path deque holds the newest sample
     * first.
     */
    private static final int HISTORY = 16;
    /**
     * Ticks a track stays alive after it ends before tick removes it; trailFade also uses it as
     * the divisor for its fade-out.
     */
    private static final int FADE = 10;
    /**
     * Impact drawing stops once ended plus partial exceeds 9, which is before the track is removed
     * at ended 11, so the impact always plays out in full.
     */
    private static final int IMPACT_LIFE = 9;
    /**
     * Launch and lock lifetimes serve twice: tick uses them to prune, and launch and lock use them
     * to normalise age into a 0 to 1 progress value.
     */
    private static final int LAUNCH_LIFE = 7;
    private static final int LOCK_LIFE = 14;
    /**
     * A live track that gets no new snapshot for more than this many ticks is dropped, so a
     * missile that vanishes without an end state does not linger.
     */
    private static final int STALE = 8;

    /**
     * Each key holds the owner id in its high 32 bits and the missile id in its low 32 bits.
     * accept caps the map at 64 tracks.
     */
    private static final Map<Long, Track> TRACKS = new HashMap<>();
    /**
     * accept bounds these deques at 16 launches, 32 locks and 8 salvos, evicting the oldest entry
     * first.
     */
    private static final ArrayDeque<Launch> LAUNCHES = new ArrayDeque<>();
    private static final ArrayDeque<Lock> LOCKS = new ArrayDeque<>();
    private static final ArrayDeque<Salvo> SALVOS = new ArrayDeque<>();

    /**
     * Clock tick of the last camera impulse per owner, used to throttle camera kicks from
     * observed launches.
     */
    private static final Map<Integer, Integer> IMPULSE = new HashMap<>();

    /**
     * Client tick counter. Every born and seen stamp is measured against it, and clear never
     * resets it.
     */
    private static int clock;

    private NeonMissileVfx() {}

    static void register() {
        // Handling is deferred through the client executor, so accept and the static collections
        // run on the client thread rather than the network thread.
        ClientPlayNetworking.registerGlobalReceiver(NeonMissilePayload.TYPE, (payload, context) ->
                context.client().execute(() -> accept(payload)));
    }

    static void clear() {
        TRACKS.clear();
        LAUNCHES.clear();
        LOCKS.clear();
        SALVOS.clear();
        IMPULSE.clear();
    }

    /**
     * Ignores payloads while there is no level or player. A known owner farther than 96 blocks
     * away (squared distance above 9216) is filtered out, but an owner this client cannot resolve
     * is not.
     */
    private static void accept(NeonMissilePayload p) {
        Minecraft c = Minecraft.getInstance();
        if (c.level == null || c.player == null) return;
        Entity owner = c.level.getEntity(p.owner());
        if (owner != null && owner.distanceToSqr(c.player) > 96.0 * 96.0) return;

        // A positive salvo count marks the start of a salvo. It records one Salvo and one Lock per
        // locked entity id, all stamped with the current clock.
        if (p.salvo() > 0) {
            if (SALVOS.size() >= 8) SALVOS.removeFirst();
            SALVOS.add(new Salvo(p.owner(), p.salvo(), clock, p.karma()));
            for (int id : p.lock()) {
                if (LOCKS.size() >= 32) LOCKS.removeFirst();
                LOCKS.add(new Lock(id, clock, p.karma()));
            }
            // Feed the limb accent when a salvo starts while the owner is moving fast enough.
            if (NeonClientState.speed(p.owner()) > 0.3f) NeonVfxRenderer.feed(p.owner(), 0);
        }

        for (NeonMissilePayload.Entry e : p.missiles()) {
            // The mask stops a negative missile id from sign-extending over the owner bits. For
            // example, owner 5 with id -1 gives 0x00000005FFFFFFFF.
            long key = ((long) p.owner() << 32) | (e.id() & 0xFFFFFFFFL);
            Track track = TRACKS.get(key);
            if (track == null) {
                // Once 64 tracks exist, new missiles are skipped, but tracks that already exist
                // keep updating.
                if (TRACKS.size() >= 64) continue;
                track = new Track(p.owner(), e.hand());
                TRACKS.put(key, track);
            }
            track.karma = p.karma();
            track.velocity = e.velocity();
            track.target = e.target();
            track.seen = clock;
            // When a track has ended its path is frozen, so the impact and fading trail stay
            // anchored at the last live position.
            if (track.ended < 0) {
                track.path.addFirst(e.pos());
                while (track.path.size() > HISTORY) track.path.removeLast();
            }
            // State 1 marks the snapshot in which the missile is launched. Each such snapshot
            // queues a Launch flash and drives the owner's recoil.
            if (e.state() == 1) {
                if (LAUNCHES.size() >= 16) LAUNCHES.removeFirst();
                // Direction is the normalised velocity. launch falls back to the owner's look
                // angle when this is near zero.
                LAUNCHES.add(new Launch(p.owner(), e.hand(), clock, p.karma(), e.velocity().normalize()));
                // Recoil animation for the owner; the camera kick applies only to the local player
                // and at most once every 4 ticks.
                NeonAnimState anim = NeonClientState.anim(p.owner());
                if (anim != null) anim.shot(e.hand(), false, false, false);
                // The default of -100 lets the first shot always pass. With the last kick at clock
                // 7, a shot at clock 10 gives 3, which is below 4, so no camera kick happens.
                if (owner == c.player && clock - IMPULSE.getOrDefault(p.owner(), -100) >= 4) {
                    IMPULSE.put(p.owner(), clock);
                    NeonCombatCamera.shot(false, false, false, e.hand());
                }
            }
            // Only the first state of 2 or more ends a track. Setting ended to 0 starts the fade
            // countdown, and later end states cannot overwrite the stored state or normal.
            if (e.state() >= 2 && track.ended < 0) {
                track.state = e.state();
                track.normal = e.normal();
                track.ended = 0;
            }
        }
    }

    /**
     * The clock advances first, then each track ages. An ended track counts ended up from 0 and is
     * removed when it exceeds FADE, 11 ticks after it ends. && binds tighter than ||, so the
     * staleness test applies only to live tracks.
     */
    static void tick() {
        clock++;
        TRACKS.values().removeIf(t -> {
            t.age++;
            if (t.ended >= 0) t.ended++;
            return t.ended > FADE || t.ended < 0 && clock - t.seen > STALE;
        });
        LAUNCHES.removeIf(l -> clock - l.born > LAUNCH_LIFE);
        LOCKS.removeIf(l -> clock - l.born > LOCK_LIFE);
        // A salvo stays until 4 ticks after the launch tick of its last missile, which leaves room
        // for anticipate to finish. Math.max keeps the index non-negative.
        SALVOS.removeIf(s -> clock - s.born > NeonMissileSalvo.launchTick(Math.max(0, s.count - 1)) + 4);
    }

    /**
     * Draws salvo charge-ups, then launches, then locks, then every track. buffers picks a vertex
     * consumer for each anchor position. A presentation scale below 0.9 adds one level of detail
     * reduction.
     */
    static void render(Function<Vec3, VertexConsumer> buffers, PoseStack.Pose pose, float partial) {
        Minecraft c = Minecraft.getInstance();
        if (c.level == null || c.player == null) return;
        boolean reduced = ClientPresentationConfig.get().vfxScale() < 0.9;

        for (Salvo s : SALVOS) anticipate(buffers, pose, s, partial);
        for (Launch l : LAUNCHES) launch(buffers, pose, l, partial);
        for (Lock l : LOCKS) lock(buffers, pose, l, partial);

        for (Track t : TRACKS.values()) {
            Vec3 head = head(t, partial);
            if (head == null) continue;
            double distance = Math.sqrt(head.distanceToSqr(c.player.position()));
            // Example: a head 30 blocks away with reduced effects gives lod 1 + 1 = 2. That means
            // one wake strand, no curls, no comet streamers and a fading trail of at most 4
            // segments.
            int lod = (distance > 48 ? 2 : distance > 24 ? 1 : 0) + (reduced ? 1 : 0);
            VertexConsumer out = buffers.apply(head);
            // Live tracks draw the full missile. Ended tracks draw only the fading trail and the
            // impact burst.
            if (t.ended < 0) missile(out, pose, t, head, partial, lod);
            else {
                trailFade(out, pose, t, lod);
                impact(out, pose, t, partial);
            }
        }
    }

    /**
     * For a live track with at least two samples, returns the point between the second-newest and
     * newest sample at partial. Ended or single-sample tracks return the newest sample, and empty
     * tracks return null so render skips them.
     */
    private static Vec3 head(Track t, float partial) {
        if (t.path.isEmpty()) return null;
        Vec3 latest = t.path.getFirst();
        if (t.ended < 0 && t.path.size() >= 2) {
            Iterator<Vec3> it = t.path.iterator();
            it.next();
            Vec3 previous = it.next();
            return previous.lerp(latest, partial);
        }
        return latest;
    }

    /**
     * Builds the colour set for a karma value. The accent blends the highlight, a fixed colour or
     * the secondary depending on whether the profile is good, evil or neither. The hot core colour
     * is tinted toward the ember only for evil karma.
     */
    private static Look look(int karma) {
        KarmaPalette palette = KarmaPalette.neon(karma);
        int ember = NeonLight.ember(palette, karma);
        NeonKarma.Profile profile = NeonKarma.of(karma);
        int accent = profile.good()
                ? KarmaPalette.mix(palette.highlight(), 0x8FE6FF, 0.45f)
                : profile.evil() ? KarmaPalette.mix(0xFF7A2A, palette.primary(), 0.30f)
                : palette.secondary();
        return new Look(palette, ember, profile, accent,
                profile.evil() ? KarmaPalette.mix(0xFFFFFF, ember, 0.45f) : 0xFFFFFF);
    }

    /**
     * Lists the head followed by older samples. When head was interpolated from the newest sample,
     * that sample is skipped, giving path.size() points. Otherwise the newest sample is repeated
     * after head, giving path.size() + 1.
     */
    private static List<Vec3> points(Track t, Vec3 head, float partial) {
        List<Vec3> points = new ArrayList<>(t.path.size() + 1);
        points.add(head);
        Iterator<Vec3> it = t.path.iterator();
        if (t.ended < 0 && t.path.size() >= 2) it.next(); // `head` is the interpolated first point.
        while (it.hasNext()) points.add(it.next());

        // For the first few ticks, pull the oldest point toward the owner's palm so a new
        // projectile visibly leaves the hand.
        if (t.age < 3 && t.ended < 0) {
            // The level is not null-checked here. render checks it before any track reaches this
            // call.
            Entity owner = Minecraft.getInstance().level.getEntity(t.owner);
            if (owner != null) {
                Vec3 palm = NeonCombatVfx.palm(owner, t.hand, partial);
                double blend = 1.0 - t.age / 3.0;
                Vec3 origin = points.getLast();
                points.set(points.size() - 1, origin.lerp(palm, blend));
            }
        }
        return points;
    }

    private static void missile(VertexConsumer out, PoseStack.Pose pose, Track t, Vec3 head,
            float partial, int lod) {
        Look look = look(t.karma);
        List<Vec3> points = points(t, head, partial);
        double speed = t.velocity.length();
        var level = Minecraft.getInstance().level;
        Entity target = t.target >= 0 ? level.getEntity(t.target) : null;
        // terminal is 0 without a target. Otherwise it rises from 0 at 5.5 blocks to 1 within 1.5
        // blocks of the target's point at 55% of its height. Example: 3.5 blocks gives 1 - 2/4 =
        // 0.5.
        double terminal = target == null ? 0.0 : Math.clamp(1.0
                - ((head.distanceTo(target.position().add(0.0, target.getBbHeight() * 0.55, 0.0)) - 1.5)
                / 4.0), 0.0, 1.0);
        // The length never exceeds points.size() - 1, so points.get(length) below stays in range.
        // It is 0 when only one point exists, and then no wake is drawn.
        int length = trailLength(speed, terminal, points.size());
        if (length >= 1) {
            // The wake's center is exactly the sampled flight path. Multiple helical filaments orbit that
            // centerline with a rotation derived only from age/sample and never from camera position.
            for (int j = 1; j <= length; j++) {
                Vec3 a = points.get(j - 1);
                Vec3 b = points.get(j);
                double t0 = (j - 1) / (double) length;
                double t1 = j / (double) length;
                // The taper shrinks both filaments toward the tail. At t0 = 0.5 the width factor
                // is 0.5^1.2, about 0.44.
                double taper = Math.pow(1.0 - t0, 1.2);
                NeonLight.filament(out, pose, a, b, (0.034 + 0.012 * terminal) * taper,
                        look.karma.evil() ? NeonLight.heat(look.palette, look.ember, 0.62) : look.palette.primary(),
                        (int) (150 * (1.0 - t1 * 0.5)));
                NeonLight.filament(out, pose, a, b, (0.011 + 0.004 * terminal) * taper + 0.002, look.hot,
                        (int) (255 * (1.0 - t1 * 0.6)));
            }
            // Each strand is offset by an equal share of a full turn. Evil missiles get three
            // strands that spin faster with age, and lod 2 leaves a single strand.
            int strands = lod >= 2 ? 1 : (look.karma.evil() ? 3 : 2);
            for (int s = 0; s < strands; s++) {
                Vec3 last = null;
                double phase = s * Math.PI * 2.0 / strands - t.age * (look.karma.evil() ? 0.7 : 0.45);
                for (int j = 0; j <= length; j++) {
                    double u = j / (double) length;
                    Vec3 p = points.get(j);
                    Vec3 before = points.get(Math.max(0, j - 1));
                    Vec3 after = points.get(Math.min(points.size() - 1, j + 1));
                    // Lower indices are newer, so before minus after points forward along the
                    // flight. It falls back to the velocity, then to a fixed axis when both are
                    // degenerate.
                    Vec3 dir = before.subtract(after);
                    if (dir.lengthSqr() < 1.0e-8) dir = t.velocity;
                    dir = dir.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : dir.normalize();
                    Vec3 side = NeonLight.perpendicular(dir);
                    Vec3 lift = side.cross(dir).normalize();
                    // accel is the discrete second difference of the path. Scaling it by -1.6u
                    // pushes strands away from the inside of curves, more strongly toward the
                    // tail.
                    Vec3 accel = before.add(after).subtract(p.scale(2.0));
                    // The radius widens from 0.05 at the head to 0.18 at the tail. Evil karma
                    // jitters it by up to 17.5% either way using grain seeded from age, strand and
                    // sample.
                    double radius = (0.050 + 0.130 * u) * (look.karma.evil()
                            ? 1.0 + 0.35 * (NeonLight.grain(t.age * 7 + s * 13 + j) - 0.5) : 1.0);
                    double angle = phase + u * 5.0;
                    Vec3 at = p.add(side.scale(Math.cos(angle) * radius))
                            .add(lift.scale(Math.sin(angle) * radius))
                            .add(accel.scale(-1.6 * u));
                    if (last != null) {
                        // On evil missiles, segments in the back half are dropped whenever the
                        // seeded grain is below 0.30, which gives a torn look.
                        boolean torn = look.karma.evil() && u > 0.5
                                && NeonLight.grain(t.age * 31 + s * 97 + j * 13) < 0.30;
                        if (!torn) {
                            NeonLight.filament(out, pose, last, at, 0.0055 * (1.0 - u * 0.4),
                                    s == 0 ? look.accent : look.palette.primary(), (int) (170 * (1.0 - u)));
                        }
                    }
                    last = at;
                }
                // Good missiles end each strand with a curl along the tail's tangent, turning the
                // opposite way for every other strand.
                if (look.karma.good() && last != null && lod < 2) {
                    Vec3 tail = points.get(length);
                    Vec3 dir = points.get(length - 1).subtract(tail);
                    if (dir.lengthSqr() > 1.0e-6) {
                        dir = dir.normalize();
                        Vec3 side = NeonLight.perpendicular(dir);
                        Vec3 previous = last;
                        for (int i = 1; i <= 5; i++) {
                            Vec3 p = NeonTrailShape.curl(last, dir.scale(-1.0), side, side.cross(dir),
                                    0.35, s == 0 ? 1.0 : -1.0, i / 5.0);
                            NeonLight.filament(out, pose, previous, p, 0.004, look.accent,
                                    (int) (110 * (1.0 - i / 5.0)));
                            previous = p;
                        }
                    }
                }
            }
        }

        // A compact comet head: hot center, a palette-colored corona, and two short spiralling
        // streamers behind it.
        NeonLight.dot(out, pose, head, 0.042 + 0.020 * terminal, look.hot, 255);
        NeonLight.dot(out, pose, head, 0.085, look.karma.evil() ? NeonLight.heat(look.palette, look.ember, 0.7)
                : look.palette.primary(), (int) (90 + 60 * terminal));
        // Streamers are skipped at lod 2 and when the missile is nearly stationary, because they
        // need a usable velocity direction.
        if (lod < 2 && speed > 0.001) {
            Vec3 dir = t.velocity.normalize();
            Vec3 side = NeonLight.perpendicular(dir);
            Vec3 lift = side.cross(dir).normalize();
            for (int k = 0; k < 2; k++) {
                Vec3 last = head;
                for (int i = 1; i <= 4; i++) {
                    double u = i / 4.0;
                    double angle = k * Math.PI + u * 3.0 + t.age * 0.6;
                    Vec3 p = head.subtract(dir.scale(0.28 * u))
                            .add(side.scale(Math.cos(angle) * 0.05 * u))
                            .add(lift.scale(Math.sin(angle) * 0.05 * u));
                    NeonLight.filament(out, pose, last, p, 0.003, look.hot, (int) (200 * (1.0 - u)));
                    last = p;
                }
            }
        }
    }

    /**
     * Number of trail segments to draw: grows with speed, shrinks near the target, is at least 3
     * and never exceeds the segments available.  {@code pointCount} is the number of points
     * between the newest and oldest existing samples, inclusive.
     */
    static int trailLength(double speed, double terminal, int pointCount) {
        // Example: speed 1 and terminal 0.5 give round(10 * 0.8) = 8, clamped to 4 when only 5
        // points exist. Speed 0 gives the minimum of 3, and a single point gives 0.
        long desired = Math.max(3L, Math.round((3.0 + speed * 7.0) * (1.0 - 0.4 * terminal)));
        return (int) Math.min(desired, Math.max(0, pointCount - 1));
    }

    /**
     * life falls linearly from 1 to 0 over FADE ticks and alpha uses life squared: at ended 5,
     * alpha at the head is 120 * 0.25 = 30. Raw samples are used here, not the interpolated head.
     */
    private static void trailFade(VertexConsumer out, PoseStack.Pose pose, Track t, int lod) {
        Look look = look(t.karma);
        float life = 1.0f - t.ended / (float) FADE;
        int length = Math.min(t.path.size() - 1, lod >= 2 ? 4 : 8);
        if (length < 1 || life <= 0.0f) return;
        Iterator<Vec3> it = t.path.iterator();
        Vec3 last = it.next();
        for (int j = 1; j <= length && it.hasNext(); j++) {
            Vec3 p = it.next();
            double u = j / (double) length;
            NeonLight.filament(out, pose, last, p, 0.006 * (1.0 - u), look.palette.primary(),
                    (int) (120 * life * life * (1.0 - u)));
            last = p;
        }
    }

    /**
     * Charge that runs from the chest through the shoulder to the palm during the three ticks
     * before each missile of the salvo launches, with a glow at the palm.
     */
    private static void anticipate(Function<Vec3, VertexConsumer> buffers, PoseStack.Pose pose,
            Salvo s, float partial) {
        // now is measured in fractional ticks since the salvo started. Example: a launch tick of 5
        // at now 3.5 gives lead 1.5 and progress 0.5. Missiles outside their 3-tick window are
        // skipped, and without a shoulder or chest position only the palm glow is drawn.
        var level = Minecraft.getInstance().level;
        Entity owner = level.getEntity(s.owner);
        if (owner == null) return;
        Look look = look(s.karma);
        VertexConsumer out = buffers.apply(owner.position());
        float now = clock - s.born + partial;
        for (int i = 0; i < s.count; i++) {
            float lead = NeonMissileSalvo.launchTick(i) - now;
            if (lead < 0.0f || lead > 3.0f) continue;
            int hand = NeonMissileSalvo.hand(i);
            Vec3 palm = NeonCombatVfx.palm(owner, hand, partial);
            Vec3 shoulder = NeonVfxRenderer.shoulder(owner.getId(), hand, partial);
            Vec3 chest = NeonVfxRenderer.chest(owner.getId(), partial);
            float progress = 1.0f - lead / 3.0f;
            if (shoulder != null && chest != null) {
                double first = chest.distanceTo(shoulder);
                double total = first + shoulder.distanceTo(palm);
                // The lit band's front moves along the chest-to-shoulder-to-palm route while its
                // back trails by up to half that route. Each segment gets brighter toward the
                // front.
                double front = progress * total;
                double back = Math.max(0.0, front - total * 0.50);
                Vec3 last = null;
                for (int k = 0; k <= 8; k++) {
                    double d = back + (front - back) * k / 8.0;
                    Vec3 p = d <= first
                            ? chest.lerp(shoulder, d / Math.max(1.0e-4, first))
                            : shoulder.lerp(palm, (d - first) / Math.max(1.0e-4, total - first));
                    if (last != null) {
                        NeonLight.filament(out, pose, last, p, 0.014, look.palette.primary(), (int) (110 * k / 8.0));
                        NeonLight.filament(out, pose, last, p, 0.004, look.hot, (int) (220 * k / 8.0));
                    }
                    last = p;
                }
            }
            NeonLight.dot(out, pose, palm, 0.030 + 0.030 * progress, look.hot, (int) (200 * progress));
        }
    }

    /**
     * Over LAUNCH_LIFE ticks this layers a palm flash for the first 2 ticks and a ring whose
     * radius grows from 0.05 to 0.21. It adds a sideways arc for 4 ticks, mirrored for hand 0, and
     * three sparks between ticks 1 and 5.
     */
    private static void launch(Function<Vec3, VertexConsumer> buffers, PoseStack.Pose pose, Launch l, float partial) {
        var level = Minecraft.getInstance().level;
        Entity owner = level.getEntity(l.owner);
        if (owner == null) return;
        Look look = look(l.karma);
        float age = clock - l.born + partial;
        float t = age / LAUNCH_LIFE;
        if (t >= 1.0f) return;
        Vec3 palm = NeonCombatVfx.palm(owner, l.hand, partial);
        VertexConsumer out = buffers.apply(palm);
        Vec3 dir = l.direction.lengthSqr() < 1.0e-6 ? owner.getLookAngle() : l.direction;
        if (age < 2.0f) {
            float f = 1.0f - age / 2.0f;
            NeonLight.dot(out, pose, palm, 0.050 * f + 0.015, look.hot, (int) (255 * f));
            NeonLight.dot(out, pose, palm, 0.100 * f + 0.020, look.palette.primary(), (int) (110 * f));
        }
        ring(out, pose, palm.add(dir.scale(0.06)), dir, 0.050 + 0.160 * t, 0.006, look.accent, (int) (190 * (1.0f - t)));
        if (age < 4.0f) {
            float f = 1.0f - age / 4.0f;
            Vec3 side = NeonLight.perpendicular(dir).scale(l.hand == 0 ? -1.0 : 1.0);
            Vec3 last = palm;
            for (int i = 1; i <= 6; i++) {
                double u = i / 6.0;
                Vec3 p = palm.add(dir.scale(0.55 * u)).add(side.scale(Math.sin(Math.PI * u) * 0.100));
                NeonLight.filament(out, pose, last, p, 0.010 * (1.0 - u * 0.6), look.palette.primary(), (int) (180 * f));
                last = p;
            }
        }
        if (age >= 1.0f && age < 5.0f) {
            for (int k = 0; k < 3; k++) {
                // Seeding grain with the birth tick keeps the spark angles the same across frames
                // for one launch.
                double a = NeonLight.grain(l.born * 13 + k * 7) * Math.PI * 2.0;
                Vec3 side = NeonLight.perpendicular(dir);
                Vec3 lift = side.cross(dir).normalize();
                Vec3 out2 = side.scale(Math.cos(a)).add(lift.scale(Math.sin(a)));
                Vec3 p = palm.add(dir.scale(0.20)).add(out2.scale(0.080 * (age - 1.0f)));
                NeonLight.filament(out, pose, p, p.add(out2.scale(0.080)).subtract(dir.scale(0.05)), 0.004,
                        look.hot, (int) (200 * (1.0f - (age - 1.0f) / 4.0f)));
            }
        }
    }

    /**
     * Missing or dead targets get no marker. Three arcs of 0.9 radians, spaced a third of a turn
     * apart, spin in the NeonLight.VIEW_RIGHT and VIEW_UP plane around the target's 55% height
     * point. Evil karma spins the other way and faster.
     */
    private static void lock(Function<Vec3, VertexConsumer> buffers, PoseStack.Pose pose, Lock l, float partial) {
        var level = Minecraft.getInstance().level;
        Entity target = level.getEntity(l.entity);
        if (target == null || !target.isAlive()) return;
        Look look = look(l.karma);
        float age = clock - l.born + partial;
        float t = age / LOCK_LIFE;
        if (t >= 1.0f) return;
        Vec3 at = target.getPosition(partial).add(0.0, target.getBbHeight() * 0.55, 0.0);
        VertexConsumer out = buffers.apply(at);
        double spin = age * (look.karma.evil() ? -0.20 : 0.14);
        for (int k = 0; k < 3; k++) {
            Vec3 last = null;
            for (int i = 0; i <= 5; i++) {
                double a = spin + k * Math.PI * 2.0 / 3.0 + i / 5.0 * 0.90;
                Vec3 p = at.add(NeonLight.VIEW_RIGHT.scale(Math.cos(a) * 0.38)).add(NeonLight.VIEW_UP.scale(Math.sin(a) * 0.38));
                if (last != null) NeonLight.filament(out, pose, last, p, 0.0055, look.accent, (int) (200 * (1.0f - t)));
                last = p;
            }
        }
        if (age < 4.0f) {
            float f = 1.0f - age / 4.0f;
            NeonLight.dot(out, pose, at, 0.060 * f + 0.020, look.hot, (int) (200 * f));
        }
    }

    /**
     * Age counts fractional ticks since the track ended. The burst plane is the hit surface only
     * for state 3 with a real normal; the length check rejects the zero default. Otherwise the
     * plane faces back along the flight. The burst has five phases: a flash before tick 2, inward
     * rays before tick 3, branches from tick 1.5, a ring from tick 1 to 7, and embers from tick 3.
     */
    private static void impact(VertexConsumer out, PoseStack.Pose pose, Track t, float partial) {
        float age = t.ended + partial;
        if (age > IMPACT_LIFE || t.path.isEmpty()) return;
        Look look = look(t.karma);
        Vec3 at = t.path.getFirst();
        Vec3 dir = t.velocity.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : t.velocity.normalize();
        boolean surface = t.state == 3 && t.normal.lengthSqr() > 0.5;
        Vec3 plane = surface ? t.normal : dir.scale(-1.0);
        Vec3 side = NeonLight.perpendicular(plane);
        Vec3 lift = side.cross(plane).normalize();
        float life = 1.0f - age / IMPACT_LIFE;
        if (age < 2.0f) {
            float f = 1.0f - age / 2.0f;
            NeonLight.dot(out, pose, at, 0.090 * f + 0.020, look.hot, (int) (255 * f));
        }
        if (age < 3.0f) {
            float c = age / 3.0f;
            for (int k = 0; k < 6; k++) {
                double a = k * Math.PI / 3.0 + 0.4;
                Vec3 ray = side.scale(Math.cos(a)).add(lift.scale(Math.sin(a))).add(plane.scale(0.40)).normalize();
                // Each ray is a 0.08-long dash that starts 0.58 out and slides inward to the
                // center as c approaches 1.
                NeonLight.filament(out, pose, at.add(ray.scale(0.50 * (1.0f - c) + 0.08)),
                        at.add(ray.scale(0.50 * (1.0f - c))), 0.006, look.palette.primary(), (int) (200 * (1.0f - c)));
            }
        }
        if (age >= 1.5f) {
            float g = Math.min(1.0f, (age - 1.5f) / 4.0f);
            for (int k = 0; k < 5; k++) {
                // The jitter is seeded by owner and index, so every impact from the same owner
                // shares these branch angles.
                double a = k * Math.PI * 2.0 / 5.0 + NeonLight.grain(t.owner * 7 + k) * 0.6;
                Vec3 ray = side.scale(Math.cos(a)).add(lift.scale(Math.sin(a))).add(plane.scale(surface ? 0.15 : 0.50)).normalize();
                Vec3 curl = ray.cross(plane).normalize().scale(0.30);
                Vec3 tip = at.add(ray.scale(0.45 * g)).add(curl.scale(0.45 * g * g));
                if (look.karma.evil()) NeonLight.crackle(out, pose, at, tip, t.owner * 31 + k * 13, age, 1, 0.030, 0.005,
                            k % 2 == 0 ? look.hot : look.accent, (int) (210 * life), 3);
                else {
                    Vec3 last = at;
                    for (int i = 1; i <= 4; i++) {
                        double u = i / 4.0 * g;
                        Vec3 p = at.add(ray.scale(0.45 * u)).add(curl.scale(0.45 * u * u));
                        NeonLight.filament(out, pose, last, p, 0.005, k == 0 ? look.hot : look.accent, (int) (210 * life));
                        last = p;
                    }
                }
            }
        }
        if (age >= 1.0f && age < 7.0f) {
            float r = Math.min(1.0f, (age - 1.0f) / 4.0f);
            float f = 1.0f - (age - 1.0f) / 6.0f;
            // The ring radius grows over 4 ticks to 0.8 on surfaces or to 0.5 otherwise, while
            // alpha fades over 6 ticks.
            ring(out, pose, at.add(plane.scale(0.02)), plane, surface ? 0.150 + 0.650 * r : 0.100 + 0.400 * r,
                    0.007, look.palette.primary(), (int) (200 * f));
            if (surface) {
                for (int k = 0; k < 6; k++) {
                    double a = k * Math.PI / 3.0;
                    Vec3 ray = side.scale(Math.cos(a)).add(lift.scale(Math.sin(a)));
                    NeonLight.filament(out, pose, at.add(ray.scale(0.20 + 0.40 * r)),
                            at.add(ray.scale(0.35 + 0.60 * r)), 0.005, look.hot, (int) (180 * f));
                }
            } else {
                var level = Minecraft.getInstance().level;
                Entity body = level == null ? null : level.getEntity(t.target);
                if (body != null) {
                    Vec3 c = new Vec3(body.getX(), at.y, body.getZ());
                    double radius = body.getBbWidth() * 0.62;
                    // The arc is centred on the side of the body facing the incoming missile, at
                    // impact height. Its span grows to 2 radians as r reaches 1.
                    double base = Math.atan2(-dir.z, -dir.x);
                    Vec3 last = null;
                    for (int i = 0; i <= 8; i++) {
                        double a = base + (i / 8.0 - 0.5) * 2.0 * r;
                        Vec3 p = c.add(Math.cos(a) * radius, 0.0, Math.sin(a) * radius);
                        if (last != null) NeonLight.filament(out, pose, last, p, 0.006, look.accent, (int) (190 * f));
                        last = p;
                    }
                }
            }
        }
        if (age >= 3.0f) {
            for (int k = 0; k < 4; k++) {
                // Embers drift outward by 0.25 per tick after tick 3 at owner-seeded angles and
                // fade with life.
                double a = NeonLight.grain(t.owner * 3 + k * 11) * Math.PI * 2.0;
                Vec3 ray = side.scale(Math.cos(a)).add(lift.scale(Math.sin(a))).add(plane.scale(0.30)).normalize();
                Vec3 p = at.add(ray.scale(0.30 + 0.25 * (age - 3.0f)));
                NeonLight.filament(out, pose, p, p.add(ray.scale(0.12)), 0.0035, look.hot, (int) (180 * life));
            }
        }
    }

    /**
     * Draws a 16-segment circle in the plane perpendicular to normal. A zero or negative alpha
     * draws nothing.
     */
    private static void ring(VertexConsumer out, PoseStack.Pose pose, Vec3 center, Vec3 normal,
            double radius, double width, int rgb, int alpha) {
        if (alpha <= 0) return;
        Vec3 side = NeonLight.perpendicular(normal);
        Vec3 up = side.cross(normal).normalize();
        Vec3 last = null;
        for (int i = 0; i <= 16; i++) {
            double a = i / 16.0 * Math.PI * 2.0;
            Vec3 p = center.add(side.scale(Math.cos(a) * radius)).add(up.scale(Math.sin(a) * radius));
            if (last != null) NeonLight.filament(out, pose, last, p, width, rgb, alpha);
            last = p;
        }
    }

    /**
     * ended is -1 while the missile is in flight, then counts ticks since its end state. seen
     * holds the clock of the last snapshot, age counts ticks since creation and target is -1 when
     * there is none.
     */
    private static final class Track {
        final int owner;
        final int hand;
        int karma;
        int target = -1;
        int state;
        int age;
        int ended = -1;
        int seen;
        final ArrayDeque<Vec3> path = new ArrayDeque<>();
        Vec3 velocity = Vec3.ZERO;
        Vec3 normal = Vec3.ZERO;

        Track(int owner, int hand) { this.owner = owner; this.hand = hand; }
    }

    /**
     * Launch, Lock and Salvo are immutable events stamped with the clock tick at which accept
     * created them.
     */
    private record Launch(int owner, int hand, int born, int karma, Vec3 direction) {}

    private record Lock(int entity, int born, int karma) {}

    private record Salvo(int owner, int count, int born, int karma) {}

    /**
     * Colours resolved by look for one karma value. karma holds the profile that is queried for
     * good or evil.
     */
    private record Look(KarmaPalette palette, int ember, NeonKarma.Profile karma, int accent, int hot) {}
}
