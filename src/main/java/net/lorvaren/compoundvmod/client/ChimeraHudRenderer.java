/*
 * Draws a row of up to six imprint slots above the player's hearts, plus an optional surge line
 * and a copied-power bar above that row. Each slot gets a border, a small pixel head for its form
 * and a tick progress strip. register hooks render into the Fabric HUD after the vanilla health
 * bar, and render reads all of its state from ChimeraClientState on every call. render places the
 * row with computeHeartRowTop and hasArmor, then has drawHead paint each face using the blend and
 * withAlpha colour helpers. Nothing is cached between calls.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.lorvaren.compoundvmod.power.ChimeraForm;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ChimeraHudRenderer {
    /**
     * Key under which the element is registered with the HUD element registry.
     */
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "chimera_imprints");

    /**
     * SLOT is the outer side of a slot in pixels; HEAD is 7 so the face fits inside a 1-pixel
     * border (9 - 2).
     */
    private static final int SLOT = 9;
    private static final int HEAD = 7;
    private static final int SLOT_GAP = 2;
    private static final int HEART_ROW_LEFT = 91;
    private static final int HUD_BOTTOM_OFFSET = 39;
    private static final int HUD_ROW_STEP = 10;
    private static final int GAP_ABOVE_HEARTS = 2;
    /**
     * Imprint tick count at which a slot's progress strip is drawn full.
     */
    private static final int MAX_IMPRINT_TICKS = 1200;

    /**
     * Colours are packed ARGB ints with alpha in the top byte, so values below 0xFF there are
     * drawn translucent.
     */
    private static final int THEME_BORDER_SELECTED = 0xFFD9FFB0;
    private static final int THEME_BORDER_IDLE = 0xFF203020;
    private static final int THEME_BG_FULL = 0xFF071407;
    private static final int THEME_BG_PARTIAL = 0xFF111B10;
    private static final int THEME_PROGRESS_BG = 0x55223318;
    private static final int THEME_PROGRESS_SELECTED = 0xFFD6FF9A;
    private static final int THEME_PROGRESS_IDLE = 0xAA8BC34A;
    private static final int THEME_SURGE = 0xFFFFAA44;
    private static final int THEME_COPIED_BG = 0xAA10240D;
    private static final int THEME_COPIED_FILL = 0xFFB6FF6A;

    private ChimeraHudRenderer() {
    }

    public static void register() {
        // Drawn after the vanilla health bar layer, so these rectangles paint on top of anything
        // that layer drew.
        HudElementRegistry.attachElementAfter(VanillaHudElements.HEALTH_BAR, HUD_ID, ChimeraHudRenderer::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        // Skips all drawing when the client state says so, or when no player exists yet, since the
        // heart row position needs the player.
        if (!ChimeraClientState.shouldRender()) return;

        Minecraft client = Minecraft.getInstance();
        Player player = client.player;
        if (player == null) return;

        int screenW = client.getWindow().getGuiScaledWidth();
        int screenH = client.getWindow().getGuiScaledHeight();

        int heartTop = computeHeartRowTop(screenH, player);

        // The cap keeps the row at most 6 * 9 + 5 * 2 = 64 pixels wide, which is narrower than the
        // 81-pixel span it is centred in.
        int count = Math.min(6, ChimeraClientState.imprintCount());
        int clusterW = count * SLOT + Math.max(0, count - 1) * SLOT_GAP;
        // Centres the row in the 81 pixels starting 91 left of screen centre; with 3 slots
        // clusterW is 27 + 4 = 31, so left = screenW / 2 - 91 + 25.
        int left = (screenW / 2 - HEART_ROW_LEFT) + (81 - clusterW) / 2;
        // Puts the slot's bottom edge 2 pixels above the heart row top.
        int y = heartTop - SLOT - 2;

        for (int i = 0; i < count; i++) {
            // The step of SLOT + 2 matches the SLOT_GAP spacing used for clusterW, so the surge
            // line and bar line up with the slots.
            int x = left + i * (SLOT + 2);
            ChimeraForm form = ChimeraClientState.imprintForm(i);
            boolean selected = i == ChimeraClientState.selectedSlot();
            boolean full = ChimeraClientState.imprintFull(i);
            boolean active = ChimeraClientState.morphed() && selected;

            int border = selected ? THEME_BORDER_SELECTED : THEME_BORDER_IDLE;
            if (active) {
                // pulse swings between 0.3 and 1.0 with game time, so the border moves 10.5% to
                // 35% of the way toward white; without a level, time 0 gives a fixed 0.65.
                float pulse = 0.65f + 0.35f * Mth.sin((client.level != null ? client.level.getGameTime() : 0L) * 0.35f);
                border = blend(border, 0xFFFFFFFF, pulse * 0.35f);
            }

            // Paints from the back: a translucent dark 1-pixel outline, then the border square,
            // then the inner background, leaving a 1-pixel border ring visible.
            graphics.fill(x - 1, y - 1, x + SLOT + 1, y + SLOT + 1, 0xAA000000);
            graphics.fill(x, y, x + SLOT, y + SLOT, border);
            graphics.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, full ? THEME_BG_FULL : THEME_BG_PARTIAL);

            drawHead(graphics, form, x + 1, y + 1, full);

            int ticks = ChimeraClientState.imprintTicks(i);
            // Maps ticks onto 0 to 7 pixels; for example, 600 ticks gives 0.5 * 7 = 3.5, which
            // rounds to 4, and 1200 or more gives all 7.
            int fill = Math.round((SLOT - 2) * Mth.clamp(ticks / (float) MAX_IMPRINT_TICKS, 0.0f, 1.0f));
            // This 1-pixel strip lies on the face's bottom row and, being drawn after the face,
            // covers it.
            graphics.fill(x + 1, y + SLOT - 2, x + SLOT - 1, y + SLOT - 1, THEME_PROGRESS_BG);
            // Zero or negative ticks draw only the strip background.
            if (fill > 0) {
                graphics.fill(x + 1, y + SLOT - 2, x + 1 + fill, y + SLOT - 1, selected ? THEME_PROGRESS_SELECTED : THEME_PROGRESS_IDLE);
            }
        }

        if (count > 0 && ChimeraClientState.surge()) {
            // A 1-pixel line one pixel wider than the row on each side, directly above the slots.
            graphics.fill(left - 1, y - 3, left + clusterW + 1, y - 2, THEME_SURGE);
        }

        if (ChimeraClientState.hasCopiedPower()) {
            // The bar is at least 38 pixels wide and grows rightward from left when the row is
            // wider.
            int barW = Math.max(clusterW, 38);
            int barY = y - 6;
            float copiedRatio = Mth.clamp(ChimeraClientState.copiedPowerTicks() / 900.0f, 0.0f, 1.0f);
            // At least 1 pixel stays filled even when the ratio is 0; for example, 450 of 900
            // ticks over 38 pixels fills 19.
            int filled = Math.max(1, Math.round(barW * copiedRatio));
            // The background spans y - 7 to y - 4, ending just above the surge line row at y - 3.
            graphics.fill(left - 1, barY - 1, left + barW + 1, barY + 3, THEME_COPIED_BG);
            graphics.fill(left, barY, left + filled, barY + 2, THEME_COPIED_FILL);
        }
    }

    /**
     * Paints a 7 by 7 face from the form's colour, at full alpha when the imprint is full and at
     * 170 otherwise. The base fill and a light top edge come first, and each form then overlays
     * its own features.
     */
    private static void drawHead(GuiGraphicsExtractor graphics, ChimeraForm form, int x, int y, boolean full) {
        int alpha = full ? 255 : 170;
        int base = withAlpha(form.color(), alpha);
        int dark = withAlpha(0xFF050508, alpha);
        // Blending also pulls alpha toward 255: a partial face gets 170 + 85 * 0.28 = 193 for its
        // highlight.
        int light = blend(base, 0xFFFFFFFF, 0.28f);
        // Eye colours keep their own opaque alpha, so they stay solid on partial faces.
        int eye = switch (form) {
            case BLAZE -> 0xFFFFFF66;
            case CREEPER -> 0xFF050508;
            case ENDERMAN -> 0xFFFF55FF;
            case SPIDER -> 0xFFFF3333;
            default -> 0xFF101010;
        };

        graphics.fill(x, y, x + HEAD, y + HEAD, base);
        // Highlight row along the top edge, 1 pixel in from each side.
        graphics.fill(x + 1, y, x + HEAD - 1, y + 1, light);

        switch (form) {
            case BLAZE -> {
                // Refilling the base covers the highlight row drawn above.
                graphics.fill(x, y, x + HEAD, y + HEAD, base);
                graphics.fill(x + 1, y + 1, x + HEAD - 1, y + 2, 0xFFFFFF99);
                graphics.fill(x + 1, y + 3, x + 3, y + 4, eye);
                graphics.fill(x + 4, y + 3, x + 6, y + 4, eye);
                graphics.fill(x + 2, y + 5, x + HEAD - 2, y + 6, 0xFFFF6633);
            }
            case CREEPER -> {
                graphics.fill(x + 1, y + 2, x + 3, y + 4, dark);
                graphics.fill(x + 4, y + 2, x + 6, y + 4, dark);
                graphics.fill(x + 3, y + 4, x + 4, y + 5, dark);
                graphics.fill(x + 2, y + 5, x + HEAD - 2, y + HEAD, dark);
            }
            case ENDERMAN -> {
                // The full dark fill covers both the base and the highlight, leaving only the eyes
                // coloured.
                graphics.fill(x, y, x + HEAD, y + HEAD, dark);
                graphics.fill(x + 1, y + 3, x + 3, y + 4, eye);
                graphics.fill(x + 4, y + 3, x + 6, y + 4, eye);
            }
            case SPIDER -> {
                graphics.fill(x, y + 1, x + HEAD, y + HEAD - 1, dark);
                graphics.fill(x + 1, y + 2, x + 3, y + 3, eye);
                graphics.fill(x + 4, y + 2, x + 6, y + 3, eye);
                graphics.fill(x, y + 6, x + 1, y + HEAD, eye);
                graphics.fill(x + HEAD - 1, y + 6, x + HEAD, y + HEAD, eye);
            }
            case SLIME -> {
                // The inner fill uses alpha 153 whether or not the imprint is full.
                graphics.fill(x + 1, y + 1, x + HEAD - 1, y + HEAD - 1, withAlpha(form.color(), 153));
                graphics.fill(x + 1, y + 3, x + 2, y + 4, dark);
                graphics.fill(x + HEAD - 2, y + 3, x + HEAD - 1, y + 4, dark);
                graphics.fill(x + 2, y + 5, x + HEAD - 2, y + 6, dark);
            }
            case WOLF -> {
                graphics.fill(x + 1, y, x + 2, y + 2, dark);
                graphics.fill(x + HEAD - 2, y, x + HEAD - 1, y + 2, dark);
                graphics.fill(x + 1, y + 2, x + 3, y + 3, dark);
                graphics.fill(x + 4, y + 2, x + 6, y + 3, dark);
                graphics.fill(x + 3, y + 4, x + 4, y + 5, dark);
            }
            case ZOMBIE -> {
                graphics.fill(x + 1, y + 2, x + 3, y + 3, dark);
                graphics.fill(x + 4, y + 2, x + 6, y + 3, dark);
                graphics.fill(x + 2, y + 5, x + HEAD - 2, y + 6, dark);
            }
            case SKELETON -> {
                graphics.fill(x + 1, y + 2, x + 3, y + 4, dark);
                graphics.fill(x + 4, y + 2, x + 6, y + 4, dark);
                graphics.fill(x + 3, y + 4, x + 4, y + 5, dark);
                graphics.fill(x + 2, y + 6, x + HEAD - 2, y + HEAD, dark);
            }
            // Forms without their own case get the same simple face as ZOMBIE.
            default -> {
                graphics.fill(x + 1, y + 2, x + 3, y + 3, dark);
                graphics.fill(x + 4, y + 2, x + 6, y + 3, dark);
                graphics.fill(x + 2, y + 5, x + HEAD - 2, y + 6, dark);
            }
        }
    }

    /**
     * Interpolates each ARGB channel linearly and truncates; t is clamped to 0 to 1, and, for
     * example, a channel of 32 moving toward 255 at 0.35 becomes 32 + 223 * 0.35 = 110.
     */
    private static int blend(int from, int to, float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        int a1 = (from >> 24) & 0xFF, r1 = (from >> 16) & 0xFF, g1 = (from >> 8) & 0xFF, b1 = from & 0xFF;
        int a2 = (to >> 24) & 0xFF, r2 = (to >> 16) & 0xFF, g2 = (to >> 8) & 0xFF, b2 = to & 0xFF;
        int a = (int) (a1 + (a2 - a1) * t);
        int r = (int) (r1 + (r2 - r1) * t);
        int g = (int) (g1 + (g2 - g1) * t);
        int b = (int) (b1 + (b2 - b1) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Replaces the top byte with alpha; alpha must be 0 to 255, or its extra bits spill into the
     * sign.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Starts 39 pixels above the screen bottom and moves up one 10-pixel row step when any armor
     * is worn.
     */
    private static int computeHeartRowTop(int screenH, Player player) {
        int top = screenH - HUD_BOTTOM_OFFSET;
        if (hasArmor(player)) top -= HUD_ROW_STEP;
        if (player.getVehicle() instanceof LivingEntity mount) {
            // A living mount moves it up further by its heart rows; for example, max health 30
            // gives 15 hearts, 2 rows and 20 pixels.
            int hearts = Mth.ceil(mount.getMaxHealth() / 2.0f);
            int rows = Mth.ceil(hearts / 10.0f);
            top -= HUD_ROW_STEP * rows;
        }
        return top;
    }

    /**
     * Checks only the humanoid armour slots and returns true at the first non-empty stack.
     */
    private static boolean hasArmor(Player player) {
        for (var slot : EquipmentSlot.values()) {
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) continue;
            var stack = player.getItemBySlot(slot);
            if (!stack.isEmpty()) return true;
        }
        return false;
    }
}
