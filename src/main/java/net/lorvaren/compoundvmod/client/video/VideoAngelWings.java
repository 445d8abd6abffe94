package net.lorvaren.compoundvmod.client.video;

import java.util.concurrent.ThreadLocalRandom;

import net.lorvaren.compoundvmod.client.VideoWingMesh;
import net.minecraft.world.phys.Vec3;

// Pixel-style angel wings along the wing mesh path: a membrane of flickering pixels and
// glowing arcs drawn across it, plus particles shed off the trailing edge.
public final class VideoAngelWings {
    // How far out, in blocks at full spread, the outer wing edge reaches.
    private static final double SPAN = 2.55;
    private static final int ARC_POINTS = 22;
    // Reused buffers for the arc points and their widths.
    private static final Vec3[] ARC = new Vec3[ARC_POINTS];
    private static final double[] WIDTHS = new double[ARC_POINTS];

    private VideoAngelWings() {
    }

    // A point on one wing (side -1 or 1): u runs from the shoulder (0) to the tip (1), chord from
    // the leading edge (0) to the trailing edge (1). Outer parts follow older frames of the path,
    // so the wing trails behind the body.
    public static Vec3 surface(VideoWingMesh.Frame[] path, int side, double u, double chord,
                               float time, Vec3 interpolation) {
        VideoWingMesh.Frame now = path[0];
        // The delay counts path frames behind the newest one. At the tip (u = 1) with no bank it
        // is 4. Banking toward this side (side * bank > 0) adds 3 per unit of bank; banking away
        // adds nothing.
        double delay = u * u * (4.0 + Math.max(0.0F, side * now.bank()) * 3.0);
        // Clamped to the oldest frame, so a short path works; with one frame, lo and hi are both
        // 0.
        int lo = Math.min(path.length - 1, (int) delay);
        int hi = Math.min(path.length - 1, lo + 1);
        double mix = delay - Math.floor(delay);
        VideoWingMesh.Frame a = path[lo];
        VideoWingMesh.Frame b = path[hi];
        Vec3 forward = a.forward().lerp(b.forward(), mix).normalize();
        Vec3 up = a.up().lerp(b.up(), mix).normalize();
        Vec3 right = a.right().lerp(b.right(), mix).normalize();
        // Pulled 90% toward the current root, so the wing stays attached to the body while its
        // direction lags.
        Vec3 root = a.root().lerp(b.root(), mix).lerp(now.root(), 0.9).add(interpolation);

        double spread = now.spread();
        double speed = Math.min(1.6, now.speed());
        // At the tip with full spread, the edge is 0.12 + 2.55 = 2.67 blocks out.
        double out = 0.12 + SPAN * spread * u;
        double rise = (Math.sin(u * Math.PI * 0.85) * 1.35 - u * u * 0.6) * spread;
        double sweep = (0.25 + speed * 0.55) * u * u * spread;
        double flutter = Math.sin(u * 7 - time * 0.22 + side) * 0.04 * u * spread;
        Vec3 edge = root.add(right.scale(side * out)).add(up.scale(rise + flutter))
                .subtract(forward.scale(sweep));
        // The chord hangs down and back from the edge, longest in the middle of the span.
        double length = (0.45 + 1.15 * Math.pow(Math.sin(Math.PI * Math.min(1.0, u * 1.1)), 0.8)) * spread;
        Vec3 hang = up.scale(-1.0).add(forward.scale(-0.4 - speed * 0.25))
                .add(right.scale(side * 0.25 * u)).normalize();
        return edge.add(hang.scale(length * chord));
    }

