/*
 * Draws the radioactive charge bar above the food row and a fullscreen flash, both registered with
 * Fabric's HUD registry by register. render reads RadioactiveClientState each frame, places the
 * bar with computePosition, then draws the core icon, the framed bar and fill, cost ticks at 35
 * and 100, the gather line and two cooldown lamps. Most colours come from the palette getters, so
 * the golden variant recolours the bar, ticks and lamps. flash is a separate element whose
 * strength follows the state's interpolated flash and the client presentation config.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Hud bar for the radioactive charge: core icon, bar with cost ticks, cooldown
 * lamps and a fullscreen flash controlled by client-side config.
 */
public final class RadioactiveHudRenderer {
	private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "radioactive_charge_bar");
	private static final Identifier FLASH_ID = Identifier.fromNamespaceAndPath("compoundvmod", "radioactive_flash");

	// Compact variant geometry.
	private static final int BAR_WIDTH = 64;
	private static final int BAR_HEIGHT = 5;
	private static final int ICON_SIZE = 5;
	private static final int LAMP_SIZE = 4;
	private static final int LAMP_GAP = 2;
	private static final int FOOD_ROW_LEFT = 10;
	private static final int FOOD_ROW_WIDTH = 81;
	/**
	 * The food row's top sits this far above the screen bottom; armor, mount hearts and missing
	 * air each push the bar up by HUD_ROW_STEP rows.
	 */
	private static final int HUD_BOTTOM_OFFSET = 39;
	private static final int HUD_ROW_STEP = 10;
	private static final int GAP_ABOVE_FOOD = 3;
	private static final int SHARED_HUD_CLUSTER_WIDTH = 87;
	private static final int BORDER_OUTER = 0xFF021008;
	// Green variant palette.
	private static final int GREEN_BORDER_INNER = 0xFF0B4D20;
	private static final int GREEN_BG_COLOR = 0xB0031408;
	private static final int GREEN_FILL_BASE = 0xFF1DA33E;
	private static final int GREEN_FILL_GLOW = 0xFF7DFF61;
	private static final int GREEN_FILL_DARK = 0xFF0D5A21;
	private static final int GREEN_TICK_READY = 0xCCB9FFAE;
	private static final int GREEN_LAMP_IDLE = 0xFF13240E;
	// Golden variant: an amber-gold core.
	private static final int GOLD_BORDER_INNER = 0xFF6B4B10;
	private static final int GOLD_BG_COLOR = 0xB01A1103;
	private static final int GOLD_FILL_BASE = 0xFFD0A22F;
	private static final int GOLD_FILL_GLOW = 0xFFFFE08C;
	private static final int GOLD_FILL_DARK = 0xFF725114;
	private static final int GOLD_TICK_READY = 0xFFF3DA8D;
	private static final int GOLD_LAMP_IDLE = 0xFF2C1C08;
	private static final int TICK_IDLE = 0x55FFFFFF;

	/**
	 * The palette getters check the variant on every call, so a variant change shows on the next
	 * frame.
	 */
	private static int borderInner() { return RadioactiveClientState.isGoldenVariant() ? GOLD_BORDER_INNER : GREEN_BORDER_INNER; }
	private static int bgColor() { return RadioactiveClientState.isGoldenVariant() ? GOLD_BG_COLOR : GREEN_BG_COLOR; }
	private static int fillBase() { return RadioactiveClientState.isGoldenVariant() ? GOLD_FILL_BASE : GREEN_FILL_BASE; }
	private static int fillGlow() { return RadioactiveClientState.isGoldenVariant() ? GOLD_FILL_GLOW : GREEN_FILL_GLOW; }
	private static int fillDark() { return RadioactiveClientState.isGoldenVariant() ? GOLD_FILL_DARK : GREEN_FILL_DARK; }
	private static int tickReady() { return RadioactiveClientState.isGoldenVariant() ? GOLD_TICK_READY : GREEN_TICK_READY; }
	private static int lampIdle() { return RadioactiveClientState.isGoldenVariant() ? GOLD_LAMP_IDLE : GREEN_LAMP_IDLE; }

	private RadioactiveHudRenderer() {
	}

	public static void register() {
		// The bar is attached after the vanilla food bar; the flash is added last so it is drawn
		// after the other registered elements.
		HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR, HUD_ID, RadioactiveHudRenderer::render);
		HudElementRegistry.addLast(FLASH_ID, RadioactiveHudRenderer::flash);
	}

	/**
	 * Draws only while charging, meaning predicted or server state 1 or 3.
	 */
	private static void drawGather(GuiGraphicsExtractor g, int barX, int y, long time) {
		if (!RadioactiveClientState.charging()) {
			return;
		}
		// A thin charge line above the bar that jitters and shifts colour while unstable.
		float t = RadioactiveClientState.dischargeCharge();
		float unstable = RadioactiveClientState.instability();
		// Shake is sin(time*2.1) times instability, rounded, so below 0.5 instability the offset
		// always rounds to 0 and jitter only shows from 0.5 up.
		int shake = unstable > 0f ? Math.round(Mth.sin(time * 2.1f) * unstable) : 0;
		int x = barX + shake;
		g.fill(x - 1, y - 1, x + BAR_WIDTH + 1, y + 2, BORDER_OUTER);
		// Fill width is the discharge charge times 64, e.g. 0.5 gives 32 px.
		int fill = Math.round(BAR_WIDTH * t);
		int color = unstable > 0f ? blend(fillGlow(), 0xFFFF5A3C, unstable) : fillGlow();
		g.fill(x, y, x + fill, y + 1, color);
		// Release threshold tick.
		int tick = Math.round(BAR_WIDTH * 0.25f);
		g.fill(x + tick, y - 1, x + tick + 1, y + 2, t * 40f >= 10f ? tickReady() : 0x55FFFFFF);
	}

	private static void flash(GuiGraphicsExtractor g, DeltaTracker tickCounter) {
		ClientPresentationConfig presentation = ClientPresentationConfig.get();
		float f = RadioactiveClientState.flashAmount(tickCounter.getGameTimeDeltaPartialTick(true));
		if (f <= 0.01f) {
			return;
		}
		// The whole flash is a fullscreen effect; opting out drops it outright.
		if (!presentation.fullscreenOverlaysEnabled() || PowerHudGuards.shouldSkipPowerHud(Minecraft.getInstance())) {
			return;
		}
		// Alpha is 150 times the flash times the config scale, clamped to 0..255; e.g. flash 0.5
		// at scale 1 gives 75.
		int a = Math.round(150f * f * presentation.flashScale());
		int rgb = RadioactiveClientState.isGoldenVariant() ? 0x00FFF2C8 : 0x00E6FFD8;
		g.fill(0, 0, g.guiWidth(), g.guiHeight(), (Math.clamp(a, 0, 255) << 24) | rgb);
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
		// Skipped when the state has nothing to show, when the shared power HUD guard says so, or
		// without a player.
		if (!RadioactiveClientState.shouldRender()) {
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

		int[] pos = computePosition(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight(), player);
		int iconX = pos[0];
		int barY = pos[1];
		// The bar starts after the 5 px icon and a 2 px gap.
		int barX = iconX + ICON_SIZE + LAMP_GAP;

		int charge = RadioactiveClientState.charge();
		float ratio = Mth.clamp(charge / 100f, 0f, 1f);
		// Game time mod 20 times 0.314 sweeps about one sine period (20*0.314 is about 6.28), so
		// glow pulses between 0 and 1 over 20 ticks.
		int pulse = (int) (client.level != null ? client.level.getGameTime() % 20 : 0);
		float glow = 0.5f + 0.5f * Mth.sin(pulse * 0.314f);

		// Full charge pulses the fill toward the glow colour; from 45 charge the top line pulses
		// too, below that it uses the dark colour.
		int fill = charge >= 100 ? blend(fillBase(), fillGlow(), 0.40f + glow * 0.42f) : fillBase();
		int fillDark = charge >= 45 ? blend(fillBase(), fillGlow(), 0.35f + glow * 0.35f) : fillDark();
		drawCoreIcon(graphics, iconX, barY - 1, fill, fillDark);
		graphics.fill(barX - 1, barY - 1, barX + BAR_WIDTH + 1, barY + BAR_HEIGHT + 1, BORDER_OUTER);
		graphics.fill(barX, barY, barX + BAR_WIDTH, barY + BAR_HEIGHT, borderInner());
		graphics.fill(barX + 1, barY + 1, barX + BAR_WIDTH - 1, barY + BAR_HEIGHT - 1, bgColor());
		int innerW = BAR_WIDTH - 2;
		// The fill covers the 62 px interior in proportion to charge, e.g. 50 charge gives 31 px.
		int fillW = Math.max(0, Math.round(innerW * ratio));
		if (fillW > 0) {
			graphics.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + BAR_HEIGHT - 1, fill);
			// lighter top line over the fill.
			graphics.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + 2, fillDark);
		}

		// The cost 35 tick lands 21 px in (62*35/100 with integer division); the cost 100 tick
		// lands just past the fill area.
		drawCostTick(graphics, barX + 1, barY + 1, innerW, 35, charge);
		drawCostTick(graphics, barX + 1, barY + 1, innerW, 100, charge);
		int lampY = barY + (BAR_HEIGHT - LAMP_SIZE) / 2;
		int lampX = barX + BAR_WIDTH + 3;
		// The first lamp tracks blast cooldown against a 400-tick maximum and the 35 cost; the
		// second tracks overload cooldown against 1500 and the 100 cost.
		drawLamp(graphics, lampX, lampY, RadioactiveClientState.blastCooldownTicks(), 35, charge, 400, glow);
		// The gather line sits 4 px above the bar's top, leaving one pixel clear of the outer
		// border.
		drawGather(graphics, barX, barY - 1 - LAMP_GAP - 1, client.level != null ? client.level.getGameTime() : 0L);
		drawLamp(graphics, lampX + LAMP_SIZE + LAMP_GAP, lampY, RadioactiveClientState.overloadCooldownTicks(), 100, charge, 1500, glow);
	}

	/** The hud core glyph: outline first, then the lit core on top so it never eats the outline. */
	private static void drawCoreIcon(GuiGraphicsExtractor g, int x, int y, int fill, int glow) {
		int ol = 0xFF021008;
		g.fill(x + 2, y,     x + 3, y + 7, ol);
		g.fill(x,     y + 2, x + 5, y + 5, ol);
		g.fill(x + 1, y + 1, x + 4, y + 6, ol);
		g.fill(x + 2, y + 1, x + 3, y + 2, glow); // top
		g.fill(x + 1, y + 2, x + 4, y + 5, fill); // body
		g.fill(x + 2, y + 3, x + 3, y + 4, 0xFFD8FFD0); // bright centre
		// The bottom pixel uses the palette's dark colour rather than the passed-in glow.
		g.fill(x + 2, y + 5, x + 3, y + 6, fillDark()); // bottom
	}

	/** Small core glyph used by the cooldown lamps. */
	private static void drawTinyCore(GuiGraphicsExtractor g, int x, int y, int fill, int glow) {
		int ol = 0xFF021008;
		g.fill(x + 1, y, x + 3, y + 1, ol);
		g.fill(x, y + 1, x + 4, y + 4, ol);
		g.fill(x + 1, y + 4, x + 3, y + 5, ol);
		g.fill(x + 1, y + 1, x + 3, y + 2, glow);
		g.fill(x + 1, y + 2, x + 3, y + 4, fill);
	}

	private static void drawCostTick(GuiGraphicsExtractor g, int x, int y, int width, int cost, int charge) {
		int tx = x + width * cost / 100;
		g.fill(tx, y - 1, tx + 1, y + BAR_HEIGHT - 1, charge >= cost ? tickReady() : TICK_IDLE);
	}

	private static void drawLamp(GuiGraphicsExtractor g, int x, int y, int cooldown, int cost, int charge, int cooldownMax, float glow) {
		// Cooling down blends from idle toward the fill colours; ready lamps pulse.
		int c;
		int f;
		// While cooling down, t is the elapsed fraction, e.g. 100 of 400 ticks left gives t 0.75,
		// three quarters of the way from idle to lit.
		if (cooldown > 0 && cooldownMax > 0) {
			float t = 1f - Mth.clamp(cooldown / (float) cooldownMax, 0f, 1f);
			c = blend(lampIdle(), fillBase(), t);
			f = blend(fillDark(), fillGlow(), t);
		} else if (charge >= cost) {
			c = blend(fillBase(), fillGlow(), 0.30f + glow * 0.35f);
			f = fillGlow();
		} else {
			c = lampIdle();
			f = fillDark();
		}
		drawTinyCore(g, x, y, c, f);
	}

	private static int[] computePosition(int screenW, int screenH, Player player) {
		int foodLeft = screenW / 2 + FOOD_ROW_LEFT;
		int foodTop = computeFoodRowTop(screenH, player);
		int barY = foodTop - BAR_HEIGHT - GAP_ABOVE_FOOD;
		// The bar moves up one more row while underwater or while air is below its maximum.
		if (shouldLiftAboveAirBubbles(player)) {
			barY -= HUD_ROW_STEP;
		}

		// The icon goes 3 px left of the food row start, clamped to keep a 3 px margin on both
		// sides for an 85 px cluster; Math.max keeps the range valid on screens narrower than 91
		// px.
		int iconX = Mth.clamp(foodLeft - 3, 3, Math.max(3, screenW - hudClusterWidth() - 3));
		return new int[] { iconX, barY };
	}

	private static int computeFoodRowTop(int screenH, Player player) {
		int top = screenH - HUD_BOTTOM_OFFSET;
		if (hasArmor(player)) {
			top -= HUD_ROW_STEP;
		}
		// Each 10 mount hearts adds a row, e.g. 53 max health gives 27 hearts and 3 rows, lifting
		// the food row 30 px.
		if (player.getVehicle() instanceof LivingEntity mount) {
			int hearts = Mth.ceil(mount.getMaxHealth() / 2f);
			int rows = Mth.ceil(hearts / 10f);
			top -= HUD_ROW_STEP * rows;
		}
		return top;
	}

	private static int hudClusterWidth() {
		return 85;
	}

	private static boolean hasArmor(Player player) {
		// Any non-empty humanoid armor slot adds the armor row.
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
	 * Interpolates each ARGB channel linearly and truncates; t is clamped so channels stay in
	 * range, e.g. halfway from red 0x00 to 0xFF gives 127.
	 */
	private static int blend(int from, int to, float t) {
		t = Mth.clamp(t, 0f, 1f);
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
}
