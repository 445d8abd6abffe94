/*
 * Supplies the radioactive power's nodes by handing a slug and eight names to GenericTreeLayout,
 * and exposes each node id as a constant built from the same slug and role.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class RadioactiveSkillTree {
	public static final String POWER_KEY = "effect.compoundvmod.radioactive";
	public static final String REACTOR_CORE = GenericTreeLayout.id("radioactive", "core");
	public static final String DOSE_CONTROL = GenericTreeLayout.id("radioactive", "control");
	public static final String HAZMAT_STRIDE = GenericTreeLayout.id("radioactive", "mobility");
	public static final String GAMMA_BEAM = GenericTreeLayout.id("radioactive", "pressure");
	public static final String RAD_SHIELD = GenericTreeLayout.id("radioactive", "sustain");
	public static final String MELTDOWN_PULSE = GenericTreeLayout.id("radioactive", "signature");
	public static final String CRITICAL_MASS = GenericTreeLayout.id("radioactive", "overcharge");
	public static final String REACTOR_MASTERY = GenericTreeLayout.id("radioactive", "mastery");

	private RadioactiveSkillTree() {
	}

	public static List<SkillNode> nodes() {
		// The eight names follow the same role order as the constants above, from core through
		// mastery.
		return GenericTreeLayout.nodes("radioactive", "reactor_core", "dose_control", "hazmat_stride", "gamma_beam", "rad_shield", "meltdown_pulse", "critical_mass", "reactor_mastery");
	}

	/**
	 * Any kind is passed through unchecked, so callers get an id even for a role the tree lacks.
	 */
	public static String nodeId(String kind) {
		return GenericTreeLayout.id("radioactive", kind);
	}
}
