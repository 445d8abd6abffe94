/*
 * Draws a small clock widget in the top-left corner of the HUD while the local player has the
 * Chronos effect, reading the stop ticks, their maximum and the cooldown from ChronosClientState
 * on every frame. register attaches render after the vanilla food bar. render draws a dark box
 * with a one-pixel frame, the textured face, two hands via drawHand, a center dot, optional text
 * to the right and a small sight marker. Three cases set the frame color, hand angle and hand
 * color: a stop is running, a cooldown is running, or neither.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Cronómetro arriba a la izquierda con la cara real (clock_face.png). Aparece
 * mientras el jugador tiene el efecto Chronos.
 */
public final class ChronosHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "chronos_clock_hud");
    private static final Identifier CLOCK_FACE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/gui/chronos/clock_face.png");

    /**
     * Passed as both region and texture size, so the whole 128x128 image is scaled down into the
     * SIZE square.
     */
    private static final int FACE_TEX = 128;

    private static final int X = 14;
    private static final int Y = 14;
    private static final int SIZE = 36;

    private static final int GOLD = 0xFFE8C767;
    private static final int PALE = 0xFFF7EBC4;
    private static final int DIM = 0xFF8A8272;
    private static final int SIGHT_CYAN = 0xFF7FE7E4;

    private ChronosHudRenderer() {
    }

    public static void register() {
        // Se dibuja después de la barra de comida.
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, ChronosHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft client = Minecraft.getInstance();
        Player player = client.player;
        if (PowerHudGuards.shouldSkipPowerHud(client) || client.level == null) {
            return;
        }
        if (!player.hasEffect(ModEffects.CHRONOS)) {
            return;
        }

        int stopTicks = ChronosClientState.stopTicks();
        // Kept at least 1 so the hand-angle division below never divides by zero.
        int stopMax = Math.max(1, ChronosClientState.stopMaxTicks());
        int stopCd = ChronosClientState.stopCooldown();

        boolean active = stopTicks > 0;

        // Center of the face is 14 + 36 / 2 = 32 on both axes, and the hands and text are placed
        // from it.
        int cx = X + SIZE / 2;
        int cy = Y + SIZE / 2;

        // Borde dorado pulsante en stop; oscuro en cooldown y en reposo.
        int frame = active
                ? blend(GOLD, 0xFFFFFFFF, 0.25F + 0.25F * Mth.sin(client.level.getGameTime() * 0.6F))
                : (stopCd > 0 ? 0xFF2A2620 : 0xFF3A3428);
        // The background reaches 2 pixels past the face on each side, and the next four fills are
        // one-pixel strips along its outer edge. During a stop the blend factor 0.25 + 0.25 * sin
        // stays between 0 and 0.5, so the frame pulses from GOLD to halfway toward white.
        graphics.fill(X - 2, Y - 2, X + SIZE + 2, Y + SIZE + 2, 0xCC05060A);
        graphics.fill(X - 2, Y - 2, X + SIZE + 2, Y - 1, frame);
        graphics.fill(X - 2, Y + SIZE + 1, X + SIZE + 2, Y + SIZE + 2, frame);
        graphics.fill(X - 2, Y - 1, X - 1, Y + SIZE + 1, frame);
        graphics.fill(X + SIZE + 1, Y - 1, X + SIZE + 2, Y + SIZE + 1, frame);

        // Cara real.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                CLOCK_FACE,
                X,
                Y,
                0.0F,
                0.0F,
                SIZE,
                SIZE,
                FACE_TEX,
                FACE_TEX,
                FACE_TEX,
                FACE_TEX
        );

        // Agujas por encima de la cara.
        float angle;
        int handColor;
        if (active) {
            // The long hand shows the remaining fraction of the stop: 30 of 60 ticks gives half a
            // turn and points straight down, and it reaches straight up as the stop runs out.
            angle = (float) stopTicks / stopMax * ((float) Math.PI * 2.0F);
            handColor = PALE;
        } else if (stopCd > 0) {
            // During cooldown the long hand rests straight up.
            angle = 0.0F;
            handColor = DIM;
        } else {
            // When idle, wall-clock time turns the hand once every 12 seconds, independent of game
            // ticks.
            angle = (System.currentTimeMillis() % 12000L) / 12000.0F * ((float) Math.PI * 2.0F);
            handColor = GOLD;
        }
        drawHand(graphics, cx, cy, angle, 14, handColor);
        // Aguja horas, más lenta.
        float hourAngle = (System.currentTimeMillis() % 96000L) / 96000.0F * ((float) Math.PI * 2.0F);
        drawHand(graphics, cx, cy, hourAngle, 7, active ? PALE : DIM);
        // A 2x2 hub in the long hand's color covers the center, since both hands start at radius
        // 2.
        graphics.fill(cx - 1, cy - 1, cx + 1, cy + 1, handColor);

        // Texto a la derecha del reloj: duración de stop + etiqueta.
        if (active) {
            // Ticks are converted at 20 per second with one decimal, so 30 ticks shows "1.5s".
            String seconds = String.format("%.1fs", stopTicks / 20.0F);
            graphics.text(client.font, Component.literal(seconds), X + SIZE + 6, cy - 8, PALE, false);
            graphics.text(client.font, Component.translatable("compoundvmod.chronos.hud.stopped"), X + SIZE + 6, cy + 2, GOLD, false);
        } else if (stopCd > 0) {
            // Rounds up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2, and a single tick
            // still shows "1s".
            String seconds = ((stopCd + 19) / 20) + "s";
            graphics.text(client.font, Component.literal(seconds), X + SIZE + 6, cy - 4, DIM, false);
        }

        // Indicador pequeño de Vista pasiva sobre la cara.
        if (ChronosClientState.sightTicks() > 0) {
            // A 5x5 square over the top-right corner of the face that also overlaps the frame.
            graphics.fill(X + SIZE - 4, Y - 1, X + SIZE + 1, Y + 4, SIGHT_CYAN);
        }
    }

    /**
     * Plots the hand one pixel at a time from radius 2 to length along (sin, -cos), so angle 0
     * points up and larger angles turn clockwise on screen.
     */
    private static void drawHand(GuiGraphicsExtractor graphics, int cx, int cy, float angle, int length, int color) {
        float dx = Mth.sin(angle);
        float dy = -Mth.cos(angle);
        for (int i = 2; i <= length; i++) {
            int px = cx + Math.round(dx * i);
            int py = cy + Math.round(dy * i);
            graphics.fill(px, py, px + 1, py + 1, color);
            if (i <= length / 2) {
                // Thickens the inner half of the hand: one pixel to the left when the hand points
                // downward, and one pixel up when it points right.
                graphics.fill(px - (dy > 0 ? 1 : 0), py - (dx > 0 ? 1 : 0), px + 1, py + 1, color);
            }
        }
    }

    /**
     * Interpolates each ARGB channel linearly with t clamped to 0..1, so t 0 returns from and t 1
     * returns to, and each channel is truncated to an int.
     */
    private static int blend(int from, int to, float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        int a = (int) Mth.lerp(t, (from >> 24) & 0xFF, (to >> 24) & 0xFF);
        int r = (int) Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
