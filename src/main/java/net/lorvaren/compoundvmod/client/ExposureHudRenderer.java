package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Exposure HUD drawn as an eye at the top of the screen with a meter bar
 * beneath it. The eye opens wider as exposure climbs and its pupil drifts
 * side to side.
 *
 * It renders only when exposure is above 0.5. Hidden when there is no
 * local player or the GUI is hidden.
 */
public final class ExposureHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "exposure_eye");

    private static final int BAR_WIDTH = 60;
    private static final int BAR_HEIGHT = 2;
    private static final int TOP_MARGIN = 6;

    private static final int EYE_OUTLINE = 0xE0050505;
    private static final int EYE_SCLERA = 0xD08A0E12;
    private static final int EYE_SCLERA_DIM = 0xB0420709;
    private static final int PUPIL = 0xFFF2F0E8;
    private static final int BAR_BG = 0x90140406;
    private static final int BAR_FILL = 0xE0A31220;
    private static final int VIGNETTE = 0x60000000;

    private ExposureHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, ExposureHudRenderer::render);
    }

    /**
     * Values are clamped to 0–100 and mapped to p in 0–1 before any size or colour is derived.
     */
    private static void render(GuiGraphicsExtractor context, DeltaTracker tickCounter) {
        if (!ExposureClientState.shouldRender()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.options.hideGui) {
            return;
        }

        float exposure = Mth.clamp(ExposureClientState.exposure(), 0, 100);
        float p = exposure / 100.0f;
        int width = client.getWindow().getGuiScaledWidth();
        int height = client.getWindow().getGuiScaledHeight();
        // Game time drives the pulse and drift; with no level it stays 0 and the animation
        // freezes.
        long now = client.level != null ? client.level.getGameTime() : 0L;

        // At critical exposure, draw a pulsing dark vignette around the screen edges.
        if (exposure >= 80.0f) {
            // Pulse spans 0.10 to 1.00, so vignette alpha runs from 57 to 144 and thickness from 2
            // to 4 pixels.
            float pulse = 0.55f + 0.45f * Mth.sin(now * 0.45f);
            int a = (int) (96.0f * pulse) + 48;
            int thin = 2 + (int) (pulse * 2.0f);
            int edge = withAlpha(VIGNETTE, a);
            context.fill(0, 0, width, thin, edge);
            context.fill(0, height - thin, width, height, edge);
            // Side strips start and end at thin so corners are not filled twice and darkened.
            context.fill(0, thin, thin, height - thin, edge);
            context.fill(width - thin, thin, width, height - thin, edge);
        }

        int cx = width / 2;
        int top = TOP_MARGIN;
        // Eye half-width grows from 6 to 9 and half-height from 1 to 4 as exposure goes from 0 to
        // 100.
        int w = 6 + (int) (p * 3.0f);
        int h = Math.max(1, (int) (1.0f + p * 3.2f));

        // Sclera: brighter once exposure passes the halfway mark.
        int sclera = p > 0.5f ? EYE_SCLERA : EYE_SCLERA_DIM;
        for (int y = -h; y <= h; y++) {
            // t is 1 at the middle row and falls toward the top and bottom, narrowing rows into an
            // eye shape; dividing by h+1 keeps the tips above zero.
            float t = 1.0f - Math.abs(y) / (float) (h + 1);
            int half = Math.max(1, (int) (w * (0.35f + 0.65f * t)));
            int row = top + h + y;
            // Outline row is one pixel wider each side, then the sclera is drawn over it, leaving
            // a 1-pixel border.
            context.fill(cx - half - 1, row, cx + half + 1, row + 1, EYE_OUTLINE);
            context.fill(cx - half, row, cx + half, row + 1, sclera);
        }

        // Iris: pupil drifts side to side below critical exposure, and centers
        // at the critical end.
        int drift = exposure >= 80.0f ? 0 : (int) (Mth.sin(now * 0.11f) * (w - 3));
        int pupilY = top + h;
        context.fill(cx + drift - 1, pupilY - 1, cx + drift + 1, pupilY + 1, PUPIL);

        // Meter beneath the eye: fill width matches the value.
        int barX = cx - BAR_WIDTH / 2;
        // Bar sits 4 pixels below the eye's bottom row (top + 2h).
        int barY = top + h * 2 + 4;
        context.fill(barX, barY, barX + BAR_WIDTH, barY + BAR_HEIGHT, BAR_BG);
        int fill = (int) (BAR_WIDTH * p);
        // At zero fill the fill pass is skipped, leaving only the background.
        if (fill > 0) {
            context.fill(barX, barY, barX + fill, barY + BAR_HEIGHT, BAR_FILL);
        }
    }

    /**
     * Replaces the colour's alpha byte with alpha clamped to 0–255 so out-of-range values cannot
     * spill into the RGB bits.
     */
    private static int withAlpha(int color, int alpha) {
        int clamped = Mth.clamp(alpha, 0, 255);
        return (clamped << 24) | (color & 0x00FFFFFF);
    }
}
