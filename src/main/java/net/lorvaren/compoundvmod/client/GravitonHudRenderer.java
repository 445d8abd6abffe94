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

/**
 * Mass charge bar drawn above the food row while the player has the
 * Absorbation effect. Shows the charge with cost tick marks and two ability
 * lamps (singularity and meteor), all read from {@link GravitonClientState}.
 * The fill pulses while a well or zero-G field is active.
 */
public final class GravitonHudRenderer {

    private static final Identifier HUD_ID =
            Identifier.fromNamespaceAndPath("compoundvmod", "graviton_mass_bar");

    // ---- Layout constants. Anchored to the gap above the food bar.

    private static final int BAR_WIDTH = 64;
    private static final int BAR_HEIGHT = 5;
    private static final int ICON_SIZE = 5;
    /** Size of the ability lamps. */
    private static final int LAMP_SIZE = 4;
    /** Horizontal breathing room between sub-cluster elements. */
    private static final int LAMP_GAP = 2;

    /**
     * Vanilla HUD layout values mirrored here for positioning relative to the
     * food row.
     */
    private static final int FOOD_ROW_LEFT = 10;
    private static final int FOOD_ROW_WIDTH = 81;
    private static final int HUD_BOTTOM_OFFSET = 39;
    private static final int HUD_ROW_STEP = 10;
    private static final int GAP_ABOVE_FOOD = 3;

    // ---- Palette.

    /** Outer rim — near-black so it reads against any world brightness. */
    private static final int BORDER_OUTER = 0xFF0E0A24;
    /** Inner-edge shade tucked under the outer rim. */
    private static final int BORDER_INNER = 0xFF2C2260;
    /** Slot background: dark with a touch of alpha so terrain peeks. */
    private static final int BG_COLOR = 0xB00A0818;
    /** Default fill colour. */
    private static final int FILL_BASE = 0xFF5E48D8;
    /** Highlight band along the top of the fill. */
    private static final int FILL_GLOW = 0xFF9E8CFF;
    /** Accent blended into the fill while a field is active. */
    private static final int ACTIVE_FILL = 0xFF8E7BFF;
    /** Cost ticks: muted while ability is locked, lighter when affordable. */
    private static final int TICK_COLOR = 0x55FFFFFF;
    private static final int TICK_READY = 0xAA9E8CFF;

    /** Lamp background when idle or cooling down. */
    private static final int LAMP_IDLE = 0xFF241E38;
    /** Lamp colour when the ability is affordable. */
    private static final int LAMP_READY = 0xFF3D8A55;

    private GravitonHudRenderer() {}

    /**
     * Attaches the bar right after the vanilla food bar.
     */
    public static void register() {
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.FOOD_BAR,
                HUD_ID,
                GravitonHudRenderer::render
        );
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft client = Minecraft.getInstance();
        if (PowerHudGuards.shouldSkipPowerHud(client)) return;
        Player player = client.player;
        if (player == null) return;
        if (!player.hasEffect(ModEffects.ABSORBATION)) return;

        int screenW = client.getWindow().getGuiScaledWidth();
        int screenH = client.getWindow().getGuiScaledHeight();
        // Cycles 0 to 19 once per second of game time. The sin factor 0.314 (about pi/10) makes
        // one full pulse take 20 ticks.
        int pulse = (int) (client.level != null ? client.level.getGameTime() % 20L : 0L);

        int[] pos = computePosition(screenW, screenH, player);
        int iconX = pos[0];
        int barY = pos[1];

        int barX = iconX + ICON_SIZE + LAMP_GAP;
        int charge = GravitonClientState.charge();
        int max = 100;
        // Charge above 100 is capped at a full bar. A negative charge gives a negative ratio,
        // which becomes zero width through the max below.
        float ratio = Math.min(1.0F, (float) charge / max);

        boolean fieldActive = GravitonClientState.wellTicks() > 0 || GravitonClientState.zeroGTicks() > 0;

        drawIcon(graphics, iconX, barY, fieldActive ? ACTIVE_FILL : FILL_BASE, FILL_GLOW);

