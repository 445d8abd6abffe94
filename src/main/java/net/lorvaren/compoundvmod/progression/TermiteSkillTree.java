/*
 * Declares the Termite tree's eight role ids through GenericTreeLayout.id and hands the building
 * of its nodes to GenericTreeLayout.nodes. That call receives the tree name and one key per role,
 * listed in the same role order as the constants: core, control, mobility, pressure, sustain,
 * signature, overcharge, mastery. nodeId uses the same id call, so its results match the
 * constants.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class TermiteSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.termite";

    public static final String MICRO_CORE = GenericTreeLayout.id("termite", "core");
    public static final String SHRINK_CONTROL = GenericTreeLayout.id("termite", "control");
    public static final String GAP_RUNNER = GenericTreeLayout.id("termite", "mobility");
    public static final String ANKLE_BITE = GenericTreeLayout.id("termite", "pressure");
    public static final String TINY_RESILIENCE = GenericTreeLayout.id("termite", "sustain");
    public static final String BODY_ENTRY = GenericTreeLayout.id("termite", "signature");
    public static final String ORGAN_RUPTURE = GenericTreeLayout.id("termite", "overcharge");
    public static final String TERMITE_APEX = GenericTreeLayout.id("termite", "mastery");

    private TermiteSkillTree() {
    }

    /**
     * The tree name comes first, then eight keys in the role order of the constants above. How
     * they become nodes is decided inside GenericTreeLayout.nodes.
     */
    public static List<SkillNode> nodes() {
        return GenericTreeLayout.nodes(
                "termite",
                "micro_core",
                "shrink_control",
                "gap_runner",
                "ankle_bite",
                "tiny_resilience",
                "body_entry",
                "organ_rupture",
                "termite_apex"
        );
    }

    /**
     * Passes the kind unchanged to GenericTreeLayout.id, so nodeId("pressure") equals ANKLE_BITE.
     */
    public static String nodeId(String kind) {
        return GenericTreeLayout.id("termite", kind);
    }
}
