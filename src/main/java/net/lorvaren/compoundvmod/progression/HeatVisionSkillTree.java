/*
 * Holds a ten-node heat vision tree that serves both the normal and the golden heat vision power
 * keys. The upper branch is a chain of beam levels 2 to 5. The lower branch runs from heat economy
 * through entity and block ignition to clash control. Beam level 6 lists the end of each branch as
 * a parent. `maxUnlockedBeamLevel` turns a node-membership test into a beam strength, `byId` looks
 * nodes up, and `nodeId` maps generic kind names onto this tree.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;
import java.util.function.Predicate;

public final class HeatVisionSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.heat_vision";
    public static final String GOLDEN_POWER_KEY = "effect.compoundvmod.golden_heat_vision";
    public static final String CORE = "heat_vision.thermal_core";
    public static final String BEAM_LEVEL_2 = "heat_vision.beam_level_2";
    public static final String HEAT_ECONOMY = "heat_vision.heat_economy";
    public static final String BEAM_LEVEL_3 = "heat_vision.beam_level_3";
    public static final String ENTITY_IGNITION = "heat_vision.entity_ignition";
    public static final String BEAM_LEVEL_4 = "heat_vision.beam_level_4";
    public static final String BLOCK_IGNITION = "heat_vision.block_ignition";
    public static final String BEAM_LEVEL_5 = "heat_vision.beam_level_5";
    public static final String CLASH_CONTROL = "heat_vision.clash_control";
    public static final String BEAM_LEVEL_6 = "heat_vision.beam_level_6";

    /**
     * Columns sit 165 units apart. `BEAM_LEVEL_6` shares level 4 with `BEAM_LEVEL_5` and
     * `CLASH_CONTROL`, so the tree's final node does not raise the level requirement.
     */
    private static final List<SkillNode> NODES = List.of(
        node(CORE, 0, 0, 1, 0),
        node(BEAM_LEVEL_2, 165, -90, 1, 1, CORE),
        node(BEAM_LEVEL_3, 330, -90, 2, 1, BEAM_LEVEL_2),
        node(BEAM_LEVEL_4, 495, -90, 3, 1, BEAM_LEVEL_3),
        node(BEAM_LEVEL_5, 660, -90, 4, 1, BEAM_LEVEL_4),
        node(HEAT_ECONOMY, 165, 90, 1, 1, CORE),
        node(ENTITY_IGNITION, 330, 90, 2, 1, HEAT_ECONOMY),
        node(BLOCK_IGNITION, 495, 90, 3, 1, ENTITY_IGNITION),
        node(CLASH_CONTROL, 660, 90, 4, 1, BLOCK_IGNITION),
        node(BEAM_LEVEL_6, 825, 0, 4, 1, BEAM_LEVEL_5, CLASH_CONTROL));

    private HeatVisionSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    /**
     * Scans the list in order and returns the first node whose id equals the argument. An id that
     * is not in the tree returns null, so callers must check for it.
     */
    public static SkillNode byId(String id) {
        for (SkillNode node : NODES) {
            if (node.id().equals(id)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Both keys give true, so the golden variant reuses this same tree and its beam levels.
     */
    public static boolean isHeatVisionPower(String powerKey) {
        return POWER_KEY.equals(powerKey) || GOLDEN_POWER_KEY.equals(powerKey);
    }

    /**
     * No kind maps to `BLOCK_IGNITION` or `CLASH_CONTROL`, so generic callers cannot reach those
     * two nodes by kind. An unknown kind returns an empty string.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> BEAM_LEVEL_2;
            case "mobility" -> HEAT_ECONOMY;
            case "pressure" -> BEAM_LEVEL_3;
            case "sustain" -> ENTITY_IGNITION;
            case "signature" -> BEAM_LEVEL_4;
            case "overcharge" -> BEAM_LEVEL_5;
            case "mastery" -> BEAM_LEVEL_6;
            default -> "";
        };
    }

    /**
     * Tests from the highest level down and returns the first hit, so the result does not depend
     * on the predicate respecting tree order. For example, holding `BEAM_LEVEL_4` without 5 or 6
     * gives 4 even if `BEAM_LEVEL_2` tests false. With no beam node held, the base level 1 is
     * returned.
     */
    public static int maxUnlockedBeamLevel(Predicate<String> hasNode) {
        if (hasNode.test(BEAM_LEVEL_6)) return 6;
        if (hasNode.test(BEAM_LEVEL_5)) return 5;
        if (hasNode.test(BEAM_LEVEL_4)) return 4;
        if (hasNode.test(BEAM_LEVEL_3)) return 3;
        if (hasNode.test(BEAM_LEVEL_2)) return 2;
        return 1;
    }

    /**
     * Title and description keys come from the id, such as
     * "compoundvmod.skill.heat_vision.beam_level_6.title".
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
