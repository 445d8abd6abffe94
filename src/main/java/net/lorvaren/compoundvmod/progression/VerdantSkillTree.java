/*
 * Defines the Verdant skill tree as a fixed eight-node list built once when the class loads. It
 * has a free core, two three-node branches running from level 1 to level 3, and a level-4 node
 * that costs 2 and lists the last node of each branch as parents. Each id is also the stem of its
 * translation keys. nodes() returns the shared list, isDefaultUnlocked treats only the core as
 * free, and nodeId maps generic role names onto these ids.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class VerdantSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.verdant";

    public static final String CORE = "verdant.sapling_heart";
    public static final String SUN_DRINKER = "verdant.sun_drinker";
    public static final String RIVER_ROOTS = "verdant.river_roots";
    public static final String BINDING_VINES = "verdant.binding_vines";
    public static final String NURTURING_BLOOM = "verdant.nurturing_bloom";
    public static final String BRIAR_CIRCLE = "verdant.briar_circle";
    public static final String EVERGREEN = "verdant.evergreen";
    public static final String WORLDROOT = "verdant.worldroot";

    /**
     * The upper branch runs SUN_DRINKER, BINDING_VINES and BRIAR_CIRCLE along y -140, and the
     * lower one runs along y 140. The costs sum to 8.
     */
    private static final List<SkillNode> NODES = List.of(
            node(CORE, 0, 0, 1, 0),
            node(SUN_DRINKER, 170, -140, 1, 1, CORE),
            node(RIVER_ROOTS, 170, 140, 1, 1, CORE),
            node(BINDING_VINES, 340, -140, 2, 1, SUN_DRINKER),
            node(NURTURING_BLOOM, 340, 140, 2, 1, RIVER_ROOTS),
            node(BRIAR_CIRCLE, 510, -140, 3, 1, BINDING_VINES),
            node(EVERGREEN, 510, 140, 3, 1, NURTURING_BLOOM),
            node(WORLDROOT, 680, 0, 4, 2, BRIAR_CIRCLE, EVERGREEN)
    );

    private VerdantSkillTree() {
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
     * Roles follow the tree's shape, e.g. "signature" gives BRIAR_CIRCLE, the level-3 node of the
     * upper branch. Unknown kinds give an empty string, and a null kind throws
     * NullPointerException.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> SUN_DRINKER;
            case "mobility" -> RIVER_ROOTS;
            case "pressure" -> BINDING_VINES;
            case "sustain" -> NURTURING_BLOOM;
            case "signature" -> BRIAR_CIRCLE;
            case "overcharge" -> EVERGREEN;
            case "mastery" -> WORLDROOT;
            default -> "";
        };
    }

    /**
     * Title and description keys derive from the id, e.g.
     * "compoundvmod.skill.verdant.evergreen.desc". Every node gets KarmaRequirement.ANY, and the
     * parents become an immutable list.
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
