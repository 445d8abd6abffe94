/*
 * Defines the Cryo tree: a root, three chains hanging from it, two or three nodes long, and a
 * level 4 node that joins the chains' last nodes, all with no karma requirement. nodeId maps kind
 * names, among them the pressure, sustain and mastery strings that GenericNodePerks checks, to
 * chosen Cryo ids. byId searches the fixed list, and only the core is unlocked by default.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class CryoSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.cryo";
    public static final String CORE = "cryo.frost_core";
    public static final String SHATTER = "cryo.shatter";
    public static final String GLACIAL_SPIKES = "cryo.glacial_spikes";
    public static final String DEEP_FREEZE = "cryo.deep_freeze";
    public static final String ICE_ARMOR = "cryo.ice_armor";
    public static final String FROST_THORNS = "cryo.frost_thorns";
    public static final String WINTER_STRIDE = "cryo.winter_stride";
    public static final String ICE_PATH = "cryo.ice_path";
    public static final String COLD_BLOOD = "cryo.cold_blood";
    public static final String ABSOLUTE_ZERO = "cryo.absolute_zero";

    /**
     * ABSOLUTE_ZERO names DEEP_FREEZE, FROST_THORNS and COLD_BLOOD, the last node of each chain,
     * as its parents.
     */
    private static final List<SkillNode> NODES = List.of(
            node(CORE, 0, 0, 1, 0),
            node(SHATTER, 170, -160, 1, 1, CORE),
            node(GLACIAL_SPIKES, 340, -160, 2, 1, SHATTER),
            node(DEEP_FREEZE, 510, -160, 3, 1, GLACIAL_SPIKES),
            node(ICE_ARMOR, 170, 0, 1, 1, CORE),
            node(FROST_THORNS, 340, 0, 2, 1, ICE_ARMOR),
            node(WINTER_STRIDE, 170, 160, 1, 1, CORE),
            node(ICE_PATH, 340, 160, 2, 1, WINTER_STRIDE),
            node(COLD_BLOOD, 510, 160, 3, 1, ICE_PATH),
            node(ABSOLUTE_ZERO, 690, 0, 4, 2,
                    DEEP_FREEZE, FROST_THORNS, COLD_BLOOD));

    private CryoSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    public static boolean isDefaultUnlocked(String id) {
        return CORE.equals(id);
    }

    /**
     * Linear scan that returns the first node with an equal id, or null when no node matches.
     */
    public static SkillNode byId(String id) {
        for (SkillNode node : NODES) {
            if (node.id().equals(id)) return node;
        }
        return null;
    }

    /**
     * The mapping does not follow chain order: "signature" gives GLACIAL_SPIKES, the second
     * SHATTER step, while DEEP_FREEZE and ICE_PATH have no kind. An unknown kind returns the empty
     * string, which byId does not find, and a null kind makes the String switch throw
     * NullPointerException.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> ICE_ARMOR;
            case "mobility" -> WINTER_STRIDE;
            case "pressure" -> SHATTER;
            case "sustain" -> COLD_BLOOD;
            case "signature" -> GLACIAL_SPIKES;
            case "overcharge" -> FROST_THORNS;
            case "mastery" -> ABSOLUTE_ZERO;
            default -> "";
        };
    }

    /**
     * Uses the same key scheme as the Conduit helper, but every node gets KarmaRequirement.ANY.
     */
    private static SkillNode node(
            String id, int x, int y, int level, int cost, String... parents
    ) {
        return new SkillNode(id,
                "compoundvmod.skill." + id + ".title",
                "compoundvmod.skill." + id + ".desc",
                x, y, level, cost, KarmaRequirement.ANY, List.of(parents));
    }
}
