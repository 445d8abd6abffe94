/*
 * Draws a full-screen blue tint, edge bands and horizontal streaks, all scaled by one static
 * charge value. On each render call the charge moves toward a target based on horizontal speed,
 * but only while the player has the overclocked speedster effect. The charge rises more slowly
 * than it falls. When the HUD guard skips drawing, the charge fades toward zero instead of
 * freezing. clear resets the charge.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class OverclockSpeedsterOverlayRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath(
            "compoundvmod",
            "overclocked_speedster_overlay"
    );

    /**
     * The charge ranges from 0 to 1 and persists between frames. It steps once per render call, so
     * how fast it changes depends on the frame rate.
     */
    private static float blueCharge;

    private OverclockSpeedsterOverlayRenderer() {
    }

    public static void register() {
        HudElementRegistry.addLast(HUD_ID, OverclockSpeedsterOverlayRenderer::render);
    }

    public static void clear() {
        blueCharge = 0.0F;
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft client = Minecraft.getInstance();
        if (PowerHudGuards.shouldSkipPowerHud(client)) {
            // The charge keeps decaying while hidden, so the overlay does not return at its old
            // strength when drawing resumes.
            blueCharge = approach(blueCharge, 0.0F, 0.12F);
            return;
        }

        boolean overclocked = client.player.hasEffect(ModEffects.OVERCLOCKED_SPEEDSTER);
        double speed = client.player.getDeltaMovement().horizontalDistance();
        boolean accelerating = overclocked && speed > 0.34D;
        // The target grows linearly above a speed of 0.34: a speed of 3.94 gives 0.5, and 7.54 or
        // more gives 1.
        float target = accelerating
                ? Mth.clamp((float) ((speed - 0.34D) / 7.2D), 0.0F, 1.0F)
                : 0.0F;
        // The charge rises by at most 0.048 per call and falls by at most 0.085, so a full charge
        // takes about 21 calls to build and about 12 to drain.
        blueCharge = approach(blueCharge, target, target > blueCharge ? 0.048F : 0.085F);
        if (blueCharge <= 0.018F) {
            return;
        }

        int screenW = graphics.guiWidth();
        int screenH = graphics.guiHeight();
        int softAlpha = Math.min(18, Math.max(0, Math.round(blueCharge * 18.0F)));
        if (softAlpha > 0) {
            graphics.fill(0, 0, screenW, screenH, (softAlpha << 24) | 0x1A8DFF);
        }

        // At full charge, the top and bottom bands have alpha 62 and the side bands alpha 31, and
        // all are 8 pixels thick. At low charge the thickness shrinks toward 3 pixels.
        int edgeAlpha = Math.min(62, Math.max(0, Math.round(blueCharge * 62.0F)));
        int thinAlpha = Math.max(0, edgeAlpha / 2);
        int edge = Math.max(2, Math.round(3.0F + blueCharge * 5.0F));
        graphics.fill(0, 0, screenW, edge, (edgeAlpha << 24) | 0x4DEBFF);
        graphics.fill(0, screenH - edge, screenW, screenH, (edgeAlpha << 24) | 0x4DEBFF);
        graphics.fill(0, 0, edge, screenH, (thinAlpha << 24) | 0x4DEBFF);
        graphics.fill(screenW - edge, 0, screenW, screenH, (thinAlpha << 24) | 0x4DEBFF);

        int streakAlpha = Math.min(70, Math.round(blueCharge * 70.0F));
        int midY = screenH / 2;
        // Five streaks are spaced at least 30 pixels apart around the vertical centre, and any
        // streak whose row falls outside the screen is skipped.
        int gap = Math.max(30, screenH / 7);
        int length = Math.max(34, Math.round(screenW * (0.05F + blueCharge * 0.09F)));
        int h = Math.max(1, Math.round(1.0F + blueCharge * 2.0F));
        int color = (streakAlpha << 24) | 0x7EF9FF;
        for (int i = -2; i <= 2; i++) {
            int y = midY + i * gap;
            if (y < 0 || y > screenH) {
                continue;
            }
            graphics.fill(0, y, length, y + h, color);
            graphics.fill(screenW - length, y, screenW, y + h, color);
        }
    }

    private static float approach(float value, float target, float step) {
        if (value < target) {
            return Math.min(target, value + step);
        }
        return Math.max(target, value - step);
    }
}
