package net.lorvaren.compoundvmod.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * One frame's graphics and font bound together, so the conduit HUD parts can draw fills and
 * scaled, sub-pixel text without each carrying both.
 */
public final class HudPen {
    private final GuiGraphicsExtractor graphics;
    private final Font font;

    private HudPen(GuiGraphicsExtractor graphics, Font font) {
        this.graphics = graphics;
        this.font = font;
    }

    public static HudPen of(GuiGraphicsExtractor graphics, Font font) {
        return new HudPen(graphics, font);
    }

    /**
     * Packs a 0xRRGGBB colour with an alpha from 0 to 1 into ARGB. Alpha is clamped, so a fade
     * that overshoots never wraps into the colour bits; any alpha bits in rgb are dropped.
     */
    public static int argb(int rgb, float alpha) {
        // For example, argb(0x33CC99, 0.5F) gives 0x8033CC99, since 0.5 × 255 rounds to 128. The
        // shift binds before the mask, and the mask before the or.
        return Math.round(Math.clamp(alpha, 0.0F, 1.0F) * 255.0F) << 24 | rgb & 0xFFFFFF;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        graphics.fill(x0, y0, x1, y1, color);
    }

    /** Unscaled width of the text in GUI pixels; callers scale it themselves. */
    public int width(Component text) {
        return font.width(text);
    }

    /**
     * Draws text with its top-left corner at (x, y), scaled about that corner. Text whose alpha
     * byte is zero is skipped, as it would not show.
     */
    public void text(Component text, float x, float y, float scale, int color, boolean shadow) {
        // The unsigned shift reads the alpha byte as 0 to 255, so colours with the top bit set are
        // not treated as negative.
        if (color >>> 24 == 0) {
            return;
        }
        // The fractional position goes into the pose rather than being rounded, so slides and
        // 1 px outlines stay smooth.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, 0, 0, color, shadow);
        // Every push is popped before returning, so the translate and scale never reach later
        // draws.
        graphics.pose().popMatrix();
    }
}
