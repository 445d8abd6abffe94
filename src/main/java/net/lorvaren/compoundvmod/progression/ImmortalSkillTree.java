/*
 * Holds a fixed ten-node immortal tree, built once into an immutable list. Three branches leave
 * the undying core at y -160, 0 and 160. The middle branch starts at level 2 and ends in
 * `RELENTLESS`, which costs 2. `TRUE_IMMORTAL`, at level 4 with cost 2, lists the last node of
 * each branch as a parent. `nodeId` maps the shared kind names onto these nodes, and the core
 * alone is unlocked by default.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class ImmortalSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.immortal";
    public static final String CORE = "immortal.undying_core";
    public static final String PAIN_SUPPRESSION = "immortal.pain_suppression";
    public static final String IRON_CLOT = "immortal.iron_clot";
    public static final String ASHEN_SKIN = "immortal.ashen_skin";
    public static final String DEATH_REFUSAL = "immortal.death_refusal";
    public static final String SECOND_WIND = "immortal.second_wind";
    public static final String RELENTLESS = "immortal.relentless";
    public static final String KNITTING_FLESH = "immortal.knitting_flesh";
    public static final String GRUDGE = "immortal.grudge";
    public static final String TRUE_IMMORTAL = "immortal.true_immortal";

    /**
     * Levels do not rise by one per column here. `DEATH_REFUSAL` starts at level 2 in the first
     * column, and `SECOND_WIND` and `RELENTLESS` both sit at level 3. The bottom branch ends at
     * `GRUDGE`, one column short of the others.
     */
    private static final List<SkillNode> NODES = List.of(
        node(CORE, 0, 0, 1, 0),
        node(PAIN_SUPPRESSION, 170, -160, 1, 1, CORE),
        node(IRON_CLOT, 340, -160, 2, 1, PAIN_SUPPRESSION),
        node(ASHEN_SKIN, 510, -160, 3, 1, IRON_CLOT),
        node(DEATH_REFUSAL, 170, 0, 2, 1, CORE),
        node(SECOND_WIND, 340, 0, 3, 1, DEATH_REFUSAL),
        node(RELENTLESS, 510, 0, 3, 2, SECOND_WIND),
        node(KNITTING_FLESH, 170, 160, 1, 1, CORE),
        node(GRUDGE, 340, 160, 2, 1, KNITTING_FLESH),
        node(TRUE_IMMORTAL, 690, 0, 4, 2, ASHEN_SKIN, RELENTLESS, GRUDGE));

    private ImmortalSkillTree() {
    }

    public static List<SkillNode> nodes() {
        return NODES;
    }

    /**
     * Only the core id gives true, and null gives false.
     */
    public static boolean isDefaultUnlocked(String id) {
        return CORE.equals(id);
    }

    /**
     * The mapping mixes branches: "pressure" goes to `GRUDGE` at the bottom, while "sustain" goes
     * to `IRON_CLOT` at the top. `ASHEN_SKIN` and `RELENTLESS` have no kind. An unknown kind
     * returns an empty string.
     */
    public static String nodeId(String kind) {
        return switch (kind) {
            case "core" -> CORE;
            case "control" -> PAIN_SUPPRESSION;
            case "mobility" -> KNITTING_FLESH;
            case "pressure" -> GRUDGE;
            case "sustain" -> IRON_CLOT;
            case "signature" -> DEATH_REFUSAL;
            case "overcharge" -> SECOND_WIND;
            case "mastery" -> TRUE_IMMORTAL;
            default -> "";
        };
    }

    /**
     * Both lang keys derive from the id, such as "compoundvmod.skill.immortal.grudge.desc".
     */
    private static SkillNode node(String id, int x, int y, int level, int cost, String... parents) {
        return new SkillNode(id,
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
