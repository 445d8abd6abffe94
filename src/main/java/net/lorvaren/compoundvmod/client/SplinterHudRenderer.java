/*
 * Draws a HUD element after the vanilla food bar while SplinterClientState is active. It shows a
 * row of small figures for current versus maximum bodies, a health bar split into equal segments
 * per body, and a tiny glyph for the current command. register attaches render to Fabric's HUD
 * registry; render reads the state each frame and takes its position from PowerHudLayout.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class SplinterHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "splinter_biological_health");
    private static final int WIDTH = 64;
    private static final int HEIGHT = 5;
    /**
     * Fill width inside the one-pixel border on each side, giving 62 pixels.
     */
    private static final int INNER_WIDTH = WIDTH - 2;

    private SplinterHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, SplinterHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        // Nothing is drawn when PowerHudGuards says to skip or when the state is inactive.
        if (PowerHudGuards.shouldSkipPowerHud(client) || !SplinterClientState.active()) {
            return;
        }

        int x = PowerHudLayout.centeredPowerBarX(client, WIDTH);
        int y = PowerHudLayout.bottomBarY(client, HEIGHT);
        // Both counts are capped at 5, which fits the figure row placed 21 pixels left of the bar:
        // five 4-pixel slots end just before the bar's shadow at x - 1.
        int bodies = Mth.clamp(SplinterClientState.bodies(), 1, 5);
        int maximumBodies = Mth.clamp(SplinterClientState.maximumBodies(), 2, 5);
        // Uses the eased displayed health rather than the raw value, so the bar animates; e.g. 15
        // of 20 gives 0.75.
        float ratio = Mth.clamp(SplinterClientState.displayedHealth() / Math.max(1.0F, SplinterClientState.biologicalCapacity()), 0.0F, 1.0F);
        drawBodyFigures(graphics, x - 21, y, bodies, maximumBodies);
        drawBar(graphics, x, y, ratio, bodies);
        drawCommandMark(graphics, x + WIDTH + 3, y, SplinterClientState.command());
    }

    private static void drawBodyFigures(GuiGraphicsExtractor graphics, int x, int y, int bodies, int maximumBodies) {
        for (int i = 0; i < maximumBodies; i++) {
            int figureX = x + i * 4;
            // Filled slots are light grey, with the first slightly darker than the rest; slots
            // beyond the body count are dark.
            int color = i < bodies ? i == 0 ? 0xFFC8C8C8 : 0xFFF2F2F2 : 0xFF3F3F3F;
            // Five fills make a 3x5 pixel stick figure: head, arms, body and two legs.
            graphics.fill(figureX + 1, y, figureX + 2, y + 1, color);
            graphics.fill(figureX, y + 1, figureX + 3, y + 2, color);
            graphics.fill(figureX + 1, y + 2, figureX + 2, y + 4, color);
            graphics.fill(figureX, y + 4, figureX + 1, y + 5, color);
            graphics.fill(figureX + 2, y + 4, figureX + 3, y + 5, color);
        }
    }

    private static void drawBar(GuiGraphicsExtractor graphics, int x, int y, float ratio, int bodies) {
        // Three nested fills: a translucent shadow one pixel outside, a grey frame, then a dark
        // interior.
        graphics.fill(x - 1, y - 1, x + WIDTH + 1, y + HEIGHT + 1, 0xB0000000);
        graphics.fill(x, y, x + WIDTH, y + HEIGHT, 0xFF9B9B9B);
        graphics.fill(x + 1, y + 1, x + WIDTH - 1, y + HEIGHT - 1, 0xFF181818);

        // e.g. ratio 0.75 gives round(62 * 0.75) = round(46.5) = 47 filled pixels.
        int fillWidth = Math.round(INNER_WIDTH * ratio);
        if (fillWidth > 0) {
            graphics.fillGradient(x + 1, y + 1, x + 1 + fillWidth, y + HEIGHT - 1, 0xFFF7F7F7, 0xFFBDBDBD);
        }

        // bodies - 1 dividers split the inner width evenly. With 3 bodies they sit round(62/3) =
        // 21 and round(124/3) = 41 pixels past the left border.
        for (int i = 1; i < bodies; i++) {
            int seamX = x + 1 + Math.round(INNER_WIDTH * ((float) i / bodies));
            graphics.fill(seamX, y + 1, seamX + 1, y + HEIGHT - 1, 0xFF555555);
        }
    }

    private static void drawCommandMark(GuiGraphicsExtractor graphics, int x, int y, int command) {
        int dim = 0xFF555555;
        int white = 0xFFE7E7E7;
        graphics.fill(x, y + 1, x + 3, y + 4, dim);
        // floorMod maps any int, negatives included, into 0..5, so every command draws one of six
        // 3x3 glyphs over the dim square; 5 falls to default.
        switch (Math.floorMod(command, 6)) {
            case 0 -> graphics.fill(x + 1, y + 1, x + 2, y + 4, white);
            case 1 -> {
                graphics.fill(x, y + 2, x + 3, y + 3, white);
                graphics.fill(x + 2, y + 1, x + 3, y + 4, white);
            }
            case 2 -> {
                graphics.fill(x, y + 1, x + 1, y + 3, white);
                graphics.fill(x + 1, y + 3, x + 3, y + 4, white);
            }
            case 3 -> graphics.fill(x, y + 2, x + 3, y + 3, white);
            case 4 -> {
                graphics.fill(x, y + 1, x + 1, y + 2, white);
                graphics.fill(x + 2, y + 3, x + 3, y + 4, white);
            }
            default -> {
                graphics.fill(x, y + 1, x + 3, y + 2, white);
                graphics.fill(x + 1, y + 2, x + 2, y + 4, white);
            }
        }
    }
}
