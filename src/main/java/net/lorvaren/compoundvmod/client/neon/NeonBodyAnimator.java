/*
 * Writes a NeonAnimFrame onto a PlayerModel, blending from whatever rotations the parts already
 * hold. apply runs its layers in a fixed order: locomotion, ability, ultimate arms, melee strike,
 * aim, head, then bank. Each later layer therefore blends over the result of the earlier ones, and
 * aim overrides a strike on the arms it touches. Most layers mix toward target angles by weight;
 * landing, anticipation and bank add offsets.
 */
package net.lorvaren.compoundvmod.client.neon;

import net.lorvaren.compoundvmod.neon.NeonMotionLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.util.Mth;

public final class NeonBodyAnimator {

    private NeonBodyAnimator() {}

    /**
     * Weight is clamped, so values outside 0..1 cannot overshoot or reverse.
     */
    private static float mix(float from, float to, float weight) {
        return from + (to - from) * Math.clamp(weight, 0f, 1f);
    }

    public static void apply(PlayerModel m, NeonAnimFrame f) {
        locomotion(m, f);

        if (f.ability != null && f.abilityWeight > 0.01f)
            ability(m, f.ability, f.abilityWeight, f.abilityLegs);

        if (f.ultArmWeight[0] > 0.01f || f.ultArmWeight[1] > 0.01f)
            ultimateArms(m, f);

        if (f.melee != null && f.meleeWeight > 0.01f)
            NeonStrikePose.apply(m, f, f.air < 0.3f && f.rush < 0.3f);

        if (f.upper > 0.01f) aim(m, f);
        if (f.headWeight > 0.01f) {
            m.head.xRot = mix(m.head.xRot, f.headX, f.headWeight);
            m.head.yRot = mix(m.head.yRot, f.headY, f.headWeight);
        }

        m.body.zRot += f.bank * 0.14f;
    }

    /**
     * Run cycle blends in by rush, and WALL reaches the arms further and pitches the body more.
     * The air pose then blends over it.
     */
    private static void locomotion(PlayerModel m, NeonAnimFrame f) {
        if (f.rush > 0.01f && f.run != null) {
            float w = f.rush;
            m.leftLeg.xRot = mix(m.leftLeg.xRot, f.run.leftLeg(), w);
            m.rightLeg.xRot = mix(m.rightLeg.xRot, f.run.rightLeg(), w);
            m.leftArm.xRot = mix(m.leftArm.xRot, f.run.leftArm(), w);
            m.rightArm.xRot = mix(m.rightArm.xRot, f.run.rightArm(), w);
            m.leftArm.zRot = mix(m.leftArm.zRot, -0.1f, w);
            m.rightArm.zRot = mix(m.rightArm.zRot, 0.1f, w);
            m.body.xRot = mix(m.body.xRot, 0.06f, w);
            if (f.locomotion == NeonMotionLayers.Locomotion.WALL) {
                m.leftArm.xRot -= 0.4f * w;
                m.rightArm.xRot -= 0.4f * w;
                m.body.xRot = mix(m.body.xRot, 0.14f, w);
            }
        }

        if (f.air > 0.01f) {
            float rise = Math.max(0f, f.tuck);
            float drop = Math.max(0f, -f.tuck);
            float w = f.air;
            // Tuck 1 (rising) sends the legs to -0.45 and 0.45; tuck -1 sends them to -0.12 and
            // 0.12.
            m.leftLeg.xRot = mix(m.leftLeg.xRot, -0.55f * rise - 0.22f * drop + 0.1f, w);
            m.rightLeg.xRot = mix(m.rightLeg.xRot, 0.45f * rise + 0.12f * drop, w);
            m.leftArm.zRot = mix(m.leftArm.zRot, -0.18f - 0.3f * drop, w);
            m.rightArm.zRot = mix(m.rightArm.zRot, 0.18f + 0.3f * drop, w);
            m.leftArm.xRot = mix(m.leftArm.xRot, 0.25f * rise - 0.35f * drop, w);
            m.rightArm.xRot = mix(m.rightArm.xRot, -0.45f * rise - 0.2f * drop, w);
        }

        // Landing and anticipation add to the blended pose instead of mixing, so they stack with
        // run or air.
        if (f.landing > 0.01f) {
            float c = f.landing;
            m.leftLeg.xRot -= 0.42f * c;
            m.rightLeg.xRot -= 0.3f * c;
            m.body.xRot += 0.34f * c;
            m.leftArm.xRot -= 0.25f * c;
            m.rightArm.xRot -= 0.25f * c;
            m.leftArm.zRot -= 0.12f * c;
            m.rightArm.zRot += 0.12f * c;
        }

        if (f.anticipation > 0.01f) {
            float a = f.anticipation;
            m.leftLeg.xRot -= 0.5f * a;
            m.rightLeg.xRot += 0.2f * a;
            m.body.xRot += 0.26f * a;
            m.leftArm.xRot += 0.55f * a;
            m.rightArm.xRot -= 0.35f * a;
            m.leftArm.zRot -= 0.1f * a;
            m.rightArm.zRot += 0.1f * a;
        }
    }

