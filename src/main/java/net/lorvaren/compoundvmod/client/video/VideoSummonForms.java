package net.lorvaren.compoundvmod.client.video;

import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.world.phys.Vec3;

/**
 * The figures of the summons, drawn from a {@link Rig} of body points. An
 * Angel has broad feathered wings, a halo over the head and a lance of light.
 * A Demon has broken glass wings, a crown of spikes, glowing eyes, a pulsing
 * core and a barbed tail.
 *
 * <h2>Wings are built from feather blades</h2>
 * Every angel wing element is a tapered blade following a direction from a
 * point on the wing outline, with bright edges and a spine. The wings spread
 * into secondaries, primaries and coverts, and beat with a phase lag toward
 * the outer feathers. The demon's wings are bone spars with glass shards
 * spanning between them.
 */
public final class VideoSummonForms {
    private static final int EDGE = 18;
    // Scratch buffers for curve points and widths, reused by every draw.
    private static final Vec3[] CURVE = new Vec3[24];
    private static final double[] WIDTHS = new double[24];

    public record Rig(Vec3 back, Vec3 right, Vec3 up, Vec3 backward,
                      Vec3 crown, Vec3 headUp, Vec3 headRight, Vec3 headBack, Vec3 face,
                      Vec3 core, Vec3 hand, Vec3 handDown, Vec3 otherHand,
                      Vec3 low, Vec3 tail, double scale) {
    }

    private VideoSummonForms() {
    }

    public static void angel(VideoPixels.Canvas c, VideoTones t, Rig r, float clock,
                             float strike, float stay, int id, float circle) {
        // Stay fades the whole figure. Below 0.01, every alpha would round to nearly zero, so
        // drawing is skipped.
        if (stay <= .01F) return;
        double s = r.scale();
        float force = strike * strike;

        // Summoning sigil behind the figure.
        if (circle > .01F) {
            VideoEffects.sigil(c, t, r.back()
                    .add(r.backward().scale(.40 * s))
                    .add(r.up().scale(-.10 * s)), r.right(), r.up(),
                    1.05 * s * (.80 + .20 * circle), true, clock, circle * stay);
        }

        // Aureole of light behind the figure.
        VideoPixels.halo(c.light(), c.pose(), r.back().add(r.up().scale(-.20 * s)),
                1.25 * s, t.bright(), (int) (22 * stay));

        // Wings at the shoulders.
        double baseBeat = .10 + .20 * Math.sin(clock * .11 + id % 7) - force * .5;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 root = r.back().add(r.right().scale(side * .07 * s));
            // Side is −1 or +1. It mirrors the outward direction and makes the seeds differ, so
            // the two wings flicker differently.
            seraphWing(c, t, root, r.right().scale(side), r.up(), r.backward(), s * .8,
                    baseBeat, clock, stay, id * 31 + side);
        }

        // Ring of gold over the head, tilted back.
        Vec3 center = r.crown().add(r.headUp().scale(.17 * s))
                .add(r.headBack().scale(.1 * s));
        // The halo plane is tilted 0.6 rad (about 34°) from headBack toward headUp.
        Vec3 tilt = r.headBack().scale(Math.cos(.6)).add(r.headUp().scale(Math.sin(.6))).normalize();
        halo(c, t, center, r.headRight(), tilt, .30 * s, clock, stay);

        // Radiant face: a bright pixel under the aureole.
        Vec3 eye = r.face();
        VideoPixels.glow(c.light(), c.pose(), eye.x, eye.y, eye.z, (float) (.016 * s), t, (int) (170 * stay));

        // Heart-light core on the breast.
        Vec3 heart = r.core();
        VideoPixels.halo(c.light(), c.pose(), heart, .32 * s, t.glow(), (int) ((50F + 40F * force) * stay));

        // Lance of light: held point-up, angling forward as the strike lands.
        Vec3 hand = r.hand();
        lance(c, t, hand, r.up(), r.backward().scale(-1), r.right(), s, force, clock, stay, id);

