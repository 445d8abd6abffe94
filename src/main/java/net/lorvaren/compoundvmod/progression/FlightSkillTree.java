/*
 * Builds the Flight tree entirely through GenericTreeLayout: each id constant is the layout id for
 * "flight" and one kind name, and nodes gives the layout eight skill names from which it builds
 * the node list.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class FlightSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.flight";
    public static final String FLIGHT_CORE = GenericTreeLayout.id("flight", "core");
    public static final String STABLE_HOVER = GenericTreeLayout.id("flight", "control");
    public static final String DASH_LAUNCH = GenericTreeLayout.id("flight", "mobility");
    public static final String IMPACT_LANDING = GenericTreeLayout.id("flight", "pressure");
    public static final String AIR_BRAKE = GenericTreeLayout.id("flight", "sustain");
    public static final String SKY_COMBAT = GenericTreeLayout.id("flight", "signature");
    public static final String SUPERSONIC_DRIFT = GenericTreeLayout.id("flight", "overcharge");
    public static final String SKY_MASTERY = GenericTreeLayout.id("flight", "mastery");

    private FlightSkillTree() {
    }

    /**
     * Calls GenericTreeLayout.nodes on every invocation instead of reading a stored list, as the
     * Conduit and Cryo trees do.
     */
    public static java.util.List<SkillNode> nodes() {
        return GenericTreeLayout.nodes("flight", "flight_core", "stable_hover", "dash_launch",
                "impact_landing", "air_brake", "sky_combat", "supersonic_drift", "sky_mastery");
    }

    /**
     * Passes any kind string straight to GenericTreeLayout.id with no switch, so each constant
     * above equals nodeId called with its kind.
     */
    public static String nodeId(String kind) {
        return GenericTreeLayout.id("flight", kind);
    }
}
