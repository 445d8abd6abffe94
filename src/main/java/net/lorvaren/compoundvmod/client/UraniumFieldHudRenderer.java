package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Uranium field interference overlay: a faint green haze at the screen edges and a scatter of
 * pixel-noise lines that grows with the field tier, with stronger bursts while the field flickers.
 */
public final class UraniumFieldHudRenderer {
    /**
     * Registered after the food bar, so the overlay draws over the vanilla hotbar elements
     * registered before it.
     */
    private static final Identifier HUD_ID =
            Identifier.fromNamespaceAndPath("compoundvmod", "uranium_interference");
    private static final int STATIC_GREEN = 0x3AFF50;
    private static final int STATIC_DARK = 0x0A2B10;
    private static final int VIGNETTE_GREEN = 0x123B18;

    private UraniumFieldHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID,
                UraniumFieldHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        if (!UraniumFieldClientState.shouldRender()) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.gui.hud.isHidden() || client.level == null) {
            return;
        }

        // Tier is clamped to 1..4 so the switch below and the vignette formula never see zero or a
        // tier past the strongest.
        int tier = Mth.clamp(UraniumFieldClientState.tier(), 1, 4);
        long time = client.level.getGameTime();
        boolean flicker = UraniumFieldClientState.isFlickering(time);
        int width = client.getWindow().getGuiScaledWidth();
        int height = client.getWindow().getGuiScaledHeight();
        // The static regrows every few ticks so it twitches instead of sitting still.
        RandomSource noise = RandomSource.create(time / 3L);
        // Slow baseline breathing, separate from the flicker bursts — and faster at the top tier.
        float pulse = 0.75F + 0.25F * Mth.sin(time * (tier >= 4 ? 0.5F : 0.18F));

        // A faint living vignette at the edges of the screen: the field bleeding inward.
        int vignetteAlpha = (int) (((tier - 1) * 22) * pulse) + (flicker ? 40 : 0);
        // At tier 1 without flicker the alpha is (0 * 22) * pulse = 0, so no vignette is drawn at
        // all; tier 4 at full pulse gives 66, or 106 while flickering.
        if (vignetteAlpha > 0) {
            // Edge thickness runs from 5 pixels at tier 1 up to 11 at tier 4, plus 3 while
            // flickering.
            int edge = 3 + tier * 2 + (flicker ? 3 : 0);
            int green = withAlpha(VIGNETTE_GREEN, Math.min(160, vignetteAlpha));
            graphics.fill(0, 0, width, edge, green);
            graphics.fill(0, height - edge, width, height, green);
            graphics.fill(0, edge, edge, height - edge, green);
            graphics.fill(width - edge, edge, width, height - edge, green);
        }

        // Pixel-noise lines, bright green or dark. Higher tiers, more of it.
        int count;
        // Every nextInt call draws from the seeded source in a fixed order; reordering or adding
        // calls changes the whole pattern for a given tick.
        switch (tier) {
            case 1:
                // Tier 1 shows a single line on about one step in ten and otherwise nothing.
                count = noise.nextInt(10) == 0 ? 1 : 0;
                break;
            case 2:
                count = 1 + noise.nextInt(2);
                break;
            case 3:
                count = 2 + noise.nextInt(3);
                break;
            default:
                count = 5 + noise.nextInt(4);
                break;
        }
        int lines = count;
        if (flicker) {
            // Flicker triples the count and adds two, so even tier 1 with zero lines still shows 2
            // during a burst.
            lines = lines * 3 + 2;
        }
        for (int lineIndex = 0; lineIndex < lines; lineIndex++) {
            // Math.max(1, ...) keeps nextInt from getting a zero bound on a zero-height window.
            int y = noise.nextInt(Math.max(1, height));
            boolean longTear = flicker || tier >= 4;
            int lineWidth = longTear
                    ? (width / 3 + noise.nextInt(Math.max(1, width * 2 / 3)))
                    : (10 + noise.nextInt(width / 4));
            // Long tears can span the full width, so the bound is floored at 1 and x is then 0.
            int x = noise.nextInt(Math.max(1, width - lineWidth));
            int thickness = 1 + (noise.nextInt(4) == 0 ? 1 : 0);
            boolean bright = noise.nextBoolean();
            // Dark lines start brighter than bright ones so both read against the haze; the cap of
            // 200 keeps flicker bursts translucent.
            int alpha = (bright ? 50 : 90) + noise.nextInt(40) + (flicker ? 50 : 0);
            int color = withAlpha(bright ? STATIC_GREEN : STATIC_DARK, Math.min(200, alpha));
            graphics.fill(x, y, x + lineWidth, y + thickness, color);
        }

        // At the top tier, every so often the whole screen dims in a dark flash.
        if (tier >= 4 && noise.nextInt(14) == 0) {
            graphics.fill(0, 0, width, height, withAlpha(STATIC_DARK, 70));
        }
    }

    private static int withAlpha(int rgb, int alpha) {
        // Alpha is clamped to 0..255 before shifting so an out-of-range value cannot spill into
        // the colour bits; the colour's own alpha byte is dropped.
        return Mth.clamp(alpha, 0, 255) << 24 | rgb & 0x00FFFFFF;
    }
}
