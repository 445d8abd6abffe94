/*
 * Defines the phantom power's fixed skill tree as ten nodes branching from a free core, the only
 * node unlocked by default. The upper and lower branches have three nodes each, and the middle
 * branch has two. ECLIPSE, at level 4 and cost 2, lists the last node of each branch as a parent.
 * nodeId maps shared role names onto these ids.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class PhantomSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.phantom";

    public static final String CORE = "phantom.shade_core";
    public static final String ASSASSINATE = "phantom.assassinate";
    public static final String UMBRAL_SNARE = "phantom.umbral_snare";
    public static final String STRANGLING_DARK = "phantom.strangling_dark";
    public static final String NYCTOPHOBIA = "phantom.nyctophobia";
    public static final String TWIN_SHADE = "phantom.twin_shade";
    public static final String DARK_MENDING = "phantom.dark_mending";
    public static final String SILENT_STEP = "phantom.silent_step";
    public static final String UMBRAL_REACH = "phantom.umbral_reach";
    public static final String ECLIPSE = "phantom.eclipse";

    /**
     * Branch rows sit at y -160, 0 and 160 with x steps of 170; the shorter middle branch means
     * TWIN_SHADE, at level 2, is a direct parent of ECLIPSE.
     */
    private static final List<SkillNode> NODES = List.of(
            node(CORE, 0, 0, 1, 0),

            node(ASSASSINATE, 170, -160, 1, 1, CORE),
            node(UMBRAL_SNARE, 340, -160, 2, 1, ASSASSINATE),
            node(STRANGLING_DARK, 510, -160, 3, 1, UMBRAL_SNARE),

            node(NYCTOPHOBIA, 170, 0, 1, 1, CORE),
            node(TWIN_SHADE, 340, 0, 2, 1, NYCTOPHOBIA),

            node(DARK_MENDING, 170, 160, 1, 1, CORE),
            node(SILENT_STEP, 340, 160, 2, 1, DARK_MENDING),
            node(UMBRAL_REACH, 510, 160, 3, 1, SILENT_STEP),

            node(ECLIPSE, 690, 0, 4, 2, STRANGLING_DARK, TWIN_SHADE, UMBRAL_REACH)
    );

    private PhantomSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    public static boolean isDefaultUnlocked(String id) {
        return CORE.equals(id);
    }

    /**
     * Example: "signature" resolves to UMBRAL_SNARE, a mid-branch node, and "mobility" to
     * SILENT_STEP; unknown roles give an empty string.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "mobility" -> SILENT_STEP;
            case "pressure" -> ASSASSINATE;
            case "sustain" -> DARK_MENDING;
            case "control" -> NYCTOPHOBIA;
            case "signature" -> UMBRAL_SNARE;
            case "overcharge" -> TWIN_SHADE;
            case "mastery" -> ECLIPSE;
            default -> "";
        };
    }

    /**
     * Nodes are built with KarmaRequirement.ANY, so none of this tree's unlocks depend on karma.
     */
    private static SkillNode node(String id, int x, int y, int level, int cost, String... parents) {
        return new SkillNode(id,
                "compoundvmod.skill." + id + ".title",
                "compoundvmod.skill." + id + ".desc",
                x, y, level, cost, KarmaRequirement.ANY, List.of(parents));
    }
}
