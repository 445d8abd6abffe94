package net.lorvaren.compoundvmod.client;

import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/**
 * Przełączanie kamery na trzecią osobę na czas efektu Conduita. Poprzedni tryb kamery
 * wraca po zejściu efektu, przy blokadzie mocy albo po twardym limicie czasu.
 */
public final class ConduitCinematicClientState {

	/** Twardy limit czasu w tickach, po którym stan wyłącza się sam. */
	private static final int SAFETY_TIMEOUT_TICKS = 220;

	private static boolean active;
	/**
	 * Game time when the camera was enabled; elapsed() measures from here.
	 */
	private static long startTime;
	/**
	 * Null whenever the state is inactive; restored only if it was captured.
	 */
	private static CameraType previousType;

	private ConduitCinematicClientState() {
	}

	public static boolean active() {
		return active && !UraniumFieldClientState.suppressesPowerRendering();
	}

	/** Włącza lub wyłącza kamerę; zapamiętuje i przywraca poprzedni tryb kamery. */
	public static void set(boolean wantActive) {
		// Suppression turns an enable request into a disable, so an active camera is restored.
		if (wantActive && UraniumFieldClientState.suppressesPowerRendering()) {
			wantActive = false;
		}
		// Without this, a second enable would overwrite previousType with THIRD_PERSON_BACK and
		// lose the player's original mode.
		if (wantActive == active) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (wantActive) {
			if (mc.options != null) {
				previousType = mc.options.getCameraType();
				mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			}
			// Without a level the start time is 0; elapsed() then falls back to startTime, giving
			// 0 plus the partial tick.
			startTime = mc.level != null ? mc.level.getGameTime() : 0L;
			active = true;
		} else {
			active = false;
			if (mc.options != null && previousType != null) {
				mc.options.setCameraType(previousType);
			}
			previousType = null;
		}
	}

	/** Czas od włączenia (ticki + ułamek). */
	public static float elapsed(float partialTick) {
		Minecraft mc = Minecraft.getInstance();
		long now = mc.level != null ? mc.level.getGameTime() : startTime;
		// Clamped so a game-time reset (for example a new level) never yields a negative time.
		return Math.max(0L, now - startTime) + partialTick;
	}

	/** Wywoływane co tick klienta - pilnuje trzeciej osoby i sam sprząta kamerę. */
	public static void clientTick() {
		if (!active) {
			return;
		}
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			set(false);
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// Losing the effect, the player or the level restores the camera via set(false) below.
		if (mc.player != null && mc.level != null && mc.player.hasEffect(ModEffects.CONDUIT)) {
			if (mc.options != null && mc.options.getCameraType().isFirstPerson()) {
				// Gracz przełączył na pierwszą osobę - wymuszamy z powrotem trzecią
				// (previousType zostaje do przywrócenia po wyłączeniu)
				mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			}
			// 220 ticks is 11 seconds at 20 ticks per second, even if the effect lasts longer.
			if (elapsed(0.0F) > SAFETY_TIMEOUT_TICKS) {
				set(false);
			}
			return;
		}
		set(false);
	}
}
