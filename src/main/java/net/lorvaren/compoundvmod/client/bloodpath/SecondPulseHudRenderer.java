/*
 * Registers a HUD layer that draws the Second Pulse cinematic from the shared clock: a darkened
 * screen, a beating heart with a ring and branching vessels, an edge vignette and a text cue. Each
 * frame reads elapsed seconds and the presentation settings, computes a beat strength from two
 * Gaussian peaks and a visibility envelope, and passes both to the drawing helpers. The
 * fullscreen-overlay setting switches the blackout and vignette on or off. Reduced flashes or
 * motion widen the beats and lower alpha, size and branch count, and the text-cue setting gates
 * the label.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** Cinematic HUD overlay for the received Second Pulse. */
public final class SecondPulseHudRenderer {
    private static final Identifier ID = Identifier.fromNamespaceAndPath(
            "compoundvmod", "second_pulse_cinematic");
    private static final Component THUMP = Component.translatable("compoundvmod.blood_path.second_pulse.thump");

    private SecondPulseHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.addLast(ID, SecondPulseHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            // Clearing without a player means a stale effect cannot resume once a player is
            // present again.
            SecondPulseClientState.clear();
            return;
        }
        double elapsed = SecondPulseClientState.elapsedSeconds();
        // Negative means idle or just expired; elapsedSeconds has already reset the clock in the
        // expired case.
        if (elapsed < 0.0D) return;

        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        // Very small GUI sizes draw nothing.
        if (width < 32 || height < 24) return;
        ClientPresentationConfig accessibility = ClientPresentationConfig.get();
        boolean largeCue = accessibility.fullscreenOverlaysEnabled();
        boolean gentle = accessibility.reducedFlashes() || accessibility.reducedMotion();

        if (largeCue) {
            renderBlackout(graphics, width, height, elapsed, gentle);
        }

        // Two heartbeat peaks: a main beat and a softer echo about 0.33 s later.
        double primaryBeat = gaussian(elapsed, 1.06D, gentle ? 0.155D : 0.085D);
        double echoBeat = gaussian(elapsed, 1.39D, gentle ? 0.175D : 0.110D);
        // Example, normal mode: at 1.06 s the main beat is 1 and the echo is exp(-4.5) × 0.72 ≈
        // 0.008, so beat is about 1; at 1.39 s the main beat is about 0.0005 and beat is about
        // 0.72.
        float beat = Mth.clamp((float) (primaryBeat + echoBeat * 0.72D), 0.0F, 1.0F);
        if (gentle) beat *= 0.72F;

        // Visibility ramps in from 0.72 s over 0.28 s, holds for 1.62 s, then fades over 0.58 s,
        // giving zero from 3.2 s on.
        float visible = envelope(elapsed, 0.72D, 0.28D, 1.62D, 0.58D);
        // The blackout has already been drawn, so it keeps darkening the screen after the heart is
        // gone.
        if (visible <= 0.01F) return;

