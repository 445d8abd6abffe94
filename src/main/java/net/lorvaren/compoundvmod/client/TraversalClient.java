/*
 * Client side of traversal movement. It stores per-entity state snapshots stamped with a local
 * tick clock and answers queries only for snapshots at most 14 ticks old in the current level. At
 * the start of each client tick it packs movement keys into flags and sends them to the server. It
 * then smooths camera field of view, roll, distance and pull from the measured speed and the
 * chosen FlightProfile, and forces third person while the swarm pose is on. Two wind sounds sit on
 * either side of the camera. Level change, disconnect, death or power suppression call clear,
 * which restores the camera and stops the sounds.
 */
package net.lorvaren.compoundvmod.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.bloodpath.BloodPathClientState;
import net.lorvaren.compoundvmod.client.bloodpath.BloodPathPoseClientState;
import net.lorvaren.compoundvmod.client.neon.NeonClientState;
import net.lorvaren.compoundvmod.client.neon.NeonCombatClient;
import net.lorvaren.compoundvmod.client.neon.NeonVfxRenderer;
import net.lorvaren.compoundvmod.client.traversal.SurgePilot;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.NeonBeamPayload;
import net.lorvaren.compoundvmod.network.NeonStatePayload;
import net.lorvaren.compoundvmod.network.TraversalInputPayload;
import net.lorvaren.compoundvmod.network.TraversalStatePayload;
import net.lorvaren.compoundvmod.traversal.FlightProfile;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class TraversalClient {
    /**
     * received is the local clock value on arrival, not game time, so snapshots age only on
     * unpaused ticks.
     */
    private record Snapshot(TraversalStatePayload state, long received) {}

    private static final Map<Integer, Snapshot> STATES = new HashMap<>();
    private static ClientLevel level;
    private static CameraType savedPerspective;
    /**
     * Each value has an old twin copied at the start of a tick, so the render getters can
     * interpolate by partial tick between the last two ticks.
     */
    private static float distance, fov, roll, oldDistance, oldFov, oldRoll, impulse, speed;
    private static float cameraPull, oldCameraPull;
    private static Vec3 previous;
    /**
     * Flags are never negative, so -1 forces a send on the first capable tick after clear.
     */
    private static int lastFlags = -1, lastForward, lastStrafe;
    /**
     * Counts the extra ticks a jump press stays reported after its rising edge.
     */
    private static int jumpLatch;
    private static boolean jumpKeyWasDown;
    private static Wind left, right;
    /**
     * Never reset by clear, so freshness checks compare against one continuous count.
     */
    private static long clock;

    private TraversalClient() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(TraversalStatePayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // Clears before storing; otherwise the next tick's level check would wipe this
                    // snapshot as stale.
                    checkLevel(context.client());
                    STATES.put(payload.entityId(), new Snapshot(payload, clock));
                }));
        ClientPlayNetworking.registerGlobalReceiver(NeonBeamPayload.TYPE, (payload, context) ->
                context.client().execute(() -> NeonVfxRenderer.accept(payload)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear(client));
        ClientTickEvents.START_CLIENT_TICK.register(TraversalClient::tick);
        NeonClientState.register();
        ConduitSignalWingRenderer.register();
    }

    public static TraversalStatePayload state(int id) {
        // Compares by reference, so snapshots from an earlier level are never returned.
        if (level != Minecraft.getInstance().level) {
            return null;
        }
        Snapshot s = STATES.get(id);
        // A snapshot received at clock 100 is returned up to and including clock 114.
        return s != null && clock - s.received <= 14 ? s.state : null;
    }

    public static boolean neon() {
        return NeonClientState.active();
    }

    private static TraversalStatePayload self() {
        var client = Minecraft.getInstance();
        return client.player == null ? null : state(client.player.getId());
    }

    public static int energy() {
        return NeonClientState.energy();
    }

    public static int charge() {
        return NeonClientState.charge();
    }

    public static int branch(int id) {
        var s = state(id);
        return s == null ? 0 : s.branch();
    }

    public static float bank(int id) {
        var s = state(id);
        return s == null ? 0f : s.bank();
    }

    public static float fov(float partial) {
        return Mth.lerp(partial, oldFov, fov);
    }

    public static float roll(float partial) {
        return Mth.lerp(partial, oldRoll, roll);
    }

    public static float distance(float vanilla) {
        var client = Minecraft.getInstance();
        float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // Without a forced perspective the pull is added on top of the vanilla distance; while
        // forced, this class's own distance replaces it.
        return savedPerspective == null
                ? vanilla + Mth.lerp(partial, oldCameraPull, cameraPull)
                : Mth.lerp(partial, oldDistance, distance);
    }

    private static void checkLevel(Minecraft client) {
        if (level != client.level) {
            clear(client);
            level = client.level;
        }
    }

    private static void tick(Minecraft client) {
        checkLevel(client);
        if (client.player == null || client.level == null || !client.player.isAlive()
                || UraniumFieldClientState.suppressesPowerRendering()) {
            clear(client);
            return;
        }
        // Returning before the clock advances keeps snapshots from ageing during a pause.
        if (client.isPaused()) {
            return;
        }
        clock += 1L;
        // Drops stale snapshots and those whose entity is no longer loaded in the level.
        STATES.entrySet().removeIf(entry -> clock - entry.getValue().received > 14L
                || client.level.getEntity(entry.getKey()) == null);

        boolean enabled = client.gui.screen() == null && client.isWindowActive();
        boolean jumpKey = client.options.keyJump.isDown();
        // A one-tick tap sets the latch to 2 and reports jump on that tick, then latch 1 still
        // reports jump on the next, and latch 0 ends it.
        if (jumpKey && !jumpKeyWasDown) {
            jumpLatch = 2;
        } else if (jumpLatch > 0) {
            jumpLatch--;
        }
        jumpKeyWasDown = jumpKey;
        boolean jump = jumpKey || jumpLatch > 0;
        // Bits: 8 = entrada habilitada, 1 = salto, 2 = agacharse, 4 = correr.
        int flags = enabled ? 8 | (jump ? 1 : 0)
                | (client.options.keyShift.isDown() ? 2 : 0)
                | (client.options.keySprint.isDown() ? 4 : 0) | NeonCombatClient.heldFlags() : 0;
        // Opposite keys cancel, so forward and strafe stay in -1..1.
        int forward = enabled ? (client.options.keyUp.isDown() ? 1 : 0) - (client.options.keyDown.isDown() ? 1 : 0) : 0;
        int strafe = enabled ? (client.options.keyRight.isDown() ? 1 : 0) - (client.options.keyLeft.isDown() ? 1 : 0) : 0;
        boolean capable = client.player.hasEffect(ModEffects.CONDUIT) || BloodPathClientState.sanguineSwarmActive();
        capable = capable || BloodPathClientState.awakened();

        // Sends every fourth tick as a heartbeat, and at once whenever flags or direction change.
        if (capable && ClientPlayNetworking.canSend(TraversalInputPayload.TYPE)
                && (clock % 4L == 0L || flags != lastFlags || forward != lastForward || strafe != lastStrafe)) {
            ClientPlayNetworking.send(new TraversalInputPayload(flags, forward, strafe));
        }
        // Recorded even when nothing is sent, so input changes while incapable do not trigger a
        // send later.
        lastFlags = flags;
        lastForward = forward;
        lastStrafe = strafe;

        TraversalStatePayload current = state(client.player.getId());
        boolean swarm = capable && BloodPathPoseClientState.swarm(client.player.getId());
        boolean active = capable && (swarm || ConduitVideoClientState.surging()
                || current != null && current.mode() == 4);
        Vec3 position = client.player.position();
        // Capped at 2.5 blocks per tick. The first tick after clear reads 0, so a reset does not
        // register as a spike.
        float measured = previous == null ? 0f : (float) Math.min(2.5, position.distanceTo(previous));
        previous = position;
        // Taken before smoothing, as the gap between the new sample and the old smoothed speed.
        float acceleration = measured - speed;
        speed = Mth.lerp(0.35f, speed, measured);
        FlightProfile profile = swarm ? FlightProfile.SANGUINE : neon() ? FlightProfile.NEON : FlightProfile.VIDEO;
        // Fraction of boost speed reached, in 0..1; speed 1 with a boostSpeed of 2 gives 0.5.
        float envelope = active ? (float) Math.min(1.0, speed / profile.boostSpeed()) : 0f;
        oldFov = fov;
        oldDistance = distance;
        oldRoll = roll;
        ClientPresentationConfig presentation = ClientPresentationConfig.get();
        oldCameraPull = cameraPull;
        // Pulls only past 4 blocks; cameraDistance 7, envelope 0.5 and motionScale 1 give 1.5.
        // During swarm, pull is 0 because the forced distance takes over.
        float targetPull = (swarm ? 0.0f : envelope * Math.max(0.0f, profile.cameraDistance() - 4.0f))
                * presentation.motionScale();
        cameraPull += (targetPull - cameraPull) * 0.16f;
        NeonStatePayload neonState = NeonClientState.local();
        float focusPull = neonState != null && neonState.focusing() ? 6f : 0f;
        // Moves 16% of the way to its target each tick; focusing lowers the target by 6.
        fov += ((envelope * profile.fovIncrease() - focusPull) * presentation.motionScale() - fov) * 0.16f;
        if (swarm && savedPerspective == null) {
            savedPerspective = client.options.getCameraType();
            // Starts from 0 or 4 to match the perspective that was active, then eases toward the
            // swarm distance.
            distance = savedPerspective.isFirstPerson() ? 0.0f : 4.0f;
            oldDistance = distance;
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            impulse = 0.025f;
        }
        if (savedPerspective != null) {
            float target = swarm ? profile.cameraDistance() + envelope
                    : savedPerspective.isFirstPerson() ? 0.0f : 4.0f;
            distance += (target - distance) * 0.18f;
            // After the swarm ends, the saved camera returns only once the distance is within 0.08
            // of the vanilla value, so the switch does not jump.
            if (!swarm && Math.abs(distance - target) < 0.08) {
                client.options.setCameraType(savedPerspective);
                savedPerspective = null;
                distance = oldDistance = 0f;
            }
        }
        if (active && Math.abs(acceleration) > 0.3) {
            // Acceleration 0.5 gives 0.0225, capped at 0.035; the line below then decays it by
            // 0.65 each tick.
            impulse = Math.min(0.035f, Math.abs(acceleration) * 0.045f);
        }
        impulse *= 0.65f;
        var surge = SurgePilot.INSTANCE;
        // SurgePilot's bank takes precedence while it is flying; otherwise the snapshot's bank is
        // used.
        float bank = surge.flying() ? surge.bank() : (current == null ? 0f : current.bank());
        float shake = presentation.screenShakeEnabled() ? (float) Math.sin(clock * 2.4) * impulse : 0f;
        float targetRoll = active ? (-bank * 0.055f + shake) * presentation.motionScale() : 0f;
        roll += (targetRoll - roll) * 0.22f;

        if (active) {
            if (left == null || left.isStopped()) {
                left = new Wind(-1);
                client.getSoundManager().play(left);
            }
            if (right == null || right.isStopped()) {
                right = new Wind(1);
                client.getSoundManager().play(right);
            }
        }
        if (left != null) {
            // Positive bank raises the left channel and negative bank the right; with envelope 1
            // and bank 0.5, left targets 0.22 and right 0.14.
            left.target = active ? envelope * (0.14f + Math.max(0f, bank) * 0.16f) : 0f;
        }
        if (right != null) {
            right.target = active ? envelope * (0.14f + Math.max(0f, -bank) * 0.16f) : 0f;
        }
    }

    private static void clear(Minecraft client) {
        if (savedPerspective != null) {
            client.options.setCameraType(savedPerspective);
        }
        savedPerspective = null;
        // The clock and level are left untouched.
        cameraPull = oldCameraPull = speed = impulse = oldRoll = oldFov = oldDistance = roll = fov = distance = 0f;
        previous = null;
        STATES.clear();
        lastFlags = -1;
        if (left != null) {
            left.finish();
        }
        if (right != null) {
            right.finish();
        }
        left = right = null;
    }

    /**
     * A looping elytra sound placed 1.4 blocks to one side of the camera, with volume and pitch
     * eased toward targets that the outer tick sets.
     */
    private static final class Wind extends AbstractTickableSoundInstance {
        final int side;
        float target;

        Wind(int side) {
            // Not relative, so the sound is heard at the world position rewritten each tick.
            super(SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.side = side;
            this.looping = true;
            this.relative = false;
            this.volume = 0.01f;
        }

        void finish() {
            stop();
        }

        @Override
        public void tick() {
            var client = Minecraft.getInstance();
            if (client.player == null) {
                stop();
                return;
            }
            volume += (target - volume) * 0.16f;
            // Pitch eases toward 0.78 plus 0.22 times the outer smoothed speed.
            pitch += ((0.78f + speed * 0.22f) - pitch) * 0.12f;
            Vec3 look = client.player.getLookAngle();
            // (z, 0, -x) is the look direction turned a quarter-circle in the horizontal plane,
            // and side ±1 picks left or right.
            Vec3 offset = new Vec3(look.z, 0.0, -look.x).normalize().scale(side * 1.4);
            Vec3 pos = client.gameRenderer.mainCamera().position().add(offset);
            x = pos.x;
            y = pos.y;
            z = pos.z;
            // Once stopped, the outer tick sees isStopped and creates a new instance when flight
            // becomes active again.
            if (target == 0f && volume < 0.004) {
                stop();
            }
        }
    }
}
