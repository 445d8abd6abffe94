/*
 * Keeps per-entity sequence scenes sent by the server, keyed by entity id, and drives the local
 * player's camera while that player has a scene. The network receiver checks each payload and then
 * creates, restarts or refreshes a Scene. The end-of-tick handler prunes stale scenes, records
 * target positions and switches to third-person-back, saving the previous camera mode so it can be
 * restored. Render code reads scenes(), fov, roll and shot each frame. All state is static, and
 * clear resets it whenever the client level changes.
 */
package net.lorvaren.compoundvmod.client.neon;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.neon.NeonUltimateSequence;
import net.lorvaren.compoundvmod.network.NeonUltimatePayload;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Client sequence state, render submission, camera choreography, and rendered-shot math. */
public final class NeonUltimateClient {
    /**
     * Scenes keyed by entity id. The receiver refuses to add a new one once 16 are held.
     */
    private static final Map<Integer, Scene> SCENES = new HashMap<>();
    /**
     * Level the scenes belong to, compared by identity, so switching worlds drops every scene
     * before new data is stored.
     */
    private static Object level;
    /**
     * Camera mode in use before the sequence took over. Non-null means the sequence currently owns
     * the camera, and shot() returns nothing otherwise.
     */
    private static CameraType savedCamera;
    /**
     * Set when the player left third-person-back, or when reduced motion or an open screen forced
     * a restore. It stops the camera being taken again until the local scene ends or clear runs.
     */
    private static boolean optedOut;
    /**
     * Player yaw captured when the camera was taken. Shots orbit from this heading rather than
     * from the live view.
     */
    private static float openingYaw;

    private NeonUltimateClient() {
    }

    public static void register() {
        NeonUltimateRenderer.register();
        ClientPlayNetworking.registerGlobalReceiver(NeonUltimatePayload.TYPE, (payload, context) -> {
            // Runs the same level check as the tick handler so a packet arriving first after a
            // world switch cannot mix with old scenes.
            if (level != context.client().level) {
                clear();
                level = context.client().level;
            }
            // A negative age removes that entity's scene.
            if (payload.age() < 0) {
                SCENES.remove(payload.entityId());
                return;
            }
            // Rejects a radius outside (0, 16], a non-finite apex, or an age of 118 or more, the
            // age at which scenes are also pruned.
            if (context.client().level == null || !Float.isFinite(payload.radius()) || payload.radius() <= 0 || payload.radius() > 16
                    || !Float.isFinite(payload.apex()) || payload.age() >= 118) {
                return;
            }
            long now = context.client().level.getGameTime();
            Scene scene = SCENES.get(payload.entityId());
            // A lower age than the stored one means the sequence restarted, for example 3 after
            // 40. The old scene is dropped so join times, schedule and ground are rebuilt.
            if (scene != null && payload.age() < scene.payload.age()) {
                SCENES.remove(payload.entityId());
                scene = null;
            }
            if (scene == null) {
                // Only new scenes count against the cap. Existing ones still update.
                if (SCENES.size() >= 16) return;
                scene = new Scene(payload, now);
                SCENES.put(payload.entityId(), scene);
            }
            // Runs for a new scene too, so its targets get join times.
            scene.update(payload, now);
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Clears everything when the level changed, the player is missing or dead, or power
            // rendering is suppressed, and records the current level.
            if (client.level != level || client.player == null || !client.player.isAlive() || UraniumFieldClientState.suppressesPowerRendering()) {
                clear();
                level = client.level;
                return;
            }
            if (client.isPaused()) return;
            // Drops scenes whose entity is gone or dead, whose extrapolated age reached 118, or
            // which got no packet for more than 15 game ticks.
            SCENES.entrySet().removeIf(e -> {
                Entity entity = client.level.getEntity(e.getKey());
                return entity == null || !entity.isAlive() || e.getValue().age(0) >= 118
                        || client.level.getGameTime() - e.getValue().received() > 15;
            });
            for (Scene scene : SCENES.values()) scene.track(client.level);
            Scene scene = local();
            if (scene == null) {
                restoreCamera();
                optedOut = false;
                return;
            }
            // The player switched away from third-person-back mid-sequence. The saved mode is
            // forgotten without restoring, so their choice stands.
            if (savedCamera != null && client.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
                savedCamera = null;
                optedOut = true;
            }
            // Reduced motion or any open screen hands the camera back and keeps it back for the
            // rest of this scene.
            if (ClientPresentationConfig.get().reducedMotion() || client.gui.screen() != null) {
                restoreCamera();
                optedOut = true;
                return;
            }
            if (savedCamera == null && !optedOut) {
                savedCamera = client.options.getCameraType();
                openingYaw = client.player.getYRot();
                client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
        });
    }

    public static Collection<Scene> scenes() {
        return SCENES.values();
    }

    public static Scene scene(int id) {
        return SCENES.get(id);
    }

    static Scene local() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : scene(player.getId());
    }

