/*
 * Keeps the client-side Homelander power state for the local player and for every player seen in
 * sync payloads. Local state covers reaching and grabbing, throw charge, cruising, head crush, and
 * a durability reserve whose displayed ratio eases toward the last server value.
 * tick(hasHomelander) is meant to run once per client tick: it advances the timers, or resets
 * everything when the power is absent. accept applies a sync payload. If the payload is for the
 * local player, it first updates local grab state. It then records a RemoteState for the payload's
 * player and forwards the payload to HomelanderGrabClient.
 */
package net.lorvaren.compoundvmod.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvaren.compoundvmod.client.homelander.HomelanderGrabClient;
import net.lorvaren.compoundvmod.network.HomelanderAnimSyncPayload;
import net.minecraft.client.Minecraft;

public final class HomelanderClientState {
    /**
     * Reserve is measured in thousandths; 1000 is full.
     */
    private static final int FULL_RESERVE_MILLI = 1_000;
    private static final int REACH_TICKS = 6;
    private static boolean grabbing;
    private static int reachTicks;
    private static boolean chargingThrow;
    private static boolean cruising;
    private static boolean headCrushing;
    private static int chargeTicks;
    private static int headCrushTicks;
    /**
     * The target ratio comes from the last update; the displayed ratio eases toward it in tick.
     */
    private static int reserveMilli = FULL_RESERVE_MILLI;
    private static float targetReserveRatio = 1.0F;
    private static float displayedReserveRatio = 1.0F;
    private static boolean durabilityBroken;
    private static int rechargeDelayTicks;
    /**
     * Stays false until the first updateDurability and returns to false on reset.
     * HomelanderHudRenderer hides the bar while it is false.
     */
    private static boolean durabilitySynced;
    /**
     * Per-player snapshots keyed by UUID. Idle players are removed rather than stored.
     */
    private static final Map<UUID, RemoteState> REMOTE_STATES = new HashMap<>();

    private HomelanderClientState() {
    }

    /**
     * Passing true does not set grabbing; it only starts the reach countdown, and grabbing turns
     * true later through accept. Passing false drops the grab and the throw charge, and calls
     * releaseLocal only if a grab was actually held.
     */
    public static void setGrabbing(boolean grabbing) {
        if (grabbing) {
            reachTicks = REACH_TICKS;
            return;
        }
        boolean wasHolding = HomelanderClientState.grabbing;
        HomelanderClientState.grabbing = false;
        reachTicks = 0;
        chargingThrow = false;
        chargeTicks = 0;
        if (wasHolding) HomelanderGrabClient.releaseLocal();
    }

    public static boolean reaching() {
        return reachTicks > 0 && !grabbing;
    }

    public static void accept(HomelanderAnimSyncPayload payload) {
        Minecraft client = Minecraft.getInstance();
        // Only the local player's own payload touches local grab state. A confirmed grab ends the
        // reach, and a release cancels any throw charge.
        if (client.player != null && payload.playerId().equals(client.player.getUUID())) {
            grabbing = payload.grabbing();
            if (grabbing) reachTicks = 0;
            else {
                chargingThrow = false;
                chargeTicks = 0;
            }
        }
        // Every payload, including the local player's, is recorded in the remote map.
        updateRemote(
                payload.playerId(),
                payload.grabTargetId(),
                payload.chargingThrow(),
                payload.chargeTicks(),
                payload.cruising(),
                payload.headCrushing(),
                payload.headCrushTicks(),
                payload.flying());
        HomelanderGrabClient.accept(payload);
    }

    public static void setChargingThrow(boolean chargingThrow) {
        HomelanderClientState.chargingThrow = chargingThrow;
        // Stopping resets the count; starting again keeps counting from the current value.
        if (!chargingThrow)
            chargeTicks = 0;
    }

    public static void tick(boolean hasHomelander) {
        // Without the power, setGrabbing(false) also clears the throw charge, and durability goes
        // back to unsynced.
        if (!hasHomelander) {
            setGrabbing(false);
            cruising = false;
            headCrushing = false;
            headCrushTicks = 0;
            resetDurability();
            return;
        }
        if (durabilitySynced) {
            // Easing falls faster (0.34 of the gap) than it rises (0.16), and snaps once within
            // 0.001. Example: displayed 1.0 and target 0.5 gives 0.83 after one tick.
            float delta = targetReserveRatio - displayedReserveRatio;
            if (Math.abs(delta) < 0.001F) {
                displayedReserveRatio = targetReserveRatio;
            } else {
                float smoothing = delta < 0.0F ? 0.34F : 0.16F;
                displayedReserveRatio += delta * smoothing;
            }
            // The recharge delay only counts down once durability has been synced.
            if (rechargeDelayTicks > 0)
                rechargeDelayTicks--;
        }
        if (reachTicks > 0)
            reachTicks--;
        if (chargingThrow)
            chargeTicks = Math.min(55, chargeTicks + 1);
        if (headCrushing) {
            headCrushTicks++;
            // A head crush ends by itself after 34 ticks. It starts at 1, and the step that
            // reaches 35 clears it.
            if (headCrushTicks > 34) {
                headCrushing = false;
                headCrushTicks = 0;
            }
        }
    }

