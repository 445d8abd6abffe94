/*
 * Builds the radiation beam's client visuals each frame from glow, line, ring, surface and crackle
 * primitives supplied by BeamLight. Every animation is a periodic function of t, the client clock
 * plus the partial tick, offset per element by seeded grain and noise, so nothing but the residue
 * list is stored between frames. The light function maps a world position to the VertexConsumer
 * used for that spot. Discharge hands the body to column and the hit to impact. leaveResidue adds
 * scars to the shared RESIDUE deque, residue draws and expires them, and clear empties it.
 */
package net.lorvaren.compoundvmod.client.beam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.function.Function;

import net.lorvaren.compoundvmod.combat.beam.BeamPhase;
import net.lorvaren.compoundvmod.combat.beam.BeamTrace;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.power.radiation.RadiationTuning;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The radiation beam, drawn procedurally from glows, lines, rings and surfaces.
 *
 * CHARGING: a breathing core at the chest, filaments that spiral inward faster
 * as the build grows, instability jitter, crackling arcs around the core and a
 * corona underfoot. FIRING: a column from emitter to impact built from noisy
 * layered bands, spiral filaments wrapping it and drifting haze puffs along its
 * length, over a layered impact. RESIDUE: a glowing scar that dims after the
 * shot. Density and opacity follow the build, variant and instability and the
 * client quality settings.
 */
final class RadiationVisual {
    /** Distance kept clear between the beam and the camera. */
    private static final double CAMERA_CLEARANCE = 0.75;

    /** Lingering impact scars, capped at 24 entries. */
    private static final ArrayDeque<Residue> RESIDUE = new ArrayDeque<>();

    /** Palette per variant: {core, bright, primary, deep, haze}. */
    record Palette(int core, int bright, int primary, int deep, int haze) {
        /**
         * Variant 1 selects the first palette; any other value gets the second. Discharge masks
         * with 1 first, but charging, residue and burst pass their tier unmasked.
         */
        static Palette of(int variant) {
            return variant == 1
                    ? new Palette(0xfffbea, 0xffe27a, 0xffc23a, 0xe08a1a, 0x9c6420)
                    : new Palette(0xf0ffe8, 0xb6ff6a, 0x6cff3c, 0x22b84a, 0x3c8c32);
        }
    }

    /**
     * born is the clock tick at creation and life a span in ticks; leaveResidue always sets 60 and
     * stores an already enlarged radius.
     */
    record Residue(Vec3 at, Vec3 normal, double radius, int variant, long born, int life) {}

    private RadiationVisual() {}

    static void clear() {
        RESIDUE.clear();
    }

