/*
 * Draws a pulsing veil and edge vignette after the vanilla crosshair, only while heartsight is
 * active, no screen is open and fullscreen overlays are enabled. The beat comes from wall-clock
 * nanoseconds at a fixed 62 bpm, so it needs no tick state.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class HeartsightHudRenderer {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("compoundvmod", "heartsight_focus");

    private HeartsightHudRenderer() {}

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, ID, HeartsightHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker ignored) {
        Minecraft client = Minecraft.getInstance();
        if (!BloodPathClientState.heartsightActive() || client.player == null || client.gui.screen() != null
                || !ClientPresentationConfig.get().fullscreenOverlaysEnabled()) return;
        int width = client.getWindow().getGuiScaledWidth();
        int height = client.getWindow().getGuiScaledHeight();
        double seconds = System.nanoTime() / 1_000_000_000.0;
        float beat = BloodHeartVisuals.heartbeat(seconds, 62.0F);

        // A faint pulsing veil over the whole screen plus a darker vignette along the edges.
        int veil = 10 + Math.round(beat * 6.0F);
        // With a beat of 1 the veil alpha is 16, and with 0 it is 10.
        graphics.fill(0, 0, width, height, (veil << 24) | 0x16051D);
        // The vignette is a 22nd of the width, kept within 18..54; a 960-wide window gives 43.
        int edge = Math.max(18, Math.min(54, width / 22));
        for (int i = 0; i < edge; i++) {
            float fade = 1.0F - i / (float) edge;
            // Alpha falls off quadratically inward; at the edge with a beat of 1 it is 56.
            int alpha = Mth.clamp(Math.round((36.0F + beat * 20.0F) * fade * fade), 0, 255);
            // Every third inset ring is drawn in the redder shade, which makes faint stripes.
            int color = (alpha << 24) | (i % 3 == 0 ? 0x4B0A2D : 0x210927);
            // Four fills draw one ring inset by i: top row, bottom row, left column and right
            // column.
            graphics.fill(i, i, width - i, i + 1, color);
            graphics.fill(i, height - i - 1, width - i, height - i, color);
            graphics.fill(i, i, i + 1, height - i, color);
            graphics.fill(width - i - 1, i, width - i, height - i, color);
        }
    }
}