    public static boolean grabbing() {
        return grabbing;
    }

    public static boolean chargingThrow() {
        return chargingThrow;
    }

    public static int chargeTicks() {
        return chargeTicks;
    }

    public static void setCruising(boolean cruising) {
        HomelanderClientState.cruising = cruising;
    }

    public static boolean cruising() {
        return cruising;
    }

    public static void startHeadCrushLocal() {
        headCrushing = true;
        headCrushTicks = 1;
    }

    public static boolean headCrushing() {
        return headCrushing;
    }

    public static int headCrushTicks() {
        return headCrushTicks;
    }

    public static void updateDurability(
            int newReserveMilli,
            boolean broken,
            int newRechargeDelayTicks) {
        // Clamped to 0..1000; for example, 250 becomes a target ratio of 0.25.
        reserveMilli = Math.max(0, Math.min(FULL_RESERVE_MILLI, newReserveMilli));
        targetReserveRatio = reserveMilli / (float) FULL_RESERVE_MILLI;
        // The first sync snaps the displayed ratio so the bar does not animate down from full.
        if (!durabilitySynced) {
            displayedReserveRatio = targetReserveRatio;
        }
        durabilityBroken = broken;
        rechargeDelayTicks = Math.max(0, newRechargeDelayTicks);
        durabilitySynced = true;
    }

    public static boolean durabilitySynced() {
        return durabilitySynced;
    }

    public static int reserveMilli() {
        return reserveMilli;
    }

    public static float durabilityRatio() {
        return Math.max(0.0F, Math.min(1.0F, displayedReserveRatio));
    }

    public static boolean durabilityBroken() {
        return durabilityBroken;
    }

    public static int rechargeDelayTicks() {
        return rechargeDelayTicks;
    }

    /**
     * Public entry to the same reset that tick uses when the power is absent.
     */
    public static void clearDurability() {
        resetDurability();
    }

    private static void resetDurability() {
        reserveMilli = FULL_RESERVE_MILLI;
        targetReserveRatio = 1.0F;
        displayedReserveRatio = 1.0F;
        durabilityBroken = false;
        rechargeDelayTicks = 0;
        // Unsynced again, so the bar stays hidden until the next update.
        durabilitySynced = false;
    }

    private static void updateRemote(
            UUID playerId,
            int grabTargetId,
            boolean chargingThrow,
            int chargeTicks,
            boolean cruising,
            boolean headCrushing,
            int headCrushTicks,
            boolean flying) {
        // A negative grabTargetId means no target. A player doing nothing tracked is removed, so
        // the remote getters fall back to false or 0.
        if (grabTargetId < 0 && !chargingThrow && !cruising && !headCrushing && !flying) {
            REMOTE_STATES.remove(playerId);
            return;
        }
        REMOTE_STATES.put(playerId, new RemoteState(
                grabTargetId,
                chargingThrow,
                chargeTicks,
                cruising,
                headCrushing,
                headCrushTicks,
                flying));
    }

    /**
     * The remote getters below all return false or 0 for players without an entry.
     */
    public static boolean remoteFlying(UUID playerId) {
        RemoteState state = REMOTE_STATES.get(playerId);
        return state != null && state.flying();
    }

    public static boolean remoteGrabbing(UUID playerId) {
        RemoteState state = REMOTE_STATES.get(playerId);
        return state != null && state.grabTargetId() >= 0;
    }

    public static boolean remoteChargingThrow(UUID playerId) {
        RemoteState state = REMOTE_STATES.get(playerId);
        return state != null && state.chargingThrow();
    }

    public static int remoteChargeTicks(UUID playerId) {
        RemoteState state = REMOTE_STATES.get(playerId);
        return state == null ? 0 : state.chargeTicks();
    }

    public static boolean remoteCruising(UUID playerId) {
        RemoteState state = REMOTE_STATES.get(playerId);
        return state != null && state.cruising();
    }

    public static boolean remoteHeadCrushing(UUID playerId) {
        RemoteState state = REMOTE_STATES.get(playerId);
        return state != null && state.headCrushing();
    }

    public static int remoteHeadCrushTicks(UUID playerId) {
        RemoteState state = REMOTE_STATES.get(playerId);
        return state == null ? 0 : state.headCrushTicks();
    }

    /**
     * Immutable snapshot; each payload replaces the whole entry.
     */
    private record RemoteState(
            int grabTargetId,
            boolean chargingThrow,
            int chargeTicks,
            boolean cruising,
            boolean headCrushing,
            int headCrushTicks,
            boolean flying) {
    }
}