    /** The charge plume: breathing core + converging coils + instability + arcs + corona. */
    static void charging(
            Function<Vec3, VertexConsumer> light,
            PoseStack.Pose pose,
            Entity shooter,
            float pt,
            float charge,
            float instab,
            int tier,
            int seed,
            float heat
    ) {
        // Config is read once per call, so quality and motion settings stay fixed for the whole
        // plume.
        ClientPresentationConfig p = ClientPresentationConfig.get();
        Palette pal = Palette.of(tier);
        float t = BeamClientState.clock() + pt;
        boolean firstPerson = BeamAnchors.firstPerson(shooter);
        Vec3 center = BeamAnchors.chest(shooter, pt);
        // This emissive consumer, sampled at the chest, serves the core, coils and arcs.
        VertexConsumer em = light.apply(center);

        // A restless core: breathes with instability, jitters when unstable.
        double breathe = 1.0 - instab * 0.45 * BeamLight.noise(seed + 3, t * 2.7)
                + Math.sin(t * 0.7) * 0.08 * p.motionScale();
        double jitter = instab * 0.035 * p.motionScale();
        // Offsets are noise minus 0.5 on BeamLight.right and up, so the core shakes around the
        // chest rather than drifting one way.
        Vec3 coreJ = center
                .add(BeamLight.right.scale((BeamLight.noise(seed, t * 3.1) - 0.5) * jitter))
                .add(BeamLight.up.scale((BeamLight.noise(seed + 9, t * 3.3) - 0.5) * jitter));

        int glowSlices = "low".equals(p.vfxQuality()) ? 1 : 2;
        // Third-person only. Example at charge 0.5 and breathe 1: haze alpha 42, primary 135, core
        // 230, from widest to smallest layer.
        if (!firstPerson) {
            BeamLight.glow(em, pose, coreJ, 0.9 + 1.1 * charge, pal.haze(), (int) ((22 + 40 * charge) * breathe));
            BeamLight.glow(em, pose, coreJ, 0.28 + 0.55 * charge, pal.primary(), (int) ((90 + 90 * charge) * breathe));
            BeamLight.glow(em, pose, coreJ, 0.10 + 0.20 * charge, pal.core(), (int) (230 * breathe));
        }

        // Converging filament coils (steep spiral into the chest).
        int coils = (int) ((8 + 14 * charge) * ("low".equals(p.vfxQuality()) ? 0.5f : 1f));
        // Coil count goes from 8 at charge 0 to 22 at charge 1, halved and truncated on low
        // quality (22 to 11).
        for (int c = 0; c < coils; c++) {
            // phase sweeps 0 to 1 over 14 − 7·charge ticks, so coils converge twice as fast at
            // full charge; grain staggers coils apart.
            double phase = (t / (14.0 - 7.0 * charge) + BeamLight.grain(seed + c * 19)) % 1.0;
            int gen = (int) Math.floor(t / (14.0 - 7.0 * charge) + BeamLight.grain(seed + c * 19));
            Vec3 dir = sphere(seed + c * 37 + gen * 101).scale(1.4 + 0.5 * BeamLight.grain(seed + c * 7 + gen));
            double spin = (1 - phase) * 1.6;
            // The spin axis is perpendicular to dir and vertical; a nearly vertical dir gives a
            // near-zero cross product, so the x axis stands in rather than normalizing zero.
            Vec3 axis = dir.cross(new Vec3(0, 1, 0));
            axis = axis.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : axis.normalize();
            // The head shrinks toward the centre as phase nears 1 while spin unwinds to zero; the
            // tail lags 0.14 in phase, turns less and is clamped at the centre.
            Vec3 a = center.add(rotate(dir, axis, spin).scale(1.0 - phase));
            Vec3 b = center.add(rotate(dir, axis, spin * 0.8).scale(Math.max(0, 1.0 - phase - 0.14)));
            // 0.36 is 0.6 squared: in first person coils whose head is within 0.6 blocks of
            // BeamLight.view are skipped.
            if (firstPerson && a.distanceToSqr(BeamLight.view) < 0.36) continue;
            // sin(π·phase) fades each coil in and out, peaking at 200·breathe when phase is 0.5.
            int alpha = (int) (200 * Math.sin(Math.PI * phase) * breathe);
            BeamLight.taper(em, pose, a, b, 0.018 + 0.020 * charge, 0.004,
                    phase > 0.6 ? pal.bright() : pal.primary(), alpha);
        }

        // Forked arcs flicker around the core, more of them as instability builds.
        if (!firstPerson) {
            // Example: charge 0.5 and instability 0.5 give 2 + (int)(1.5 + 2) = 5 arcs.
            int arcs = 2 + (int) (3 * charge + 4 * instab);
            for (int k = 0; k < arcs; k++) {
                // gen changes every 2 ticks, re-seeding every arc's endpoints at once on a sphere
                // of radius 0.35 + 0.40·charge.
                int gen = (int) Math.floor(t / 2f);
                Vec3 u = center.add(sphere(seed + k * 53 + gen * 11).scale(0.35 + 0.40 * charge));
                Vec3 v = center.add(sphere(seed + k * 61 + gen * 13).scale(0.35 + 0.40 * charge));
                BeamLight.crackle(em, pose, u, v, seed + k * 7, t, 1, 0.08 + 0.10 * instab,
                        0.009 + 0.012 * instab, pal.core(), (int) (170 + 60 * instab), 5);
            }
        }

        // Corona underfoot.
        Vec3 feet = shooter.getPosition(pt).add(0, 0.03, 0);
        // The feet position is raised 0.03 so the corona lies just above the ground.
        VertexConsumer ground = light.apply(feet);
        // wIn loops about every 11.1 ticks (1 / 0.09); the ring grows from 0.5 to 1.5 times its
        // base radius while its alpha falls to zero.
        double wIn = (t * 0.09) % 1.0;
        BeamLight.surface(ground, pose, feet, new Vec3(0, 1, 0), 0.7 + 1.1 * charge, pal.deep(),
                (int) (55 * charge * breathe));
        // Example at charge 1 and wIn 0.5: radius 1.8, alpha 65.
        BeamLight.ring(ground, pose, feet, new Vec3(0, 1, 0), (0.4 + 1.4 * charge) * (0.5 + wIn),
                0.02, pal.primary(), (int) (130 * charge * (1 - wIn)), 28);
    }

