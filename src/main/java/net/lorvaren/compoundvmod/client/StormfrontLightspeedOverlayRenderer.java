/*
 * Tints the whole screen white, after the crosshair, while Stormfront lightspeed is active or its
 * entry flash is still counting down. Opacity adds a steady pulse of 38 to 50 while active to an
 * entry burst of up to 168 that fades across the flash's 10 ticks, and the sum is capped at 220.
 * Nothing is drawn without a player and level, or while UraniumFieldClientState suppresses power
 * rendering.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Renders a full-screen HUD frame for the lightspeed state and its entry burst.
 * Attached after the {@code CROSSHAIR} element.
 */
public final class StormfrontLightspeedOverlayRenderer {
    private static final Identifier HUD_ID =
            Identifier.fromNamespaceAndPath("compoundvmod", "stormfront_lightspeed_overlay");

    private StormfrontLightspeedOverlayRenderer() {}

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, HUD_ID,
                StormfrontLightspeedOverlayRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null || UraniumFieldClientState.suppressesPowerRendering()) {
            return;
        }

        boolean active = StormfrontClientState.lightspeed();
        int flashTicks = StormfrontClientState.entryFlashTicks();
        if (!active && flashTicks <= 0) {
            return;
        }

        int width = client.getWindow().getGuiScaledWidth();
        int height = client.getWindow().getGuiScaledHeight();
        float entry = Mth.clamp(flashTicks / 10.0F, 0.0F, 1.0F);
        // At 0.72 radians per tick, the pulse repeats about every 8.7 game ticks.
        float pulse = 0.5F + 0.5F * Mth.sin(client.level.getGameTime() * 0.72F);
        // Example: active with 10 flash ticks at peak pulse gives 50 + 168 = 218; with 5 flash
        // ticks left it is 84 plus 38 to 50.
        int alpha = Mth.clamp(Math.round((active ? 38.0F + pulse * 12.0F : 0.0F) + entry * 168.0F), 0, 220);
        // The alpha goes into the top byte of opaque white's RGB.
        int color = (alpha << 24) | 0x00FFFFFF;
        graphics.fill(0, 0, width, height, color);
    }
}