        // Light motes drifting down below the figure.
        for (int i = 0; i < 12; i++) {
            // Motes recycle through fract: u runs from 0 to 1 and wraps, falling up to 0.7 * s
            // while fading linearly to nothing.
            double u = VideoEffects.fract(clock * .035 + VideoEffects.h(id, i));
            Vec3 p = r.low().add(r.right().scale((VideoEffects.h(id, i + 12) - .5) * .55 * s))
                    .add(r.backward().scale((VideoEffects.h(id, i + 24) - .5) * .30 * s))
                    .add(r.up().scale(-u * .7 * s));
            float fade = (float) (1 - u) * stay;
            if ((i & 1) == 0) {
                VideoPixels.glow(c.light(), c.pose(), p.x, p.y, p.z, (float) (.012 * s), t, (int) (210 * fade));
            } else {
                VideoPixels.pixel(c.blocks(), c.pose(), p.x, p.y, p.z, (float) (.026 * s), t.bright(), (int) (200 * fade));
            }
        }
    }

    /** A broad seraph wing: secondaries, primaries and coverts, each a feather blade with its own beat lag. */
    private static void seraphWing(VideoPixels.Canvas c, VideoTones t, Vec3 root, Vec3 outward, Vec3 grow,
                                   Vec3 back, double s, double beat, float clock, float stay, int id) {
        // Beat: the wing plane tilts between outward and up.
        double cb = Math.cos(beat), sb = Math.sin(beat);
        // Beat rotates the wing within the outward/up plane, and a fixed back lean is added. Above
        // is built as the same rotation of grow, so out and above stay roughly orthogonal before
        // normalizing.
        Vec3 out = outward.scale(cb).add(grow.scale(sb)).add(back.scale(.4)).normalize();
        Vec3 above = grow.scale(cb).subtract(outward.scale(sb)).add(back.scale(.08)).normalize();
        Vec3 plane = out.cross(above).normalize();

        // Outline, shoulder to wingtip.
        int n = EDGE;
        for (int i = 0; i < n; i++) {
            // e runs from 0 to 1 across the EDGE points; n − 1 is 17, so the last point lands
            // exactly on e = 1.
            double e = i / (double) (n - 1);
            CURVE[i] = wingAt(root, out, above, back, edgeX(e), edgeY(e), s);
            // The width peaks near e ≈ 0.42, where the sine reaches 1. It is then cut by (1 −
            // 0.6e²), so the tip is 40% of that narrowed value.
            WIDTHS[i] = (.030 + .028 * Math.sin(Math.PI * Math.min(1, e * 1.2))) * s * (1 - .6 * e * e);
        }

        int secondaries = 9, primaries = 8, coverts = 13;
        for (int k = 0; k < secondaries; k++) {
            // The secondaries cover e from 0.02 to 0.52, so they meet the primaries, which start
            // at 0.56 at the wrist. Their angle sweeps from −104° up to about −54°.
            double e = .02 + .50 * k / (secondaries - 1);
            double ang = Math.toRadians(-104 + 50 * (e / .52)) + featherLag(clock, e, id, k);
            double len = (.72 + .36 * (e / .52)) * s;
            blade(c, t, root, out, above, back, plane, e, ang, len, .15 * s, 0, s, clock, stay, id + k * 101, true, k);
        }
        // Primaries: the long outer feathers.
        for (int k = 0; k < primaries; k++) {
            // The primaries fill the outer segment, from e = 0.56 to 1.0. With 8 feathers and k /
            // 7, the last one sits exactly on the wingtip.
            double e = .56 + .44 * k / (primaries - 1);
            double v = k / (double) (primaries - 1);
            double ang = Math.toRadians(-48 + 106 * v) + featherLag(clock, e, id, k + 20);
            double len = (1.12 + .30 * Math.sin(Math.PI * Math.min(1, v * 1.3)) - .25 * v * v) * s;
            blade(c, t, root, out, above, back, plane, e, ang, len, .15 * s * (1 - .2 * v), .006 * s, s, clock, stay, id + 3000 + k * 101, true, k + secondaries);
        }
        // Coverts: shorter feathers layered along the whole edge.
        for (int k = 0; k < coverts; k++) {
            double e = .04 + .88 * k / (coverts - 1);
            // The angle formula switches at the wrist (e = 0.56), matching the two curves of the
            // outline, so the coverts follow each segment's direction.
            double ang = e < .56
                    ? Math.toRadians(-100 + 50 * (e / .56))
                    : Math.toRadians(-50 + 90 * ((e - .56) / .44));
            ang += featherLag(clock, e, id, k + 40);
            double len = (.36 + .14 * Math.sin(Math.PI * e)) * s;
            blade(c, t, root, out, above, back, plane, e, ang, len, .13 * s, .014 * s, s, clock, stay, id + 7000 + k * 101, false, k);
        }

        // Bright band along the wing outline.
        VideoPixels.blade(c.light(), c.pose(), CURVE, WIDTHS, n, t.glow(), t.bright(), t.core(), stay);
        // CURVE[0] is still the wing's shoulder here only because no feather call between the
        // outline fill and this line writes to CURVE.
        Vec3 shoulder = CURVE[0];
        VideoPixels.glow(c.light(), c.pose(), shoulder.x, shoulder.y, shoulder.z, (float) (.02 * s), t, (int) (200 * stay));

        // Motes falling below the wing.
        for (int i = 0; i < 6; i++) {
            double u = VideoEffects.fract(clock * .03 + VideoEffects.h(id, i));
            double e = VideoEffects.h(id, i + 6);
            Vec3 p = wingAt(root, out, above, back, edgeX(e) + .3 * VideoEffects.h(id, i + 12), edgeY(e) - .9 - u * .8, s);
            VideoPixels.glow(c.light(), c.pose(), p.x, p.y, p.z, (float) (.010 * s), t, (int) (200 * stay * (1 - u)));
        }
    }

    /** Feather phase lag: outer parts trail the shoulder's beat, plus a small sway. */
    private static double featherLag(float clock, double e, int id, int k) {
        // The lag is the flap at an earlier time minus the flap now. At the shoulder (e = 0) the
        // first term is zero, and at the tip (e = 1) the feather reads the beat 5 clock units
        // late. The sway term adds at most 0.025 rad.
        return (flapAt(clock - e * 5.0, id) - flapAt(clock, id)) * .7 + Math.sin(clock * .09 + k * .7) * .025;
    }

    /** One feather blade rooted on the wing outline at edge position e. */
    private static void blade(VideoPixels.Canvas c, VideoTones t, Vec3 root, Vec3 out, Vec3 above, Vec3 back,
                              Vec3 plane, double e, double ang, double len, double width, double brow, double s,
                              float clock, float stay, int id, boolean member, int index) {
        Vec3 anchor = wingAt(root, out, above, back, edgeX(e), edgeY(e), s);
        Vec3 dir = out.scale(Math.cos(ang)).add(above.scale(Math.sin(ang))).normalize();
        // Odd-indexed feathers sit 0.004 * s further along the normal, so neighbouring blades do
        // not fight over the same depth.
        lightBlade(c, t, anchor.add(plane.scale(brow + (index & 1) * .004 * s)), dir, plane,
                len, width, clock, stay, id, member, index);
    }

    /**
     * A light feather: three tapering facets, glowing edges and spine, a rare
     * flicker that tears the middle sideways, and on main feathers a glint
     * sliding along the spine and an occasional flash at the tip.
     */
    public static void lightBlade(VideoPixels.Canvas c, VideoTones t, Vec3 anchor, Vec3 dir, Vec3 plane,
                                   double len, double width, float clock, float stay, int id, boolean member, int index) {
        // Rare, frame-held sideways tear of the middle section.
        double tear = 0;
        int frame = (int) (clock / 2F);
        // The hash is keyed on frame = clock / 2, so a tear holds for two clock units and then is
        // re-rolled. About 3 in 100 frames tear, shifting the middle by up to ±0.6 * width.
        if (VideoPixels.hash(id + frame * 7919) < .03F) {
            tear = (VideoPixels.hash(id + frame * 31) - .5) * width * 1.2;
        }
        // This assumes plane is not parallel to dir. Callers get plane from the wing's normal and
        // dir from within the wing plane, so the two stay perpendicular there.
        Vec3 across = plane.cross(dir).normalize();
        double w = width * .5;

        // The root is 0.40 of the half width on each side, the bow widest at 0.90, and the brace
        // at full width at 74% of the length. At width 0.15 that gives 0.03 on each side at the
        // root and 0.075 at the brace.
        double seat = .40;
        Vec3 root0 = anchor.add(across.scale(-w * seat));
        Vec3 root1 = anchor.add(across.scale(w * seat));
        Vec3 bowL = anchor.add(dir.scale(len * .30)).add(across.scale(-w * .90 + tear));
        Vec3 bowR = anchor.add(dir.scale(len * .30)).add(across.scale(w * .90 + tear));
        Vec3 braceL = anchor.add(dir.scale(len * .74)).add(across.scale(-w));
        Vec3 braceR = anchor.add(dir.scale(len * .74)).add(across.scale(w));
        Vec3 tipC = anchor.add(dir.scale(len));

        // Facets: a pale root, the body, a gold tip; the tone shifts by index.
        float cool = (index % 3) * .12F;
        int spine = KarmaPalette.mix(t.core(), t.bright(), .20F + cool);
        int body0 = KarmaPalette.mix(t.bright(), t.mid(), .15F + cool);
        int edge0 = KarmaPalette.mix(t.bright(), t.glow(), .92F);
        float fill = stay * (member ? 1F : .95F);
        VideoPixels.facingQuad(c.blocks(), c.pose(), root0, root1, bowR, bowL, spine, (int) (230 * fill));
        VideoPixels.facingQuad(c.blocks(), c.pose(), bowL, bowR, braceR, braceL, body0, (int) (215 * fill));
        VideoPixels.facingQuad(c.blocks(), c.pose(), braceL, braceR, tipC, tipC, edge0, (int) (205 * fill));

        // Two faint cross lines over the body.
        double lace = Math.max(.004, width * .06);
        for (double g : new double[]{.46, .60}) {
            // g runs from 0.30 (bow) to 0.74 (brace) along the blade, so (g − 0.30) / 0.44 maps it
            // onto the bow–brace edge. For example, g = 0.46 gives about 0.36 of the way.
            Vec3 l = bowL.lerp(braceL, (g - .30) / .44);
            Vec3 r = bowR.lerp(braceR, (g - .30) / .44);
            VideoPixels.line(c.light(), c.pose(), l, r, lace * .6, t.core(), (int) (60 * stay));
        }

        // Glowing outline from the body to the tip.
        VideoPixels.line(c.light(), c.pose(), bowL, braceL, lace, t.glow(), (int) (130 * stay));
        VideoPixels.line(c.light(), c.pose(), bowR, braceR, lace, t.glow(), (int) (130 * stay));
        VideoPixels.line(c.light(), c.pose(), braceL, tipC, lace, t.glow(), (int) (190 * stay));
        VideoPixels.line(c.light(), c.pose(), braceR, tipC, lace, t.glow(), (int) (190 * stay));

        // The central spine.
        VideoPixels.line(c.light(), c.pose(), anchor, anchor.add(dir.scale(len * .90)), lace * .9, t.core(), (int) (120 * stay));

        // Animate: a light flowing outward along the spine, and now and then
        // a flash at the tip.
        if (member) {
            double u = VideoEffects.fract(clock * .040 + VideoPixels.hash(id + 3));
            Vec3 s1 = anchor.add(dir.scale(len * u));
            VideoPixels.pixel(c.light(), c.pose(), s1.x, s1.y, s1.z, (float) (width * .12), t.core(), (int) (200 * stay * (1 - u)));
            int tframe = (int) (clock / 3F);
            if (VideoPixels.hash(id + tframe * 13) < .25F) {
                VideoPixels.glow(c.light(), c.pose(), tipC.x, tipC.y, tipC.z, (float) (width * .08), t, (int) (200 * stay));
            }
        }
    }

    /*
     * Wing outline as two quadratic curves: shoulder to wrist, then wrist to
     * wingtip.
     */
    private static double edgeX(double u) {
        // The outline splits at u = 0.56, the wrist. Each half is rescaled to run from 0 to 1 over
        // its own quadratic. Both curves meet at x = 0.56 and y = 1, so the outline is continuous
        // there.
        if (u < .56) return quad(.04, .08, .56, u / .56);
        return quad(.56, .78, .98, (u - .56) / .44);
    }

    private static double edgeY(double u) {
        if (u < .56) return quad(0, .66, 1, u / .56);
        return quad(1, 1.2, 1.18, (u - .56) / .44);
    }

    /**
     * This is a quadratic Bézier from a to b with control c. For example, quad(0, .66, 1, .5) =
     * 0.33 + 0.25 = 0.58.
     */
    private static double quad(double a, double c, double b, double t) {
        double m = 1 - t;
        return a * m * m + 2 * c * m * t + b * t * t;
    }

    private static Vec3 wingAt(Vec3 root, Vec3 out, Vec3 above, Vec3 back, double x, double y, double s) {
        // The back offset grows with x², so the outer wing curls backward. At x = 1 it is 0.12 *
        // s.
        return root.add(out.scale(x * s)).add(above.scale(y * s)).add(back.scale(.12 * x * x * s));
    }

    private static double flapAt(double t, int id) {
        return .20 * Math.sin(t * .11 + id % 7);
    }

    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /** Radiant halo: a soft outer ring with twinkling squares, a thin inner
        ring, and three sparks orbiting on it. */
    public static void halo(VideoPixels.Canvas c, VideoTones t, Vec3 center, Vec3 column, Vec3 grow,
                            double radius, float clock, float stay) {
        if (stay <= .02F) return;
        // Broad, soft outer ring.
        VideoPixels.flatRing(c.light(), c.pose(), center, column, grow, radius, radius * .22, 40, t.glow(), (int) (70 * stay));
        // Squares circling the rim, twinkling.
        int count = 22;
        for (int i = 0; i < count; i++) {
            // The 22 squares are evenly spaced at 2π/22 apart and turn together at 0.035 rad per
            // clock unit. Glint keeps their alpha between 0.4 and 1.0 of full.
            double a = clock * .035 + i * Math.PI * 2 / count;
            Vec3 p = center.add(column.scale(Math.cos(a) * radius)).add(grow.scale(Math.sin(a) * radius));
            float glint = .7F + .3F * (float) Math.sin(clock * .2 + i * 1.3);
            VideoPixels.flatSquare(c.light(), c.pose(), p, column, grow, radius * .06, (i & 1) == 0 ? t.core() : t.glow(), (int) (235 * stay * glint));
        }
        // Thin inner ring.
        VideoPixels.flatRing(c.light(), c.pose(), center, column, grow, radius * .8, radius * .025, 36, t.core(), (int) (150 * stay));
        // Three sparks orbiting the other way along the inner ring.
        for (int g = 0; g < 3; g++) {
            double ang = -clock * .05 + g * Math.PI * 2 / 3;
            Vec3 gp = center.add(column.scale(Math.cos(ang) * radius * .8))
                    .add(grow.scale(Math.sin(ang) * radius * .8));
            VideoPixels.flatSquare(c.light(), c.pose(), gp, column, grow, radius * .09, t.glow(), (int) (230 * stay));
        }
    }

    /** The lance of light, held point-up, angling forward. */
    private static void lance(VideoPixels.Canvas c, VideoTones t, Vec3 hand, Vec3 up, Vec3 forward,
                              Vec3 right, double s, float force, float clock, float stay, int id) {
        // Force runs from 0 to 1 as strike squared. At 0 the lance points mostly up with a slight
        // forward lean of 0.25. At 1 the up term vanishes and it points straight forward.
        Vec3 aim = up.scale(1 - force).add(forward.scale(.25 + force)).normalize();
        Vec3 tip = hand.add(aim.scale(1.45 * s));
        Vec3 pomme = hand.subtract(aim.scale(.6 * s));
        Vec3 shoulder = hand.add(aim.scale(1.0 * s));
        // Shaft and cross guard.
        VideoPixels.taper(c.light(), c.pose(), pomme, shoulder, .024 * s, .028 * s, t.glow(), t.bright(), t.core(), stay);
        // When aim is parallel to forward, the cross product is near zero, so right is used as the
        // guard axis. This keeps normalize away from a zero vector.
        Vec3 guard = aim.cross(forward).lengthSqr() > 1e-4 ? aim.cross(forward).normalize() : right;
        VideoPixels.taper(c.light(), c.pose(), shoulder.add(guard.scale(-.10 * s)), shoulder.add(guard.scale(.10 * s)),
                .014 * s, .014 * s, t.glow(), t.glow(), t.core(), stay);
        // Head: broad at the guard, drawn to a point, brighter on the strike.
        VideoPixels.taper(c.light(), c.pose(), shoulder, tip, .075 * s, .002 * s, t.glow(), t.bright(), t.core(), stay * (1F + .4F * force));
        // Glows at the point and the butt.
        VideoPixels.glow(c.light(), c.pose(), tip.x, tip.y, tip.z, (float) (.016 * s * (1 + force)), t, (int) (250 * stay));
        VideoPixels.glow(c.light(), c.pose(), pomme.x, pomme.y, pomme.z, (float) (.010 * s), t, (int) (200 * stay));
        // Light leaking off the head.
        for (int i = 0; i < 4; i++) {
            double u = VideoEffects.fract(clock * .05 + VideoEffects.h(id, i + 40));
            Vec3 p = shoulder.lerp(tip, VideoEffects.h(id, i + 44)).add(guard.scale((VideoEffects.h(id, i + 48) - .5) * .12 * s)).add(up.scale(-u * .3 * s));
            VideoPixels.pixel(c.light(), c.pose(), p.x, p.y, p.z, (float) (.008 * s), t.core(), (int) (220 * stay * (1 - u)));
        }
    }

    public static void demon(VideoPixels.Canvas c, VideoTones t, Rig r, float clock,
                             float strike, float stay, int id) {
        if (stay <= .01F) return;
        double s = r.scale();
        float flare = strike * strike;

        // Broken glass wings, each on its own clock.
        double beat = .05 + .24 * Math.sin(clock * .09 + id % 5) + flare * .35;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 root = r.back().add(r.right().scale(side * .1 * s));
            // The right wing runs 13% faster and is offset by 3 units in time, so the two wings
            // never beat in step.
            brokenWing(c, t, root, r.right().scale(side), r.up(), r.backward(), s,
                    beat, clock * (side < 0 ? 1F : 1.13F) + side * 3F, stay, id * 31 + side);
        }

        // A crown of spikes on the brow.
        Vec3 brow = r.crown().add(r.headUp().scale(.03 * s));
        crown(c, t, brow, r.headUp(), r.headRight(), r.headBack(), .25 * s, clock, stay, id);

        // Eyes: glowing points in the face, each with a smear trailing back.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 eye = r.face().add(r.headRight().scale(side * .125 * s));
            VideoPixels.glow(c.light(), c.pose(), eye.x, eye.y, eye.z, (float) (.014 * s), t.core(), (int) (255 * stay));
            Vec3 smear = eye.add(r.headBack().scale(.1 * s)).add(r.headRight().scale(side * .05 * s));
            VideoPixels.line(c.light(), c.pose(), eye, smear, .012 * s, t.bright(), (int) (90 * stay));
        }

        // Core on the chest, pulsing, brighter on the strike.
        double breathe = .5 + .5 * Math.sin(clock * .16);
        VideoPixels.halo(c.light(), c.pose(), r.core(), (.26 + .06 * breathe) * s, t.bright(), (int) ((40 + 40 * breathe + 60F * flare) * stay));
        VideoPixels.glow(c.light(), c.pose(), r.core().x, r.core().y, r.core().z, (float) (.014 * s), t.core(), (int) (230 * stay));

        // Barbed tail.
        tail(c, t, r, s, clock, stay, id);

        // Claws: three blades raking from the hand on the strike.
        if (flare > .01F) {
            for (int row = -1; row <= 1; row++) {
                Vec3 base = r.hand().add(r.right().scale(row * .06 * s));
                for (int i = 0; i < 8; i++) {
                    double u = i / 7.0;
                    // Each claw is an 8-point curve. It rises as u², so it hooks upward at the end
                    // and tapers to zero width at u = 1.
                    CURVE[i] = base.add(r.up().scale(.55 * s * u * u))
                            .add(r.backward().scale(.30 * s * u))
                            .add(r.right().scale(.12 * s * u));
                    WIDTHS[i] = .020 * s * (1 - u);
                }
                VideoPixels.blade(c.light(), c.pose(), CURVE, WIDTHS, 8, t.mid(), t.bright(), t.core(), flare * stay);
            }
        }

        // Embers rising from below; every fourth is a dark flake falling.
        for (int i = 0; i < 10; i++) {
            double u = VideoEffects.fract(clock * .03 + VideoEffects.h(id, i));
            Vec3 p = r.low().add(r.right().scale((VideoEffects.h(id, i + 10) - .5) * .8 * s))
                    .add(r.backward().scale((VideoEffects.h(id, i + 20) - .5) * .5 * s))
                    .add(r.up().scale(u * 1.5 * s));
            // Where i & 3 == 3 (i = 3 and 7), the flake is drawn on the blocks layer and falls.
            // Its y is offset by −1.8u, which outweighs the +1.5u rise, so the net motion is
            // downward.
            if ((i & 3) == 3) {
                VideoPixels.pixel(c.blocks(), c.pose(), p.x, p.y - u * 1.8 * s, p.z, (float) (.030 * s), t.deep(), (int) (220 * stay * (1 - u)));
            } else {
                VideoPixels.glow(c.light(), c.pose(), p.x, p.y, p.z, (float) (.010 * s), t, (int) (220 * stay * (1 - u)));
            }
        }
    }

    /**
     * One broken wing: a bone skeleton from shoulder through elbow and wrist
     * to four fingers, with the spans between filled by glass shards. The
     * shards jitter, now and then drop out or slip for a frame, and one of
     * them slowly tears loose and falls away before snapping back.
     */
    private static void brokenWing(VideoPixels.Canvas c, VideoTones t, Vec3 root, Vec3 outward, Vec3 grow,
                                   Vec3 back, double s, double beat, float clock, float stay, int id) {
        double cb = Math.cos(beat), sb = Math.sin(beat);
        Vec3 out = outward.scale(cb).add(grow.scale(sb)).add(back.scale(.5)).normalize();
        Vec3 above = grow.scale(cb).subtract(outward.scale(sb)).add(back.scale(.12)).normalize();
        Vec3 plane = out.cross(above).normalize();
        Vec3 shoulder = wingAt(root, out, above, back, .04, .04, s);
        Vec3 elbow = wingAt(root, out, above, back, .44, .52, s);
        Vec3 wrist = wingAt(root, out, above, back, .86, .72, s);
        Vec3 f1 = wingAt(root, out, above, back, 1.70, .78, s);
        Vec3 f2 = wingAt(root, out, above, back, 1.62, .14, s);
        Vec3 f3 = wingAt(root, out, above, back, 1.28, -.40, s);
        Vec3 f4 = wingAt(root, out, above, back, .78, -.70, s);
        Vec3 flank = wingAt(root, out, above, back, .16, -.62, s);
        int shardFrame = (int) Math.floor(clock / 2F);
        Vec3[][] shards = {
                {wrist, f1, f2}, {wrist, f2, f3},
                {wrist, f3, f4}, {elbow, wrist, f4},
                {shoulder, elbow, f4}, {shoulder, f4, flank},
        };
        for (int i = 0; i < shards.length; i++) {
            Vec3 a0 = shards[i][0], b0 = shards[i][1], c0 = shards[i][2];
            // Trailing spans get a ragged notch pulled toward the hub.
            boolean membrane = i < 3 || i == 5;
            Vec3 outer = b0.lerp(c0, .5);
            if (membrane) {
                outer = outer.add(a0.subtract(outer).scale(.26));
                VideoPixels.line(c.light(), c.pose(), b0, outer, .012 * s, t.bright(), (int) (200 * stay));
                VideoPixels.line(c.light(), c.pose(), outer, c0, .012 * s, t.bright(), (int) (200 * stay));
            }
            int h = id * 131 + i * 37;
            // The crack point jitters from frame to frame.
            double jx = (VideoPixels.hash(h + shardFrame * 3) - .5) * .06;
            double jy = (VideoPixels.hash(h + shardFrame * 5) - .5) * .06;
            // The weights 0.34 + 0.22 + 0.22 + 0.22 sum to 1, so mid stays inside the shard before
            // the jitter. The jitter is at most ±0.03 * s on each axis.
            Vec3 mid = a0.scale(.34).add(b0.scale(.22)).add(c0.scale(.22))
                    .add(outer.scale(.22)).add(out.scale(jx * s)).add(above.scale(jy * s));
            Vec3[][] panes = {{a0, b0, mid}, {b0, outer, mid}, {outer, c0, mid}, {c0, a0, mid}};
            for (int j = 0; j < panes.length; j++) {
                int g = h + j * 11;
                // A pane occasionally drops out for a frame.
                if (VideoPixels.hash(g + shardFrame * 7919) < .04F) continue;
                // Occasionally a pane slips sideways, leaving its edge line behind.
                Vec3 drift = Vec3.ZERO;
                boolean swings = VideoPixels.hash(g + shardFrame * 131) < .07F;
                if (swings) {
                    drift = out.scale((VideoPixels.hash(g + shardFrame * 17) - .5) * .14 * s);
                }
                // One pane slowly tears away from the wing, then returns.
                if (i == 1 && j == 1) {
                    // The tear cycles every 26 clock units. For 70% of the cycle, slip rises from
                    // 0 to 1 and the displacement eases in as slip². For the remaining 30% the
                    // pane sits back in place.
                    double tear = VideoEffects.fract(clock / 26.0 + VideoPixels.hash(id));
                    double slip = tear < .7 ? tear / .7 : 0;
                    drift = drift.add(plane.scale(-slip * slip * .30 * s))
                            .add(above.scale(-slip * slip * .35 * s));
                }
                Vec3 p0 = panes[j][0].add(drift);
                Vec3 p1 = panes[j][1].add(drift);
                Vec3 p2 = panes[j][2].add(drift);
                glassShard(c, t, p0, p1, p2, stay, g, clock, s);
                if (swings) {
                    // The edge line uses the undisplaced corners, so it marks where the pane was
                    // before it slipped.
                    VideoPixels.line(c.light(), c.pose(), panes[j][0], panes[j][1], .006 * s, t.glow(), (int) (120 * stay));
                }
            }
        }
        // Wing bones.
        VideoPixels.taper(c.light(), c.pose(), shoulder, elbow, .040 * s, .034 * s, t.mid(), t.bright(), t.core(), stay);
        VideoPixels.taper(c.light(), c.pose(), elbow, wrist, .034 * s, .030 * s, t.mid(), t.bright(), t.core(), stay);
        // Fingers taper to fine points.
        for (Vec3 f : new Vec3[]{f1, f2, f3, f4}) {
            VideoPixels.taper(c.light(), c.pose(), wrist, f, .024 * s, .004 * s, t.mid(), t.bright(), t.core(), stay * .95F);
        }
        VideoPixels.glow(c.light(), c.pose(), wrist.x, wrist.y, wrist.z, (float) (.018 * s), t.core(), (int) (230 * stay));
        VideoPixels.glow(c.light(), c.pose(), elbow.x, elbow.y, elbow.z, (float) (.013 * s), t.core(), (int) (200 * stay));
        // A glass claw rising from the wrist.
        Vec3 brace = wrist.add(above.scale(.26 * s)).add(out.scale(-.06 * s));
        Vec3 spurA = wrist.add(out.scale(-.05 * s));
        Vec3 spurB = wrist.add(out.scale(.05 * s));
        glassShard(c, t, spurA, spurB, brace, stay, id + 99, clock, s);
        VideoPixels.line(c.light(), c.pose(), wrist, brace, .010 * s, t.bright(), (int) (200 * stay));
    }

    /**
     * A glass shard: a dark face inset from the corners with a lighter inner
     * facet, a thin outline, sometimes one bright edge, and two glints
     * sweeping across the face.
     */
    public static void glassShard(VideoPixels.Canvas c, VideoTones t, Vec3 p0, Vec3 p1, Vec3 p2,
                                   float stay, int id, float clock, double s) {
        // The face is inset to 90% toward each corner and the inner facet to 58%, both measured
        // from the centroid.
        Vec3 cen = p0.add(p1).add(p2).scale(1. / 3);
        // The face, inset slightly from the given corners.
        Vec3 a = cen.lerp(p0, .90);
        Vec3 b = cen.lerp(p1, .90);
        Vec3 cc = cen.lerp(p2, .90);
        VideoPixels.facingQuad(c.blocks(), c.pose(), a, b, cc, cc, KarmaPalette.mix(t.deep(), t.mid(), .10F), (int) (240 * stay));
        // A smaller, lighter inner facet.
        double step = .58;
        Vec3 da = cen.lerp(p0, step);
        Vec3 db = cen.lerp(p1, step);
        Vec3 dc = cen.lerp(p2, step);
        VideoPixels.facingQuad(c.blocks(), c.pose(), da, db, dc, dc, KarmaPalette.mix(t.deep(), t.mid(), .42F), (int) (175 * stay));
        // Outline.
        double th = .006 * s;
        VideoPixels.line(c.light(), c.pose(), a, b, th, t.mid(), (int) (110 * stay));
        VideoPixels.line(c.light(), c.pose(), b, cc, th, t.mid(), (int) (110 * stay));
        VideoPixels.line(c.light(), c.pose(), cc, a, th, t.mid(), (int) (110 * stay));
        // Some shards get one bright edge.
        if (VideoPixels.hash(id + 41) < .30F) {
            VideoPixels.line(c.light(), c.pose(), b, cc, th * 1.4, t.bright(), (int) (170 * stay));
        }
        // Two glints sweeping across the face toward the third corner.
        for (int i = 0; i < 2; i++) {
            double u = VideoEffects.fract(clock * .03 + VideoPixels.hash(id + i * 7));
            Vec3 from = a.lerp(cc, u);
            Vec3 to = b.lerp(cc, u);
            // The alpha follows sin(πu), so a glint fades in and out at both ends of its sweep
            // instead of popping.
            VideoPixels.line(c.light(), c.pose(), from.lerp(to, .08), from.lerp(to, .92), th * .7, t.glow(), (int) (60 * stay * Math.sin(Math.PI * u)));
        }
    }

    /** A crown of spikes circling the head; the spikes at the front stand tallest. */
    public static void crown(VideoPixels.Canvas c, VideoTones t, Vec3 origin, Vec3 up,
                             Vec3 right, Vec3 backward, double s, float clock, float stay, int id) {
        if (stay <= .02F) return;
        // Slowly turning spikes with a notch, bright edges and a lit tip.
        int horns = 7;
        // This uses integer truncation, so a negative clock would make the frames step differently
        // around zero.
        int beat = (int) (clock / 2.5F);
        for (int i = 0; i < horns; i++) {
            double ang = clock * .015 + i * Math.PI * 2 / horns;
            Vec3 flare = right.scale(Math.cos(ang)).add(backward.scale(Math.sin(ang)));
            // Back is the spike's forward share: it is 0 for spikes behind the head and up to 1
            // straight ahead. It adds as much as 0.9 * s of height, so the front spikes stand
            // tallest.
            double back = Math.max(0, -flare.dot(backward));
            double rise = s * (.85 + .9 * back + .3 * VideoPixels.hash(id + i * 13));
            // Now and then a spike jumps sideways for a frame.
            Vec3 side = up.cross(flare).normalize();
            // The slump is keyed on beat = clock / 2.5, so a jump holds for that span. About 12%
            // of spike-beats move sideways, by up to ±0.25 * s.
            double slump = VideoPixels.hash(id + i * 7 + beat * 31) < .12F
                    ? (VideoPixels.hash(id + i + beat) - .5) * s * .5 : 0;
            Vec3 root = origin.add(flare.scale(s)).add(side.scale(slump));
            Vec3 tip = root.add(up.scale(rise)).add(flare.scale(s * .3));
            // Spike face with a notch on one side.
            double brk = s * .24;
            Vec3 bl = root.add(side.scale(-brk));
            Vec3 br = root.add(side.scale(brk));
            Vec3 ridge = root.lerp(tip, .55).add(side.scale(brk * .5));
            VideoPixels.facingQuad(c.blocks(), c.pose(), bl, br, ridge, tip, t.deep(), (int) (235 * stay));
            // Edge lines and a glowing tip.
            double th = s * .04;
            VideoPixels.line(c.light(), c.pose(), bl, tip, th, t.bright(), (int) (190 * stay));
            VideoPixels.line(c.light(), c.pose(), br, ridge, th, t.glow(), (int) (170 * stay));
            VideoPixels.line(c.light(), c.pose(), ridge, tip, th, t.glow(), (int) (170 * stay));
            VideoPixels.glow(c.light(), c.pose(), tip.x, tip.y, tip.z, (float) (s * .05), t.core(), (int) (220 * stay));
        }
        // A coronet band tying the spikes.
        VideoPixels.flatRing(c.light(), c.pose(), origin, right, backward, s, s * .06, 28, t.bright(), (int) (140 * stay));
        // A wider, fainter ring.
        VideoPixels.flatRing(c.light(), c.pose(), origin, right, backward, s, s * .25, 28, t.mid(), (int) (60 * stay));
    }

    /** A whip tail with a barbed tip curling up. */
    private static void tail(VideoPixels.Canvas c, VideoTones t, Rig r, double s,
                             float clock, float stay, int id) {
        int segs = 11;
        Vec3 p = r.tail();
        for (int i = 0; i < segs; i++) {
            // With segs − 1 = 10 as the divisor, the last segment has u = 1, where the width
            // reaches 35% and the downward pull turns into a +0.2 upward curl.
            double u = i / (double) (segs - 1);
            double wag = Math.sin(clock * .12 - i * .55 + id % 11) * .5 * u;
            Vec3 dir = r.backward().scale(.75 - .35 * u)
                    .add(r.up().scale(-.7 + .9 * u * u))
                    .add(r.right().scale(wag)).normalize();
            // The tail overwrites the shared buffer. The blade call and the barb below must read
            // it before any other draw refills it, so glassShard is called only after the last
            // CURVE read.
            CURVE[i] = p;
            WIDTHS[i] = .03 * s * (1 - .65 * u);
            VideoPixels.pixel(c.blocks(), c.pose(), p.x, p.y, p.z,
                    (float) (.07 * s * (1 - .55 * u)), i % 2 == 0 ? t.deep() : KarmaPalette.mix(t.deep(), t.mid(), .3F), (int) (232 * stay));
            p = p.add(dir.scale(.12 * s));
        }
        VideoPixels.blade(c.light(), c.pose(), CURVE, WIDTHS, segs, t.glow(), t.bright(), t.core(), stay * .7F);
        // Barbed tip.
        Vec3 tip = CURVE[segs - 1];
        // The barb direction comes from the last two tail points, which are 0.12 * s apart, so it
        // never has zero length while s is positive.
        Vec3 barb = tip.subtract(CURVE[segs - 2]).normalize();
        // When the barb runs parallel to up, the cross product collapses toward zero, so the rig's
        // right axis takes its place. This keeps normalize away from a zero vector.
        Vec3 edge = barb.cross(r.up()).lengthSqr() > 1e-4 ? barb.cross(r.up()).normalize() : r.right();
        glassShard(c, t, tip.add(edge.scale(-.07 * s)), tip.add(edge.scale(.07 * s)),
                tip.add(barb.scale(.2 * s)), stay, id + 5, clock, s);
    }
}
