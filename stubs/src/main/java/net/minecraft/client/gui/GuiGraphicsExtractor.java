// Stand-in for Minecraft's GuiGraphicsExtractor: draws nothing, but keeps every string drawn in the frame in `drawn`,
// and those drawn as text with where they were drawn in `placed`.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;

/**
 * Fills, scissors and blits draw nothing, and colour and shadow are ignored, unlike Minecraft,
 * which renders them. placed keeps the raw arguments, not moved by pose(), and tooltips go only
 * into drawn. A centred string's left is x minus half its width: "abc" at x 100 gives 100 - 18 / 2
 * = 91.
 */
public class GuiGraphicsExtractor {
    /** Every string drawn in this frame, in drawing order. */
    public final List<String> drawn = new ArrayList<>();
    /** The strings drawn as text in this frame, with their left, top and width. */
    public final List<Placed> placed = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public int guiWidth() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        add(font, text, x, y);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        add(font, text.getString(), x, y);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        add(font, Font.plain(text), x, y);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        add(font, text, x - font.width(text) / 2, y);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        centeredText(font, Font.plain(text), x, y, color);
    }

    private void add(Font font, String text, int x, int y) {
        drawn.add(text);
        placed.add(new Placed(text, x, y, font.width(text)));
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        drawn.add(text.getString());
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) drawn.add(Font.plain(line));
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int spriteWidth, int spriteHeight, int u, int v,
                           int x, int y, int width, int height) {
    }

    /** A string drawn as text, with its left, top and width. */
    public record Placed(String text, int x, int y, int width) {
    }
}
