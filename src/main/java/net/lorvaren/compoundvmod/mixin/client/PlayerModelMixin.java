/*
 * Runs after vanilla setupAnim has posed the player and overwrites limb rotations using extra
 * per-frame data carried on the render state. The branches form a priority chain read top to
 * bottom, and the first active one usually poses the model and returns, hiding the later ones.
 * Starlight flight, a non-prone Homelander sample and Homelander grabbing instead fall through to
 * later branches or to the closing AimPose call. Some values build on the vanilla pose through -=,
 * Math.min or lerp rather than replacing it.
 */
package net.lorvaren.compoundvmod.mixin.client;

import net.lorvaren.compoundvmod.client.StarlightFlightPose;
import net.lorvaren.compoundvmod.client.aim.AimPose;
import net.lorvaren.compoundvmod.client.homelander.HomelanderPose;
import net.lorvaren.compoundvmod.client.neon.NeonAnimFrame;
import net.lorvaren.compoundvmod.client.neon.NeonBodyAnimator;
import net.lorvaren.compoundvmod.mixin_util.client.IAvatarRenderState;
import net.lorvaren.compoundvmod.power.homelander.HomelanderGrip;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public class PlayerModelMixin {

    /**
     * With require = 0 the game still loads if the setupAnim target is not found, and the pose
     * logic is then skipped. The TAIL placement is what lets each assignment below override the
     * vanilla pose.
     */
    @Inject(
            method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V",
            at = @At("TAIL"),
            require = 0
    )
    private void compoundvmod$applyStarlightFlightPose(AvatarRenderState state, CallbackInfo ci) {
        IAvatarRenderState compoundState = (IAvatarRenderState) state;
        // The cast goes through Object because the mixin class is not a PlayerModel at compile
        // time; at runtime this is the model instance.
        PlayerModel model = (PlayerModel) (Object) this;

        int traversalMode = compoundState.compoundvmod$getTraversalMode();
        NeonAnimFrame neonFrame = compoundState.compoundvmod$getNeonFrame();
        // A neon frame takes precedence over every other state: the animator sets the whole pose
        // and nothing below runs.
        if (neonFrame != null) {
            NeonBodyAnimator.apply(model, neonFrame);
            return;
        }
        if (traversalMode == 1) {
            // Crouching only rolls the body and keeps the vanilla crouch legs; an aiming left arm
            // is still raised.
            if (state.isCrouching) {
                // The bank value is scaled into a body roll, e.g. a bank of 1.0 gives 0.24 rad and
                // -0.5 gives -0.12 rad.
                model.body.zRot = compoundState.compoundvmod$getTraversalBank() * 0.24F;
                if (compoundState.compoundvmod$isConduitAiming()) {
                    model.leftArm.xRot = -1.5F;
                }
                return;
            }
            // A slow sway of ±0.035 rad with a period of about 48 ticks (2π / 0.13). It is added
            // to one limb and subtracted from its partner, so left and right counter-swing.
            float restlessPulse = Mth.sin(state.ageInTicks * 0.13F) * 0.035F;
            model.body.xRot = traversalMode == 4 ? 0.30F : -0.08F;
            model.body.zRot = compoundState.compoundvmod$getTraversalBank() * 0.24F;

            if (traversalMode == 1) {
                model.leftLeg.xRot = 0.28F + restlessPulse;
                model.rightLeg.xRot = 0.42F - restlessPulse;
            }
            if (traversalMode == 4) {
                model.leftArm.xRot -= 0.25F;
                model.rightArm.xRot -= 0.25F;
                model.leftArm.zRot = -0.12F;
                model.rightArm.zRot = 0.12F;
            } else {
                model.leftArm.xRot = -0.35F + restlessPulse;
                model.rightArm.xRot = -0.35F - restlessPulse;
                model.leftArm.zRot = -0.65F;
                model.rightArm.zRot = 0.65F;
            }
            // Conduit aiming is applied last so that it overrides the sway on the left arm.
            if (compoundState.compoundvmod$isConduitAiming()) {
                model.leftArm.xRot = -1.5F;
            }
            return;
        }

        int flightState = compoundState.compoundvmod$getStarlightFlightState();
        if (flightState > 0) {
            StarlightFlightPose.apply(
                    model,
                    flightState,
                    state.ageInTicks,
                    compoundState.compoundvmod$getStarlightFlightSpeed(),
                    compoundState.compoundvmod$getStarlightFlightStrafe(),
                    compoundState.compoundvmod$getStarlightFlightLift(),
                    compoundState.compoundvmod$getStarlightFlightThrust(),
                    compoundState.compoundvmod$isStarlightOvercharged()
            );
        }

        // Video surge starts from a zeroed body and sets each arm and leg angle outright, so no
        // vanilla swing shows through.
        if (compoundState.compoundvmod$isVideoSurging()) {
            float flutterPulse = Mth.sin(state.ageInTicks * 0.34F) * 0.025F;
            boolean wallAscent = compoundState.compoundvmod$isVideoSurgeWall();
            model.body.xRot = 0.0F;
            model.body.yRot = 0.0F;
            model.body.zRot = 0.0F;
            // On a wall the arms reach almost straight overhead at -3.04 rad; otherwise they hang
            // close to the body with a flutter of about 18.5 ticks per cycle.
            model.rightArm.xRot = wallAscent ? -3.04F + flutterPulse : -0.12F + flutterPulse;
            model.leftArm.xRot = wallAscent ? -3.04F - flutterPulse : -0.12F - flutterPulse;
            model.rightArm.yRot = wallAscent ? -0.12F : -0.08F;
            model.leftArm.yRot = wallAscent ? 0.12F : 0.08F;
            model.rightArm.zRot = wallAscent ? 0.07F : 0.045F;
            model.leftArm.zRot = wallAscent ? -0.07F : -0.045F;
            model.rightLeg.xRot = wallAscent ? 0.02F : 0.08F;
            model.leftLeg.xRot = wallAscent ? -0.02F : -0.04F;
            model.rightLeg.yRot = 0.0F;
            model.leftLeg.yRot = 0.0F;
            model.rightLeg.zRot = 0.025F;
            model.leftLeg.zRot = -0.025F;
            float buoyancyBob = Mth.sin(state.ageInTicks * 0.16F) * 0.025F;
            float yawOffset = Mth.clamp(model.head.yRot, -0.52F, 0.52F);
            // Camera pitch is converted from degrees to radians, clamped to -0.45..0.55 and scaled
            // by 0.18. For example, a pitch of 20° gives 0.349 rad and a 0.063 rad correction to
            // head pitch.
            float cameraCompensation = Mth.clamp(state.xRot * Mth.DEG_TO_RAD, -0.45F, 0.55F) * 0.18F;
            model.head.xRot = wallAscent ? -1.05F : -0.82F - cameraCompensation + buoyancyBob;
            model.head.zRot = wallAscent ? 0.0F : Mth.sin(state.ageInTicks * 0.11F) * 0.018F;
            model.head.yRot = wallAscent ? 0.0F : yawOffset;
            if (compoundState.compoundvmod$isConduitAiming()) {
                model.leftArm.xRot = wallAscent ? -2.92F - flutterPulse : -0.26F - flutterPulse;
                model.leftArm.yRot = wallAscent ? 0.16F : 0.2F;
                model.leftArm.zRot = -0.1F;
            }
            return;
        }

        int videoMelee = compoundState.compoundvmod$getVideoMeleeKind();
        // Kind 1 is a 12-tick sweep, and age counts up as the remaining ticks fall. With 6 ticks
        // left, progress is 0.5 and swing is 1, which gives body yaw 0, right arm yaw 0 and right
        // arm pitch -1.50 rad.
        if (videoMelee == 1) {
            float total = 12.0F;
            float age = total - compoundState.compoundvmod$getVideoMeleeTicks();
            float progress = Mth.clamp(age / total, 0.0F, 1.0F);
            float swing = Mth.sin(progress * Mth.PI);
            model.body.yRot = -0.34F + progress * 0.68F;
            model.rightArm.xRot = -1.32F - swing * 0.18F;
            model.rightArm.yRot = -1.20F + progress * 2.40F;
            model.rightArm.zRot = 0.34F - progress * 0.68F;
            model.leftArm.xRot = -0.72F + swing * 0.12F;
            model.leftArm.yRot = 0.28F;
            model.leftArm.zRot = -0.18F;
            return;
        }
        // Kind 2 is a 9-tick strike with either hand; the two branches mirror each other by
        // flipping the signs of yaw and roll.
        if (videoMelee == 2) {
            float total = 9.0F;
            float age = total - compoundState.compoundvmod$getVideoMeleeTicks();
            float progress = Mth.clamp(age / total, 0.0F, 1.0F);
            float swing = Mth.sin(progress * Mth.PI);
            boolean leftStrike = compoundState.compoundvmod$isVideoMeleeLeftHand();
            model.body.yRot = (leftStrike ? 0.30F : -0.30F) * swing;
            if (leftStrike) {
                model.leftArm.xRot = -1.95F + progress * 0.78F - swing * 0.24F;
                model.leftArm.yRot = 1.05F - progress * 1.55F;
                model.leftArm.zRot = -0.50F + progress * 0.62F;
                model.rightArm.xRot = -0.68F + swing * 0.08F;
                model.rightArm.yRot = -0.30F;
                model.rightArm.zRot = 0.20F;
            } else {
                model.rightArm.xRot = -1.95F + progress * 0.78F - swing * 0.24F;
                model.rightArm.yRot = -1.05F + progress * 1.55F;
                model.rightArm.zRot = 0.50F - progress * 0.62F;
                model.leftArm.xRot = -0.68F + swing * 0.08F;
                model.leftArm.yRot = 0.30F;
                model.leftArm.zRot = -0.20F;
            }
            return;
        }
        int drainTicks = compoundState.compoundvmod$getVideoDrainTicks();
        if (drainTicks > 0) {
            int total = Math.max(1, compoundState.compoundvmod$getVideoDrainTotalTicks());
            // The pose blends in over the first 3 ticks and out over the last 3, taking the
            // smaller of the two. With a total of 20, 18 ticks left gives 0.667, 10 left gives 1,
            // and 1 left gives 0.333.
            float in = Mth.clamp((total - drainTicks) / 3.0F, 0.0F, 1.0F);
            float out = Mth.clamp(drainTicks / 3.0F, 0.0F, 1.0F);
            float progress = Math.min(in, out);
            float shudder = Mth.sin(state.ageInTicks * 1.7F) * 0.030F;
            // Each lerp eases from the vanilla angle toward its target, so the left arm follows
            // camera pitch only as the blend rises; right arm yaw stays as vanilla left it.
            model.leftArm.xRot = Mth.lerp(progress, model.leftArm.xRot, -1.50F + state.xRot * Mth.DEG_TO_RAD + shudder);
            model.leftArm.yRot = Mth.lerp(progress, model.leftArm.yRot, model.head.yRot + 0.12F);
            model.leftArm.zRot = Mth.lerp(progress, model.leftArm.zRot, -0.06F + shudder);
            model.rightArm.xRot = Mth.lerp(progress, model.rightArm.xRot, 0.32F);
            model.rightArm.zRot = Mth.lerp(progress, model.rightArm.zRot, 0.18F);
            return;
        }
        // A Homelander sample poses the limbs and stops here when prone is above 0.5; cruising is
        // checked only when there is no sample.
        HomelanderPose.Sample homelander = state.getData(HomelanderPose.KEY);
        if (homelander != null) {
            HomelanderPose.applyLimbs(model, homelander);
            if (homelander.prone() > 0.5F) {
                return;
            }
        } else if (compoundState.compoundvmod$isHomelanderCruising()) {
            float cruisePulse = Mth.sin(state.ageInTicks * 0.18F) * 0.04F;
            model.rightArm.xRot = -3.05F + cruisePulse;
            model.rightArm.yRot = -0.05F;
            model.rightArm.zRot = 0.05F;
            model.leftArm.xRot = 0.42F - cruisePulse;
            model.leftArm.yRot = 0.12F;
            model.leftArm.zRot = -0.10F;
            model.rightLeg.xRot = 0.05F;
            model.leftLeg.xRot = -0.03F;
            model.rightLeg.zRot = 0.02F;
            model.leftLeg.zRot = -0.02F;
            // Math.min only tilts the head further up, to -0.45 rad, and keeps any vanilla pitch
            // that is already beyond that.
            model.head.xRot = Math.min(model.head.xRot, -0.45F);
            return;
        }
        if (compoundState.compoundvmod$isTelekinesisFinisher()) {
            float telePulse = Mth.sin(state.ageInTicks * 0.65F) * 0.055F;
            float teleTicks = compoundState.compoundvmod$getTelekinesisFinisherTicks();
            if (compoundState.compoundvmod$getTelekinesisFinisherMode() == 1) {
                // Writhe is the elapsed part of 112 ticks, split into phases at 34 and 68: one arm
                // raised, then both arms overhead, then a clap. For example, 50 ticks left gives
                // writhe 62, which is the both-overhead phase.
                float writhe = 112.0F - teleTicks;
                if (writhe < 34.0F) {
                    float raise = Mth.clamp(writhe / 18.0F, 0.0F, 1.0F);
                    model.rightArm.xRot = -2.95F + telePulse * 0.25F;
                    model.rightArm.yRot = -0.65F;
                    model.rightArm.zRot = 0.32F;
                    model.leftArm.xRot = -0.35F - raise * 0.45F;
                    model.leftArm.yRot = 0.18F;
                } else if (writhe < 68.0F) {
                    float grip = Mth.clamp((writhe - 34.0F) / 18.0F, 0.0F, 1.0F);
                    model.rightArm.xRot = -2.95F + telePulse * 0.22F;
                    model.rightArm.yRot = -0.58F;
                    model.rightArm.zRot = 0.28F;
                    model.leftArm.xRot = -2.95F - telePulse * 0.22F;
                    model.leftArm.yRot = 0.58F;
                    model.leftArm.zRot = -0.28F;
                } else {
                    float clap = Mth.clamp((writhe - 68.0F) / 18.0F, 0.0F, 1.0F);
                    model.rightArm.xRot = -1.55F + telePulse * 0.10F;
                    model.leftArm.xRot = -1.55F - telePulse * 0.10F;
                    model.rightArm.yRot = -1.15F + clap * 1.00F;
                    model.leftArm.yRot = 1.15F - clap * 1.00F;
                    model.rightArm.zRot = 0.18F;
                    model.leftArm.zRot = -0.18F;
                }
                model.head.xRot = Math.min(model.head.xRot, -0.12F);
                return;
            }
            // In the other mode, telePose ramps from 0 at 90 ticks left to 1 at 68 ticks left and
            // shifts both arm pitches by up to -0.08 rad.
            float telePose = Mth.clamp((90.0F - teleTicks) / 22.0F, 0.0F, 1.0F);
            model.rightArm.xRot = -2.95F + telePulse * 0.45F - telePose * 0.08F;
            model.leftArm.xRot = -2.95F - telePulse * 0.45F - telePose * 0.08F;
            model.rightArm.yRot = -0.55F + telePulse * 1.0F;
            model.leftArm.yRot = 0.55F - telePulse * 1.0F;
            model.rightArm.zRot = 0.28F + telePulse * 0.35F;
            model.leftArm.zRot = -0.28F - telePulse * 0.35F;
            model.head.xRot = Math.min(model.head.xRot, -0.16F);
            return;
        }
        if (compoundState.compoundvmod$isWeaverCeilingCrawl()) {
            // Uses the walk-cycle frequency 0.6662 with amplitude 0.7, scaled by walk speed. The
            // right arm and left leg share one sign, so diagonal limbs move together.
            float crawlSwing = Mth.sin(state.walkAnimationPos * 0.6662F) * 0.7F * state.walkAnimationSpeed;
            model.rightArm.xRot = -crawlSwing;
            model.leftArm.xRot = crawlSwing;
            model.rightLeg.xRot = crawlSwing;
            model.leftLeg.xRot = -crawlSwing;
            model.head.xRot = Math.min(model.head.xRot, 0.2F);
            return;
        }

        // The aim sample is read once because both the conduit branch and the closing call use it.
        AimPose.Sample aim = state.getData(AimPose.KEY);
        if (compoundState.compoundvmod$isConduitAiming()) {
            float ready = Mth.sin(state.ageInTicks * 0.5F) * 0.05F;
            // Camera pitch in radians steers the left arm at 0.85 strength; looking 30° down adds
            // about 0.445 rad.
            float pitchOffset = state.xRot * Mth.DEG_TO_RAD;

            model.leftArm.xRot = -1.45F + pitchOffset * 0.85F + ready;
            model.leftArm.yRot = 0.25F;
            model.leftArm.zRot = -0.12F;
            AimPose.apply(model, aim, true);
            return;
        }
        if (compoundState.compoundvmod$isHomelanderHeadCrushing()) {
            float total = 34.0F;
            // Progress is crush ticks out of 34, and the lunge runs from 0 at progress 0.58 to 1
            // at the end. For example, 27 ticks gives progress 0.794 and lunge 0.514, which
            // narrows arm yaw to about ±0.38 rad.
            float progress = Mth.clamp(compoundState.compoundvmod$getHomelanderHeadCrushTicks() / total, 0.0F, 1.0F);
            float lunge = progress < 0.58F ? 0.0F : Mth.clamp((progress - 0.58F) / 0.42F, 0.0F, 1.0F);
            float crush = Mth.sin(state.ageInTicks * 1.1F) * 0.035F;
            model.rightArm.xRot = -2.88F + crush;
            model.leftArm.xRot = -2.88F - crush;
            model.rightArm.yRot = -0.62F + lunge * 0.46F;
            model.leftArm.yRot = 0.62F - lunge * 0.46F;
            model.rightArm.zRot = 0.24F + lunge * 0.18F;
            model.leftArm.zRot = -0.24F - lunge * 0.18F;
            return;
        }
        if (compoundState.compoundvmod$isHomelanderGrabbing()) {
            // Charge rises from 0 to 1 over 55 ticks, but only while a throw is charging;
            // otherwise it stays 0.
            float charge = compoundState.compoundvmod$isHomelanderChargingThrow()
                    ? Mth.clamp(compoundState.compoundvmod$getHomelanderThrowChargeTicks() / 55.0F, 0.0F, 1.0F)
                    : 0.0F;
            float riseDeg = HomelanderGrip.raise(state.xRot, charge);
            float tremor = Mth.sin(state.ageInTicks * 1.7F) * (0.006F + charge * 0.020F);
            // The rise in degrees is added to 90, converted to radians and negated, so a rise of 0
            // points the arm straight forward. Tremor amplitude grows from 0.006 rad to 0.026 rad
            // at full charge.
            model.rightArm.xRot = -(float) Math.toRadians(90.0F + riseDeg) + tremor;
            model.rightArm.yRot = state.yRot * Mth.DEG_TO_RAD;
            model.rightArm.zRot = 0.02F;
            model.leftArm.xRot = 0.18F + charge * 0.35F;
            model.leftArm.yRot = 0.0F;
            model.leftArm.zRot = -0.22F - charge * 0.12F;
            model.body.yRot = -0.10F * charge;
        }

        // Reached on every path that did not return earlier; false says that conduit aiming is not
        // active.
        AimPose.apply(model, aim, false);
    }
}
