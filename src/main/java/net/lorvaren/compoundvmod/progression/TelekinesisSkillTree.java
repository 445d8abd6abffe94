/*
 * Declares the Telekinesis tree's eight role ids through GenericTreeLayout.id and hands the
 * building of its nodes to GenericTreeLayout.nodes. That call receives the tree name and one key
 * per role, listed in the same role order as the constants: core, control, mobility, pressure,
 * sustain, signature, overcharge, mastery. nodeId uses the same id call as the constants, so its
 * results line up with them.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class TelekinesisSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.telekinesis";

    public static final String PSIONIC_CORE = GenericTreeLayout.id("telekinesis", "core");
    public static final String FINE_GRIP = GenericTreeLayout.id("telekinesis", "control");
    public static final String VECTOR_STEP = GenericTreeLayout.id("telekinesis", "mobility");
    public static final String CRUSH_PRESSURE = GenericTreeLayout.id("telekinesis", "pressure");
    public static final String MENTAL_SUSTAIN = GenericTreeLayout.id("telekinesis", "sustain");
    public static final String MASS_THROW = GenericTreeLayout.id("telekinesis", "signature");
    public static final String PSIONIC_OVERCHARGE = GenericTreeLayout.id("telekinesis", "overcharge");
    public static final String GRAVITY_MASTERY = GenericTreeLayout.id("telekinesis", "mastery");

    private TelekinesisSkillTree() {
    }

    /**
     * The tree name comes first, followed by eight keys in the role order used for the constants
     * above. Which node each key becomes is decided inside GenericTreeLayout.nodes.
     */
    public static List<SkillNode> nodes() {
        return GenericTreeLayout.nodes(
                "telekinesis",
                "psionic_core",
                "fine_grip",
                "vector_step",
                "crush_pressure",
                "mental_sustain",
                "mass_throw",
                "psionic_overcharge",
                "gravity_mastery"
        );
    }

    /**
     * Passes the kind unchanged to GenericTreeLayout.id with the tree name, so nodeId("mastery")
     * equals GRAVITY_MASTERY.
     */
    public static String nodeId(String kind) {
        return GenericTreeLayout.id("telekinesis", kind);
    }
}
