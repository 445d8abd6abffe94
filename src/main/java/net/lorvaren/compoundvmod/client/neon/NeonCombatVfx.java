/*
 * Keeps short-lived combat effects in four bounded static queues (shots, melee swings, executes
 * and charge gathers) and draws them each frame as filaments, sparks, rings and ribbons through
 * NeonLight. The shot, melee, execute and gather entry points queue an event, tick ages every
 * queue and drops expired entries, and render walks the queues in a fixed order with the partial
 * tick added to each age so motion stays smooth between ticks. All state is static and shared: the
 * queues, the tick clock, a serial counter that feeds per-event seeds, and scratch arrays that the
 * melee ribbon refills for every band. clear empties the queues but leaves the clock and the
 * serial counter running.
 */
package net.lorvaren.compoundvmod.client.neon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.function.Function;

import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.neon.NeonKarma;
import net.lorvaren.compoundvmod.neon.NeonMeleeChain;
import net.lorvaren.compoundvmod.network.NeonCombatPayload;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/// Client-side combat effects drawn from filament building blocks: charge gathering from the arm to the palm, shots with traveling cores, spiral tails, sparks and impacts, melee slash ribbons and thrusts, and the execute burst. Each effect is queued per event and expires after a fixed number of ticks.
final class NeonCombatVfx {

    private NeonCombatVfx() { }

    /**
     * Lifetimes in ticks. tick increments age before comparing, so a shot is rendered at ages 0
     * through 14 and is dropped on its fifteenth tick.
     */
    private static final int SHOT_LIFE = 14;
    private static final int MELEE_LIFE = 9;
    private static final int EXECUTE_LIFE = 12;
    private static final int GATHER_LIFE = 3;
    /**
     * Per-queue limit on events; add evicts the oldest entry once a queue holds this many.
     */
    private static final int CAP = 28;
    /**
     * Number of segments in a melee arc, so every scratch array below holds one more point than
     * this.
     */
    private static final int ARC_POINTS = 18;

    // Scratch buffers for the melee ribbon, reused every frame.
    private static final Vec3[] ARC = new Vec3[ARC_POINTS + 1];
    /**
     * Per-point widths and alphas filled alongside ARC; each ribbon call reads only the first n
     * entries written for the current band.
     */
    private static final double[] GLOW_W = new double[ARC_POINTS + 1];
    private static final double[] CORE_W = new double[ARC_POINTS + 1];
    private static final int[] GLOW_A = new int[ARC_POINTS + 1];
    private static final int[] CORE_A = new int[ARC_POINTS + 1];

    /// One queued effect: the payload, inherited motion, a random seed and its age in ticks.
    private static final class Event {
        final NeonCombatPayload p;
        final Vec3 inherit;
        final int seed;
        /**
         * Mutated only by tick, which pre-increments it inside the removal predicate.
         */
        int age;
        /**
         * Palette, ember colour and karma profile are all derived once from the payload's karma,
         * so the per-frame drawing code does not look them up again.
         */
        final KarmaPalette palette;
        final int ember;
        final NeonKarma.Profile karma;

        Event(final NeonCombatPayload p, final Vec3 inherit, final int seed) {
            this.p = p;
            this.inherit = inherit;
            this.seed = seed;
            this.palette = KarmaPalette.neon(p.karma());
            this.ember = NeonLight.ember(this.palette, p.karma());
            this.karma = NeonKarma.of(p.karma());
        }
    }

    /**
     * Gathers store the clock value at creation instead of an age; their age is always computed as
     * clock minus born.
     */
    private record Gather(int entity, int hand, int born, KarmaPalette palette) { }

    private static final ArrayDeque<Event> SHOTS = new ArrayDeque<>();
    private static final ArrayDeque<Event> MELEES = new ArrayDeque<>();
    private static final ArrayDeque<Event> EXECUTES = new ArrayDeque<>();
    private static final ArrayDeque<Gather> GATHERS = new ArrayDeque<>();
    /**
     * Tick counter used only by gathers; serial grows with every queued event and feeds the seed.
     */
    private static int clock;
    private static int serial;

    static void clear() {
        SHOTS.clear();
        MELEES.clear();
        EXECUTES.clear();
        GATHERS.clear();
    }

    /**
     * Evicts before adding, so the size never exceeds CAP. The seed mixes the serial and the
     * source id: serial 2 with source 5 gives 2 * 7919 + 5 * 31 = 15993. It offsets every grain
     * lookup for this event.
     */
    private static void add(final ArrayDeque<Event> into, final NeonCombatPayload p, final Vec3 inherit) {
        if (into.size() >= CAP) {
            into.removeFirst();
        }
        into.add(new Event(p, inherit, serial++ * 7919 + p.source() * 31));
    }

