/*
 * Maps each melee chain step to three key poses and blends them onto a model already posed by
 * other animation. The strike progress frame.meleeT picks a segment: hold the wind-up until the
 * contact fraction, ease to contact over 0.18, then ease through the follow-through over 0.4. The
 * result is mixed into the existing rotations by meleeWeight times an anticipation ramp, with
 * signs flipped when the striking arm is the left one.
 */
package net.lorvaren.compoundvmod.client.neon;

import net.lorvaren.compoundvmod.neon.NeonMeleeChain;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;

/**
 * Melee strike poses: each step of the chain blends from wind-up to contact to
 * follow-through on the striking arm, with a guard arm, a torso twist and an optional lunge.
 */
final class NeonStrikePose {
    /** One pose: striking arm rotation, guard arm rotation and torso twist. */
    private record Key(float x, float y, float z, float guardX, float guardZ, float twist) {
    }

    /**
     * rightArm is the striking side before mirroring; lunge scales the leg drive, and zero turns
     * it off, as for AIR.
     */
    private record Strike(Key windUp, Key contact, Key follow, boolean rightArm, float lunge) {
    }

    private static final Strike DIAGONAL = new Strike(
            new Key(-2.35f, 0.7f, 0.35f, -0.9f, -0.2f, 0.4f),
            new Key(-0.85f, -0.95f, 0.1f, -0.45f, -0.15f, -0.5f),
            new Key(-0.55f, -0.6f, 0.05f, -0.35f, -0.1f, -0.3f),
            true, 0.35f);
    private static final Strike REVERSE = new Strike(
            new Key(-1.5f, -0.85f, -0.1f, -0.7f, 0.15f, -0.45f),
            new Key(-1.2f, 1.1f, 0.35f, -0.4f, 0.1f, 0.5f),
            new Key(-0.8f, 0.8f, 0.25f, -0.3f, 0.08f, 0.3f),
            false, 0.25f);
    private static final Strike FORWARD = new Strike(
            new Key(0.35f, 0.2f, 0.1f, -0.6f, -0.25f, 0.3f),
            new Key(-1.72f, -0.08f, 0.02f, 0.6f, -0.3f, -0.25f),
            new Key(-1.5f, -0.05f, 0.02f, 0.45f, -0.22f, -0.15f),
            true, 0.6f);
    private static final Strike AIR = new Strike(
            new Key(-2.85f, 0.3f, 0.2f, -2.6f, -0.25f, 0.1f),
            new Key(-0.55f, -0.25f, 0.1f, -0.7f, -0.3f, -0.2f),
            new Key(-0.4f, -0.15f, 0.05f, -0.45f, -0.25f, -0.1f),
            true, 0.0f);
    private static final Strike DASH = new Strike(
            new Key(-1.1f, -0.4f, -0.05f, 0.3f, 0.15f, 0.45f),
            new Key(-1.7f, 0.35f, -0.05f, 0.4f, 0.2f, -0.35f),
            new Key(-1.45f, 0.2f, -0.05f, 0.3f, 0.15f, -0.2f),
            false, 0.4f);

    private NeonStrikePose() {
    }

    /**
     * The switch expression must cover every Step, so a new step cannot compile until it has a
     * case here.
     */
    private static Strike strike(NeonMeleeChain.Step step) {
        return switch (step) {
            case STRIKE_1 -> DIAGONAL;
            case STRIKE_2 -> REVERSE;
            case STRIKE_3 -> FORWARD;
            case AIR -> AIR;
            case DASH -> DASH;
        };
    }

    /**
     * Smoothstep easing: 0.5 maps to 0.5 and 0.25 to 0.15625, with inputs clamped to 0..1.
     */
    private static float smooth(float t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Blends the current strike onto an already posed model; when planted, the legs and
     * body add a lunge.
     */
    static void apply(PlayerModel model, NeonAnimFrame frame, boolean planted) {
        Strike s = strike(frame.melee);
        // The cast makes this a float division; active 3 of duration 10 gives contact 0.3, so the
        // contact segment runs from 0.3 to 0.48, the follow-through from 0.48 to 0.88, and the
        // follow pose holds after that.
        float contact = (float) frame.melee.active / frame.melee.duration;
        float t = frame.meleeT;
        Key from, to;
        float u;
        if (t < contact) {
            from = s.windUp;
            to = s.windUp;
            u = 0; // holding the wind-up
        } else if (t < contact + 0.18f) {
            from = s.windUp;
            to = s.contact;
            u = smooth((t - contact) / 0.18f); // fast to the contact pose
        } else {
            from = s.contact;
            to = s.follow;
            u = smooth((t - contact - 0.18f) / 0.4f); // slower through the follow-through
        }
        // During the wind-up the strike's weight eases in from 0 to 1; the max guards against a
        // contact of 0.
        float anticipation = t < contact ? smooth(t / Math.max(0.001f, contact)) : 1f;
        float x = mix(from.x, to.x, u), y = mix(from.y, to.y, u), z = mix(from.z, to.z, u);
        float gx = mix(from.guardX, to.guardX, u), gz = mix(from.guardZ, to.guardZ, u);
        float twist = mix(from.twist, to.twist, u);
        // Mirroring flips which arm strikes, and sign negates the y and z rotations and the twist
        // so a mirrored strike is a reflection.
        boolean right = s.rightArm != frame.mirror;
        float sign = right ? 1 : -1;
        float w = frame.meleeWeight * anticipation;
        NeonBodyAnimator.twist(model, twist * sign * w);
        ModelPart arm = right ? model.rightArm : model.leftArm;
        ModelPart guard = right ? model.leftArm : model.rightArm;
        arm.xRot = mix(arm.xRot, x, w);
        arm.yRot = mix(arm.yRot, y * sign, w);
        arm.zRot = mix(arm.zRot, z * sign, w);
        guard.xRot = mix(guard.xRot, gx, w);
        // The guard arm's zRot uses the opposite sign because it sits on the other side of the
        // body.
        guard.zRot = mix(guard.zRot, -gz * sign, w);
        // Drive follows a sine hump over t from contact × 0.5 to 0.8 beyond that, peaking midway;
        // FORWARD at full weight peaks with the lead leg at −0.6, the rear leg at +0.48 and the
        // body at +0.15.
        if (planted && s.lunge > 0) {
            // The plant: the foot opposite the striking arm takes the stride, the rear foot follows.
            float drive = s.lunge * w * (float) Math.sin(Math.PI
                    * Math.clamp((t - contact * 0.5f) / 0.8f, 0, 1));
            ModelPart lead = right ? model.leftLeg : model.rightLeg;
            ModelPart rear = right ? model.rightLeg : model.leftLeg;
            // Added onto the existing leg and body rotations rather than blended, so the lunge
            // stacks on whatever pose is already there.
            lead.xRot -= drive;
            rear.xRot += drive * 0.8f;
            model.body.xRot += drive * 0.25f;
        }
    }
}
