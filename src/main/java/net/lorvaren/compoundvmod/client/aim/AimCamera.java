/*
 * Drives the client's over-the-shoulder aim camera and reports its framing to the server. Held
 * powers call request every tick. The end-of-tick handler picks the highest-priority fresh
 * request, latches it as the active profile, and ramps progress toward 1 or 0. It also eases the
 * ideal offsets, distance and FOV scale toward that profile's values, then sends any changed
 * state. During rendering, place interpolates the last two ticks by the partial tick, clamps the
 * offsets against nearby blocks, and records the frame that lateral, vertical and the outgoing
 * payload read. reset clears all of it on disconnect or when there is no player or world.
 */
package net.lorvaren.compoundvmod.client.aim;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.lorvaren.compoundvmod.combat.aim.AimProfile;
import net.lorvaren.compoundvmod.combat.aim.AimSource;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.network.AimStatePayload;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AimCamera {

    /** Smallest change of the sent offsets, in centimetres, worth resending. */
    private static final int SEND_RESOLUTION_CM = 1;
    /**
     * Gap, in blocks, kept between the camera and any block found by the side, up and back probes;
     * probe rays are lengthened by it and hit distances shortened by it.
     */
    private static final double NEAR_CLEARANCE = 0.22;
    /**
     * Upper bound for distanceCeiling and the starting value of backClearance's search.
     */
    private static final double MAX_DISTANCE = 8.0;
    /**
     * Blocks per second at which lateralCeiling grows back toward 1.10 after a wall pulled it in;
     * with the 0.1 s frame step cap, one frame restores at most 0.16.
     */
    private static final double LATERAL_RECOVERY = 1.6;
    /**
     * Same recovery for distanceCeiling up to MAX_DISTANCE; after a clamp to 2.0, a clear view
     * needs about (8 - 2) / 4.5 ≈ 1.33 s to reach full reach.
     */
    private static final double DISTANCE_RECOVERY = 4.5;

    /**
     * Clock stamp of each profile's latest request; requested() ignores stamps more than one tick
     * behind clock.
     */
    private static final Map<AimProfile, Long> REQUESTS = new EnumMap<>(AimProfile.class);
    /**
     * Last shot parameters per profile; they outlive their request, so shot() still has them while
     * the camera eases out.
     */
    private static final Map<AimProfile, Shot> SHOTS = new EnumMap<>(AimProfile.class);
    /**
     * Incremented once per client tick in tick; the time base for request stamps.
     */
    private static long clock;

    /**
     * Profile whose framing is used; it stays latched after requests stop until progress falls
     * back to 0.
     */
    private static AimProfile active = AimProfile.NONE;
    /**
     * Ramp value from 0 to 1; progressO holds the previous tick's value so render frames can
     * interpolate.
     */
    private static float progress;
    private static float progressO;
    /**
     * Each ideal value and fovScale is eased once per tick, and its O twin keeps the previous
     * tick's value for partial-tick interpolation.
     */
    private static double idealLateral;
    private static double idealLateralO;
    private static double idealVertical;
    private static double idealVerticalO;
    private static double idealDistance = 4.0;
    private static double idealDistanceO = 4.0;
    private static float fovScale = 1.0f;
    private static float fovScaleO = 1.0f;
    /**
     * Per-frame collision limits that tighten at once and recover at the rates above.
     */
    private static double lateralCeiling = 1.10;
    private static double distanceCeiling = MAX_DISTANCE;
    /**
     * Zero means no frame has been placed yet, so the first frame gets a recovery step of 0.
     */
    private static long lastFrameNanos;
    /**
     * Values from the last placed frame; framePlaced is false when vanilla's camera was kept or
     * place returned null.
     */
    private static double frameLateral;
    private static double frameVertical;
    private static double frameDistance = 4.0;
    private static boolean framePlaced;

    /**
     * Last payload values sent; reset sets sentProfile to -1, so the next sendState differs for
     * any profile id other than -1 and sends again.
     */
    private static int sentProfile = -1;
    private static int sentLateral;
    private static int sentVertical;

    private AimCamera() {
    }

    /**
     * Runs tick at the end of every client tick and clears all state on disconnect.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(AimCamera::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    /** Lets a held power ask for the aim frame; stops when it simply stops asking. */
    public static void request(AimProfile profile) {
        // Uses the profile's default source and range.
        request(profile, defaultSource(profile), defaultRange(profile));
    }

    /** Also records the source and reach the shot should use. */
    public static void request(AimProfile profile, AimSource source, double range) {
        // NONE is ignored, so it can never be stored as a request.
        if (profile == null || profile == AimProfile.NONE) {
            return;
        }
        // Stamped with the current clock; a request renewed every tick therefore stays within
        // requested()'s one-tick window.
        REQUESTS.put(profile, clock);
        SHOTS.put(profile, new Shot(source, range));
    }

    public record Shot(AimSource source, double range) {
    }

    /** What to fire with: the latched profile's shot, falling back to its defaults. */
    public static Shot shot() {
        // If active has no recorded shot (for example NONE after reset), the default source and
        // range for it are built instead.
        var latched = SHOTS.get(active);
        return latched != null ? latched : new Shot(defaultSource(active), defaultRange(active));
    }

    /**
     * Profiles without their own case fall back to LEFT_PALM.
     */
    private static AimSource defaultSource(AimProfile profile) {
        return switch (profile) {
            case THROW -> AimSource.RIGHT_PALM;
            case HEAT_VISION -> AimSource.EYES;
            case RADIATION -> AimSource.CHEST;
            case CONDUIT -> AimSource.LEFT_PALM;
            default -> AimSource.LEFT_PALM;
        };
    }

    /**
     * Reach in blocks; profiles without their own case get 40.
     */
    private static double defaultRange(AimProfile profile) {
        return switch (profile) {
            case THROW -> 28.0;
            case HEAT_VISION -> 46.0;
            case RADIATION -> 42.0;
            case CONDUIT -> 40.0;
            default -> 40.0;
        };
    }

    /**
     * Picks the fresh profile with the highest priority. The comparison is strict, so on a tie the
     * entry met first in enum order wins, and a profile must outrank NONE to be chosen at all.
     */
    private static AimProfile requested() {
        var best = AimProfile.NONE;
        for (var entry : REQUESTS.entrySet()) {
            if (clock - entry.getValue() > 1) {
                continue;
            }
            if (entry.getKey().priority > best.priority) {
                best = entry.getKey();
            }
        }
        return best;
    }

    private static void tick(Minecraft client) {
        clock++;
        // Snapshot the current values into the O fields before anything changes, so render
        // interpolation runs from the last tick to this one.
        progressO = progress;
        idealLateralO = idealLateral;
        idealVerticalO = idealVertical;
        idealDistanceO = idealDistance;
        fovScaleO = fovScale;
        // With no player or world, or while power rendering is suppressed, everything is cleared,
        // including held requests.
        if (client.player == null || client.level == null
                || UraniumFieldClientState.suppressesPowerRendering()) {
            reset();
            return;
        }
        var config = ClientPresentationConfig.get();
        // Dead or spectating players count as requesting nothing, so the camera eases out.
        var wanted = client.player.isAlive() && !client.player.isSpectator()
                ? requested() : AimProfile.NONE;
        // active only moves to a new non-NONE profile; when requests stop it stays latched so the
        // exit ramp keeps that profile's framing.
        if (wanted != AimProfile.NONE) {
            active = wanted;
        }
        var framing = active;
        // enterTicks is floored at 1 to avoid dividing by zero; reduced motion halves it, e.g. 7
        // becomes 3, and keeps it at least 1.
        int entering = Math.max(1, framing.enterTicks);
        if (config.reducedMotion()) {
            entering = Math.max(1, entering / 2);
        }
        float target = wanted != AimProfile.NONE ? 1f : 0f;
        // Leaving takes two ticks longer than entering: with entering 4, progress rises 0.25 per
        // tick (4 ticks) and falls 1/6 per tick (6 ticks).
        float speed = 1f / (target > progress ? entering : entering + 2);
        progress = target > progress
                ? Math.min(target, progress + speed)
                : Math.max(target, progress - speed);
        // The latch is dropped only once progress is fully out and nothing is wanted.
        if (progress <= 0f && wanted == AimProfile.NONE) {
            active = AimProfile.NONE;
        }
        // Shoulder offsets apply only with the option on and the third-person back view; otherwise
        // the targets are zero offsets and a distance of 4.0.
        int side = config.aimShoulderLeft() ? -1 : 1;
        boolean shoulder = config.aimCameraEnabled()
                && client.options.getCameraType() == CameraType.THIRD_PERSON_BACK;
        double lateralTarget = shoulder ? framing.lateral * side : 0;
        double verticalTarget = shoulder ? framing.vertical : 0;
        double distanceTarget = shoulder ? framing.distance : 4.0;
        // Each tick closes 45% of the gap; easing lateral from 0 toward 0.8 gives 0.36, 0.558,
        // 0.667, and so on.
        idealLateral += (lateralTarget - idealLateral) * 0.45;
        idealVertical += (verticalTarget - idealVertical) * 0.45;
        idealDistance += (distanceTarget - idealDistance) * 0.45;
        // FOV scale eases toward the framing profile's value whether or not shoulder mode is on.
        fovScale += (framing.fovScale - fovScale) * 0.45f;
        sendState(client);
    }

    private static void sendState(Minecraft client) {
        // Nothing is sent when the server has not registered the aim-state channel.
        if (!ClientPlayNetworking.canSend(AimStatePayload.TYPE)) {
            return;
        }
        boolean aiming = progress > 0f && active != AimProfile.NONE;
        int profile = aiming ? active.id : AimProfile.NONE.id;
        // Offsets come from the last placed frame, converted to whole centimetres; e.g. a
        // frameLateral of 0.734 sends 73.
        boolean shoulder = framePlaced
                && client.options.getCameraType() == CameraType.THIRD_PERSON_BACK;
        int lateral = shoulder ? (int) Math.round(frameLateral * 100) : 0;
        int vertical = shoulder ? (int) Math.round(frameVertical * 100) : 0;
        // Sends only when the profile changed or an offset moved by at least SEND_RESOLUTION_CM.
        if (profile == sentProfile
                && Math.abs(lateral - sentLateral) < SEND_RESOLUTION_CM
                && Math.abs(vertical - sentVertical) < SEND_RESOLUTION_CM) {
            return;
        }
        ClientPlayNetworking.send(new AimStatePayload(profile, lateral, vertical));
        sentProfile = profile;
        sentLateral = lateral;
        sentVertical = vertical;
    }

    /**
     * Restores every field to its initial value, so the next ramp starts from zero and the next
     * sendState resends.
     */
    public static void reset() {
        REQUESTS.clear();
        SHOTS.clear();
        active = AimProfile.NONE;
        progress = progressO = 0f;
        idealLateral = idealLateralO = 0;
        idealVertical = idealVerticalO = 0;
        idealDistance = idealDistanceO = 4.0;
        fovScale = fovScaleO = 1f;
        lateralCeiling = 1.10;
        distanceCeiling = MAX_DISTANCE;
        lastFrameNanos = 0L;
        frameLateral = frameVertical = 0;
        frameDistance = 4.0;
        framePlaced = false;
        sentProfile = -1;
    }

    /** Smoothstep-eased blend for camera and model. */
    public static float blend(float partial) {
        float linear = linear(partial);
        return linear * linear * (3f - 2f * linear);
    }

    public static float linear(float partial) {
        // Interpolates the ramp between the last two ticks and clamps it to 0..1.
        return Mth.clamp(Mth.lerp(partial, progressO, progress), 0f, 1f);
    }

    public static boolean aiming() {
        // True while ramping both in and out, unlike held.
        return progress > 0f && active != AimProfile.NONE;
    }

    public static boolean held() {
        // True only while a request is fresh, even if progress is still 0.
        return requested() != AimProfile.NONE;
    }

    public static AimProfile profile() {
        return active;
    }

    public static float fovMultiplier(float partial) {
        // Blends from 1 toward the interpolated scale; a scale of 0.8 at a blend of 0.5 gives 0.9.
        float blend = blend(partial);
        float scale = Mth.lerp(partial, fovScaleO, fovScale);
        return 1f + (scale - 1f) * blend;
    }

    public static double lateral() {
        // Zero unless the last frame was placed by place.
        return framePlaced ? frameLateral : 0;
    }

    public static double vertical() {
        return framePlaced ? frameVertical : 0;
    }

    public static double cameraDistance() {
        // Set both by place and vanillaFrame.
        return frameDistance;
    }

    /** The shoulder camera: null when the aim camera is off or has nothing to blend. */
    public static Vec3 place(Level level, Entity entity, Vec3 eye, Vec3 forward,
                             float yaw, float partial, double vanillaDistance) {
        // Cleared first, so an early null return leaves the frame unplaced.
        framePlaced = false;
        var config = ClientPresentationConfig.get();
        float blend = blend(partial);
        // Null when the option is off, or when the blend is zero and the interpolated lateral is
        // under 1 mm.
        if (!config.aimCameraEnabled() || blend <= 0f && Math.abs(Mth.lerp(partial, idealLateralO, idealLateral)) < 0.001) {
            return null;
        }
        // The offsets scale with the eased blend, so they grow in and shrink out with the ramp.
        double lateral = Mth.lerp(partial, idealLateralO, idealLateral) * blend;
        double vertical = Mth.lerp(partial, idealVerticalO, idealVertical) * blend;
        // Aiming never frames the player farther out than vanilla would.
        double ideal = Mth.lerp(partial, idealDistanceO, idealDistance);
        // With vanilla at 4, ideal at 2.5 and a blend of 0.5, the distance is 3.25.
        double distance = Mth.lerp(blend, vanillaDistance, Math.min(vanillaDistance, ideal));
        long now = System.nanoTime();
        // Real seconds since the previous frame, capped at 0.1 so a stall cannot restore the
        // ceilings in one jump.
        double step = lastFrameNanos == 0L ? 0 : Math.clamp((now - lastFrameNanos) / 1e9, 0, 0.1);
        lastFrameNanos = now;
        lateralCeiling = Math.min(1.10, lateralCeiling + LATERAL_RECOVERY * step);
        distanceCeiling = Math.min(MAX_DISTANCE, distanceCeiling + DISTANCE_RECOVERY * step);
        // Ceilings tighten at once on contact and only recover gradually over time.
        double reach = sideClearance(level, entity, eye, AimFrame.right(yaw).scale(Math.signum(lateral)), Math.abs(lateral));
        // The side probe runs along the signed lateral direction; a nearer wall lowers the ceiling
        // immediately.
        lateralCeiling = Math.min(lateralCeiling, reach);
        // Keeps the sign while clamping the size: a lateral of -0.9 with a ceiling of 0.5 becomes
        // -0.5.
        lateral = Math.signum(lateral) * Math.min(Math.abs(lateral), lateralCeiling);
        var pivot = AimFrame.pivot(eye, yaw, lateral, vertical);
        // Headroom is probed above the sideways-shifted eye; if it is short, vertical is lowered
        // and the pivot rebuilt with the new value.
        double headroom = verticalClearance(level, entity, eye.add(AimFrame.right(yaw).scale(lateral)), vertical);
        if (headroom < vertical) {
            vertical = headroom;
            pivot = AimFrame.pivot(eye, yaw, lateral, vertical);
        }
        // Probes backward from the final pivot, so the side and up clamps already affect the back
        // check.
        double clear = backClearance(level, entity, pivot, forward, distance);
        distanceCeiling = Math.min(distanceCeiling, clear);
        distance = Math.min(distance, distanceCeiling);
        frameLateral = lateral;
        frameVertical = vertical;
        frameDistance = distance;
        framePlaced = true;
        // The camera sits behind the pivot along the look direction, at the clamped distance.
        return pivot.subtract(forward.scale(distance));
    }

    /** Vanilla's frame was kept: aiming makes no claim about what it hit. */
    public static void vanillaFrame(double distance) {
        // Zeroed offsets make lateral() and vertical() report no shoulder shift while the vanilla
        // distance is still recorded.
        framePlaced = false;
        frameLateral = 0;
        frameVertical = 0;
        frameDistance = distance;
    }

    private static double sideClearance(Level level, Entity entity, Vec3 eye,
                                        Vec3 direction, double wanted) {
        // With no side offset wanted, the full 1.10 is returned without casting a ray.
        if (wanted < 0.001) {
            return 1.10;
        }
        double best = 1.10;
        // Three rays at eye height and 0.12 above and below; a hit 0.5 away yields 0.28. The
        // result is the smallest such value, floored at 0 and at most 1.10.
        for (double lift : new double[]{-0.12, 0, 0.12}) {
            var from = eye.add(0, lift, 0);
            var to = from.add(direction.scale(wanted + NEAR_CLEARANCE));
            var hit = level.clip(new ClipContext(from, to, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, entity));
            if (hit.getType() == HitResult.Type.BLOCK) {
                best = Math.min(best, Math.max(0, from.distanceTo(hit.getLocation()) - NEAR_CLEARANCE));
            }
        }
        return best;
    }

    private static double verticalClearance(Level level, Entity entity, Vec3 base, double wanted) {
        // Tiny or negative offsets are returned unchanged with no ray cast.
        if (wanted <= 0.001) {
            return wanted;
        }
        var hit = level.clip(new ClipContext(base, base.add(0, wanted + NEAR_CLEARANCE, 0),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
        // On a hit the headroom is the hit distance minus NEAR_CLEARANCE, floored at 0; a miss
        // allows the full wanted height.
        return hit.getType() == HitResult.Type.BLOCK
                ? Math.max(0, base.distanceTo(hit.getLocation()) - NEAR_CLEARANCE) : wanted;
    }

    private static double backClearance(Level level, Entity entity, Vec3 pivot,
                                        Vec3 forward, double distance) {
        // Eight rays start at the corners of a 0.2-block cube around the pivot, with bits of i
        // choosing ±0.1 per axis (i = 5, binary 101, gives +0.1, -0.1, +0.1). Each hit is measured
        // from the pivot itself, and with no hits the result is MAX_DISTANCE.
        double best = MAX_DISTANCE;
        for (int i = 0; i < 8; i++) {
            double ox = ((i & 1) * 2 - 1) * 0.1;
            double oy = (((i >> 1) & 1) * 2 - 1) * 0.1;
            double oz = (((i >> 2) & 1) * 2 - 1) * 0.1;
            var from = pivot.add(ox, oy, oz);
            var to = from.subtract(forward.scale(distance));
            var hit = level.clip(new ClipContext(from, to, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, entity));
            if (hit.getType() != HitResult.Type.MISS) {
                best = Math.min(best, Math.sqrt(hit.getLocation().distanceToSqr(pivot)));
            }
        }
        return best;
    }

    /** What the crosshair shot is meant to hit. */
    public static AimFrame.Solution solve(float partial, Vec3 source, double range,
                                          double inflate, Predicate<? super LivingEntity> valid) {
        // Dereferences client.player directly, so it needs a local player. Offsets come from the
        // last placed frame, so the shot lines up with the shoulder camera.
        var client = Minecraft.getInstance();
        var player = client.player;
        var eye = player.getEyePosition(partial);
        var look = player.getViewVector(partial);
        float yaw = player.getViewYRot(partial);
        return AimFrame.solve(client.level, player, eye, look, yaw,
                lateral(), vertical(), source, range, inflate, valid);
    }
}