    static void shot(final NeonCombatPayload p, final Vec3 inherit) { add(SHOTS, p, inherit); }

    static void melee(final NeonCombatPayload p, final Vec3 inherit) { add(MELEES, p, inherit); }

    /**
     * Executes draw at the payload's origin and use no inherited motion.
     */
    static void execute(final NeonCombatPayload p) { add(EXECUTES, p, Vec3.ZERO); }

    /**
     * At most four gathers are kept at once; the oldest one is dropped first.
     */
    static void gather(final int entity, final int hand, final int karma) {
        if (GATHERS.size() >= 4) {
            GATHERS.removeFirst();
        }
        GATHERS.add(new Gather(entity, hand, clock, KarmaPalette.neon(karma)));
    }

    /**
     * Advances the clock first, so a gather born on clock c is rendered with ages 0 to 3 and is
     * removed on the tick where the clock reaches c + 4.
     */
    static void tick() {
        clock++;
        SHOTS.removeIf(e -> ++e.age > SHOT_LIFE);
        MELEES.removeIf(e -> ++e.age > MELEE_LIFE);
        EXECUTES.removeIf(e -> ++e.age > EXECUTE_LIFE);
        GATHERS.removeIf(g -> clock - g.born > GATHER_LIFE);
    }

    // === geometry helpers ===

    /// The hand position: a palm in front of the eye for the local first-person player, otherwise the captured hand position, falling back to a point ahead of and below the eye.
    static Vec3 palm(final Entity body, final int hand, final float pt) {
        final Minecraft mc = Minecraft.getInstance();
        if (body == mc.player && mc.options.getCameraType().isFirstPerson()) {
            final Vec3 eye = body.getEyePosition(pt);
            final Vec3 look = body.getViewVector(pt);
            Vec3 side = look.cross(new Vec3(0, 1, 0));
            // When looking almost straight up or down the cross product is near zero, so the x
            // axis stands in for the side vector.
            side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
            return eye.add(look.scale(0.55)).add(side.scale(hand == 0 ? -0.30 : 0.30)).add(0, -0.28, 0);
        }
        // The captured hand position can be null, which leads to the fixed offset ahead of and
        // below the eye.
        final Vec3 captured = NeonVfxRenderer.hand(body.getId(), hand, pt);
        if (captured != null) {
            return captured;
        }
        return body.getEyePosition(pt).add(body.getViewVector(pt).scale(0.4)).add(0, -0.22, 0);
    }

    // === rendering ===

    static void render(final Function<Vec3, VertexConsumer> buffers, final PoseStack.Pose pose, final float pt) {
        // Each effect is drawn into the buffer chosen for its anchor: the gathering player's
        // position, a shot or melee target, or the execute origin. Effects with visual scale below
        // 0.9 count as reduced, which raises the shot level of detail by one step.
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        final boolean reduced = ClientPresentationConfig.get().vfxScale() < 0.9;
        for (final Gather g : GATHERS) {
            // Gathers whose entity is missing or is not a player are skipped for this frame but
            // stay queued until they expire.
            if (mc.level.getEntity(g.entity) instanceof Player body) {
                gather(buffers.apply(body.position()), pose, body, g, (clock - g.born) + pt, pt);
            }
        }
        for (final Event e : SHOTS) {
            shot(buffers.apply(e.p.to()), pose, e, e.age + pt, reduced, pt);
        }
        for (final Event e : MELEES) {
            melee(buffers.apply(e.p.to()), pose, e, e.age + pt, pt);
        }
        for (final Event e : EXECUTES) {
            burst(buffers.apply(e.p.from()), pose, e, e.age + pt);
        }
    }

