package net.lorvaren.compoundvmod.client.neon;

import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The combat reticle: an arch around the cursor, brackets for a good target, a needle
 * for an evil one and corner ticks when a hit is confirmed.
 */
public final class NeonReticle {
    /**
     * These colors are used again as raw literals below, so a change must be made in both places.
     */
    private static final int BLUE = 0x6FB8FF, RED = 0xFF3B3B;

    private NeonReticle() {
    }

    public static void draw(GuiGraphicsExtractor g, int x, int y, float partial, float time) {
        draw(g, x, y, partial, time, 1);
    }

    /** Draws the reticle with its overall opacity scaled by {@code fade}. */
    public static void draw(GuiGraphicsExtractor g, int x, int y, float partial, float time, float fade) {
        float good = NeonTargeting.good(partial);
        float evil = NeonTargeting.evil(partial);
        float body = NeonTargeting.onBody(partial);
        float lock = Math.max(good, evil);
        float ready = NeonTargeting.ready(partial);
        float confirm = NeonTargeting.confirm(partial);
        // Mixing goes white toward blue by good, then toward red by evil, so evil wins when both
        // are set.
        int color = KarmaPalette.mix(KarmaPalette.mix(0xFFFFFF, BLUE, good), RED, evil);
        // The arch tightens over a body and breathes while ready and locked.
        double radius = 8 - body * 0.8 + Math.sin(time * 0.35) * 0.35 * ready * lock;
        // Venting halves the arch's opacity at most.
        arch(g, x, y, radius, color, (int) (205 * fade * (1 - 0.5f * NeonTargeting.venting(partial))));
        if (good > 0.02f) {
            int a = (int) (225 * good * fade) << 24 | 0x6FB8FF;
            // The brackets close from 6 to 5 pixels from center as good reaches 1.
            int close = Math.round(6 - good);
            for (int side : new int[] {-1, 1}) {
                int px = x + side * close;
                g.fill(px, y + 4, px + 1, y + 8, a);
                // The foot of each bracket is 3 pixels wide and points outward, away from the
                // center; min and max keep the fill rectangle ordered for both sides.
                g.fill(Math.min(px, px - side * 2), y + 7, Math.max(px, px - side * 2) + 1, y + 8, a);
            }
        }
        if (evil > 0.02f) { // enemy sights: a needle above the arch
            int a = (int) (225 * evil * fade) << 24 | 0xFF3B3B;
            // The needle sits just above the arch's rounded radius, so it follows the arch as the
            // arch tightens and breathes.
            int top = y - (int) Math.round(radius) - 3;
            g.fill(x, top - 2, x + 1, top + 1, a);
            g.fill(x - 1, top - 1, x + 2, top, a);
            for (int side : new int[] {-1, 1}) {
                g.fill(x + side * 6, top + 2, x + side * 6 + 1, top + 3, a);
            }
        }
        if (confirm > 0.05f) {
            int a = (int) (255 * confirm * fade) << 24 | color;
            for (int dx : new int[] {-1, 1}) {
                for (int dy : new int[] {-1, 1}) {
                    for (int i = 0; i < 3; i++) {
                        // Each corner gets a three-pixel diagonal from 10 to 12 pixels out.
                        g.fill(x + dx * (10 + i), y + dy * (10 + i), x + dx * (10 + i) + 1, y + dy * (10 + i) + 1, a);
                    }
                }
            }
        }
        // A dark 3 by 3 backing keeps the center dot visible on bright scenes.
        g.fill(x - 1, y - 1, x + 2, y + 2, (int) (80 * fade) << 24);
        g.fill(x, y, x + 1, y + 1, (int) (255 * fade) << 24 | color);
    }

    private static void arch(GuiGraphicsExtractor g, int x, int y, double radius, int color, int alpha) {
        int reach = (int) Math.ceil(radius) + 1;
        for (int dy = -reach; dy <= reach; dy++) {
            // Screen y grows downward, so rows more than 0.45 radius below center are skipped and
            // the arch opens at the bottom.
            if (dy > radius * 0.45) {
                continue; // leave the lower part of the circle open
            }
            for (int dx = -reach; dx <= reach; dx++) {
                double edge = Math.abs(Math.hypot(dx, dy) - radius);
                double coverage = Math.clamp(1.15 - edge, 0, 1); // anti-aliased stroke about one pixel wide
                if (coverage > 0) {
                    g.fill(x + dx, y + dy, x + dx + 1, y + dy + 1, (int) (alpha * coverage) << 24 | color);
                }
            }
        }
    }
}
