/*
 * Draws the blood reserve bar after the vanilla food bar: a drop icon, a framed fill bar with four
 * cost marks, and two small cooldown drops. Each frame, render reads BloodClientState and places
 * the group above the food row with computePosition. That row moves up for armor, mount heart rows
 * and air bubbles. While the power is active, the colours pulse on a 20-tick cycle taken from the
 * game time. All colour mixing goes through blend, which interpolates each ARGB channel on its
 * own.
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

public final class BloodHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "blood_reserve_bar");

    private static final int BAR_WIDTH = 64;
    private static final int BAR_HEIGHT = 5;
    private static final int ICON_SIZE = 5;
    private static final int LAMP_SIZE = 4;
    private static final int LAMP_GAP = 2;

    // Vanilla HUD geometry: food row anchor and row height
    private static final int FOOD_ROW_LEFT = 10;
    private static final int FOOD_ROW_WIDTH = 81; // 9 icons × 9px
    private static final int HUD_BOTTOM_OFFSET = 39;
    private static final int HUD_ROW_STEP = 10;
    private static final int GAP_ABOVE_FOOD = 3;

    // Blood reserve palette (border → fill → highlight)
    private static final int BORDER_OUTER = 0xFF1A0205;
    private static final int BORDER_INNER = 0xFF65101A;
    private static final int BG_COLOR = 0xB00B0204;
    private static final int FILL_BASE = 0xFFD3122B;
    private static final int FILL_GLOW = 0xFFFF5362;
    private static final int FILL_DARK = 0xFF8B0717;
    private static final int TICK_IDLE = 0x55ffffff;
    private static final int TICK_READY = 0xCCFFB3BB;
    private static final int LAMP_IDLE = 0xFF271014;

    private BloodHudRenderer() {}

    public static void register() {
        // The element is attached after FOOD_BAR, so it draws after the vanilla food bar in each
        // HUD pass.
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, BloodHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        if (!BloodClientState.shouldRender()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (PowerHudGuards.shouldSkipPowerHud(client)) {
            return;
        }
        Player player = client.player;
        if (player == null) {
            return;
        }

        // pos is {iconX, barY}. The bar begins ICON_SIZE + LAMP_GAP = 7 px right of the icon.
        int[] pos = computePosition(client.getWindow().getGuiScaledWidth(),
                client.getWindow().getGuiScaledHeight(), player);
        int iconX = pos[0];
        int barY = pos[1];
        int barX = iconX + ICON_SIZE + LAMP_GAP;

        int blood = BloodClientState.blood();
        float ratio = Mth.clamp(blood / 100.0F, 0.0F, 1.0F);
        // pulse runs 0..19, and 0.314 × 20 ≈ 2π, so wave (0..1) completes about one sine cycle
        // every 20 ticks. With no level, pulse is 0 and wave is 0.5.
        int pulse = (int) (client.level != null ? client.level.getGameTime() % 20L : 0L);
        float wave = 0.5F + 0.5F * Mth.sin(pulse * 0.314F);

        // While active, fill sits 0.72..0.90 of the way from dark to base and glow 0.35..0.70 from
        // base to glow. While inactive, both use fixed colours.
        int fill = BloodClientState.active() ? blend(FILL_DARK, FILL_BASE, 0.72F + wave * 0.18F) : FILL_DARK;
        int glow = BloodClientState.active() ? blend(FILL_BASE, FILL_GLOW, 0.35F + wave * 0.35F) : FILL_BASE;

        drawDropIcon(graphics, iconX, barY - 1, fill, glow);

        // Frame + body
        graphics.fill(barX - 1, barY - 1, barX + BAR_WIDTH + 1, barY + BAR_HEIGHT + 1, BORDER_OUTER);
        graphics.fill(barX, barY, barX + BAR_WIDTH, barY + BAR_HEIGHT, BORDER_INNER);
        graphics.fill(barX + 1, barY + 1, barX + BAR_WIDTH - 1, barY + BAR_HEIGHT - 1, BG_COLOR);

        // The inner width is 62. Example: blood 50 gives ratio 0.5, so fillW is 31, with a 1 px
        // glow stripe along its top.
        int innerW = BAR_WIDTH - 2;
        int fillW = Math.max(0, Math.round(innerW * ratio));
        if (fillW > 0) {
            graphics.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + BAR_HEIGHT - 1, fill);
            graphics.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + 2, glow);
        }

        // Ability-cost ticks on the reserve
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 25, blood);
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 45, blood);
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 60, blood);
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 80, blood);

        // Cooldown indicators — tiny blood drops on the row, right of the bar frame
        int lampY = barY + 0;
        int lampX = barX + BAR_WIDTH + 3;
        // The web lamp checks cost 45 against a 500-tick cooldown scale, and the head-pop lamp
        // checks cost 80 against 900.
        drawLamp(graphics, lampX, lampY, BloodClientState.webCooldownTicks(), 45, blood, 500, wave);
        drawLamp(graphics, lampX + LAMP_SIZE + 2, lampY, BloodClientState.headPopCooldownTicks(), 80, blood, 900, wave);
    }

    /** Blood drop icon left of the bar. */
    private static void drawDropIcon(GuiGraphicsExtractor graphics, int x, int y, int fill, int glow) {
        final int outline = 0xFF160205;
        graphics.fill(x + 2, y, x + 3, y + 1, outline);
        graphics.fill(x + 1, y + 1, x + 4, y + 2, outline);
        graphics.fill(x, y + 2, x + 5, y + 5, outline);
        graphics.fill(x + 1, y + 5, x + 4, y + 6, outline);
        graphics.fill(x + 2, y + 6, x + 3, y + 7, outline);

        graphics.fill(x + 2, y + 1, x + 3, y + 2, glow);
        graphics.fill(x + 1, y + 2, x + 4, y + 3, fill);
        graphics.fill(x + 1, y + 3, x + 4, y + 5, fill);
        graphics.fill(x + 2, y + 5, x + 3, y + 6, fill);
        graphics.fill(x + 1, y + 2, x + 2, y + 3, 0xFFFFA4AA);
    }

    /** Tiny blood drop used for the cooldown indicators. */
    private static void drawTinyDrop(GuiGraphicsExtractor graphics, int x, int y, int fill, int glow) {
        final int outline = 0xFF160205;
        graphics.fill(x + 1, y, x + 3, y + 1, outline);
        graphics.fill(x, y + 1, x + 4, y + 4, outline);
        graphics.fill(x + 1, y + 4, x + 3, y + 5, outline);
        graphics.fill(x + 1, y + 1, x + 3, y + 2, glow);
        graphics.fill(x + 1, y + 2, x + 3, y + 4, fill);
    }

    private static void drawCostTick(GuiGraphicsExtractor graphics, int x, int y, int width, int cost, int blood) {
        // Integer division truncates. Example: cost 45 on width 62 gives 2790 / 100 = 27.
        int tx = x + (width * cost) / 100;
        graphics.fill(tx, y - 1, tx + 1, y + BAR_HEIGHT - 1,
                blood >= cost ? TICK_READY : TICK_IDLE);
    }

    private static void drawLamp(GuiGraphicsExtractor graphics, int x, int y,
                                 int cooldown, int cost, int blood, int cooldownMax, float wave) {
        int color;
        int glow;
        // An active cooldown takes precedence over readiness. Example: 250 of 500 left gives
        // progress 0.5, halfway from LAMP_IDLE to FILL_BASE. A cooldown above its max clamps to
        // progress 0.
        if (cooldown > 0 && cooldownMax > 0) {
            float progress = 1.0F - Mth.clamp((float) cooldown / cooldownMax, 0.0F, 1.0F);
            color = blend(LAMP_IDLE, FILL_BASE, progress);
            glow = blend(FILL_DARK, FILL_GLOW, progress);
        } else if (blood >= cost) {
            color = blend(FILL_BASE, FILL_GLOW, 0.3F + wave * 0.35F);
            glow = FILL_GLOW;
        } else {
            color = LAMP_IDLE;
            glow = 0xFF5C1720;
        }
        drawTinyDrop(graphics, x, y, color, glow);
    }

    private static int[] computePosition(int screenW, int screenH, Player player) {
        final int foodLeft = screenW / 2 + FOOD_ROW_LEFT;
        final int foodTop = computeFoodRowTop(screenH, player);
        // The bar's bottom edge sits GAP_ABOVE_FOOD pixels above the food row top, so barY =
        // foodTop − 5 − 3.
        int barY = foodTop - BAR_HEIGHT - GAP_ABOVE_FOOD;
        // The bar lifts one full row whenever the player is underwater or air is below the
        // maximum.
        if (shouldLiftAboveAirBubbles(player)) {
            barY -= HUD_ROW_STEP;
        }

        // The group is centred over the 81 px food row using an 85 px width: (81 − 85) / 2 = −2,
        // so the icon starts 2 px left of the row.
        int iconX = foodLeft + (FOOD_ROW_WIDTH - hudClusterWidth()) / 2;
        return new int[]{iconX, barY};
    }

    /** Food row top: 39 above the screen bottom, raised for armor and for mount heart rows. */
    private static int computeFoodRowTop(int screenH, Player player) {
        int top = screenH - HUD_BOTTOM_OFFSET;
        if (hasArmor(player)) {
            top -= HUD_ROW_STEP;
        }
        // Example: a mount with max health 30 has 15 hearts, which is 2 rows, so the top rises 20
        // px.
        if (player.getVehicle() instanceof LivingEntity mount) {
            int hearts = Mth.ceil(mount.getMaxHealth() / 2.0F);
            int rows = Mth.ceil(hearts / 10.0F);
            top -= HUD_ROW_STEP * rows;
        }
        return top;
    }

    private static int hudClusterWidth() {
        return 85;
    }

    private static boolean hasArmor(Player player) {
        // Any non-empty HUMANOID_ARMOR slot counts as wearing armor.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && !player.getItemBySlot(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean shouldLiftAboveAirBubbles(Player player) {
        return player.isUnderWater() || player.getAirSupply() < player.getMaxAirSupply();
    }

    /**
     * t is clamped to 0..1 and each channel is truncated to an int. t = 0 returns from unchanged,
     * and t = 1 returns to.
     */
    private static int blend(int from, int to, float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        int a1 = (from >> 24) & 0xff;
        int r1 = (from >> 16) & 0xff;
        int g1 = (from >> 8) & 0xff;
        int b1 = from & 0xff;
        int a2 = (to >> 24) & 0xff;
        int r2 = (to >> 16) & 0xff;
        int g2 = (to >> 8) & 0xff;
        int b2 = to & 0xff;
        int a = (int) (a1 + (a2 - a1) * t);
        int r = (int) (r1 + (r2 - r1) * t);
        int g = (int) (g1 + (g2 - g1) * t);
        int b = (int) (b1 + (b2 - b1) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
