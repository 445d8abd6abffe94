/*
 * Builds the teleport tree entirely through `GenericTreeLayout` under the slug "hughie_teleport".
 * The eight constants are the generic ids, `nodes` attaches themed titles, and `nodeId` prefixes
 * any kind.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class HughieTeleportSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.hughie_teleport";
    /**
     * For example, this resolves to "generic.hughie_teleport.core". It equals the root id that
     * `GenericTreeLayout.nodes` creates.
     */
    public static final String BLINK_CORE = GenericTreeLayout.id("hughie_teleport", "core");
    public static final String SAFE_BLINK = GenericTreeLayout.id("hughie_teleport", "control");
    public static final String REFLEX_DODGE = GenericTreeLayout.id("hughie_teleport", "mobility");
    public static final String TELEFRAG_PRESSURE = GenericTreeLayout.id("hughie_teleport", "pressure");
    public static final String PHASE_RECOVERY = GenericTreeLayout.id("hughie_teleport", "sustain");
    public static final String CHAIN_BLINK = GenericTreeLayout.id("hughie_teleport", "signature");
    public static final String NAKED_EXIT = GenericTreeLayout.id("hughie_teleport", "overcharge");
    public static final String BLINK_MASTERY = GenericTreeLayout.id("hughie_teleport", "mastery");

    private HughieTeleportSkillTree() {
    }

    public static List<SkillNode> nodes() {
        // The themed keys follow `KINDS` order: "blink_core" titles core, "naked_exit" titles
        // overcharge and "blink_mastery" titles mastery.
        return GenericTreeLayout.nodes("hughie_teleport", "blink_core", "safe_blink", "reflex_dodge", "telefrag_pressure", "phase_recovery", "chain_blink", "naked_exit", "blink_mastery");
    }

    /**
     * Any string passes through unchecked, so "foo" becomes "generic.hughie_teleport.foo", which
     * matches no node.
     */
    public static String nodeId(String kind) {
        return GenericTreeLayout.id("hughie_teleport", kind);
    }
}
