/*
 * Draws the conduit crosshair in one of three styles chosen every frame: the neon reticle while
 * neon is active, a glitching square reticle in video mode, or otherwise a smoke ring with lock
 * markers. The smoke style keeps its eased lock amounts in static fields across frames and times
 * the easing by wall clock. Each colour's alpha goes through fade, so energy dims the whole
 * crosshair, and callers OR the RGB onto the alpha-only value it returns.
 */
package net.lorvaren.compoundvmod.client;

import net.lorvaren.compoundvmod.client.neon.NeonClientState;
import net.lorvaren.compoundvmod.client.neon.NeonReticle;
import net.lorvaren.compoundvmod.client.video.VideoPixels;
import net.lorvaren.compoundvmod.client.video.VideoTones;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class ConduitCrosshair {
    private static final int SUBDUE_BLUE = 0x6fb8ff;
    private static final int EXECUTE_RED = 0xff3b3b;
    private static float subdue;
    private static float execute;
    private static long easedAt;

    private ConduitCrosshair() {}

    public static void draw(GuiGraphicsExtractor g, int centerX, int centerY,
            float moveAnim, float hurtAnim, float energy) {
        if (NeonClientState.active()) {
            NeonReticle.draw(g, centerX, centerY, moveAnim, hurtAnim, energy);
            return;
        }
        if (ConduitVideoClientState.videoMode()) {
            video(g, centerX, centerY, hurtAnim, energy);
            return;
        }
        smoke(g, centerX, centerY, energy);
    }

    private static void smoke(GuiGraphicsExtractor g, int x, int y, float energy) {
        // Everything 0..1 is driven toward its target over ~80ms, so a cursor
        // swung across a mixed mob flows between states instead of snapping
        // frame to frame. The zone means nothing unless cinder zones are
        // active, so it retargets to "no lock".
        int z = ConduitAimClientState.cinderZonesActive() ? ConduitAimClientState.zone() : 0;

        long now = System.nanoTime();
        // dt is the elapsed seconds times 12, capped at 1. At 60 fps that is about 0.0167 × 12 ≈
        // 0.2, so each frame closes 20% of the gap. The first frame, or any pause longer than 1/12
        // s, snaps straight to the target.
        float dt = easedAt == 0L ? 1f : Math.min(1f, (now - easedAt) / 1_000_000_000f * 12f);
        easedAt = now;
        // Zone 2 pulls subdue toward 1 and zone 1 pulls execute toward 1. Zone 0 relaxes both
        // toward 0.
        subdue += ((z == 2 ? 1f : 0f) - subdue) * dt;
        execute += ((z == 1 ? 1f : 0f) - execute) * dt;

        // White bare, blended toward blue or red; ring and center dot share the color.
        int hue = KarmaPalette.mix(KarmaPalette.mix(0xffffff, SUBDUE_BLUE, subdue), EXECUTE_RED, execute);
        // With lock below 0.5 the ring radius rounds to 7, and from 0.5 up it rounds to 6.
        float lock = Math.max(subdue, execute);

        // A round vapor ring that narrows by one pixel as it locks.
        ring(g, x, y, 7 - Math.round(lock), energy, hue);

        if (subdue > 0.02f) {
            // The alpha rises to 225 with subdue before energy scales it.
            int s = fade(Math.round(225f * subdue), energy) | SUBDUE_BLUE;
            // d stays 6 until subdue passes 0.5, because Math.round(5.5) is 6, and then it becomes
            // 5, so the brackets slide one pixel inward.
            int d = Math.round(6f - subdue);
            // Mirrored L brackets below the center: a 4-px upright from y+4 to y+7 and a 3-px foot
            // at y+7 that points toward the center.
            for (int sx : new int[] {-1, 1}) {
                int px = x + sx * d;
                g.fill(px, y + 4, px + 1, y + 8, s);
                g.fill(Math.min(px, px - sx * 2), y + 7, Math.max(px, px - sx * 2) + 1, y + 8, s);
            }
        }

        if (execute > 0.02f) {
            int e = fade(Math.round(225f * execute), energy) | EXECUTE_RED;
            // py = y-11 puts the mark 4 px above the top of the radius-7 ring. It is a small plus
            // with a dot 6 px to each side, two rows lower.
            int py = y - 7 - 4;
            g.fill(x, py - 2, x + 1, py + 1, e);
            g.fill(x - 1, py - 1, x + 2, py, e);
            for (int sx : new int[] {-1, 1}) g.fill(x + sx * 6, py + 2, x + sx * 6 + 1, py + 3, e);
        }

        // A 3×3 dark halo with no RGB behind the single coloured center pixel.
        g.fill(x - 1, y - 1, x + 2, y + 2, fade(80, energy));
        g.fill(x, y, x + 1, y + 1, fade(255, energy) | hue);
    }

    private static void video(GuiGraphicsExtractor g, int x, int y, float hurtAnim, float energy) {
        int karma = ConduitClientState.karma();
        VideoTones tones = VideoTones.of(karma, KarmaRank.of(karma));
        // step changes once for every 2 units of hurtAnim and seeds every glitch hash, so the
        // glitch pattern holds between those steps.
        int step = (int) (hurtAnim / 2.0f);
        // Two faint squares shifted one pixel left in red and one pixel right in cyan sit under
        // the main square as colour fringes.
        squareIn(g, x - 1, y, fade(48, energy) | 0xff3355, fade(20, energy) | 0xff3355, step, 0);
        squareIn(g, x + 1, y, fade(48, energy) | 0x33e6ff, fade(20, energy) | 0x33e6ff, step, 0);
        squareIn(g, x, y, fade(216, energy) | tones.glow(), fade(106, energy) | tones.bright(), step, 1);

        // bar cycles from -12 to 11 as hurtAnim grows, and the line is drawn only when |bar| ≤ 9.
        // For example, hurtAnim 30 gives 24 % 24 - 12 = -12, which is hidden.
        int bar = ((int) (hurtAnim * 0.8f) % 24) - 12;
        if (Math.abs(bar) <= 9) g.fill(x - 9, y + bar, x + 10, y + bar + 1, fade(56, energy) | tones.glow());

        for (int i = 0; i < 3; i++) {
            // 2.0944 is about 2π/3, so the three marks sit 120° apart on a 15×13 ellipse. They
            // turn 0.55 rad each time step/2 goes up.
            double a = i * 2.0944 + (double) (step / 2) * 0.55;
            int sx = x + (int) Math.round(Math.cos(a) * 15.0);
            int sy = y + (int) Math.round(Math.sin(a) * 13.0);
            // A mark is skipped for a step when its hash is below 0.2, which makes it flicker.
            if (VideoPixels.hash(step * 31 + i) < 0.2f) continue;
            g.fill(sx - 2, sy - 1, sx + 2, sy + 2, fade(85, energy) | tones.deep());
            g.fill(sx - 2, sy - 1, sx + 2, sy, fade(144, energy) | tones.glow());
        }
        g.fill(x - 1, y - 1, x + 2, y + 2, fade(80, energy));
        g.fill(x, y, x + 1, y + 1, fade(255, energy) | tones.core());
    }

    private static void squareIn(GuiGraphicsExtractor g, int x, int y, int color, int edge, int step, int glitch) {
        // Only the glitch square can lose an arm. When the hash is below 0.3, blank picks one of
        // the four corners, and side counts them 0..3 through the nested loops. Otherwise blank is
        // -1, which matches no corner.
        int blank = glitch > 0 && VideoPixels.hash(step * 97) < 0.3f ? (int) (VideoPixels.hash(step * 101) * 4f) : -1;
        // skew pushes both vertical sides one pixel outward.
        int skew = glitch > 0 && VideoPixels.hash(step * 103) < 0.2f ? 1 : 0;
        int side = 0;
        for (int sx : new int[] {-1, 1}) {
            int px = x + sx * 7 + sx * skew;
            g.fill(px, y - 7, px + 1, y + 8, color);
            for (int sy : new int[] {-1, 1}) {
                int py = y + sy * 7;
                // The horizontal corner arms run 5 px from each side inward.
                if (side++ != blank) g.fill(Math.min(px, px - sx * 4), py, Math.max(px, px - sx * 4) + 1, py + 1, color);
                // Outer corner ticks sit at ±10 with 4-px arms pointing back in. They use the edge
                // colour and are never blanked.
                int tx = x + sx * 10, ty = y + sy * 10;
                g.fill(Math.min(tx, tx - sx * 3), ty, Math.max(tx, tx - sx * 3) + 1, ty + 1, edge);
                g.fill(tx, Math.min(ty, ty - sy * 3), tx + 1, Math.max(ty, ty - sy * 3) + 1, edge);
            }
        }
    }

    private static int fade(int alpha, float energy) {
        // Only the top byte is set: alpha 200 at energy 0.5 gives 100 << 24. The clamp keeps the
        // result inside one byte.
        return Math.clamp(Math.round(alpha * energy), 0, 255) << 24;
    }

    // Anti-aliased stroke around `radius` px.
    private static void ring(GuiGraphicsExtractor g, int x, int y, int radius, float energy, int hue) {
        // Scans a box one pixel past the radius. Coverage is 1.15 minus the distance from the
        // circle. With radius 7, pixel (7,0) sits exactly on it and gets full 205. Pixel (6,4) has
        // hypot 7.21, so d = 0.21 and coverage is 0.94. Pixels with d ≥ 1.15 are skipped.
        for (int py = -radius - 1; py <= radius + 1; py++) {
            for (int px = -radius - 1; px <= radius + 1; px++) {
                double d = Math.abs(Math.hypot(px, py) - radius);
                double coverage = Math.clamp(1.15 - d, 0.0, 1.0);
                if (coverage > 0.0)
                    g.fill(x + px, y + py, x + px + 1, y + py + 1, fade((int) (205.0 * coverage), energy) | hue);
            }
        }
    }
}