    /// Charge gathering: filaments spiral from the shoulder to the palm, then dissolve.
    private static void gather(final VertexConsumer out, final PoseStack.Pose pose, final Player body, final Gather g, final float age, final float pt) {
        // t runs from 0 to 1 over the gather's three-tick life. Because fade is sin(πt), the
        // effect is invisible at both ends and brightest at t = 0.5.
        final float t = Math.clamp(age / GATHER_LIFE, 0f, 1f);
        final float fade = (float) Math.sin(Math.PI * t);
        final Vec3 hand = palm(body, g.hand, pt);
        final Vec3 shoulder = NeonVfxRenderer.shoulder(body.getId(), g.hand, pt);
        // Without a captured shoulder, the base sits 0.35 above the palm and 0.35 back along the
        // view.
        final Vec3 base = shoulder != null ? shoulder : hand.add(0, 0.35, 0).subtract(body.getViewVector(pt).scale(0.35));
        final Vec3 axis = hand.subtract(base);
        final Vec3 u = NeonLight.perpendicular(axis.normalize());
        final Vec3 v = u.cross(axis.normalize()).normalize();
        // Three strands, spaced about a third of a turn apart by their spin.
        for (int strand = 0; strand < 3; strand++) {
            final double spin = strand * 2.094;
            Vec3 prev = null;
            for (int i = 0; i <= 8; i++) {
                final double f = i / 8.0;
                // Reaches further toward the palm as the charge completes, tightening as it goes.
                final double fork = Math.min(1.0, f * (0.35 + t * 0.9));
                // Worked example: at t = 0 the last point has fork 0.35 and radius 0.07 × 0.65 =
                // 0.0455. At t = 1 fork reaches 1, so the radius drops to 0 and the strands close
                // exactly on the palm.
                final double radius = 0.07 * (1.0 - fork) * (1.0 - t * 0.6);
                final Vec3 p = base.lerp(hand, fork)
                    .add(u.scale(Math.cos(spin + fork * 5.0) * radius))
                    .add(v.scale(Math.sin(spin + fork * 5.0) * radius));
                if (prev != null) {
                    // Strand 0 takes the highlight colour and the others the primary one; the
                    // width narrows toward the palm.
                    NeonLight.taper(out, pose, prev, p, 0.012 * (1.0 - fork * 0.5), 0.010, strand == 0 ? g.palette.highlight() : g.palette.primary(), (int) (170 * fade));
                }
                prev = p;
            }
        }
        // The small ember gathering in the palm.
        NeonLight.spark(out, pose, hand, 0.05 + 0.05 * t, g.palette.primary(), (int) (150 * fade));
        NeonLight.spark(out, pose, hand, 0.018 + 0.02 * t, 0xFFFFFF, (int) (230 * fade));
    }

