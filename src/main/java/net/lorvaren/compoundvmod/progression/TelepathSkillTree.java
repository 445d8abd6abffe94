/*
 * Declares the Telepath tree's eight role ids through GenericTreeLayout.id and hands the building
 * of its nodes to GenericTreeLayout.nodes. That call receives the tree name and one key per role,
 * listed in the same role order as the constants: core, control, mobility, pressure, sustain,
 * signature, overcharge, mastery. nodeId uses the same id call, so its results match the
 * constants.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class TelepathSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.telepath";

    public static final String MIND_CORE = GenericTreeLayout.id("telepath", "core");
    public static final String SCAN_FOCUS = GenericTreeLayout.id("telepath", "control");
    public static final String PUPPET_GRIP = GenericTreeLayout.id("telepath", "mobility");
    public static final String PSYCHIC_CRUSH = GenericTreeLayout.id("telepath", "pressure");
    public static final String MENTAL_GUARD = GenericTreeLayout.id("telepath", "sustain");
    public static final String DISBAND_COMMAND = GenericTreeLayout.id("telepath", "signature");
    public static final String MASS_DOMINATION = GenericTreeLayout.id("telepath", "overcharge");
    public static final String GODOLKIN_MASTERY = GenericTreeLayout.id("telepath", "mastery");

    private TelepathSkillTree() {
    }

    /**
     * The tree name comes first, then eight keys in the role order of the constants above. How
     * they become nodes is decided inside GenericTreeLayout.nodes.
     */
    public static List<SkillNode> nodes() {
        return GenericTreeLayout.nodes(
                "telepath",
                "mind_core",
                "scan_focus",
                "puppet_grip",
                "psychic_crush",
                "mental_guard",
                "disband_command",
                "mass_domination",
                "godolkin_mastery"
        );
    }

    /**
     * Passes the kind unchanged to GenericTreeLayout.id, so nodeId("signature") equals
     * DISBAND_COMMAND.
     */
    public static String nodeId(String kind) {
        return GenericTreeLayout.id("telepath", kind);
    }
}
