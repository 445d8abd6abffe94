package net.lorvaren.compoundvmod.client.homelander;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.lorvaren.compoundvmod.client.HomelanderClientState;
import net.lorvaren.compoundvmod.client.flight.FlightPowerClient;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-driven flight posture, computed locally from each player's position deltas so fliers pitch
 * forward with the direction they actually move. This supplies the body lean, bank, climb, prone cruise
 * and landing crouch, plus the matching limb poses.
 *
 * <p>{@link #register} ticks the smoothed state at {@code END_CLIENT_TICK}; {@link #sample} returns the
 * interpolated {@link Sample} for a player, which {@link #applyBody} and {@link #applyLimbs} consume.</p>
 */
public final class HomelanderPose {
    /**
     * The render state data key the pose is carried under.
     */
    public static final RenderStateDataKey<Sample> KEY =
        RenderStateDataKey.create(() -> "compoundvmod:homelander_pose");

    /**
     * Smoothed flight posture for one player. {@code flight} is 1 while flying. {@code lean} pitches the
     * body forward with horizontal speed. {@code roll} banks the body into sideways motion. {@code climb}
     * pitches up on a climb and down on a dive. {@code landing} is a brief crouch after a fast descent
     * ends a flight. {@code motion} is 1 while gliding, 0 hovering. {@code prone} is 1 lying face-down in
     * the superman (the cruise).
     */
    public record Sample(
        float flight, float lean, float roll, float climb, float landing, float motion,
        float prone
    ) {
    }

    /**
     * Smoothed state for one player, carried tick to tick so the pose eases between ticks.
     */
    private static final class Body {
        /**
         * Null until the first step, so that step reads a zero delta instead of the jump from the
         * origin.
         */
        Vec3 last;
        boolean flying;
        float flight, flightO, lean, leanO, roll, rollO, climb, climbO, landing, landingO, motion, motionO,
            prone, proneO;
        /**
         * Most negative recent vertical speed while flying, decayed by 0.9 per tick so only a
         * recent plunge counts toward the landing crouch.
         */
        float peakFall;

        /**
         * Same 0.01 cutoff as sample(), so a tracker counts as settled exactly when it would
         * render upright.
         */
        boolean settled() {
            return this.flight < 0.01F && this.landing < 0.01F && this.prone < 0.01F;
        }
    }

    /**
     * Keyed by entity id, not UUID, and pruned each tick of ids the level no longer holds.
     */
    private static final Map<Integer, Body> BODIES = new HashMap<>();

    private HomelanderPose() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(HomelanderPose::tick);

        // Entity ids are per connection, so trackers from the last server must not carry over to
        // the next one.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            BODIES.clear();
            HomelanderFlightController.reset();
        });
    }

    private static void tick(Minecraft client) {
        // Paused ticks leave the state untouched so the pose resumes where it stopped; only a
        // missing level discards it.
        if (client.level == null || client.isPaused()) {
            if (client.level == null) {
                BODIES.clear();
            }

            return;
        }

        // Run the local flight controller first so owns() below reflects this tick's activation.
        HomelanderFlightController.tick(client);

        for (Player player : client.level.players()) {
            boolean local = player == client.player;
            // The local player is a Homelander by the effect; remotes are known only by their advertised flight.
            boolean homelander = local
                ? player.hasEffect(ModEffects.HOMELANDER)
                : HomelanderClientState.remoteFlying(player.getUUID());

            // A non-Homelander with a flight power shares this pose, driven by the flight power's own state.
            boolean flightPower = !homelander && FlightPowerClient.poseSubject(player);

            Body body = BODIES.get(player.getId());

            // The flight power path keeps its tracker even when settled; it is only dropped once
            // the entity leaves the level.
            if (flightPower) {
                if (body == null) {
                    body = new Body();
                    BODIES.put(player.getId(), body);
                }

                step(body, player, FlightPowerClient.flying(player), FlightPowerClient.boosting(player));
                continue;
            }

            // Release a finished tracker for anyone who is not (or no longer) a Homelander.
            if (!homelander && (body == null || body.settled())) {
                BODIES.remove(player.getId());
                continue;
            }

            if (body == null) {
                body = new Body();
                BODIES.put(player.getId(), body);
            }

            boolean flying = local
                ? HomelanderFlightController.owns(client.player)
                : HomelanderClientState.remoteFlying(player.getUUID());
            // The local player's cruise and a remote's cruise both come from the client state.
            boolean cruising = local
                ? HomelanderClientState.cruising()
                : HomelanderClientState.remoteCruising(player.getUUID());

            step(body, player, flying, cruising);
        }

        // Removed afterwards, not inside the loop, because players who leave are never visited by
        // it.
        BODIES.keySet().removeIf(id -> client.level.getEntity(id) == null);
    }

    /**
     * Advances one player's smoothed posture a tick from their position delta, shared by the Homelander
     * path and the flight power path.
     *
     * @param body		the smoothed body to advance
     * @param player	the player whose motion to read
     * @param flying	true while they are flying
     * @param cruising	true while they cruise (the superman pose)
     */
    private static void step(Body body, Player player, boolean flying, boolean cruising) {
        // Previous values are saved first so sample() can lerp from last tick to this one.
        body.flightO = body.flight;
        body.leanO = body.lean;
        body.rollO = body.roll;
        body.climbO = body.climb;
        body.landingO = body.landing;
        body.motionO = body.motion;
        body.proneO = body.prone;

        // The player's position delta since the last tick.
        Vec3 position = player.position();
        Vec3 motion = body.last == null ? Vec3.ZERO : position.subtract(body.last);

        body.last = position;

        // Discard huge jumps such as teleports or position snaps.
        if (motion.lengthSqr() > 36.0D) {
            motion = Vec3.ZERO;
        }

        // A fast descent that ends a flight starts the landing crouch.
        if (!flying && body.flying && body.peakFall < -0.9F) {
            body.landing = Math.min(1.0F, -body.peakFall * 0.6F);
        }

        body.flying = flying;
        // Outside flight peakFall resets to 0, so a fall taken before lift-off never counts.
        body.peakFall = flying ? Math.min(body.peakFall * 0.9F, (float) motion.y) : 0.0F;
        body.landing *= 0.8F;

        // Snaps the decaying crouch to zero so settled() and sample() can reach their cutoffs
        // exactly.
        if (body.landing < 0.01F) {
            body.landing = 0.0F;
        }

        // Fold the horizontal delta into the body frame: forward and sideways.
        double yaw = Math.toRadians(player.yBodyRot);
        // Uses the body yaw, so a moving head never changes the lean; at yaw 0 forward is +z and
        // lateral is -x.
        float forward = (float) (motion.x * -Math.sin(yaw) + motion.z * Math.cos(yaw));
        float lateral = (float) (motion.x * -Math.cos(yaw) + motion.z * -Math.sin(yaw));
        float horizontal = (float) motion.horizontalDistance();

        // Moving forward leans the body forward, while backpedalling leans it back a little.
        float motionTarget = flying ? Math.clamp(horizontal / 0.9F, 0.0F, 1.0F) : 0.0F;
        float leanTarget = flying ? Math.clamp(forward / 0.9F, -0.4F, 1.0F) * 0.58F : 0.0F;

        // Banking into sideways motion.
        float rollTarget = flying ? Math.clamp(lateral / 0.9F, -1.0F, 1.0F) * 0.28F : 0.0F;

        // Rising or diving adjusts the lean.
        float climbTarget = flying ? Math.clamp((float) motion.y / 0.7F, -1.0F, 1.0F) : 0.0F;

        // Each channel moves a fixed fraction of the remaining gap per tick, an exponential ease
        // that never reaches its target on its own.
        body.flight += ((flying ? 1.0F : 0.0F) - body.flight) * 0.25F;
        body.motion += (motionTarget - body.motion) * 0.22F;
        body.lean += (leanTarget - body.lean) * 0.18F;
        body.roll += (rollTarget - body.roll) * 0.18F;
        body.climb += (climbTarget - body.climb) * 0.20F;

        // Lay out into the superman while cruising and settle back to standing when it stops.
        float proneTarget = flying && cruising ? 1.0F : 0.0F;

        // Slightly slower out into the cruise, quicker back to standing, so it eases rather than snapping.
        body.prone += (proneTarget - body.prone) * (proneTarget > body.prone ? 0.30F : 0.36F);

        // Snaps prone so it reaches exactly 0, which lets settled() and sample() report upright.
        if (Math.abs(proneTarget - body.prone) < 0.005F) {
            body.prone = proneTarget;
        }
    }

    /**
     * Returns the interpolated pose for a player, or {@code null} when none is tracked or it is settled
     * upright.
     */
    public static Sample sample(Player player, float partialTick) {
        Body body = BODIES.get(player.getId());

        if (body == null) {
            return null;
        }

        float flight = Mth.lerp(partialTick, body.flightO, body.flight);
        float landing = Mth.lerp(partialTick, body.landingO, body.landing);
        float prone = Mth.lerp(partialTick, body.proneO, body.prone);

        // A nearly settled pose returns null, so callers skip all transforms instead of applying
        // tiny ones.
        if (flight < 0.01F && landing < 0.01F && prone < 0.01F) {
            return null;
        }

        return new Sample(
            flight,
            Mth.lerp(partialTick, body.leanO, body.lean),
            Mth.lerp(partialTick, body.rollO, body.roll),
            Mth.lerp(partialTick, body.climbO, body.climb),
            landing,
            Mth.lerp(partialTick, body.motionO, body.motion),
            prone
        );
    }

    /**
     * Tilts the model pose stack into the flight posture: the lean and climb (pitch about X), the bank
     * (roll about Z), the superman lay-out (the upright tilt fades and the body tips forward flat), and
     * the landing drop.
     *
     * @param poses		the current pose stack
     * @param sample	the pose sample, or null when settled upright (a no-op)
     * @param viewPitch	the camera pitch (degrees)
     */
    public static void applyBody(PoseStack poses, Sample sample, float viewPitch) {
        if (sample == null) {
            return;
        }

        // The upright tilt fades out as the body lays forward into the superman.
        float upright = 1.0F - sample.prone();

        // Lean into the heading, eased by the climb.
        float pitch = (sample.lean() - sample.climb() * 0.16F * sample.flight()) * upright;

        // Pitch and roll pivot 1.1 units up rather than at the feet; the translate back must
        // follow the rotations.
        poses.translate(0.0F, 1.1F, 0.0F);

        poses.mulPose(Axis.ZP.rotation(sample.roll() * upright));
        poses.mulPose(Axis.XP.rotation(-pitch));

        poses.translate(0.0F, -1.1F, 0.0F);

        // Lay the body flat into the superman.
        if (sample.prone() > 0.0F) {
            // Tip the body forward flat, offset by the view pitch so looking up or down tilts it.
            poses.mulPose(Axis.XP.rotationDegrees((-90.0F - viewPitch) * sample.prone()));

            // Shift the flat body into place, and carry the bank through as a turn.
            poses.translate(0.0F, -1.0F * sample.prone(), 0.3F * sample.prone());
            // Roll is scaled by upright above, so once prone the bank carries through as yaw
            // instead of tilt.
            poses.mulPose(Axis.YP.rotation(-sample.roll() * 1.6F * sample.prone()));
        }

        // The landing crouch dips the body lower, easing back as it fades.
        if (sample.landing() > 0.0F) {
            poses.translate(0.0F, -0.18F * sample.landing(), 0.0F);
        }
    }

    /**
     * Poses the arms, legs and head of a player model for flight, prone cruise and landing.
     *
     * @param model		the posed player model
     * @param sample	the pose sample, or null when settled upright (a no-op)
     */
    public static void applyLimbs(PlayerModel model, Sample sample) {
        if (sample == null) {
            return;
        }

        // Split the flight weight into a hovering part and a gliding part.
        float hover = sample.flight() * (1.0F - sample.motion());
        float move = sample.flight() * sample.motion();

        // Arms swing back a little while hovering and further while gliding, blended by the flight weight.
        model.rightArm.xRot = Mth.lerp(sample.flight(),model.rightArm.xRot, 0.06F * hover + 0.34F * move);
        model.leftArm.xRot = Mth.lerp(sample.flight(),model.leftArm.xRot, 0.06F * hover + 0.34F * move);

        // Clear any arm yaw.
        model.rightArm.yRot = Mth.lerp(sample.flight(),model.rightArm.yRot, 0.0F);
        model.leftArm.yRot = Mth.lerp(sample.flight(),model.leftArm.yRot, 0.0F);

        // Lift the arms slightly out from the body, a touch further while gliding.
        model.rightArm.zRot = Mth.lerp(sample.flight(),model.rightArm.zRot, 0.13F + 0.06F * move);
        model.leftArm.zRot = Mth.lerp(sample.flight(),model.leftArm.zRot, -0.13F - 0.06F * move);

        // Legs trail behind the body, more so while gliding, blended by the flight weight.
        model.rightLeg.xRot = Mth.lerp(sample.flight(),model.rightLeg.xRot, 0.07F + 0.22F * move);
        model.leftLeg.xRot = Mth.lerp(sample.flight(),model.leftLeg.xRot, 0.05F + 0.26F * move);

        // Turn the legs slightly outward and zero out any spin.
        model.rightLeg.zRot = Mth.lerp(sample.flight(),model.rightLeg.zRot, 0.02F);
        model.leftLeg.zRot = Mth.lerp(sample.flight(),model.leftLeg.zRot, -0.02F);
        model.rightLeg.yRot = Mth.lerp(sample.flight(),model.rightLeg.yRot, 0.0F);
        model.leftLeg.yRot = Mth.lerp(sample.flight(),model.leftLeg.yRot, 0.0F);

        // Blend toward the prone pose: limbs close to the body and the head raised to look ahead.
        float prone = sample.prone();

        // Runs after the flight blend, so the prone targets override it in proportion to prone.
        if (prone > 0.0F) {
            model.rightArm.xRot = Mth.lerp(prone, model.rightArm.xRot, 0.12F);
            model.leftArm.xRot = Mth.lerp(prone, model.leftArm.xRot, 0.12F);
            model.rightArm.yRot = Mth.lerp(prone, model.rightArm.yRot, 0.0F);
            model.leftArm.yRot = Mth.lerp(prone, model.leftArm.yRot, 0.0F);
            model.rightArm.zRot = Mth.lerp(prone, model.rightArm.zRot, 0.07F);
            model.leftArm.zRot = Mth.lerp(prone, model.leftArm.zRot, -0.07F);
            model.rightLeg.xRot = Mth.lerp(prone, model.rightLeg.xRot, 0.03F);
            model.leftLeg.xRot = Mth.lerp(prone, model.leftLeg.xRot, 0.03F);
            model.rightLeg.zRot = Mth.lerp(prone, model.rightLeg.zRot, 0.015F);
            model.leftLeg.zRot = Mth.lerp(prone, model.leftLeg.zRot, -0.015F);
            model.head.xRot = Mth.lerp(prone, model.head.xRot, -0.785F);
            model.head.yRot = Mth.lerp(prone, model.head.yRot, 0.0F);
        }

        // Land in a crouch, the joints folding then straightening as it comes to rest.
        if (sample.landing() > 0.0F) {
            float crouch = sample.landing();

            // Added rather than lerped, so the crouch stacks on whatever pose is already set, and
            // stops once landing decays to 0.
            model.rightLeg.xRot -= 0.62F * crouch;
            model.leftLeg.xRot -= 0.30F * crouch;
            model.rightArm.xRot += 0.28F * crouch;
            model.leftArm.xRot += 0.28F * crouch;
            model.rightArm.zRot += 0.18F * crouch;
            model.leftArm.zRot -= 0.18F * crouch;
        }
    }
}
