/*
 * Draws four ability pips just above the vanilla food row for a player who has the chimera effect.
 * When eclipse time remains, a purple duration bar is drawn above the pips. While the player is
 * invisible, a pulsing glow sits behind the cluster. The vertical position starts 39 pixels above
 * the screen bottom and rises 10 pixels when armor is worn, plus 10 for each row of a living
 * mount's hearts. It rises another 10 while air is below maximum.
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
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class PhantomHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath(
            "compoundvmod",
            "phantom_pips"
    );

    /**
     * Pips are 6-pixel squares spaced 3 pixels apart, centred over an 81-pixel row that starts 10
     * pixels right of the screen centre.
     */
    private static final int PIP = 6;
    private static final int PIP_GAP = 3;
    private static final int FOOD_ROW_LEFT = 10;
    private static final int FOOD_ROW_WIDTH = 81;
    private static final int HUD_BOTTOM_OFFSET = 39;
    private static final int HUD_ROW_STEP = 10;
    private static final int GAP_ABOVE_FOOD = 3;

    private static final int BORDER = 0xFF120A1E;
    private static final int IDLE = 0xFF241A32;
    private static final int READY = 0xFF7A5CB8;
    private static final int READY_GLOW = 0xFFB79AF2;
    private static final int ECLIPSE_FILL = 0xFF4A2C78;
    private static final int MELD_GLOW = 0x66B79AF2;
    /**
     * The eclipse bar is full at 200 ticks, and longer times are clamped to full.
     */
    private static final int ECLIPSE_MAX_TICKS = 200;

    private PhantomHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR,
                HUD_ID, PhantomHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft client = Minecraft.getInstance();
        if (PowerHudGuards.shouldSkipPowerHud(client)) {
            return;
        }
        Player player = client.player;
        if (player == null || !player.hasEffect(ModEffects.CHIMERA)) {
            return;
        }

        int screenW = client.getWindow().getGuiScaledWidth();
        int screenH = client.getWindow().getGuiScaledHeight();
        // Game time modulo 20 drives sine waves at 0.314 radians per tick, which is close to one
        // full cycle every 20 ticks.
        int pulse = (int) (client.level != null ? client.level.getGameTime() % 20L : 0);

        // Four pips with three gaps make the cluster 4 × 9 − 3 = 33 pixels wide. It therefore
        // starts (81 − 33) / 2 + 10 = 34 pixels right of centre.
        int clusterW = 4 * (PIP + PIP_GAP) - PIP_GAP;
        int left = (screenW / 2) + 10 + (FOOD_ROW_WIDTH - clusterW) / 2;
        int y = computeFoodRowTop(screenH, player) - PIP - GAP_ABOVE_FOOD;
        if (player.getAirSupply() < player.getMaxAirSupply()) {
            y -= 10;
        }

        boolean melded = player.hasEffect(MobEffects.INVISIBILITY);
        if (melded) {
            // The glow's alpha swings between 40 and 80.
            float wave = 0.5F + 0.5F * Mth.sin(pulse * 0.314F);
            int pad = 3;
            graphics.fill(left - pad, y - 2, left + clusterW + pad, y + PIP + 2,
                    withAlpha(MELD_GLOW, Math.round(40.0F + 40.0F * wave)));
        }

        // Each pip pairs its cooldown with a maximum used to scale the fill: 120, 300, 240 and
        // 1500 ticks in order.
        drawPip(graphics, left, y, PhantomClientState.stepCooldown(), 120, pulse);
        drawPip(graphics, left + (PIP + PIP_GAP), y, PhantomClientState.dreadCooldown(), 300, pulse);
        drawPip(graphics, left + 2 * (PIP + PIP_GAP), y, PhantomClientState.snareCooldown(), 240, pulse);
        drawPip(graphics, left + 3 * (PIP + PIP_GAP), y, PhantomClientState.eclipseCooldown(), 1500, pulse);

        int eclipse = PhantomClientState.eclipseTicks();
        if (eclipse > 0) {
            int barY = y - 5;
            // For example, 100 ticks left gives a ratio of 0.5 and a bar round(33 × 0.5) = 17
            // pixels wide, and the bar is never narrower than 1 pixel.
            float ratio = Mth.clamp(eclipse / (float) ECLIPSE_MAX_TICKS, 0.0F, 1.0F);
            graphics.fill(left - 1, barY - 1, left + clusterW + 1, barY + 3, BORDER);
            graphics.fill(left, barY, left + Math.max(1, Math.round(clusterW * ratio)),
                    barY + 2, ECLIPSE_FILL);
            graphics.fill(left, barY, left + Math.max(1, Math.round(clusterW * ratio)),
                    barY + 1, READY_GLOW);
        }
    }

    private static void drawPip(GuiGraphicsExtractor graphics, int x, int y, int cooldown,
                                int cooldownMax, int pulse) {
        graphics.fill(x - 1, y - 1, x + PIP + 1, y + PIP + 1, BORDER);
        if (cooldown > 0) {
            graphics.fill(x, y, x + PIP, y + PIP, IDLE);
            // The fill grows upward as the cooldown runs down: 60 of 120 ticks left gives a
            // progress of 0.5 and a fillH of 3.
            float progress = 1.0F - (cooldown / (float) cooldownMax);
            int fillH = Math.max(1, Math.round(PIP * Mth.clamp(progress, 0.0F, 1.0F)));
            graphics.fill(x + 1, y + PIP - fillH, x + PIP - 1,
                    y + PIP - 1, withAlpha(READY, 0xCC));
        } else {
            // Ready pips get a top highlight whose alpha swings between 0.4 and 1.0 of full.
            float wave = 0.7F + 0.3F * Mth.sin(pulse * 0.314F);
            graphics.fill(x, y, x + PIP, y + PIP, READY);
            graphics.fill(x, y, x + PIP, y + 1, withAlpha(READY_GLOW,
                    Math.round(0xFF * wave)));
        }
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the colour's alpha byte with the given alpha clamped to 0..255.
        return (Mth.clamp(alpha, 0, 0xFF) << 24) | (color & 0xFFFFFF);
    }

    private static int computeFoodRowTop(int screenH, Player player) {
        int top = screenH - HUD_BOTTOM_OFFSET;
        if (hasArmor(player)) {
            top -= HUD_ROW_STEP;
        }
        // A mount's hearts are its max health halved and rounded up, and each 10 hearts adds a
        // row. For example, a max health of 30 gives 15 hearts, 2 rows and a 20-pixel rise.
        if (player.getVehicle() instanceof LivingEntity mount) {
            int hearts = Mth.ceil(mount.getMaxHealth() / 2.0F);
            int rows = Mth.ceil(hearts / 10.0F);
            top -= rows * HUD_ROW_STEP;
        }
        return top;
    }

    private static boolean hasArmor(Player player) {
        // Returns true as soon as any humanoid armor slot holds a non-empty stack.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                    && !player.getItemBySlot(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
