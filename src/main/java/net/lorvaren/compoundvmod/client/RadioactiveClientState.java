/*
 * Client-side mirror of the radioactive power's synced state, plus a local prediction of the
 * gather hold so the HUD reacts before the server answers. update stores server values,
 * predictGather advances the prediction and decays the flash, and the getters blend predicted and
 * server values; all state is static and shared, and clear resets it.
 */
package net.lorvaren.compoundvmod.client;

import net.lorvaren.compoundvmod.power.radiation.RadiationTuning;
import net.minecraft.client.Minecraft;

public final class RadioactiveClientState {
	private static int charge;
	private static int blastCooldownTicks;
	private static int overloadCooldownTicks;
	private static int variant;
	/**
	 * Starts far enough in the past that the 80-tick window in shouldRender stays closed until a
	 * sync arrives.
	 */
	private static long lastSyncGameTime = -200L;

	private static int serverState;
	private static float serverBuild;
	private static float serverInstability;

	private static int holdTicks;
	private static boolean predicted;
	private static boolean waitForRelease;

	private static float flash;
	private static float flashO;

	private RadioactiveClientState() {
	}

	public static void update(int newCharge, int newBlastCooldownTicks, int newOverloadCooldownTicks, int state, int build, int instability) {
		// The variant is packed into charge: 200 or more means the golden variant, so 245 decodes
		// to variant 1 with charge 45, then charge is clamped to 0..100.
		variant = newCharge >= 200 ? 1 : 0;
		int decodedCharge = variant == 1 ? newCharge - 200 : newCharge;
		charge = Math.max(0, Math.min(100, decodedCharge));
		blastCooldownTicks = Math.max(0, newBlastCooldownTicks);
		overloadCooldownTicks = Math.max(0, newOverloadCooldownTicks);
		serverState = state;
		// Build and instability arrive as 0..255 and become 0..1 fractions, e.g. 51 gives 0.2.
		serverBuild = build / 255f;
		serverInstability = instability / 255f;

		Minecraft client = Minecraft.getInstance();
		if (client.level != null) {
			lastSyncGameTime = client.level.getGameTime();
		}
	}

	/**
	 * A fresh press starts prediction only with charge of at least 35, no blast cooldown and
	 * server state neither 2 nor 3; a refused press sets waitForRelease so holding the key cannot
	 * start a gather later.
	 */
	public static void predictGather(boolean keyDown) {
		boolean able = charge >= 35
			&& blastCooldownTicks <= 0
			&& serverState != 2
			&& serverState != 3;

		if (!keyDown) {
			predicted = false;
			holdTicks = 0;
			waitForRelease = false;
		} else if (predicted) {
			holdTicks++;
			// Once server state 2 has shown for more than three held ticks, prediction stops until
			// the key is released.
			if (serverState == 2 && holdTicks > 3) {
				predicted = false;
				waitForRelease = true;
			}
		} else if (!waitForRelease) {
			predicted = able;
			holdTicks = able ? 1 : 0;
			waitForRelease = !able;
		}

		// flashO keeps the previous value for flashAmount's interpolation; each call scales flash
		// by 0.8, e.g. 1.0 to 0.8 to 0.64, snapping to zero below 0.01.
		flashO = flash;
		flash *= 0.80f;
		if (flash < 0.01f) {
			flash = 0f;
		}
	}

	/** Hidden while the Uranium Field suppresses power rendering. */
	public static boolean shouldRender() {
		if (UraniumFieldClientState.suppressesPowerRendering()) {
			return false;
		}
		Minecraft client = Minecraft.getInstance();
		// Stays visible at zero charge for 80 ticks after the last sync.
		return client.player != null
			&& client.level != null
			&& (charge > 0 || client.level.getGameTime() - lastSyncGameTime < 80L);
	}

	public static void clear() {
		charge = 0;
		blastCooldownTicks = 0;
		overloadCooldownTicks = 0;
		variant = 0;
		lastSyncGameTime = -200L;
		serverState = 0;
		serverInstability = 0f;
		serverBuild = 0f;
		holdTicks = 0;
		predicted = false;
		waitForRelease = false;
		flashO = flash = 0f;
	}

	public static int charge() {
		return charge;
	}

	public static int blastCooldownTicks() {
		return blastCooldownTicks;
	}

	public static int overloadCooldownTicks() {
		return overloadCooldownTicks;
	}

	public static int variant() {
		return variant;
	}

	public static boolean isGoldenVariant() {
		return variant == 1;
	}

	public static boolean charging() {
		return predicted
			|| serverState == 1
			|| serverState == 3;
	}

	public static boolean predictedCharging() {
		return predicted;
	}

	public static boolean discharging() {
		return serverState == 2;
	}

	public static float dischargeCharge() {
		// While predicting, the larger of the hold-based build and the server build is used, but
		// server build only counts in state 1.
		return predicted
			? Math.max(RadiationTuning.build(holdTicks), serverState == 1 ? serverBuild : 0f)
			: serverBuild;
	}

	public static float instability() {
		return predicted
			? Math.max(RadiationTuning.instability(holdTicks), serverInstability)
			: serverInstability;
	}

	public static boolean unstable() {
		return instability() > 0f;
	}

	public static float chargeAge(float partial) {
		return holdTicks + partial;
	}

	/** True only for the local player's own predicted charge. */
	public static boolean visiblyCharging(int entityId) {
		Minecraft client = Minecraft.getInstance();
		return predicted
			&& client.player != null
			&& client.player.getId() == entityId;
	}

	public static void flash(float strength) {
		flash = Math.max(flash, Math.clamp(strength, 0f, 1f));
	}

	public static float flashAmount(float partial) {
		return flashO + (flash - flashO) * partial;
	}
}
