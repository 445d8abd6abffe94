/*
 * Defines the Vessel skill tree as a fixed fifteen-node list built once when the class loads, with
 * a free core and three branches that all lead to FULL_COLLECTION. The upper and middle branches
 * each run four nodes from level 1 to level 4. The lower branch has five nodes and ends in two
 * level-4 nodes. Each id is also the stem of its translation keys, and nodes(), isDefaultUnlocked
 * and nodeId all work from the same constants.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class VesselSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.vessel";

    public static final String CORE = "vessel.hollow_core";
    public static final String READ_THE_BLOOD = "vessel.read_the_blood";
    public static final String VEIN_SENSE = "vessel.vein_sense";
    public static final String DEEP_READ = "vessel.deep_read";
    public static final String BLOOD_ORACLE = "vessel.blood_oracle";
    public static final String GREATER_STRAIN = "vessel.greater_strain";
    public static final String LIVING_ARCHIVE = "vessel.living_archive";
    public static final String SLOW_BURN = "vessel.slow_burn";
    public static final String SECOND_SKIN = "vessel.second_skin";
    public static final String RIP = "vessel.rip";
    public static final String OPEN_VEIN = "vessel.open_vein";
    public static final String CLEAN_TAKE = "vessel.clean_take";
    public static final String ECHO = "vessel.echo";
    public static final String TRACE_BINDING = "vessel.trace_binding";
    public static final String FULL_COLLECTION = "vessel.full_collection";

    /**
     * FULL_COLLECTION costs 3 and lists the end of each branch as a parent. Ten nodes cost 1 and
     * BLOOD_ORACLE, SECOND_SKIN and TRACE_BINDING cost 2, so the total is 10 + 6 + 3 = 19.
     */
    private static final List<SkillNode> NODES = List.of(
            node(CORE, 0, 0, 1, 0),
            node(READ_THE_BLOOD, 160, -220, 1, 1, CORE),
            node(VEIN_SENSE, 320, -220, 2, 1, READ_THE_BLOOD),
            node(DEEP_READ, 480, -220, 3, 1, VEIN_SENSE),
            node(BLOOD_ORACLE, 640, -220, 4, 2, DEEP_READ),
            node(GREATER_STRAIN, 160, 0, 1, 1, CORE),
            node(LIVING_ARCHIVE, 320, 0, 2, 1, GREATER_STRAIN),
            node(SLOW_BURN, 480, 0, 3, 1, LIVING_ARCHIVE),
            node(SECOND_SKIN, 640, 0, 4, 2, SLOW_BURN),
            node(RIP, 160, 220, 1, 1, CORE),
            node(OPEN_VEIN, 320, 220, 2, 1, RIP),
            node(CLEAN_TAKE, 480, 220, 3, 1, OPEN_VEIN),
            node(ECHO, 640, 220, 4, 1, CLEAN_TAKE),
            node(TRACE_BINDING, 800, 220, 4, 2, ECHO),
            node(FULL_COLLECTION, 900, 0, 4, 3, BLOOD_ORACLE, SECOND_SKIN, TRACE_BINDING)
    );

    private VesselSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    /**
     * True only for CORE; a null or unknown id gives false.
     */
    public static boolean isDefaultUnlocked(String id) {
        return CORE.equals(id);
    }

    /**
     * Roles do not follow branch order here: "control" gives CLEAN_TAKE and "overcharge" gives
     * GREATER_STRAIN. Nodes such as DEEP_READ have no role. Unknown kinds give an empty string,
     * and a null kind throws NullPointerException.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> CLEAN_TAKE;
            case "mobility" -> VEIN_SENSE;
            case "pressure" -> RIP;
            case "sustain" -> SLOW_BURN;
            case "signature" -> ECHO;
            case "overcharge" -> GREATER_STRAIN;
            case "mastery" -> FULL_COLLECTION;
            default -> "";
        };
    }

    /**
     * Keys derive from the id, e.g. "compoundvmod.skill.vessel.rip.title". Every node gets
     * KarmaRequirement.ANY, and the parents become an immutable list.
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
