package net.lorvaren.compoundvmod.client.beam;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves where a beam crosses a water surface.
 */
final class BeamWater {
    /**
     * Sample spacing of 0.25 blocks, capped at 320 samples, so segments beyond 80 blocks are
     * sampled more coarsely.
     */
    private static final double STEP = 0.25;
    private static final int MAX_SAMPLES = 320;

    private BeamWater() {}

    /** Whether the point lies beneath the water surface. */
    static boolean submerged(Level level, Vec3 at) {
        if (level == null) {
            return false;
        }
        BlockPos pos = BlockPos.containing(at);
        // Unloaded positions count as dry, so a crossing is never placed inside unloaded chunks.
        if (!level.isLoaded(pos)) {
            return false;
        }
        FluidState fluid = level.getFluidState(pos);
        return fluid.is(FluidTags.WATER) && at.y <= pos.getY() + fluid.getHeight(level, pos);
    }

    /**
     * Finds the first parameter along the segment at which submersion flips, sampling every 0.25
     * blocks and refining by bisection. Returns -1 when there is no crossing.
     */
    static double crossing(Level level, Vec3 from, Vec3 to) {
        if (level == null) {
            return -1;
        }
        double length = from.distanceTo(to);
        if (length < 1.0E-3) {
            return -1;
        }
        // At least one sample, and a sample only covers the end point when length is under one
        // step.
        int samples = (int) Math.min(MAX_SAMPLES, Math.max(1, Math.ceil(length / STEP)));
        boolean start = submerged(level, from);
        double previous = 0;
        for (int i = 1; i <= samples; i++) {
            double t = (double) i / samples;
            if (submerged(level, from.lerp(to, t)) != start) {
                double lo = previous;
                double hi = t;
                // Ten halvings shrink the bracket to 1/1024 of one sample interval.
                for (int k = 0; k < 10; k++) {
                    double mid = (lo + hi) * 0.5;
                    if (submerged(level, from.lerp(to, mid)) == start) {
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
                return (lo + hi) * 0.5;
            }
            previous = t;
        }
        return -1;
    }

    /**
     * Uniform parameter cut points for a segmented body, with an extra cut at the surface unless
     * the surface already lies next to an existing cut.
     */
    static double[] cuts(int segments, double surface) {
        double[] uniform = new double[segments + 1];
        for (int i = 0; i <= segments; i++) {
            uniform[i] = (double) i / segments;
        }
        // A surface at or near either end, or NaN, adds no cut.
        if (!(surface > 0.0001 && surface < 0.9999)) {
            return uniform;
        }
        // Clamped so a surface in the last interval still has a valid index + 1.
        int index = Math.min(segments - 1, (int) Math.floor(surface * segments));
        // A surface within 1e-4 of an existing cut is skipped to avoid a near-zero-length piece.
        if (surface - uniform[index] < 1.0E-4 || uniform[index + 1] - surface < 1.0E-4) {
            return uniform;
        }
        double[] cuts = new double[segments + 2];
        System.arraycopy(uniform, 0, cuts, 0, index + 1);
        cuts[index + 1] = surface;
        System.arraycopy(uniform, index + 1, cuts, index + 2, segments - index);
        return cuts;
    }
}