    private static void shot(final VertexConsumer out, final PoseStack.Pose pose, final Event e, final float age, final boolean reduced, final float pt) {
        final Minecraft mc = Minecraft.getInstance();
        // Kind 1 marks a heavy shot. It is drawn 1.9 times wider and always gathers from hand 0;
        // other shots use the variant as the hand index.
        final boolean heavy = e.p.kind() == 1;
        final Entity shooter = mc.level.getEntity(e.p.source());
        final Vec3 origin = e.p.from();
        final Vec3 target = e.p.to();
        // The first frames draw from the shooter's palm, easing onto the recorded origin.
        final Vec3 live = shooter != null && age < 3 ? palm(shooter, heavy ? 0 : e.p.variant(), pt) : origin;
        // Start moves from the live palm to the recorded origin over three ticks; at age 1.5 it
        // lies halfway between them.
        final Vec3 start = live.lerp(origin, Math.clamp(age / 3f, 0f, 1f));
        final Vec3 axis = target.subtract(start);
        final double length = axis.length();
        // Shots shorter than 0.05 or with non-finite length draw nothing at all, impact included.
        if (length < 0.05 || !Double.isFinite(length)) {
            return;
        }
        final Vec3 d = axis.scale(1 / length);
        final Vec3 u = NeonLight.perpendicular(d);
        final Vec3 v = u.cross(d).normalize();
        final float heat = e.p.heat();
        // Evil karma adds a quarter of the heat to instability; for example, a base of 0.3 with
        // heat 0.8 gives 0.5.
        final float instability = e.karma.instability() + (e.karma.evil() ? 0.25f * heat : 0f);
        // Dividing squared distance by 784 gives 0 inside 28 blocks, 1 up to about 39.6, then a
        // cap of 2. Reduced mode adds 1, so values reach 3. A missing shooter gives 1, and reduced
        // mode is not added in that case because the ternary binds last.
        final int lod = shooter == null ? 1 : (int) Math.min(2, shooter.distanceToSqr(mc.player) / 784.0) + (reduced ? 1 : 0);
        final float scale = heavy ? 1.9f : 1f;

        // 1. The traveling core, fading over the first quarter of the shot's life.
        final float core = Math.max(0f, 1f - age / (SHOT_LIFE * 0.25f));
        if (core > 0f) {
            // The core lasts 3.5 ticks (a quarter of SHOT_LIFE); at age 1.75 core is 0.5. The
            // white inner line fades with core squared, so it disappears faster than the coloured
            // one.
            NeonLight.filament(out, pose, start, target, 0.022 * scale * core + 0.004, NeonLight.heat(e.palette, e.ember, 1.0), (int) (255 * core));
            NeonLight.filament(out, pose, start, target, 0.010 * scale, 0xFFFFFF, (int) (230 * core * core));
        }

        // 2. The energy shell: one wide, faint filament along the path.
        final float shell = Math.max(0f, 1f - age / 5f);
        if (shell > 0f) {
            // The shell lasts five ticks and narrows from full width to 60% as it fades.
            NeonLight.filament(out, pose, start, target, (0.085 + 0.03 * heat) * scale * (0.6 + 0.4 * shell), e.palette.primary(), (int) (95 * shell));
        }
        // Outer rises from 0 to 1 over the first half tick, then falls back to 0 at age 7.
        final float outer = age < 0.5 ? age * 2 : Math.max(0f, 1f - (age - 0.5f) / 6.5f);

        // 2/5. The orbiting tail — good: slow smooth loops; evil: more, faster strands with turbulence that grows with instability.
        if (outer > 0f && lod < 2) {
            final int strands = e.karma.evil() ? 3 : 2;
            // Segment count follows shot length: a 10-block shot gives 25 segments at level 0 and
            // 12 at level 1, through integer division.
            final int segs = Math.clamp((int) (length * 2.5), 10, 48) / (lod + 1);
            final double turns = e.karma.good() ? 1.6 : (e.karma.evil() ? 3.4 + 2.0f * heat : 2.4);
            // The tail radius widens by 8% per tick of age.
            final double radius = (e.karma.evil() ? 0.075 : 0.055) * scale * (1 + age * 0.08);
            for (int s = 0; s < strands; s++) {
                Vec3 prev = null;
                // Strands are evenly spaced around the path and rotate backwards with age, faster
                // for evil karma.
                final double spin = s * Math.PI * 2 / strands - age * (e.karma.evil() ? 1.3 : 0.7);
                for (int i = 0; i <= segs; i++) {
                    final double f = i / (double) segs;
                    // Raising sin(πf) to 0.8 pinches the radius to zero at both ends, so each
                    // strand starts on the start point and ends on the target.
                    final double grow = Math.pow(Math.sin(Math.PI * f), 0.8);
                    double wobble = 1.0;
                    if (e.karma.evil()) {
                        // Turbulence: the radius wobbles along the strand, stronger with instability.
                        wobble = 1 + 0.45 * Math.sin(f * 17 + s * 2.1 + age * 3.1) * instability;
                    }
                    final double ang = spin + f * turns * Math.PI * 2;
                    final Vec3 p = start.add(axis.scale(f))
                        .add(u.scale(Math.cos(ang) * radius * grow * wobble))
                        .add(v.scale(Math.sin(ang) * radius * grow * wobble));
                    // Instability fractures the strand into gaps.
                    final boolean gap = e.karma.evil() && NeonLight.grain(e.seed + s * 101 + i * 13 + (int) age * 7) < 0.12 + 0.25 * instability;
                    // A gap skips drawing but still advances prev, so the strand breaks rather
                    // than bridging the missing segment.
                    if (prev != null && !gap) {
                        NeonLight.filament(out, pose, prev, p, 0.008 * scale, s == 0 ? NeonLight.heat(e.palette, e.ember, 0.86) : e.palette.primary(), (int) (165 * outer));
                    }
                    prev = p;
                }
            }
        }

        // 3. Sparks scattered along the path shortly after launch, drifting outward and with the inherited motion.
        if (age > 1.0 && age < 10) {
            final int sparks = e.karma.evil() ? 9 : 6;
            // sAge falls from 1 at age 1 to 0 at age 10, and spark alpha uses its square.
            final float sAge = 1.0f - (age - 1) / 9f;
            for (int i = 0; i < sparks; i++) {
                final double along = NeonLight.grain(e.seed + i * 37);
                final double scatter = 0.18 * NeonLight.grain(e.seed + i * 53 + 1);
                final double aimAng = NeonLight.grain(e.seed + i * 71 + 2) * Math.PI * 2;
                final Vec3 p = origin.lerp(target, along)
                    .add(u.scale(Math.cos(aimAng) * scatter * (age - 1) * 0.25))
                    .add(v.scale(Math.sin(aimAng) * scatter * (age - 1) * 0.25))
                    .add(e.inherit.scale((age - 1) * 0.25));
                NeonLight.spark(out, pose, p, 0.012, i % 3 == 0 ? 0xFFFFFF : e.palette.primary(), (int) (170 * sAge * sAge), 4);
            }
        }

        // 4. The lingering trail, bending with the inherited motion and sagging slightly over time.
        if (age > 1.5) {
            // The trail fades to zero at age 14, matching SHOT_LIFE.
            final float sAge = Math.max(0f, 1f - (age - 1.5f) / 12.5f);
            // The inherited bend stops growing after 8 ticks, while the downward sag keeps growing
            // by 0.03 per tick.
            final Vec3 curveBias = e.inherit.scale(Math.min(age, 8f) * 0.35).add(0, -0.03 * age, 0);
            Vec3 prev = origin;
            for (int i = 1; i <= 8; i++) {
                final double f = i / 8.0;
                // 4f(1 − f) is 0 at both ends and 1 at the midpoint, so the trail stays pinned to
                // origin and target while its middle bends by the full bias.
                final Vec3 p = origin.lerp(target, f).add(curveBias.scale(4 * f * (1 - f)));
                NeonLight.filament(out, pose, prev, p, 0.010 * scale, e.palette.secondary(), (int) (70 * sAge * sAge));
                prev = p;
            }
        }

        // 6. Impact: a burst with a ring on surfaces, or a rim around the struck entity.
        if (e.p.impact() != 0) {
            impact(out, pose, e, age, d, scale, lod);
        }
    }