    /**
     * Returns -1 when the local player has no scene.
     */
    public static float localAge(float partial) {
        Scene s = local();
        return s == null ? -1 : s.age(partial);
    }
    public static boolean localGood() {
        Scene s = local();
        return s != null && s.payload.radiant();
    }

    /**
     * Restores only if still in third-person-back, so a mode the player picked meanwhile is kept.
     */
    private static void restoreCamera() {
        if (savedCamera != null) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.options.getCameraType() == CameraType.THIRD_PERSON_BACK) minecraft.options.setCameraType(savedCamera);
            savedCamera = null;
        }
    }
    public static void clear() {
        SCENES.clear();
        restoreCamera();
        optedOut = false;
        level = null;
    }
    /**
     * FOV offset built from eased windows: a compress term, a release term, a climax term, and an
     * overload term that is zero for radiant payloads. The sum is scaled by motionScale.
     */
    public static float fov(float partial) {
        Scene s = local();
        if (s == null) return 0;
        float a = s.age(partial);
        float compress = -5 * NeonUltimateSequence.ease(a, 6, 18) * (1 - NeonUltimateSequence.ease(a, 18, 21));
        float release = 9 * NeonUltimateSequence.ease(a, 18, 20) * (1 - NeonUltimateSequence.ease(a, 20, 40));
        float climax = 5 * NeonUltimateSequence.ease(a, 84, 88) * (1 - NeonUltimateSequence.ease(a, 100, 118));
        float overload = s.payload.radiant() ? 0 : 10 * NeonUltimateSequence.ease(a, 94, 95) * (1 - NeonUltimateSequence.ease(a, 95, 104));
        return (compress + release + climax + overload) * ClientPresentationConfig.get().motionScale();
    }
    public static float roll(float partial) {
        Scene s = local();
        ClientPresentationConfig config = ClientPresentationConfig.get();
        if (s == null || !config.screenShakeEnabled() || config.reducedMotion()) return 0;
        float a = s.age(partial);
        // Roll is a damped sine starting at age 88 over 8 ticks for radiant payloads, or at 94
        // over 12 otherwise. At non-radiant age 100, t = 6 and the damping factor is 1 - 6/12 =
        // 0.5.
        float from = s.payload.radiant() ? 88 : 94, t = a - from, span = s.payload.radiant() ? 8 : 12;
        return t < 0 || t > span ? 0 : (float) Math.sin(t * 2.3) * (s.payload.radiant() ? .006F : .022F) * (1 - t / span) * config.motionScale();
    }
    public static Shot shot(Camera camera, float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        Scene scene = local();
        // Returning null leaves the normal camera untouched.
        if (scene == null || savedCamera == null || minecraft.player == null || minecraft.level == null
                || minecraft.gui.screen() != null || ClientPresentationConfig.get().reducedMotion()) return null;
        float age = scene.age(partial);
        NeonUltimateSequence.Framing framing = NeonUltimateSequence.framing(age);
        double weight = framing.weight();
        if (weight < 0.001) return null;
        Vec3 chest = minecraft.player.getPosition(partial).add(0, 1.15, 0);
        // Turning the player shifts the orbit by a quarter of the turn. Turning 40 degrees from
        // openingYaw moves it 10 degrees.
        float nudge = Mth.wrapDegrees(minecraft.player.getViewYRot(partial) - openingYaw) * 0.25F;
        double yaw = Math.toRadians(openingYaw + nudge) + framing.swing();
        // Horizontal unit vectors for behind and right of the orbit yaw. framing.swing() is added
        // in radians.
        Vec3 behind = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw)), right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 desired = chest.add(behind.scale(framing.distance())).add(0, framing.height(), 0).add(right.scale(framing.lateral()));
        // The look point blends from the chest toward the targets' centroid by framing.field().
        Vec3 field = centroid(scene, chest), look = chest.lerp(field, framing.field());
        // The position blends from the current camera toward the desired spot by weight, so low
        // weights stay near the normal view.
        Vec3 position = camera.position().lerp(desired, weight);
        double safe = 1.0;
        // Casts five rays, the centre and four offset by 0.18, from chest to camera and keeps the
        // smallest safe fraction, backed off 0.2 from any hit. For a 4-block path hit at 2.2, safe
        // = (2.2 - 0.2) / 4 = 0.5.
        for (Vec3 offset : List.of(Vec3.ZERO, new Vec3(0.18, 0, 0), new Vec3(-0.18, 0, 0), new Vec3(0, 0.18, 0), new Vec3(0, -0.18, 0))) {
            Vec3 start = chest.add(offset), end = position.add(offset);
            BlockHitResult hit = minecraft.level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player));
            if (hit.getType() != HitResult.Type.MISS && start.distanceTo(end) > 0.001) safe = Math.min(safe, Math.max(0, (start.distanceTo(hit.getLocation()) - 0.2) / start.distanceTo(end)));
        }
        position = chest.lerp(position, safe);
        Vec3 aim = look.subtract(position);
        // A zero aim vector would give an undefined angle.
        if (aim.lengthSqr() < 0.000001) return null;
        float targetYaw = (float) Math.toDegrees(Math.atan2(-aim.x, aim.z));
        float targetPitch = (float) -Math.toDegrees(Math.atan2(aim.y, aim.horizontalDistance()));
        // Wrapping makes the blend take the short way round. From 170 to -170 the delta is 20, not
        // -340.
        float yawDelta = Mth.wrapDegrees(targetYaw - camera.yRot());
        return new Shot(position, camera.yRot() + yawDelta * (float) weight, camera.xRot() + (targetPitch - camera.xRot()) * (float) weight);
    }
    /**
     * Averages the last known positions of the payload's targets, or returns the fallback when
     * none has been seen.
     */
    private static Vec3 centroid(Scene scene, Vec3 fallback) {
        double x = 0, y = 0, z = 0; int count = 0;
        for (int id : scene.payload.targets()) { Vec3 at = scene.lastKnown(id); if (at == null) continue; x += at.x; y += at.y; z += at.z; count++; }
        return count == 0 ? fallback : new Vec3(x / count, y / count, z / count);
    }
    public static final class Scene {
        /**
         * joined holds the age each target first appeared, never below 18. last holds each
         * target's last seen aim point. schedule is cached per target count. ground stays NaN
         * until measured.
         */
        private NeonUltimatePayload payload; private long received; private final Map<Integer, Float> joined = new HashMap<>(); private final Map<Integer, Vec3> last = new HashMap<>(); private List<NeonUltimateSequence.Shot> schedule = List.of(); private int scheduled = -1; private double ground = Double.NaN;

        private Scene(NeonUltimatePayload payload, long received) {
            this.payload = payload;
            this.received = received;
        }
        public NeonUltimatePayload payload() {
            return payload;
        }
        public long received() {
            return received;
        }
        /**
         * Extrapolates from the last packet's age plus game ticks since it arrived plus partial.
         * Without a level it returns 118, which makes the scene count as finished.
         */
        public float age(float partial) { ClientLevel level = Minecraft.getInstance().level; return level == null ? 118.0F : payload.age() + level.getGameTime() - received + partial; }
        public float joined(int id) { Float at = joined.get(id); return at == null ? -1 : at; }
        public Vec3 lastKnown(int id) {
            return last.get(id);
        }
        public List<NeonUltimateSequence.Shot> schedule() {
            // Rebuilds the shot schedule only when the target count changes.
            if (scheduled != payload.targets().size()) {
                schedule = NeonUltimateSequence.schedule(payload.radiant(), payload.targets().size());
                scheduled = payload.targets().size();
            }
            return schedule;
        }
        public double ground() {
            return ground;
        }
        private void update(NeonUltimatePayload next, long now) {
            payload = next; received = now;
            for (int id : next.targets()) {
                // putIfAbsent keeps the first join time. A target in a packet at age 30 gets 30;
                // one present at age 5 gets 18.
                joined.putIfAbsent(id, (float) Math.max(18, next.age()));
            }
        }
        private void track(ClientLevel level) {
            // Measures the ground once, with a ray from 0.2 above the origin to 24 below. If no
            // block is hit it uses the origin's height.
            if (Double.isNaN(ground)) {
                Vec3 at = payload.origin();
                LocalPlayer viewer = Minecraft.getInstance().player;
                if (viewer == null) return;
                BlockHitResult hit = level.clip(new ClipContext(at.add(0, .2, 0), at.subtract(0, 24, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
                ground = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y : at.y;
            }
            // Stores each live target's aim point at 55% of its bounding-box height. Missing or
            // dead targets keep their previous position.
            for (int id : payload.targets()) { Entity entity = level.getEntity(id); if (entity != null && entity.isAlive()) last.put(id, entity.position().add(0, entity.getBbHeight() * .55, 0)); }
        }
    }
    /**
     * Camera placement and rotation that shot() hands back for the frame.
     */
    public record Shot(Vec3 position, float yaw, float pitch) {
    }
}
