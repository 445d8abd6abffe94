/*
 * Produces 15-channel float poses for the neon character's action animations, indexed by the LEAN
 * through STRETCH constants. sample starts from an idle pose or a run cycle taken from
 * NeonRunPose, applies movement-mode tweaks, then overwrites channels for the current combo
 * action, often scaled by a half-sine pulse over the action's duration. ultimate plays a keyframe
 * timeline that differs for the good and evil variants, easing between neighbouring poses and
 * adding a small sway inside a hold window. blend interpolates two poses channel by channel, and
 * callers read results through Pose.at.
 */
package net.lorvaren.compoundvmod.client.neon;

import net.lorvaren.compoundvmod.neon.NeonComboState;
import net.lorvaren.compoundvmod.neon.NeonUltimateSequence;

/** Neon action animation pose values. */
public final class NeonActionPose
{
    /**
     * Outside code can only read a Pose through at; an index outside 0 to STRETCH throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final class Pose
    {
        private final float[] values;

        private Pose(final float[] values)
        {
            this.values = values;
        }

        public float at(final int channel)
        {
            return this.values[channel];
        }
    }

    /**
     * When one side is null the other is returned as is, and when both are null the result is
     * null.
     */
    public static Pose blend(final Pose from, final Pose to, final float progress)
    {
        if (from == null)
        {
            return to;
        }

        if (to == null)
        {
            return from;
        }

        // The result always has STRETCH + 1 channels, so both inputs must hold at least that many.
        final float[] values = new float[STRETCH + 1];

        for (int i = 0; i < values.length; i++)
        {
            // Progress is clamped to 0–1 before interpolating, e.g. from 0.0 to 0.30 at progress
            // 0.5 gives 0.15, and progress 2 gives 0.30.
            values[i] = from.values[i] + (to.values[i] - from.values[i]) * Math.clamp(progress, 0.0F, 1.0F);
        }

        return new Pose(values);
    }

    /**
     * Keyframe times on the ultimate's age axis; entry i is when GOOD_POSES[i] is reached, so both
     * arrays hold 15 entries.
     */
    private static final float[] GOOD_KEYS = {
            0.0F, 7.0F, 14.0F, 18.0F, 22.0F, 34.0F, 44.0F, 52.0F, 56.0F, 82.0F,
            88.0F, 96.0F, 104.0F, 114.0F, 118.0F
    };

    /**
     * The evil timeline adds keys 92 and 95 for its gather-and-throw beats; its 16 entries line up
     * with EVIL_POSES.
     */
    private static final float[] EVIL_KEYS = {
            0.0F, 7.0F, 14.0F, 18.0F, 22.0F, 34.0F, 44.0F, 52.0F, 56.0F, 82.0F,
            88.0F, 92.0F, 95.0F, 104.0F, 114.0F, 118.0F
    };

    /**
     * Channel values in the same order as the index constants; STRETCH 1.0 matches the baseline
     * sample uses for it.
     */
    private static final Pose STAND = new Pose(new float[]{
            0.0F, 0.0F, 0.0F, 0.0F, -0.1F, -0.1F, 0.0F, 0.0F, -0.1F, 0.1F,
            0.0F, 0.0F, -0.02F, 0.02F, 1.0F
    });

    private static final Pose BRACE = new Pose(new float[]{
            0.10F, 0.30F, 0.0F, 0.20F, -0.55F, -0.55F, 0.35F, -0.35F, -0.25F, 0.25F,
            0.45F, 0.30F, -0.10F, 0.10F, 0.92F
    });

    private static final Pose COMPRESS = new Pose(new float[]{
            0.14F, 0.42F, 0.0F, 0.35F, -1.05F, -1.05F, 0.75F, -0.75F, -0.10F, 0.10F,
            0.60F, 0.42F, -0.12F, 0.12F, 0.87F
    });

    private static final Pose COILED = new Pose(new float[]{
            0.16F, 0.46F, 0.0F, 0.40F, -1.15F, -1.15F, 0.85F, -0.85F, -0.08F, 0.08F,
            0.64F, 0.46F, -0.12F, 0.12F, 0.86F
    });

