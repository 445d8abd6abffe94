/*
 * Draws a mass reservoir bar after the food bar and wraps a set of vanilla HUD elements so they
 * are skipped while the player is in dough (cube) form. Each frame, render reads
 * VolatileClientState. It draws a drop icon, a framed bar filled by the eased mass ratio, and
 * moving bubbles. Outside cube form it adds cost markers, three cooldown lamps and a blinking fuse
 * stripe.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class VolatileHudRenderer {
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "volatile_sulfur_mass");
    private static final int WIDTH = 92;
    private static final int HEIGHT = 10;

    private VolatileHudRenderer() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, VolatileHudRenderer::render);
        hideVanillaInCubeForm(VanillaHudElements.CROSSHAIR);
        hideVanillaInCubeForm(VanillaHudElements.HOTBAR);
        hideVanillaInCubeForm(VanillaHudElements.ARMOR_BAR);
        hideVanillaInCubeForm(VanillaHudElements.HEALTH_BAR);
        hideVanillaInCubeForm(VanillaHudElements.FOOD_BAR);
        hideVanillaInCubeForm(VanillaHudElements.AIR_BAR);
        hideVanillaInCubeForm(VanillaHudElements.MOUNT_HEALTH);
        hideVanillaInCubeForm(VanillaHudElements.INFO_BAR);
        hideVanillaInCubeForm(VanillaHudElements.EXPERIENCE_LEVEL);
        hideVanillaInCubeForm(VanillaHudElements.HELD_ITEM_TOOLTIP);
        hideVanillaInCubeForm(VanillaHudElements.MOB_EFFECTS);
    }

    /**
     * The wrapped element draws only when dough form is off. clear resets that flag, so the
     * elements come back once the power ends.
     */
    private static void hideVanillaInCubeForm(Identifier id) {
        HudElementRegistry.replaceElement(id, original -> (graphics, deltaTracker) -> {
            if (!VolatileClientState.doughForm()) original.extractRenderState(graphics, deltaTracker);
        });
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        if (PowerHudGuards.shouldSkipPowerHud(client) || !VolatileClientState.active()) return;
        boolean cube = VolatileClientState.doughForm();
        // In cube form the bar is placed from the screen size directly; for example, a 320-wide
        // GUI gives x = 120, and y sits 24 px above the bottom edge.
        int x = cube ? graphics.guiWidth() / 2 - 46 + 6 : PowerHudLayout.centeredPowerBarX(client, WIDTH);
        int y = cube ? graphics.guiHeight() - 24 : PowerHudLayout.bottomBarY(client, HEIGHT);
        // The ratio uses the eased displayed mass so the fill glides, and the division is safe
        // because update keeps maxMass at least 1.
        float ratio = Mth.clamp(VolatileClientState.displayedMass() / VolatileClientState.maxMass(), 0.0f, 1.0f);
        boolean empty = VolatileClientState.mass() <= 0;
        boolean flashing = VolatileClientState.refuelFlash() > 0;
        // Empty takes priority over a refuel flash.
        int fillTop = empty ? 0xFF766624 : flashing ? 0xFFFFFF9A : 0xFFFFE35A;
        int fillBottom = empty ? 0xFF433B18 : flashing ? 0xFFFFC52E : 0xFFC59D16;
        drawDrop(graphics, x - 15, y - 2, fillTop, fillBottom);
        drawReservoirFrame(graphics, x, y);
        // The inner fill area is 88 px wide, so a ratio of 0.5 gives 44 px.
        int fillWidth = Math.round((WIDTH - 4) * ratio);
        if (fillWidth > 0) {
            graphics.fillGradient(x + 2, y + 2, x + 2 + fillWidth, y + HEIGHT - 2, fillTop, fillBottom);
            graphics.fill(x + 3, y + 2, x + 1 + fillWidth, y + 3, 0x99FFFFC0);
            drawBubbles(graphics, client, x + 2, y + 2, fillWidth);
        }
        // Cube form shows only the drop, the frame and the fill.
        if (cube) return;

        // Each marker sits at x + 92 × cost / maxMass, so with maxMass 100 the cost of 45 lands at
        // x + 41. A marker turns bright once mass reaches its cost.
        drawCost(graphics, x, y, 12);
        drawCost(graphics, x, y, 18);
        drawCost(graphics, x, y, 45);
        drawLamp(graphics, x + WIDTH + 2, y + 2, VolatileClientState.spikeCooldown(), 0xFFE8DB42);
        drawLamp(graphics, x + WIDTH + 6, y + 2, VolatileClientState.geyserCooldown(), 0xFFC2B62E);
        drawLamp(graphics, x + WIDTH + 10, y + 2, VolatileClientState.overloadCooldown(), 0xFFFFA52C);
        if (VolatileClientState.fuseTicks() > 0) {
            // The colour flips every 3 ticks of the fuse countdown.
            int pulse = VolatileClientState.fuseTicks() / 3 % 2 == 0 ? 0xFFFF3B16 : 0xFFFFFFFF;
            graphics.fill(x - 2, y - 3, x + WIDTH + 2, y - 1, pulse);
        }
    }

    /**
     * The fills are drawn back to front: side tabs, a dark shadow, a gold gradient rim, the dark
     * interior, then a top sheen line.
     */
    private static void drawReservoirFrame(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x - 3, y + 2, x - 1, y + HEIGHT - 2, 0xFF5A4308);
        graphics.fill(x + WIDTH + 1, y + 2, x + WIDTH + 3, y + HEIGHT - 2, 0xFF5A4308);
        graphics.fill(x - 2, y - 2, x + WIDTH + 2, y + HEIGHT + 2, 0xD9080803);
        graphics.fillGradient(x - 1, y - 1, x + WIDTH + 1, y + HEIGHT + 1, 0xFFE5C934, 0xFF72530B);
        graphics.fill(x, y, x + WIDTH, y + HEIGHT, 0xFF2A2209);
        graphics.fillGradient(x + 1, y + 1, x + WIDTH - 1, y + HEIGHT - 1, 0xFF171405, 0xFF090803);
        graphics.fill(x + 2, y + 1, x + WIDTH - 2, y + 2, 0x886F641D);
    }

    private static void drawBubbles(GuiGraphicsExtractor graphics, Minecraft client, int x, int y, int fillWidth) {
        // Bubbles need at least 8 px of fill and a loaded level for the game time.
        if (fillWidth < 8 || client.level == null) return;
        long tick = client.level.getGameTime();
        for (int index = 0; index < 3; index++) {
            int available = Math.max(1, fillWidth - 4);
            // Bubble index i moves right i + 2 px per tick and wraps within the fill. Its row
            // steps every 3 + i ticks through 5 rows. Bubbles that land within 1 px of the fill
            // edge are skipped.
            int bubbleX = x + 2 + (int) ((tick * (index + 2L) + index * 23L) % available);
            int bubbleY = y + 1 + (int) ((tick / (3L + index) + index) % Math.max(1, HEIGHT - 5));
            if (bubbleX < x + fillWidth - 1) graphics.fill(bubbleX, bubbleY, bubbleX + 1, bubbleY + 1, 0xCCFFF7A6);
        }
    }

    private static void drawCost(GuiGraphicsExtractor graphics, int x, int y, int cost) {
        int px = x + WIDTH * cost / Math.max(1, VolatileClientState.maxMass());
        graphics.fill(px, y + 1, px + 1, y + HEIGHT - 1, VolatileClientState.mass() >= cost ? 0xEEFFFFFF : 0x55444444);
    }

    private static void drawLamp(GuiGraphicsExtractor graphics, int x, int y, int cooldown, int readyColor) {
        graphics.fill(x, y, x + 3, y + 3, 0xFF0A0903);
        graphics.fill(x + 1, y + 1, x + 2, y + 2, cooldown <= 0 ? readyColor : 0xFF393725);
    }

    /**
     * A dark 11 × 13 silhouette is built from stacked rows, then the gradient body and three
     * highlight pixels are drawn on top.
     */
    private static void drawDrop(GuiGraphicsExtractor graphics, int x, int y, int top, int bottom) {
        graphics.fill(x + 4, y, x + 7, y + 1, 0xEE080702);
        graphics.fill(x + 3, y + 1, x + 8, y + 3, 0xEE080702);
        graphics.fill(x + 2, y + 3, x + 9, y + 5, 0xEE080702);
        graphics.fill(x + 1, y + 5, x + 10, y + 7, 0xEE080702);
        graphics.fill(x, y + 7, x + 11, y + 10, 0xEE080702);
        graphics.fill(x + 1, y + 10, x + 10, y + 12, 0xEE080702);
        graphics.fill(x + 3, y + 12, x + 8, y + 13, 0xEE080702);
        graphics.fillGradient(x + 4, y + 1, x + 7, y + 4, top, bottom);
        graphics.fillGradient(x + 3, y + 3, x + 8, y + 7, top, bottom);
        graphics.fillGradient(x + 2, y + 5, x + 9, y + 10, top, bottom);
        graphics.fillGradient(x + 3, y + 9, x + 8, y + 11, top, bottom);
        graphics.fill(x + 4, y + 2, x + 5, y + 5, 0xDDFFFFB4);
        graphics.fill(x + 3, y + 6, x + 4, y + 8, 0xAAFFFFD0);
        graphics.fill(x + 7, y + 9, x + 8, y + 10, 0x995A3F08);
    }
}
