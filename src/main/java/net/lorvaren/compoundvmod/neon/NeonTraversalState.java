/*
 * Holds traversal state in public fields that callers read and write directly, plus int phase
 * codes and one predicate over input and phase.
 */
package net.lorvaren.compoundvmod.neon;

import net.minecraft.world.phys.Vec3;

public final class NeonTraversalState {

    public Vec3 velocity = Vec3.ZERO;
    public Vec3 normal = new Vec3(0, 1, 0);
    public Vec3 contact = Vec3.ZERO;
    public Vec3 jumpNormal = new Vec3(0, 1, 0);
    public int phase;
    public int detachTicks;
    public int compression;
    public int crestTicks;
    public Vec3 crestDirection = Vec3.ZERO;
    public float bank;
    public float boost;
    public float acceleration;
    public boolean ownsGravity;
    public boolean savedGravity;
    public boolean hopped;

    /**
     * Codes for the phase field; a new state's phase is 0, which is IDLE, so rushing stays false
     * until a caller sets another phase.
     */
    public static final int IDLE = 0, GROUND = 1, TRANSITION = 2, WALL = 3, COMPRESS = 4, AIR = 5, EXIT = 6;

    /** True while the input is active and the traversal is not idle. */
    public static boolean rushing(boolean input, int phase) {
        return input && phase != IDLE;
    }
}
