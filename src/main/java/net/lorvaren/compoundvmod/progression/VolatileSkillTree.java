/*
 * Defines the Volatile skill tree as a fixed eight-node list built once when the class loads. It
 * has a free core, two three-node branches rising from level 1 to level 3, and PERFECT_PLASTICITY
 * at level 4 with cost 2, which lists both branch ends as parents. Each id is also the stem of its
 * translation keys. Callers get the shared list from nodes() and map generic role names to ids
 * with nodeId.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class VolatileSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.volatile";

    public static final String CORE = "volatile.living_sulfur";
    public static final String MOLDED_REACH = "volatile.molded_reach";
    public static final String GEYSER_MOTION = "volatile.geyser_motion";
    public static final String JAGGED_BODY = "volatile.jagged_body";
    public static final String EFFICIENT_DIGESTION = "volatile.efficient_digestion";
    public static final String REACTIVE_CORE = "volatile.reactive_core";
    public static final String CRITICAL_MASS = "volatile.critical_mass";
    public static final String PERFECT_PLASTICITY = "volatile.perfect_plasticity";

    /**
     * The upper branch at y -140 is MOLDED_REACH, JAGGED_BODY and REACTIVE_CORE, and the lower
     * branch at y 140 is GEYSER_MOTION, EFFICIENT_DIGESTION and CRITICAL_MASS. The costs total 8.
     */
    private static final List<SkillNode> NODES = List.of(
            node(CORE, 0, 0, 1, 0),
            node(MOLDED_REACH, 170, -140, 1, 1, CORE),
            node(GEYSER_MOTION, 170, 140, 1, 1, CORE),
            node(JAGGED_BODY, 340, -140, 2, 1, MOLDED_REACH),
            node(EFFICIENT_DIGESTION, 340, 140, 2, 1, GEYSER_MOTION),
            node(REACTIVE_CORE, 510, -140, 3, 1, JAGGED_BODY),
            node(CRITICAL_MASS, 510, 140, 3, 1, EFFICIENT_DIGESTION),
            node(PERFECT_PLASTICITY, 680, 0, 4, 2, REACTIVE_CORE, CRITICAL_MASS)
    );

    private VolatileSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    /**
     * Roles map in list order after the core, so "pressure" gives JAGGED_BODY. Unknown kinds give
     * an empty string, and a null kind throws NullPointerException.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> MOLDED_REACH;
            case "mobility" -> GEYSER_MOTION;
            case "pressure" -> JAGGED_BODY;
            case "sustain" -> EFFICIENT_DIGESTION;
            case "signature" -> REACTIVE_CORE;
            case "overcharge" -> CRITICAL_MASS;
            case "mastery" -> PERFECT_PLASTICITY;
            default -> "";
        };
    }

    /**
     * Keys derive from the id, e.g. "compoundvmod.skill.volatile.critical_mass.desc". Every node
     * gets KarmaRequirement.ANY, and the parents become an immutable list that is empty for the
     * core.
     */
    private static SkillNode node(String id, int x, int y, int level, int cost, String... parents) {
        return new SkillNode(
                id,
                "compoundvmod.skill." + id + ".title",
                "compoundvmod.skill." + id + ".desc",
                x,
                y,
                level,
                cost,
                KarmaRequirement.ANY,
                List.of(parents)
        );
    }
}
