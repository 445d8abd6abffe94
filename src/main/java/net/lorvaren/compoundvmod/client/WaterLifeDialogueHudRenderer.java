/*
 * Keeps a short rolling list of coloured text lines and draws them as a panel near the lower left
 * of the HUD. push appends a line with a fixed lifetime and drops the oldest once there are more
 * than four. clientTick counts every line down and removes expired ones, so lines only disappear
 * if it is called each client tick. render draws whatever is left each frame. While
 * UraniumFieldClientState reports suppression, push and clientTick empty the list and render draws
 * nothing.
 */
package net.lorvaren.compoundvmod.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class WaterLifeDialogueHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "water_life_dialogue");
    private static final int MAX_LINES = 4;
    /**
     * Lifetime in client ticks: with one clientTick per tick, a pushed line stays for 116 ticks.
     */
    private static final int LIFE_TICKS = 116;

    /**
     * Ordered oldest first and shared by push, clientTick and render with no locking.
     */
    private static final List<Line> LINES = new ArrayList<>();

    private WaterLifeDialogueHudRenderer() {}

    public static void register() {
        HudElementRegistry.addLast(HUD_ID, WaterLifeDialogueHudRenderer::render);
    }

    public static void push(String text, int color) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        if (text == null || text.isBlank()) {
            return;
        }
        LINES.add(new Line(Component.literal(text), color, LIFE_TICKS));
        // Removing from the front discards the oldest entries, so a fifth push drops the first
        // line.
        while (LINES.size() > MAX_LINES) {
            LINES.remove(0);
        }
    }

    public static void clientTick() {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        Iterator<Line> iterator = LINES.iterator();
        while (iterator.hasNext()) {
            Line line = iterator.next();
            // The count drops before the check, so a line starting at 116 is removed on its 116th
            // tick.
            line.ticks--;
            if (line.ticks <= 0) {
                iterator.remove();
            }
        }
    }

    public static void clear() {
        LINES.clear();
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        if (UraniumFieldClientState.suppressesPowerRendering() || LINES.isEmpty()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }

        int screenW = client.getWindow().getGuiScaledWidth();
        int screenH = client.getWindow().getGuiScaledHeight();
        // Caps the panel at 340 but shrinks it on narrow screens: a 300-wide GUI gives 272.
        int width = Math.min(340, screenW - 28);
        int lineH = 12;
        // 12 px for the title row plus 12 per line, so four lines give 60.
        int height = 12 + LINES.size() * lineH;
        int x = 12;
        // Sits 118 px above the bottom edge, but never higher than y=18: screenH 240 with height
        // 60 gives y=62.
        int y = Math.max(18, screenH - 118 - height);

        // Draws a translucent 2 px outer border first, then the background, a left accent stripe
        // and a top highlight line.
        graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, 0x66000000);
        graphics.fill(x, y, x + width, y + height, 0x9903161D);
        graphics.fill(x, y, x + 2, y + height, 0xFF2FC8E8);
        graphics.fill(x, y, x + width, y + 1, 0xAA6FEFFF);
        text(graphics, client, Component.translatable("compoundvmod.water_life.dialogue.title"), x + 8, y + 4, 0xFFBEEFFF);
        int yy = y + 16;
        for (Line line : LINES) {
            // Lines fade out over their last 18 ticks, never below a minimum alpha
            int alpha = Math.min(255, Math.max(72, line.ticks * 255 / 18));
            // Worked values: 9 ticks left gives 9*255/18=127, 18 or more clamps to 255, and 1 tick
            // gives 14, which is raised to 72.
            text(graphics, client, line.text, x + 12, yy, withAlpha(line.color, alpha));
            yy += lineH;
        }
    }

    private static void text(GuiGraphicsExtractor graphics, Minecraft client, Component text, int x, int y, int color) {
        graphics.text(client.font, text, x, y, color, false);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the colour's alpha byte with the clamped alpha and keeps its RGB bits.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * One dialogue entry: text converted once at push, a fixed colour, and a tick count that is
     * the only mutable field.
     */
    private static final class Line {
        private final Component text;
        private final int color;
        private int ticks;

        private Line(Component text, int color, int ticks) {
            this.text = text;
            this.color = color;
            this.ticks = ticks;
        }
    }
}
