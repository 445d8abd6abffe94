/*
 * Draws a thin stamina bar just below the centre of the screen, placed in the HUD right after the
 * crosshair. On each frame it reads the fade level, stamina and exhausted flag held by
 * FlightPowerClient. It skips drawing when there is no player, when PowerHudGuards says to, or
 * when the bar has almost faded out. Otherwise it draws a dark track, a coloured fill and, while
 * exhausted, a tick at the quarter mark.
 */
package net.lorvaren.compoundvmod.client.flight;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.lorvaren.compoundvmod.client.PowerHudGuards;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

final class FlightHud {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("compoundvmod", "flight_reserve");
    private static final int WIDTH = 52;

    private FlightHud() {
    }

    static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, ID, FlightHud::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || PowerHudGuards.shouldSkipPowerHud(client)) {
            return;
        }

        float tickDelta = deltaTracker.getGameTimeDeltaPartialTick(true);
        float alpha = FlightPowerClient.hud(tickDelta);
        // Below 0.02 fade the track would get at most about 2 of 255 opacity, so the whole bar is
        // skipped.
        if (alpha < 0.02F) {
            return;
        }

        // FlightPowerClient keeps maxStamina at 1 or more, so the division is defined, and the
        // clamp keeps any overshoot inside the bar.
        float fraction = Math.clamp(
                FlightPowerClient.stamina() / FlightPowerClient.maxStamina(),
                0.0F,
                1.0F
        );
        boolean exhausted = FlightPowerClient.exhausted();

        int x = graphics.guiWidth() / 2 - WIDTH / 2;
        int y = graphics.guiHeight() / 2 + 12;

        int track = 0x16202A | alpha(0.45F * alpha);
        graphics.fill(x - 1, y - 1, x + WIDTH + 1, y + 3, track);

        float intensity = alpha;
        int fill;
        if (exhausted) {
            fill = 0xFF4A4A;
            // The sine runs from -1 to 1, so the factor swings between 0.1 and 1.0 and the red
            // fill pulses.
            intensity *= 0.55F + 0.45F * (float) Math.sin((client.player.tickCount + tickDelta) * 0.35F);
        } else if (fraction < 0.25F) {
            fill = 0xFFB347;
        } else {
            fill = 0xDDF4FF;
        }

        // For example, half stamina fills 26 of the 52 pixels, and a fraction under about 0.0096
        // rounds to 0 and draws no fill.
        int width = Math.round(WIDTH * fraction);
        if (width > 0) {
            graphics.fill(x, y, x + width, y + 2, fill | alpha(0.9F * intensity));
        }

        if (exhausted) {
            int marker = x + Math.round(WIDTH * 0.25F);
            graphics.fill(marker, y - 2, marker + 1, y + 4, 0xFFFFFF | alpha(0.8F * alpha));
        }
    }

    private static int alpha(float alpha) {
        // Turns a 0..1 opacity into the top byte of an ARGB colour, to be ORed with the 0xRRGGBB
        // values above; 0.45 gives 115 << 24.
        return Math.clamp(Math.round(alpha * 255.0F), 0, 255) << 24;
    }
}