    private static void impact(final VertexConsumer out, final PoseStack.Pose pose, final Event e, final float age, final Vec3 d, final float scale, final int lod) {
        final Vec3 at = e.p.to();
        // Impact 1 marks a surface hit with a usable normal. Weakness 1 and 2 enlarge the blast,
        // and weakness 2 also adds impact lines.
        final boolean surface = e.p.impact() == 1;
        final boolean restrain = e.p.weakness() == 1;
        final boolean execute = e.p.weakness() == 2;
        final Vec3 n = surface ? e.p.normal() : d.scale(-1);
        // A near-zero surface normal falls back to the reversed shot direction, the same vector
        // entity hits use.
        final Vec3 normal = n.lengthSqr() < 1.0E-4 ? d.scale(-1) : n;
        final Vec3 u = NeonLight.perpendicular(normal);
        final Vec3 v = u.cross(normal).normalize();
        // The flash lasts 2.5 ticks; the outer coloured spark shrinks toward a 0.05 minimum.
        final float flash = Math.max(0f, 1f - age / 2.5f);
        if (flash > 0f) {
            final double blast = (restrain || execute ? 0.40 : 0.28) * scale;
            NeonLight.spark(out, pose, at, blast * flash + 0.05, e.palette.primary(), (int) (120 * flash), 8);
            NeonLight.spark(out, pose, at, blast * 0.35 * flash + 0.02, 0xFFFFFF, (int) (250 * flash), 6);
        }
        // A faint karma-coloured haze lingering around the impact.
        final float haze = Math.max(0f, 1f - age / (MELEE_LIFE + 1f));
        NeonLight.spark(out, pose, at, (0.55 + 0.35 * (1 - haze)) * scale, e.palette.secondary(), (int) (42 * haze), 8);

        // At the lowest detail the line count drops to four whatever the weakness or karma.
        final int lines = lod >= 2 ? 4 : (execute ? 11 : (restrain ? 6 : (e.karma.evil() ? 10 : 8)));
        // The lines reach full length at age 5 and fade out by age 7.
        final float emerge = Math.min(1f, age / 5f);
        final float fade = Math.max(0f, 1f - age / 7f);
        if (fade > 0f) {
            for (int i = 0; i < lines; i++) {
                // Lines are evenly spaced around the normal, then offset by grain scaled 0.2 for
                // good karma and 0.9 otherwise.
                final double base = (i * Math.PI * 2 / lines) + NeonLight.grain(e.seed + i * 19) * (e.karma.good() ? 0.2 : 0.9);
                // Even fan for good vessels; evil ones get per-line jitter in spread, curl and length.
                final double spread = e.karma.evil() ? (0.55 + 0.5 * NeonLight.grain(e.seed + i * 29)) : 0.7;
                // Spread tilts each line off the surface plane toward the normal.
                final Vec3 radial = normal.scale(spread).add(u.scale(Math.cos(base))).add(v.scale(Math.sin(base))).normalize();
                // Good karma curls every line the same way; other karma picks a sign per line from
                // grain.
                final Vec3 sideway = radial.cross(normal).normalize().scale((e.karma.good() ? 1 : (NeonLight.grain(e.seed + i * 43) < 0.5 ? -1 : 1)) * 0.35);
                final double reach = (e.karma.evil() ? 0.18 + 0.42 * NeonLight.grain(e.seed + i * 61) : 0.30) * scale * (surface ? 1.0 : 0.85);
                Vec3 prev = at;
                for (int s = 1; s <= 4; s++) {
                    final double f = s / 4.0 * emerge;
                    // The sideways term grows with f squared, which makes each line curve instead
                    // of running straight.
                    final Vec3 p = at.add(radial.scale(reach * f)).add(sideway.scale(reach * f * f));
                    // Widths taper from 0.0096 on the first segment to 0.0024 on the fourth. The
                    // first segment is white and the rest cool down the heat ramp.
                    NeonLight.filament(out, pose, prev, p, 0.012 * (1 - s / 5.0), s == 1 ? 0xFFFFFF : NeonLight.heat(e.palette, e.ember, 0.9 - s * 0.12), (int) (200 * fade));
                    prev = p;
                }
            }
        }

        // Two short expanding arcs around the impact point.
        if (lod < 2 && age < 5) {
            for (int ring = 0; ring < 2; ring++) {
                // The arc radius grows 0.06 per tick. The two arcs start half a turn apart plus
                // jitter, span 1.9 radians and sit 0.03 off the surface.
                final double rr = (0.18 + age * 0.06) * scale;
                final double a0 = ring * Math.PI + NeonLight.grain(e.seed + ring) * 1.2;
                Vec3 prev = null;
                final float arcA = 1f - age / 5f;
                for (int i = 0; i <= 6; i++) {
                    final double a = a0 + i / 6.0 * 1.9;
                    final Vec3 p = at.add(u.scale(Math.cos(a) * rr)).add(v.scale(Math.sin(a) * rr)).add(normal.scale(0.03));
                    if (prev != null) {
                        NeonLight.filament(out, pose, prev, p, 0.010, e.palette.highlight(), (int) (150 * arcA));
                    }
                    prev = p;
                }
            }
        }

        if (surface) {
            // The surface ring grows from 0.12 to 0.62 times scale over eight ticks (MELEE_LIFE −
            // 1) and fades out over the same span.
            ring(out, pose, at.add(normal.scale(0.02)), normal, (0.12 + 0.5 * Math.min(1f, age / (MELEE_LIFE - 1f))) * scale, e.palette.primary(), (int) (150 * Math.max(0f, 1f - age / (MELEE_LIFE - 1f))), 16);
        } else {
            rim(out, pose, e, age, at, d);
        }
    }

