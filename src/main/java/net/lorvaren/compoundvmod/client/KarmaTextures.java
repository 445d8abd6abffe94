/*
 * Maps each karma rank to an emblem texture under the compoundvmod namespace, built once in the
 * static block from the rank id. Emblems are drawn from a 120-pixel square texture, scaled to the
 * requested size. drawEvolving places emblems on a signed tier scale from -5 to 5. It finds the
 * rank for each whole tier through KarmaRankTransition.signedTier, so evil ranks sit at negative
 * positions.
 */
package net.lorvaren.compoundvmod.client;

import java.util.EnumMap;
import java.util.Map;

import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class KarmaTextures {
    private static final int TEX = 120;
    private static final Map<KarmaRank, Identifier> EMBLEMS = new EnumMap<>(KarmaRank.class);

    static {
        for (KarmaRank rank : KarmaRank.values()) {
            EMBLEMS.put(rank, Identifier.fromNamespaceAndPath("compoundvmod",
                    "textures/karma/" + rank.id() + ".png"));
        }
    }

    private KarmaTextures() {
    }

    public static Identifier of(KarmaRank rank) {
        return EMBLEMS.get(rank);
    }

    public static void draw(GuiGraphicsExtractor graphics, int x, int y, int size, KarmaRank rank) {
        drawTexture(graphics, x, y, size, rank, 0xFFFFFFFF);
    }

    // Cross-fades the two emblems whose signed tiers surround the given value.
    public static void drawEvolving(GuiGraphicsExtractor graphics, int x, int y, int size,
                                    float tier, int tint) {
        // The tier is clamped to -5..5. For a tier of 2.3, lower is 2, upper is 3 and mix is 0.3,
        // so the tier-2 emblem gets 70% of the tint's alpha and the tier-3 emblem gets 30%.
        float value = Math.max(-5.0F, Math.min(5.0F, tier));
        int lower = (int) Math.floor(value);
        int upper = (int) Math.ceil(value);
        float mix = value - lower;
        int alpha = tint >>> 24;
        int rgb = tint & 0x00FFFFFF;
        // A whole-number tier gives lower equal to upper, so only one emblem is drawn and it keeps
        // the unchanged tint.
        if (lower == upper) {
            drawTexture(graphics, x, y, size, rankAt(lower), tint);
            return;
        }
        drawTexture(graphics, x, y, size, rankAt(lower),
                ((Math.round(alpha * (1.0F - mix))) << 24) | rgb);
        drawTexture(graphics, x, y, size, rankAt(upper),
                ((Math.round(alpha * mix)) << 24) | rgb);
    }

    /**
     * Searches linearly for the rank whose signed tier equals the given whole number, and returns
     * DRIFTER when no rank matches.
     */
    private static KarmaRank rankAt(int tier) {
        for (KarmaRank rank : KarmaRank.values()) {
            if (KarmaRankTransition.signedTier(rank) == tier) {
                return rank;
            }
        }
        return KarmaRank.DRIFTER;
    }

    private static void drawTexture(GuiGraphicsExtractor graphics, int x, int y, int size,
                                    KarmaRank rank, int tint) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, EMBLEMS.get(rank), x, y, 0.0F, 0.0F,
                size, size, TEX, TEX, TEX, TEX, tint);
    }
}
