/*
 * Holds a thirteen-node ink tree whose branches cross-link instead of running as separate chains.
 * All three first-tier nodes cost 0, so they are open as soon as their parent is. Several nodes
 * list two parents: `SINK`, `BLACKOUT`, `DEEP_ANCHOR` and `OLD_MAN_MASTERY`. `byId` looks nodes
 * up, and `nodeId` maps generic kind names onto a subset of them.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class InkSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.ink";

    public static final String CORE = "ink.ink_form";

    public static final String FORM_MASTERY = "ink.form_mastery";
    public static final String SHADOW_STEP = "ink.shadow_step";

    public static final String ANCHOR_CONTROL = "ink.anchor_control";
    public static final String ANCHOR_RANGE = "ink.anchor_range";
    public static final String INK_DRAG = "ink.ink_drag";
    public static final String VOID_GRIP = "ink.void_grip";
    public static final String SINK = "ink.sink";
    public static final String BLACKOUT = "ink.blackout";

    public static final String POCKET_STABILIZER = "ink.pocket_stabilizer";
    public static final String DEEP_ANCHOR = "ink.deep_anchor";
    public static final String OLD_MAN_MASTERY = "ink.old_man_mastery";
    public static final String POCKET_DIMENSION = "ink.pocket_dimension";

    /**
     * Parents are plain id strings, so a node can list a parent whose entry appears later in the
     * list. For example, `BLACKOUT` names `SINK` before `SINK`'s entry. Some y values such as -180
     * and 225 are offsets that place two nodes side by side in a column.
     */
    private static final List<SkillNode> NODES = List.of(
        node(CORE,               0,    0,  1, 0),
        node(FORM_MASTERY, 170, -160, 1, 0, CORE),
        node(INK_DRAG, 340, -160, 2, 1, FORM_MASTERY),
        node(VOID_GRIP, 510, -180, 3, 1, INK_DRAG),
        node(BLACKOUT, 680, -150, 4, 1, VOID_GRIP, SINK),
        node(SHADOW_STEP, 170,  -20, 1, 0, CORE),
        node(SINK, 510,  -40, 3, 1, INK_DRAG, SHADOW_STEP),
        node(POCKET_DIMENSION, 760,  -40, 4, 1, SINK),
        node(ANCHOR_CONTROL,     170,  160, 1, 0, CORE),
        node(ANCHOR_RANGE, 340,   95, 2, 1, ANCHOR_CONTROL),
        node(POCKET_STABILIZER, 340,  225, 2, 1, ANCHOR_CONTROL),
        node(DEEP_ANCHOR, 510,  160, 3, 1, ANCHOR_RANGE, POCKET_STABILIZER),
        node(OLD_MAN_MASTERY, 680,   95, 4, 1, SINK, DEEP_ANCHOR));

    private InkSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    /**
     * Scans in list order and returns the first node whose id matches, or null when none does.
     */
    public static SkillNode byId(String id) {
        for (SkillNode node : NODES) {
            if (node.id().equals(id)) return node;
        }
        return null;
    }

    /**
     * "mastery" maps to `POCKET_DIMENSION`, not `OLD_MAN_MASTERY`. Five nodes have no kind:
     * `ANCHOR_CONTROL`, `ANCHOR_RANGE`, `VOID_GRIP`, `BLACKOUT` and `OLD_MAN_MASTERY`. An unknown
     * kind returns an empty string.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> FORM_MASTERY;
            case "mobility" -> SHADOW_STEP;
            case "pressure" -> INK_DRAG;
            case "sustain" -> POCKET_STABILIZER;
            case "signature" -> SINK;
            case "overcharge" -> DEEP_ANCHOR;
            case "mastery" -> POCKET_DIMENSION;
            default -> "";
        };
    }

    /**
     * Keys derive from the id, such as "compoundvmod.skill.ink.sink.title".
     */
    private static SkillNode node(String id, int x, int y, int level, int cost, String... parents) {
        return new SkillNode(id,
            "compoundvmod.skill." + id + ".title",
            "compoundvmod.skill." + id + ".desc",
            x, y, level, cost, KarmaRequirement.ANY, List.of(parents));
    }
}