    /// Entity hit: a short-lived arc around the struck body at impact height, facing the incoming shot.
    private static void rim(final VertexConsumer out, final PoseStack.Pose pose, final Event e, final float age, final Vec3 at, final Vec3 d) {
        final ClientLevel level = Minecraft.getInstance().level;
        // The rim is drawn only up to age 6.
        if (level == null || age > MELEE_LIFE - 3) {
            return;
        }
        final Entity body = level.getEntity(e.p.target());
        if (body == null) {
            return;
        }
        // The arc centres on the body's horizontal position but at the impact height.
        final Vec3 center = new Vec3(body.getX(), at.y, body.getZ());
        final double rr = body.getBbWidth() * 0.62;
        // Faces back along the incoming shot in the horizontal plane; a purely vertical shot has
        // no such direction and draws no rim.
        Vec3 toImpact = new Vec3(-d.x, 0, -d.z);
        if (toImpact.lengthSqr() < 1.0E-4) {
            return;
        }
        toImpact = toImpact.normalize();
        final double fromAngle = Math.atan2(toImpact.z, toImpact.x);
        final float fade = 1f - age / 6f;
        Vec3 prev = null;
        for (int i = 0; i <= 10; i++) {
            // The arc is centred on the incoming side and opens from 0.72 radians at age 0 to its
            // full 2.4 radians by age 1.4.
            final double a = fromAngle + ((i / 10.0) - 0.5) * 2.4 * Math.min(1.0, age / 2f + 0.3);
            final Vec3 p = center.add(Math.cos(a) * rr, 0, Math.sin(a) * rr);
            if (prev != null) {
                // The segment ending at the middle point is drawn white.
                NeonLight.filament(out, pose, prev, p, 0.014, i == 5 ? 0xFFFFFF : e.palette.highlight(), (int) (180 * fade));
            }
            prev = p;
        }
    }

    /**
     * Closes the loop with segments + 1 points, the last landing on the first. A non-positive
     * alpha or radius draws nothing.
     */
    static void ring(final VertexConsumer out, final PoseStack.Pose pose, final Vec3 center, final Vec3 axis, final double radius, final int color, final int alpha, final int segments) {
        if (alpha <= 0 || radius <= 0) {
            return;
        }
        final Vec3 u = NeonLight.perpendicular(axis);
        final Vec3 v = u.cross(axis).normalize();
        Vec3 prev = null;
        for (int i = 0; i <= segments; i++) {
            final double a = i / (double) segments * Math.PI * 2;
            final Vec3 p = center.add(u.scale(Math.cos(a) * radius)).add(v.scale(Math.sin(a) * radius));
            if (prev != null) {
                NeonLight.filament(out, pose, prev, p, 0.012, color, alpha);
            }
            prev = p;
        }
    }

