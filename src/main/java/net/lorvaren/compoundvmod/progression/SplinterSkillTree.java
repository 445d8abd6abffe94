/*
 * Defines the eight-node splinter tree and maps node ids back to icon names. Unlike the other
 * hand-built trees, nodes() builds a new list on every call.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class SplinterSkillTree {
	public static final String POWER_KEY = "effect.compoundvmod.splinter";
	public static final String CORE = "splinter.core";
	public static final String COORDINATED_ASSAULT = "splinter.coordinated_assault";
	public static final String THIRD_BODY = "splinter.third_body";
	public static final String INSTINCTIVE_TRANSFER = "splinter.instinctive_transfer";
	public static final String FOURTH_BODY = "splinter.fourth_body";
	public static final String TACTICAL_SCATTER = "splinter.tactical_scatter";
	public static final String FIFTH_BODY = "splinter.fifth_body";
	public static final String ONE_MIND = "splinter.one_mind";

	private SplinterSkillTree() {
	}

	public static List<SkillNode> nodes() {
		// Third_body feeds two level-2 nodes, and fifth_body lists both of them as parents.
		// One_mind lists instinctive_transfer and fifth_body, needs level 4 and costs 2.
		return List.of(
				node(CORE, "divided_self", 0, 0, 1, 0),
				node(COORDINATED_ASSAULT, "coordinated_assault", 170, -120, 1, 1, CORE),
				node(THIRD_BODY, "third_body", 170, 120, 1, 1, CORE),
				node(INSTINCTIVE_TRANSFER, "instinctive_transfer", 355, -180, 2, 1, COORDINATED_ASSAULT),
				node(FOURTH_BODY, "fourth_body", 355, 0, 2, 1, THIRD_BODY),
				node(TACTICAL_SCATTER, "tactical_scatter", 355, 180, 2, 1, THIRD_BODY),
				node(FIFTH_BODY, "fifth_body", 545, 70, 3, 1, FOURTH_BODY, TACTICAL_SCATTER),
				node(ONE_MIND, "one_mind", 725, 0, 4, 2, INSTINCTIVE_TRANSFER, FIFTH_BODY));
	}

	/**
	 * Strips the prefix, so splinter.third_body gives third_body and the core gives core, not
	 * divided_self. Ids without the prefix throw IllegalArgumentException.
	 */
	public static String iconName(String nodeId) {
		if (!nodeId.startsWith("splinter.")) throw new IllegalArgumentException("Not a Splinter skill node: " + nodeId);
		return nodeId.substring("splinter.".length());
	}

	/**
	 * The title key is separate from the id, so CORE reads
	 * compoundvmod.skill.splinter.divided_self.title.
	 */
	private static SkillNode node(String id, String key, int x, int y, int level, int cost, String... parents) {
		return new SkillNode(id, "compoundvmod.skill.splinter." + key + ".title",
				"compoundvmod.skill.splinter." + key + ".desc", x, y, level, cost, KarmaRequirement.ANY, List.of(parents));
	}
}