    /** The discharge: emitter flash, noisy column, spiral filaments, haze puffs and impact. */
    static void discharge(
            Function<Vec3, VertexConsumer> light,
            PoseStack.Pose pose,
            BeamClientState.Beam beam,
            Entity shooter,
            float pt
    ) {
        ClientPresentationConfig p = ClientPresentationConfig.get();
        Vec3 end = beam.end(pt);
        // With no end position nothing, not even the emitter flash, is drawn.
        if (end == null) return;
        Palette pal = Palette.of(beam.variant & 1);
        float t = BeamClientState.clock() + pt;
        float charge = beam.charge(pt);
        float age = beam.phaseAge(pt);
        boolean collapsing = beam.phase == BeamPhase.COLLAPSE || beam.ended;
        // After the beam ends, collapse comes from beam.collapse; during the COLLAPSE phase it
        // ramps over 8 ticks of phase age (age 4 gives 0.5, so life is 0.5). Both are capped at 1.
        float collapse = collapsing ? Math.min(1f, beam.ended ? beam.collapse(pt) : age / 8f) : 0f;
        float life = 1f - collapse;

        Vec3 emit = BeamAnchors.chest(shooter, pt);
        // The segment is shortened to keep CAMERA_CLEARANCE from the camera; a null result skips
        // the column.
        Vec3[] seg = BeamLight.clipNearCamera(emit, end, CAMERA_CLEARANCE);
        boolean overload = (beam.variant & 2) != 0;
        // Overload makes the radius 35% wider, which also enlarges the impact.
        double radius = RadiationTuning.radius(charge) * (overload ? 1.35 : 1.0);

        // Emitter: a fading flash and an outgoing ring during the first ticks.
        if (!collapsing && age < 8f) {
            // burst falls from 1 at age 0 to 0 at age 8.
            float burst = 1f - age / 8f;
            VertexConsumer em = light.apply(emit);
            if (!BeamAnchors.firstPerson(shooter)) {
                BeamLight.glow(em, pose, emit, (1.0 + 1.4 * charge) * burst, pal.core(),
                        (int) (210 * burst * p.flashScale()));
            }
            Vec3 f = end.subtract(emit).normalize();
            // The ring slides out along the beam and widens: at age 4 and charge 1 its centre is
            // 2.0 ahead and its radius 2.32.
            BeamLight.ring(em, pose, emit.add(f.scale(0.6 + age * 0.35)), f, 0.4 + age * (0.28 + 0.20 * charge),
                    0.035, pal.bright(), (int) (190 * burst), 32);
        }

        // Below life 0.02 the column and impact are dropped as nearly invisible.
        if (seg != null && life > 0.02f) {
            column(light, pose, seg[0], seg[1], radius, pal, t, beam.seed, life, charge, p);
        }

        if (beam.hit != BeamTrace.Hit.NONE && life > 0.02f) {
            Vec3 n = beam.normal != null ? beam.normal : new Vec3(0, 1, 0);
            impact(light.apply(end), pose, end, n, radius, pal, t, beam.seed, life, p);
        }
    }

