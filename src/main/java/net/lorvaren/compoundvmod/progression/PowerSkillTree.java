/*
 * Holds one power's skill nodes and default-unlocked ids; byId scans the nodes in order and
 * returns the first id match, or null.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public record PowerSkillTree(String powerKey, List<SkillNode> nodes, List<String> defaultUnlocked) {
	public SkillNode byId(String id) {
		for (SkillNode node : nodes) {
			if (node.id().equals(id)) return node;
		}
		return null;
	}

	public boolean isKnown(String id) {
		return byId(id) != null;
	}
}
