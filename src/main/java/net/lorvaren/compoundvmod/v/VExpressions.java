/*
 * Defines the string ids of powers and mutations as constants, groups them into two fixed
 * unmodifiable lists, and answers whether a given id belongs to either group. The constants'
 * values are the strings that get stored and compared, so changing a value changes what saved or
 * compared data must contain.
 */
package net.lorvaren.compoundvmod.v;

import java.util.List;

public final class VExpressions {
    public static final String ENHANCED_STRENGTH = "enhanced_strength";
    public static final String DURABILITY = "durability";
    public static final String REGENERATION = "regeneration";
    public static final String BURST_SPEED = "burst_speed";
    public static final String ENHANCED_SENSES = "enhanced_senses";
    public static final String MASS_INCREASE = "mass_increase";
    public static final String CHARGE = "charge";
    public static final String HEAT_VISION = "heat_vision";
    public static final String ELECTRICITY = "electricity";
    public static final String TELEKINESIS = "telekinesis";
    public static final String TELEPORTATION = "teleportation";
    public static final String DUPLICATION = "duplication";
    public static final String NECROTIC_REGENERATION = "necrotic_regeneration";
    public static final String FRENZY = "frenzy";

    /**
     * The MUTATION_ prefix exists only in the Java names; the strings carry no prefix, and none of
     * them repeats a power id, so no id but "none" counts as both.
     */
    public static final String MUTATION_FERAL_TISSUE = "feral_tissue";
    public static final String MUTATION_NECROTIC_GROWTH = "necrotic_growth";
    public static final String MUTATION_HYPERTROPHY = "hypertrophy";
    public static final String MUTATION_UNSTABLE_GROWTH = "unstable_growth";
    public static final String MUTATION_SENSORY_OVERGROWTH = "sensory_overgrowth";

    /**
     * A new power constant must also be added here, or isPower rejects it and powerIds omits it.
     */
    private static final List<String> POWER_IDS = List.of(
            ENHANCED_STRENGTH,
            DURABILITY,
            REGENERATION,
            BURST_SPEED,
            ENHANCED_SENSES,
            MASS_INCREASE,
            CHARGE,
            HEAT_VISION,
            ELECTRICITY,
            TELEKINESIS,
            TELEPORTATION,
            DUPLICATION,
            NECROTIC_REGENERATION,
            FRENZY
    );

    private static final List<String> MUTATION_IDS = List.of(
            MUTATION_FERAL_TISSUE,
            MUTATION_NECROTIC_GROWTH,
            MUTATION_HYPERTROPHY,
            MUTATION_UNSTABLE_GROWTH,
            MUTATION_SENSORY_OVERGROWTH
    );

    private VExpressions() {
    }

    public static List<String> powerIds() {
        return POWER_IDS;
    }

    public static List<String> mutationIds() {
        return MUTATION_IDS;
    }

    /**
     * Accepts "none" as a placeholder even though it is in neither list; isMutation does the same,
     * so "none" passes both checks.
     */
    public static boolean isPower(String id) {
        return "none".equals(id) || POWER_IDS.contains(id);
    }

    public static boolean isMutation(String id) {
        return "none".equals(id) || MUTATION_IDS.contains(id);
    }
}