    /**
     * The firing body: layered bands whose width and opacity churn with scrolling noise,
     * spiral filaments wrapping the column, and drifting haze puffs.
     */
    private static void column(
            Function<Vec3, VertexConsumer> light,
            PoseStack.Pose pose,
            Vec3 emit,
            Vec3 end,
            double radius,
            Palette pal,
            float t,
            int seed,
            float life,
            float charge,
            ClientPresentationConfig p
    ) {
        double length = emit.distanceTo(end);
        // Under 0.2 blocks nothing is drawn, which also keeps the division by length away from
        // tiny values.
        if (length < 0.2) return;
        Vec3 axis = end.subtract(emit).scale(1.0 / length);
        // About 2.2 slices per block, clamped to 8..90: 10 blocks give 22 slices.
        int slices = (int) Math.clamp(length * 2.2, 8, 90);
        Vec3 step = end.subtract(emit).scale(1.0 / slices);
        boolean lowQuality = "low".equals(p.vfxQuality());

        for (int i = 0; i < slices; i++) {
            Vec3 a = emit.add(step.scale(i));
            Vec3 b = a.add(step);
            double along = i / (double) slices;
            // Width ramps from 0.45 to 1 over the first 2.2 blocks, so the column flares out of
            // the emitter; at 1.1 blocks body is 0.725·life.
            double spread = Math.min(1.0, along * length / 2.2);
            double body = (0.45 + 0.55 * spread) * life;
            // Subtracting t scrolls the noise toward the end, about 3 slices per tick for churn
            // and 3.5 for churn2.
            double churn = BeamLight.noise(seed, i * 0.42 - t * 1.25);
            double churn2 = BeamLight.noise(seed + 17, i * 0.23 - t * 0.80);
            VertexConsumer vc = light.apply(a);
            double r = radius * body;
            // Four bands from wide and faint to thin and opaque; the haze band is dropped on low
            // quality.
            if (!lowQuality) {
                BeamLight.line(vc, pose, a, b, r * (1.7 + 0.6 * churn2), pal.haze(), (int) (26 + 22 * churn));
            }
            BeamLight.line(vc, pose, a, b, r * (0.95 + 0.35 * churn2), pal.deep(), (int) (70 + 60 * churn));
            BeamLight.line(vc, pose, a, b, r * (0.42 + 0.16 * churn), pal.primary(), (int) (160 + 70 * churn));
            // The core band ignores churn, so a steady bright line stays inside the churning
            // bands.
            BeamLight.line(vc, pose, a, b, r * 0.16, pal.core(), (int) (235 * life));
        }

        // Spiral filaments: thin bright lines winding around the axis.
        int forks = lowQuality ? 1 : 3;
        Vec3 side = BeamLight.perpendicular(axis);
        // up2 completes a frame with side across the axis, used to wrap filaments and place puffs.
        Vec3 up2 = side.cross(axis).normalize();
        for (int f = 0; f < forks; f++) {
            Vec3 prev = null;
            // Three points per block, clamped to 12..120; 10 blocks give 30 segments per filament.
            int pls = (int) Math.clamp(length * 3.0, 12, 120);
            for (int i = 0; i <= pls; i++) {
                double along = i / (double) pls;
                // The angle turns 2.4 radians per block, rotates over time, and the forks are set
                // 120° apart.
                double ang = along * length * 2.4 - t * 0.55 + f * Math.PI * 2 / 3;
                double wob = radius * (0.55 + 0.25 * BeamLight.noise(seed + f * 13, along * length * 0.8 - t));
                Vec3 pt2 = emit.add(axis.scale(along * length))
                        .add(side.scale(Math.cos(ang) * wob))
                        .add(up2.scale(Math.sin(ang) * wob));
                // The first point only seeds prev; segments join consecutive points.
                if (prev != null) {
                    BeamLight.line(light.apply(pt2), pose, prev, pt2, 0.018, pal.bright(), (int) (150 * life));
                }
                prev = pt2;
            }
        }

        // Haze puffs drifting off-axis (skipped in low quality).
        if (!lowQuality) {
            // One puff per 0.9 blocks, capped at 40: 10 blocks give 11.
            int puffs = (int) Math.min(40, length / 0.9);
            for (int i = 0; i < puffs; i++) {
                double along = (i + BeamLight.grain(seed + i * 5)) / Math.max(1, puffs);
                // escape loops every 20 ticks, carrying a puff from 0.4 to 1.6 radii out while it
                // grows and fades to zero.
                double escape = (t * 0.05 + BeamLight.grain(seed + i * 11)) % 1.0;
                // Stepping 2.39 radians per puff spreads neighbouring puffs to different sides of
                // the column.
                Vec3 q = side.scale(Math.cos(i * 2.39)).add(up2.scale(Math.sin(i * 2.39)));
                Vec3 pt2 = emit.add(axis.scale(along * length)).add(q.scale(radius * (0.4 + 1.2 * escape)));
                BeamLight.glow(light.apply(pt2), pose, pt2, radius * (0.6 + 0.8 * escape), pal.haze(),
                        (int) (40 * (1 - escape) * life));
            }
        }
    }

