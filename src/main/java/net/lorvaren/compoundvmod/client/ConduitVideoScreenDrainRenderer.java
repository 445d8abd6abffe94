/*
 * Draws a full-screen fracture overlay as a HUD element while ConduitVideoClientState's screen
 * drain counter runs. Drawing stops when PowerHudGuards says to skip, when the player lacks the
 * CONDUIT effect, or when video mode is off. Progress from 0 to 1 is derived from remaining over
 * total ticks and drives a sine envelope plus a late fade-out. The layers are a dark wash, a
 * border, 40 fragments sliding from the screen edges toward a lower-left target, four shifting
 * tear bands, a sweeping line and a centre cross. Colours and placement come from mix() applied to
 * the stored seed, so each frame of one drain repeats the same layout.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class ConduitVideoScreenDrainRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath(
            "compoundvmod", "conduit_video_screen_drain");
    private static final int FRAGMENTS = 40;

    private ConduitVideoScreenDrainRenderer() {
    }

    public static void register() {
        // Registered last, so the overlay draws after the HUD elements added before it.
        HudElementRegistry.addLast(HUD_ID, ConduitVideoScreenDrainRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        int ticks = ConduitVideoClientState.screenDrainTicks();
        int total = ConduitVideoClientState.screenDrainTotalTicks();
        if (ticks <= 0 || total <= 0 || PowerHudGuards.shouldSkipPowerHud(mc)
                || !mc.player.hasEffect(ModEffects.CONDUIT)
                || !ConduitVideoClientState.videoMode()) {
            return;
        }

        // For example, total 20 with 15 ticks left gives progress 0.25 and an envelope of about
        // 0.71; hold stays 1 until 0.76, then falls linearly, so progress 0.88 gives a hold of
        // 0.5.
        float progress = Mth.clamp(1.0F - (float) ticks / total, 0.0F, 1.0F);
        float envelope = (float) Math.sin(progress * Math.PI);
        float hold = progress < 0.76F
                ? 1.0F
                : Mth.clamp((1.0F - progress) / 0.24F, 0.0F, 1.0F);
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int cx = width / 2;
        int cy = height / 2;
        int seed = ConduitVideoClientState.screenDrainSeed();
        int sacrificeTint = ConduitVideoClientState.screenDrainVariant() == 1
                ? 0xE8184E : 0xBDEFFF;
        // The accent blends from a near-neutral core toward the variant tint as intensity rises.
        int drainIntensity = ConduitVideoClientState.screenDrainIntensity();
        float infamyBlend = drainIntensity / 1000.0F;
        // Smoothstep: an intensity of 500 gives 0.5, and 250 gives about 0.16, so low intensities
        // stay close to the core colour.
        infamyBlend = infamyBlend * infamyBlend * (3.0F - 2.0F * infamyBlend);
        int core = 0xF4F7FF;
        int accent = lerpRgb(core, sacrificeTint, infamyBlend);

        // The wash alpha ranges from 10 to 34 and is packed into the top byte of the ARGB colour.
        int washAlpha = Math.round((10.0F + envelope * hold * 24.0F));
        graphics.fill(0, 0, width, height, (washAlpha << 24) | 0x02040A);

        // The top and bottom bars grow to at most 12 pixels or 5.5% of the height; the side bars
        // are half that width, with at least 1 pixel.
        int edge = Math.max(1, Math.round(envelope * Math.min(12.0F, height * 0.055F)));
        int edgeAlpha = Math.round(54.0F + envelope * hold * 80.0F);
        int edgeColor = (edgeAlpha << 24) | 0x010207;
        graphics.fill(0, 0, width, edge, edgeColor);
        graphics.fill(0, height - edge, width, height, edgeColor);
        graphics.fill(0, edge, Math.max(1, edge / 2), height - edge, edgeColor);
        graphics.fill(width - Math.max(1, edge / 2), edge, width, height - edge, edgeColor);

        for (int i = 0; i < FRAGMENTS; i++) {
            int hash = mix(seed, i);
            // Each fragment starts after a delay of 0 to 0.30 of the progress and arrives at
            // progress 0.82; for example, with delay 0.3, local = (progress - 0.3) / 0.52.
            float delay = (((hash >>> 8) & 0xFF) / 255.0F) * 0.30F;
            float local = Mth.clamp((progress - delay) / Math.max(0.01F, 0.82F - delay), 0.0F, 1.0F);
            float eased = local * local * (3.0F - 2.0F * local);
            int size = 3 + ((hash >>> 16) & 0x7);
            int length = 1 + ((hash >>> 20) & 0x3);
            // Sides 0 and 1 start just off the left or right edge at a hashed height, and sides 2
            // and 3 start just off the top or bottom at a hashed x.
            int side = hash & 3;
            int startX;
            int startY;
            if (side == 0 || side == 1) {
                startX = side == 0 ? -size : width;
                startY = Math.floorMod(hash >>> 4, Math.max(1, height));
            } else {
                startX = Math.floorMod(hash >>> 4, Math.max(1, width));
                startY = side == 2 ? -length : height;
            }
            // Targets cluster around 22% of the width and 86% of the height, spread by -27..27 and
            // -18..18 pixels.
            int targetX = Math.round(width * 0.22F) + Math.floorMod(hash >>> 12, 55) - 27;
            int targetY = Math.round(height * 0.86F) + Math.floorMod(hash >>> 18, 37) - 18;
            int x = Math.round(startX + (targetX - startX) * eased);
            int y = Math.round(startY + (targetY - startY) * eased);
            // A base of 84..147, scaled by hold and by half to full envelope; the dark rim is
            // drawn first, one pixel larger, and the accent-filled fragment goes on top.
            int alpha = Math.round((84.0F + ((hash >>> 24) & 0x3F)) * hold * (0.50F + envelope * 0.50F));
            if (alpha > 0) {
                graphics.fill(x - 1, y - 1, x + size + 1, y + length + 1,
                        (Math.min(185, alpha + 38) << 24) | 0x000104);
                graphics.fill(x, y, x + size, y + length,
                        (Math.min(175, alpha) << 24) | accent);
            }
        }

        // Equals elapsed ticks halved, so the band layout rehashes every two ticks; for example,
        // total 20 with 15 ticks left gives 5 / 2 = 2.
        int tearClock = Math.round((1.0F - (float) ticks / total) * total) / 2;
        for (int band = 0; band < 4; band++) {
            int hash = mix(seed + tearClock * 131, band + 97);
            int y = Math.floorMod(hash, Math.max(1, height));
            int bandHeight = 2 + ((hash >>> 8) & 0x3);
            // Shifts each band horizontally by -16..15 pixels.
            int shift = ((hash >>> 12) & 0x1F) - 16;
            int bandAlpha = Math.round((40.0F + ((hash >>> 20) & 0x1F)) * envelope * hold);
            if (bandAlpha > 0) {
                graphics.fill(Math.max(0, shift), y, Math.min(width, width + shift), y + bandHeight,
                        (bandAlpha << 24) | 0x010207);
                graphics.fill(Math.max(0, shift + 3), y, Math.min(width, width + shift + 3), y + 1,
                        (Math.min(150, bandAlpha * 2) << 24) | accent);
            }
        }

        // The line sweeps from the top (-4, clamped to 0) to the bottom (height + 4, clamped to
        // height - 1) as progress goes from 0 to 1.
        int cutoff = Mth.clamp(Math.round(progress * (height + 8)) - 4, 0, Math.max(0, height - 1));
        int loadAlpha = Math.round(105.0F * envelope * hold);
        if (loadAlpha > 0) {
            graphics.fill(0, Math.max(0, cutoff - 1), width, Math.min(height, cutoff + 2),
                    (Math.min(72, loadAlpha / 2) << 24));
            graphics.fill(0, cutoff, width, Math.min(height, cutoff + 1),
                    (loadAlpha << 24) | accent);
        }

        int centerAlpha = Math.round(150.0F * envelope * hold);
        if (centerAlpha > 0) {
            int marker = (centerAlpha << 24) | accent;
            graphics.fill(cx - 4, cy, cx + 5, cy + 1, marker);
            graphics.fill(cx, cy - 4, cx + 1, cy + 5, marker);
        }
    }

    /**
     * Deterministic integer hash: the same seed and index always give the same bits, while
     * neighbouring indices give unrelated values.
     */
    private static int mix(int seed, int index) {
        int value = seed ^ (index * 0x9E3779B9);
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ (value >>> 16);
    }

    /**
     * Interpolates each RGB channel separately and returns no alpha byte, so callers OR in their
     * own alpha.
     */
    private static int lerpRgb(int a, int b, float amount) {
        float t = Mth.clamp(amount, 0.0F, 1.0F);
        int ar = (a >> 16) & 0xFF;
        int ag = (a >> 8) & 0xFF;
        int ab = a & 0xFF;
        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;
        int r = Math.round(ar + (br - ar) * t);
        int g = Math.round(ag + (bg - ag) * t);
        int blue = Math.round(ab + (bb - ab) * t);
        return (r << 16) | (g << 8) | blue;
    }
}
