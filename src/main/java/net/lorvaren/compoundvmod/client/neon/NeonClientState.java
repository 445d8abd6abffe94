/*
 * Keeps the latest neon state packet for each entity id on the client and turns it, once per
 * client tick, into smoothed motion (speed, stride, surface normal, action pose) that renderers
 * read. The packet receiver stamps each packet with a local tick counter. The start-of-tick
 * handler then drops stale or dead entries, trims motion to the ids that remain, and advances each
 * body. Renderers call frame, which turns a body's motion into a NeonAnimFrame and adds arm and
 * head aiming while an ultimate scene plays. The maps, level and counter are static and shared; a
 * level change, a disconnect or uranium field suppression clears them together with the sibling
 * neon client states.
 */
package net.lorvaren.compoundvmod.client.neon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.ConduitAimClientState;
import net.lorvaren.compoundvmod.client.ConduitVideoClientState;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.neon.NeonComboState;
import net.lorvaren.compoundvmod.neon.NeonMotionLayers;
import net.lorvaren.compoundvmod.neon.NeonSurfaceMotion;
import net.lorvaren.compoundvmod.neon.NeonUltimateSequence;
import net.lorvaren.compoundvmod.network.NeonStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Client-side neon power state and per-entity motion used for rendering. */
public final class NeonClientState {

    /**
     * Latest payload per entity id, paired with the local tick at which it arrived.
     */
    private static final Map<Integer, Entry> STATES = new HashMap<>();
    /**
     * Smoothed per-entity values, kept to the same ids as STATES by the retainAll in the tick
     * handler and created lazily in tickBody.
     */
    private static final Map<Integer, Motion> MOTION = new HashMap<>();
    /**
     * Level that the maps belong to, compared by identity; state() returns null while it differs
     * from the client's level.
     */
    private static ClientLevel level;
    /**
     * Counts only unpaused client ticks, so stored states do not age while the game is paused.
     */
    private static long tick;

