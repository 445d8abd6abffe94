/*
 * Tracks a per-player telekinetic finisher as a tick countdown plus a mode number, and forces the
 * local player's camera into third person while that player's countdown runs. trigger starts or
 * restarts a countdown. clientTick decrements every countdown once, drops the ones that reach zero
 * and restores the camera saved when forcing began. active, ticks, mode and progress only read the
 * two maps. Whenever the uranium field suppresses power rendering, trigger and clientTick wipe all
 * state and restore the camera, and the queries report zero.
 */
package net.lorvaren.compoundvmod.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/**
 * Cliente: estado del remate telequinético por jugador; cámara en tercera persona
 * para el jugador local durante los ticks indicados.
 */
public class TelekinesisFinisherClientState {
    public static final int MODE_CRESCENT = 0;
    public static final int MODE_CLAP = 1;
    /**
     * Both maps are keyed by the same player UUIDs; trigger writes them together, clientTick
     * removes them together and clear empties both.
     */
    private static final Map<UUID, Integer> ACTIVE_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> ACTIVE_MODES = new HashMap<>();
    /**
     * Holds the camera that was in use before the first forcing, so it can be put back when the
     * local countdown ends.
     */
    private static CameraType previousCameraType;
    private static boolean forcedThirdPerson;

    public static void trigger(UUID playerId, int durationTicks) {
        trigger(playerId, durationTicks, MODE_CRESCENT);
    }

    public static void trigger(UUID playerId, int durationTicks, int mode) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        // Clamped so a zero or negative duration still registers; trigger(id, 0) stores 1, and the
        // next clientTick computes 0 and removes the entry.
        int duration = Math.max(1, durationTicks);
        ACTIVE_TICKS.put(playerId, duration);
        ACTIVE_MODES.put(playerId, mode);

        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.player.getUUID().equals(playerId)) {
            // Tercera persona durante el remate y retorno a la cámara original al terminar.
            if (!forcedThirdPerson) {
                // Saved only on the first forcing; a retrigger while already forced would
                // otherwise save THIRD_PERSON_BACK and restore that at the end.
                previousCameraType = client.options.getCameraType();
                forcedThirdPerson = true;
            }
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
    }

    public static void clientTick() {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        Iterator<Map.Entry<UUID, Integer>> iterator = ACTIVE_TICKS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            // An entry holding 1 reaches 0 here and is removed rather than stored as 0, so stored
            // counts stay positive.
            int next = entry.getValue() - 1;
            if (next <= 0) {
                boolean local = client.player != null && client.player.getUUID().equals(entry.getKey());
                ACTIVE_MODES.remove(entry.getKey());
                // Removal goes through the iterator so the map can shrink during this loop without
                // a ConcurrentModificationException.
                iterator.remove();
                if (local) {
                    restoreCameraIfNeeded(client);
                }
            } else {
                entry.setValue(next);
            }
        }

        // Also restores a still-forced camera when the local player has no running countdown, even
        // if no entry expired on this tick.
        if (forcedThirdPerson && client.player != null && !ACTIVE_TICKS.containsKey(client.player.getUUID())) {
            restoreCameraIfNeeded(client);
        }
    }

    private static void restoreCameraIfNeeded(Minecraft client) {
        if (forcedThirdPerson) {
            // Falls back to first person if no earlier camera was recorded.
            client.options.setCameraType(previousCameraType == null ? CameraType.FIRST_PERSON : previousCameraType);
            previousCameraType = null;
            forcedThirdPerson = false;
        }
    }

    public static boolean active(UUID playerId) {
        return !UraniumFieldClientState.suppressesPowerRendering() && ACTIVE_TICKS.getOrDefault(playerId, 0) > 0;
    }

    public static int ticks(UUID playerId) {
        return UraniumFieldClientState.suppressesPowerRendering() ? 0 : ACTIVE_TICKS.getOrDefault(playerId, 0);
    }

    public static int mode(UUID playerId) {
        // The suppressed answer 0 is the same value as MODE_CRESCENT.
        return UraniumFieldClientState.suppressesPowerRendering() ? 0 : ACTIVE_MODES.getOrDefault(playerId, MODE_CRESCENT);
    }

    public static float progress(UUID playerId, int totalTicks) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            return 0.0F;
        }
        int ticks = ticks(playerId);
        if (ticks <= 0 || totalTicks <= 0) {
            return 0.0F;
        }
        // With totalTicks 20 and 5 ticks left this gives 1 - 0.25 = 0.75; more ticks left than the
        // total clamps the ratio to 1 and gives 0.
        return 1.0F - Math.min(1.0F, (float) ticks / (float) totalTicks);
    }

    public static void clear() {
        ACTIVE_TICKS.clear();
        ACTIVE_MODES.clear();
        Minecraft client = Minecraft.getInstance();
        restoreCameraIfNeeded(client);
    }
}
