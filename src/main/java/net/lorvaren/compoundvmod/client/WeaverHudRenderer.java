/*
 * Draws the Weaver silk bar after the vanilla food bar while WeaverClientState is active. It draws
 * an icon, a frame, a fill proportional to the eased silk value, marks at the silk amounts 20, 30
 * and 45, and three cooldown lamps. Fill and shadow colours turn reddish when burning and bluish
 * when wet, burning winning over wet. Climbing brightens the top highlight. PowerHudLayout
 * supplies the position, and PowerHudGuards can suppress the whole element.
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

public final class WeaverHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "weaver_silk_bar");
    private static final Identifier WEB_ICON = Identifier.fromNamespaceAndPath("compoundvmod", "textures/gui/power_bar/weaver_silk.png");

    private static final int WIDTH = 54;
    private static final int HEIGHT = 6;

    private WeaverHudRenderer() {}

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, WeaverHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        if (PowerHudGuards.shouldSkipPowerHud(client) || !WeaverClientState.active()) {
            return;
        }

        int x = PowerHudLayout.centeredPowerBarX(client, WIDTH);
        int y = PowerHudLayout.bottomBarY(client, HEIGHT);
        // Uses displayedSilk rather than silk so the bar animates; 37.5 of 100 gives 0.375, and
        // the clamp keeps overshoot within the bar.
        float ratio = Mth.clamp(WeaverClientState.displayedSilk() / Math.max(1.0F, WeaverClientState.maxSilk()), 0.0F, 1.0F);

        int fill = WeaverClientState.burning() ? 0xFFD7684A
                : WeaverClientState.wet() ? 0xFF8DB0C9
                : 0xFFD9D4E9;
        int shine = WeaverClientState.climbing() ? 0xFFFFFFFF : 0xFFF8F5FF;
        int shadow = WeaverClientState.burning() ? 0xFF7B2E24
                : WeaverClientState.wet() ? 0xFF536A78
                : 0xFF6E677D;

        // A 10x10 icon taken from the full 16x16 texture, placed 12 px left of the bar.
        graphics.blit(RenderPipelines.GUI_TEXTURED, WEB_ICON, x - 12, y - 2, 0.0F, 0.0F, 10, 10, 16, 16, 16, 16);
        PowerHudLayout.drawCompactFrame(graphics, x, y, WIDTH, HEIGHT,
                WeaverClientState.burning() ? 0xFF844132 : 0xFF76618E,
                0xFF211B2A,
                0xFF100D16);

        int innerX = x + 1;
        int innerY = y + 1;
        int innerW = WIDTH - 2;
        int innerH = HEIGHT - 2;
        // The inner area excludes the 1 px frame, so innerW is 52; a ratio of 0.375 gives 19.5,
        // which rounds to 20 px. At 0 px all three fills are skipped.
        int fillWidth = Math.round(innerW * ratio);
        if (fillWidth > 0) {
            graphics.fill(innerX, innerY, innerX + fillWidth, innerY + innerH, fill);
            graphics.fill(innerX, innerY, innerX + fillWidth, innerY + 1, shine);
            graphics.fill(innerX, innerY + innerH - 1, innerX + fillWidth, innerY + innerH, shadow);
        }

        // Marks at the fixed silk amounts 20, 30 and 45; the maximum is clamped again because
        // drawCost divides by it.
        drawCost(graphics, x, y, 20, WeaverClientState.silk(), Math.max(1, WeaverClientState.maxSilk()));
        drawCost(graphics, x, y, 30, WeaverClientState.silk(), Math.max(1, WeaverClientState.maxSilk()));
        drawCost(graphics, x, y, 45, WeaverClientState.silk(), Math.max(1, WeaverClientState.maxSilk()));

        // Three 3x3 lamps spaced 4 px apart to the right of the bar, in tether, grapple and cocoon
        // order.
        drawLamp(graphics, x + WIDTH + 2, y + 1, WeaverClientState.tetherCooldown(), 0xFFF4F1FD);
        drawLamp(graphics, x + WIDTH + 6, y + 1, WeaverClientState.grappleCooldown(), 0xFFD7CBEA);
        drawLamp(graphics, x + WIDTH + 10, y + 1, WeaverClientState.cocoonCooldown(), 0xFFAB99C8);
    }

    // Tick mark on the bar at the silk cost of an ability, bright once affordable
    private static void drawCost(GuiGraphicsExtractor graphics, int x, int y, int cost, int value, int maxValue) {
        // Integer maths: with a maximum of 100, cost 45 lands 54*45/100 = 24 px from the bar's
        // left edge.
        int px = x + (WIDTH * cost / maxValue);
        graphics.fill(px, y + 1, px + 1, y + HEIGHT - 1,
                value >= cost ? 0xEEFFFFFF : 0x55444444);
    }

    private static void drawLamp(GuiGraphicsExtractor graphics, int x, int y, int cooldown, int readyColor) {
        graphics.fill(x, y, x + 3, y + 3, 0xFF0B0B0B);
        // Only the centre pixel changes: lit in the ready colour once the cooldown reaches 0, dark
        // grey before that.
        graphics.fill(x + 1, y + 1, x + 2, y + 2, cooldown <= 0 ? readyColor : 0xFF353535);
    }
}