    private static void melee(final VertexConsumer out, final PoseStack.Pose pose, final Event e, final float age, final float pt) {
        final Minecraft mc = Minecraft.getInstance();
        final Entity striker = mc.level.getEntity(e.p.source());
        if (striker == null) {
            return;
        }
        // The variant holds the encoded chain step. Flag bit 1 marks a hit and bit 2 mirrors the
        // swing for the off hand.
        final NeonMeleeChain.Step step = NeonMeleeChain.Step.decode(e.p.variant());
        final boolean mirror = (e.p.flags() & 2) != 0;
        final boolean hit = (e.p.flags() & 1) != 0;
        final Vec3 look = striker.getViewVector(pt);
        // The slash frame uses only the horizontal part of the view; looking straight up or down
        // falls back to +z.
        Vec3 fwd = new Vec3(look.x, 0, look.z);
        if (fwd.lengthSqr() < 1.0E-4) {
            fwd = new Vec3(0, 0, 1);
        }
        fwd = fwd.normalize();
        final Vec3 side = fwd.cross(new Vec3(0, 1, 0)).normalize();
        // The swing centres at 62% of the striker's height, 0.35 ahead of them.
        final Vec3 center = striker.getPosition(pt).add(0, striker.getBbHeight() * 0.62, 0).add(fwd.scale(0.35));
        // Per-step tilt of the slash plane, mirrored for the off hand.
        final double tilt = mirror ? -switch (step) {
            case STRIKE_1 -> 0.62;
            case STRIKE_2 -> -0.52;
            case AIR -> 1.45;
            case DASH -> 0.12;
            case STRIKE_3 -> 0.0;
        } : switch (step) {
            case STRIKE_1 -> 0.62;
            case STRIKE_2 -> -0.52;
            case AIR -> 1.45;
            case DASH -> 0.12;
            case STRIKE_3 -> 0.0;
        };
        // Tilt rotates the up axis toward the side vector: 0 keeps it vertical, while AIR's 1.45
        // leaves it mostly sideways. The slash plane is spanned by fwd and axisZ.
        final Vec3 axisY = new Vec3(0, 1, 0).scale(Math.cos(tilt)).add(side.scale(Math.sin(tilt)));
        final Vec3 axisX = fwd;
        final Vec3 axisZ = axisY.cross(fwd).normalize();
        // The swing reaches full extent at 2.2 ticks. It holds full brightness until age 2, then
        // fades to zero at age 9, matching MELEE_LIFE.
        final float grow = Math.min(1f, age / 2.2f);
        final float fade = age < 2f ? 1f : Math.max(0f, 1f - (age - 2f) / 7f);

        if (step == NeonMeleeChain.Step.STRIKE_3) {
            // The third strike: a forward thrust of three lines with a bright center.
            for (int s = 0; s < 3; s++) {
                // The three lines sit at −0.12, 0 and 0.12 along axisZ. They start 1.5 times that
                // far apart, converge to 0.3 at the tip and extend from 0.4 to 1.8 ahead.
                final Vec3 offset = axisZ.scale((s - 1) * 0.12);
                final Vec3 a = center.add(offset.scale(1.5));
                final Vec3 b = center.add(fwd.scale(0.4 + 1.4 * grow)).add(offset.scale(0.3));
                final double width = s == 1 ? 0.030 : 0.014;
                NeonLight.filament(out, pose, a, b, width, s == 1 ? NeonLight.heat(e.palette, e.ember, 0.95) : e.palette.primary(), (int) (210 * fade));
            }
        } else {
            // One continuous ribbon sweeping the tilted plane.
            final double sweepHalf = step == NeonMeleeChain.Step.DASH ? 2.6 : 2.1;
            final double radius = step == NeonMeleeChain.Step.AIR ? 1.0 : 1.15;
            // Unmirrored swings run from −sweepHalf/2 to +sweepHalf/2 (−1.05 to 1.05 for 2.1);
            // mirrored ones run the other way.
            final double start = sweepHalf * ((mirror ? 1 : -1) * 0.5);
            final double end = -start;
            final double head = start + (end - start) * grow;
            // The tail trails the head by 55% of the sweep. At grow 0.5 the head is at 0 and the
            // tail at −1.155, so points before the start are skipped and n counts only the kept
            // points.
            final double tail = head - (end - start) * 0.55;
            final int bands = e.karma.evil() ? 2 : 1;
            for (int band = 0; band < bands; band++) {
                // Evil karma adds a second band, 0.14 inside the first.
                final double r = radius - band * 0.14;
                int n = 0;
                for (int i = 0; i <= ARC_POINTS; i++) {
                    final double raw = i / (double) ARC_POINTS;
                    final double a = tail + (head - tail) * raw;
                    if (mirror ? a > start : a < start) {
                        continue;
                    }
                    ARC[n] = center.add(axisX.scale(Math.cos(a) * r)).add(axisZ.scale(Math.sin(a) * r));
                    // Widths and alphas rise with raw, so the tail end is thin and faint. Over the
                    // last 14% the glow narrows to 30% at the head, as at raw = 1.
                    final double fall = 1 - 0.7 * Math.max(0, (raw - 0.86) / 0.14);
                    GLOW_W[n] = 0.050 * raw * fall;
                    GLOW_A[n] = (int) (90 * fade * raw);
                    CORE_W[n] = (0.012 * raw + 0.004) * (1 - 0.5 * Math.max(0, (raw - 0.86) / 0.14));
                    CORE_A[n] = (int) (220 * fade * raw);
                    n++;
                }
                // Both ribbons must be drawn before the next band overwrites the shared arrays.
                NeonLight.ribbon(out, pose, ARC, GLOW_W, GLOW_A, n, e.palette.primary());
                NeonLight.ribbon(out, pose, ARC, CORE_W, CORE_A, n, band == 0 ? NeonLight.heat(e.palette, e.ember, 0.9) : e.palette.secondary());
            }
        }

        // A hit flashes at the contact point and throws short rays.
        if (hit && age < MELEE_LIFE - 4) {
            final Vec3 at = e.p.to();
            final float sparkAge = 1f - age / (MELEE_LIFE - 4f);
            NeonLight.spark(out, pose, at, 0.22 * sparkAge + 0.04, e.palette.primary(), (int) (120 * sparkAge), 6);
            NeonLight.spark(out, pose, at, 0.07 * sparkAge + 0.02, 0xFFFFFF, (int) (230 * sparkAge), 4);
            for (int s = 0; s < 5; s++) {
                // Five rays about a fifth of a turn apart, jittered and biased forward along the
                // swing direction. They reach 0.35 long at age 3.
                final double a = s * 1.2566 + NeonLight.grain(e.seed + s) * 0.5;
                final Vec3 dir = axisX.scale(0.4).add(axisZ.scale(Math.cos(a))).add(new Vec3(0, Math.sin(a) * 0.6, 0)).normalize();
                NeonLight.filament(out, pose, at, at.add(dir.scale(0.35 * Math.min(1f, age / 3f))), 0.010, NeonLight.heat(e.palette, e.ember, 0.85), (int) (190 * sparkAge));
            }
        }
    }

