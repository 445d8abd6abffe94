package net.lorvaren.compoundvmod.client.homelander;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.lorvaren.compoundvmod.client.HomelanderClientState;
import net.lorvaren.compoundvmod.network.HomelanderAnimSyncPayload;
import net.lorvaren.compoundvmod.power.homelander.HomelanderGrip;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client mirror of {@link HomelanderGrip}: tracks the grabs reported through
 * {@link HomelanderAnimSyncPayload}, keeps each held entity placed in its holder's
 * grip every tick, and moves and poses the held body when it is rendered.
 */
public final class HomelanderGrabClient {

    private HomelanderGrabClient() {}

    /** First-person offset of the held body from the grip point: right, down, forward. */
    private static final double VIEW_RIGHT = 0.24;
    private static final double VIEW_DOWN = 0.30;

    /** Spring that lets the first-person held body trail the camera. */
    private static final float STIFFNESS = 300, DAMPING_RATIO = 0.86f;
    private static final float MAX_LAG = 18f; // largest angle the body may trail the camera by
    private static final double VIEW_FORWARD = 0.16;
    private static float lagYaw, lagPitch, velocityYaw, velocityPitch;
    private static long lastFrame;
    private static boolean springLive;

    /** Reported throw windup per holder id (own windup comes from {@link HomelanderClientState}). */
    private static final Map<Integer, long[]> WINDUP = new HashMap<>(); // {chargeTicks|-1, atGameTime}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(HomelanderGrabClient::tick);

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
    }

    public static void clear() {
        HomelanderGrip.CLIENT.clear();
        WINDUP.clear();
        springLive = false;
    }

    /** A {@link HomelanderAnimSyncPayload} arrived, mirror the holder's grab state. */
    public static void accept(HomelanderAnimSyncPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        Player holder = client.level.getPlayerByUUID(payload.playerId());
        if (holder == null) return;

        // A non-grabbing report drops both the grip and the windup for that holder.
        if (!payload.grabbing()) {
            HomelanderGrip.CLIENT.remove(holder.getId());
            WINDUP.remove(holder.getId());
            return;
        }

        long gameTime = client.level.getGameTime();
        HomelanderGrip.Grip current = HomelanderGrip.CLIENT.get(holder.getId());
        // A grip is rebuilt only for a new or different target. Repeated reports for the same
        // target keep the original start time and anchor.
        if (current == null || current.targetId != payload.grabTargetId()) {
            // Remember where the held entity was, relative to the holder, when the grab
            // was first seen.
            Entity captive = client.level.getEntity(payload.grabTargetId());
            // The anchor is null when the captive is not loaded on this client yet.
            Vec3 anchor = (captive == null)
                    ? null
                    : HomelanderGrip.toLocal(holder.position(), holder.getYRot(), captive.position());
            HomelanderGrip.CLIENT.put(
                    holder.getId(),
                    new HomelanderGrip.Grip(
                            holder.getId(), payload.grabTargetId(), gameTime - payload.grabAge(), anchor));
            // A new grab of our own restarts the first-person spring.
            if (holder == client.player) springLive = false;
        }
        // Mirror the reported throw charge so the holder's windup can be extrapolated.
        WINDUP.put(
                holder.getId(), new long[] {payload.chargingThrow() ? payload.chargeTicks() : -1, gameTime});
    }

    private static void tick(Minecraft client) {
        if (client.level == null) {
            clear();
            return;
        }
        // While paused, grips are neither pinned nor pruned.
        if (client.isPaused()) return;
        long gameTime = client.level.getGameTime();
        Iterator<Map.Entry<Integer, HomelanderGrip.Grip>> it =
                HomelanderGrip.CLIENT.entrySet().iterator();
        while (it.hasNext()) {
            HomelanderGrip.Grip grip = it.next().getValue();
            Entity holder = client.level.getEntity(grip.holderId);
            Entity captive = client.level.getEntity(grip.targetId);
            if (holder == null
                    || captive == null
                    || holder.isRemoved()
                    || captive.isRemoved()
                    || (captive instanceof LivingEntity living && !living.isAlive())) {
                // The holder or the held entity is gone or dead: drop the grab.
                it.remove();
                WINDUP.remove(grip.holderId);
                continue;
            }
            float swing = windup(holder, 0f);
            HomelanderGrip.fit(
                    client.level,
                    captive,
                    grip,
                    holder.position(),
                    holder.getYRot(),
                    holder.getXRot(),
                    swing,
                    scale(holder),
                    holder.getBbWidth());
            // Other held entities are pinned to the grip here; the local player is
            // not moved by this loop.
            if (captive != client.player) {
                Vec3 pos = HomelanderGrip.place(
                        grip,
                        holder.position(),
                        holder.getYRot(),
                        holder.getXRot(),
                        swing,
                        scale(holder),
                        holder.getBbWidth(),
                        captive.getBbWidth(),
                        captive.getBbHeight(),
                        gameTime,
                        0f);
                captive.setPos(pos.x, pos.y, pos.z);
                // Zeroing the motion stops client-side prediction from drifting the captive off
                // the grip between ticks.
                captive.setDeltaMovement(Vec3.ZERO);
            }
        }
    }

    /**
     * Where the local player is held right now, or {@code null} when no grab targets
     * them or the holder isn't loaded.
     */
    public static Vec3 heldAnchor(LocalPlayer player) {
        Minecraft client = Minecraft.getInstance();
        for (HomelanderGrip.Grip grip : HomelanderGrip.CLIENT.values()) {
            // This returns the first grip found that targets the player, assuming at most one
            // holder per target.
            if (grip.targetId != player.getId()) continue;
            Entity holder = client.level.getEntity(grip.holderId);
            // An unloaded holder yields null at once, even if another grip also targets this
            // player.
            if (holder == null) return null;
            return HomelanderGrip.place(
                    grip,
                    holder.position(),
                    holder.getYRot(),
                    holder.getXRot(),
                    windup(holder, 0f),
                    scale(holder),
                    holder.getBbWidth(),
                    player.getBbWidth(),
                    player.getBbHeight(),
                    client.level.getGameTime(),
                    0f);
        }
        return null;
    }

    /** If this entity is held, move its render state into the grip and pose it. */
    public static void adjust(LivingEntity entity, LivingEntityRenderState state, float partial) {
        // This is a cheap early exit, since the method runs for every rendered living entity.
        if (HomelanderGrip.CLIENT.isEmpty()) return;
        HomelanderGrip.Grip grip = null;
        for (HomelanderGrip.Grip g : HomelanderGrip.CLIENT.values()) {
            if (g.targetId == entity.getId()) {
                grip = g;
                break;
            }
        }
        if (grip == null) return;
        Minecraft client = Minecraft.getInstance();
        Entity holder = client.level.getEntity(grip.holderId);
        if (holder == null) return;

        // The camera-driven placement is used only when we are the holder and in first person. In
        // third person the holder's interpolated rotation is used.
        boolean myCaptive = holder == client.player && client.options.getCameraType().isFirstPerson();
        float swing = windup(holder, partial);
        long now = client.level.getGameTime();
        Vec3 position;
        float bodyYaw;
        if (myCaptive) {
            // In first person the held body follows the render camera through the lag
            // spring instead of the holder's entity rotation.
            Camera camera = client.gameRenderer.mainCamera();
            spring(camera.yRot(), camera.xRot());
            bodyYaw = lagYaw;
            position = HomelanderGrip.place(
                    grip,
                    holder.getPosition(partial),
                    lagYaw,
                    lagPitch,
                    swing,
                    scale(holder),
                    holder.getBbWidth(),
                    entity.getBbWidth(),
                    entity.getBbHeight(),
                    now,
                    partial);
            Vec3 forward = HomelanderGrip.direction(lagYaw, 0f), right = HomelanderGrip.right(lagYaw);
            // Shift the body right, down and forward of the grip point so it sits in view.
            position = position.add(right.scale(VIEW_RIGHT))
                    .add(0, -VIEW_DOWN, 0)
                    .add(forward.scale(VIEW_FORWARD));
            position = clearOfCamera(camera, entity, position);
            // The shadow is hidden while the body hangs in front of our own camera.
            state.shadowRadius = 0f;
        } else {
            bodyYaw = holder.getViewYRot(partial);
            position = HomelanderGrip.place(
                    grip,
                    holder.getPosition(partial),
                    bodyYaw,
                    holder.getViewXRot(partial),
                    swing,
                    scale(holder),
                    holder.getBbWidth(),
                    entity.getBbWidth(),
                    entity.getBbHeight(),
                    now,
                    partial);
        }
        state.x = position.x;
        state.y = position.y;
        state.z = position.z;
        if (entity == client.player && client.options.getCameraType().isFirstPerson())
            return; // the local player's own first-person body keeps its pose
        state.bodyRot = HomelanderGrip.facing(bodyYaw);
        state.yRot = 0f;
        // The pitch is raised to at least 12 degrees, so the held entity always looks somewhat
        // down.
        state.xRot = Math.max(state.xRot, 12f);
        state.walkAnimationPos = state.ageInTicks * 0.9f;
        state.walkAnimationSpeed = 0.55f;
    }

    /** The throw windup for {@code holder}: own state locally, extrapolated from reports otherwise. */
    public static float windup(Entity holder, float partial) {
        Minecraft client = Minecraft.getInstance();
        if (holder == client.player)
            return HomelanderClientState.chargingThrow()
                    ? Math.min(1f, (HomelanderClientState.chargeTicks() + partial) / 55f)
                    : 0f;
        long[] mirror = WINDUP.get(holder.getId());
        if (mirror == null || mirror[0] < 0 || client.level == null) return 0f;
        long elapsed = client.level.getGameTime() - mirror[1];
        // This extrapolates from the last report. A report of 20 charge ticks, 10 ticks ago, gives
        // (30 + partial) / 55.
        return Math.min(1f, (mirror[0] + elapsed + partial) / 55f);
    }

    /** Drop the local player's own grab without waiting for the server. */
    public static void releaseLocal() {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            HomelanderGrip.CLIENT.remove(client.player.getId());
            WINDUP.remove(client.player.getId());
        }
    }

    /** True while the local player holds someone. */
    public static boolean holdingLocally() {
        Minecraft client = Minecraft.getInstance();
        return client.player != null && HomelanderGrip.CLIENT.containsKey(client.player.getId());
    }

    private static float scale(Entity holder) {
        return holder instanceof LivingEntity living ? living.getScale() : 1f;
    }

    /** Damped spring from the renderer's own camera angles. */
    private static void spring(float targetYaw, float targetPitch) {
        long now = System.nanoTime();
        if (!springLive) {
            lagYaw = targetYaw;
            lagPitch = targetPitch;
            velocityYaw = velocityPitch = 0f;
            lastFrame = now;
            springLive = true;
            return;
        }
        // The frame step is capped at 0.05 s, so a hitch or a long gap does not make the explicit
        // integration blow up.
        float delta = Math.min(0.05f, (now - lastFrame) / 1.0e9f);
        lastFrame = now;
        // A non-positive step, such as two calls within the same nanosecond, skips integration.
        if (delta <= 0f) return;
        float damping = 2f * DAMPING_RATIO * (float) Math.sqrt(STIFFNESS);
        // The yaw error is wrapped so the spring takes the short way across the ±180 seam. Pitch
        // has no seam and is not wrapped.
        float yawError = Mth.wrapDegrees(targetYaw - lagYaw);
        velocityYaw += (STIFFNESS * yawError - damping * velocityYaw) * delta;
        lagYaw += velocityYaw * delta;
        float pitchError = targetPitch - lagPitch;
        velocityPitch += (STIFFNESS * pitchError - damping * velocityPitch) * delta;
        lagPitch += velocityPitch * delta;
        // Never trail the camera by more than MAX_LAG degrees.
        float shortestYaw = Mth.wrapDegrees(targetYaw - lagYaw);
        // The clamp is applied after integration; velocity is kept, so a clamped body can still
        // swing back.
        if (Math.abs(shortestYaw) > MAX_LAG) lagYaw = targetYaw - Math.copySign(MAX_LAG, shortestYaw);
        lagPitch = Math.clamp(lagPitch, targetPitch - MAX_LAG, targetPitch + MAX_LAG);
    }

    /**
     * Push the held body forward along the camera's view direction until its center
     * is at least a body-sized distance in front of the camera.
     */
    private static Vec3 clearOfCamera(Camera camera, Entity rider, Vec3 preferred) {
        Vec3 eye = camera.position();
        Vec3 view = new Vec3(
                        camera.forwardVector().x(),
                        camera.forwardVector().y(),
                        camera.forwardVector().z());
        Vec3 head = preferred.add(0, rider.getBbHeight() * 0.5, 0);
        // For a 0.6 × 1.8 body the radius is 0.3 + 0.45 + 0.35 = 1.1 blocks in front of the
        // camera.
        double radius = rider.getBbWidth() * 0.5 + rider.getBbHeight() * 0.25 + 0.35;
        double preferredDepth = head.subtract(eye).dot(view);
        // Only the depth along the view is corrected; sideways offset is kept, so the body is
        // pushed forward, never sideways.
        return preferredDepth < radius ? preferred.add(view.scale(radius - preferredDepth)) : preferred;
    }
}