    private static final Pose RELEASE = new Pose(new float[]{
            -0.08F, -0.28F, 0.0F, -0.35F, -0.35F, -0.35F, 0.0F, 0.0F, -1.35F, 1.35F,
            0.10F, -0.10F, -0.18F, 0.18F, 1.07F
    });

    private static final Pose RISE = new Pose(new float[]{
            -0.04F, -0.12F, 0.0F, -0.28F, -0.25F, -0.25F, 0.0F, 0.0F, -0.85F, 0.85F,
            0.18F, -0.06F, -0.08F, 0.08F, 1.05F
    });

    private static final Pose APEX = new Pose(new float[]{
            0.0F, -0.05F, 0.0F, -0.10F, -0.35F, -0.35F, 0.10F, -0.10F, -0.95F, 0.95F,
            0.12F, 0.02F, -0.06F, 0.06F, 1.03F
    });

    private static final Pose GOOD_CHARGE = new Pose(new float[]{
            0.0F, -0.08F, 0.0F, -0.12F, -0.45F, -0.45F, 0.15F, -0.15F, -1.25F, 1.25F,
            0.12F, 0.04F, -0.08F, 0.08F, 1.04F
    });

    private static final Pose EVIL_CHARGE = new Pose(new float[]{
            0.08F, 0.22F, 0.0F, 0.12F, -1.20F, -1.20F, 0.45F, -0.45F, -0.30F, 0.30F,
            0.30F, 0.15F, -0.08F, 0.08F, 0.95F
    });

    private static final Pose BARRAGE = new Pose(new float[]{
            0.04F, 0.06F, 0.0F, 0.0F, -1.40F, -1.40F, 0.15F, -0.15F, -0.25F, 0.25F,
            0.15F, 0.05F, -0.06F, 0.06F, 1.00F
    });

    private static final Pose GOOD_CLIMAX = new Pose(new float[]{
            0.0F, -0.10F, 0.0F, -0.15F, -0.25F, -0.25F, 0.0F, 0.0F, -1.45F, 1.45F,
            0.10F, -0.02F, -0.05F, 0.05F, 1.04F
    });

    private static final Pose DESCEND = new Pose(new float[]{
            0.02F, 0.05F, 0.0F, 0.05F, -0.30F, -0.30F, 0.0F, 0.0F, -0.55F, 0.55F,
            0.22F, 0.10F, -0.06F, 0.06F, 1.00F
    });

    private static final Pose GOOD_LAND = new Pose(new float[]{
            0.06F, 0.18F, 0.0F, 0.10F, -0.25F, -0.25F, 0.0F, 0.0F, -0.35F, 0.35F,
            0.35F, 0.25F, -0.08F, 0.08F, 0.95F
    });

    private static final Pose EVIL_GATHER = new Pose(new float[]{
            0.18F, 0.45F, 0.0F, 0.30F, -1.20F, -1.20F, 0.95F, -0.95F, -0.05F, 0.05F,
            0.55F, 0.40F, -0.10F, 0.10F, 0.86F
    });

    private static final Pose EVIL_THROW = new Pose(new float[]{
            -0.20F, -0.42F, 0.0F, -0.45F, 0.20F, 0.20F, 0.0F, 0.0F, -1.55F, 1.55F,
            -0.05F, -0.25F, -0.22F, 0.22F, 1.08F
    });

    private static final Pose EVIL_LAND = new Pose(new float[]{
            0.20F, 0.45F, 0.0F, 0.25F, -0.50F, 0.10F, 0.30F, 0.00F, -0.60F, 0.30F,
            0.70F, 0.45F, -0.14F, 0.14F, 0.86F
    });

    /**
     * Repeated neighbours hold a pose: GOOD_POSES[8] and [9] are both BARRAGE, so blending between
     * keys 56 and 82 keeps BARRAGE unchanged.
     */
    private static final Pose[] GOOD_POSES = {
            STAND, BRACE, COMPRESS, COILED, RELEASE, RISE, APEX, GOOD_CHARGE,
            BARRAGE, BARRAGE, GOOD_CLIMAX, GOOD_CLIMAX, DESCEND, GOOD_LAND, STAND
    };

