/*
 * Defines the Starlight skill tree as a fixed ten-node list built once when the class loads, and
 * offers lookups over it. Each id is both the node's identity and the stem of its translation
 * keys, so renaming one changes both. Callers read the shared list through nodes(), test the free
 * starting node with isDefaultUnlocked, find a node with byId, and turn a generic role name into
 * this tree's id with nodeId.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class StarlightSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.starlight";

    public static final String CORE = "starlight.light_core";
    public static final String RADIANT_BLAST = "starlight.radiant_blast";
    public static final String BLINDING_FLASH = "starlight.blinding_flash";
    public static final String OVERLOAD_BEAM = "starlight.overload_beam";
    public static final String ILLUMINATE = "starlight.illuminate";
    public static final String LIGHT_BOMB = "starlight.light_bomb";
    public static final String PHOTON_CHARGE = "starlight.photon_charge";
    public static final String RADIANT_FLIGHT = "starlight.radiant_flight";
    public static final String AERIAL_GRACE = "starlight.aerial_grace";
    public static final String STARFALL = "starlight.starfall";

    /**
     * The core costs 0 and has no parents. Three branches, of three, two and three nodes, all lead
     * to STARFALL, which sits at level 4, costs 2 and lists one parent from each branch, so the
     * costs sum to 10. Parents are given as the same constants used for ids, so they match entries
     * in this list.
     */
    private static final List<SkillNode> NODES = List.of(
            node(CORE, 0, 0, 1, 0),
            node(RADIANT_BLAST, 170, -160, 1, 1, CORE),
            node(BLINDING_FLASH, 340, -160, 2, 1, RADIANT_BLAST),
            node(OVERLOAD_BEAM, 510, -160, 3, 1, BLINDING_FLASH),
            node(ILLUMINATE, 170, 0, 1, 1, CORE),
            node(LIGHT_BOMB, 340, 0, 2, 1, ILLUMINATE),
            node(PHOTON_CHARGE, 170, 160, 1, 1, CORE),
            node(RADIANT_FLIGHT, 340, 160, 2, 1, PHOTON_CHARGE),
            node(AERIAL_GRACE, 510, 160, 3, 1, RADIANT_FLIGHT),
            node(STARFALL, 690, 0, 4, 2, OVERLOAD_BEAM, LIGHT_BOMB, AERIAL_GRACE)
    );

    private StarlightSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    /**
     * Only CORE returns true. Because equals is called on CORE, a null or unknown id gives false
     * instead of throwing.
     */
    public static boolean isDefaultUnlocked(String id) {
        return CORE.equals(id);
    }

    /**
     * Linear scan over the ten nodes that returns null when nothing matches, so callers must check
     * the result. A null id also yields null.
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
     * Maps a role name to one node, e.g. "signature" gives OVERLOAD_BEAM. Unknown kinds give an
     * empty string, not null, and a null kind throws NullPointerException because a string switch
     * rejects null.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> RADIANT_BLAST;
            case "mobility" -> RADIANT_FLIGHT;
            case "pressure" -> BLINDING_FLASH;
            case "sustain" -> PHOTON_CHARGE;
            case "signature" -> OVERLOAD_BEAM;
            case "overcharge" -> LIGHT_BOMB;
            case "mastery" -> STARFALL;
            default -> "";
        };
    }

    /**
     * Title and description keys derive from the id, e.g. RADIANT_BLAST gives
     * "compoundvmod.skill.starlight.radiant_blast.title". Every node gets KarmaRequirement.ANY.
     * The varargs parents become an immutable list, which is empty for the core.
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
