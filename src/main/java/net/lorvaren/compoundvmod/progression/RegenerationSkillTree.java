/*
 * Defines the six-node regeneration tree, built once at class load, so nodes() returns the same
 * list every time. Two two-node branches leave the cost-0 core and join at immortal_flesh, which
 * needs level 3 and costs 2.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class RegenerationSkillTree {
	public static final String POWER_KEY = "effect.compoundvmod.regenaration";
	public static final String CORE = "regen.core";
	public static final String RAPID_MEND = "regen.rapid_mend";
	public static final String VITALITY = "regen.vitality";
	public static final String WOUND_MASTERY = "regen.wound_mastery";
	public static final String SECOND_WIND = "regen.second_wind";
	public static final String IMMORTAL_FLESH = "regen.immortal_flesh";

	private static final List<SkillNode> NODES = List.of(
			node(CORE, 0, 0, 1, 0),
			node(RAPID_MEND, 150, -90, 1, 1, CORE),
			node(VITALITY, 150, 90, 1, 1, CORE),
			node(WOUND_MASTERY, 320, -90, 2, 1, RAPID_MEND),
			node(SECOND_WIND, 320, 90, 2, 1, VITALITY),
			node(IMMORTAL_FLESH, 500, 0, 3, 2, WOUND_MASTERY, SECOND_WIND)
	);

	private RegenerationSkillTree() {
	}

	public static List<SkillNode> nodes() {
		return NODES;
	}

	/**
	 * Title and description keys come from the id itself, so regen.core uses
	 * compoundvmod.skill.regen.core.title.
	 */
	private static SkillNode node(String id, int x, int y, int level, int cost, String... parents) {
		return new SkillNode(id, "compoundvmod.skill." + id + ".title", "compoundvmod.skill." + id + ".desc", x, y, level, cost, KarmaRequirement.ANY, List.of(parents));
	}
}
