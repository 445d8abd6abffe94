package net.lorvaren.compoundvmod.client.neon;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.lorvaren.compoundvmod.neon.NeonTraversalState;
import net.lorvaren.compoundvmod.network.NeonStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side head-ignition presentation.
 *
 * <p>A body ignites while the server reports it rushing, or briefly after a local prediction. A confirmed
 * rush clears the prediction, and an unconfirmed prediction expires after a few ticks.</p>
 */
public final class NeonIgnition {
    /** The cosmetic flame-progress carrier for extraction/submit. */
    public static final RenderStateDataKey<Float> KEY =
            RenderStateDataKey.create(() -> "compoundvmod:neon_ignition");

    /** The texture mask for the ignition overlay. */
    public static final Identifier MASK = Identifier.fromNamespaceAndPath(
            "compoundvmod", "textures/entity/neon_ignition_mask.png");

    // How long a local prediction stays valid, the standing start hold, and the speed tiers.
    private static final int PREDICTION_WINDOW = 8;
    private static final int ANTICIPATION_TICKS = 3;
    private static final float STANDING = 0.08f;
    private static final float FAST = 0.50f;
    // Progress lost per tick once the rush ends.
    private static final float RELEASE_RATE = 0.25f;

    private static final Map<Integer, Body> BODIES = new HashMap<>();
    private static long clock;

    /**
     * One body: the display [progress] and anticipation with their previous-tick values for
     * interpolation, the start hold and rate, and the one-tick accent for {@link #launch}.
     */
    private static final class Body {
        float progress;
        float progressO;
        float anticipation;
        float anticipationO;
        int hold;
        float rate;
        boolean on;
        /**
         * -100 puts the prediction far outside PREDICTION_WINDOW, so a new body does not count as
         * predicting.
         */
        long predictedAt = -100;
        Vec3 last;
        float launch;
        float launchDue;

        boolean settled() {
            return !on && progress <= 0f && anticipation < 0.01f
                    && clock - predictedAt > PREDICTION_WINDOW;
        }
    }

    /** A start hold (ticks), a climb rate (progress per tick) and a launch accent, chosen by speed. */
    public record Entry(int hold, float rate, float launch) {
        public static Entry of(float speed, boolean rebridge) {
            if (rebridge) return new Entry(0, FAST, 0.30f);     // re-igniting while still partly lit
            if (speed < STANDING) return new Entry(3, 0.25f, 1.00f); // standing start
            if (speed < FAST) return new Entry(0, 1f / 3f, 0.60f);
            return new Entry(0, FAST, 0.40f);
        }

        /** Ticks until the mask reaches full progress from rest. */
        public int ticksToLit() {
            // The small epsilon stops float error from adding a tick. With rate 1/3, 1/rate is
            // about 3.0000002 and gives 3, not 4, so a standing start takes 3 + 3 = 6 ticks.
            return hold + (int) Math.ceil(1f / rate - 1E-4f);
        }
    }

    private NeonIgnition() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(NeonIgnition::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
    }

    /**
     * Predict the ignition for the local player without waiting for the server's state echo.
     */
    public static void predict() {
        Minecraft client = Minecraft.getInstance();
        NeonStatePayload local = NeonClientState.local();
        if (client.player == null || local == null || !local.active()
                || local.phase() != 0 || local.energy() <= 0) return;
        // Only stamp the prediction; tick() lights the body while it is fresh.
        BODIES.computeIfAbsent(client.player.getId(), id -> new Body()).predictedAt = clock;
    }