        renderPulse(graphics, width, height, visible, beat, largeCue, gentle);
        if (accessibility.textCuesEnabled()) {
            renderThumpCue(graphics, minecraft.font, width, height, elapsed, beat, gentle);
        }
    }

    private static void renderBlackout(GuiGraphicsExtractor graphics, int width, int height,
                                       double elapsed, boolean gentle) {
        // Blackout strength rises over 0–0.24 s, stays full until 0.88 s, eases to 0.44 by 2.02 s,
        // holds until 3.48 s, then fades to zero by 4.20 s, the clock's duration.
        float eased;
        if (elapsed < 0.24D) {
            eased = smooth((float) (elapsed / 0.24D));
        } else if (elapsed < 0.88D) {
            eased = 1.0F;
        } else if (elapsed < 2.02D) {
            eased = Mth.lerp(smooth((float) ((elapsed - 0.88D) / 1.14D)), 1.0F, 0.44F);
        } else if (elapsed < 3.48D) {
            eased = 0.44F;
        } else {
            eased = 0.44F * (1.0F - smooth((float) ((elapsed - 3.48D) / 0.72D)));
        }
        int alpha = gentle ? 196 : 238;
        // Example: in the hold phase with normal settings, alpha is round(238 × 0.44) = 105.
        graphics.fill(0, 0, width, height, argb(Math.round(alpha * eased), 0x020103));
    }

    private static void renderPulse(GuiGraphicsExtractor graphics, int width, int height,
                                    float visible, float beat, boolean largeCue, boolean gentle) {
        int centerX = width / 2;
        // The heart sits above the screen center by height/24, or at least 2 pixels.
        int centerY = height / 2 - Math.max(2, height / 24);
        // Heart size is clamped to 14–34; for example, 480×270 with the large cue gives 270/10 =
        // 27.
        int base = Mth.clamp(Math.min(width, height) / (largeCue ? 10 : 14), 14, 34);
        float redIntensity = Mth.clamp(visible * (0.34F + beat * 0.90F), 0.0F, 1.0F);
        // The beat enlarges the heart: base 27 at full beat in normal mode gives 27 + round(3.51)
        // = 31.
        int scale = base + Math.round(base * beat * (gentle ? 0.06F : 0.13F));

        int outline = argb(Math.round(230.0F * visible), 0x24020A);
        // The blended color's own alpha is masked off and replaced by one driven by visibility.
        int fill = argb(Math.round(245.0F * visible), BloodHeartVisuals.blend(0xFF6B071E, 0xFFE13956, beat) & 0xFFFFFF);
        int highlight = argb(Math.round(225.0F * redIntensity), 0xFFD1D7);
        BloodHeartVisuals.drawBloodRing(graphics, centerX, centerY, scale + 13, 0.84F, beat,
                argb(Math.round(90.0F * visible), 0x210813), argb(Math.round(205.0F * visible), 0x7E1231),
                argb(Math.round(235.0F * redIntensity), 0xFF5A70));
        BloodHeartVisuals.drawHeart(graphics, centerX, centerY, scale, beat, outline, fill, highlight);
        renderVessels(graphics, centerX, centerY, scale, visible, beat, gentle);

        if (!largeCue) {
            return;
        }

        // Stepped bands along the screen edges approximate a red vignette.
        int base_alpha = gentle ? 24 : 46;
        int edge = Math.round(base_alpha * redIntensity);
        int layers = 5;
        // Band depth is min(width, height)/15, clamped to 4–22 pixels.
        int band = Math.max(4, Math.min(22, Math.min(width, height) / 15));
        for (int i = 0; i < layers; i++) {
            float level = 1.0F - i / (float) layers;
            // Alpha falls off quadratically with depth (levels 1, 0.8, 0.6, 0.4, 0.2), so the
            // outermost strip is strongest.
            int alpha = Math.round(edge * level * level);
            int color = argb(alpha, i % 2 == 0 ? 0x7B0C29 : 0x49113C);
            // Example with band 18: strips cover 0–3, 3–7, 7–10, 10–14 and 14–18 pixels, each
            // drawn on all four edges, overlapping at the corners.
            int inset = i * band / layers;
            // The inset + 1 minimum keeps each strip at least one pixel deep when the band is
            // small.
            int next = Math.max(inset + 1, (i + 1) * band / layers);
            graphics.fill(0, inset, width, next, color);
            graphics.fill(0, height - next, width, height - inset, color);
            graphics.fill(inset, 0, next, height, color);
            graphics.fill(width - next, 0, width - inset, height, color);
        }
    }

    private static void renderVessels(GuiGraphicsExtractor graphics, int centerX, int centerY,
                                      int scale, float visible, float beat, boolean gentle) {
        int branches = gentle ? 6 : 10;
        int branchColor = argb(Math.round((gentle ? 112.0F : 160.0F) * visible * (0.42F + beat * 0.58F)), 0x77122D);
        double start = -Math.PI * 0.92D;
        double end = Math.PI * 0.92D;
        for (int i = 0; i < branches; i++) {
            // Branches spread evenly over ±0.92π around the right-pointing direction, leaving a
            // gap on the left; the divisor is at least 1.
            double angle = start + (end - start) * i / Math.max(1, branches - 1);
            // Length variation comes from sin of the index, so each branch keeps the same shape
            // from frame to frame.
            float seeded = 1.0F + Mth.sin(i * 2.31F) * 0.15F;
            int sourceX = centerX + Math.round((float) Math.cos(angle) * (scale + 11));
            int sourceY = centerY + Math.round((float) Math.sin(angle) * (scale + 11));
            int length = Math.round(scale * (1.48F + beat * 0.24F) * seeded);
            // The elbow sits at 48% of the length, with a small index-based angle offset that
            // bends each vessel.
            int elbowX = sourceX + Math.round((float) Math.cos(angle + Mth.sin(i) * 0.12F) * length * 0.48F);
            int elbowY = sourceY + Math.round((float) Math.sin(angle + Mth.sin(i) * 0.12F) * length * 0.48F);
            int traceX = sourceX + Math.round((float) Math.cos(angle) * length);
            int traceY = sourceY + Math.round((float) Math.sin(angle) * length);
            BloodHeartVisuals.drawLine(graphics, sourceX, sourceY, elbowX, elbowY, branchColor, 1);
            BloodHeartVisuals.drawLine(graphics, elbowX, elbowY, traceX, traceY, branchColor, 1);
        }
    }

    private static void renderThumpCue(GuiGraphicsExtractor graphics, Font font, int width, int height,
                                       double elapsed, float beat, boolean gentle) {
        // The label fades in from 0.91 s, just before the main beat at 1.06 s, and its strength
        // also follows the beat.
        float alpha = envelope(elapsed, 0.91D, gentle ? 0.24D : 0.10D,
                0.64D, gentle ? 0.30D : 0.17D) * (0.42F + beat * 0.58F);
        if (alpha <= 0.02F) return;
        // Centered horizontally from the measured width of the translated text.
        int x = (width - font.width(THUMP)) / 2;
        int y = height / 2 + Math.max(30, height / 9);
        int shadow = argb(Math.round(150.0F * alpha), 0x23020C);
        int text = argb(Math.round(245.0F * alpha), 0xD64A61);
        // The shadow is drawn one pixel down and right first, so the text covers it.
        graphics.text(font, THUMP, x + 1, y + 1, shadow, false);
        graphics.text(font, THUMP, x, y, text, false);
    }

    private static float envelope(double elapsed, double start, double fadeIn,
                                  double hold, double fadeOut) {
        // Outside the start-to-end window the result is 0; the three later branches give fade-in,
        // hold and fade-out.
        if (elapsed < start || elapsed >= start + fadeIn + hold + fadeOut) return 0.0F;
        if (elapsed < start + fadeIn) return smooth((float) ((elapsed - start) / fadeIn));
        if (elapsed < start + fadeIn + hold) return 1.0F;
        return 1.0F - smooth((float) ((elapsed - start - fadeIn - hold) / fadeOut));
    }

    private static double gaussian(double value, double center, double width) {
        double phase = (value - center) / width;
        // Returns 1 at the center and about 0.61 one width away.
        return Math.exp(-0.5D * phase * phase);
    }

    private static float smooth(float value) {
        float v = Mth.clamp(value, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    private static int argb(int alpha, int rgb) {
        // Alpha is clamped to 0..255 and shifted above the 24 RGB bits.
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }
}
