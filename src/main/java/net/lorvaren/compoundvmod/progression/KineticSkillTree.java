/*
 * Defines the kinetic power's fixed skill tree as an immutable list of eight nodes, each with
 * layout coordinates, a level, a cost, parent ids and translation keys built from its id. The free
 * core node is the only one unlocked by default. Two three-node branches lead from it to a final
 * node that lists both branch ends as parents and costs 2. nodeId maps shared role names onto this
 * tree's ids.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class KineticSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.kinetic";

    public static final String CORE = "kinetic.impact_reservoir";
    public static final String BRACED_BODY = "kinetic.braced_body";
    public static final String SPRING_HEEL = "kinetic.spring_heel";
    public static final String HEAVY_HAND = "kinetic.heavy_hand";
    public static final String HOLDING_PATTERN = "kinetic.holding_pattern";
    public static final String FAULT_LINE = "kinetic.fault_line";
    public static final String RETURN_FORCE = "kinetic.return_force";
    public static final String LIVING_FLYWHEEL = "kinetic.living_flywheel";

    /**
     * x advances 170 per depth step and y separates the upper (-140) and lower (+140) branches;
     * level equals depth, and every parent named must be another node's id in this list.
     */
    private static final List<SkillNode> NODES = List.of(
        node(CORE, 0, 0, 1, 0),
        node(BRACED_BODY, 170, -140, 1, 1, CORE),
        node(SPRING_HEEL, 170, 140, 1, 1, CORE),
        node(HEAVY_HAND, 340, -140, 2, 1, BRACED_BODY),
        node(HOLDING_PATTERN, 340, 140, 2, 1, SPRING_HEEL),
        node(FAULT_LINE, 510, -140, 3, 1, HEAVY_HAND),
        node(RETURN_FORCE, 510, 140, 3, 1, HOLDING_PATTERN),
        node(LIVING_FLYWHEEL, 680, 0, 4, 2, FAULT_LINE, RETURN_FORCE)
    );

    private KineticSkillTree() {}

    public static List<SkillNode> nodes() { return NODES; }

    public static boolean isDefaultUnlocked(String id) {
        return CORE.equals(id);
    }

    /**
     * Example: "control" resolves to BRACED_BODY and "mastery" to LIVING_FLYWHEEL; an unknown role
     * yields an empty string rather than null.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> BRACED_BODY;
            case "mobility" -> SPRING_HEEL;
            case "pressure" -> HEAVY_HAND;
            case "sustain" -> HOLDING_PATTERN;
            case "signature" -> FAULT_LINE;
            case "overcharge" -> RETURN_FORCE;
            case "mastery" -> LIVING_FLYWHEEL;
            default -> "";
        };
    }

    /**
     * Every node gets KarmaRequirement.ANY, so karma never gates this tree; a node with no
     * parents, such as CORE, gets an empty parent list.
     */
    private static SkillNode node(String id, int x, int y, int level, int cost, String... parents) {
        return new SkillNode(id,
            "compoundvmod.skill." + id + ".title",
            "compoundvmod.skill." + id + ".desc",
            x, y, level, cost, KarmaRequirement.ANY, List.of(parents));
    }
}
