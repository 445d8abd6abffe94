/*
 * Holds a fixed ten-node graviton tree, built once into an immutable list that `nodes` hands out
 * directly. Three branches leave the mass core at y -160, 0 and 160. The top and bottom branches
 * reach level 3, while the middle one stops at level 2. Meteor, at x 690 with cost 2, lists the
 * ends of all three branches as parents. `nodeId` maps the shared kind names onto these hand-named
 * nodes, so code written against generic kinds can address this tree.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class GravitonSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.graviton";
    public static final String CORE = "graviton.mass_core";
    public static final String CRUSHING_WEIGHT = "graviton.crushing_weight";
    public static final String EVENT_HORIZON = "graviton.event_horizon";
    public static final String BLACK_HOLE = "graviton.black_hole";
    public static final String ZERO_G = "graviton.zero_g";
    public static final String ORBIT = "graviton.orbit";
    public static final String LIGHT_FOOT = "graviton.light_foot";
    public static final String MASS_HUNGER = "graviton.mass_hunger";
    public static final String DENSE_CORE = "graviton.dense_core";
    public static final String METEOR = "graviton.meteor";

    /**
     * Each step along a branch moves 170 units right and raises the level by one. The core costs
     * 0, so it can sit unlocked without spending points.
     */
    private static final List<SkillNode> NODES = List.of(
        node(CORE, 0, 0, 1, 0),
        node(CRUSHING_WEIGHT, 170, -160, 1, 1, CORE),
        node(EVENT_HORIZON, 340, -160, 2, 1, CRUSHING_WEIGHT),
        node(BLACK_HOLE, 510, -160, 3, 1, EVENT_HORIZON),
        node(ZERO_G, 170, 0, 1, 1, CORE),
        node(ORBIT, 340, 0, 2, 1, ZERO_G),
        node(LIGHT_FOOT, 170, 160, 1, 1, CORE),
        node(MASS_HUNGER, 340, 160, 2, 1, LIGHT_FOOT),
        node(DENSE_CORE, 510, 160, 3, 1, MASS_HUNGER),
        node(METEOR, 690, 0, 4, 2, BLACK_HOLE, ORBIT, DENSE_CORE));

    private GravitonSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    /**
     * Only the mass core counts as unlocked from the start; every other id, including null, gives
     * false.
     */
    public static boolean isDefaultUnlocked(String id) {
        return CORE.equals(id);
    }

    /**
     * The mapping does not follow branch depth. For example, "sustain" maps to `DENSE_CORE` at
     * level 3, while "signature" maps to `EVENT_HORIZON` at level 2. An unknown kind returns an
     * empty string, which matches no node id.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> ZERO_G;
            case "mobility" -> LIGHT_FOOT;
            case "pressure" -> CRUSHING_WEIGHT;
            case "sustain" -> DENSE_CORE;
            case "signature" -> EVENT_HORIZON;
            case "overcharge" -> ORBIT;
            case "mastery" -> METEOR;
            default -> "";
        };
    }

    /**
     * Both lang keys derive from the id, so "graviton.meteor" gives
     * "compoundvmod.skill.graviton.meteor.title" and a matching ".desc" key.
     */
    private static SkillNode node(String id, int x, int y, int level, int cost, String... parents) {
        return new SkillNode(id,
            "compoundvmod.skill." + id + ".title",
            "compoundvmod.skill." + id + ".desc",
            x,
            y,
            level,
            cost,
            KarmaRequirement.ANY,
            List.of(parents));
    }
}
