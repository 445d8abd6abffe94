/*
 * Draws the verdant sap bar as a HUD element placed after the vanilla food bar, reading everything
 * from VerdantClientState on each frame. render() returns early when PowerHudGuards says to skip
 * or the state is inactive. Otherwise it draws a flower icon and a framed bar filled by the eased
 * sap ratio. The fill is tinted by the stressed, watered and sunlit flags. Three cost ticks and
 * three cooldown lamps to the right of the bar complete the element.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * A small vegetative sap battery with living cooldown lamps.
 */
public final class VerdantHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "verdant_sap_bar");
    private static final Identifier FLOWER_ICON =
            Identifier.fromNamespaceAndPath("compoundvmod", "textures/gui/power_bar/verdant_flower.png");
    private static final int WIDTH = 54;
    private static final int HEIGHT = 6;

    private VerdantHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, VerdantHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        if (PowerHudGuards.shouldSkipPowerHud(client) || !VerdantClientState.active()) {
            return;
        }

        int x = PowerHudLayout.centeredPowerBarX(client, WIDTH);
        int y = PowerHudLayout.bottomBarY(client, HEIGHT);
        // Uses the eased displayedSap rather than sap so the bar slides; the clamp keeps an
        // overshoot, or sap above the maximum, inside the frame.
        float ratio = Mth.clamp(
                VerdantClientState.displayedSap() / Math.max(1.0F, VerdantClientState.maxSap()),
                0.0F,
                1.0F
        );

        // Stressed outranks watered when picking the fill colour; the plain green is used only
        // when neither flag is set.
        int fill = VerdantClientState.stressed()
                ? 0xFF8A5535
                : VerdantClientState.watered() ? 0xFF4B9D77 : 0xFF58AF4D;
        int shine = VerdantClientState.sunlit() ? 0xFFF1E28A : 0xFFBDE58A;
        int shadow = VerdantClientState.stressed() ? 0xFF5B331C : 0xFF29562A;

        // Scales the whole 16x16 texture into a 10x10 icon that sits 12 pixels left of the bar and
        // 2 pixels above it.
        graphics.blit(RenderPipelines.GUI_TEXTURED, FLOWER_ICON, x - 12, y - 2, 0.0F, 0.0F, 10, 10, 16, 16, 16, 16);
        PowerHudLayout.drawCompactFrame(
                graphics,
                x,
                y,
                WIDTH,
                HEIGHT,
                VerdantClientState.stressed() ? 0xFF75442A : 0xFF507A45,
                0xFF142516,
                0xFF08120A
        );
        // The inner area leaves a 1-pixel border for the frame drawn above, giving 52 by 4 pixels
        // inside the 54 by 6 bar.
        int innerX = x + 1;
        int innerY = y + 1;
        int innerW = WIDTH - 2;
        int innerH = HEIGHT - 2;
        // At a ratio of 0.5 this fills 26 of the 52 inner pixels; the top row is then overdrawn
        // with the shine colour and the bottom row with the shadow colour.
        int fillWidth = Math.round(innerW * ratio);
        if (fillWidth > 0) {
            graphics.fill(innerX, innerY, innerX + fillWidth, innerY + innerH, fill);
            graphics.fill(innerX, innerY, innerX + fillWidth, innerY + 1, shine);
            graphics.fill(innerX, innerY + innerH - 1, innerX + fillWidth, innerY + innerH, shadow);
        }

        // Cost ticks sit at 20, 35 and 50 sap, and each lights up once the raw sap, not the eased
        // value, reaches it.
        drawCost(graphics, x, y, 20, VerdantClientState.sap(), Math.max(1, VerdantClientState.maxSap()));
        drawCost(graphics, x, y, 35, VerdantClientState.sap(), Math.max(1, VerdantClientState.maxSap()));
        drawCost(graphics, x, y, 50, VerdantClientState.sap(), Math.max(1, VerdantClientState.maxSap()));

        // Lamps start 2 pixels right of the bar and sit 4 pixels apart, leaving a 1-pixel gap
        // between each 3-pixel lamp.
        drawLamp(graphics, x + WIDTH + 2, y + 1, VerdantClientState.rootCooldown(), 0xFFA4CF6E);
        drawLamp(graphics, x + WIDTH + 6, y + 1, VerdantClientState.bloomCooldown(), 0xFFF0D980);
        drawLamp(graphics, x + WIDTH + 10, y + 1, VerdantClientState.overgrowthCooldown(), 0xFF73B549);
    }

    private static void drawCost(GuiGraphicsExtractor graphics, int x, int y, int cost, int value, int maxValue) {
        // Positions the tick against the full 54-pixel width rather than the inner width, and
        // integer division floors the result: with maxSap 100, a cost of 50 lands 27 pixels in.
        int px = x + WIDTH * cost / maxValue;
        graphics.fill(px, y + 1, px + 1, y + HEIGHT - 1, value >= cost ? 0xEEFFFFFF : 0x55444444);
    }

    /**
     * Draws a 3x3 dark square whose single centre pixel shows readyColor only when the cooldown
     * has reached zero, and grey otherwise.
     */
    private static void drawLamp(GuiGraphicsExtractor graphics, int x, int y, int cooldown, int readyColor) {
        graphics.fill(x, y, x + 3, y + 3, 0xFF0B0B0B);
        graphics.fill(x + 1, y + 1, x + 2, y + 2, cooldown <= 0 ? readyColor : 0xFF353535);
    }
}
