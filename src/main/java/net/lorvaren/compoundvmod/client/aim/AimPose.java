/*
 * Poses players' heads, torsos and arms toward the point they aim at. Each tracked player has a
 * Body keyed by entity id. Remote bodies are updated from server broadcast payloads, and the local
 * one is copied each tick from AimCamera. The end-of-tick handler ramps each body's progress,
 * solves its target through AimFrame and drops finished or vanished bodies. Renderers then read
 * direction, build a Sample with sample and pass it to apply.
 */
package net.lorvaren.compoundvmod.client.aim;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.lorvaren.compoundvmod.combat.aim.AimProfile;
import net.lorvaren.compoundvmod.combat.aim.AimSource;
import net.lorvaren.compoundvmod.network.AimBroadcastPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class AimPose {

    /**
     * Key under which a Sample is attached to render state.
     */
    public static final RenderStateDataKey<Sample> KEY =
            RenderStateDataKey.create(() -> "compoundvmod:aim_pose");

    /**
     * Reach, in blocks, used when solving pose targets.
     */
    private static final double POSE_RANGE = 48.0;

    /**
     * Broadcasts are moved onto the client thread with execute before touching this map, the same
     * thread tick runs on.
     */
    private static final Map<Integer, Body> BODIES = new HashMap<>();

    private AimPose() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(AimBroadcastPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    var body = BODIES.computeIfAbsent(payload.entityId(), id -> new Body());
                    // A non-NONE profile is latched. Offsets arrive in centimetres and are
                    // converted to blocks and clamped.
                    var profile = AimProfile.byId(payload.profile());
                    if (profile != AimProfile.NONE) {
                        body.profile = profile;
                    }
                    body.lateral = AimFrame.clampLateral(payload.lateralCm() / 100.0);
                    body.vertical = AimFrame.clampVertical(payload.verticalCm() / 100.0);
                    // NONE zeroes the offsets and profile, which starts the ramp down in tick.
                    if (profile == AimProfile.NONE) {
                        body.lateral = body.vertical = 0;
                        body.profile = AimProfile.NONE;
                    }
                }));
        ClientTickEvents.END_CLIENT_TICK.register(AimPose::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> BODIES.clear());
    }

    private static void tick(Minecraft client) {
        if (client.level == null || client.player == null) {
            BODIES.clear();
            return;
        }
        // The local player's body follows its own camera state.
        var local = BODIES.computeIfAbsent(client.player.getId(), id -> new Body());
        local.profile = AimCamera.aiming() ? AimCamera.profile() : AimProfile.NONE;
        local.lateral = AimCamera.lateral();
        local.vertical = AimCamera.vertical();
        // Updates and prunes in one pass: entries whose entity is missing, not a player or dead
        // are removed.
        BODIES.entrySet().removeIf(entry -> {
            var entity = client.level.getEntity(entry.getKey());
            var body = entry.getValue();
            if (!(entity instanceof Player player) || !player.isAlive()) {
                return true;
            }
            body.progressO = body.progress;
            body.targetO = body.target;
            boolean aiming = body.profile != AimProfile.NONE;
            if (player == client.player) {
                // The local ramp is AimCamera's value at the end of the tick, so model and camera
                // move together.
                body.progress = AimCamera.linear(1f);
            } else {
                // Remote bodies ramp linearly over the profile's enter ticks.
                float step = 1f / Math.max(1, (aiming ? body.profile : AimProfile.CONDUIT).enterTicks);
                body.progress = aiming
                        ? Math.min(1f, body.progress + step)
                        : Math.max(0f, body.progress - step);
            }
            // The first solve also fills targetO, so interpolation never starts from null.
            if (body.progress > 0f) {
                body.target = solve(player, body);
                if (body.targetO == null) {
                    body.targetO = body.target;
                }
            } else {
                body.target = body.targetO = null;
            }
            // Remote bodies are dropped once fully out; the local body is kept.
            return player != client.player && !aiming && body.progress <= 0f;
        });
    }

    private static Vec3 solve(Player player, Body body) {
        // Solves from the eye with the full-tick look and yaw, stored offsets, the source point,
        // POSE_RANGE and an inflate of 0.3, accepting any entity; only the target is kept.
        var source = sourceFor(body.profile);
        return AimFrame.solve(player.level(), player, player.getEyePosition(), player.getViewVector(1f),
                player.getYRot(), body.lateral, body.vertical, source.at(player), POSE_RANGE, 0.3, entity -> true)
                .target();
    }

    private static AimSource sourceFor(AimProfile profile) {
        return switch (profile) {
            case THROW -> AimSource.RIGHT_PALM;
            case HEAT_VISION -> AimSource.EYES;
            case RADIATION -> AimSource.CHEST;
            case CONDUIT -> AimSource.LEFT_PALM;
            default -> AimSource.LEFT_PALM;
        };
    }

    private static Vec3 target(int id, float partial) {
        var body = BODIES.get(id);
        if (body == null || body.target == null) {
            return null;
        }
        // Interpolates the previous and current target by the partial tick.
        return body.targetO == null ? body.target : body.targetO.lerp(body.target, partial);
    }

    private static float blend(int id, float partial) {
        var client = Minecraft.getInstance();
        // The local player uses AimCamera's ramp rather than its Body.
        if (client.player != null && id == client.player.getId()) {
            return AimCamera.linear(partial);
        }
        var body = BODIES.get(id);
        if (body == null) {
            return 0f;
        }
        return Mth.clamp(Mth.lerp(partial, body.progressO, body.progress), 0f, 1f);
    }

    /** Direction from the source toward this body's aim target, blended with its look. */
    public static Vec3 direction(Entity body, Vec3 source, float partial) {
        var look = body.getViewVector(partial);
        var target = target(body.getId(), partial);
        float blend = blend(body.getId(), partial);
        // Plain look direction when there is no target or no blend.
        if (target == null || blend <= 0f) {
            return look;
        }
        var converged = AimFrame.converge(source, target, look);
        // The linear blend mixes look with the converged direction and normalizes the result.
        return look.lerp(converged, blend).normalize();
    }

    /** {@code bodyYaw} is the renderer's: visual rotation, not the entity field. */
    public static Sample sample(Player body, float bodyYaw, float partial) {
        float blend = blend(body.getId(), partial);
        var state = BODIES.get(body.getId());
        var target = target(body.getId(), partial);
        if (blend <= 0f || state == null || target == null) {
            return null;
        }
        // While easing out the profile is already NONE; pose it as CONDUIT.
        var profile = state.profile != AimProfile.NONE ? state.profile : AimProfile.CONDUIT;
        // Same smoothstep as AimCamera.blend.
        float eased = blend * blend * (3f - 2f * blend);
        var eye = body.getEyePosition(partial);
        var toTarget = target.subtract(eye);
        float[] head = angles(toTarget, bodyYaw);
        // Only THROW raises the right arm.
        boolean right = profile == AimProfile.THROW;
        var shoulder = sourceFor(profile).at(body, partial);
        float[] arm = angles(target.subtract(shoulder), bodyYaw);
        // Torso twist is 35% of the head yaw, clamped to ±0.52 rad; a headY of 1.0 gives 0.35.
        float twist = Mth.clamp(head[1] * 0.35f, -0.52f, 0.52f);
        return new Sample(profile, eased, twist * eased, head[0], head[1],
                arm[0], arm[1], right);
    }

    private static float[] angles(Vec3 direction, float bodyYaw) {
        // Horizontal length is floored at 1e-6 for straight up or down. Pitch is negated, so
        // upward targets get negative pitch.
        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        float pitch = (float) -Math.atan2(direction.y, Math.max(1e-6, horizontal));
        // For (0, 0, 1), atan2 gives 90°, minus 90 is 0 yaw. The relative yaw is wrapped to ±180
        // before converting to radians.
        float yaw = (float) (Mth.atan2(direction.z, direction.x) * Mth.RAD_TO_DEG) - 90f;
        float relative = Mth.wrapDegrees(yaw - bodyYaw) * Mth.DEG_TO_RAD;
        return new float[]{Mth.clamp(pitch, -1.45f, 1.45f), Mth.clamp(relative, -1.35f, 1.35f)};
    }

    public static void apply(PlayerModel model, Sample sample, boolean raiseArm) {
        if (sample == null || sample.blend() <= 0.001f) {
            return;
        }
        // The twist was already scaled in sample, so it is added in full; the head and arm are
        // eased by the weight.
        float weight = sample.blend();
        float twist = sample.twist();
        model.body.yRot += twist;
        // Keep the shoulders on the twisted torso, 5 model units from its centre.
        model.rightArm.x = -Mth.cos(model.body.yRot) * 5f;
        model.rightArm.z = Mth.sin(model.body.yRot) * 5f;
        model.leftArm.x = Mth.cos(model.body.yRot) * 5f;
        model.leftArm.z = -Mth.sin(model.body.yRot) * 5f;
        // Arms rotate with the torso twist.
        model.rightArm.yRot += twist;
        model.leftArm.yRot += twist;
        model.head.xRot = Mth.lerp(weight, model.head.xRot, sample.headX());
        model.head.yRot = Mth.lerp(weight, model.head.yRot, sample.headY());
        // Without raiseArm, only the torso and head are posed.
        if (!raiseArm) {
            return;
        }
        ModelPart arm = sample.rightArm() ? model.rightArm : model.leftArm;
        // A base of -π/2 points the arm forward, and the aim pitch is added on top.
        arm.xRot = Mth.lerp(weight, arm.xRot, (float) (-Math.PI / 2) + sample.armX());
        arm.yRot = Mth.lerp(weight, arm.yRot, sample.armY());
        arm.zRot = Mth.lerp(weight, arm.zRot, 0f);
    }

    /**
     * blend is the eased weight and twist is already multiplied by it; the angles are in radians.
     */
    public record Sample(AimProfile profile, float blend, float twist, float headX, float headY,
                         float armX, float armY, boolean rightArm) {
    }

    /**
     * Per-player aim state: latched profile, offsets in blocks, a progress ramp and a target, each
     * with a previous-tick copy.
     */
    private static final class Body {
        AimProfile profile = AimProfile.NONE;
        double lateral;
        double vertical;
        float progress;
        float progressO;
        Vec3 target;
        Vec3 targetO;
    }
}
