/*
 * Draws the conduit power HUD after the vanilla food bar: a karma emblem and bar at the top-left,
 * the rank line with toasts and fork prompt beside it, a resource row above the food row, a
 * sidearm slot in video mode, and a fading center notice. The resource row reads from video, neon
 * or smoke state, in that order of precedence. clientTick advances the animation state and resets
 * it whenever the conduit effect is gone or power rendering is suppressed. showActionBanner and
 * showCenterMessage only record state or play a sound, and render draws that state on later
 * frames. The static fields hold the center notice and the per-level action sound cooldowns across
 * ticks and frames.
 */
package net.lorvaren.compoundvmod.client;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.lorvaren.compoundvmod.client.neon.NeonClientState;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.ConduitNotifyPayload;
import net.lorvaren.compoundvmod.network.NeonStatePayload;
import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ConduitHudRenderer {
	private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("compoundvmod", "conduit_karma_emblem_hud");
	private static final int EMBLEM = 40;
	private static final int EMBLEM_X = 14;
	private static final int EMBLEM_Y = 14;
	private static final int FOOD_ROW_LEFT = 10;
	private static final int HUD_BOTTOM_OFFSET = 39;
	private static final int HUD_ROW_STEP = 10;
	private static final Identifier VIDEO_SIDEARM_HERO_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/item/video_radiant_longsword.png");
	private static final Identifier VIDEO_SIDEARM_INFAMOUS_TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod", "textures/item/video_demonic_talons.png");
	private static final int SIDEARM_SLOT = 22;

	private static final int ACTION_SOUND_COOLDOWN_TICKS = 60;
	/**
	 * Level the two sound timers belong to. Game time is per level, so on a level change the
	 * timers are cleared rather than compared with a different clock.
	 */
	private static ClientLevel actionSoundLevel;
	/**
	 * Long.MIN_VALUE means no sound yet. Good and bad actions have separate timers, so one kind
	 * never silences the other.
	 */
	private static long lastGoodActionSoundTick = Long.MIN_VALUE;
	private static long lastBadActionSoundTick = Long.MIN_VALUE;

	/**
	 * Lifetime in client ticks. centerAge runs 0..80 while the notice is drawn and is hidden once
	 * it reaches 81.
	 */
	private static final int CENTER_TTL = 80;
	// -1 = hidden, 0..3 = karma bomb notice
	private static int centerCode = -1;
	private static int centerAge;

	private ConduitHudRenderer() {
	}

	public static void register() {
		HudElementRegistry.attachElementAfter(VanillaHudElements.FOOD_BAR,
				HUD_ID, ConduitHudRenderer::render);
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
		Minecraft client = Minecraft.getInstance();
		Player player = client.player;
		// Returns before anything is drawn, including the center notice.
		if (PowerHudGuards.shouldSkipPowerHud(client) || client.level == null) return;

		if (player.hasEffect(ModEffects.CONDUIT)) {
			int karma = ConduitClientState.karma();
			KarmaRank rank = KarmaRank.of(karma);
			// The palette gives RGB only, so the alpha byte is forced to opaque.
			int accent = 0xFF000000 | KarmaPalette.resolve(karma, rank).primary();

			boolean videoMode = ConduitVideoClientState.videoMode();
			// Video mode wins over neon, and smoke is the fallback.
			boolean neonMode = !videoMode && TraversalClient.neon();
			ConduitResourceHudState.Source source = videoMode ? ConduitResourceHudState.Source.VIDEO
				: neonMode ? ConduitResourceHudState.Source.NEON : ConduitResourceHudState.Source.SMOKE;
			int value = videoMode ? ConduitVideoClientState.video() : neonMode ? TraversalClient.energy() : ConduitClientState.smokeReserve();
			int maximum = videoMode ? ConduitVideoClientState.maxVideo() : neonMode ? NeonClientState.capacity() : 100;
			var resource = ConduitResourceHudState.sample(client.level, player, source, value, maximum);

			int screenW = client.getWindow().getGuiScaledWidth();
			int screenH = client.getWindow().getGuiScaledHeight();
			// Keeps the row 3 px from the left edge. Math.max stops the upper bound falling below
			// the lower one on very narrow screens. Example: width 320 gives 170, which lies
			// inside 3..236.
			int rowX = Mth.clamp(screenW / 2 + FOOD_ROW_LEFT, 3, Math.max(3, screenW - 81 - 3));
			// One row above the food row. Example: height 240, no armor and no mount gives 201 -
			// 10 = 191, and 181 when the air bubbles show.
			int rowY = computeFoodRowTop(screenH, player) - HUD_ROW_STEP;
			if (shouldLiftAboveAirBubbles(player)) rowY -= HUD_ROW_STEP;

			drawKarmaEmblem(graphics, rank, accent, karma);
			drawKarmaCards(graphics, client, karma);

			HudPen pen = HudPen.of(graphics, client.font);
			long tick = player.tickCount;
			// Switches on the sampled source, not the requested one, so the sidearm slot is also
			// gated on the live videoMode flag.
			switch (resource.source()) {
			case VIDEO -> {
				ConduitResourceBar.drawRow(pen, rowX, rowY, resource, ConduitResourceBar.video(karma), tick, 0f, 0f);
				if (videoMode) {
					drawVideoSidearmSlot(graphics, client, player);
				}
			}
			case NEON -> {
				NeonStatePayload neon = NeonClientState.local();
				// Uses the karma carried by the neon payload when one exists, otherwise the local
				// karma.
				var style = ConduitResourceBar.neon(neon == null ? karma : neon.karma());
				// Reactor heat shares the energy row with the charge.
				float charge = Math.min(40, TraversalClient.charge()) / 40f;
				float heat = neon == null ? 0f : Math.min(100, neon.heat()) / 100f;
				ConduitResourceBar.drawRow(pen, rowX, rowY, resource, style, tick, charge, heat);
				if (neon != null) {
					// The focus ratio divides by at least 1, so a zero capacity cannot divide by
					// zero.
					ConduitResourceBar.drawNeonStock(pen, rowX, rowY, style, neon.missiles(),
						neon.missileCapacity(), neon.heavy(), neon.heavyCapacity(),
						neon.ultimate() / 100f, neon.focusing(),
						(float) neon.focus() / Math.max(1, neon.focusCapacity()),
						neon.finishers(), tick);
				}
			}
			default -> ConduitResourceBar.drawRow(pen, rowX, rowY, resource, ConduitResourceBar.smoke(), tick, 0f, 0f);
			}
		} else {
			// Drop the sample so a respawn or re-grant starts fresh.
			ConduitResourceHudState.reset();
			// A rank preview plays without the conduit effect.
			if (ConduitKarmaPresentation.previewPending()) drawKarmaCards(graphics, client, ConduitClientState.karma());
		}

		// Drawn last so it sits above the cards, and drawn whether or not the effect is active, so
		// a running notice finishes its fade.
		drawCenterMessage(graphics, client);
	}

	// While power rendering is suppressed, pending cards are cleared and no sound plays.
	public static void showActionBanner(int kind, boolean videoStyle, int delta) {
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			ConduitKarmaToasts.clear();
			return;
		}
		ConduitKarmaToasts.show(kind, videoStyle, delta);
		// Only video-style banners play a sound.
		if (videoStyle) playActionSound(kind);
	}

	private static void playActionSound(int kind) {
		final boolean goodAction;
		final float pitch;
		final float volume;
		// Kinds 0..4 have fixed tuning. Any other kind takes good or bad from
		// ConduitNotifyPayload.good, with pitch 1.00 or 0.92.
		switch (kind) {
		case 0 -> { goodAction = false; pitch = 1.00f; volume = 0.82f; }
		case 1 -> { goodAction = true; pitch = 1.03f; volume = 0.78f; }
		case 2 -> { goodAction = false; pitch = 0.96f; volume = 0.78f; }
		case 3 -> { goodAction = true; pitch = 0.98f; volume = 0.72f; }
		case 4 -> { goodAction = false; pitch = 0.94f; volume = 0.88f; }
		default -> {
			goodAction = ConduitNotifyPayload.good(kind);
			pitch = goodAction ? 1.00f : 0.92f;
			volume = 0.76f;
		}
		}
		Minecraft client = Minecraft.getInstance();
		if (client.level == null) return;
		if (client.level != actionSoundLevel) {
			actionSoundLevel = client.level;
			lastGoodActionSoundTick = Long.MIN_VALUE;
			lastBadActionSoundTick = Long.MIN_VALUE;
		}
		long gameTick = client.level.getGameTime();
		long lastSoundTick = goodAction ? lastGoodActionSoundTick : lastBadActionSoundTick;
		// Skips the sound within 60 ticks of the last one of the same kind. Example: good at 1000,
		// then good at 1040, is skipped, and at 1060 it plays. The timer moves only when a sound
		// plays, so skipped requests do not extend the wait. If game time went backward, the sound
		// plays.
		if (lastSoundTick != Long.MIN_VALUE && gameTick >= lastSoundTick && gameTick - lastSoundTick < ACTION_SOUND_COOLDOWN_TICKS) return;
		if (goodAction) lastGoodActionSoundTick = gameTick;
		else lastBadActionSoundTick = gameTick;
		client.getSoundManager().play(SimpleSoundInstance.forUI(goodAction
			? ModSounds.CONDUIT_KARMA_GOOD_ACTION
			: ModSounds.CONDUIT_KARMA_BAD_ACTION, pitch, volume));
	}

	/** Shows the central Karma Bomb notice. */
	public static void showCenterMessage(int code) {
		// Under suppression any pending notice is cleared instead of being stored for later.
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			centerCode = -1;
			centerAge = 0;
			return;
		}
		centerCode = code;
		centerAge = 0;
	}

	public static void clientTick(Minecraft client) {
		ConduitKarmaPresentation.tick(client);
		// While paused with the effect active, neither branch runs, so the karma bar and resource
		// state freeze instead of resetting.
		if (client.player != null && client.player.hasEffect(ModEffects.CONDUIT)
				&& client.isPaused() == false) {
			int karma = ConduitClientState.karma();
			ConduitKarmaHud.tick(karma, ConduitKarmaPresentation.fill(karma, 0f));
		} else if (client.player == null || client.player.hasEffect(ModEffects.CONDUIT) == false) {
			// Do not let a respawn or world change inherit the previous HUD state.
			ConduitKarmaHud.reset();
			ConduitResourceHudState.reset();
		}
		ConduitForkPrompt.tick(client);
		// Checked after the presentation, karma bar and fork prompt ticks, so those keep advancing
		// during suppression.
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			ConduitKarmaToasts.clear();
			centerCode = -1;
			return;
		}
		// Toasts freeze while paused, but the center notice below keeps aging.
		if (client.isPaused() == false) ConduitKarmaToasts.tick();
		// Age rises only while a notice is shown. Example: it is hidden on the tick when age
		// reaches 81.
		if (centerCode >= 0 && ++centerAge > CENTER_TTL) centerCode = -1;
	}

	/** Previews the rank-change cards without changing karma. */
	public static void showRankChange(KarmaRank rank, boolean awarded) {
		ConduitKarmaPresentation.preview(rank, awarded);
	}

	/** Returns false when no rank has the given id. */
	public static boolean showRankChange(String rankId, boolean awarded) {
		// Linear search over all ranks, and the first rank whose id matches is used.
		for (KarmaRank rank : KarmaRank.values()) {
			if (rank.id().equals(rankId)) {
				showRankChange(rank, awarded);
				return true;
			}
		}
		return false;
	}

	private static void drawKarmaEmblem(GuiGraphicsExtractor graphics, KarmaRank rank, int accent, int karma) {
		int x = EMBLEM_X;
		int y = EMBLEM_Y;
		float partialTick = Minecraft.getInstance().getDeltaTracker()
			.getGameTimeDeltaPartialTick(true);
		// The emblem lambda captures the same partialTick, so the emblem and the bar animate in
		// step. ConduitKarmaHud.draw runs the lambda before filling the bar.
		ConduitKarmaHud.draw(graphics, x, y, EMBLEM, karma, partialTick,
			() -> ConduitKarmaPresentation.drawEmblem(graphics, x, y, EMBLEM, karma, partialTick));
	}

	/**
	 * Draws the rank line, the karma toasts below it and the fork prompt.
	 */
	private static void drawKarmaCards(GuiGraphicsExtractor graphics, Minecraft client, int karma) {
		float partialTick = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
		var presentation = ClientPresentationConfig.get();
		boolean reducedMotion = presentation.reducedMotion();
		boolean reducedFlash = presentation.reducedFlashes();
		Locale rankLocale = locale(client);
		HudPen pen = HudPen.of(graphics, client.font);
		int x = 62;
		int y = 16;
		float rank = ConduitKarmaPresentation.rankLine(partialTick);
		ConduitKarmaPresentation.drawRankLine(pen, x, y, partialTick, reducedMotion,
			reducedFlash, rankLocale);
		// Toasts slide down by the rank line's progress times 11 px: 0 keeps them at y, and 1 puts
		// them 11 px lower.
		ConduitKarmaToasts.draw(pen, x, y + Math.round(rank * 11f), partialTick,
			reducedMotion, reducedFlash, rankLocale);
		ConduitForkPrompt.draw(pen, client, client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight(), partialTick, rankLocale);
	}

	// Maps the selected language code to a Locale, falling back to ROOT.
	private static java.util.Locale locale(Minecraft client) {
		String language = client.getLanguageManager().getSelected();
		return language == null ? java.util.Locale.ROOT
			: java.util.Locale.forLanguageTag(language.replace('_', '-'));
	}

	/** Large, brief center text for a Karma Bomb activation. */
	private static void drawCenterMessage(GuiGraphicsExtractor graphics, Minecraft client) {
		if (centerCode < 0) return;
		final String key;
		final int color;
		switch (centerCode) {
		case 0 -> { key = "compoundvmod.conduit.karma_bomb.hero"; color = 0x4BB7FF; }
		case 1 -> { key = "compoundvmod.conduit.karma_bomb.infamous"; color = 0xFF5146; }
		case 2 -> { key = "compoundvmod.conduit.karma_bomb.blocked"; color = 0xFFC24A; }
		case 3 -> { key = "compoundvmod.conduit.karma_bomb.not_ready"; color = 0xFFC24A; }
		default -> { return; }
		}
		// Fades in over the first 4 ticks and out over the last 12. Example: age 2 gives 0.5, age
		// 74 gives 0.5, and age 80 gives 0.
		float alpha = centerAge > CENTER_TTL - 12
			? Math.max(0f, (CENTER_TTL - centerAge) / 12f) : Math.min(1f, centerAge / 4f);
		// Nearly invisible frames are skipped entirely.
		if (alpha <= 0.02f) return;
		Component text = Component.translatable(key);
		int sw = client.getWindow().getGuiScaledWidth();
		int sh = client.getWindow().getGuiScaledHeight();
		int w = client.font.width(text);
		// Centered horizontally, one third down the screen.
		int x = (sw - w) / 2;
		int y = sh / 3;
		// Black backdrop, padded 6 px at the sides, whose alpha peaks at 204.
		graphics.fill(x - 6, y - 4, x + w + 6, y + 12, Math.round(204f * alpha) << 24);
		graphics.text(client.font, text, x, y,
			(Math.round(alpha * 255f) << 24) | (color & 0xFFFFFF), false);
	}

	private static int computeFoodRowTop(int screenHeight, Player player) {
		int top = screenHeight - HUD_BOTTOM_OFFSET;
		// Worn armor adds a row above the food row.
		if (hasArmor(player)) top -= HUD_ROW_STEP;
		if (player.getVehicle() instanceof LivingEntity mount) {
			// Mount health becomes hearts, ten per row. Example: max health 30 gives 15 hearts, 2
			// rows, and 20 px up.
			int maxHealth = Mth.ceil(mount.getMaxHealth() / 2.0F);
			int rows = Mth.ceil(maxHealth / 10.0F);
			top -= HUD_ROW_STEP * rows;
		}
		return top;
	}

	private static boolean hasArmor(Player player) {
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && !player.getItemBySlot(slot).isEmpty()) return true;
		}
		return false;
	}

	private static boolean shouldLiftAboveAirBubbles(Player player) {
		// Air bubbles show underwater or whenever air is below maximum.
		return player.isUnderWater() || player.getAirSupply() < player.getMaxAirSupply();
	}

	private static void drawVideoSidearmSlot(GuiGraphicsExtractor graphics, Minecraft client, Player player) {
		int kind = ConduitVideoClientState.sidearmKind();
		int ticks = ConduitVideoClientState.sidearmTicks();
		boolean cooling = false;
		// An active sidearm takes priority. Otherwise the cooldown is shown greyed, and nothing is
		// drawn if neither exists.
		if (kind == 0 || ticks <= 0) {
			kind = ConduitVideoClientState.sidearmCooldownKind();
			ticks = ConduitVideoClientState.sidearmCooldown();
			cooling = true;
			if (kind == 0 || ticks <= 0) return;
		}
		// Kind 1 is radiant, and any other non-zero kind uses the infamous look.
		boolean radiant = kind == 1;
		int scaledWidth = client.getWindow().getGuiScaledWidth();
		int scaledHeight = client.getWindow().getGuiScaledHeight();
		boolean dominantRight = player.getMainArm() == HumanoidArm.RIGHT;
		// Placed 3 px outside a span 91 px either side of center, on the main-arm side.
		int x = dominantRight ? scaledWidth / 2 + 91 + 3 : scaledWidth / 2 - 91 - SIDEARM_SLOT - 3;
		// Clamped so the 22 px slot stays at least 2 px inside the screen.
		x = Mth.clamp(x, 2, Math.max(2, scaledWidth - SIDEARM_SLOT - 2));
		int y = Mth.clamp(scaledHeight - 23, 2, Math.max(2, scaledHeight - SIDEARM_SLOT - 1));
		int primary = cooling ? (radiant ? 0xFF496A76 : 0xFF79424D) : (radiant ? 0xFF68D9FF : 0xFFE9325D);
		int highlight = cooling ? 0xFF9A9DA3 : (radiant ? 0xFFE7FBFF : 0xFFFFA1B6);
		int border = cooling ? 0xFF252A30 : (radiant ? 0xFF16384C : 0xFF501426);
		int fill = cooling ? 0xEE090B0E : (radiant ? 0xEE07111A : 0xEE18070C);
		// Layers, drawn in order: dark outer frame, border, inner fill, then a lit top and left
		// edge and a dark right and bottom edge.
		graphics.fill(x - 1, y - 1, x + SIDEARM_SLOT + 1, y + SIDEARM_SLOT + 1, 0xE0000000);
		graphics.fill(x, y, x + SIDEARM_SLOT, y + SIDEARM_SLOT, border);
		graphics.fill(x + 1, y + 1, x + SIDEARM_SLOT - 1, y + SIDEARM_SLOT - 1, fill);
		graphics.fill(x + 1, y + 1, x + SIDEARM_SLOT - 1, y + 2, primary);
		graphics.fill(x + 1, y + 2, x + 2, y + SIDEARM_SLOT - 2, primary);
		graphics.fill(x + SIDEARM_SLOT - 2, y + 2, x + SIDEARM_SLOT - 1, y + SIDEARM_SLOT - 1, 0xFF05070A);
		graphics.fill(x + 2, y + SIDEARM_SLOT - 2, x + SIDEARM_SLOT - 1, y + SIDEARM_SLOT - 1, 0xFF05070A);

		Identifier texture = radiant ? VIDEO_SIDEARM_HERO_TEXTURE : VIDEO_SIDEARM_INFAMOUS_TEXTURE;
		// The whole 32x32 texture is scaled into an 18x18 square.
		graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x + 2, y + 1, 0f, 0f, 18, 18, 32, 32, 32, 32);
		// A translucent dark overlay greys the icon during cooldown.
		if (cooling) graphics.fill(x + 2, y + 1, x + 20, y + 19, 0x72000000);

		// Cooldown is measured against a fixed 200 ticks. The active duration is floored at 1 so
		// it is never a zero divisor.
		int maxDuration = cooling ? 200 : Math.max(1, ConduitVideoClientState.sidearmDurationTicks());
		// Progress in 18 px. Example: 100 of 200 ticks gives 9 px, and the clamp keeps at least 1
		// px visible.
		int filled = Mth.clamp(Math.round(18f * ticks / maxDuration), 1, 18);
		graphics.fill(x + 2, y + 19, x + 20, y + 21, 0xE005070A);
		graphics.fill(x + 2, y + 19, x + 2 + filled, y + 20, primary);
		graphics.fill(x + 2, y + 20, x + 2 + filled, y + 21, border);

		// Small "R" badge in the top-left corner of the slot.
		graphics.fill(x + 1, y + 1, x + 7, y + 8, 0xD005070A);
		drawTinyR(graphics, x + 2, y + 2, highlight);
	}

	private static void drawTinyR(GuiGraphicsExtractor graphics, int x, int y, int color) {
		// Each entry is one 3-bit row of a 3x5 glyph, with the highest bit as the leftmost column.
		int[] rows = {0b111, 0b101, 0b111, 0b110, 0b101};
		for (int row = 0; row < rows.length; row++) {
			for (int column = 0; column < 3; column++) {
				// Bit 2 - column selects the column: column 0 tests 0b100, and column 2 tests
				// 0b001.
				if ((rows[row] & (1 << (2 - column))) != 0) {
					graphics.fill(x + column, y + row, x + column + 1, y + row + 1, color);
				}
			}
		}
	}
}