    /**
     * Registers the sibling neon client systems first, then the packet receiver, the tick and
     * disconnect handlers, and the VFX renderer last.
     */
    public static void register() {
        NeonRushSound.register();
        NeonUltimateClient.register();
        NeonDrainClientState.register();
        NeonCombatClient.register();
        NeonIgnition.register();
        ClientPlayNetworking.registerGlobalReceiver(NeonStatePayload.TYPE, (payload, context) -> {
            // check runs first so that a packet arriving just after a level change goes into
            // freshly cleared maps.
            check(context.client());
            STATES.put(payload.entityId(), new Entry(payload, tick));
        });
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            check(client);
            if (client.isPaused()) {
                return;
            }
            tick++;
            // An entry is dropped when more than 15 ticks have passed since it arrived, or when
            // there is no level, or when its entity is missing or dead; a packet stored at tick
            // 100 survives through tick 115 and is removed at 116.
            STATES.entrySet().removeIf(entry -> tick - entry.getValue().tick > 15L
                    || level == null
                    || level.getEntity(entry.getKey()) == null
                    || !level.getEntity(entry.getKey()).isAlive());
            // Motion for removed ids is discarded here, so a returning entity starts from a fresh
            // Motion.
            MOTION.keySet().retainAll(STATES.keySet());
            for (Map.Entry<Integer, Entry> entry : STATES.entrySet()) {
                tickBody(entry.getKey(), entry.getValue());
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((ignored, client) -> clear());
        NeonVfxRenderer.register();
    }

    /**
     * Advances one entity's Motion by a single tick from its last payload, extrapolating the
     * action age from how long ago that payload arrived.
     */
    private static void tickBody(int id, Entry entry) {
        NeonStatePayload state = entry.state;
        Motion motion = MOTION.computeIfAbsent(id, ignored -> new Motion());
        Entity entity = level.getEntity(id);
        // The target speed is zero unless the state is active, its phase is nonzero and its speed
        // is finite; otherwise the speed is clamped to 0..2.
        float target = state.active() && state.phase() != 0 && Float.isFinite(state.speed())
                ? Math.clamp(state.speed(), 0.0F, 2.0F)
                : 0.0F;
        // Moves 28% of the remaining gap each tick: from 0 toward 1 this gives 0.28, then 0.4816.
        motion.speed += (target - motion.speed) * 0.28F;
        motion.previousStride = motion.stride;
        // The stride gain is damped below speed 0.2 and reaches zero at rest; at speed 1 it is
        // 0.71 per tick, and at speed 0.1 it is 0.278 × 0.5 = 0.139.
        motion.stride += (0.23F + motion.speed * 0.48F) * Math.min(1.0F, motion.speed * 5.0F);
        motion.normal = NeonSurfaceMotion.turn(motion.normal, state.normal(), 0.2D);
        // Resolve the effective action, falling back to idle once its duration has elapsed.
        NeonComboState.Action action = NeonComboState.Action.decode(state.action());
        // Adds the ticks since the packet arrived to its actionAge. An actionAge of 5 received 3
        // ticks ago gives 8, which ends an action of duration 8, and a duration of 0 never
        // expires.
        int age = state.actionAge() + (int) (tick - entry.tick);
        if (age >= action.duration && action.duration > 0) {
            action = NeonComboState.Action.IDLE;
        }
        // An inactive state counts as phase 0, and a missing entity counts as on the ground.
        motion.locomotion = NeonMotionLayers.locomotion(state.active() ? state.phase() : 0,
                entity == null || entity.onGround());
        // Only players with an active state animate. The local player's aim comes from the local
        // conduit aim state; other players are looked up by UUID.
        if (entity instanceof Player player && state.active()) {
            Minecraft client = Minecraft.getInstance();
            boolean aiming = player == client.player
                    ? ConduitAimClientState.aiming()
                    : ConduitAimClientState.remoteAiming(player.getUUID());
            motion.anim.tick(player, aiming, motion.locomotion, player.yBodyRot);
        }
        // An ultimate cinematic takes priority and owns the legs, sampled at partial 0 with the
        // payload's radiant flag. Otherwise a pose is sampled only for active ability, accent or
        // finisher actions.
        NeonActionPose.Pose targetPose = null;
        boolean legs = false;
        NeonUltimateClient.Scene cinematic = NeonUltimateClient.scene(id);
        if (cinematic != null) {
            targetPose = NeonActionPose.ultimate(cinematic.age(0.0F), cinematic.payload().radiant());
            legs = true;
        } else if (state.active()
                && (NeonMotionLayers.layer(action) == NeonMotionLayers.Layer.ABILITY
                || NeonMotionLayers.accent(action)
                || action == NeonComboState.Action.KARMA_FINISH
                || action == NeonComboState.Action.FINISHER
                || action == NeonComboState.Action.MEGA_FINISHER)) {
            // The sample uses the larger of the normal charge and the stasis charge.
            targetPose = NeonActionPose.sample(
                    motion.speed,
                    motion.stride,
                    state.phase(),
                    action,
                    age,
                    Math.max(state.charge(), state.stasisCharge()));
            legs = NeonMotionLayers.ownsLegs(action);
        }
        // The weight approaches 1 while a pose is targeted and 0 otherwise, at 40% per tick.
        // Starting from 1 it decays as 0.6^n, so after 7 ticks without a pose (about 0.028) it
        // drops below the 0.03 threshold in frame.
        motion.poseWeight += ((targetPose != null ? 1 : 0) - motion.poseWeight) * 0.4F;
        if (cinematic != null) {
            // A cinematic snaps the weight to full at once instead of easing in.
            motion.poseWeight = 1.0F;
        }
        // previousPose is copied even when no new pose arrives, so interpolation in frame stays
        // still once the pose stops changing.
        motion.previousPose = motion.pose;
        if (targetPose != null) {
            // abilityLegs changes only together with a new target, so the last value holds while
            // the weight fades out.
            motion.pose = NeonActionPose.blend(motion.pose, targetPose, 0.48F);
            motion.abilityLegs = legs;
        }
    }

    /**
     * Clears when the client's level object changes. It also clears whenever suppression is on,
     * and because clear nulls the level, every packet and tick clears again until suppression
     * ends.
     */
    private static void check(Minecraft client) {
        if (level != client.level) {
            clear();
            level = client.level;
        }
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
        }
    }

    /**
     * Resets this class and every sibling neon client state; with level null, state() returns null
     * until the next check adopts a level.
     */
    public static void clear() {
        STATES.clear();
        MOTION.clear();
        NeonVfxRenderer.clear();
        NeonUltimateClient.clear();
        NeonDrainClientState.clear();
        NeonCombatClient.clear();
        NeonIgnition.clear();
        level = null;
    }

    /**
     * Returns null when the level is stale, or when the id is the local player's while video mode
     * is on (&& binds before ||).
     */
    public static NeonStatePayload state(int id) {
        Minecraft client = Minecraft.getInstance();
        if (level != client.level
                || client.player != null
                && id == client.player.getId()
                && ConduitVideoClientState.videoMode()) {
            return null;
        }
        Entry entry = STATES.get(id);
        // Repeats the 15-tick limit so a render read between prunes never returns an older state.
        return entry != null && tick - entry.tick <= 15L ? entry.state : null;
    }

