/*
 * Defines the eight-node resonance tree as a static list and maps generic role names onto its
 * differently named nodes. PowerSkillTrees uses CORE as the only default unlock and routes its
 * nodeId lookups through the switch below.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class ResonanceSkillTree {
	public static final String POWER_KEY = "effect.compoundvmod.resonance";
	public static final String CORE = "resonance.echo_chamber";
	public static final String DEEP_LISTENING = "resonance.deep_listening";
	public static final String RECOIL_STEP = "resonance.recoil_step";
	public static final String SHATTERING_NOTE = "resonance.shattering_note";
	public static final String ECHO_RECOVERY = "resonance.echo_recovery";
	public static final String FOCUSED_CONE = "resonance.focused_cone";
	public static final String AFTERSHOCK = "resonance.aftershock";
	public static final String LIVING_RESONATOR = "resonance.living_resonator";

	/**
	 * Two parallel chains at y -140 and 140 leave the core and each gain one level every 170 in x.
	 * They merge at living_resonator, which needs level 4 and costs 2.
	 */
	private static final List<SkillNode> NODES = List.of(
			node(CORE, 0, 0, 1, 0),
			node(DEEP_LISTENING, 170, -140, 1, 1, CORE),
			node(RECOIL_STEP, 170, 140, 1, 1, CORE),
			node(SHATTERING_NOTE, 340, -140, 2, 1, DEEP_LISTENING),
			node(ECHO_RECOVERY, 340, 140, 2, 1, RECOIL_STEP),
			node(FOCUSED_CONE, 510, -140, 3, 1, SHATTERING_NOTE),
			node(AFTERSHOCK, 510, 140, 3, 1, ECHO_RECOVERY),
			node(LIVING_RESONATOR, 680, 0, 4, 2, FOCUSED_CONE, AFTERSHOCK)
	);

	private ResonanceSkillTree() {
	}

	public static List<SkillNode> nodes() {
		return NODES;
	}

	/**
	 * Only the echo chamber core counts as unlocked by default; every other id, including null,
	 * gives false.
	 */
	public static boolean isDefaultUnlocked(String id) {
		return CORE.equals(id);
	}

	/**
	 * Unknown kinds give an empty string. A null kind throws NullPointerException, because a
	 * switch on a null String does.
	 */
	public static String nodeId(String kind) {
		return switch (kind) {
			case "core" -> CORE;
			case "control" -> DEEP_LISTENING;
			case "mobility" -> RECOIL_STEP;
			case "pressure" -> SHATTERING_NOTE;
			case "sustain" -> ECHO_RECOVERY;
			case "signature" -> FOCUSED_CONE;
			case "overcharge" -> AFTERSHOCK;
			case "mastery" -> LIVING_RESONATOR;
			default -> "";
		};
	}

	private static SkillNode node(String id, int x, int y, int level, int cost, String... parents) {
		return new SkillNode(id, "compoundvmod.skill." + id + ".title", "compoundvmod.skill." + id + ".desc", x, y, level, cost, KarmaRequirement.ANY, List.of(parents));
	}
}