    private static final Pose[] EVIL_POSES = {
            STAND, BRACE, COMPRESS, COILED, RELEASE, RISE, APEX, EVIL_CHARGE,
            BARRAGE, BARRAGE, EVIL_GATHER, EVIL_GATHER, EVIL_THROW, DESCEND, EVIL_LAND, STAND
    };

    public static Pose ultimate(final float age, final boolean good)
    {
        final float[] keys = good ? GOOD_KEYS : EVIL_KEYS;
        final Pose[] poses = good ? GOOD_POSES : EVIL_POSES;
        // Ages past the last key stay at the final keyframe and negative ages stay at the first.
        float clocked = Math.clamp(age, 0.0F, keys[keys.length - 1]);
        int key = 0;

        // Finds the segment containing clocked, stopping at keys.length - 2 so key + 1 stays in
        // range; e.g. a good ultimate at age 40 ends with key 5, blending RISE at 34 toward APEX
        // at 44.
        while (key < keys.length - 2 && clocked > keys[key + 1])
        {
            key++;
        }

        // The progress comes from NeonUltimateSequence.ease over the segment's start and end keys,
        // and blend clamps it to 0–1 either way.
        Pose pose = blend(poses[key], poses[key + 1],
                NeonUltimateSequence.ease(clocked, keys[key], keys[key + 1]));

        final float[] v = pose.values.clone();
        // Sway weight: the ease over ages 26–34 times one minus the ease over 96–104, so the sway
        // fades in during the first span and out during the second.
        final float held = NeonUltimateSequence.ease(clocked, 26.0F, 34.0F)
                * (1.0F - NeonUltimateSequence.ease(clocked, 96.0F, 104.0F));

        if (good)
        {
            v[BODY_Y] += (float) Math.sin(clocked * 0.15) * 0.04F * held;
            v[LEAN] += (float) Math.sin(clocked * 0.11 + 1.0) * 0.02F * held;
        }
        else
        {
            // The evil sway mixes two sine frequencies on BODY_Y and adds a slight STRETCH pulse,
            // where the good sway uses one slow sine each on BODY_Y and LEAN.
            v[BODY_Y] += (float) (Math.sin(clocked * 0.37) * 0.05 + Math.sin(clocked * 0.91) * 0.02) * held;
            v[STRETCH] += (float) Math.sin(clocked * 0.53) * 0.012F * held;
        }

        return new Pose(v);
    }

    /**
     * Channel indices into every Pose array; STRETCH is the highest index, so arrays hold STRETCH
     * + 1 = 15 values.
     */
    public static final int LEAN = 0;

    public static final int BODY_X = 1;

    public static final int BODY_Y = 2;

    public static final int HEAD_X = 3;

    public static final int LEFT_X = 4;

    public static final int RIGHT_X = 5;

    public static final int LEFT_Y = 6;

    public static final int RIGHT_Y = 7;

    public static final int LEFT_Z = 8;

    public static final int RIGHT_Z = 9;

    public static final int LEFT_LEG = 10;

    public static final int RIGHT_LEG = 11;

    public static final int LEFT_LEG_Z = 12;

    public static final int RIGHT_LEG_Z = 13;

    public static final int STRETCH = 14;

