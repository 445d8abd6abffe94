/*
 * Stateless lookups that map Neon's integer avatar state and combo actions onto animation
 * categories. locomotion picks a movement mode, and layer picks the upper-body layer. ownsLegs and
 * accent flag the actions that take over the leg pose.
 */
package net.lorvaren.compoundvmod.neon;

/**
 * Splits Neon's body language into locomotion and action layers.
 */
public final class NeonMotionLayers {
    private NeonMotionLayers() {
    }

    public enum Locomotion {
        GROUND,
        AIR,
        WALL,
        RUSH
    }

    public enum Layer {
        NONE,
        AIM,
        SHOOT,
        MELEE,
        ABILITY
    }

    /**
     * Checks run in priority order: states 1 and 4, then 3 and 2, then 5 and 6. Any other state is
     * AIR unless groundedOnce is true.
     */
    public static Locomotion locomotion(int avatarState, boolean groundedOnce) {
        if (avatarState == 1 || avatarState == 4) {
            return Locomotion.RUSH;
        }
        if (avatarState == 3 || avatarState == 2) {
            return Locomotion.WALL;
        }
        if (avatarState == 5 || avatarState == 6 || !groundedOnce) {
            return Locomotion.AIR;
        }
        return Locomotion.GROUND;
    }

    /**
     * Actions not listed here map to NONE.
     */
    public static Layer layer(NeonComboState.Action action) {
        return switch (action) {
            case BOLT, MISSILE_SALVO -> Layer.SHOOT;
            case MELEE_1, MELEE_2, MELEE_3, MELEE_AIR, KARMA_FINISH, FINISHER, MEGA_FINISHER, DASH_STRIKE ->
                    Layer.MELEE;
            case HEAVY_CHARGE, HEAVY_RELEASE, ULTIMATE_START, ULTIMATE_RELEASE, STASIS_CHARGE, STASIS_CAST ->
                    Layer.ABILITY;
            default -> Layer.NONE;
        };
    }

    public static boolean ownsLegs(NeonComboState.Action action) {
        return switch (action) {
            case AIR_DASH, DOUBLE_DASH, WALL_EXIT, ULTIMATE_START, ULTIMATE_RELEASE,
                 PHOTON_START, PHOTON_ASCENT, AIR_STRIKE -> true;
            default -> false;
        };
    }

    /**
     * Every leg-owning action counts as an accent except the two ultimate phases.
     */
    public static boolean accent(NeonComboState.Action action) {
        return ownsLegs(action)
                && action != NeonComboState.Action.ULTIMATE_START
                && action != NeonComboState.Action.ULTIMATE_RELEASE;
    }
}
