/*
 * Holds the resonance echo values last synced from the server for the HUD: update copies them with
 * clamping, clientTick counts the three cooldowns down locally and eases displayedEcho toward
 * echo, and clear resets everything when the power turns inactive.
 */
package net.lorvaren.compoundvmod.client;

/** Client-side echo mirror for the HUD. */
public final class ResonanceClientState {
	private static boolean active;
	private static int echo;
	private static int maxEcho = 100;
	private static float displayedEcho;
	private static int senseCooldown;
	private static int coneCooldown;
	private static int pulseCooldown;
	private static boolean dampened;

	private ResonanceClientState() {
	}

	public static void update(boolean isActive, int value, int maximum, int senseCd, int coneCd, int pulseCd, boolean isDampened) {
		boolean wasActive = active;
		active = isActive;
		echo = Math.max(0, value);
		// A maximum of at least 1 keeps echo-over-maximum ratios finite.
		maxEcho = Math.max(1, maximum);
		senseCooldown = Math.max(0, senseCd);
		coneCooldown = Math.max(0, coneCd);
		pulseCooldown = Math.max(0, pulseCd);
		dampened = isDampened;
		// On activation the displayed echo jumps straight to the value instead of easing up from
		// 0; deactivation wipes every field through clear.
		if (!wasActive && active) {
			displayedEcho = echo;
		} else if (!active) {
			clear();
		}
	}

	public static void clientTick() {
		if (!active) {
			return;
		}
		if (senseCooldown > 0) {
			senseCooldown--;
		}
		if (coneCooldown > 0) {
			coneCooldown--;
		}
		if (pulseCooldown > 0) {
			pulseCooldown--;
		}
		// Each tick closes a quarter of the gap, e.g. 0 toward 100 goes 25, 43.75, 57.8, and snaps
		// to the target once within 0.05.
		displayedEcho += (echo - displayedEcho) * 0.25f;
		if (Math.abs(echo - displayedEcho) < 0.05f) {
			displayedEcho = echo;
		}
	}

	public static void clear() {
		active = false;
		echo = 0;
		maxEcho = 100;
		displayedEcho = 0f;
		senseCooldown = 0;
		coneCooldown = 0;
		pulseCooldown = 0;
		dampened = false;
	}

	public static boolean active() {
		return active;
	}

	public static int echo() {
		return echo;
	}

	public static int maxEcho() {
		return maxEcho;
	}

	public static float displayedEcho() {
		return displayedEcho;
	}

	public static int senseCooldown() {
		return senseCooldown;
	}

	public static int coneCooldown() {
		return coneCooldown;
	}

	public static int pulseCooldown() {
		return pulseCooldown;
	}

	public static boolean dampened() {
		return dampened;
	}
}
