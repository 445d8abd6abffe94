/*
 * Draws procedural particle and vector effects for the video renderer, one frame per call. Each
 * public effect turns its progress value into fade, growth and step envelopes with clamp and
 * smooth. It seeds repeatable per-element randomness through h(seed, index), so a given seed keeps
 * the same layout on every frame while time drives spins and flicker. Drawing goes through
 * VideoPixels: pixel cubes use c.blocks(), and glows, lines, rings and halos use c.light(). The
 * only shared state is the POINTS/WIDTHS scratch pair, which radiantSweep, claws and execute fill
 * completely before each blade call.
 */
package net.lorvaren.compoundvmod.client.video;

import net.minecraft.world.phys.Vec3;

/**
 * A library of procedural effect drawings for the video renderer.
 *
 * <p>Each effect reads a normalised {@code progress} (0..1 across the clip)
 * plus an animated {@code time} and draws through a
 * {@link VideoPixels.Canvas}, as pixel cubes or flat vector shapes. Every
 * form is procedural math rather than keyframed animation.
 */
public final class VideoEffects {
    /**
     * World axes. EAST and SOUTH span the horizontal plane for every ground ring, and across and
     * direction also return them as fallbacks when a vector would be degenerate.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 EAST = new Vec3(1, 0, 0);
    private static final Vec3 SOUTH = new Vec3(0, 0, 1);

    private static final double TAU = Math.PI * 2.0;

    /**
     * Start angle for the 4-segment flatArc bands in torrentBind, which sweep from SQUARE to TAU +
     * SQUARE. squarePoint is given a half side of span / sqrt(2), so its corners lie at distance
     * span from the centre, on the same 45-degree diagonals.
     */
    private static final double SQUARE = Math.PI / 4.0;

    /**
     * Length of the blade scratch arrays. The fill loops and blade calls use the literal 24 with f
     * = i / 23.0, so those literals must change together with this value.
     */
    private static final int CURVE = 24;
    // shared scratch buffers for blade curves
    private static final Vec3[] POINTS = new Vec3[CURVE];
    /**
     * POINTS and WIDTHS are scratch arrays shared by radiantSweep, claws and execute. Each caller
     * writes all 24 entries immediately before its blade call, so no curve reads values left over
     * from another effect.
     */
    private static final double[] WIDTHS = new double[CURVE];

    /**
     * Holds only static helpers and is never instantiated.
     */
    private VideoEffects() {
    }

    /* ===========================================================
     * Torrent bind
     *
     * Three square bands close in around the body, dashed rails stand
     * at the corners, and pixels drift down as the bind resolves.
     * =========================================================== */

