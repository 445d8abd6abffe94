/*
 * Holds the limb-damage numbers: the health thresholds at which a limb is disabled or detached,
 * the structural damage one hit deals, and the movement penalty from disabled legs.
 */
package net.lorvaren.compoundvmod.limb;

public final class LimbTuning {
	/** Fractions of max health at which a limb is disabled or detached. */
	private static final float DISABLE_HP_FRACTION = 0.16f;
	private static final float DETACH_HP_FRACTION = 0.40f;
	public static final double HEAD_START = 0.78;
	public static final double LEGS_END = 0.45;
	public static final double ARM_SIDE = 0.24;

	private LimbTuning() {}

	/**
	 * The floor of 2 applies whenever max health is below 12.5.
	 */
	public static float disabledAt(float maxHealth) {
		return Math.max(2f, maxHealth * DISABLE_HP_FRACTION);
	}

	public static float detachedAt(float maxHealth) { return Math.max(5f, maxHealth * DETACH_HP_FRACTION); }

	/**
	 * Any non-finite input yields 0. For example, damage 10, intensity 1, power 1, charge 0 and
	 * flag bit clear gives 10*0.86*0.65 = 5.59, which is cut to 1.44 at max health 20.
	 */
	public static float structuralDamage(LimbHitContext hit, float maxHealth) {
		if (!Float.isFinite(hit.damage()) || !Float.isFinite(hit.charge()) || !Float.isFinite(hit.intensity())) return 0f;

		// Proportional to the attack that caused the impact, capped relative to the detach threshold.
		float amount = Math.max(0f, hit.damage())
				* Math.clamp(hit.intensity(), 0f, 4f)
				* (0.8f + 0.06f * Math.clamp(hit.powerLevel(), 1, 6) + 0.3f * Math.clamp(hit.charge(), 0f, 1f))
				* ((hit.flags() & 1) != 0 ? 1f : 0.65f);
		return Math.min(amount, detachedAt(maxHealth) * 0.18f);
	}

	public static double movementPenalty(LimbState state) {
		int legs = Integer.bitCount(state.disabledMask() & (LimbRegion.LEFT_LEG.bit() | LimbRegion.RIGHT_LEG.bit()));
		// Only the two leg bits of the disabled mask are counted.
		return legs == 2 ? -0.55 : legs == 1 ? -0.25 : 0;
	}
}