    /** A pulsing impact with expanding rings and flung sparks. */
    private static void impact(
            VertexConsumer out,
            PoseStack.Pose pose,
            Vec3 at,
            Vec3 normal,
            double radius,
            Palette pal,
            float t,
            int seed,
            float life,
            ClientPresentationConfig p
    ) {
        // boil wavers between 0.8 and 1.0; the outer glow also shrinks with life, the inner ones
        // fade only in alpha.
        double boil = 0.9 + 0.1 * Math.sin(t * 1.3);
        BeamLight.glow(out, pose, at, (1.4 + 1.6 * radius) * boil * life, pal.primary(),
                (int) (110 * life * p.flashScale()));
        BeamLight.glow(out, pose, at, (0.5 + 0.6 * radius) * boil, pal.bright(), (int) (190 * life));
        BeamLight.glow(out, pose, at, 0.22 + 0.25 * radius, pal.core(), (int) (250 * life));
        BeamLight.surface(out, pose, at, normal, (0.9 + 0.9 * radius) * boil, pal.deep(), (int) (120 * life));
        // Two expanding rings.
        for (int ring = 0; ring < 2; ring++) {
            // Each ring loops every 7 ticks, half a cycle apart: at t = 3.5, one has spread 0.5
            // and the other restarts at 0.
            double spread = ((t / 7.0) + ring * 0.5) % 1.0;
            // The rings are lifted 0.03 along the normal.
            BeamLight.ring(out, pose, at.add(normal.scale(0.03)), normal,
                    (0.4 + 2.4 * spread) * (0.7 + radius * 0.5), 0.03, pal.bright(),
                    (int) (170 * (1 - spread) * life), 30);
        }
        // Flung sparks (ballistic).
        Vec3 u = BeamLight.perpendicular(normal);
        // u and v span the surface plane for spark launch directions.
        Vec3 v = normal.cross(u).normalize();
        for (int d = 0; d < 12; d++) {
            // Each of the 12 sparks has its own period of 8 plus 4·grain ticks and its own offset.
            double period = 8.0 + 4.0 * BeamLight.grain(seed + d * 3);
            double lifeD = (t / period + BeamLight.grain(seed + d * 23)) % 1.0;
            int gen = (int) Math.floor(t / period + BeamLight.grain(seed + d * 23));
            double ang = BeamLight.grain(seed + d * 41 + gen * 5) * Math.PI * 2;
            Vec3 vel = normal.scale(0.6).add(u.scale(Math.cos(ang))).add(v.scale(Math.sin(ang))).normalize();
            // Sparks move out along vel and drop by 0.6·lifeD² for a falling arc: at lifeD 0.5
            // they are 0.5·(0.8 + radius) out and 0.15 down.
            Vec3 pos = at.add(vel.scale(lifeD * (0.8 + radius))).add(0, -0.6 * lifeD * lifeD, 0);
            // Sparks start in the core colour and turn bright after 40% of their life.
            BeamLight.glow(out, pose, pos, 0.035 * (1 - lifeD * 0.5),
                    lifeD < 0.4 ? pal.core() : pal.bright(), (int) (220 * (1 - lifeD) * life));
        }
    }

