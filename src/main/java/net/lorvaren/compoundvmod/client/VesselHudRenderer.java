/*
 * Draws the vessel widget as a HUD element after the vanilla food bar, reading VesselClientState
 * on each frame. render() places a 30x13 box at the bottom centre. While recovery runs it draws
 * the shattered shards with a recovery bar; otherwise it draws the intact bowl, which is its
 * silhouette, strain fill, surface line and cracks. It then adds the siphon and echo seals on the
 * flanks and the trace dots along the bottom row. The rim shape and the interior fill are kept
 * aligned through the row insets from innerInset().
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * A bowl, not a bar: the bowl fills with strain, two seals show siphon and echo readiness, dots
 * along the bottom count traces, cracks grow in the clay, and after the vessel shatters a bar
 * under the shards shows recovery progress.
 */
public final class VesselHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "vessel_widget");
    private static final int WIDTH = 30;
    private static final int HEIGHT = 13;
    private static final int BOWL_W = 18;
    private static final int BOWL_H = 7;

    private static final int COLOR_SHADOW = 0xA806030A;
    private static final int COLOR_VOID = 0xE8110917;
    private static final int COLOR_RIM = 0xFF8D69A2;
    private static final int COLOR_RIM_WEAR = 0xFFB04C70;
    private static final int COLOR_RIM_BROKEN = 0xFF633245;
    private static final int COLOR_FILL = 0xE27C5098;
    private static final int COLOR_FILL_WEAR = 0xE2C03F6D;
    private static final int COLOR_SHINE = 0xFFF0CFFF;
    private static final int COLOR_CRACK = 0xFFF5E9FF;
    private static final int COLOR_RECOVERY = 0xFF7295C0;

    private VesselHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, VesselHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        if (PowerHudGuards.shouldSkipPowerHud(client) || !VesselClientState.active()) {
            return;
        }

        int x = PowerHudLayout.bottomCenterX(client, WIDTH);
        int y = PowerHudLayout.bottomCenterY(client, HEIGHT);
        // The 18-pixel bowl starts 6 pixels into the 30-pixel widget, leaving room for the seals,
        // which are centred on columns 1 and 28.
        int bowlX = x + 6;
        boolean recovering = VesselClientState.recovering();
        boolean wearing = VesselClientState.wearing();

        // Recovery takes priority: while recoveryTicks is positive, the bowl, its fill and its
        // cracks are not drawn at all.
        if (recovering) {
            drawRecovering(graphics, client, bowlX, y + 1);
        } else {
            drawBowl(graphics, client, bowlX, y + 1, wearing);
        }

        // Siphon seal on the left flank.
        drawSeal(graphics, x + 1, y + 4, VesselClientState.siphonCooldown(), 0xFFD8A7ED);

        // Echo seal on the right flank.
        drawSeal(graphics, x + WIDTH - 2, y + 4, VesselClientState.echoCooldown(), 0xFFFF6F9A);

        // Trace dots along the bottom row of the widget.
        drawTraceDots(graphics, x, y + HEIGHT - 1, VesselClientState.traceCount());
    }

    private static void drawBowl(GuiGraphicsExtractor graphics, Minecraft client, int bowlX, int bowlY, boolean wearing) {
        int rim = wearing ? COLOR_RIM_WEAR : COLOR_RIM;

        // Shadow + rim + void — the bowl silhouette.
        drawBowlShape(graphics, bowlX, bowlY + 1, COLOR_SHADOW);
        // Drawing the rim one pixel above the shadow leaves the shadow visible as a 1-pixel lower
        // edge under each step of the silhouette.
        drawBowlShape(graphics, bowlX, bowlY, rim);
        // Rows 1 to 5 are hollowed out with the void colour; row 0 stays as the solid rim top and
        // row 6 as the foot.
        for (int row = 1; row < BOWL_H - 1; row++) {
            int inset = innerInset(row);
            graphics.fill(bowlX + inset, bowlY + row, bowlX + BOWL_W - inset, bowlY + row + 1, COLOR_VOID);
        }

        // Strain fill, climbing from the deepest row up. Tinted while a power is worn; the surface pulses when strain runs low.
        float ratio = Mth.clamp(VesselClientState.displayedStrain() / Math.max(1.0F, VesselClientState.maxStrain()), 0.0F, 1.0F);
        // The low-strain warning applies only while a power is worn; the pulse is on for 5 game
        // ticks and then off for 5.
        boolean danger = wearing && ratio <= 0.25F;
        boolean pulse = danger && client.level != null && (client.level.getGameTime() / 5L) % 2L == 0L;
        // There are five fillable rows. A ratio of 0.5 rounds 2.5 up to 3, giving firstFillRow 3,
        // so rows 3 to 5 fill from the bottom. A ratio of 0 gives firstFillRow 6, and the loop
        // draws nothing.
        int fillRows = Math.round((BOWL_H - 2) * ratio);
        int firstFillRow = (BOWL_H - 1) - fillRows;
        for (int row = Math.max(1, firstFillRow); row < BOWL_H - 1; row++) {
            int inset = innerInset(row);
            // While wearing, the colour shifts from the wear tint at empty toward the normal fill
            // at full.
            int fill = wearing ? blend(COLOR_FILL_WEAR, COLOR_FILL, ratio) : COLOR_FILL;
            graphics.fill(bowlX + inset, bowlY + row, bowlX + BOWL_W - inset, bowlY + row + 1, fill);
        }
        // Repaints the topmost filled row as the surface line, in red while pulsing; at full
        // strain this is row 1, just under the rim.
        if (fillRows > 0) {
            int surface = Math.max(1, firstFillRow);
            int inset = innerInset(surface);
            graphics.fill(bowlX + inset, bowlY + surface, bowlX + BOWL_W - inset, bowlY + surface + 1,
                    pulse ? 0xFFFF718D : COLOR_SHINE);
        }

        // Cracks appear as the crack count rises toward capacity.
        drawCracks(graphics, bowlX, bowlY, VesselClientState.displayedCracks(), VesselClientState.crackCapacity());
    }

    /** The bowl silhouette, anchored at its top-left corner. */
    private static void drawBowlShape(GuiGraphicsExtractor graphics, int x, int y, int color) {
        graphics.fill(x, y, x + BOWL_W, y + 1, color);
        graphics.fill(x + 1, y + 1, x + BOWL_W - 1, y + 3, color);
        graphics.fill(x + 2, y + 3, x + BOWL_W - 2, y + 4, color);
        graphics.fill(x + 3, y + 4, x + BOWL_W - 3, y + 5, color);
        graphics.fill(x + 5, y + 5, x + BOWL_W - 5, y + 6, color);
        graphics.fill(x + 7, y + 6, x + BOWL_W - 7, y + 7, color);
    }

    /**
     * Each row's interior inset is one more than the rim's own inset on that row, so a 1-pixel rim
     * wall remains on both sides; rows past 4 fall through to 6.
     */
    private static int innerInset(int row) {
        return switch (row) {
            case 1, 2 -> 2;
            case 3 -> 3;
            case 4 -> 4;
            default -> 6;
        };
    }

    private static void drawCracks(GuiGraphicsExtractor graphics, int x, int y, float cracks, int capacity) {
        // Uses the eased crack count, and ceil makes any value above zero show the first mark.
        // With capacity 5, one crack gives progress 0.2 and ceil(0.6) = 1 mark. Two or three
        // cracks give 2 marks, and four or five give all 3.
        float progress = Mth.clamp(cracks / Math.max(1.0F, capacity), 0.0F, 1.0F);
        int shown = Math.min(3, Mth.ceil(progress * 3.0F));
        if (shown >= 1) {
            graphics.fill(x + 5, y + 1, x + 6, y + 3, COLOR_CRACK);
            graphics.fill(x + 6, y + 2, x + 7, y + 3, COLOR_CRACK);
        }
        if (shown >= 2) {
            graphics.fill(x + 12, y + 2, x + 13, y + 5, COLOR_CRACK);
            graphics.fill(x + 11, y + 4, x + 12, y + 5, COLOR_CRACK);
        }
        // The third mark is drawn in pink and starts on row 0, breaking through the rim.
        if (shown >= 3) {
            graphics.fill(x + 8, y, x + 9, y + 2, 0xFFFF7892);
            graphics.fill(x + 9, y + 1, x + 10, y + 3, 0xFFFF7892);
        }
    }

    /** Shattered shards of the bowl, with a recovery bar filling beneath them. */
    private static void drawRecovering(GuiGraphicsExtractor graphics, Minecraft client, int x, int y) {
        // Broken shards.
        graphics.fill(x, y, x + 7, y + 1, COLOR_RIM_BROKEN);
        graphics.fill(x + 11, y, x + BOWL_W, y + 1, COLOR_RIM_BROKEN);
        graphics.fill(x + 2, y + 2, x + 7, y + 3, COLOR_RIM_BROKEN);
        graphics.fill(x + 11, y + 2, x + BOWL_W - 2, y + 3, COLOR_RIM_BROKEN);
        graphics.fill(x + 5, y + 4, x + 8, y + 5, COLOR_RIM_BROKEN);
        graphics.fill(x + 10, y + 4, x + 13, y + 5, COLOR_RIM_BROKEN);

        // Recovery progress bar below the shards, with a blinking leading edge.
        int total = Math.max(1, VesselClientState.recoveryTotal());
        // Progress is the share of recovery already elapsed: with 100 ticks total and 25 left,
        // done is 0.75, and 13.5 rounds to 14 of the 18 pixels.
        float done = Mth.clamp(1.0F - (float) VesselClientState.recoveryTicks() / total, 0.0F, 1.0F);
        int filled = Math.round(BOWL_W * done);
        // The bar sits on row BOWL_H below the shards; the empty track is drawn first and the
        // filled part over it.
        graphics.fill(x, y + BOWL_H, x + BOWL_W, y + BOWL_H + 1, COLOR_VOID);
        if (filled > 0) {
            graphics.fill(x, y + BOWL_H, x + filled, y + BOWL_H + 1, COLOR_RECOVERY);
            // The rightmost filled pixel blinks, lit for 10 game ticks and dark for the next 10.
            if (client.level != null && (client.level.getGameTime() / 10L) % 2L == 0L) {
                graphics.fill(x + filled - 1, y + BOWL_H, x + filled, y + BOWL_H + 1, 0xFFB9D9FF);
            }
        }
    }

    /** Up to six trace dots, centred along the given row of the widget. */
    private static void drawTraceDots(GuiGraphicsExtractor graphics, int widgetX, int y, int traces) {
        // Centres the dots with 1-pixel gaps: 3 traces span 5 pixels and start (30 - 5) / 2 = 12
        // pixels in, while zero traces draw nothing.
        int shown = Math.min(6, traces);
        int start = widgetX + (WIDTH - (shown * 2 - 1)) / 2;
        for (int i = 0; i < shown; i++) {
            graphics.fill(start + i * 2, y, start + i * 2 + 1, y + 1, 0xBFD9A7EE);
        }
    }

    /** A small cross-shaped seal, shown in its ready colour once the cooldown is over. */
    private static void drawSeal(GuiGraphicsExtractor graphics, int x, int y, int cooldown, int readyColor) {
        // Any positive cooldown shows the dim colour. The cross covers x-1..x+1 and y-1..y+1
        // around the given centre.
        int color = cooldown <= 0 ? readyColor : 0xB83A303F;
        graphics.fill(x, y - 1, x + 1, y, color);
        graphics.fill(x - 1, y, x + 2, y + 1, color);
        graphics.fill(x, y + 1, x + 1, y + 2, color);
    }

    /**
     * Blends each channel linearly, alpha included, and the cast truncates. At t = 0.5, the wear
     * fill's red 0xC0 and the normal fill's red 0x7C meet at 0x9E.
     */
    private static int blend(int from, int to, float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        int a = (int) Mth.lerp(t, from >>> 24 & 0xFF, to >>> 24 & 0xFF);
        int r = (int) Mth.lerp(t, from >>> 16 & 0xFF, to >>> 16 & 0xFF);
        int g = (int) Mth.lerp(t, from >>> 8 & 0xFF, to >>> 8 & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return a << 24 | r << 16 | g << 8 | b;
    }
}
