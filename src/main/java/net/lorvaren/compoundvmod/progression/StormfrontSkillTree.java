/*
 * Defines the Stormfront skill tree, which mixes eight role ids obtained from GenericTreeLayout.id
 * with four ids written out here. nodes() builds twelve nodes: a free core, two level-1 nodes that
 * each split into two level-2 nodes, one level-3 node after each of those, and a level-4 mastery
 * node that costs 2 and lists all four level-3 nodes as parents. Translation keys come from a
 * separate short key per node rather than from the id. iconName turns either form of id back into
 * a bare name.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class StormfrontSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.stormfront";

    /**
     * The exact text of these ids is decided inside GenericTreeLayout.id. nodeId below makes the
     * same call, so nodeId("core") equals STORM_CORE.
     */
    public static final String STORM_CORE = GenericTreeLayout.id("stormfront", "core");
    public static final String ARC_CONTROL = GenericTreeLayout.id("stormfront", "control");
    public static final String STORM_DASH = GenericTreeLayout.id("stormfront", "mobility");
    public static final String CHAIN_LIGHTNING = GenericTreeLayout.id("stormfront", "pressure");
    public static final String ELECTRIC_ARMOR = GenericTreeLayout.id("stormfront", "sustain");
    public static final String THUNDER_LANCE = GenericTreeLayout.id("stormfront", "signature");
    public static final String TEMPEST_OVERLOAD = GenericTreeLayout.id("stormfront", "overcharge");
    public static final String STORMFRONT_MASTERY = GenericTreeLayout.id("stormfront", "mastery");

    /**
     * These nodes have no role name and use a literal "stormfront." prefix, which iconName strips.
     */
    public static final String GROUNDING_FIELD = "stormfront.grounding_field";
    public static final String FLASH_STEP = "stormfront.flash_step";
    public static final String WHITEOUT = "stormfront.whiteout";
    public static final String STORM_CROWN = "stormfront.storm_crown";

    private StormfrontSkillTree() {
    }

    /**
     * A new immutable list is built on every call rather than cached, so two calls do not return
     * the same list object.
     */
    public static List<SkillNode> nodes() {
        return List.of(
                node(STORM_CORE, "white_tempest", 0, 0, 1, 0),
                node(ARC_CONTROL, "arc_weaver", 165, -145, 1, 1, STORM_CORE),
                node(STORM_DASH, "sky_current", 165, 145, 1, 1, STORM_CORE),
                node(GROUNDING_FIELD, "grounding_field", 340, -245, 2, 1, ARC_CONTROL),
                node(CHAIN_LIGHTNING, "chain_reactor", 340, -75, 2, 1, ARC_CONTROL),
                node(FLASH_STEP, "flash_step", 340, 75, 2, 1, STORM_DASH),
                node(ELECTRIC_ARMOR, "static_skin", 340, 245, 2, 1, STORM_DASH),
                node(WHITEOUT, "whiteout", 520, -245, 3, 1, GROUNDING_FIELD),
                node(THUNDER_LANCE, "skybreaker", 520, -75, 3, 1, CHAIN_LIGHTNING),
                node(STORM_CROWN, "storm_crown", 520, 75, 3, 1, FLASH_STEP),
                node(TEMPEST_OVERLOAD, "overcharge_capacitor", 520, 245, 3, 1, ELECTRIC_ARMOR),
                node(STORMFRONT_MASTERY, "tempest_sovereign", 720, 0, 4, 2, WHITEOUT, THUNDER_LANCE, STORM_CROWN, TEMPEST_OVERLOAD)
        );
    }

    /**
     * Passes any kind straight to GenericTreeLayout.id with the tree name and does no check of its
     * own.
     */
    public static String nodeId(String kind) {
        return GenericTreeLayout.id("stormfront", kind);
    }

    /**
     * Strips whichever prefix matches, testing the generic one first, e.g. "stormfront.flash_step"
     * gives "flash_step". An id with neither prefix throws IllegalArgumentException, and a null id
     * throws NullPointerException from startsWith.
     */
    public static String iconName(String nodeId) {
        String genericPrefix = "generic.stormfront.";
        if (nodeId.startsWith(genericPrefix)) {
            return nodeId.substring(genericPrefix.length());
        }
        String nativePrefix = "stormfront.";
        if (nodeId.startsWith(nativePrefix)) {
            return nodeId.substring(nativePrefix.length());
        }
        throw new IllegalArgumentException("Not a Stormfront skill node: " + nodeId);
    }

    /**
     * The key argument, not the id, builds the translation keys, e.g. key "skybreaker" gives
     * "compoundvmod.skill.stormfront.skybreaker.title" for THUNDER_LANCE. Every node gets
     * KarmaRequirement.ANY.
     */
    private static SkillNode node(String id, String key, int x, int y, int level, int cost, String... parents) {
        return new SkillNode(
                id,
                "compoundvmod.skill.stormfront." + key + ".title",
                "compoundvmod.skill.stormfront." + key + ".desc",
                x,
                y,
                level,
                cost,
                KarmaRequirement.ANY,
                List.of(parents)
        );
    }
}
