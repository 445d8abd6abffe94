/*
 * Shows a timed dark-red full-screen tint in first person. splatter sets its strength and
 * duration, tick counts the duration down by one per call, and render draws it with alpha scaled
 * by strength times the remaining fraction. Any of these sees power suppression and either clears
 * the state or skips drawing.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class HomelanderGoreClientState {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "homelander_gore_splatter");
    private static final int MAX_TICKS = 115;
    private static int ticks;
    private static float intensity;

    private HomelanderGoreClientState() {
    }

    public static void register() {
        HudElementRegistry.addLast(HUD_ID, HomelanderGoreClientState::render);
    }

    public static void splatter(int amount) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        // Amount is mapped to 0.25..1. Example: amount 40 gives 0.4, and ticks = round(115 * (0.55
        // + 0.18)) = 84.
        float next = Mth.clamp(amount / 100.0F, 0.25F, 1.0F);
        // Overlapping splatters keep the stronger intensity and the longer remaining time.
        intensity = Math.max(intensity, next);
        ticks = Math.max(ticks, java.lang.Math.round(MAX_TICKS * (0.55F + next * 0.45F)));
    }

    public static void tick() {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        if (ticks <= 0) {
            intensity = 0.0F;
            return;
        }
        ticks--;
        if (ticks <= 0) intensity = 0.0F;
    }

    private static float hudAmount() {
        if (ticks <= 0) return 0.0F;
        // Since splatter never sets more than 115 ticks, this is the remaining fraction of the
        // full duration.
        float fade = Mth.clamp(ticks / (float) MAX_TICKS, 0.0F, 1.0F);
        return Mth.clamp(intensity * fade, 0.0F, 1.0F);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft client = Minecraft.getInstance();
        if (UraniumFieldClientState.suppressesPowerRendering()) return;
        if (client.player == null || ticks <= 0 || !client.options.getCameraType().isFirstPerson()) return;

        float amount = hudAmount();
        // The 0x10 floor keeps a faint tint until ticks reach zero. Amount is at most 1, so the
        // result never passes 0x68.
        int alpha = Math.min(0x72, Math.max(0x10, java.lang.Math.round(0x68 * amount)));

        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        graphics.fill(0, 0, width, height, (alpha << 24) | 0x5D0306);
    }

    public static void clear() {
        ticks = 0;
        intensity = 0.0F;
    }
}