    /**
     * movement 0 means standing still; codes 2 through 5 add the specific tweaks below, and action
     * may be swapped before the action switch runs.
     */
    public static Pose sample(final float speed, final float stride, final int movement, NeonComboState.Action action, final float age, final int charge)
    {
        // Clamps age into the action's duration, and Math.max keeps the upper bound at least 1
        // when the duration is zero.
        final float tick = Math.clamp(age, 0.0F, Math.max(1, action.duration));
        final NeonRunPose.Cycle run = NeonRunPose.sample(speed, stride);
        final boolean moving = movement != 0;
        // A moving base copies lean and limb swings from the run cycle, while standing uses fixed
        // idle values with both arms at -0.08.
        final float[] v = {
                moving ? run.lean() : 0.0F, moving ? 0.06F : 0.0F, 0.0F, moving ? -run.lean() * 0.65F : 0.0F,
                moving ? run.leftArm() : -0.08F, moving ? run.rightArm() : -0.08F, 0.05F, -0.05F, -0.10F, 0.10F,
                moving ? run.leftLeg() : 0.0F, moving ? run.rightLeg() : 0.0F, -0.015F, 0.015F, 1.0F
        };

        // Adds to the base rather than replacing it, so movement 3 lowers both arm X channels by
        // 0.40 even while running.
        if (movement == 3)
        {
            v[LEFT_X] -= 0.40F;
            v[RIGHT_X] -= 0.40F;
            v[BODY_X] = 0.14F;
            v[HEAD_X] = -0.35F;
        }

        // Sways the body sideways with the stride phase and sets a fixed forward lean.
        if (movement == 2)
        {
            v[BODY_Y] = (float) Math.sin(stride) * 0.12F;
            v[LEAN] = 0.32F;
        }

        if (movement == 5)
        {
            v[LEFT_LEG] = 0.70F;
            v[RIGHT_LEG] = -0.40F;
            v[LEFT_X] = -0.85F;
            v[RIGHT_X] = 0.35F;
        }

        // Shows PHOTON_START while idle in movement mode 4; tick was already clamped against
        // IDLE's duration, before this swap.
        if (movement == 4 && action == NeonComboState.Action.IDLE)
        {
            action = NeonComboState.Action.PHOTON_START;
        }

        // A half sine over the action: 0 at the start and end and 1 at the middle, e.g. duration
        // 10 and tick 2.5 gives about 0.71.
        final float pulse = (float) Math.sin(Math.clamp(tick / Math.max(1, action.duration), 0.0F, 1.0F) * Math.PI);

        // Each case overwrites only the channels it lists, so the others keep the base and
        // movement values, and an action's values replace any movement tweak to the same channel.
        switch (action)
        {
            case PHOTON_START ->
            {
                v[LEFT_LEG] = 0.85F;
                v[RIGHT_LEG] = 0.95F;
                v[LEFT_X] = 0.45F;
                v[RIGHT_X] = 0.55F;
                v[BODY_X] = 0.30F;
                v[STRETCH] = 0.88F;
            }

            case PHOTON_ASCENT ->
            {
                v[LEFT_LEG] = -0.30F;
                v[RIGHT_LEG] = 0.60F;
                v[LEFT_X] = -2.30F;
                v[RIGHT_X] = 0.30F;
                v[LEAN] = 0.15F;
                v[STRETCH] = 1.07F;
            }

            case WALL_EXIT ->
            {
                v[BODY_Y] = 0.35F * pulse;
                v[LEFT_X] = -0.85F;
                v[RIGHT_X] = 0.65F;
                v[LEFT_LEG] = 0.80F;
                v[RIGHT_LEG] = -0.35F;
            }

            case AIR_DASH, DOUBLE_DASH ->
            {
                v[LEAN] = 0.88F;
                v[BODY_X] = 0.12F;
                v[LEFT_X] = 0.85F;
                v[RIGHT_X] = 0.70F;
                v[LEFT_LEG] = 0.60F;
                v[RIGHT_LEG] = -0.20F;
                v[STRETCH] = 0.92F;

                if (action == NeonComboState.Action.DOUBLE_DASH)
                {
                    v[BODY_Y] = -0.38F * pulse;
                    v[LEFT_X] = -0.75F;
                    v[RIGHT_LEG] = 0.80F;
                }
            }

            case AIR_STRIKE ->
            {
                v[LEAN] = 0.80F;
                v[BODY_X] = 0.25F;
                v[LEFT_X] = -2.20F + pulse * 1.50F;
                v[RIGHT_X] = -2.20F + pulse * 1.50F;
                v[LEFT_LEG] = -0.35F;
                v[RIGHT_LEG] = -0.25F;
            }

            case HEAVY_CHARGE ->
            {
                v[LEFT_X] = -1.45F;
                v[RIGHT_X] = -1.05F;
                v[LEFT_Y] = 0.20F;
                v[RIGHT_Y] = -0.55F;
                v[BODY_X] = -0.10F;
                v[LEFT_LEG] = 0.25F;
                v[RIGHT_LEG] = -0.35F;
                v[LEAN] = 0.05F;
                // STRETCH shrinks by 0.001 per charge unit, e.g. charge 100 gives 0.90.
                v[STRETCH] = 1.0F - charge * 0.001F;
            }

            case HEAVY_RELEASE ->
            {
                v[LEFT_X] = -1.60F + pulse * 0.40F;
                v[RIGHT_X] = -1.10F + pulse * 0.40F;
                v[BODY_X] = -0.23F * pulse;
                v[LEAN] = -0.18F * pulse;
                v[LEFT_LEG] = 0.22F;
                v[RIGHT_LEG] = -0.38F;
            }

            case STASIS_CHARGE ->
            {
                v[LEFT_X] = -1.12F;
                v[RIGHT_X] = -1.12F;
                v[LEFT_Y] = 0.40F;
                v[RIGHT_Y] = -0.40F;
                v[LEFT_Z] = -0.15F;
                v[RIGHT_Z] = 0.15F;
                v[BODY_X] = 0.10F;
                v[LEAN] = 0.08F;
            }

            case STASIS_CAST ->
            {
                v[LEFT_X] = -1.65F;
                v[RIGHT_X] = -1.65F;
                v[LEFT_Y] = 0.18F;
                v[RIGHT_Y] = -0.18F;
                v[BODY_X] = 0.16F * pulse;
            }

            case MISSILE_SALVO ->
            {
                v[LEFT_X] = -1.30F;
                v[RIGHT_X] = -1.15F;
                v[LEFT_Y] = 0.20F;
                v[RIGHT_Y] = -0.20F;
                v[LEFT_Z] = -0.30F;
                v[RIGHT_Z] = 0.30F;
                // Bobs with raw tick instead of pulse, so the body keeps oscillating for the whole
                // salvo.
                v[BODY_Y] = (float) Math.sin(tick * 1.20) * 0.06F;
            }

            case KARMA_FINISH ->
            {
                v[LEFT_X] = -1.45F - pulse * 0.15F;
                v[RIGHT_X] = -1.45F - pulse * 0.15F;
                v[LEFT_Y] = 0.30F - pulse * 0.25F;
                v[RIGHT_Y] = -0.30F + pulse * 0.25F;
                v[LEFT_Z] = -0.12F;
                v[RIGHT_Z] = 0.12F;
                v[BODY_X] = 0.12F * pulse;
                v[STRETCH] = 1.0F - 0.04F * pulse;
            }

            case FINISHER, MEGA_FINISHER ->
            {
                v[LEFT_X] = -2.7F + pulse * 2.4F;
                v[RIGHT_X] = -2.4F + pulse * 2.0F;
                v[BODY_X] = 0.35F * pulse;
                v[BODY_Y] = -0.55F + pulse * 1.10F;
                v[LEFT_LEG] = 0.50F;
                v[RIGHT_LEG] = -0.30F;
                v[STRETCH] = 1.0F - 0.10F * pulse;
            }

            case ULTIMATE_START ->
            {
                // Arms keep rising with tick, e.g. tick 20 gives -1.40 - 0.70 = -2.10.
                v[LEFT_X] = -1.40F - tick * 0.035F;
                v[RIGHT_X] = -1.40F - tick * 0.035F;
                v[LEFT_Z] = -0.30F;
                v[RIGHT_Z] = 0.30F;
                v[LEFT_LEG] = 0.40F;
                v[RIGHT_LEG] = 0.40F;
                v[LEAN] = 0.0F;
                v[STRETCH] = 0.94F;
            }

            case ULTIMATE_RELEASE ->
            {
                // Recoil peaks at 0.12 on half ticks and is zero on whole ticks; the two arms take
                // it with opposite signs.
                final float recoil = (float) Math.sin(tick * Math.PI) * 0.12F;
                v[LEFT_X] = -1.50F + recoil;
                v[RIGHT_X] = -1.50F - recoil;
                v[LEFT_Z] = -0.60F;
                v[RIGHT_Z] = 0.60F;
                v[LEFT_LEG] = 0.30F;
                v[RIGHT_LEG] = -0.15F;
                v[LEAN] = -0.10F;
                v[STRETCH] = 1.02F;
            }

            default ->
            {
                // Other actions keep the movement pose.
            }
        }

        return new Pose(v);
    }
}
