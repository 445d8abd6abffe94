/*
 * Draws an animated heart and a segmented blood ring into a GUI graphics context, driven by a
 * pulse value in 0..1. heartbeat turns elapsed time and a beat rate into that pulse, and drawHeart
 * and drawBloodRing use it to scale, tint and brighten what they draw. The ring is built from
 * short segments passed to drawLine, which groups pixels into rectangle fills through run, while
 * blend mixes packed ARGB colours. Every method is static and keeps no state between calls.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class BloodHeartVisuals {
    /**
     * Each blit below stretches the whole 512x512 region into its target box, so
     * HEART_TEXTURE_SIZE has to match the image's pixel size.
     */
    private static final Identifier ANATOMICAL_HEART = Identifier.fromNamespaceAndPath(
            "compoundvmod", "textures/gui/blood_path/anatomical_heart_v2.png");
    private static final int HEART_TEXTURE_SIZE = 512;

    private BloodHeartVisuals() {
    }

    /**
     * Adds a slow resting sine sway to two wrapped Gaussian bumps per beat, a full one at phase
     * 0.08 and a 0.62-scaled one at 0.22; rates under 24 bpm are raised to 24. At 72 bpm and 1
     * second: cycle 1.2, phase 0.2, bumps about 0.003 and 0.572, resting about 0.12, result about
     * 0.69.
     */
    public static float heartbeat(double seconds, float beatsPerMinute) {
        double cycle = seconds * Math.max(24.0F, beatsPerMinute) / 60.0;
        double phase = cycle - Math.floor(cycle);
        double lubDub = gaussian(phase, 0.08, 0.035) + gaussian(phase, 0.22, 0.05) * 0.62;
        double restingPulse = 0.08 + 0.04 * Math.sin(seconds * 1.7);
        return Mth.clamp((float) (restingPulse + lubDub), 0.0F, 1.0F);
    }

    public static void drawHeart(
            GuiGraphicsExtractor g, int centerX, int centerY, int size, float pulse,
            int anatomy, int blood, int highlight) {
        float boundedPulse = Mth.clamp(pulse, 0.0F, 1.0F);

        // Width swells up to 8.5% and height up to 4.5% with the pulse; size 20 at pulse 1 gives
        // 47x49, and tiny sizes are floored at 10x12.
        int heartWidth = Math.max(10, Math.round(size * 2.18F * (1.0F + boundedPulse * 0.085F)));
        int heartHeight = Math.max(12, Math.round(size * 2.34F * (1.0F + boundedPulse * 0.045F)));
        int left = centerX - heartWidth / 2;
        int top = centerY - heartHeight / 2;
        int glowWidth = heartWidth + Math.max(2, size / 4);
        int glowHeight = heartHeight + Math.max(2, size / 4);
        // A larger copy tinted with the blood RGB at alpha 62..116 is drawn first, so the untinted
        // heart on top leaves only a glowing fringe; size 20 gives a 52x54 glow box.
        int glowAlpha = Mth.clamp(62 + Math.round(boundedPulse * 54.0F), 0, 255);
        int glowColor = (glowAlpha << 24) | (blood & 0x00FFFFFF);
        g.blit(RenderPipelines.GUI_TEXTURED, ANATOMICAL_HEART,
                centerX - glowWidth / 2, centerY - glowHeight / 2,
                0.0F, 0.0F, glowWidth, glowHeight, HEART_TEXTURE_SIZE, HEART_TEXTURE_SIZE,
                HEART_TEXTURE_SIZE, HEART_TEXTURE_SIZE, glowColor);

        g.blit(RenderPipelines.GUI_TEXTURED, ANATOMICAL_HEART,
                left, top, 0.0F, 0.0F, heartWidth, heartHeight,
                HEART_TEXTURE_SIZE, HEART_TEXTURE_SIZE,
                HEART_TEXTURE_SIZE, HEART_TEXTURE_SIZE, 0xFFFFFFFF);

        // The gloss mark appears only above pulse 0.42, with alpha rising 185 per unit and capped
        // at 105, which pulse 1 (107) already reaches.
        if (boundedPulse > 0.42F) {
            int alpha = Mth.clamp(Math.round((boundedPulse - 0.42F) * 185.0F), 0, 105);
            int gloss = Math.max(1, size / 7);
            g.fill(centerX - heartWidth / 6, centerY - heartHeight / 7,
                    centerX - heartWidth / 6 + gloss, centerY - heartHeight / 7 + 1,
                    (alpha << 24) | (highlight & 0x00FFFFFF));
        }
    }

    public static void drawBloodRing(
            GuiGraphicsExtractor g, int cx, int cy, int radius, float fraction,
            float pulse, int empty, int full, int bright) {
        // Uses at least 36 segments (radius 20 gives 80); angles start at -π/2, so the fill begins
        // at the top and runs clockwise because screen y points down.
        int segments = Math.max(36, radius * 4);
        float clamped = Mth.clamp(fraction, 0.0F, 1.0F);
        for (int index = 0; index < segments; index++) {
            float a0 = (float) index / segments;
            float a1 = (float) (index + 1) / segments;
            double angle0 = -Math.PI * 0.5 + a0 * Math.PI * 2.0;
            double angle1 = -Math.PI * 0.5 + a1 * Math.PI * 2.0;
            // Wobble is keyed by vertex index, so each segment's end uses the same offset as the
            // next segment's start and the pieces join.
            float wobble0 = vesselWobble(index, pulse);
            float wobble1 = vesselWobble(index + 1, pulse);
            int x0 = cx + Math.round((radius + wobble0) * (float) Math.cos(angle0));
            int y0 = cy + Math.round((radius + wobble0) * (float) Math.sin(angle0));
            int x1 = cx + Math.round((radius + wobble1) * (float) Math.cos(angle1));
            int y1 = cy + Math.round((radius + wobble1) * (float) Math.sin(angle1));
            // Filled segments are 2 pixels wide and blend toward bright by pulse times 0.35 at the
            // start, rising to pulse times 1 at the end.
            boolean filled = a0 <= clamped;
            int color = filled ? blend(full, bright, pulse * (0.35F + 0.65F * a0)) : empty;
            drawLine(g, x0, y0, x1, y1, color, filled ? 2 : 1);
        }
    }

    // Draws the line as runs of solid rectangles instead of one fill per pixel.
    public static void drawLine(
            GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color, int width) {
        if (width <= 0) {
            return;
        }
        int half = width / 2;
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        if (deltaX == 0 && deltaY == 0) {
            g.fill(x1 - half, y1 - half, x1 - half + width, y1 - half + width, color);
            return;
        }
        // Steps along the longer axis and emits a rectangle only when the rounded minor coordinate
        // changes. For (0,0) to (4,1): y rounds to 1 at x=2, giving one run over x 0..2 at y 0 and
        // a final run over x 2..4 at y 1.
        if (Math.abs(deltaX) >= Math.abs(deltaY)) {
            int steps = Math.abs(deltaX);
            int dx = Integer.signum(deltaX);
            int startX = x1;
            int y = y1;
            for (int index = 1; index <= steps; index++) {
                int nextX = x1 + index * dx;
                int nextY = Math.round(y1 + deltaY * ((float) index / steps));
                if (nextY != y) {
                    run(g, startX, nextX, y, half, width, color, true);
                    startX = nextX;
                    y = nextY;
                }
            }
            // The loop never flushes the last run itself, so this call closes it at the true
            // endpoint.
            run(g, startX, x2, y, half, width, color, true);
        } else {
            int steps = Math.abs(deltaY);
            int dy = Integer.signum(deltaY);
            int startY = y1;
            int x = x1;
            for (int index = 1; index <= steps; index++) {
                int nextY = y1 + index * dy;
                int nextX = Math.round(x1 + deltaX * ((float) index / steps));
                if (nextX != x) {
                    run(g, startY, nextY, x, half, width, color, false);
                    startY = nextY;
                    x = nextX;
                }
            }
            run(g, startY, y2, x, half, width, color, false);
        }
    }

    private static void run(GuiGraphicsExtractor g, int start, int end, int fixed,
                            int half, int width, int color, boolean horizontal) {
        // Both ends are widened to cover the brush: start 0, end 2, half 1, width 2 gives -1..3
        // along the run and -1..1 across it.
        int from = Math.min(start, end) - half;
        int to = Math.max(start, end) - half + width;
        if (horizontal) {
            g.fill(from, fixed - half, to, fixed - half + width, color);
        } else {
            g.fill(fixed - half, from, fixed - half + width, to, color);
        }
    }

    public static int blend(int first, int second, float amount) {
        // Each 8-bit channel is lerped separately and truncated, so opaque black and white at 0.5
        // give 127 per channel.
        float blend = Mth.clamp(amount, 0.0F, 1.0F);
        int alpha = (int) Mth.lerp(blend, (first >>> 24) & 0xFF, (second >>> 24) & 0xFF);
        int red = (int) Mth.lerp(blend, (first >>> 16) & 0xFF, (second >>> 16) & 0xFF);
        int green = (int) Mth.lerp(blend, (first >>> 8) & 0xFF, (second >>> 8) & 0xFF);
        int blue = (int) Mth.lerp(blend, first & 0xFF, second & 0xFF);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    private static float vesselWobble(int index, float pulse) {
        // A fixed offset per index of up to about ±1.8 pixels, with the second term shifting as
        // the pulse changes.
        return Mth.sin(index * 1.73F) * 1.15F + Mth.sin(index * 0.47F + pulse * 2.0F) * 0.65F;
    }

    private static double gaussian(double phase, double center, double width) {
        // Distance wraps around the unit cycle, so a bump near 0 or 1 also appears just across the
        // boundary.
        double distance = Math.abs(phase - center);
        distance = Math.min(distance, 1.0 - distance);
        return Math.exp(-(distance * distance) / (2.0 * width * width));
    }
}