    private static void tick(Minecraft client) {
        if (client.level == null) {
            BODIES.clear();
            return;
        }
        // While the game is paused the clock stops, so predictions don't expire and envelopes
        // don't advance.
        if (client.isPaused()) return;
        clock++;
        for (var player : client.level.players()) {
            var state = NeonClientState.state(player.getId());
            Body body = BODIES.get(player.getId());
            boolean serverOn = state != null && state.active();
            // Once the server confirms the rush, the prediction stamp is cleared below, so a later
            // drop of the rush is not hidden by a stale prediction.
            boolean sustainedRush = serverOn && NeonTraversalState.rushing(true, state.phase());
            // A prediction only lights the body while the server still reports it active, and only
            // for 8 ticks after it was stamped.
            boolean predictingStart = body != null && serverOn
                    && clock - body.predictedAt <= PREDICTION_WINDOW;
            if (sustainedRush && body != null) body.predictedAt = -100;
            boolean on = sustainedRush || predictingStart;

            if (body == null) {
                if (!on) continue;
                body = new Body();
                BODIES.put(player.getId(), body);
            }
            step(body, player, on);
        }
        // Bodies are dropped once their entity leaves the level, or once they are fully dark and
        // past the prediction window.
        BODIES.entrySet().removeIf(entry -> client.level.getEntity(entry.getKey()) == null
                || entry.getValue().settled());
    }

    private static void step(Body body, Player player, boolean on) {
        body.progressO = body.progress;
        body.anticipationO = body.anticipation;
        // The launch accent lasts one tick, so it is reset at the start of every step.
        body.launchDue = 0f;
        Vec3 position = player.position();
        // Speed is the horizontal distance moved since the last step. The first step has no
        // previous position, so it counts as a standing start.
        float speed = body.last == null ? 0f : (float) position.subtract(body.last).horizontalDistance();
        body.last = position;
        if (on && !body.on) {
            body.on = true;
            // A body that is still partly lit re-ignites with the reforming entry.
            Entry entry = Entry.of(speed, body.progress > 0.001f);
            body.hold = entry.hold();
            body.rate = entry.rate();
            body.launch = entry.launch();
        } else if (!on && body.on) {
            body.on = false;
            body.hold = 0;
        }
        if (body.on) {
            if (body.hold > 0) body.hold--;
            else body.progress = Math.min(1f, body.progress + body.rate);
        } else {
            body.progress = Math.max(0f, body.progress - RELEASE_RATE);
        }
        // This fires only on the tick progress first reaches 1, because the previous value is
        // still below 1.
        if (body.progress >= 1f && body.progressO < 1f) body.launchDue = body.launch;  // the arrival pulse
        float anticipationTarget = body.on && body.hold > 0 ? 1f : 0f;
        // The anticipation rises faster (0.55 of the gap per tick) than it falls (0.35), then
        // snaps to 0 below 0.005 so the body can settle.
        body.anticipation += (anticipationTarget - body.anticipation)
                * (anticipationTarget > body.anticipation ? 0.55f : 0.35f);
        if (body.anticipation < 0.005f) body.anticipation = 0f;
    }

    /** The tick-interpolated flame progress of one body, 0 when unknown. */
    public static float progress(int entityId, float partialTick) {
        Body body = BODIES.get(entityId);
        return body == null ? 0f : Mth.lerp(partialTick, body.progressO, body.progress);
    }

    /** True once a tracked mask finished its start and remained at full progress for the whole tick. */
    public static boolean lit(int entityId) {
        Body body = BODIES.get(entityId);
        return body != null && body.progress >= 1f && body.progressO >= 1f;
    }

    /** Pre-fire charge pressure while the start hold runs. */
    public static float anticipation(int entityId, float partialTick) {
        Body body = BODIES.get(entityId);
        return body == null ? 0f : Mth.lerp(partialTick, body.anticipationO, body.anticipation);
    }

    /** The one-tick accent on the tick the mask reaches full progress. Zero on every other tick. */
    public static float launch(int entityId) {
        Body body = BODIES.get(entityId);
        return body == null ? 0f : body.launchDue;
    }

    /** The flame progress stored on a render state, 0 when absent. */
    public static float of(EntityRenderState state) {
        Float value = state.getData(KEY);
        return value == null ? 0f : value;
    }

    /**
     * Extraction sample: null (draw nothing) at or below 0.001.
     */
    public static Float sample(int entityId, float partialTick) {
        float value = progress(entityId, partialTick);
        return value > 0.001f ? value : null;
    }

    public static void forget(int entityId) {
        BODIES.remove(entityId);
    }

    public static void clear() {
        BODIES.clear();
    }
}
