/*
 * Draws the Starlight HUD after the vanilla food bar: a sun icon, a framed bar filled in
 * proportion to a light value out of 100, three cost ticks and four cooldown lamps, plus
 * full-screen glow and flash tints underneath. render keeps no state of its own; it reads every
 * value from StarlightClientState on each call and animates from the level's game time modulo 20.
 * computePosition places the bar above the food row and lifts it a row for worn armor, for each
 * row of mount hearts, and while air is below maximum. Colors are packed ARGB ints mixed by blend
 * and withAlpha.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Starlight HUD: a small sun icon before the light reserve bar, followed by ability lamps. */
public final class StarlightHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "starlight_reserve_bar");
    private static final int BAR_WIDTH = 64, BAR_HEIGHT = 5;
    private static final int ICON_SIZE = 5;
    private static final int LAMP_SIZE = 4;
    private static final int LAMP_GAP = 2;
    private static final int FOOD_ROW_LEFT = 10;
    private static final int FOOD_ROW_WIDTH = 81;
    private static final int HUD_BOTTOM_OFFSET = 39;
    private static final int HUD_ROW_STEP = 10;
    private static final int GAP_ABOVE_FOOD = 5;
    private static final int SHARED_HUD_CLUSTER_WIDTH = FOOD_ROW_WIDTH + LAMP_SIZE + LAMP_GAP;
    private static final int BORDER_OUTER = 0xFF241A02;
    private static final int BORDER_INNER = 0xFF80670B;
    private static final int BG_COLOR = 0xB0131002;
    private static final int FILL_BASE = 0xFFFFD02A;
    private static final int FILL_GLOW = 0xFFFFFF9A;
    private static final int FILL_DARK = 0xFFC88B05;
    private static final int TICK_IDLE = 0x55FFFFFF;
    private static final int TICK_READY = 0xCCFFF4B3;
    private static final int LAMP_IDLE = 0xFF2C2410;
    private StarlightHudRenderer() {}
    /**
     * Hooks render into the HUD layer order directly after the food bar element, so the bar draws
     * on top of that layer.
     */
    public static void register() { HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, StarlightHudRenderer::render); }
    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        // Any of these three checks ends the frame with nothing drawn, not even the screen glow.
        if (!StarlightClientState.shouldRender()) return;
        Minecraft client = Minecraft.getInstance();
        if (PowerHudGuards.shouldSkipPowerHud(client)) return;
        Player player = client.player;
        if (player == null) return;
        int screenW = client.getWindow().getGuiScaledWidth();
        int screenH = client.getWindow().getGuiScaledHeight();
        // The glow covers the whole screen, so it is drawn first and the bar, icon and lamps land
        // on top of it.
        drawScreenGlow(graphics, screenW, screenH);
        int[] pos = computePosition(screenW, screenH, player);
        // The bar starts 2 px after the 5 px icon: an iconX of 200 gives a barX of 207.
        int iconX = pos[0], barY = pos[1], barX = iconX + ICON_SIZE + 2;
        int light = StarlightClientState.light();
        // Light is read as a percentage: 50 gives 0.5, and values above 100 or below 0 clamp to a
        // full or empty bar.
        float ratio = Mth.clamp(light / 100.0F, 0, 1);
        int pulse = (int) (client.level != null ? client.level.getGameTime() % 20L : 0L);
        // 0.314 times 20 is close to 2π, so wave runs one sine cycle in the range 0 to 1 every 20
        // ticks; with no level, pulse is 0 and wave holds at 0.5.
        float wave = 0.5F + 0.5F * Mth.sin(pulse * 0.314F);
        // Overcharge ramps over 60 ticks: 30 remaining ticks give 0.5, and 60 or more give 1.
        float overcharge = Mth.clamp(StarlightClientState.overchargeTicks() / 60.0F, 0, 1);
        // While charging, the fill swings between 76% and 94% of the way from the dark to the base
        // color.
        int fill = StarlightClientState.charging() ? blend(FILL_DARK, FILL_BASE, 0.76F + wave * 0.18F) : FILL_BASE;
        // Overcharge takes priority over charging and pushes the highlight toward white; otherwise
        // charging pulses it, and idle uses a fixed 35% mix.
        int glow = overcharge > 0 ? blend(FILL_GLOW, 0xFFFFFFFF, overcharge) : StarlightClientState.charging() ? blend(FILL_BASE, FILL_GLOW, 0.45F + wave * 0.40F) : blend(FILL_DARK, FILL_GLOW, 0.35F);
        // The icon is 7 px tall, so starting 1 px above barY makes it span barY-1 to barY+6, the
        // same rows as the outer border.
        drawSunIcon(graphics, iconX, barY - 1, fill, glow, overcharge);
        // Three nested fills: a 1 px dark frame outside the bar, the bar area in the inner border
        // color, and the background inset by 1 px, which leaves a 1 px inner ring.
        graphics.fill(barX - 1, barY - 1, barX + BAR_WIDTH + 1, barY + BAR_HEIGHT + 1, BORDER_OUTER);
        graphics.fill(barX, barY, barX + BAR_WIDTH, barY + BAR_HEIGHT, BORDER_INNER);
        graphics.fill(barX + 1, barY + 1, barX + BAR_WIDTH - 1, barY + BAR_HEIGHT - 1, BG_COLOR);
        int innerW = BAR_WIDTH - 2;
        // The fill covers the 62 px inside the ring: a ratio of 0.5 gives 31 px.
        int fillW = Math.max(0, Math.round(innerW * ratio));
        if (fillW > 0) {
            graphics.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + BAR_HEIGHT - 1, fill);
            // The top pixel row of the fill is repainted in the glow color as a highlight.
            graphics.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + 2, glow);
        }
        // During overcharge, a flash with alpha between 65 and 120 covers the top inner border
        // row, plus a 4 px mark just above the bar's right end.
        if (overcharge > 0) { int flash = withAlpha(0xFFFFFFCC, (int) (65 + wave * 55)); graphics.fill(barX + 1, barY, barX + BAR_WIDTH - 1, barY + 1, flash); graphics.fill(barX + BAR_WIDTH - 3, barY - 2, barX + BAR_WIDTH + 1, barY - 1, flash); }
        // Tick costs 18, 35 and 55 match the costs the first three lamps check; on the 62 px inner
        // width they land 11, 21 and 34 px in.
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 18, light);
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 35, light);
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 55, light);

        int lampY = barY + 0;
        // The lamps start 3 px past the bar's right edge, 2 px beyond the outer frame.
        int lampX = barX + BAR_WIDTH + 3;
        // Arguments are cooldown, light cost and full cooldown length; the lamps step 6 px apart
        // (LAMP_SIZE plus LAMP_GAP, written out as 12 and 18 for the last two).
        drawLamp(graphics, lampX, lampY, StarlightClientState.blastCooldownTicks(), 18, light, 40, wave);
        drawLamp(graphics, lampX + LAMP_SIZE + LAMP_GAP, lampY, StarlightClientState.flashCooldownTicks(), 35, light, 180, wave);
        drawLamp(graphics, lampX + 12, lampY, StarlightClientState.overloadCooldownTicks(), 55, light, 280, wave);
        drawLamp(graphics, lampX + 18, lampY, StarlightClientState.illuminateCooldownTicks(), 20, light, 240, wave);
    }
    private static void drawScreenGlow(GuiGraphicsExtractor graphics, int screenW, int screenH) {
        float intensity = StarlightClientState.glowIntensity();
        float blind = StarlightClientState.blindFlashIntensity();
        // Leaving early here also skips the overcharge edge frame below, so overcharge alone draws
        // no frame while both intensities stay at or below 0.02.
        if (intensity <= 0.02F && blind <= 0.02F) return;
        if (blind > 0.02F) {
            // At full blind intensity, the wash reaches alpha 210, the center rays 130 and the
            // side rays 65.
            int blindAlpha = (int) (Mth.clamp(blind, 0, 1) * 210);
            graphics.fill(0, 0, screenW, screenH, withAlpha(0xFFFFFFD8, blindAlpha));
            int rayAlpha = (int) (Mth.clamp(blind, 0, 1) * 130);
            int ray = withAlpha(0xFFFFF06A, rayAlpha);
            int cx = screenW / 2, cy = screenH / 2;
            // The 6 px rays make a cross through the screen center, and each gets a parallel pair
            // 29 to 35 px out (vertical) or 18 to 24 px out (horizontal) at half strength.
            graphics.fill(cx - 3, 0, cx + 3, screenH, ray);
            graphics.fill(0, cy - 3, screenW, cy + 3, ray);
            graphics.fill(cx - 35, 0, cx - 29, screenH, withAlpha(0xFFFFF8A8, rayAlpha / 2));
            graphics.fill(cx + 29, 0, cx + 35, screenH, withAlpha(0xFFFFF8A8, rayAlpha / 2));
            graphics.fill(0, cy - 24, screenW, cy - 18, withAlpha(0xFFFFF8A8, rayAlpha / 2));
            graphics.fill(0, cy + 18, screenW, cy + 24, withAlpha(0xFFFFF8A8, rayAlpha / 2));
        }
        // The warm tint tops out at alpha 38 and is skipped when it rounds down to 0, such as when
        // only the blind flash is active.
        int alpha = (int) (Mth.clamp(intensity, 0, 1) * 38);
        if (alpha > 0) graphics.fill(0, 0, screenW, screenH, withAlpha(0xFFFFD85A, alpha));
        if (StarlightClientState.overchargeTicks() > 0) {
            // A 5 px frame on all four edges fades in over 60 overcharge ticks, up to alpha 44.
            int edgeAlpha = (int) (Mth.clamp(StarlightClientState.overchargeTicks() / 60.0F, 0, 1) * 44);
            int edge = withAlpha(0xFFFFFF9A, edgeAlpha);
            graphics.fill(0, 0, screenW, 5, edge);
            graphics.fill(0, screenH - 5, screenW, screenH, edge);
            graphics.fill(0, 0, 5, screenH, edge);
            graphics.fill(screenW - 5, 0, screenW, screenH, edge);
        }
    }

    /**
     * Builds a rounded 5 by 7 dark outline from three overlapping rectangles, then a glow column,
     * a fill row and a bright center pixel inside it.
     */
    private static void drawSunIcon(GuiGraphicsExtractor graphics, int x, int y, int fill, int glow, float overcharge) {
        int outline = 0xFF221A02;
        graphics.fill(x + 2, y, x + 3, y + 7, outline);
        graphics.fill(x, y + 2, x + 5, y + 5, outline);
        graphics.fill(x + 1, y + 1, x + 4, y + 6, outline);
        graphics.fill(x + 2, y + 2, x + 3, y + 5, glow);
        graphics.fill(x + 1, y + 3, x + 4, y + 4, fill);
        graphics.fill(x + 2, y + 3, x + 3, y + 4, FILL_GLOW);
        // In overcharge, four white half-alpha pixels sit one pixel clear of the outline's top,
        // bottom, left and right.
        if (overcharge > 0) { int hot = withAlpha(0xFFFFFFFF, 120); graphics.fill(x + 2, y - 2, x + 3, y - 1, hot); graphics.fill(x + 2, y + 8, x + 3, y + 9, hot); graphics.fill(x - 2, y + 3, x - 1, y + 4, hot); graphics.fill(x + 6, y + 3, x + 7, y + 4, hot); }
    }

    /**
     * Draws a 4 by 5 rounded spark whose 2 by 3 interior has a glow top row over two fill rows.
     */
    private static void drawTinySpark(GuiGraphicsExtractor graphics, int x, int y, int fill, int glow) {
        int outline = 0xFF221A02;
        graphics.fill(x + 1, y, x + 3, y + 1, outline);
        graphics.fill(x, y + 1, x + 4, y + 4, outline);
        graphics.fill(x + 1, y + 4, x + 3, y + 5, outline);
        graphics.fill(x + 1, y + 1, x + 3, y + 2, glow);
        graphics.fill(x + 1, y + 2, x + 3, y + 4, fill);
    }

    private static void drawCostTick(GuiGraphicsExtractor graphics, int x, int y, int width, int cost, int light) {
        // Integer math truncates the offset: width 62 at cost 55 gives 34.
        int tx = x + (width * cost / 100);
        // The 1 px line starts one row above y, so with y at barY+1 it spans all 5 bar rows
        // including the inner ring; it turns bright once light reaches the cost.
        graphics.fill(tx, y - 1, tx + 1, y + BAR_HEIGHT - 1, light >= cost ? TICK_READY : TICK_IDLE);
    }

    private static void drawLamp(GuiGraphicsExtractor graphics, int x, int y, int cooldown, int cost, int light, int cooldownMax, float wave) {
        int color;
        int glow;
        // A running cooldown wins over affordability. Progress counts up as the cooldown runs
        // down: 90 of 180 ticks gives 0.5, halfway from the idle to the base color. A cooldownMax
        // of 0 or less skips this case.
        if (cooldown > 0 && cooldownMax > 0) {
            float progress = 1.0F - Mth.clamp(cooldown / (float) cooldownMax, 0, 1);
            color = blend(LAMP_IDLE, FILL_BASE, progress);
            glow = blend(FILL_DARK, FILL_GLOW, progress);
        } else if (light >= cost) {
            // Ready lamps pulse between 30% and 65% toward the glow color.
            color = blend(FILL_BASE, FILL_GLOW, 0.30F + wave * 0.35F);
            glow = FILL_GLOW;
        } else {
            color = LAMP_IDLE;
            glow = 0xFF6A5310;
        }
        drawTinySpark(graphics, x, y, color, glow);
    }
    private static int[] computePosition(int screenW, int screenH, Player player) {
        // Example at 320 by 240 with no armor, mount or missing air: foodLeft is 170, the food row
        // top is 201 and barY is 191, so the bar's bottom sits 5 px above the food row.
        int foodLeft = screenW / 2 + FOOD_ROW_LEFT;
        int foodTop = computeFoodRowTop(screenH, player);
        int barY = foodTop - GAP_ABOVE_FOOD - BAR_HEIGHT;
        if (shouldLiftAboveAirBubbles(player)) barY -= HUD_ROW_STEP;
        // iconX is the food row's left minus 3, kept at least 3 px from the left edge and far
        // enough left that the full 96 px cluster plus 3 px fits on screen; at width 320 the upper
        // bound is 221.
        int iconX = Mth.clamp(foodLeft - 3, 3, Math.max(3, screenW - hudClusterWidth() - 3));
        return new int[]{iconX, barY};
    }
    private static int computeFoodRowTop(int screenH, Player player) {
        int top = screenH - HUD_BOTTOM_OFFSET;
        if (hasArmor(player)) top -= HUD_ROW_STEP;
        // Only living mounts count. Each 10 mount hearts add a row: a max health of 30 gives 15
        // hearts, 2 rows and a 20 px lift.
        if (player.getVehicle() instanceof LivingEntity mount) { int hearts = Mth.ceil(mount.getMaxHealth() / 2.0F); int rows = Mth.ceil(hearts / 10.0F); top -= HUD_ROW_STEP * rows; }
        return top;
    }
    /**
     * 96 is the icon (5) plus gap (2), bar (64), lamp offset (3) and the lamp run from the first
     * lamp's left to the fourth lamp's right edge (22).
     */
    private static int hudClusterWidth() { return 96; }
    /**
     * True as soon as any humanoid armor slot holds a non-empty item.
     */
    private static boolean hasArmor(Player player) { for (EquipmentSlot slot : EquipmentSlot.values()) if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && !player.getItemBySlot(slot).isEmpty()) return true; return false; }
    private static boolean shouldLiftAboveAirBubbles(Player player) { return player.getAirSupply() < player.getMaxAirSupply(); }
    /**
     * Interpolates each ARGB channel, alpha included, and truncates the result: blend(0xFF000000,
     * 0xFFFFFFFF, 0.5F) gives 0xFF7F7F7F; t is clamped to 0..1 first.
     */
    private static int blend(int from, int to, float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        int a1 = (from >> 24) & 0xFF, r1 = (from >> 16) & 0xFF, g1 = (from >> 8) & 0xFF, b1 = from & 0xFF;
        int a2 = (to >> 24) & 0xFF, r2 = (to >> 16) & 0xFF, g2 = (to >> 8) & 0xFF, b2 = to & 0xFF;
        int a = (int) (a1 + (a2 - a1) * t), r = (int) (r1 + (r2 - r1) * t), g = (int) (g1 + (g2 - g1) * t), b = (int) (b1 + (b2 - b1) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    /**
     * Keeps the RGB bits and replaces the top byte with the alpha clamped to 0..255.
     */
    private static int withAlpha(int color, int alpha) { return (Mth.clamp(alpha, 0, 255) << 24) | (color & 0x00FFFFFF); }
}
