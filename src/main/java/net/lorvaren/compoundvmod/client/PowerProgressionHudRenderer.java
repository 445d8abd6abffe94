/*
 * Draws the power level bar near the bottom center while the player holds a power, reading values
 * from PowerProgressionClientState each frame. register attaches render after the vanilla food
 * bar. render takes its position from PowerHudLayout so the bar stays above any vessel widget row,
 * then draws the title, the xp or max label, the frame, a pulsing fill and level tick marks.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class PowerProgressionHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "power_progression_bar");
    private static final int BAR_WIDTH = 108;
    private static final int BAR_HEIGHT = 6;
    private static final int BORDER = 0xFF080912;
    private static final int BG = 0xB0101118;
    private static final int FILL = 0xFF7FD4FF;
    private static final int FILL_GLOW = 0xFFEAF8FF;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int TEXT_DIM = 0xFFD8D8D8;

    private PowerProgressionHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.FOOD_BAR,
                HUD_ID,
                PowerProgressionHudRenderer::render
        );
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft client = Minecraft.getInstance();
        if (PowerHudGuards.shouldSkipPowerHud(client) || client.level == null || !PowerProgressionClientState.hasPower()) {
            return;
        }

        int screenW = client.getWindow().getGuiScaledWidth();
        int screenH = client.getWindow().getGuiScaledHeight();
        int x = screenW / 2 - BAR_WIDTH / 2;
        // With no vessel row the ceiling is Integer.MAX_VALUE, and MAX_VALUE minus 6 does not
        // overflow, so screenH - 72 wins. Otherwise the bar rises until its bottom edge is at or
        // above the ceiling.
        int y = Math.min(screenH - 72, PowerHudLayout.bottomCenterCeiling(client) - BAR_HEIGHT);

        int level = PowerProgressionClientState.level();
        int max = PowerProgressionClientState.maxLevel();
        int xp = PowerProgressionClientState.xp();
        int next = PowerProgressionClientState.nextXp();
        float ratio = PowerProgressionClientState.progressRatio();
        // Game time modulo 36 times 0.174 sweeps the sine from 0 up to about 6.09 radians, close
        // to one cycle per 36 ticks, giving a pulse between 0 and 1. The fill then leans at most
        // 35 percent toward the glow color.
        float pulse = 0.5F + 0.5F * Mth.sin((client.level.getGameTime() % 36L) * 0.174F);
        int fill = blend(FILL, FILL_GLOW, pulse * 0.35F);

        Component name = Component.translatable(PowerProgressionClientState.powerKey());
        Component title = Component.translatable("compoundvmod.progression.hud.title", name, level, max);
        Component xpText = level >= max
                ? Component.translatable("compoundvmod.progression.hud.max")
                : Component.translatable("compoundvmod.progression.hud.xp", xp, next);

        graphics.text(client.font, title, x, y - 11, TEXT, false);
        graphics.text(client.font, xpText, x + BAR_WIDTH + 5, y - 11, TEXT_DIM, false);

        graphics.fill(x - 1, y - 1, x + BAR_WIDTH + 1, y + BAR_HEIGHT + 1, BORDER);
        graphics.fill(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, BG);

        // Rounding gives, for example, 54 pixels at ratio 0.5. The top 1-pixel row of the fill is
        // then overdrawn with the glow color as a highlight.
        int fillW = Math.max(0, Math.round(BAR_WIDTH * ratio));
        if (fillW > 0) {
            graphics.fill(x, y, x + fillW, y + BAR_HEIGHT, fill);
            graphics.fill(x, y, x + fillW, y + 1, FILL_GLOW);
        }

        // One tick per level boundary starting at 1, so the last tick sits on the right edge; with
        // max 4 the ticks land at 27, 54, 81 and 108 pixels.
        for (int i = 1; i <= max; i++) {
            int tickX = x + Math.round(BAR_WIDTH * (i / (float) max));
            graphics.fill(tickX - 1, y - 1, tickX, y + BAR_HEIGHT + 1, 0x88FFFFFF);
        }
    }

    /**
     * Linear interpolation per ARGB channel, truncated by the int casts. For example, red moving
     * from 0x7F toward 0xEA at t = 0.35 gives 127 + 107 * 0.35 = 164.
     */
    private static int blend(int from, int to, float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        int a1 = (from >> 24) & 0xFF;
        int r1 = (from >> 16) & 0xFF;
        int g1 = (from >> 8) & 0xFF;
        int b1 = from & 0xFF;
        int a2 = (to >> 24) & 0xFF;
        int r2 = (to >> 16) & 0xFF;
        int g2 = (to >> 8) & 0xFF;
        int b2 = to & 0xFF;
        return ((int) (a1 + (a2 - a1) * t)) << 24
                | ((int) (r1 + (r2 - r1) * t)) << 16
                | ((int) (g1 + (g2 - g1) * t)) << 8
                | (int) (b1 + (b2 - b1) * t);
    }
}
