/*
 * Draws the Homelander durability bar with a small crest icon, attached after the vanilla food bar
 * element and positioned just above the food row. render bails out on the power HUD guard, a
 * missing level or player, a missing effect or unsynced durability. It then computes a position
 * and reads ratio, broken and recharge state from HomelanderClientState. There are three modes.
 * Broken shows a pulsing red border and a crack. A recharge delay shows a lock icon. Active
 * recharging shows a moving gleam.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class HomelanderHudRenderer {
    private static final Identifier HUD_ID =
            Identifier.fromNamespaceAndPath("compoundvmod", "homelander_durability_bar");

    private static final int BAR_WIDTH = 72;
    private static final int BAR_HEIGHT = 5;
    private static final int CREST_WIDTH = 7;
    /**
     * Layout constants used to estimate the food row: 10 pixels right of centre, 39 pixels above
     * the bottom, rows 10 pixels apart.
     */
    private static final int FOOD_ROW_LEFT = 10;
    private static final int HUD_BOTTOM_OFFSET = 39;
    private static final int HUD_ROW_STEP = 10;
    private static final int GAP_ABOVE_FOOD = 3;

    private static final int OUTLINE = 0xFF070A12;
    private static final int GOLD_BORDER = 0xFF7A5A18;
    private static final int NAVY_BACKGROUND = 0xC00A1221;
    private static final int NAVY_FILL = 0xFF17477E;
    private static final int BLUE_GLOW = 0xFF3B86C5;
    private static final int GOLD = 0xFFE4B84A;
    private static final int GOLD_GLOW = 0xFFFFE49A;
    private static final int BROKEN_DARK = 0xFF4A0C16;
    private static final int BROKEN_RED = 0xFFD5353D;

    private HomelanderHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, HomelanderHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft client = Minecraft.getInstance();
        Player player = client.player;

        if (PowerHudGuards.shouldSkipPowerHud(client)) {
            return;
        }
        if (client.level == null || player == null) return;
        if (!player.hasEffect(ModEffects.HOMELANDER)) return;
        if (!HomelanderClientState.durabilitySynced()) return;
            int[] position = computePosition(
                    client.getWindow().getGuiScaledWidth(),
                    client.getWindow().getGuiScaledHeight(),
                    player
            );
            int crestX = position[0];
            int barY = position[1];
            // The bar starts 2 pixels right of the 7-pixel crest.
            int barX = crestX + CREST_WIDTH + 2;
            long gameTime = client.level.getGameTime();
            // The phase runs 0..5.97 radians over 20 ticks, so the wave goes through roughly one
            // 0..1 cycle every 20 game ticks.
            float wave = 0.5F + 0.5F * Mth.sin(gameTime % 20L * 0.314F);

            boolean broken = HomelanderClientState.durabilityBroken();
            // Counts as recharging only when not broken, the delay has expired and the reserve is
            // below the full 1000.
            boolean recharging = !broken
                    && HomelanderClientState.rechargeDelayTicks() == 0
                    && HomelanderClientState.reserveMilli() < 1_000;
            int border = broken ? blend(BROKEN_DARK, BROKEN_RED, 0.48F + wave * 0.42F) : GOLD_BORDER;
            int fill = broken ? BROKEN_RED : NAVY_FILL;
            int highlight = broken ? blend(BROKEN_RED, 0xFFFF8A77, 0.25F + wave * 0.30F) : BLUE_GLOW;

            drawCrest(graphics, crestX, barY - 1, broken, wave);
            // Three layers: a 1-pixel dark outline, the border colour, then an inner background
            // inset by 1.
            graphics.fill(
                    barX - 1,
                    barY - 1,
                    barX + BAR_WIDTH + 1,
                    barY + BAR_HEIGHT + 1,
                    OUTLINE
            );
            graphics.fill(
                    barX,
                    barY,
                    barX + BAR_WIDTH,
                    barY + BAR_HEIGHT,
                    border
            );
            graphics.fill(
                    barX + 1,
                    barY + 1,
                    barX + BAR_WIDTH - 1,
                    barY + BAR_HEIGHT - 1,
                    broken ? BROKEN_DARK : NAVY_BACKGROUND
            );

            int innerWidth = BAR_WIDTH - 2;
            // Inner width is 70 pixels, so a ratio of 0.5 fills 35.
            int fillWidth = Math.max(0, java.lang.Math.round(innerWidth * HomelanderClientState.durabilityRatio()));
            if (fillWidth > 0) {
                graphics.fill(
                        barX + 1,
                        barY + 1,
                        barX + 1 + fillWidth,
                        barY + BAR_HEIGHT - 1,
                        fill
                );
                graphics.fill(
                        barX + 1,
                        barY + 1,
                        barX + 1 + fillWidth,
                        barY + 2,
                        highlight
                );
                if (recharging) {
                    // The gleam moves one pixel per game tick across the filled part and wraps at
                    // the fill width.
                    int gleamX = barX + 1 + (int) (gameTime % Math.max(1, fillWidth));
                    graphics.fill(
                            gleamX,
                            barY + 1,
                            Math.min(gleamX + 1, barX + 1 + fillWidth),
                            barY + BAR_HEIGHT - 1,
                            GOLD_GLOW
                    );
                }
            }
            // The crack is three offset 1-pixel segments stepping down through the bar's centre;
            // the last one reaches 1 pixel below.
            if (broken) {
                int center = barX + BAR_WIDTH / 2;
                graphics.fill(center - 2, barY, center - 1, barY + 2, GOLD_GLOW);
                graphics.fill(center - 1, barY + 2, center, barY + 4, GOLD_GLOW);
                graphics.fill(center, barY + 3, center + 1, barY + BAR_HEIGHT + 1, GOLD_GLOW);
            } else if (HomelanderClientState.rechargeDelayTicks() > 0) {
                drawRechargeLock(graphics, barX + BAR_WIDTH - CREST_WIDTH, barY - 1);
            }
        
    }

    /**
     * A 7x7 pixel shield: outline first, then metal on top. Broken cuts a crack in outline colour;
     * otherwise a navy band crosses the metal.
     */
    private static void drawCrest(GuiGraphicsExtractor graphics, int x, int y, boolean broken, float wave) {
        int metal = broken ? blend(BROKEN_RED, 0xFFFF7869, wave * 0.45F) : GOLD;
        graphics.fill(x + 1, y, x + 6, y + 1, OUTLINE);
        graphics.fill(x, y + 1, x + CREST_WIDTH, y + 4, OUTLINE);
        graphics.fill(x + 1, y + 4, x + 6, y + 6, OUTLINE);
        graphics.fill(x + 2, y + 6, x + 5, y + 7, OUTLINE);

        graphics.fill(x + 1, y + 1, x + 6, y + 3, metal);
        graphics.fill(x + 2, y + 3, x + 5, y + 5, metal);
        graphics.fill(x + 3, y + 5, x + 4, y + 6, broken ? BROKEN_RED : GOLD_GLOW);
        if (broken) {
            graphics.fill(x + 3, y + 1, x + 4, y + 3, OUTLINE);
            graphics.fill(x + 2, y + 3, x + 3, y + 4, OUTLINE);
        } else {
            graphics.fill(x + 2, y + 2, x + 5, y + 3, NAVY_FILL);
        }
    }

    /**
     * A 5x7 pixel padlock: shackle rows, then body, with a gold face and a navy keyhole.
     */
    private static void drawRechargeLock(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x + 1, y, x + 4, y + 1, OUTLINE);
        graphics.fill(x, y + 1, x + 1, y + 3, OUTLINE);
        graphics.fill(x + 4, y + 1, x + 5, y + 3, OUTLINE);
        graphics.fill(x, y + 3, x + 5, y + 7, OUTLINE);
        graphics.fill(x + 1, y + 4, x + 4, y + 6, GOLD);
        graphics.fill(x + 2, y + 4, x + 3, y + 6, NAVY_BACKGROUND);
    }

    private static int[] computePosition(int screenWidth, int screenHeight, Player player) {
        // The clamp keeps the crest, gap and bar on screen. At width 427: 213 + 10 = 223, within
        // the 343 limit.
        int crestX = Mth.clamp(
                screenWidth / 2 + FOOD_ROW_LEFT,
                3,
                Math.max(3, screenWidth - BAR_WIDTH - CREST_WIDTH - 5)
        );
        int barY = computeFoodRowTop(screenHeight, player) - BAR_HEIGHT - GAP_ABOVE_FOOD;
        // When air bubbles would show (underwater or air below max), the bar moves up one more
        // row.
        if (player.isUnderWater() || player.getAirSupply() < player.getMaxAirSupply()) {
            barY -= HUD_ROW_STEP;
        }
        return new int[]{crestX, barY};
    }

    private static int computeFoodRowTop(int screenHeight, Player player) {
        // Example: at screen height 240 the top is 201, or 191 with any armor worn.
        int top = screenHeight - HUD_BOTTOM_OFFSET;
        if (hasArmor(player)) {
            top -= HUD_ROW_STEP;
        }
        if (player.getVehicle() instanceof LivingEntity mount) {
            // One row per 10 mount hearts. A mount with max health 30 has 15 hearts, which is 2
            // rows, so the bar rises 20 pixels.
            int hearts = Mth.ceil(mount.getMaxHealth() / 2.0F);
            top -= HUD_ROW_STEP * Mth.ceil(hearts / 10.0F);
        }
        return top;
    }

    private static boolean hasArmor(Player player) {
        // Any non-empty humanoid armor slot counts.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                    && !player.getItemBySlot(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static int blend(int from, int to, float t) {
        // Each ARGB channel is interpolated separately and truncated. For 0xFF4A0C16 to 0xFFD5353D
        // at t = 0.5, red goes from 74 to 213 and lands at 143.
        t = Mth.clamp(t, 0.0F, 1.0F);
        int a = (int) Mth.lerp(t, from >> 24 & 0xFF, to >> 24 & 0xFF);
        int r = (int) Mth.lerp(t, from >> 16 & 0xFF, to >> 16 & 0xFF);
        int g = (int) Mth.lerp(t, from >> 8 & 0xFF, to >> 8 & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return a << 24 | r << 16 | g << 8 | b;
    }
}