    /** Remember an impact scar. */
    static void leaveResidue(Vec3 at, Vec3 normal, double radius, int tier) {
        // At 24 scars the oldest is dropped first.
        if (RESIDUE.size() >= 24) RESIDUE.removeFirst();
        RESIDUE.add(new Residue(at, normal != null ? normal : new Vec3(0, 1, 0), 0.5 + radius * 0.6, tier,
                BeamClientState.clock(), 60));
    }

    /** Residual scars: a glowing basin that breathes and fades out. */
    static void residue(Function<Vec3, VertexConsumer> light, PoseStack.Pose pose, float pt) {
        long now = BeamClientState.clock();
        Iterator<Residue> it = RESIDUE.iterator();
        while (it.hasNext()) {
            Residue r = it.next();
            // The partial tick is added so fading is smooth; expired scars are removed here during
            // the walk.
            float age = (now - r.born()) + pt;
            if (age > r.life()) {
                it.remove();
                continue;
            }
            // Alpha falls with the square of the life left: halfway gives 0.25, so 22 and 17.
            float left = 1f - age / r.life();
            Palette pal = Palette.of(r.variant());
            VertexConsumer out = light.apply(r.at());
            // The outer basin breathes between 0.7 and 1.0 of its radius; the inner spot stays at
            // 0.4.
            float breathe = 0.85f + 0.15f * (float) Math.sin(age * 0.35f);
            BeamLight.surface(out, pose, r.at(), r.normal(), r.radius() * breathe, pal.deep(),
                    (int) (90 * left * left));
            BeamLight.surface(out, pose, r.at(), r.normal(), r.radius() * 0.4, pal.primary(),
                    (int) (70 * left * left));
        }
    }

    /** An expanding burst: core flash, optional ground rings and three orthogonal rings. */
    static void burst(
            Function<Vec3, VertexConsumer> light,
            PoseStack.Pose pose,
            Vec3 at,
            double radius,
            float age,
            int life,
            int tier,
            boolean solid
    ) {
        // t is the normalized progress from 0 to 1 over life ticks.
        float t = Math.clamp(age / life, 0, 1);
        float fade = (1 - t) * (1 - t);
        Palette pal = Palette.of(tier);
        VertexConsumer out = light.apply(at);
        // Cubic ease-out: at t = 0.5 the rings have reached 0.875 of the radius; fade falls with
        // the square.
        double spread = radius * (1 - Math.pow(1 - t, 3));
        BeamLight.glow(out, pose, at, 0.6 + radius * 0.25 * (1 - t), pal.core(), (int) (200 * fade));
        Vec3 normal = new Vec3(0, 1, 0);
        // solid adds two horizontal ground rings, the darker one slightly inside.
        if (solid) {
            BeamLight.ring(out, pose, at, normal, spread, 0.06 + 0.04 * (1 - t), pal.bright(), (int) (200 * fade), 48);
            BeamLight.ring(out, pose, at, normal, spread * 0.86, 0.12, pal.deep(), (int) (110 * fade), 48);
        }
        // The three rings lie in planes facing BeamLight.forward, up and right.
        for (int plane = 0; plane < 3; plane++) {
            Vec3 n = plane == 0 ? BeamLight.forward : plane == 1 ? BeamLight.up : BeamLight.right;
            BeamLight.ring(out, pose, at, n, spread * 0.7, 0.025, pal.primary(), (int) (120 * fade), 40);
        }
    }

    /**
     * Builds a unit vector from grain values: z and an angle, with sqrt(1 − z²) as the horizontal
     * radius, floored at 0 so sqrt never gets a negative.
     */
    private static Vec3 sphere(int seed) {
        double z = BeamLight.grain(seed) * 2 - 1;
        double theta = BeamLight.grain(seed + 1) * Math.PI * 2;
        double r = Math.sqrt(Math.max(0, 1 - z * z));
        return new Vec3(r * Math.cos(theta), z, r * Math.sin(theta));
    }

    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        return v.scale(Math.cos(angle))
                .add(axis.cross(v).scale(Math.sin(angle)))
                .add(axis.scale(axis.dot(v) * (1 - Math.cos(angle))));
    }
}
