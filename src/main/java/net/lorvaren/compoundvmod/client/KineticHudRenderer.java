/*
 * Draws the kinetic momentum bar after the vanilla food bar, but only when PowerHudGuards allows
 * it and KineticClientState is active. The fill width follows the smoothed displayed momentum, and
 * its colours brighten during the gain flash. Three marks show fixed momentum thresholds, and
 * three lamps show whether each cooldown is over. PowerHudLayout supplies the bar's position and
 * outer frame.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class KineticHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath(
            "compoundvmod",
            "kinetic_momentum_bar"
    );
    private static final int WIDTH = 54;
    private static final int HEIGHT = 6;

    private KineticHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, KineticHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        if (PowerHudGuards.shouldSkipPowerHud(client)
                || !KineticClientState.active()) {
            return;
        }

        int x = PowerHudLayout.centeredPowerBarX(client, WIDTH);
        int y = PowerHudLayout.bottomBarY(client, HEIGHT);
        // The ratio uses the smoothed value over a maximum of at least 1, clamped to 0..1, so
        // momentum above the maximum never overfills the bar.
        float ratio = Mth.clamp(KineticClientState.displayedMomentum()
                / Math.max(1.0F, KineticClientState.maxMomentum()), 0.0F, 1.0F);
        // The flash fraction falls from 1 to 0 across the 8 flash ticks, blending the fill and
        // shine from orange toward pale yellow.
        float flash = KineticClientState.gainFlashTicks() / 8.0F;
        int fill = blend(0xFFD7862C, 0xFFFFD788, flash);
        int shine = blend(0xFFF2B45A, 0xFFFFE9B8, flash);
        int shadow = 0xFF3A1707;

        // The icon sits 10 pixels left of the bar and one pixel higher.
        drawImpactIcon(graphics, x - 10, y - 1, fill);

        PowerHudLayout.drawCompactFrame(graphics, x, y, WIDTH, HEIGHT,
                0xFF7D3A0F, 0xFF241207, 0xFF100804);
        // The inner area is inset one pixel on every side, making it 52 by 4 pixels.
        int innerX = x + 1;
        int innerY = y + 1;
        int innerW = WIDTH - 2;
        int innerH = HEIGHT - 2;
        // For example, a ratio of 0.5 gives a 26-pixel fill, and at width zero nothing is drawn.
        int fillWidth = Math.round(innerW * ratio);
        if (fillWidth > 0) {
            graphics.fill(innerX, innerY, innerX + fillWidth, innerY + innerH, fill);
            graphics.fill(innerX, innerY, innerX + fillWidth, innerY + 1, shine);
            graphics.fill(innerX, innerY + innerH - 1, innerX + fillWidth, innerY + innerH, shadow);
        }
        // Marks at values 15, 20 and 45 turn white once the raw momentum reaches them, and stay
        // dim grey otherwise.
        drawCost(graphics, x, y, 15, KineticClientState.momentum(), Math.max(1, KineticClientState.maxMomentum()));
        drawCost(graphics, x, y, 20, KineticClientState.momentum(), Math.max(1, KineticClientState.maxMomentum()));
        drawCost(graphics, x, y, 45, KineticClientState.momentum(), Math.max(1, KineticClientState.maxMomentum()));

        drawLamp(graphics, x + WIDTH + 2, y + 1, KineticClientState.punchCooldown(), 0xFFFFC46C);
        drawLamp(graphics, x + WIDTH + 6, y + 1, KineticClientState.shockwaveCooldown(), 0xFFF29D38);
        drawLamp(graphics, x + WIDTH + 10, y + 1, KineticClientState.vaultCooldown(), 0xFFD87125);
    }

    private static void drawCost(GuiGraphicsExtractor graphics, int x, int y,
                                 int cost, int value, int maxValue) {
        // The mark position is scaled by the full width, not the inner width: 45 out of 100 lands
        // at x + 24, since 54 × 45 / 100 = 24.3 and integer division truncates it. When the
        // maximum is below the value, the mark falls past the bar's right end.
        int px = x + (WIDTH * cost) / maxValue;
        graphics.fill(px, y + 1, px + 1, y + HEIGHT - 1, value >= cost ? 0xEEFFFFFF : 0x55444444);
    }

    private static void drawLamp(GuiGraphicsExtractor graphics, int x, int y,
                                 int cooldown, int readyColor) {
        graphics.fill(x, y, x + 3, y + 3, 0xFF0B0B0B);
        // The lamp is a 3×3 dark square whose single centre pixel takes the ready colour when the
        // cooldown is zero or less, and grey otherwise.
        graphics.fill(x + 1, y + 1, x + 2, y + 2, cooldown <= 0 ? readyColor : 0xFF353535);
    }

    private static void drawImpactIcon(GuiGraphicsExtractor graphics, int x, int y, int color) {
        graphics.fill(x + 3, y, x + 4, y + 7, color);
        graphics.fill(x, y + 3, x + 7, y + 4, color);
        graphics.fill(x + 1, y + 1, x + 2, y + 2, color);
        graphics.fill(x + 5, y + 1, x + 6, y + 2, color);
        graphics.fill(x + 2, y + 2, x + 5, y + 5, color);
    }

    /**
     * Each ARGB channel is interpolated separately, with t clamped to 0..1, and the cast
     * truncates. At t = 0.5, for example, a channel between 0xD7 and 0xFF gives 0xEB.
     */
    private static int blend(int from, int to, float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        int a = (int) Mth.lerp(t, (from >>> 24) & 0xFF, (to >>> 24) & 0xFF);
        int r = (int) Mth.lerp(t, (from >>> 16) & 0xFF, (to >>> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (from >>> 8) & 0xFF, (to >>> 8) & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
