package net.lorvaren.compoundvmod.client.neon;

/**
 * The running cycle: one pure function from speed and stride phase to the body's angles.
 */
public final class NeonRunPose {
    public record Cycle(float lean, float leftLeg, float rightLeg,
            float leftArm, float rightArm, float bob) {
    }

    private NeonRunPose() {
    }

    /** Lean and stride amplitude grow with speed, reaching full at a speed of 1.15. */
    public static Cycle sample(float speed, float stride) {
        // Flow is speed normalized to 1.15 and clamped, so faster speeds add nothing.
        float flow = Math.clamp(speed / 1.15F, 0F, 1F);
        float swing = (float) Math.sin(stride);
        // Leg swing runs from 0.30 at rest to 1.21 radians at full flow.
        float amplitude = 0.30F + 0.91F * flow;
        return new Cycle(
                0.1F + 0.36F * flow,
                swing * amplitude,
                -swing * amplitude,
                -0.25F - swing * amplitude * 0.68F,
                -0.25F + swing * amplitude * 0.68F,
                (float) Math.cos(stride * 2) * 0.025F * flow);
    }
}