    // Draws both wings: the membrane, then the leading arc and the inner arcs. Far wings use
    // fewer points and skip the innermost arc.
    public static void draw(VideoPixels.Canvas canvas, VideoWingMesh.Frame[] path, VideoTones tones, float time,
                            Vec3 interpolation, boolean near, int seed) {
        if (path.length == 0) {
            return;
        }
        float spread = path[0].spread();
        // A nearly folded wing is not drawn at all.
        if (spread < 0.02F) {
            return;
        }
        for (int side = -1; side <= 1; side += 2) {
            // Gives each side its own seed, so the two membranes flicker independently.
            int sideSeed = seed * 31 + (side + 1) * 7919;
            membrane(canvas, path, side, tones, time, interpolation, spread, near, sideSeed);
            arc(canvas, path, side, tones, time, interpolation, spread, 0.0, 0.0, 1.0, 1.0, near ? 22 : 12);
            arc(canvas, path, side, tones, time, interpolation, spread, 0.22, 0.06, 0.9, 0.62, near ? 16 : 10);
            if (near) {
                arc(canvas, path, side, tones, time, interpolation, spread, 0.46, 0.15, 0.75, 0.4, 12);
            }
        }
    }

    // One glowing arc along the span at a fixed chord, from u = from to u = to.
    private static void arc(VideoPixels.Canvas canvas, VideoWingMesh.Frame[] path, int side, VideoTones tones,
                            float time, Vec3 interpolation, float spread, double chord, double from, double to,
                            double weight, int points) {
        for (int i = 0; i < points; i++) {
            // Divides by points - 1, so points must be at least 2.
            double u = from + (to - from) * i / (points - 1);
            ARC[i] = surface(path, side, u, chord, time, interpolation);
            double body = (0.07 + 0.07 * Math.sin(Math.PI * Math.min(1.0, u * 1.4))) * (1.0 - 0.6 * u * u);
            double flicker = 0.9 + 0.1 * Math.sin(time * 0.35 + u * 9.0 + chord * 5.0);
            WIDTHS[i] = body * weight * spread * flicker;
        }
        VideoPixels.arc(canvas.light(), canvas.pose(), ARC, WIDTHS, points, tones,
                (float) (spread * (0.55 + 0.45 * weight)));
    }

    // A grid of cells over the wing, each shown or hidden on its own hash-driven schedule.
    // Cells near the leading edge may glow; the rest draw as block pixels.
    private static void membrane(VideoPixels.Canvas canvas, VideoWingMesh.Frame[] path, int side, VideoTones tones,
                                 float time, Vec3 interpolation, float spread, boolean near, int seed) {
        int spans = near ? 26 : 13;
        int chords = near ? 11 : 6;
        float grow = near ? 1.0F : 1.6F;
        for (int i = 0; i < spans; i++) {
            double u = (i + 0.5) / spans;
            // The taper rises from 0 at the shoulder to 1 at u = 1/6, then falls to 0.65 at the
            // tip.
            double taper = Math.min(1.0, u * 6.0) * (1.0 - 0.35 * u * u);
            for (int j = 0; j < chords; j++) {
                double chord = (j + 0.5) / chords;
                int cell = seed + i * 97 + j * 1013;
                // Each cell redraws its hash every 2 to 5 time units, with its own phase offset of
                // up to 7 frames.
                int frame = (int) Math.floor(time / (2.0F + 3.0F * VideoPixels.hash(cell))
                        + VideoPixels.hash(cell + 5) * 7.0F);
                float gate = VideoPixels.hash(cell + frame * 7919);
                // Cells show less often toward the trailing edge: presence is 0.97 at the leading
                // edge and 0.57 at the trailing edge, before the taper.
                double presence = (0.97 - 0.4 * chord) * taper;
                if (gate > presence) {
                    continue;
                }
                float jitterU = (VideoPixels.hash(cell + frame * 131 + 1) - 0.5F) / spans;
                float jitterC = (VideoPixels.hash(cell + frame * 131 + 2) - 0.5F) / chords;
                Vec3 at = surface(path, side, Math.clamp(u + jitterU, 0.02, 0.99),
                        Math.clamp(chord + jitterC, 0.0, 1.0), time, interpolation);
                // The last 20% of the chord fades linearly to zero.
                double lower = chord > 0.8 ? (1.0 - chord) / 0.2 : 1.0;
                // The max keeps the division finite where the taper makes presence 0.
                double fade = spread * lower * (0.75 + 0.25 * gate / Math.max(0.001, presence));
                float pick = VideoPixels.hash(cell + frame * 17 + 3);
                if (chord < 0.2 && pick < 0.55F) {
                    float size = (0.014F + 0.02F * VideoPixels.hash(cell + 9)) * spread * grow;
                    VideoPixels.glow(canvas.light(), canvas.pose(), at.x, at.y, at.z, size, tones,
                            (int) (235.0 * fade));
                } else {
                    // Tone 2 is likelier near the leading edge and tone 0 toward the trailing
                    // edge.
                    int tone = chord < 0.35 ? (pick < 0.45F ? 2 : 1)
                            : chord < 0.7 ? (pick < 0.3F ? 2 : pick < 0.8F ? 1 : 0)
                            : (pick < 0.25F ? 1 : 0);
                    float size = (0.05F
                            + 0.11F * VideoPixels.hash(cell + frame * 3 + 11) * (0.5F + VideoPixels.hash(cell + 13)))
                            * spread * grow;
                    int alpha = (int) (215.0 * fade);
                    // About 8% of cells draw as a wide bar with a faint light layer instead of a
                    // square pixel.
                    if (pick > 0.92F) {
                        VideoPixels.block(canvas.blocks(), canvas.pose(), at.x, at.y, at.z, size * 2.6F,
                                size * 0.42F, tones.tone(tone), alpha);
                        VideoPixels.block(canvas.light(), canvas.pose(), at.x, at.y, at.z, size * 2.6F,
                                size * 0.18F, tones.bright(), alpha / 3);
                    } else {
                        VideoPixels.pixel(canvas.blocks(), canvas.pose(), at.x, at.y, at.z, size, tones.tone(tone),
                                alpha);
                        if (tone == 2) {
                            VideoPixels.pixel(canvas.light(), canvas.pose(), at.x, at.y, at.z, size * 0.7F,
                                    tones.bright(), alpha / 4);
                        }
                    }
                }
            }
        }
    }

