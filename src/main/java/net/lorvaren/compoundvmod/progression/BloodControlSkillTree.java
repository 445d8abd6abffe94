/*
 * Defines the Blood Control skill tree as a fixed list of nodes, each with a layout position,
 * tier, point cost and parent ids, plus lookups by node id and by generic kind. Three branches
 * leave the core and meet again at the tier 4 node, which lists the end of each branch as a
 * parent.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

/** Skill tree data for Blood Control. */
public final class BloodControlSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.blood_control";
    public static final String CORE = "blood_control.hematic_core";
    public static final String RUPTURE = "blood_control.rupture";
    public static final String BLOOD_SPEAR = "blood_control.blood_spear";
    public static final String HEAD_POP = "blood_control.head_pop";
    public static final String BLOOD_WEB = "blood_control.blood_web";
    public static final String BLOOD_SENSE = "blood_control.blood_sense";
    public static final String BLOOD_STORAGE = "blood_control.blood_storage";
    public static final String CRIMSON_OVERLOAD = "blood_control.crimson_overload";
    public static final String MASS_RUPTURE = "blood_control.mass_rupture";

    /**
     * The arguments are id, x, y, tier, points and then the parents. The core costs 0 points and
     * has no parents, and the final node costs 2 points.
     */
    private static final List<SkillNode> NODES = List.of(
            node(CORE, 0, 0, 1, 0),
            node(RUPTURE, 170, -150, 1, 1, CORE),
            node(BLOOD_SPEAR, 340, -150, 2, 1, RUPTURE),
            node(HEAD_POP, 510, -150, 3, 1, BLOOD_SPEAR),
            node(BLOOD_WEB, 170, 0, 1, 1, CORE),
            node(BLOOD_SENSE, 170, 150, 1, 1, CORE),
            node(BLOOD_STORAGE, 340, 150, 2, 1, BLOOD_SENSE),
            node(CRIMSON_OVERLOAD, 510, 150, 3, 1, BLOOD_STORAGE),
            node(MASS_RUPTURE, 690, 0, 4, 2, HEAD_POP, CRIMSON_OVERLOAD, BLOOD_WEB));

    private BloodControlSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    /**
     * Only the core node counts as unlocked by default.
     */
    public static boolean isDefaultUnlocked(String id) {
        return CORE.equals(id);
    }

    /**
     * The mapping does not follow branch order: pressure maps to Rupture and signature to Blood
     * Spear. Any kind without a case returns an empty string rather than null.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> BLOOD_WEB;
            case "mobility" -> BLOOD_SENSE;
            case "pressure" -> RUPTURE;
            case "sustain" -> BLOOD_STORAGE;
            case "signature" -> BLOOD_SPEAR;
            case "overcharge" -> CRIMSON_OVERLOAD;
            case "mastery" -> MASS_RUPTURE;
            default -> "";
        };
    }

    /**
     * This is a linear search over the list, and it returns null when no node id matches.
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
     * Title and description keys are built from the id, for example
     * "compoundvmod.skill.blood_control.rupture.title". Every node in this tree uses
     * KarmaRequirement.ANY.
     */
    private static SkillNode node(
            String id,
            int x,
            int y,
            int tier,
            int points,
            String... parents) {
        return new SkillNode(
                id,
                "compoundvmod.skill." + id + ".title",
                "compoundvmod.skill." + id + ".desc",
                x,
                y,
                tier,
                points,
                KarmaRequirement.ANY,
                List.of(parents));
    }
}
