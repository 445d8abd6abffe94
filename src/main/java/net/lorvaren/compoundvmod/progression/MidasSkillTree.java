/*
 * Defines the Midas power's fixed skill tree as ten nodes in three rows below a free core, which
 * is the only node unlocked by default. The upper row has two nodes, and the middle and lower rows
 * have three each. GOLDEN_AGE, at level 4 and cost 2, lists the end of all three rows as parents.
 * nodeId maps shared role names onto ids, in an order that does not follow the rows.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class MidasSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.midas";

    public static final String CORE = "midas.golden_touch";
    public static final String AURIC_PLATING = "midas.auric_plating";
    public static final String DENSE_FORM = "midas.dense_form";
    public static final String GOLD_RUSH = "midas.gold_rush";
    public static final String ALCHEMICAL_HEART = "midas.alchemical_heart";
    public static final String KINGS_RANSOM = "midas.kings_ransom";
    public static final String MIDAS_GRIP = "midas.midas_grip";
    public static final String AURUM_LOCK = "midas.aurum_lock";
    public static final String GILDED_CHAIN = "midas.gilded_chain";
    public static final String GOLDEN_AGE = "midas.golden_age";

    /**
     * Rows sit at y -170, 0 and 170 and advance 180 in x per step after the first; GOLDEN_AGE at x
     * 720 lines up past the longest rows, whose ends are at 530.
     */
    private static final List<SkillNode> NODES = List.of(
            node(CORE, 0, 0, 1, 0),

            node(AURIC_PLATING, 170, -170, 1, 1, CORE),
            node(DENSE_FORM, 350, -170, 2, 1, AURIC_PLATING),

            node(GOLD_RUSH, 170, 0, 1, 1, CORE),
            node(ALCHEMICAL_HEART, 350, 0, 2, 1, GOLD_RUSH),
            node(KINGS_RANSOM, 530, 0, 3, 1, ALCHEMICAL_HEART),

            node(MIDAS_GRIP, 170, 170, 1, 1, CORE),
            node(AURUM_LOCK, 350, 170, 2, 1, MIDAS_GRIP),
            node(GILDED_CHAIN, 530, 170, 3, 1, AURUM_LOCK),

            node(GOLDEN_AGE, 720, 0, 4, 2, DENSE_FORM, KINGS_RANSOM, GILDED_CHAIN)
    );

    private MidasSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    /**
     * String.equals returns false for null, so a null id counts as not unlocked rather than
     * throwing.
     */
    public static boolean isDefaultUnlocked(String id) {
        return CORE.equals(id);
    }

    /**
     * Example: "overcharge" resolves to DENSE_FORM, the end of the short upper row, while
     * "signature" resolves to GILDED_CHAIN; an unknown role gives an empty string.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "mobility" -> GOLD_RUSH;
            case "pressure" -> MIDAS_GRIP;
            case "sustain" -> ALCHEMICAL_HEART;
            case "control" -> AURUM_LOCK;
            case "signature" -> GILDED_CHAIN;
            case "overcharge" -> DENSE_FORM;
            case "mastery" -> GOLDEN_AGE;
            default -> "";
        };
    }

    /**
     * Same key format and ANY requirement as the other trees' node factories, so a change to
     * either must be made in each of them to keep the trees consistent.
     */
    private static SkillNode node(String id, int x, int y, int level, int cost, String... parents) {
        return new SkillNode(id,
                "compoundvmod.skill." + id + ".title",
                "compoundvmod.skill." + id + ".desc",
                x, y, level, cost, KarmaRequirement.ANY, List.of(parents));
    }
}
