/*
 * Defines the six-node speedster tree, built once at class load and shared by every nodes() call.
 * PowerSkillTrees also serves it for the overclocked speedster key, although POWER_KEY names only
 * the plain one.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class SpeedsterSkillTree {
	public static final String POWER_KEY = "effect.compoundvmod.speedster";
	public static final String CORE = "speedster.core";
	public static final String TOP_SPEED = "speedster.top_speed";
	public static final String QUICK_START = "speedster.quick_start";
	public static final String AERODYNAMIC = "speedster.aerodynamic";
	public static final String WATER_STRIDER = "speedster.water_strider";
	public static final String SONIC_MASTER = "speedster.sonic_master";

	/**
	 * Top_speed and quick_start branch from the cost-0 core, then each gains one level-2 node.
	 * Sonic_master joins both branches at level 3 and costs 2.
	 */
	private static final List<SkillNode> NODES = List.of(
			node(CORE, 0, 0, 1, 0),
			node(TOP_SPEED, 150, -90, 1, 1, CORE),
			node(QUICK_START, 150, 90, 1, 1, CORE),
			node(AERODYNAMIC, 320, -90, 2, 1, TOP_SPEED),
			node(WATER_STRIDER, 320, 90, 2, 1, QUICK_START),
			node(SONIC_MASTER, 500, 0, 3, 2, AERODYNAMIC, WATER_STRIDER)
	);

	private SpeedsterSkillTree() {
	}

	public static List<SkillNode> nodes() {
		return NODES;
	}

	/**
	 * Only CORE counts as unlocked by default, matching the single default id forPower gives
	 * speedsters.
	 */
	public static boolean isDefaultUnlocked(String id) {
		return CORE.equals(id);
	}

	private static SkillNode node(String id, int x, int y, int level, int cost, String... parents) {
		return new SkillNode(id, "compoundvmod.skill." + id + ".title", "compoundvmod.skill." + id + ".desc", x, y, level, cost, KarmaRequirement.ANY, List.of(parents));
	}
}