    public static NeonStatePayload local() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : state(player.getId());
    }

    /**
     * Besides an active state, the local player must be alive and have the CONDUIT effect.
     */
    public static boolean active() {
        LocalPlayer player = Minecraft.getInstance().player;
        NeonStatePayload state = local();
        return state != null && state.active() && player != null
                && player.isAlive() && player.hasEffect(ModEffects.CONDUIT);
    }

    public static int energy() {
        NeonStatePayload state = local();
        return state == null ? 0 : state.energy();
    }

    public static int charge() {
        NeonStatePayload state = local();
        return state == null ? 0 : state.charge();
    }

    /**
     * Defaults to 100 with no state and never returns less than 1.
     */
    public static int capacity() {
        NeonStatePayload state = local();
        return state == null ? 100 : Math.max(1, state.capacity());
    }

    /**
     * Falls back to the up vector when the entity has no motion.
     */
    public static Vec3 normal(int id) {
        Motion state = MOTION.get(id);
        return state == null ? new Vec3(0.0D, 1.0D, 0.0D) : state.normal;
    }

    public static float speed(int id) {
        Motion state = MOTION.get(id);
        return state == null ? 0.0F : state.speed;
    }

    /**
     * Interpolates linearly: a previous stride of 2.0 and a current stride of 2.71 at partial 0.5
     * give 2.355.
     */
    public static float stride(int id, float partial) {
        Motion state = MOTION.get(id);
        return state == null ? 0.0F : state.previousStride + (state.stride - state.previousStride) * partial;
    }

    public static NeonAnimState anim(int id) {
        Motion state = MOTION.get(id);
        return state == null ? null : state.anim;
    }

    /**
     * Defaults to GROUND when there is no motion.
     */
    public static NeonMotionLayers.Locomotion locomotion(int id) {
        Motion state = MOTION.get(id);
        return state == null ? NeonMotionLayers.Locomotion.GROUND : state.locomotion;
    }

    /** Builds a body controller frame, or null when the entity has no active neon state. */
    public static NeonAnimFrame frame(Entity entity, float partial, float yBodyRot, float bank) {
        // Returns null when motion or an active state is missing, or when the entity is in water
        // or swimming, unless an ultimate scene is running for it.
        Motion state = MOTION.get(entity.getId());
        NeonStatePayload payload = state(entity.getId());
        if (state == null || payload == null || !payload.active()
                || (entity.isInWater() || entity.isSwimming()
                        || entity instanceof LivingEntity living
                                && living.isVisuallySwimming())
                        && NeonUltimateClient.scene(entity.getId()) == null) {
            return null;
        }
        NeonAnimFrame frame = state.anim.frame(
                partial,
                entity,
                yBodyRot,
                state.normal,
                NeonRunPose.sample(state.speed, stride(entity.getId(), partial)));
        frame.locomotion = state.locomotion;
        frame.bank = bank;
        // At full anticipation the body leans 0.22 further and its stretch shrinks by 6%.
        frame.anticipation = NeonIgnition.anticipation(entity.getId(), partial);
        if (frame.anticipation > 0.0F) {
            frame.lean += 0.22F * frame.anticipation;
            frame.stretch *= 1.0F - 0.06F * frame.anticipation;
        }
        // The pose is interpolated from previousPose to pose by partial and applied only above
        // weight 0.03.
        if (state.poseWeight >= 0.03F && state.pose != null) {
            frame.ability = NeonActionPose.blend(state.previousPose, state.pose, partial);
            frame.abilityWeight = state.poseWeight;
            frame.abilityLegs = state.abilityLegs;
            if (state.abilityLegs) {
                // Pulls the lean toward pose channel 0 in proportion to the weight.
                frame.lean += (frame.ability.at(0) - frame.lean) * state.poseWeight;
                // Blend the body-stretch channel proportionally to the pose weight.
                frame.stretch *= 1.0F + (frame.ability.at(14) - 1.0F) * state.poseWeight;
            }
        }
        // Ultimate aiming runs last, so it overrides the head angles and adds arm angles on top of
        // the blended pose.
        NeonUltimateClient.Scene scene = NeonUltimateClient.scene(entity.getId());
        if (scene != null) {
            ultimateAim(frame, scene, entity, partial, yBodyRot, state.normal);
        }
        return frame;
    }

    /**
     * Handles two age windows. From 40 to under 54 the head sweeps across the targets; because
     * that branch returns, the arm pass only takes effect from age 54 to 88.
     */
    private static void ultimateAim(
            NeonAnimFrame frame,
            NeonUltimateClient.Scene scene,
            Entity entity,
            float partial,
            float yBodyRot,
            Vec3 surfaceNormal) {
        float age = scene.age(partial);
        List<Integer> targets = scene.payload().targets();
        if (targets.isEmpty()) {
            return;
        }
        // The aim origin is 1.30 blocks above the interpolated entity position.
        Vec3 shoulder = entity.getPosition(partial).add(0.0D, 1.30D, 0.0D);
        if (age >= 40.0F && age < 54.0F) {
            // Moves to the next target every 0.8 ticks and holds the last one: at age 42.5 the
            // index is 3, capped at size − 1.
            int index = Math.min(targets.size() - 1, (int) ((age - 40.0F) / 0.8F));
            Vec3 at = scene.lastKnown(targets.get(index));
            if (at != null) {
                look(frame, NeonAimSpace.toModel(at.subtract(shoulder).normalize(), yBodyRot, surfaceNormal, frame.lean, frame.roll), 0.60F);
            }
            return;
        }
        if (age < 51.0F || age > 88.0F) {
            return;
        }
        // The fade rises over ages 51–54 and falls over 84–88, multiplying every arm and twist
        // weight.
        float fade = NeonUltimateSequence.ease(age, 51.0F, 54.0F)
                * (1.0F - NeonUltimateSequence.ease(age, 84.0F, 88.0F));
        float twist = 0.0F;
        int twists = 0;
        Vec3 latest = null;
        float latestTick = -1.0F;
        for (int hand = 0; hand < 2; hand++) {
            NeonUltimateSequence.Shot active = null;
            // For each hand, picks the latest scheduled shot due no later than two ticks ahead of
            // the current age, so the arm rises slightly before the shot.
            for (NeonUltimateSequence.Shot shot : scene.schedule()) {
                if (shot.hand() == hand && shot.tick() <= age + 2.0F
                        && (active == null || shot.tick() > active.tick())) {
                    active = shot;
                }
            }
            // A hand is skipped when its shot's target index is out of range or that target's
            // position is unknown.
            if (active == null || active.target() >= targets.size()) {
                continue;
            }
            Vec3 at = scene.lastKnown(targets.get(active.target()));
            if (at == null) {
                continue;
            }
            // Aim from the rendered shoulder socket, falling back to a point above the chest.
            Vec3 socket = NeonVfxRenderer.shoulder(entity.getId(), hand, partial);
            if (socket == null) {
                socket = shoulder.add(0.0D, 0.10D, 0.0D);
            }
            Vec3 aim = NeonAimSpace.toModel(
                    at.subtract(socket).normalize(),
                    yBodyRot,
                    surfaceNormal,
                    frame.lean,
                    frame.roll);
            boolean back = NeonAimSpace.back(aim, false);
            frame.ultArmX[hand] = NeonAimSpace.armX(aim, back);
            frame.ultArmY[hand] = NeonAimSpace.armY(aim, back);
            float since = age - active.tick();
            // The weight stays full for 4 ticks after the shot, then drops 0.12 per tick down to
            // 0.35; 7 ticks after the shot it is 0.64, times the fade.
            frame.ultArmWeight[hand] = fade * (since < 4.0F ? 1.0F : Math.max(0.35F, 1.0F - (since - 4.0F) * 0.12F));
            twist += NeonAimSpace.yaw(aim);
            twists++;
            if (active.tick() > latestTick) {
                latestTick = active.tick();
                latest = aim;
            }
        }
        if (twists > 0) {
            // Averages the yaw over the hands that aimed, scales it by 0.35 and clamps it to ±0.45
            // before fading.
            frame.ultTwist = Math.clamp(twist / twists * 0.35F, -0.45F, 0.45F) * fade;
        }
        // The head follows whichever hand's shot is scheduled latest.
        if (latest != null) {
            look(frame, latest, 0.70F * fade);
        }
    }

    /**
     * Overwrites the head angles, clamped to ±1.1 for X and ±1.3 for Y, so the last call's
     * direction wins.
     */
    private static void look(NeonAnimFrame frame, Vec3 model, float weight) {
        // `max` keeps the strongest head weight already requested for this frame.
        frame.headX = Math.clamp(NeonAimSpace.headX(model), -1.1F, 1.1F);
        frame.headY = Math.clamp(NeonAimSpace.headY(model), -1.3F, 1.3F);
        frame.headWeight = Math.max(frame.headWeight, weight);
    }

    /**
     * tick is the local counter value at the moment the payload arrived.
     */
    private record Entry(NeonStatePayload state, long tick) {}

    /**
     * Per-entity smoothing state that persists only while its id stays in STATES.
     */
    private static final class Motion {
        float speed;
        float stride;
        float previousStride;
        float poseWeight;
        /**
         * Starts on the up vector and is turned gradually toward the payload normal.
         */
        Vec3 normal = new Vec3(0.0D, 1.0D, 0.0D);
        NeonActionPose.Pose pose;
        NeonActionPose.Pose previousPose;
        boolean abilityLegs;
        NeonMotionLayers.Locomotion locomotion = NeonMotionLayers.Locomotion.GROUND;
        /**
         * One animation state per entity, also returned by anim() for combat prediction.
         */
        final NeonAnimState anim = new NeonAnimState();
    }
}