    /**
     * Reads pose channels by index: 1 is body pitch, 2 is body yaw, 4–9 are arm x, y and z (left
     * then right), and 10–13 are leg x and z.
     */
    private static void ability(PlayerModel m, NeonActionPose.Pose p, float weight, boolean legs) {
        m.body.xRot = mix(m.body.xRot, p.at(1), weight);
        // Yaw goes through twist, so the shoulder pivots follow the torso.
        twist(m, (p.at(2) - m.body.yRot) * Math.clamp(weight, 0f, 1f));
        m.leftArm.xRot = mix(m.leftArm.xRot, p.at(4), weight);
        m.rightArm.xRot = mix(m.rightArm.xRot, p.at(5), weight);
        m.leftArm.yRot = mix(m.leftArm.yRot, p.at(6), weight);
        m.rightArm.yRot = mix(m.rightArm.yRot, p.at(7), weight);
        m.leftArm.zRot = mix(m.leftArm.zRot, p.at(8), weight);
        m.rightArm.zRot = mix(m.rightArm.zRot, p.at(9), weight);
        if (legs) {
            m.leftLeg.xRot = mix(m.leftLeg.xRot, p.at(10), weight);
            m.rightLeg.xRot = mix(m.rightLeg.xRot, p.at(11), weight);
            m.leftLeg.zRot = mix(m.leftLeg.zRot, p.at(12), weight);
            m.rightLeg.zRot = mix(m.rightLeg.zRot, p.at(13), weight);
        }
    }

    /**
     * Twist runs before the per-arm blends, and each weighted arm's roll is blended to 0.
     */
    private static void ultimateArms(PlayerModel m, NeonAnimFrame f) {
        twist(m, f.ultTwist);
        for (int hand = 0; hand < 2; hand++) {
            float w = f.ultArmWeight[hand];
            if (w <= 0.01f) continue;
            ModelPart arm = hand == 0 ? m.leftArm : m.rightArm;
            arm.xRot = mix(arm.xRot, f.ultArmX[hand], w);
            arm.yRot = mix(arm.yRot, f.ultArmY[hand], w);
            arm.zRot = mix(arm.zRot, 0f, w);
        }
    }

    /**
     * Twists the torso, aims the firing arm with roll flattened, and swings the off arm out by
     * counter and flow. A final twist then jerks the torso against recoil.
     */
    private static void aim(PlayerModel m, NeonAnimFrame f) {
        float w = f.upper;
        twist(m, f.twist);
        ModelPart arm = f.hand == 0 ? m.leftArm : m.rightArm;
        ModelPart off = f.hand == 0 ? m.rightArm : m.leftArm;
        arm.xRot = mix(arm.xRot, f.armX, w);
        arm.yRot = mix(arm.yRot, f.armY, w);
        arm.zRot = mix(arm.zRot, 0f, w);

        // Flips the off arm's roll sign so it swings outward on either side.
        float outward = f.hand == 0 ? 1f : -1f;
        float balance = w * f.counter;
        off.xRot = mix(off.xRot, 0.35f + 0.45f * f.flow, balance);
        off.yRot = mix(off.yRot, -f.twist * 0.6f, balance);
        off.zRot = mix(off.zRot, outward * (0.18f + 0.22f * f.flow), balance);
        twist(m, -f.recoil * 0.1f * (f.hand == 0 ? 1 : -1));
    }

    /**
     * Adds yaw to the body, puts both shoulder pivots back on a radius-5 circle around it, and
     * turns both arms by the same yaw. Calls accumulate, so each later layer twists from the
     * already-twisted pose. Near-zero yaws leave the pivots untouched.
     */
    static void twist(PlayerModel m, float yaw) {
        if (Math.abs(yaw) < 1.0e-5f) return;
        m.body.yRot += yaw;
        float s = Mth.sin(m.body.yRot);
        float c = Mth.cos(m.body.yRot);

        m.rightArm.z = s * 5f;
        m.rightArm.x = -c * 5f;
        m.leftArm.z = -s * 5f;
        m.leftArm.x = c * 5f;

        m.rightArm.yRot += yaw;
        m.leftArm.yRot += yaw;
    }
}
