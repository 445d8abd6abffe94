/*
 * Draws the resonance echo bar after the vanilla food bar while the power is active: a shockwave
 * icon, a framed 54x6 bar filled by the eased echo, cost ticks at 15, 30 and 45, and three
 * cooldown lamps. Values come from ResonanceClientState and placement from PowerHudLayout; the
 * dampened flag swaps to a muted blue palette.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class ResonanceHudRenderer {
	private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "resonance_echo_bar");
	private static final Identifier SHOCKWAVE_ICON = Identifier.fromNamespaceAndPath(
		"compoundvmod",
		"textures/gui/power_bar/resonance_shockwave.png"
	);
	private static final int WIDTH = 54;
	private static final int HEIGHT = 6;

	private ResonanceHudRenderer() {
	}

	public static void register() {
		HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, ResonanceHudRenderer::render);
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft client = Minecraft.getInstance();
		if (PowerHudGuards.shouldSkipPowerHud(client) || !ResonanceClientState.active()) {
			return;
		}

		int x = PowerHudLayout.centeredPowerBarX(client, WIDTH);
		int y = PowerHudLayout.bottomBarY(client, HEIGHT);
		// The eased displayedEcho drives the fill, e.g. 50 of 100 fills 26 of the 52 inner pixels.
		float ratio = Mth.clamp(ResonanceClientState.displayedEcho() / Math.max(1f, ResonanceClientState.maxEcho()), 0f, 1f);
		boolean wet = ResonanceClientState.dampened();
		int fill = wet ? 0xFF527C91 : 0xFF47C3D4;
		int shine = wet ? 0xFFA0C4D4 : 0xFFC9FBFF;
		int shadow = wet ? 0xFF214557 : 0xFF145866;

		// The icon is a 10 px square placed 12 px left of the bar and 2 px above it.
		graphics.blit(RenderPipelines.GUI_TEXTURED, SHOCKWAVE_ICON, x - 12, y - 2, 0f, 0f, 10, 10, 16, 16, 16, 16);
		PowerHudLayout.drawCompactFrame(graphics, x, y, WIDTH, HEIGHT, wet ? 0xFF2A6373 : 0xFF2B91A2, 0xFF152932, 0xFF07151A);

		int innerX = x + 1;
		int innerY = y + 1;
		int innerW = WIDTH - 2;
		int innerH = HEIGHT - 2;
		int fillWidth = Math.round(innerW * ratio);
		if (fillWidth > 0) {
			graphics.fill(innerX, innerY, innerX + fillWidth, innerY + innerH, fill);
			graphics.fill(innerX, innerY, innerX + fillWidth, innerY + 1, shine);
			graphics.fill(innerX, innerY + innerH - 1, innerX + fillWidth, innerY + innerH, shadow);
		}

		// Cost ticks compare the raw synced echo rather than the eased value, so they light as
		// soon as a sync arrives.
		drawCost(graphics, x, y, 15, ResonanceClientState.echo(), Math.max(1, ResonanceClientState.maxEcho()));
		drawCost(graphics, x, y, 30, ResonanceClientState.echo(), Math.max(1, ResonanceClientState.maxEcho()));
		drawCost(graphics, x, y, 45, ResonanceClientState.echo(), Math.max(1, ResonanceClientState.maxEcho()));
		// The lamps sit 2, 6 and 10 px past the bar's right edge, each showing its colour only
		// when its cooldown is zero.
		drawLamp(graphics, x + WIDTH + 2, y + 1, ResonanceClientState.senseCooldown(), 0xFF9AF3FF);
		drawLamp(graphics, x + WIDTH + 6, y + 1, ResonanceClientState.coneCooldown(), 0xFF58D1DD);
		drawLamp(graphics, x + WIDTH + 10, y + 1, ResonanceClientState.pulseCooldown(), 0xFF2F96A5);
	}

	private static void drawCost(GuiGraphicsExtractor graphics, int x, int y, int cost, int value, int maxValue) {
		// The tick position scales the cost by the full 54 px width over the maximum, e.g. cost 30
		// of 100 lands 16 px in after integer division.
		int px = x + (WIDTH * cost / maxValue);
		graphics.fill(px, y + 1, px + 1, y + HEIGHT - 1, value >= cost ? 0xEEFFFFFF : 0x55444444);
	}

	private static void drawLamp(GuiGraphicsExtractor graphics, int x, int y, int cooldown, int readyColor) {
		graphics.fill(x, y, x + 3, y + 3, 0xFF0B0B0B);
		graphics.fill(x + 1, y + 1, x + 2, y + 2, cooldown <= 0 ? readyColor : 0xFF353535);
	}
}
