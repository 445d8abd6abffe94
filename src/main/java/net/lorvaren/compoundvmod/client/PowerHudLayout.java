/*
 * Computes scaled-GUI screen positions for custom HUD widgets relative to the vanilla food row,
 * and paints a shared framed panel. bottomBarY finds the top of a widget stacked above the food
 * row, lifting it for worn armor, a living mount's health rows and the air row; bottomCenterY and
 * bottomCenterCeiling stack one further row above that. Every position reads the window's current
 * scaled size on each call, so nothing is cached between frames.
 */
package net.lorvaren.compoundvmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class PowerHudLayout {
    private static final int FOOD_ROW_LEFT = 10;
    private static final int FOOD_ROW_WIDTH = 81;
    private static final int HUD_BOTTOM_OFFSET = 39;
    private static final int HUD_ROW_STEP = 10;
    private static final int GAP_ABOVE_FOOD = 3;
    public static final int VESSEL_WIDGET_HEIGHT = 13;
    private static final int VESSEL_ROW_GAP = 3;

    private PowerHudLayout() {
    }

    public static int centeredPowerBarX(Minecraft client, int barWidth) {
        int hudCenterX = client.getWindow().getGuiScaledWidth() / 2;
        int foodBarLeft = hudCenterX + FOOD_ROW_LEFT;
        // Centers the bar plus a 12-pixel margin on each side inside the 81-wide food row. For
        // example, scaled width 400 and barWidth 50 give left 210, padding (81-74)/2 = 3 and a
        // result of 225. Any bar wider than 57 makes the padding negative.
        int extraPadding = (FOOD_ROW_WIDTH - (barWidth + 24)) / 2;
        return foodBarLeft + extraPadding + 12;
    }

    public static int bottomBarY(Minecraft client, int height) {
        Player player = client.player;
        int foodRowY = client.getWindow().getGuiScaledHeight() - HUD_BOTTOM_OFFSET;
        if (player != null) {
            if (hasArmor(player)) {
                foodRowY -= HUD_ROW_STEP;
            }
            if (player.getVehicle() instanceof LivingEntity mount) {
                // Two health points per heart and ten hearts per row, both rounded up: max health
                // 30 gives 15 hearts, then 2 rows, so the food row moves up 20.
                int mountHearts = Mth.ceil(mount.getMaxHealth() / 2.0F);
                int mountRows = Mth.ceil(mountHearts / 10.0F);
                foodRowY -= HUD_ROW_STEP * mountRows;
            }
        }

        int hudTopY = foodRowY - height - GAP_ABOVE_FOOD;
        // The air row is added only while air is below its maximum, so the widget shifts up one
        // row only while breath is being used.
        if (player != null && player.getAirSupply() < player.getMaxAirSupply()) {
            hudTopY -= HUD_ROW_STEP;
        }

        return hudTopY;
    }

    public static int bottomCenterY(Minecraft client, int height) {
        return bottomBarY(client, height) - 20 - VESSEL_ROW_GAP;
    }

    public static int bottomCenterCeiling(Minecraft client) {
        if (!VesselClientState.active()) {
            // MAX_VALUE means no ceiling, so a caller taking Math.min with its own position keeps
            // its own.
            return Integer.MAX_VALUE;
        }
        return bottomCenterY(client, VESSEL_WIDGET_HEIGHT) - VESSEL_ROW_GAP;
    }

    public static int bottomCenterX(Minecraft client, int width) {
        return (client.getWindow().getGuiScaledWidth() - width) / 2;
    }

    private static boolean hasArmor(Player player) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && !player.getItemBySlot(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static void drawCompactFrame(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            int accent,
            int panel,
            int inner
    ) {
        // Fills are painted in order, each smaller rectangle over the last. The result is a dark
        // 2-pixel fringe, a 1-pixel accent line, a 1-pixel panel border and the inner fill, then
        // 2-pixel accent tabs on the left and right edges.
        graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, 0xD804060A);
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, accent);
        graphics.fill(x, y, x + width, y + height, panel);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, inner);
        graphics.fill(x - 3, y + 1, x - 1, y + height - 1, accent);
        graphics.fill(x + width + 1, y + 1, x + width + 3, y + height - 1, accent);
    }
}
