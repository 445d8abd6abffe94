/*
 * Builds the same eight-node skill tree shape for any power named by a slug. Ids follow
 * "generic.<slug>.<kind>", titles come from per-power themed keys, and description keys are shared
 * per kind. The layout is a diamond: the core sits at the origin and forks into an upper chain
 * (control, pressure, signature) at y -140 and a lower chain (mobility, sustain, overcharge) at y
 * 140. The two chains rejoin at mastery, which lists both chain ends as parents.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class GenericTreeLayout {
    /**
     * The order here matches the order `nodes` reads `themedKeys`: index 0 is core and index 7 is
     * mastery.
     */
    public static final String[] KINDS = {"core", "control", "mobility", "pressure", "sustain", "signature", "overcharge", "mastery"};

    private GenericTreeLayout() {
    }

    public static String id(String slug, String kind) {
        return "generic." + slug + "." + kind;
    }

    /**
     * `themedKeys` must hold at least eight entries in `KINDS` order. With fewer, the array access
     * throws ArrayIndexOutOfBoundsException, and any extra entries are ignored.
     */
    static List<SkillNode> nodes(String slug, String... themedKeys) {
        String root = id(slug, "core");
        String control = id(slug, "control");
        String mobility = id(slug, "mobility");
        String pressure = id(slug, "pressure");
        String sustain = id(slug, "sustain");
        String signature = id(slug, "signature");
        String overcharge = id(slug, "overcharge");
        String mastery = id(slug, "mastery");
        return List.of(
            node(root, slug, themedKeys[0], "core", 0, 0, 1, 0),
            node(control, slug, themedKeys[1], "control", 170, -140, 1, 1, root),
            node(mobility, slug, themedKeys[2], "mobility", 170, 140, 1, 1, root),
            node(pressure, slug, themedKeys[3], "pressure", 340, -140, 2, 1, control),
            node(sustain, slug, themedKeys[4], "sustain", 340, 140, 2, 1, mobility),
            node(signature, slug, themedKeys[5], "signature", 510, -140, 3, 1, pressure),
            node(overcharge, slug, themedKeys[6], "overcharge", 510, 140, 3, 1, sustain),
            node(mastery, slug, themedKeys[7], "mastery", 680, 0, 4, 1, signature, overcharge)
        );
    }

    /**
     * The title key mixes slug and themed key, so slug "homelander" with "apex_core" gives
     * "compoundvmod.skill.homelander.apex_core.title". The description key depends only on
     * `descKind`, so every generic tree shows the same text for a given kind.
     */
    private static SkillNode node(String id, String slug, String themedKey, String descKind, int x, int y, int level, int cost, String... parents) {
        return new SkillNode(id,
            "compoundvmod.skill." + slug + "." + themedKey + ".title",
            "compoundvmod.skill.special." + descKind + ".desc",
            x,
            y,
            level,
            cost,
            KarmaRequirement.ANY,
            List.of(parents));
    }
}