    private static void burst(final VertexConsumer out, final PoseStack.Pose pose, final Event e, final float age) {
        final Vec3 at = e.p.from();
        final var palette = e.palette;
        // For the first three ticks, ten short filaments converge from radius 0.9 onto the point
        // as alpha rises. The method then returns before any flash is drawn.
        if (age < 3) {
            // Gather tightening inward before the flash.
            final float tight = age / 3f;
            for (int i = 0; i < 10; i++) {
                final Vec3 dir = new Vec3(
                    NeonLight.grain(e.seed + i * 3) - 0.5,
                    NeonLight.grain(e.seed + i * 3 + 1) - 0.5,
                    NeonLight.grain(e.seed + i * 3 + 2) - 0.5
                ).normalize();
                final double r = 0.9 * (1 - tight);
                NeonLight.filament(out, pose, at.add(dir.scale(r + 0.25)), at.add(dir.scale(r)), 0.012, palette.primary(), (int) (200 * tight));
            }
            NeonLight.spark(out, pose, at, 0.08 + 0.10 * tight, NeonLight.heat(palette, e.ember, 0.95), (int) (200 * tight), 6);
            return;
        }
        // t runs from 0 at age 3 to 1 at age 12; at age 7.5 it is 0.5.
        final float t = (age - 3) / (EXECUTE_LIFE - 3f);
        final float life = 1f - t;
        // The white-hot flash...
        NeonLight.spark(out, pose, at, 0.55 * (1 - t) * (1 - t) + 0.05, 0xFFFFFF, (int) (255 * life * life), 8);
        NeonLight.spark(out, pose, at, 0.90 * (1 - t * 0.5), palette.primary(), (int) (90 * life), 8);
        // ...and the filament burst: the charge released as crooked lightning.
        for (int i = 0; i < 14; i++) {
            final Vec3 dir = new Vec3(
                NeonLight.grain(e.seed + i * 5 + 9) - 0.5,
                NeonLight.grain(e.seed + i * 5 + 10) - 0.5,
                NeonLight.grain(e.seed + i * 5 + 11) - 0.5
            ).normalize();
            // Each ray reaches 0.35 plus 0.9 times its grain, expanding to full length by t = 1/3,
            // which is age 6.
            final double reach = (0.35 + 0.9 * NeonLight.grain(e.seed + i * 5 + 12)) * Math.min(1f, t * 3f);
            // Two-segment crackle: each ray bends at its midpoint.
            final Vec3 kink = NeonLight.perpendicular(dir).scale(0.12 * (NeonLight.grain(e.seed + i * 5 + 13) - 0.5));
            final Vec3 mid = at.add(dir.scale(reach * 0.5)).add(kink);
            final Vec3 tip = at.add(dir.scale(reach));
            NeonLight.filament(out, pose, at, mid, 0.016, NeonLight.heat(palette, e.ember, 0.95), (int) (230 * life));
            NeonLight.filament(out, pose, mid, tip, 0.010, palette.primary(), (int) (200 * life));
        }
    }
}