    public static void torrentBind(VideoPixels.Canvas c, VideoTones t, Vec3 center,
            double width, double height, float progress, float time, int seed) {
        // Full strength until progress 0.7, then an eased drop to 0 at 1.0. For example, progress
        // 0.85 gives smooth(0.5) = 0.5, so fade is 0.5.
        float fade = progress < 0.7F ? 1.0F : 1.0F - smooth((progress - 0.7F) / 0.3F);
        // Three stacked square bands. The middle band (bar 1) is drawn brighter and its grains run
        // in the opposite direction.
        for (int bar = 0; bar < 3; bar++) {
            // Each band starts closing 0.04 later than the one below it and finishes 0.45 of
            // progress after it starts.
            float lock = smooth((progress - bar * 0.04F) / 0.45F);
            // The band shrinks from 1.35 to 0.65 of width as lock goes from 0 to 1, and each
            // higher band is 0.04 wider so the three outlines do not coincide.
            double span = width * (1.35 - 0.7 * lock) + bar * 0.04;
            // Bands sit at -0.34, 0 and +0.34 of height. As they lock they sag slightly, with the
            // top band dropping 0.1 and the others 0.03.
            Vec3 axis = center.add(0, (bar - 1) * height * 0.34 - lock * (bar == 2 ? 0.1 : 0.03), 0);
            // A wide glow outline (0.035) is drawn first, then a thin core outline (0.012) over
            // the same square path.
            VideoPixels.flatArc(c.light(), c.pose(), axis, EAST, SOUTH, span, 0.035, SQUARE, TAU + SQUARE, 4, t.glow(), (int) ((bar == 1 ? 230 : 180) * fade));
            VideoPixels.flatArc(c.light(), c.pose(), axis, EAST, SOUTH, span, 0.012, SQUARE, TAU + SQUARE, 4, t.core(), (int) (240 * fade));
            for (int grain = 0; grain < 6; grain++) {
                // Six grains are spaced a sixth of the perimeter apart, and bar * 0.11 offsets
                // each band. The sign flips for the middle bar, and squarePoint wraps negative
                // phases, so reversed motion works.
                double phase = time * 0.02 * (bar == 1 ? -1 : 1) + grain / 6.0 + bar * 0.11;
                // The half side span / sqrt(2) puts the grain path's corners on the band's
                // corners, so the grains ride the outline.
                Vec3 point = axis.add(squarePoint(span / Math.sqrt(2.0), phase));
                VideoPixels.glow(c.light(), c.pose(), point.x, point.y, point.z, 0.018F, t, (int) (230 * fade));
            }
        }
        // dashed vertical rails at the four corners
        float split = smooth(progress / 0.48F);
        // Uses the same shrink as the bands (about 1.34 down to 0.65 of width), reached by
        // progress 0.48. Dividing by sqrt(2) places each rail at distance span * sqrt(2) from the
        // centre, on a band corner.
        double span = width * (1.34 - 0.69 * split) / Math.sqrt(2.0);
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 of corner picks the x side and bit 1 picks the z side, giving corners (-,-),
            // (+,-), (-,+) and (+,+).
            double x = (corner & 1) == 0 ? -span : span;
            double z = (corner & 2) == 0 ? -span : span;
            for (int stroke = 0; stroke < 5; stroke++) {
                // Drops different strokes per corner to make the rails dashed and uneven. Corner 0
                // loses strokes 0 and 4, while corners 1, 2 and 3 lose strokes 3, 2 and 1
                // respectively.
                if ((stroke + corner) % 4 == 0) continue;
                // Five strokes start at -0.42 of height and step by 0.18, each 0.13 tall, leaving
                // 0.05 gaps between them.
                double y = -height * 0.42 + stroke * height * 0.18;
                VideoPixels.line(c.light(), c.pose(), center.add(x, y, z), center.add(x, y + height * 0.13, z), 0.02, t.bright(), (int) (180 * fade));
            }
        }
        // pixels stepping downward and inward as the bind resolves
        float drift = clamp((progress - 0.3F) / 0.7F);
        // drift stays 0 until progress 0.3, then rises linearly to 1 at progress 1.0.
        for (int grain = 0; grain < 26; grain++) {
            // Random start delay of up to 0.22 of drift per grain.
            float delay = h(seed, grain + 607) * 0.22F;
            // Rescales so that every grain reaches local = 1 when drift reaches 1, whatever its
            // delay. The 0.01 floor keeps the divisor positive.
            float local = clamp((drift - delay) / Math.max(0.01F, 1.0F - delay));
            // Grains whose delay has not yet elapsed are not drawn at all.
            if (local <= 0.0F) continue;
            // Quantises the eased motion into ninths, so grains jump in visible steps. For
            // example, smooth(local) = 0.5 gives floor(4.5) / 9 = 0.444.
            double eased = Math.floor(smooth(local) * 9) / 9.0;
            // Horizontal scatter shrinks to 58% of its starting spread as grains fall, pulling
            // them inward.
            double vanish = 1.0 - eased * 0.42;
            Vec3 point = center.add(
                    (h(seed, grain + 641) - 0.5) * width * 1.55 * vanish,
                    (h(seed, grain + 719) - 0.28) * height - eased * (height * 0.82 + 0.38),
                    (h(seed, grain + 683) - 0.5) * width * 1.55 * vanish);
            float size = 0.03F + h(seed, grain + 761) * 0.04F;
            // Alpha eases to 72% of its starting value by the time a grain finishes.
            int alpha = (int) (224 * fade * (1.0F - local * 0.28F));
            // Every third grain is a soft glow on the light pass. The rest are cubes that
            // alternate between mid and bright tones.
            if (grain % 3 == 0) VideoPixels.glow(c.light(), c.pose(), point.x, point.y, point.z, size * 0.4F, t, alpha);
            else VideoPixels.pixel(c.blocks(), c.pose(), point.x, point.y, point.z, size, (grain % 2 == 0) ? t.mid() : t.bright(), alpha);
        }
        // faint halo pulse across the whole effect
        float stamp = (float) Math.sin(clamp((progress - 0.3F) / 0.4F) * Math.PI);
        // The halo pulse is sin over progress 0.3 to 0.7. It is zero outside that window and full
        // at progress 0.5.
        VideoPixels.halo(c.light(), c.pose(), center, width * 1.2, t.bright(), (int) (80 * stamp));
    }

    /* ===========================================================
     * Torrent overload
     *
     * Light columns squeeze in around the body while a core swells,
     * then a ring and a stepped burst of pixels break outward.
     * =========================================================== */

    public static void torrentOverload(VideoPixels.Canvas c, VideoTones t, Vec3 center,
            double width, double height, float progress, float time, int seed) {
        // Columns finish converging at progress 0.46.
        float pinch = smooth(progress / 0.46F);
        // Columns hold at full strength until progress 0.58, then fade linearly to zero at 0.82.
        float carry = progress < 0.58F ? 1.0F : clamp((0.82F - progress) / 0.24F);
        // seven vertical columns converging on the body, each with a climbing spark
        for (int plane = 0; plane < 7; plane++) {
            // Each column's angle depends only on seed and plane, so it stays fixed for the whole
            // clip.
            double angle = h(seed, plane + 811) * TAU;
            // Reach shrinks from 0.62 to 0.26 of width, scaled per column by a factor between 0.6
            // and 1.0.
            double reach = width * (0.62 - 0.36 * pinch) * (0.6 + 0.4 * h(seed, plane + 853));
            Vec3 column = center.add(Math.cos(angle) * reach, -height * 0.46, Math.sin(angle) * reach);
            VideoPixels.line(c.light(), c.pose(), column, column.add(0, height * 0.92, 0), 0.012, t.bright(), (int) (100 * carry));
            // The spark climbs the column and wraps to the bottom, once every 1 / 0.12 ≈ 8.3 time
            // units, with a random phase per column.
            double crest = fract(time * 0.12 + h(seed, plane + 887));
            Vec3 mark = column.add(0, height * 0.92 * crest, 0);
            VideoPixels.taper(c.light(), c.pose(), mark, mark.add(0, 0.28, 0), 0.03, 0.004, t.bright(), t.glow(), t.core(), carry);
        }
        // the core swells, then bursts
        float swell = smooth(progress / 0.4F);
        // burst starts at progress 0.38, just before swell completes at 0.4, so the core is
        // already near full size when it breaks.
        float burst = clamp((progress - 0.38F) / 0.62F);
        // For example, at progress 0.5, swell = 1 and burst ≈ 0.194, giving throat = 0.15 + 0.45 +
        // 0.136 ≈ 0.74.
        double throat = 0.15 + 0.45 * swell + 0.7 * burst;
        VideoPixels.halo(c.light(), c.pose(), center, throat, t.glow(), (int) (210 * (1.0F - burst)));
        VideoPixels.glow(c.light(), c.pose(), center.x, center.y, center.z, 0.05F * swell * (1.0F - burst), t, 250);
        // Before the burst, only the columns and the core are drawn.
        if (burst <= 0.0F) return;
        // the release: a ring and pixels thrown out in stepped jumps
        VideoPixels.flatRing(c.light(), c.pose(), center, EAST, SOUTH, 0.3 + 2.2 * smooth(burst), 0.05, 28, t.glow(), (int) (210 * (1.0F - burst)));
        // Spore distance advances in eighths of the eased burst, giving stepped jumps.
        float tick = (float) (Math.floor(smooth(burst) * 8) / 8.0);
        // Spores stay opaque until burst reaches 0.28, then fade linearly to zero at burst 1.
        float cool = clamp((1.0F - burst) / 0.72F);
        for (int spore = 0; spore < 32; spore++) {
            // Picks the world axis (0 = x, 1 = y, 2 = z) along which this spore is thrown. The
            // other two coordinates get only a small jitter of 0.24 of the radius.
            int axis = (int) Math.floor(h(seed, spore + 1051) * 3.0);
            // Chooses which way along that axis the spore travels.
            double sign = h(seed, spore + 1093) < 0.5F ? -1 : 1;
            double radius = tick * (0.18 + h(seed, spore + 1129) * 1.08);
            Vec3 spread = new Vec3(
                    (axis == 0 ? sign * radius : (h(seed, spore + 1163) - 0.5) * radius * 0.24),
                    (axis == 1 ? sign * radius * 0.72 : -tick * 0.16),
                    (axis == 2 ? sign * radius : (h(seed, spore + 1201) - 0.5) * radius * 0.24));
            // Each spore starts from a random point inside a box of 0.78 width by 0.92 height
            // around the body, and its spread is added to that point.
            Vec3 point = center.add(spread.x + (h(seed, spore + 929) - 0.5) * width * 0.78,
                    spread.y + (h(seed, spore + 971) - 0.5) * height * 0.92,
                    spread.z + (h(seed, spore + 1013) - 0.5) * width * 0.78);
            float size = 0.035F + h(seed, spore + 1237) * 0.06F;
            // Every fourth spore is a glow; the rest are cubes in mid or deep tones.
            if (spore % 4 == 0) VideoPixels.glow(c.light(), c.pose(), point.x, point.y, point.z, size * 0.4F, t, (int) (240 * cool));
            else VideoPixels.pixel(c.blocks(), c.pose(), point.x, point.y, point.z, size, (spore % 2 == 0) ? t.mid() : t.deep(), (int) (225 * cool));
        }
    }

    /* ===========================================================
     * Blades forge
     *
     * A fan of tapered blades forms above the eye line, each with a
     * glint running along it and a few pixel chips around the grip.
     * =========================================================== */

    public static void bladesForge(VideoPixels.Canvas c, VideoTones t, Vec3 eye, Vec3 look,
            int blades, float progress, float time, int seed) {
        // right is horizontal and perpendicular to look, and up = right × look. For a level look
        // these form a camera-style frame.
        Vec3 right = across(look);
        Vec3 up = right.cross(look).normalize();
        // A single sine hump over progress 0 to 1/1.35 ≈ 0.74. It is zero from about progress 0.74
        // onward.
        float materialise = (float) Math.sin(clamp(progress * 1.35F) * Math.PI);
        // Skips the whole effect while the blades are practically invisible.
        if (materialise <= 0.01F) return;
        // Centres the fan. For example, blades = 3 gives offsets of -0.2, 0 and 0.2.
        double span = (blades - 1) * 0.5;
        for (int blade = 0; blade < blades; blade++) {
            double offset = (blade - span) * 0.2;
            // Outer blades sit higher, by 0.35 times their sideways offset, and every grip is
            // pulled 0.1 back along look.
            Vec3 grip = eye.add(right.scale(offset)).add(up.scale(0.22 + Math.abs(offset) * 0.35)).subtract(look.scale(0.1));
            // Each blade leans outward by a quarter of its offset, which splays the fan.
            Vec3 lean = look.add(right.scale(offset * 0.25)).normalize();
            // The blade extends 0.32 behind the grip and 0.36 in front of it, and both lengths
            // scale with materialise so the blade grows out of the grip.
            Vec3 tip = grip.subtract(lean.scale(0.32 * materialise));
            Vec3 edge = grip.add(lean.scale(0.36 * materialise));
            // tapered blade body
            VideoPixels.taper(c.light(), c.pose(), tip, edge, 0.05 * materialise, 0.004, t.bright(), t.glow(), t.core(), materialise);
            // glint travelling along the blade
            Vec3 scan = tip.lerp(edge, fract(progress * 2.2 + blade * 0.13));
            // The glint point scan runs tip to edge 2.2 times per clip and wraps with fract. The
            // blade * 0.13 phase keeps glints on neighbouring blades out of step.
            VideoPixels.glow(c.light(), c.pose(), scan.x, scan.y, scan.z, 0.02F * materialise, t, (int) (230 * materialise));
            // pixel chips around the grip
            for (int spark = 0; spark < 3; spark++) {
                // Adding blade to the seed gives each blade its own hash stream. Indices spark,
                // spark + 9 and spark + 18 keep the x, y and size draws separate.
                Vec3 mote = grip.add(right.scale((h(seed + blade, spark) - 0.5) * 0.2)).add(up.scale((h(seed + blade, spark + 9) - 0.5) * 0.2));
                VideoPixels.pixel(c.blocks(), c.pose(), mote.x, mote.y, mote.z, 0.02F + 0.02F * h(seed + blade, spark + 18), (spark & 1) == 0 ? t.mid() : t.deep(), (int) (200 * materialise));
            }
        }
    }

    /* ===========================================================
     * Blade impact — the small burst a slash leaves behind: a
     * 4-point star, a ring and a few flung shards.
     * =========================================================== */

    public static void bladeImpact(VideoPixels.Canvas c, VideoTones t, Vec3 at, float progress, int seed) {
        // Growth is eased, and fade is its complement, so the burst dims as it expands.
        float out = smooth(progress);
        float fade = 1.0F - out;
        // The screen-facing axes keep the star and ring flat toward the viewer.
        Vec3 screenRight = VideoPixels.screenRight();
        Vec3 screenUp = VideoPixels.screenUp();
        VideoPixels.halo(c.light(), c.pose(), at, 0.2 + 0.6 * out, t.glow(), (int) (190 * fade));
        double reach = 0.25 + 0.45 * out;
        // Normalised sums of the screen axes give the two diagonals. These and their negatives
        // make an X-shaped 4-point star.
        Vec3 diag1 = screenRight.add(screenUp).normalize();
        Vec3 diag2 = screenRight.subtract(screenUp).normalize();
        // Each ray tapers from the centre outward, and its length grows from 0.25 to 0.70 over the
        // clip.
        for (Vec3 dir : new Vec3[]{diag1, diag2, diag1.scale(-1), diag2.scale(-1)}) {
            VideoPixels.taper(c.light(), c.pose(), at, at.add(dir.scale(reach)), 0.055 * fade, 0.002, t.bright(), t.glow(), t.core(), fade);
        }
        // a short flat ring facing the screen
        VideoPixels.flatRing(c.light(), c.pose(), at, screenRight, screenUp, 0.1 + 0.7 * out, 0.03, 20, t.glow(), (int) (200 * fade));
        // a few blocky shards flung out
        for (int shard = 0; shard < 8; shard++) {
            double angle = h(seed, shard) * TAU;
            // Each shard ends between 0.2 and 1.0 away from the impact, along a random in-screen
            // angle.
            double dist = out * (0.2 + 0.8 * h(seed, shard + 30));
            Vec3 piece = at.add(screenRight.scale(Math.cos(angle) * dist)).add(screenUp.scale(Math.sin(angle) * dist));
            VideoPixels.pixel(c.blocks(), c.pose(), piece.x, piece.y, piece.z, 0.03F + 0.04F * h(seed, shard + 60), (shard & 1) == 0 ? t.mid() : t.deep(), (int) (215 * fade));
        }
    }

    /* ===========================================================
     * Shroud
     *
     * A horizontal scan line travels up (or down when breaking) the
     * body; pixels peel away on the side it has passed.
     * =========================================================== */

    public static void shroud(VideoPixels.Canvas c, VideoTones t, Vec3 feet, boolean peel,
            float progress, float time, int seed) {
        // Sine envelope, zero at both ends of the clip and full at the midpoint.
        float fade = (float) Math.sin(progress * Math.PI);
        // The scan height runs 0 to 1.95 above the feet, or 1.95 down to 0 when peel is set.
        double scan = (peel ? (1.0 - progress) : progress) * 1.95;
        // the scan line travelling the body
        Vec3 line = feet.add(0, scan, 0);
        VideoPixels.flatRing(c.light(), c.pose(), line, EAST, SOUTH, 0.42, 0.07, 24, t.glow(), (int) (220 * fade));
        Vec3 right = VideoPixels.screenRight();
        // A bar 1.1 wide, aligned with the screen, is laid across the ground-plane ring so the
        // line reads from any angle.
        VideoPixels.line(c.light(), c.pose(), line.subtract(right.scale(0.55)), line.add(right.scale(0.55)), 0.035, t.core(), (int) (230 * fade));
        // pixels drifting outward once the line has passed them
        for (int thread = 0; thread < 34; thread++) {
            // Fixed height on the body for this thread, within the same 0 to 1.95 range that scan
            // covers.
            double y = h(seed, thread + 89) * 1.95;
            // "Passed" means below the line when it rises, and above it when it falls (peel).
            boolean behind = peel ? y > scan : y < scan;
            // Passed pixels move by their distance from the line. For example, scan 1.0 and y 0.5
            // give droop 0.5: the radius grows by 0.225, the height rises by 0.1, and alpha
            // becomes fade * 0.6.
            double droop = behind ? Math.abs(scan - y) : 0.0;
            double angle = h(seed, thread) * TAU;
            double radius = 0.18 + 0.12 * h(seed, thread + 173) + droop * 0.45;
            Vec3 noodle = feet.add(Math.cos(angle) * radius, y + droop * 0.2, Math.sin(angle) * radius);
            // Passed pixels fade out completely once droop reaches 1.25. Pixels the line has not
            // reached stay at half alpha.
            float alpha = fade * (behind ? (float) Math.max(0.0, 1.0 - droop * 0.8) : 0.5F);
            float strand = 0.03F + 0.05F * h(seed, thread + 233);
            // Every fourth thread is a glow, and the others alternate between mid and deep cubes.
            if ((thread & 3) == 0) VideoPixels.glow(c.light(), c.pose(), noodle.x, noodle.y, noodle.z, strand * 0.4F, t, (int) (230 * alpha));
            else VideoPixels.pixel(c.blocks(), c.pose(), noodle.x, noodle.y, noodle.z, strand, (thread & 1) == 0 ? t.mid() : t.deep(), (int) (215 * alpha));
        }
        // three flickering bars, re-rolled every two time units
        int tick = (int) (time / 2.0F);
        // tick is floor(time / 2), so seed + tick re-rolls the bar heights and offsets every two
        // time units, giving a flicker instead of smooth motion.
        for (int bar = 0; bar < 3; bar++) {
            double y = h(seed + tick, bar) * 1.9;
            Vec3 bar3 = feet.add(0, y, 0).add(right.scale((h(seed + tick, bar + 5) - 0.5) * 0.2));
            // Each bar is drawn twice: a thicker cube slab, then a thinner bright slab on the
            // light pass.
            VideoPixels.block(c.blocks(), c.pose(), bar3.x, bar3.y, bar3.z, 0.34F, 0.025F, t.mid(), (int) (150 * fade));
            VideoPixels.block(c.light(), c.pose(), bar3.x, bar3.y, bar3.z, 0.34F, 0.01F, t.bright(), (int) (120 * fade));
        }
    }

    /* ===========================================================
     * Summon circles
     *
     * A sigil on the ground under a column of light, with motes
     * gathering in (or scattering out when breaking).
     * =========================================================== */

    public static void summon(VideoPixels.Canvas c, VideoTones t, Vec3 pos, boolean wither,
            boolean angel, float progress, float time, int seed) {
        // open eases from 0 to 1 across the clip and drives both the mote motion and the wither
        // fade.
        float open = smooth(progress);
        // When wither is set, the effect fades out as open grows. Otherwise it rises and falls on
        // a sine hump.
        float fade = wither ? (1.0F - open) : (float) Math.sin(progress * Math.PI);
        Vec3 floor = pos.add(0, -0.9, 0);
        // the sigil itself: rings, spokes and a star mark
        sigil(c, t, floor, EAST, SOUTH, 1.1 * (wither ? 1.0 : (0.55 + 0.45 * smooth(progress / 0.4F))), angel, time, fade);
        // a column of light rising from the mark
        VideoPixels.beam(c.light(), c.pose(), floor, floor.add(0, 2.6, 0), 0.12 * fade, t, fade * 0.8F);
        // motes drawn in (or scattered out)
        for (int mote = 0; mote < 28; mote++) {
            double angle = h(seed, mote + 17) * TAU;
            // Motes gather inward (the radius factor is 1 - open) normally, and scatter outward
            // (the factor is open) with wither.
            double radius = (0.15 + 1.3 * h(seed, mote + 83)) * (wither ? open : (1.0F - open));
            // Vertical spread narrows together with the radius, down to ±0.15 when the factor is
            // 0.
            double y = (h(seed, mote + 149) - 0.5) * (1.9 * (wither ? open : (1.0F - open)) + 0.3);
            Vec3 at = pos.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
            float size = 0.03F + 0.05F * h(seed, mote + 211);
            // The 0.18 floor keeps motes faintly visible even when fade reaches zero at the ends.
            int alpha = (int) (225 * Math.max(0.18F, fade));
            if ((mote & 1) == 0) VideoPixels.glow(c.light(), c.pose(), at.x, at.y, at.z, size * 0.4F, t, alpha);
            else VideoPixels.pixel(c.blocks(), c.pose(), at.x, at.y, at.z, size, (mote & 2) == 0 ? t.mid() : t.deep(), alpha);
        }
    }

    /**
     * Draws the ground sigil in the plane spanned by uAxis and vAxis. Every size scales with
     * radius, so callers can grow the sigil without changing proportions.
     */
    public static void sigil(VideoPixels.Canvas c, VideoTones t, Vec3 center, Vec3 uAxis, Vec3 vAxis, double radius, boolean angel, float time, float alpha) {
        // Nothing is drawn when the sigil is practically invisible or practically zero-sized.
        if (alpha <= 0.01F || radius <= 0.01) return;
        // A glow ring and a thin core ring share the outer radius, and a bright ring sits at 0.7
        // of it.
        VideoPixels.flatRing(c.light(), c.pose(), center, uAxis, vAxis, radius, 0.05 * radius, 48, t.glow(), (int) (220 * alpha));
        VideoPixels.flatRing(c.light(), c.pose(), center, uAxis, vAxis, radius, 0.015 * radius, 48, t.core(), (int) (240 * alpha));
        VideoPixels.flatRing(c.light(), c.pose(), center, uAxis, vAxis, radius * 0.7, 0.02 * radius, 40, t.bright(), (int) (190 * alpha));
        // spin turns the spokes forward. The star counter-rotates at 0.7 of that rate, and the
        // glyphs at 1.6 of it.
        double spin = time * 0.02;
        // inscription spokes
        int spokes = 24;
        for (int s = 0; s < spokes; s++) {
            double angle = spin + s * TAU / spokes;
            Vec3 dir = uAxis.scale(Math.cos(angle)).add(vAxis.scale(Math.sin(angle)));
            // Every third spoke starts further in (at 0.76 instead of 0.82 of radius), so the
            // ticks vary in length.
            double inner = radius * (s % 3 == 0 ? 0.76 : 0.82);
            VideoPixels.line(c.light(), c.pose(), center.add(dir.scale(inner)), center.add(dir.scale(radius * 0.92)), 0.012 * radius, t.bright(), (int) (200 * alpha));
        }
        // the central star: six points for the angel, five otherwise
        int points = angel ? 6 : 5;
        // The non-angel star is rotated half a turn relative to the angel's.
        double markSpin = -spin * 0.7 + (angel ? 0.0 : Math.PI);
        for (int p = 0; p < points; p++) {
            double a0 = markSpin + p * TAU / points;
            // Joining each point to the one two steps ahead draws a five-point star for 5 points.
            // For 6 points it gives the two triangles 0-2-4 and 1-3-5.
            double a1 = markSpin + ((p + 2) % points) * TAU / points;
            star(c, t, center, uAxis, vAxis, radius * 0.7, a0, a1, alpha);
        }
        // glyph squares orbiting the rim
        for (int g = 0; g < 8; g++) {
            // Eight squares at 0.86 of the radius, turning opposite to the spokes.
            double angle = -spin * 1.6 + g * TAU / 8.0;
            Vec3 glyph = center.add(uAxis.scale(Math.cos(angle) * radius * 0.86)).add(vAxis.scale(Math.sin(angle) * radius * 0.86));
            VideoPixels.flatSquare(c.light(), c.pose(), glyph, uAxis, vAxis, 0.045 * radius, t.core(), (int) (230 * alpha));
        }
        VideoPixels.halo(c.light(), c.pose(), center, radius * 1.1, t.bright(), (int) (50 * alpha));
    }

    /**
     * Draws one chord of the star between angles a0 and a1 on a circle of the given radius. The
     * line width grows slightly with radius.
     */
    private static void star(VideoPixels.Canvas c, VideoTones t, Vec3 center, Vec3 uAxis, Vec3 vAxis, double radius, double a0, double a1, float alpha) {
        Vec3 p0 = center.add(uAxis.scale(Math.cos(a0) * radius)).add(vAxis.scale(Math.sin(a0) * radius));
        Vec3 p1 = center.add(uAxis.scale(Math.cos(a1) * radius)).add(vAxis.scale(Math.sin(a1) * radius));
        VideoPixels.line(c.light(), c.pose(), p0, p1, 0.012 + 0.01 * radius, t.glow(), (int) (210 * alpha));
    }

    /* ===========================================================
     * Summon strike — a claw rake on the target, or for the angel a
     * thrown spear of light with a landing ring.
     * =========================================================== */

    public static void summonStrike(VideoPixels.Canvas c, VideoTones t, Vec3 hand, Vec3 target, boolean angel, float progress, float time, int seed) {
        // The non-angel strike rakes across the target, from above on one side to below on the
        // other, in a frame built from the hand-to-target direction.
        if (!angel) {
            Vec3 dir = direction(hand, target);
            Vec3 side = across(dir);
            Vec3 up = side.cross(dir).normalize();
            claws(c, t, target.add(side.scale(0.35)).add(up.scale(0.35)),
                    target.subtract(side.scale(0.3)).subtract(up.scale(0.4)), side, up, 0.08, progress, seed);
            return;
        }
        // the angel's bolt: a thrown spear of light and a ring where it lands
        float fly = smooth(progress / 0.3F);
        // The spear reaches the target at progress 0.3, holds briefly, then fades from 0.35 to the
        // end.
        float fade = 1.0F - smooth((progress - 0.35F) / 0.65F);
        // The spear head moves from hand to target, and the taper is drawn from the hand to that
        // head.
        Vec3 head = hand.lerp(target, fly);
        VideoPixels.taper(c.light(), c.pose(), hand, head, 0.02 * fade, 0.07 * fade, t.bright(), t.glow(), t.core(), fade);
        VideoPixels.halo(c.light(), c.pose(), head, 0.3, t.glow(), (int) (140 * fade));
        // The landing ring appears once the eased flight is essentially complete, at about
        // progress 0.28. burst is still 0 there and grows to 1 by the end.
        if (fly >= 0.99F) {
            float burst = clamp((progress - 0.3F) / 0.7F);
            VideoPixels.flatRing(c.light(), c.pose(), target, VideoPixels.screenRight(), VideoPixels.screenUp(), 0.1 + 0.6 * smooth(burst), 0.03, 4, t.glow(), (int) (220 * (1.0F - burst)));
        }
    }

    /* ===========================================================
     * Radiant sweep — a wide horizontal blade arc in front of the eye
     * =========================================================== */

    public static void radiantSweep(VideoPixels.Canvas c, VideoTones t, Vec3 eye, Vec3 look, float progress, float time, int seed) {
        Vec3 right = across(look);
        Vec3 up = right.cross(look).normalize();
        // The sweep finishes at progress 2/3, and fade starts at 0.55.
        float sweep = smooth(progress * 1.5F);
        float fade = progress < 0.55F ? 1.0F : (1.0F - smooth((progress - 0.55F) / 0.45F));
        for (int arc = 0; arc < 2; arc++) {
            // The leading angle travels from -1.1 to +1.1 radians. The second, trailing arc lags
            // by 0.25 radians.
            double a1 = -1.1 + sweep * 2.2 - arc * 0.25;
            // Each arc covers at most 1.5 radians behind its leading angle and never starts before
            // -1.1. For example, with sweep 0.5, arc 0 spans -1.1 to 0.
            double a0 = Math.max(-1.1, a1 - 1.5);
            // Arcs too short to draw are skipped, such as the trailing arc at the very start.
            if (a1 <= a0 + 0.02) continue;
            // The trailing arc also sits 0.14 closer to the eye and is drawn at 40% strength.
            Vec3 shift = look.scale(-0.14 * arc);
            for (int i = 0; i < 24; i++) {
                double f = i / 23.0;
                double a = a0 + (a1 - a0) * f;
                // Points lie on an ellipse 1.7 wide and 0.7 deep, centred 1.15 ahead. The -a *
                // 0.18 term tilts the arc downward as the angle rises, and sin(f * PI) * 0.1 adds
                // a hump at mid-length.
                POINTS[i] = eye.add(shift)
                        .add(look.scale(1.15 + Math.cos(a) * 0.7))
                        .add(right.scale(Math.sin(a) * 1.7))
                        .add(up.scale(0.15 - a * 0.18 + Math.sin(f * Math.PI) * 0.1));
                // Width is zero at both ends and widest close to the leading end. For example, f =
                // 0.5 gives 0.15 * 0.66 * 0.98 ≈ 0.097.
                WIDTHS[i] = 0.15 * Math.pow(f, 0.6) * (1.0 - Math.pow(f, 6.0));
            }
            VideoPixels.blade(c.light(), c.pose(), POINTS, WIDTHS, 24, t.bright(), t.glow(), t.core(), fade * (arc == 0 ? 1.0F : 0.4F));
        }
        // pixels shed along the arc, sinking as it fades
        for (int shaving = 0; shaving < 10; shaving++) {
            // Each shaving sits at a random angle inside the part of the arc swept so far.
            double a = -1.1 + sweep * 2.2 * h(seed, shaving);
            // Shavings use the same ellipse as the arc, start 0.05 below it, and sink by up to 0.3
            // as progress grows.
            Vec3 at = eye.add(look.scale(1.15 + Math.cos(a) * 0.7)).add(right.scale(Math.sin(a) * 1.7)).add(up.scale(0.15 - a * 0.18 - 0.05 - progress * 0.3 * h(seed, shaving + 10)));
            VideoPixels.pixel(c.blocks(), c.pose(), at.x, at.y, at.z, 0.025F + 0.03F * h(seed, shaving + 20), (shaving & 1) == 0 ? t.mid() : t.deep(), (int) (200 * fade));
        }
    }

    /* ===========================================================
     * Talon slash — a claw rake from one hand toward the target,
     * widening with the combo step.
     * =========================================================== */

    public static void talonSlash(VideoPixels.Canvas c, VideoTones t, Vec3 origin, Vec3 target, int hand, int combo, float progress, int seed) {
        Vec3 dir = direction(origin, target);
        Vec3 side = across(dir);
        Vec3 up = side.cross(dir).normalize();
        // hand multiplies the sideways offsets, so its sign chooses which side the rake starts on.
        // The rake starts 0.62 up and ends 0.43 below the target.
        Vec3 start = origin.add(side.scale(hand * 0.38)).add(up.scale(0.62));
        // Each combo step pushes the end 0.055 further out. For example, combo 2 gives an end
        // offset of hand * 0.31.
        Vec3 end = target.add(side.scale(hand * (0.2 + combo * 0.055))).add(up.scale(-0.43));
        // The side axis is passed scaled by hand so that the claw bulge is mirrored too. Sharpness
        // grows by 0.014 per combo step.
        claws(c, t, start, end, side.scale(hand), up, 0.085 + combo * 0.014, progress, seed);
    }

    // Three parallel claw scratches along a curved path, plus trailing motes.
    private static void claws(VideoPixels.Canvas c, VideoTones t, Vec3 start, Vec3 end, Vec3 side, Vec3 up, double sharpness, float progress, int seed) {
        // The head of the stroke travels the curve by progress 1 / 1.4 ≈ 0.71. fade holds until
        // 0.6 and then eases out.
        float draw = smooth(progress * 1.4F);
        float fade = progress < 0.6F ? 1.0F : (1.0F - smooth((progress - 0.6F) / 0.4F));
        for (int prong = -1; prong <= 1; prong++) {
            // Three prongs 0.09 apart at the start and 0.05 apart at the end, with the outer
            // prongs starting slightly lower.
            Vec3 a = start.add(side.scale(prong * 0.09)).add(up.scale(-Math.abs(prong) * 0.035));
            Vec3 b = end.add(side.scale(prong * 0.05)).add(up.scale(prong * 0.03));
            // The quadratic control point bulges 0.35 to the side and 0.25 up from the midpoint,
            // which curves the scratch.
            Vec3 sweep = a.lerp(b, 0.5).add(side.scale(0.35)).add(up.scale(0.25));
            // Only a window at most 0.5 long behind the head is drawn, so the scratch reads as a
            // moving slash rather than a growing line.
            double t0 = Math.max(0.0, draw - 0.5);
            double t1 = draw;
            // Skips the first instants, when the window is still shorter than 0.01.
            if (t1 <= t0 + 0.01) continue;
            for (int i = 0; i < 24; i++) {
                double f = i / 23.0;
                double pt = t0 + (t1 - t0) * f;
                POINTS[i] = bezier(a, sweep, b, pt);
                // ragged claw edge: alternate between deep and shallow serrations
                double serrate = (i & 1) == 0 ? 1.0 : 0.55;
                // Alternating entries are cut to 55% to make a serrated edge. The f^0.5 and 1 -
                // f^5 factors pinch both ends to zero.
                WIDTHS[i] = sharpness * serrate * Math.pow(f, 0.5) * (1.0 - Math.pow(f, 5.0));
            }
            VideoPixels.blade(c.light(), c.pose(), POINTS, WIDTHS, 24, t.bright(), t.glow(), t.core(), fade);
            // Entry 23 is the head of the window (pt = draw), where the spark sits.
            Vec3 spark = POINTS[23];
            VideoPixels.glow(c.light(), c.pose(), spark.x, spark.y, spark.z, 0.025F, t, (int) (230 * fade));
        }
        // shredded motes flung behind the strike
        for (int mote = 0; mote < 8; mote++) {
            // Motes lie at random fractions of the distance drawn so far along a single centre
            // curve matching the prongs' bulge.
            double along = h(seed, mote) * draw;
            Vec3 sweep = bezier(start, start.lerp(end, 0.5).add(side.scale(0.35)).add(up.scale(0.25)), end, along);
            // Motes rise by up to 0.4 over the clip and scatter ±0.15 sideways.
            Vec3 at = sweep.add(up.scale(progress * 0.4 * h(seed, mote + 8))).add(side.scale((h(seed, mote + 16) - 0.5) * 0.3));
            VideoPixels.glow(c.light(), c.pose(), at.x, at.y, at.z, 0.012F, t, (int) (220 * fade));
        }
    }

    /* ===========================================================
     * Airwave — an expanding shockwave: ground rings, a ring facing
     * the screen, and short beams along the rim.
     * =========================================================== */

    public static void airwave(VideoPixels.Canvas c, VideoTones t, Vec3 pos, float progress, float time, int seed) {
        // Growth is eased, while fade is linear.
        float out = smooth(progress);
        float fade = 1.0F - progress;
        Vec3 floor = pos.add(0, -0.3, 0);
        // The main ground ring expands from 0.3 to 2.9. The second ground ring lags 0.12 behind
        // and stays smaller.
        double radius = 0.3 + 2.6 * out;
        VideoPixels.flatRing(c.light(), c.pose(), floor, EAST, SOUTH, radius, 0.08, 40, t.glow(), (int) (210 * fade));
        VideoPixels.flatRing(c.light(), c.pose(), floor, EAST, SOUTH, 0.2 + 1.8 * smooth((progress - 0.12F) / 0.88F), 0.04, 36, t.core(), (int) (170 * fade));
        // This ring faces the screen and is centred on pos rather than on the lowered floor.
        VideoPixels.flatRing(c.light(), c.pose(), pos, VideoPixels.screenRight(), VideoPixels.screenUp(), 0.4 + 1.6 * out, 0.05, 28, t.bright(), (int) (120 * fade));
        // short beams rising along the rim
        for (int spark = 0; spark < 10; spark++) {
            // Ten beams spaced evenly around the rim, each nudged by up to 0.4 radians.
            double angle = spark * TAU / 10.0 + h(seed, spark) * 0.4;
            Vec3 at = floor.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            // Beam height is random per spark and shrinks to zero as the ring finishes expanding.
            VideoPixels.beam(c.light(), c.pose(), at, at.add(0, 0.5 + 1.1 * h(seed, spark + 10) * (1.0F - out), 0), 0.03, t, fade);
        }
    }

    /* ===========================================================
     * Surge takeoff — ground rings, rising light columns and, when
     * grounded, a cloud of kicked-up shards.
     * =========================================================== */

    public static void surgeTakeoff(VideoPixels.Canvas c, VideoTones t, Vec3 floor, boolean bigBurst, float progress, float time, int seed) {
        // fade eases out over the whole clip. scale shrinks the small takeoff to 60%.
        float fade = 1.0F - smooth(progress);
        float scale = bigBurst ? 1.0F : 0.6F;
        for (int ring = 0; ring < 3; ring++) {
            // Each ring starts 0.07 later than the previous one. Final radii are 1.5, 2.4 and 3.3
            // before scaling.
            double r = (0.3 + (1.2 + ring * 0.9) * smooth((progress - ring * 0.07F) / 0.8F)) * scale;
            // The first ring uses the core tone, and each later ring is thinner and 50 alpha
            // dimmer.
            VideoPixels.flatRing(c.light(), c.pose(), floor.add(0, 0.06, 0), EAST, SOUTH, r, 0.06 - ring * 0.012, 44, ring == 0 ? t.core() : t.glow(), (int) ((220 - ring * 50) * fade));
        }
        // columns of light tearing upward
        float column = 1.0F - smooth((progress - 0.35F) / 0.65F);
        // column stays at 1 until progress 0.35, then eases to 0. It scales both beam width and
        // alpha.
        for (int c2 = 0; c2 < 12; c2++) {
            double angle = h(seed, c2) * TAU;
            double dist = (0.4 + 1.8 * h(seed, c2 + 1)) * scale;
            Vec3 base = floor.add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
            // Each column rises between 1.5 and 5.0, with a small random start delay, and finishes
            // by about progress 0.55.
            double rise = (1.5 + 3.5 * h(seed, c2 + 2)) * smooth((progress - 0.05F * h(seed, c2 + 3)) / 0.5F) * scale;
            double width = 0.03 + 0.05 * h(seed, c2 + 4);
            VideoPixels.beam(c.light(), c.pose(), base, base.add(0, rise, 0), width * column, t, column);
            // A glow caps each column's top.
            VideoPixels.glow(c.light(), c.pose(), base.x, base.y + rise, base.z, (float) (width * 0.6 * column), t, (int) (230 * column));
        }
        if (bigBurst) {
            // a cloud of shards kicked outward along the ground
            int tick = (int) (time / 2.0F);
            for (int shard = 0; shard < 30; shard++) {
                double angle = h(seed + tick / 3, shard) * TAU;
                // Shards spread from 0.3 out to as far as 2.5, finishing at progress 0.5.
                double dist = 0.3 + 2.2 * h(seed, shard + 40) * smooth(progress / 0.5F);
                Vec3 at = floor.add(Math.cos(angle) * dist, 0.05 + 0.25 * h(seed + tick, shard + 80), Math.sin(angle) * dist);
                float size = 0.05F + 0.07F * h(seed, shard + 120);
                // Every fifth shard is a glow.
                if (shard % 5 == 0) VideoPixels.glow(c.light(), c.pose(), at.x, at.y, at.z, size * 0.3F, t, (int) (220 * fade));
                else VideoPixels.pixel(c.blocks(), c.pose(), at.x, at.y, at.z, size, (shard & 1) == 0 ? t.mid() : t.deep(), (int) (200 * fade));
            }
        }
        // Ground halo grows from 1.0 to 2.5 before scaling.
        VideoPixels.halo(c.light(), c.pose(), floor.add(0, 0.1, 0), (1.0 + 1.5 * smooth(progress)) * scale, t.bright(), (int) (80 * fade));
    }

    /* ===========================================================
     * Rescue — a trail of glows arcs from one point to another, and a
     * wireframe sphere forms around the destination.
     * =========================================================== */

    public static void rescue(VideoPixels.Canvas c, VideoTones t, Vec3 victim, Vec3 carrier, float progress, float time, int seed) {
        // glows travelling along a raised bezier to the carrier
        Vec3 mid = victim.lerp(carrier, 0.5).add(0, 0.6, 0);
        // lift is the number of glows in the trail.
        int lift = 12;
        for (int i = 0; i < lift; i++) {
            // Each glow lags the one before it by 0.05 of the curve. The head (i = 0) reaches the
            // carrier at progress 0.74; the last (i = 11) gets only to 0.8 of the curve at
            // progress 1.
            float pt = clamp(progress * 1.35F - i * 0.05F);
            Vec3 at = bezier(victim, mid, carrier, pt);
            // Trail alpha drops linearly to 40% by the end.
            VideoPixels.glow(c.light(), c.pose(), at.x, at.y, at.z, 0.022F, t, (int) (220 * (1.0F - progress * 0.6F)));
        }
        // the sphere around the carrier: latitude rings and two spinning meridians
        float coalesce = smooth((progress - 0.2F) / 0.3F);
        float fade = 1.0F - smooth((progress - 0.6F) / 0.4F);
        // The sphere is drawn only after progress 0.2 and before it has fully faded at 1.0.
        if (coalesce <= 0.0F || fade <= 0.0F) return;
        double r = 0.85 * coalesce;
        for (int lat = -1; lat <= 1; lat++) {
            double y = lat * 0.45;
            // Latitude rings are cut from a sphere of radius 0.85. For example, y = 0.45 gives
            // 0.85 * sqrt(1 - 0.28) ≈ 0.72 before scaling by coalesce.
            double lr = 0.85 * Math.sqrt(1.0 - (y / 0.85) * (y / 0.85)) * coalesce;
            VideoPixels.flatRing(c.light(), c.pose(), carrier.add(0, y, 0), EAST, SOUTH, lr, 0.025, 28, t.glow(), (int) (190 * fade));
        }
        for (int meridian = 0; meridian < 2; meridian++) {
            // Two vertical rings a quarter turn apart, both spinning about the vertical axis with
            // time.
            double rot = time * 0.06 + meridian * Math.PI * 0.5;
            Vec3 axis = new Vec3(Math.cos(rot), 0, Math.sin(rot));
            VideoPixels.flatRing(c.light(), c.pose(), carrier, axis, UP, r, 0.02, 28, t.bright(), (int) (150 * fade));
        }
        VideoPixels.halo(c.light(), c.pose(), carrier, 0.9 * coalesce, t.bright(), (int) (60 * fade));
    }

    /* ===========================================================
     * Rift transition — a horizontal gate opens (or seals), with
     * glyphs racing the rim and light columns through the aperture.
     * =========================================================== */

    public static void riftTransition(VideoPixels.Canvas c, VideoTones t, Vec3 center, boolean sealing, float progress, float time, int seed) {
        // Opening reaches full aperture at progress 0.58. Sealing closes over the whole clip.
        float aperture = sealing ? smooth(1.0F - progress) : smooth(progress / 0.58F);
        // Opening holds full alpha until 0.72, then fades out. Sealing holds full alpha until
        // progress 0.28, then fades linearly to zero.
        float fade = sealing ? clamp((1.0F - progress) / 0.72F) : (progress < 0.72F ? 1.0F : clamp((1.0F - progress) / 0.28F));
        // The rim radius runs from 0.3 (closed) to 3.7 (open).
        double radius = 0.3 + aperture * 3.4;
        // the rift rim
        VideoPixels.flatRing(c.light(), c.pose(), center, EAST, SOUTH, radius, 0.12, 56, t.glow(), (int) (220 * fade));
        VideoPixels.flatRing(c.light(), c.pose(), center, EAST, SOUTH, radius * 0.86, 0.04, 56, t.core(), (int) (200 * fade));
        VideoPixels.flatRing(c.light(), c.pose(), center, EAST, SOUTH, radius * 1.12, 0.03, 56, t.bright(), (int) (150 * fade));
        // inscription glyphs racing the rim
        for (int g = 0; g < 16; g++) {
            // Sixteen glyphs at 0.94 of the radius. They turn opposite ways for opening and
            // sealing.
            double angle = g * TAU / 16.0 + time * 0.03 * (sealing ? -1.0 : 1.0);
            Vec3 glyph = center.add(Math.cos(angle) * radius * 0.94, 0, Math.sin(angle) * radius * 0.94);
            VideoPixels.flatSquare(c.light(), c.pose(), glyph, EAST, SOUTH, 0.07, t.bright(), (int) (220 * fade));
        }
        // light columns through the aperture
        for (int c2 = 0; c2 < 14; c2++) {
            double angle = h(seed, c2) * TAU;
            // Columns start at a random point between 0.4 and 1.0 of the radius. The same hash
            // index is used for x and z, so the point stays on its angle.
            Vec3 at = center.add(Math.cos(angle) * radius * (0.4 + 0.6 * h(seed, c2 + 1)), 0, Math.sin(angle) * radius * (0.4 + 0.6 * h(seed, c2 + 1)));
            // When opening, columns grow with the aperture and point downward. When sealing, they
            // grow with progress and point upward.
            double length = (1.5 + 3.0 * h(seed, c2 + 2)) * (sealing ? progress : aperture);
            Vec3 tip = at.add(0, sealing ? length : -length, 0);
            VideoPixels.beam(c.light(), c.pose(), at, tip, 0.04, t, fade * 0.8F);
            VideoPixels.glow(c.light(), c.pose(), tip.x, tip.y, tip.z, 0.03F, t, (int) (220 * fade));
        }
        VideoPixels.halo(c.light(), c.pose(), center, radius * 0.9, t.bright(), (int) (60 * fade));
    }

    /* ===========================================================
     * Rift pulse — a shrinking ring and shards drawn in from outside
     * toward the center.
     * =========================================================== */

    public static void riftPulse(VideoPixels.Canvas c, VideoTones t, Vec3 center, float progress, float time, int seed) {
        // Sine envelope for both the ring and the shards.
        float burst = (float) Math.sin(progress * Math.PI);
        // The ring contracts from radius 3.7 to 0.4 over the clip.
        VideoPixels.flatRing(c.light(), c.pose(), center, EAST, SOUTH, 0.4 + (1.0 - smooth(progress)) * 3.3, 0.06, 40, t.glow(), (int) (200 * burst));
        for (int shard = 0; shard < 30; shard++) {
            float delay = h(seed, shard + 19) * 0.2F;
            // The delayed start is rescaled so every shard arrives at the centre by progress 1.0.
            float local = smooth((progress - delay) / Math.max(0.01F, 1.0F - delay));
            double outer = 1.2 + h(seed, shard + 67) * 3.55;
            double angle = h(seed, shard + 113) * TAU;
            // Each shard starts between 1.2 and 4.75 out, with a slight upward bias, and moves
            // straight in toward the centre.
            Vec3 at = center.add(Math.cos(angle) * outer * (1.0 - local), (h(seed, shard + 157) - 0.48) * 1.8 * (1.0 - local), Math.sin(angle) * outer * (1.0 - local));
            float size = 0.035F + 0.05F * h(seed, shard + 199);
            // Shards brighten from 62% to full as they arrive.
            int alpha = (int) (225 * burst * (0.62F + 0.38F * local));
            if (shard % 3 == 0) VideoPixels.glow(c.light(), c.pose(), at.x, at.y, at.z, size * 0.4F, t, alpha);
            else VideoPixels.pixel(c.blocks(), c.pose(), at.x, at.y, at.z, size, (shard & 1) == 0 ? t.mid() : t.deep(), alpha);
        }
        VideoPixels.halo(c.light(), c.pose(), center, 0.4 + 0.5 * progress, t.core(), (int) (120 * burst));
    }

    /* ===========================================================
     * Pixel rain — glowing streaks step from around the portal to
     * around the target; each landing leaves a small ring.
     * =========================================================== */

    public static void pixelRain(VideoPixels.Canvas c, VideoTones t, Vec3 from, Vec3 to, float progress, float time, int seed) {
        int volleys = 22;
        for (int volley = 0; volley < volleys; volley++) {
            float delay = h(seed, volley + 23) * 0.38F;
            // The end of the rescale is fixed at 0.82, so every volley lands exactly at progress
            // 0.82. After that, local stays at 1, fade is 0, and the bloom ring is fully
            // transparent.
            float local = clamp((progress - delay) / Math.max(0.01F, 0.82F - delay));
            if (local <= 0.0F) continue;
            // Starts are scattered ±3 horizontally around from; ends are scattered ±1.15 around
            // to.
            Vec3 start = from.add((h(seed, volley + 71) - 0.5) * 6.0, h(seed, volley + 227) * 0.42, (h(seed, volley + 109) - 0.5) * 6.0);
            Vec3 end = to.add((h(seed, volley + 151) - 0.5) * 2.3, h(seed, volley + 263) * 0.55, (h(seed, volley + 193) - 0.5) * 2.3);
            // Travel advances in fourteenths of the eased motion.
            double stepped = Math.floor(smooth(local) * 14) / 14.0;
            // Volleys fade over the last 18% of their own travel.
            float fade = local < 0.82F ? 1.0F : clamp((1.0F - local) / 0.18F);
            Vec3 mote = start.lerp(end, stepped);
            // The trail lags 0.08 behind the head and is clamped at the start point.
            Vec3 trail = start.lerp(end, Math.max(0.0, stepped - 0.08));
            VideoPixels.taper(c.light(), c.pose(), trail, mote, 0.004, 0.03, t.bright(), t.glow(), t.core(), fade);
            VideoPixels.glow(c.light(), c.pose(), mote.x, mote.y, mote.z, 0.02F, t, (int) (230 * fade));
            // In the last 10% of its travel, a volley blooms a small ring at its landing point.
            if (local > 0.9F) {
                float bloom = (local - 0.9F) / 0.1F;
                VideoPixels.flatRing(c.light(), c.pose(), end, EAST, SOUTH, 0.05 + 0.3 * bloom, 0.02, 12, t.glow(), (int) (200 * (1.0F - bloom)));
            }
        }
    }

    /* ===========================================================
     * Subdue — three bands tighten around the target, a flash marks
     * the bind, and pixels fall through it.
     * =========================================================== */

    public static void subdue(VideoPixels.Canvas c, VideoTones t, Vec3 center, float progress, float time, int seed) {
        // the bands tightening around the figure
        float tighten = smooth(progress * 1.75F);
        // Bands finish tightening at progress about 0.57. Alpha holds until 0.68, then fades.
        float fade = progress < 0.68F ? 1.0F : clamp((1.0F - progress) / 0.32F);
        for (int band = 0; band < 3; band++) {
            // Bands sit at -0.38, 0 and +0.38, and sag slightly as they tighten.
            double y = (band - 1) * 0.38 - tighten * (band == 2 ? 0.08 : 0.03);
            // The band radius shrinks from 1.02 to 0.59, and each higher band is 0.025 wider.
            double span = 1.02 - tighten * 0.43 + band * 0.025;
            VideoPixels.flatRing(c.light(), c.pose(), center.add(0, y, 0), EAST, SOUTH, span, 0.035, 32, t.glow(), (int) ((band == 1 ? 230 : 190) * fade));
            VideoPixels.flatRing(c.light(), c.pose(), center.add(0, y, 0), EAST, SOUTH, span, 0.012, 32, t.core(), (int) (230 * fade));
        }
        // the binding flash
        float snap = (float) Math.sin(clamp((progress - 0.45F) / 0.25F) * Math.PI);
        // The flash is a sine hump from progress 0.45 to 0.70, peaking at 0.575.
        VideoPixels.halo(c.light(), c.pose(), center, 0.9, t.core(), (int) (110 * snap));
        // pixels falling down through the bands
        for (int glyph = 0; glyph < 22; glyph++) {
            float delay = h(seed, glyph + 31) * 0.22F;
            float local = clamp((progress - delay) / Math.max(0.01F, 1.0F - delay));
            // Pixels start at 1.12 above centre and fall between 1.75 and 2.4. Their horizontal
            // spread narrows as the bands tighten.
            Vec3 at = center.add((h(seed, glyph + 79) - 0.5) * (1.25 - tighten * 0.42), 1.12 - smooth(local) * (1.75 + h(seed, glyph + 173) * 0.65), (h(seed, glyph + 127) - 0.5) * (1.25 - tighten * 0.42));
            float size = 0.035F + 0.045F * h(seed, glyph + 211);
            // Pixels dim to 76% by the end of their fall.
            int alpha = (int) (220 * fade * (1.0F - local * 0.24F));
            if (glyph % 3 == 0) VideoPixels.glow(c.light(), c.pose(), at.x, at.y, at.z, size * 0.4F, t, alpha);
            else VideoPixels.pixel(c.blocks(), c.pose(), at.x, at.y, at.z, size, (glyph & 1) == 0 ? t.mid() : t.bright(), alpha);
        }
    }

    /* ===========================================================
     * Execute — three claw prongs arc over the top onto the target,
     * then a burst of shards on contact.
     * =========================================================== */

    public static void execute(VideoPixels.Canvas c, VideoTones t, Vec3 handOrigin, Vec3 target, int hand, float progress, float time, int seed) {
        Vec3 dir = direction(handOrigin, target);
        Vec3 side = across(dir);
        Vec3 up = side.cross(dir).normalize();
        // The stroke head finishes at progress 0.56, and fade starts at 0.62.
        float draw = smooth(progress / 0.56F);
        float fade = progress < 0.62F ? 1.0F : clamp((1.0F - progress) / 0.38F);
        // three prongs crossing the target over the top
        for (int prong = 0; prong < 3; prong++) {
            // off is -1, 0 or +1 and spreads the prongs sideways.
            double off = prong - 1.0;
            Vec3 a = handOrigin.add(side.scale(off * 0.085)).add(up.scale(0.2 - prong * 0.05));
            Vec3 b = target.add(side.scale(hand * 0.18 + off * 0.1)).add(up.scale(-0.34 + prong * 0.1));
            // The control point sits just short of halfway, pushed 0.78 or more to the hand's side
            // and up to 0.95 high. That bends each prong over the top of the target.
            Vec3 sweep = handOrigin.lerp(target, 0.48).add(side.scale(hand * (0.78 + prong * 0.04) + off * 0.11)).add(up.scale(0.95 - prong * 0.18));
            // Each prong draws a window up to 0.6 long behind the head, skipping the first
            // instants when the window is almost empty.
            double tail = Math.max(0.0, draw - 0.6);
            if (draw <= tail + 0.01) continue;
            for (int i = 0; i < 24; i++) {
                double f = i / 23.0;
                POINTS[i] = bezier(a, sweep, b, tail + (draw - tail) * f);
                // serrated edge: alternate deep/shallow barbs
                WIDTHS[i] = (0.11 - prong * 0.01) * (((i & 1) == 0) ? 1.0 : 0.6) * Math.pow(f, 0.5) * (1.0 - Math.pow(f, 5.0));
            }
            VideoPixels.blade(c.light(), c.pose(), POINTS, WIDTHS, 24, t.bright(), t.glow(), t.core(), fade);
        }
        // the burst on contact: halo, ring and shards
        float boom = clamp((progress - 0.34F) / 0.66F);
        if (boom <= 0.0F) return;
        float bloom = 1.0F - boom;
        VideoPixels.halo(c.light(), c.pose(), target, 0.3 + 0.8 * boom, t.glow(), (int) (190 * bloom));
        VideoPixels.flatRing(c.light(), c.pose(), target, VideoPixels.screenRight(), VideoPixels.screenUp(), 0.2 + 1.2 * smooth(boom), 0.04, 24, t.glow(), (int) (200 * bloom));
        for (int shard = 0; shard < 28; shard++) {
            double angle = h(seed, shard + 43) * TAU;
            double r = boom * (0.18 + h(seed, shard + 97) * 1.65);
            // Shards fly out to up to 1.83 times boom. They are biased slightly upward and sink by
            // 0.24 over the burst.
            Vec3 at = target.add(Math.cos(angle) * r, (h(seed, shard + 151) - 0.38) * r - boom * 0.24, Math.sin(angle) * r);
            float size = 0.035F + 0.06F * h(seed, shard + 211);
            if (shard % 4 == 0) VideoPixels.glow(c.light(), c.pose(), at.x, at.y, at.z, size * 0.4F, t, (int) (235 * bloom));
            else VideoPixels.pixel(c.blocks(), c.pose(), at.x, at.y, at.z, size, (shard & 1) == 0 ? t.mid() : t.deep(), (int) (225 * bloom));
        }
    }

    /* ===========================================================
     * Body pixels — pixels drifting off a body along a direction, or
     * back onto it when inward.
     * =========================================================== */

    public static void bodyPixels(VideoPixels.Canvas c, VideoTones t, Vec3 body, Vec3 direction, int count, boolean breaking, float progress, int seed) {
        // A horizontal side axis, used for the short streak lines.
        Vec3 side = across(direction);
        for (int p = 0; p < count; p++) {
            double angle = h(seed, p + 43) * TAU;
            Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            // Start points lie on a ring 0.18 to 0.36 around the body, spread ±0.74 vertically.
            Vec3 from = body.add(radial.scale(0.18 + h(seed, p + 113) * 0.18)).add(0, (h(seed, p + 79) - 0.5) * 1.48, 0);
            // The offset combines a push along direction, an outward radial push and a downward
            // drop, each with a random strength.
            Vec3 to = direction.scale(0.22 + h(seed, p + 149) * 0.55)
                    .add(radial.scale(0.14 + h(seed, p + 181) * 0.4))
                    .add(0, -0.1 - h(seed, p + 211) * 0.28, 0);
            float m = smooth(progress);
            // With breaking, pixels start at the offset position and settle onto the body.
            // Otherwise they leave the body and move outward.
            Vec3 pos = from.add(to.scale(breaking ? (1.0F - m) : m));
            // breaking uses a sine envelope. Otherwise alpha drops linearly to 22% by the end.
            float fade = breaking ? (float) Math.sin(progress * Math.PI) : clamp(1.0F - progress * 0.78F);
            float size = 0.03F + 0.045F * h(seed, p + 241);
            // Every fourth pixel is a glow.
            if ((p & 3) == 0) {
                VideoPixels.glow(c.light(), c.pose(), pos.x, pos.y, pos.z, size * 0.4F, t, (int) (235 * fade));
            } else {
                VideoPixels.pixel(c.blocks(), c.pose(), pos.x, pos.y, pos.z, size, (p & 1) == 0 ? t.mid() : t.deep(), (int) (225 * fade));
                // Indices 1, 9, 17 and so on also get a sideways streak four sizes long.
                if ((p & 7) == 1) VideoPixels.line(c.light(), c.pose(), pos.subtract(side.scale(size * 2)), pos.add(side.scale(size * 2)), 0.008, t.bright(), (int) (160 * fade));
            }
        }
    }

    /* ===========================================================
     * Math helpers
     * =========================================================== */

    static float h(int seed, int index) {
        // Combines seed and index with int multiplications that wrap on overflow, then hashes the
        // result. Callers use it as a 0..1 fraction, and give each random attribute its own index
        // offset so attributes do not repeat one another.
        return VideoPixels.hash(seed * 1013904223 + index * 0x9E3779B9);
    }

    static Vec3 across(Vec3 dir) {
        Vec3 s = dir.cross(UP);
        // Returns dir × UP, normalised. For a southward dir (0,0,1) this gives (-1,0,0). A
        // vertical dir has no horizontal cross product, so EAST is returned instead.
        return s.lengthSqr() < 1.0e-6 ? EAST : s.normalize();
    }

    static Vec3 direction(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        // Coincident points fall back to SOUTH instead of normalising a zero vector.
        return d.lengthSqr() < 1.0e-8 ? SOUTH : d.normalize();
    }

    static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, double t) {
        double inv = 1.0 - t;
        // Quadratic Bézier curve. For example, t = 0.5 gives 0.25a + 0.5b + 0.25c.
        return a.scale(inv * inv).add(b.scale(2 * inv * t)).add(c.scale(t * t));
    }

    static Vec3 squarePoint(double half, double t) {
        // Wraps t into [0, 1), so negative phases also land on the square. For example, -0.1
        // becomes 0.9.
        double u = t - Math.floor(t);
        double s = u * 4.0;
        // The min(3) guards against u * 4 rounding up to 4.
        int edge = Math.min(3, (int) s);
        // Fraction along the current edge. For example, t = 0.375 gives edge 1, f = 0.5, so the
        // point is (half, 0, 0).
        double f = s - edge;
        return switch (edge) {
            case 0 -> new Vec3(-half + f * half * 2, 0, -half);
            case 1 -> new Vec3(half, 0, -half + f * half * 2);
            case 2 -> new Vec3(half - f * half * 2, 0, half);
            default -> new Vec3(-half, 0, half - f * half * 2);
        };
    }

    static float clamp(float v) {
        // Limits any value to the unit range; callers pass ratios that may fall below 0 or above
        // 1.
        return Math.clamp(v, 0.0F, 1.0F);
    }

    static float smooth(float v) {
        v = clamp(v);
        // Smoothstep 3v² - 2v³ on the clamped value. For example, smooth(0.25) = 0.15625 and
        // smooth(0.5) = 0.5.
        return v * v * (3.0F - 2.0F * v);
    }

    static double fract(double v) {
        // Fractional part, always in [0, 1). For example, -0.3 gives 0.7.
        return v - Math.floor(v);
    }
}