        // Frame: outer rim, inner edge, then the background slot.
        graphics.fill(barX - 1, barY - 1, barX + BAR_WIDTH + 1, barY + BAR_HEIGHT + 1, BORDER_OUTER);
        graphics.fill(barX, barY, barX + BAR_WIDTH, barY + BAR_HEIGHT, BORDER_INNER);
        graphics.fill(barX + 1, barY + 1, barX + BAR_WIDTH - 1, barY + BAR_HEIGHT - 1, BG_COLOR);

        int innerW = BAR_WIDTH - 2;
        int fillW = Math.max(0, Math.round(innerW * ratio));
        if (fillW > 0) {
            // Oscillates between the base colour and ACTIVE_FILL while a well or zero-G field is
            // active.
            int base = fieldActive ? blend(FILL_BASE, ACTIVE_FILL, 0.5F + 0.5F * Mth.sin(pulse * 0.314F)) : FILL_BASE;
            graphics.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + BAR_HEIGHT - 1, base);
            // One-pixel highlight band along the top of the fill.
            graphics.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + 2, FILL_GLOW);
        }

        // ---- Cost tick marks.
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 8, max, charge);
        // The costs 25 and 50 must match the ready checks passed to the lamps below.
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 25, max, charge);
        drawCostTick(graphics, barX + 1, barY + 1, innerW, 50, max, charge);

        // Ability lamps to the right of the bar: singularity, then meteor.
        int lampY = barY;
        // The 3-pixel offset leaves one pixel past the bar's outer rim, plus room for the lamp's
        // own rim.
        int lampX = barX + BAR_WIDTH + 3;
        drawLamp(graphics, lampX, lampY, 0xFF7B5CFF,
                GravitonClientState.wellTicks() > 0, GravitonClientState.singularityCooldown(), 400,
                charge >= 25, pulse);
        // The meteor lamp is never shown as active, so it only moves through the cooldown, ready
        // and locked states.
        drawLamp(graphics, lampX + LAMP_SIZE + LAMP_GAP, lampY, 0xFFB09AFF,
                false, GravitonClientState.meteorCooldown(), 1200,
                charge >= 50, pulse);
    }

    /**
     * Render a single ability lamp. Active wins over cooldown wins over ready wins over locked:
     * <ul>
     *   <li><b>Active</b>: filled in the ability's colour, pulsing toward white.</li>
     *   <li><b>Cooldown</b>: filled from the bottom up as the cooldown runs out.</li>
     *   <li><b>Ready</b>: filled in the ready colour.</li>
     *   <li><b>Locked</b>: filled in the idle colour.</li>
     * </ul>
     */
    private static void drawLamp(
            GuiGraphicsExtractor graphics, int x, int y, int color, boolean active,
            int cooldownTicks, int cooldownMax, boolean ready, int pulse
    ) {
        // The rim is drawn first in every state so the fills below sit inside it.
        graphics.fill(x - 1, y - 1, x + LAMP_SIZE + 1, y + LAMP_SIZE + 1, BORDER_OUTER);
        if (active) {
            float wave = 0.65F + 0.35F * Mth.sin(pulse * 0.314F);
            graphics.fill(x, y, x + LAMP_SIZE, y + LAMP_SIZE, blend(color, 0xFFFFFFFF, wave * 0.4F));
            return;
        }
        if (cooldownTicks > 0 && cooldownMax > 0) {
            graphics.fill(x, y, x + LAMP_SIZE, y + LAMP_SIZE, LAMP_IDLE);
            float progress = 1.0F - (float) cooldownTicks / cooldownMax;
            // At least one row is shown, so a cooldown that has just started is still visible.
            int fillH = Math.max(1, Math.round(LAMP_SIZE * Mth.clamp(progress, 0F, 1F)));
            // The fill stops one pixel short of the bottom and sides, so only 2x2 of the 4x4 lamp
            // ever fills.
            graphics.fill(x + 1, y + LAMP_SIZE - fillH, x + LAMP_SIZE - 1, y + LAMP_SIZE - 1, withAlpha(color, 0xCC));
            return;
        }
        graphics.fill(x, y, x + LAMP_SIZE, y + LAMP_SIZE, ready ? LAMP_READY : LAMP_IDLE);
    }

    private static void drawIcon(
            GuiGraphicsExtractor graphics,
            int x, int y,
            int base, int glow
    ) {
        // Vertically centres the icon on the bar. With equal sizes the offset is 0.
        int cy = y + (BAR_HEIGHT - ICON_SIZE) / 2;
        graphics.fill(x, cy, x + ICON_SIZE, cy + ICON_SIZE, 0xFF000000);
        graphics.fill(x + 1, cy + 1, x + ICON_SIZE - 1, cy + ICON_SIZE - 1, base);
        graphics.fill(x + 1, cy + 1, x + ICON_SIZE - 1, cy + 1 + 1, glow);
    }

    /**
     * Draw a tick at {@code ratio = cost / max} of the inner bar's width. The
     * tick is bright when the player can currently afford the ability and dim
     * otherwise.
     */
    private static void drawCostTick(
            GuiGraphicsExtractor graphics, int barX, int barY, int barInnerW, int cost, int max, int charge
    ) {
        // Integer division rounds down: cost 25 on a 62-pixel inner width lands 15 pixels in.
        int tx = barX + (barInnerW * cost) / max;
        graphics.fill(tx, barY, tx + 1, barY + BAR_HEIGHT - 2, charge >= cost ? TICK_READY : TICK_COLOR);
    }

    /** Per-channel linear blend of two ARGB colours; {@code t} is clamped to [0, 1]. */
    private static int blend(int from, int to, float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        // Shifts with masks pull each channel out of the ARGB value; the sign extension from >> is
        // removed by & 0xff.
        int a = (int) Mth.lerp(t, from >> 24 & 0xff, to >> 24 & 0xff);
        int r = (int) Mth.lerp(t, from >> 16 & 0xff, to >> 16 & 0xff);
        int g = (int) Mth.lerp(t, from >> 8 & 0xff, to >> 8 & 0xff);
        int b = (int) Mth.lerp(t, from & 0xff, to & 0xff);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int withAlpha(int color, int alpha) {
        return alpha << 24 | color & 0xffffff;
    }

    /**
     * Total horizontal footprint reserved by the cluster (icon + padding +
     * bar + three lamps). Used to centre the cluster over vanilla's food bar.
     */
    private static int hudClusterWidth() {
        // The sum has room for three lamps although only two are drawn: 5+2+64+4+2+4+2+4 = 87,
        // which is wider than the 81-pixel food row.
        return ICON_SIZE + LAMP_GAP + BAR_WIDTH + LAMP_SIZE + LAMP_GAP + LAMP_SIZE + LAMP_GAP + LAMP_SIZE;
    }

    /**
     * Anchor the cluster against vanilla's HUD layout: x is centred over the
     * food row and y sits just above it.
     */
    private static int[] computePosition(int screenW, int screenH, Player player) {
        int foodLeft = screenW / 2 + FOOD_ROW_LEFT;
        int foodTop = computeFoodRowTop(screenH, player);
        int barY = foodTop - BAR_HEIGHT - GAP_ABOVE_FOOD;
        if (player.getAirSupply() < player.getMaxAirSupply()) {
            // Bubble row is drawn higher when air is draining — slide up by one
            // extra row so we never collide with it.
            barY -= HUD_ROW_STEP;
        }
        // Centre the cluster over the 81-px-wide food row.
        int iconX = foodLeft + (FOOD_ROW_WIDTH - hudClusterWidth()) / 2;
        return new int[]{iconX, barY};
    }

    /**
     * Returns the y-coord of the top edge of the food row, raised for armour
     * and mount health rows.
     */
    private static int computeFoodRowTop(int screenH, Player player) {
        int top = screenH - HUD_BOTTOM_OFFSET;
        if (hasArmor(player)) {
            top -= HUD_ROW_STEP;
        }
        if (player.getVehicle() instanceof LivingEntity mount) {
            // A mount's health takes one heart per 2 HP, with 10 hearts per row; 30 HP gives 15
            // hearts, which is 2 rows.
            int hearts = Mth.ceil(mount.getMaxHealth() / 2.0F);
            int rows = Mth.ceil(hearts / 10.0F);
            top -= HUD_ROW_STEP * rows;
        }
        return top;
    }

    private static boolean hasArmor(Player player) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && !player.getItemBySlot(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