    // Sheds particles off the trailing part of the wings, more of them at speed.
    public static void shed(VideoWingMesh.Frame[] path, VideoTones tones, float time) {
        if (path.length == 0) {
            return;
        }
        VideoWingMesh.Frame now = path[0];
        // Needs a wider spread (0.2) than drawing does (0.02).
        if (now.spread() < 0.2F) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Gives 2 particles at rest, rising to at most 7 from speed 1.25 upward.
        int count = 2 + (int) Math.min(5.0, now.speed() * 4.0);
        for (int n = 0; n < count; n++) {
            int side = random.nextBoolean() ? 1 : -1;
            double u = 0.12 + 0.83 * random.nextDouble();
            double chord = 0.65 + 0.35 * random.nextDouble();
            // Zero interpolation: particles are placed at the newest path position.
            Vec3 at = surface(path, side, u, chord, time, Vec3.ZERO);
            Vec3 back = now.forward().scale(-(0.03 + 0.05 * now.speed()));
            double vx = back.x + (random.nextDouble() - 0.5) * 0.03;
            double vy = back.y - 0.01 + (random.nextDouble() - 0.5) * 0.03;
            double vz = back.z + (random.nextDouble() - 0.5) * 0.03;
            float roll = random.nextFloat();
            if (roll < 0.6F) {
                VideoPixelField.emit(at.x, at.y, at.z, vx, vy, vz, 0.03F + 0.06F * random.nextFloat(),
                        14 + random.nextInt(14), random.nextFloat() < 0.6F ? tones.deep() : tones.mid(), 0, 0.9F);
            } else if (roll < 0.9F) {
                VideoPixelField.emit(at.x, at.y, at.z, vx, vy, vz, 0.012F + 0.016F * random.nextFloat(),
                        10 + random.nextInt(12), random.nextFloat() < 0.5F ? tones.bright() : tones.glow(), 1, 0.9F);
            } else {
                VideoPixelField.emit(at.x, at.y, at.z, vx, vy, vz, 0.025F + 0.03F * random.nextFloat(),
                        10 + random.nextInt(8), tones.mid(), 2, 0.88F);
            }
        }
    }
}
