/*
 * Draws the Absorbation meter as a HUD element attached after the vanilla food bar, drawn only
 * while the player has the effect. Each frame, render reads AbsorbClientState, places the meter
 * from screen size and player state, then draws an icon, a framed bar filled to absorb out of 100,
 * cost ticks and two ability lamps. Fill and icon colours switch to the Rampage or Frenzy palette,
 * with Rampage taking priority. Lamps show active, cooldown or ready states, and a 20-tick
 * game-time pulse animates the active ones.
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

/** Compact Absorbation meter aligned with the vanilla hunger row. */
public final class AbsorbHudRenderer {
    /**
     * Namespaced id under which the element is registered, placed next to the vanilla FOOD_BAR
     * element.
     */
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "absorb_bar");

    private static final int BAR_WIDTH = 64;
    private static final int BAR_HEIGHT = 5;
    private static final int ICON_SIZE = 5;
    private static final int LAMP_SIZE = 4;
    private static final int LAMP_GAP = 2;

    /** Vanilla hunger row: top = guiHeight - 39, left = center + 10, width 81. */
    private static final int FOOD_ROW_LEFT = 10;
    /**
     * Scaled-GUI pixel offsets; HUD_ROW_STEP is the height of one HUD row, used for each lift away
     * from the bottom.
     */
    private static final int FOOD_ROW_WIDTH = 81;
    private static final int HUD_BOTTOM_OFFSET = 39;
    private static final int HUD_ROW_STEP = 10;

    /** Meter sits on its own line directly above the food row. */
    private static final int GAP_ABOVE_FOOD = 3;

    private static final int BORDER_OUTER = 0xFF1E0A28;
    private static final int BORDER_INNER = 0xFF4A2060;
    private static final int BG_COLOR = 0xB0100818;
    private static final int FILL_BASE = 0xFF7B2FA8;
    private static final int FILL_GLOW = 0xFFBB6EE8;
    private static final int FRENZY_FILL = 0xFFD93850;
    private static final int FRENZY_GLOW = 0xFFFF6A7A;
    private static final int RAMPAGE_FILL = 0xFFE85A20;
    private static final int RAMPAGE_GLOW = 0xFFFFAA55;
    private static final int TICK_COLOR = 0x55FFFFFF;
    private static final int TICK_READY = 0xAA66FFAA;
    private static final int LAMP_IDLE = 0xFF2A2030;
    private static final int LAMP_READY = 0xFF3D8A55;
    private static final int LAMP_FRENZY = 0xFFD93850;
    private static final int LAMP_FRENZY_GLOW = 0xFFFF8090;
    private static final int LAMP_RAMPAGE = 0xFFE85A20;
    private static final int LAMP_RAMPAGE_GLOW = 0xFFFFCC66;

    private AbsorbHudRenderer() {}

    /**
     * Must run once on the client before the meter can appear, because render is reached only
     * through this registration.
     */
    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, AbsorbHudRenderer::render);
    }

    /**
     * Bails out before any drawing unless the effect is present; the player null check after it
     * guards reading position data.
     */
    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        if (!AbsorbClientState.shouldRender()) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        var player = client.player;
        if (player == null) {
            return;
        }

        int screenW = client.getWindow().getGuiScaledWidth();
        int screenH = client.getWindow().getGuiScaledHeight();
        // Game time modulo 20 gives 0 to 19; with no level the pulse stays 0, so active lamps stop
        // animating.
        int pulse = (int) (client.level != null ? client.level.getGameTime() % 20L : 0);

        // Returns {iconX, barY}; the bar starts seven pixels right of the icon, five for the icon
        // plus a two-pixel gap.
        int[] pos = computePosition(screenW, screenH, player);
        int iconX = pos[0];
        int barY = pos[1];
        int barX = iconX + ICON_SIZE + 2;

        int absorb = AbsorbClientState.absorb();
        int max = 100;
        // Capped at 1 so absorb above 100 fills the bar exactly full; for example, absorb 45 gives
        // 0.45.
        float ratio = Math.min(1.0F, absorb / (float) max);
        int fillBase = FILL_BASE;
        int fillGlow = FILL_GLOW;
        // Rampage is checked first, so if both flags are set the Rampage colours win.
        if (AbsorbClientState.rampage()) {
            fillBase = RAMPAGE_FILL;
            fillGlow = RAMPAGE_GLOW;
        } else if (AbsorbClientState.frenzy()) {
            fillBase = FRENZY_FILL;
            fillGlow = FRENZY_GLOW;
        }

        // Icon badge
        drawIcon(graphics, iconX, barY, fillBase, fillGlow);

        // Segmented bar
        graphics.fill(barX - 1, barY - 1, barX + BAR_WIDTH + 1, barY + BAR_HEIGHT + 1, BORDER_OUTER);
        // Three nested fills make a one-pixel outer border, a one-pixel inner border and the dark
        // background inside.
        graphics.fill(barX, barY, barX + BAR_WIDTH, barY + BAR_HEIGHT, BORDER_INNER);
        graphics.fill(barX + 1, barY + 1, barX + BAR_WIDTH - 1, barY + BAR_HEIGHT - 1, BG_COLOR);

        int innerW = BAR_WIDTH - 2;
        // The fill spans the 62-pixel interior, so ratio 0.45 gives round(27.9) = 28 pixels; the
        // top row is then painted again in the glow colour.
        int fillW = Math.max(0, Math.round(innerW * ratio));
        if (fillW > 0) {
            graphics.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + BAR_HEIGHT - 1, fillBase);
            graphics.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + 2, fillGlow);
        }

        // Cost ticks
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 18, max, absorb);   // Frenzy
        // On the 62-pixel interior the Frenzy mark at 18 lands at 62*18/100 = 11 and the Rampage
        // mark at 55 lands at 34.
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 55, max, absorb);   // Rampage
        // A third mark at a cost of 20 lands at 62*20/100 = 12, one pixel right of the cost-18
        // mark.
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 20, max, absorb);

        // Ability lamps on the right of the bar
        int lampY = barY + (BAR_HEIGHT - LAMP_SIZE) / 2;
        // Lamps start three pixels past the bar's right edge; (5 - 4) / 2 is 0, so their tops line
        // up with the bar.
        int lampX = barX + BAR_WIDTH + 3;
        drawFrenzyLamp(graphics, lampX, lampY, pulse, absorb);
        drawRampageLamp(graphics, lampX + LAMP_SIZE + LAMP_GAP, lampY, pulse, absorb);
    }

    /**
     * Frenzy counts as active only when Rampage is not, and it is ready only when it is inactive,
     * off cooldown and absorb is at least 18, the same cost as its tick.
     */
    private static void drawFrenzyLamp(GuiGraphicsExtractor graphics, int x, int y, int pulse, int absorb) {
        boolean rampage = AbsorbClientState.rampage();
        boolean frenzy = AbsorbClientState.frenzy() && !rampage;
        int cd = AbsorbClientState.frenzyCooldownTicks();
        boolean ready = !frenzy && cd <= 0 && !rampage && absorb >= 18;

        drawLamp(
                graphics,
                x,
                y,
                LAMP_FRENZY,
                LAMP_FRENZY_GLOW,
                frenzy,
                cd,
                AbsorbClientState.frenzyCooldownMaxTicks(),
                ready,
                pulse
        );
    }

    private static void drawRampageLamp(GuiGraphicsExtractor graphics, int x, int y, int pulse, int absorb) {
        boolean rampage = AbsorbClientState.rampage();
        int cd = AbsorbClientState.rampageCooldownTicks();
        // Ready needs absorb of at least 55, matching the Rampage cost tick, with no Frenzy
        // condition.
        boolean ready = !rampage && cd <= 0 && absorb >= 55;

        drawLamp(
                graphics,
                x,
                y,
                LAMP_RAMPAGE,
                LAMP_RAMPAGE_GLOW,
                rampage,
                cd,
                AbsorbClientState.rampageCooldownMaxTicks(),
                ready,
                pulse
        );
    }

    /**
     * Small framed lamp: bright fill while the power is active, a glowing accent while it is
     * ready, or dimmed with a rising fill gauge while cooling down.
     */
    private static void drawLamp(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int activeColor,
            int glowColor,
            boolean active,
            int cooldownTicks,
            int cooldownMax,
            boolean ready,
            int pulse
    ) {
        // The border is drawn first in every state, and each branch then covers the four-by-four
        // interior.
        graphics.fill(x - 1, y - 1, x + LAMP_SIZE + 1, y + LAMP_SIZE + 1, BORDER_OUTER);

        if (active) {
            // Active ability: animate between activeColor and glowColor based on pulse.
            float wave = 0.65F + 0.35F * Mth.sin(pulse * 0.314F);
            int base = blend(activeColor, glowColor, wave);
            int glow = blend(glowColor, 0xFFFFFFFF, wave * 0.35F);

            graphics.fill(x, y, x + LAMP_SIZE, y + LAMP_SIZE, base);
            graphics.fill(x, y, x + LAMP_SIZE, y + 1, glow);
            return;
        }

        // The cooldownMax > 0 check prevents division by zero, and an active state has already
        // returned, so it takes priority over cooldown.
        if (cooldownTicks > 0 && cooldownMax > 0) {
            // Cooling down: dim base with a vertical fill gauge.
            graphics.fill(x, y, x + LAMP_SIZE, y + LAMP_SIZE, LAMP_IDLE);

            // Progress climbs as ticks run down; 200 of 400 remaining gives 0.5, fillH = round(4 *
            // 0.5) = 2 and fillTop = y + 2, while Math.max keeps fillH at least 1.
            float progress = 1.0F - (float) cooldownTicks / (float) cooldownMax;
            int fillH = Math.max(1, Math.round(LAMP_SIZE * progress));
            int fillTop = y + LAMP_SIZE - fillH;
            graphics.fill(x + 1, fillTop, x + LAMP_SIZE - 1, y + LAMP_SIZE - 1, withAlpha(activeColor, 0xCC));
            return;
        }

        // Idle or ready to use.
        int base = ready ? LAMP_READY : LAMP_IDLE;
        graphics.fill(x, y, x + LAMP_SIZE, y + LAMP_SIZE, base);

        if (ready) {
            graphics.fill(x, y, x + LAMP_SIZE, y + 1, withAlpha(glowColor, 0x88));
        }
    }

    /** Linear ARGB color blend. */
    private static int blend(int from, int to, float t) {
        // Each channel is interpolated separately and truncated by the int cast; halfway from 0x00
        // to 0xFF gives 127, not 128.
        t = Mth.clamp(t, 0.0F, 1.0F);
        int a1 = (from >> 24) & 0xFF;
        int r1 = (from >> 16) & 0xFF;
        int g1 = (from >> 8) & 0xFF;
        int b1 = from & 0xFF;
        int a2 = (to >> 24) & 0xFF;
        int r2 = (to >> 16) & 0xFF;
        int g2 = (to >> 8) & 0xFF;
        int b2 = to & 0xFF;
        int a = (int) (a1 + (a2 - a1) * t);
        int r = (int) (r1 + (r2 - r1) * t);
        int g = (int) (g1 + (g2 - g1) * t);
        int b = (int) (b1 + (b2 - b1) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Replaces the top byte with the given alpha and keeps the RGB bits of the colour.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    private static void drawIcon(GuiGraphicsExtractor graphics, int x, int y, int base, int glow) {
        // BAR_HEIGHT and ICON_SIZE are both 5, so cy equals y; the icon is a black frame around a
        // 3x3 base with a one-row glow on top.
        int cy = y + (BAR_HEIGHT - ICON_SIZE) / 2;
        graphics.fill(x, cy, x + ICON_SIZE, cy + ICON_SIZE, 0xFF000000);
        graphics.fill(x + 1, cy + 1, x + ICON_SIZE - 1, cy + ICON_SIZE - 1, base);
        graphics.fill(x + 1, cy + 1, x + ICON_SIZE - 1, cy + 2, glow);
    }

    private static void drawCostTick(
            GuiGraphicsExtractor graphics,
            int barX,
            int barY,
            int barInnerW,
            int cost,
            int max,
            int absorb
    ) {
        // Multiplying before dividing keeps integer precision, giving the pixel offset of cost out
        // of max within the interior.
        int tx = barX + barInnerW * cost / max;
        int color = absorb >= cost ? TICK_READY : TICK_COLOR;
        // Three pixels tall, the height of the bar interior; a tick turns green once absorb
        // reaches its cost.
        graphics.fill(tx, barY, tx + 1, barY + BAR_HEIGHT - 2, color);
    }

    private static int hudClusterWidth() {
        // Centring this width in the 81-pixel food row gives (81 - 87) / 2 = -3, so the icon
        // starts three pixels left of the row.
        return 87;
    }

    private static int[] computePosition(int screenW, int screenH, Player player) {
        int foodLeft = screenW / 2 + FOOD_ROW_LEFT;
        int foodTop = computeFoodRowTop(screenH, player);
        // With screen height 240 and no armour or mount, the food row top is 201 and the bar top
        // is 201 - 5 - 3 = 193.
        int barY = foodTop - BAR_HEIGHT - GAP_ABOVE_FOOD;

        if (shouldLiftAboveAirBubbles(player)) {
            barY -= HUD_ROW_STEP;
        }

        int iconX = foodLeft + (FOOD_ROW_WIDTH - hudClusterWidth()) / 2;
        return new int[]{iconX, barY};
    }

    private static int computeFoodRowTop(int screenH, Player player) {
        int top = screenH - HUD_BOTTOM_OFFSET;
        // The armour row sits above the food row, so any worn armour piece lifts everything by one
        // row.
        if (hasArmor(player)) {
            top -= HUD_ROW_STEP;
        }

        if (player.getVehicle() instanceof LivingEntity mount) {
            // Mount hearts wrap ten per row; a mount with 30 max health gives 15 hearts, two rows,
            // and a lift of 20 pixels.
            int hearts = Mth.ceil(mount.getMaxHealth() / 2.0F);
            int rows = Mth.ceil(hearts / 10.0F);
            top -= HUD_ROW_STEP * rows;
        }

        return top;
    }

    private static boolean hasArmor(Player player) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                    && !player.getItemBySlot(slot).isEmpty()) {
                return true;
            }
        }

        return false;
    }

    private static boolean shouldLiftAboveAirBubbles(Player player) {
        // Any air below the maximum counts as showing bubbles, so the meter moves up one more row.
        return player.getAirSupply() < player.getMaxAirSupply();
    }
}
