package net.lorvaren.compoundvmod.limb;

/// Body regions; the ordinal indexes limb damage and selects the mask bit.
public enum LimbRegion {
	HEAD,
	TORSO,
	LEFT_ARM,
	RIGHT_ARM,
	LEFT_LEG,
	RIGHT_LEG;

	/**
	 * Value 0b111100 = 60; HEAD and TORSO can never be disabled or detached.
	 */
	public static final int DETACHABLE_MASK = LEFT_ARM.bit() | RIGHT_ARM.bit() | LEFT_LEG.bit() | RIGHT_LEG.bit();

	public int bit() {
		// Reordering constants changes saved damage indices and mask bits.
		return 1 << ordinal();
	}

	public boolean detachable() {
		// Depends on all arms and legs being declared after TORSO.
		return ordinal() >= LEFT_ARM.ordinal();
	}
}
