/*
 * Defines the Chronos skill tree as a fixed list of nodes with layout positions, tiers, point
 * costs and parent links, plus a lookup from generic kind to node id. Three branches, spaced 160
 * apart vertically, leave the core and join at the tier 4 node at x 690. The middle branch stops
 * at tier 2, while the other two reach tier 3.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

/** Skill tree data for Chronos: node ids, layout, links and costs. */
public final class ChronosSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.chronos";
    public static final String CORE = "chronos.time_sense";
    public static final String TEMPORAL_EDGE = "chronos.temporal_edge";
    public static final String DILATED_FIELD = "chronos.dilated_field";
    public static final String PARADOX_CRUSH = "chronos.paradox_crush";
    public static final String FUTURE_SIGHT = "chronos.future_sight";
    public static final String PERFECT_DODGE = "chronos.perfect_dodge";
    public static final String QUICKSTEP = "chronos.quickstep";
    public static final String REWIND = "chronos.rewind";
    public static final String SECOND_CHANCE = "chronos.second_chance";
    public static final String TIME_LORD = "chronos.time_lord";

    /**
     * The arguments are id, x, y, tier, points and then the parents. Time Lord costs 2 points and
     * lists the last node of each branch as a parent.
     */
    private static final List<SkillNode> NODES = List.of(
            node(CORE, 0, 0, 1, 0),
            node(TEMPORAL_EDGE, 170, -160, 1, 1, CORE),
            node(DILATED_FIELD, 340, -160, 2, 1, TEMPORAL_EDGE),
            node(PARADOX_CRUSH, 510, -160, 3, 1, DILATED_FIELD),
            node(FUTURE_SIGHT, 170, 0, 1, 1, CORE),
            node(PERFECT_DODGE, 340, 0, 2, 1, FUTURE_SIGHT),
            node(QUICKSTEP, 170, 160, 1, 1, CORE),
            node(REWIND, 340, 160, 2, 1, QUICKSTEP),
            node(SECOND_CHANCE, 510, 160, 3, 1, REWIND),
            node(TIME_LORD, 690, 0, 4, 2, PARADOX_CRUSH, PERFECT_DODGE, SECOND_CHANCE));

    private ChronosSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    /**
     * Only the time sense core counts as unlocked by default.
     */
    public static boolean isDefaultUnlocked(String id) {
        return CORE.equals(id);
    }

    /**
     * Kinds do not follow branch order: sustain maps to the tier 3 Second Chance, and overcharge
     * maps to Perfect Dodge on the middle branch. Unmatched kinds return an empty string.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> FUTURE_SIGHT;
            case "mobility" -> QUICKSTEP;
            case "pressure" -> TEMPORAL_EDGE;
            case "sustain" -> SECOND_CHANCE;
            case "signature" -> DILATED_FIELD;
            case "overcharge" -> PERFECT_DODGE;
            case "mastery" -> TIME_LORD;
            default -> "";
        };
    }

    /**
     * Builds keys such as "compoundvmod.skill.chronos.rewind.desc" from the id and gives every
     * node KarmaRequirement.ANY.
     */
    private static SkillNode node(String id, int x, int y, int tier, int points, String... parents) {
        return new SkillNode(
                id,
                "compoundvmod.skill." + id + ".title",
                "compoundvmod.skill." + id + ".desc",
                x,
                y,
                tier,
                points,
                KarmaRequirement.ANY,
                List.of(parents));
    }
}
