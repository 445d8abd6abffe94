/*
 * Defines the weaver power's fixed eight-node skill graph and builds it once into an immutable
 * list. The graph has a root, two three-node branches that each start at the root, and a final
 * node that needs the last node of both branches. nodeId turns category words into node ids, and
 * isDefaultUnlocked treats only the root as already owned.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

/**
 * Skill tree for the weaver power. Titles and descriptions are language keys derived from each node id.
 */
public final class WeaverSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.weaver";

    public static final String CORE = "weaver.silk_gland";
    public static final String WALL_CRAWLER = "weaver.wall_crawler";
    public static final String WATER_RESISTANT_THREAD = "weaver.water_resistant_thread";
    public static final String BARBED_TETHER = "weaver.barbed_tether";
    public static final String SPINNERET_RECOVERY = "weaver.spinneret_recovery";
    public static final String LONG_LINE = "weaver.long_line";
    public static final String REINFORCED_COCOON = "weaver.reinforced_cocoon";
    public static final String APEX_WEAVER = "weaver.apex_weaver";

    /**
     * Along each branch, level rises by one per step, from 1 at the root to 4 at the apex, and x
     * grows by 170 per step. The upper branch sits at y -140, the lower at +140, and the apex is
     * centred at y 0. Cost is 0 for the root, 1 for each branch node and 2 for the apex.
     */
    private static final List<SkillNode> NODES = List.of(
            node(CORE, 0, 0, 1, 0),
            node(WALL_CRAWLER, 170, -140, 1, 1, CORE),
            node(WATER_RESISTANT_THREAD, 170, 140, 1, 1, CORE),
            node(BARBED_TETHER, 340, -140, 2, 1, WALL_CRAWLER),
            node(SPINNERET_RECOVERY, 340, 140, 2, 1, WATER_RESISTANT_THREAD),
            node(LONG_LINE, 510, -140, 3, 1, BARBED_TETHER),
            node(REINFORCED_COCOON, 510, 140, 3, 1, SPINNERET_RECOVERY),
            node(APEX_WEAVER, 680, 0, 4, 2, LONG_LINE, REINFORCED_COCOON));

    private WeaverSkillTree() {
    }

    public static List<SkillNode> nodes() {
        // Returns the List.of result itself, which is unmodifiable, so callers cannot add or
        // remove nodes.
        return NODES;
    }

    public static boolean isDefaultUnlocked(String id) {
        return CORE.equals(id);
    }

    /**
     * An unknown kind yields the empty string rather than null, and a null kind makes the String
     * switch throw NullPointerException.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> WALL_CRAWLER;
            case "mobility" -> WATER_RESISTANT_THREAD;
            case "pressure" -> BARBED_TETHER;
            case "sustain" -> SPINNERET_RECOVERY;
            case "signature" -> LONG_LINE;
            case "overcharge" -> REINFORCED_COCOON;
            case "mastery" -> APEX_WEAVER;
            default -> "";
        };
    }

    /**
     * With no parents given, List.of() produces an empty list, which marks the root. Every node
     * gets KarmaRequirement.ANY.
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
                List.of(parents));
    }
}
