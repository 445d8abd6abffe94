/*
 * Supplies the Bone Control node ids and nodes by delegating to GenericTreeLayout. Each call uses
 * the tree name "bone_control" together with one of eight generic kinds, from core to mastery.
 */
package net.lorvaren.compoundvmod.progression;

import java.util.List;

public final class BoneControlSkillTree {
    public static final String POWER_KEY = "effect.compoundvmod.bone_control";
    public static final String MARROW_CORE = GenericTreeLayout.id("bone_control", "core");
    public static final String SHATTER_SENSE = GenericTreeLayout.id("bone_control", "control");
    public static final String FRACTURE_STEP = GenericTreeLayout.id("bone_control", "mobility");
    public static final String BONE_SPEAR = GenericTreeLayout.id("bone_control", "pressure");
    public static final String BONE_ARMOR = GenericTreeLayout.id("bone_control", "sustain");
    public static final String RIB_CAGE = GenericTreeLayout.id("bone_control", "signature");
    public static final String COUNTER_FRACTURE = GenericTreeLayout.id("bone_control", "overcharge");
    public static final String OSSUARY_MASTERY = GenericTreeLayout.id("bone_control", "mastery");

    private BoneControlSkillTree() {
    }

    public static List<SkillNode> nodes() {
        // The eight names after the tree name follow the same order as the constants above, from
        // marrow_core for core to ossuary_mastery for mastery.
        return GenericTreeLayout.nodes(
                "bone_control", "marrow_core", "shatter_sense", "fracture_step", "bone_spear",
                "bone_armor", "rib_cage", "counter_fracture", "ossuary_mastery");
    }

    /** Maps a generic node kind to this tree's node id. */
    public static String nodeId(String kind) {
        // This makes the same call as the constants above, so nodeId("core") gives the same id as
        // MARROW_CORE.
        return GenericTreeLayout.id("bone_control", kind);
    }
}
