/*
 * Builds the Homelander tree entirely through `GenericTreeLayout` under the slug "homelander". The
 * constants name the eight generic ids, and `nodes` supplies the themed title keys in `KINDS`
 * order. `nodeId` simply prefixes whatever kind it is given.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class HomelanderSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.homelander";
    /**
     * For example, this resolves to "generic.homelander.core". The nodes built in `nodes()` use
     * the same ids.
     */
    public static final String APEX_CORE = GenericTreeLayout.id("homelander", "core");
    public static final String XRAY_FOCUS = GenericTreeLayout.id("homelander", "control");
    public static final String DOMINANT_FLIGHT = GenericTreeLayout.id("homelander", "mobility");
    public static final String HEAT_DOMINATION = GenericTreeLayout.id("homelander", "pressure");
    public static final String INVULNERABLE_FRAME = GenericTreeLayout.id("homelander", "sustain");
    public static final String BRUTAL_GRAB = GenericTreeLayout.id("homelander", "signature");
    public static final String TYRANT_OVERCHARGE = GenericTreeLayout.id("homelander", "overcharge");
    public static final String APEX_PREDATOR = GenericTreeLayout.id("homelander", "mastery");

    private HomelanderSkillTree() {
    }

    public static List<SkillNode> nodes() {
        // The argument order must follow `KINDS`, so "apex_core" titles the core node and
        // "apex_predator" titles the mastery node.
        return GenericTreeLayout.nodes("homelander", "apex_core", "xray_focus", "dominant_flight", "heat_domination", "invulnerable_frame", "brutal_grab", "tyrant_overcharge", "apex_predator");
    }

    /**
     * Unlike the hand-built trees, an unknown kind still yields a well-formed
     * "generic.homelander.<kind>" id rather than an empty string. That id matches no node.
     */
    public static String nodeId(String kind) {
        return GenericTreeLayout.id("homelander", kind);
    }
}
