/*
 * Describes one skill node: id, localisation keys, layout position, level, cost, karma rule and
 * parent ids.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public record SkillNode(
		String id,
		String titleKey,
		String descriptionKey,
		int x,
		int y,
		int requiredLevel,
		int cost,
		KarmaRequirement karmaRequirement,
		List<String> parents) {
	/**
	 * Treats a null parent list the same as an empty one.
	 */
	public boolean isRoot() {
		return parents == null || parents.isEmpty();
	}
}
