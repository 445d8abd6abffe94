/*
 * Defines the Water Life skill tree as a fixed ten-node list built once when the class loads. It
 * has a free core, two four-node branches, and OCEAN_AVATAR at level 4 with cost 2, which lists
 * the end of each branch as a parent. Each id is also the stem of its translation keys. Callers
 * read the shared list with nodes(), test the free node with isDefaultUnlocked, find nodes with
 * byId, and map generic role names with nodeId.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class WaterLifeSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.water_life";

    public static final String CORE = "water_life.ocean_core";
    public static final String TIDAL_DASH = "water_life.tidal_dash";
    public static final String ABYSS_PULL = "water_life.abyss_pull";
    public static final String RIPTIDE = "water_life.riptide";
    public static final String MAELSTROM = "water_life.maelstrom";
    public static final String PRESSURE_BURST = "water_life.pressure_burst";
    public static final String SIREN_ACCORD = "water_life.siren_accord";
    public static final String ABYSSAL_CRUSH = "water_life.abyssal_crush";
    public static final String TIDE_CALLER = "water_life.tide_caller";
    public static final String OCEAN_AVATAR = "water_life.ocean_avatar";

    /**
     * Each branch has two level-2 nodes in a row before its level-3 end, e.g. RIPTIDE and then
     * PRESSURE_BURST. Eight nodes cost 1 and OCEAN_AVATAR costs 2, so the total is 10.
     */
    private static final List<SkillNode> NODES = List.of(
            node(CORE, 0, 0, 1, 0),
            node(TIDAL_DASH, 165, -120, 1, 1, CORE),
            node(RIPTIDE, 330, -120, 2, 1, TIDAL_DASH),
            node(PRESSURE_BURST, 495, -120, 2, 1, RIPTIDE),
            node(ABYSSAL_CRUSH, 660, -120, 3, 1, PRESSURE_BURST),
            node(ABYSS_PULL, 165, 120, 1, 1, CORE),
            node(MAELSTROM, 330, 120, 2, 1, ABYSS_PULL),
            node(SIREN_ACCORD, 495, 120, 2, 1, MAELSTROM),
            node(TIDE_CALLER, 660, 120, 3, 1, SIREN_ACCORD),
            node(OCEAN_AVATAR, 825, 0, 4, 2, ABYSSAL_CRUSH, TIDE_CALLER)
    );

    private WaterLifeSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    /**
     * Only CORE returns true. Because equals is called on CORE, a null or unknown id gives false.
     */
    public static boolean isDefaultUnlocked(String id) {
        return CORE.equals(id);
    }

    /**
     * Linear scan over the ten nodes that returns null when nothing matches, including for a null
     * id, so callers must check the result.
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
     * Roles cross the branches: "control" gives ABYSS_PULL from the lower branch, while "mobility"
     * gives TIDAL_DASH from the upper one. RIPTIDE and MAELSTROM have no role. Unknown kinds give
     * an empty string.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> ABYSS_PULL;
            case "mobility" -> TIDAL_DASH;
            case "pressure" -> PRESSURE_BURST;
            case "sustain" -> SIREN_ACCORD;
            case "signature" -> ABYSSAL_CRUSH;
            case "overcharge" -> TIDE_CALLER;
            case "mastery" -> OCEAN_AVATAR;
            default -> "";
        };
    }

    /**
     * Keys derive from the id, e.g. "compoundvmod.skill.water_life.maelstrom.title". Every node
     * gets KarmaRequirement.ANY, and the parents become an immutable list.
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
