/*
 * Keeps a per-player tick countdown for an effect, and while the local player's countdown runs it
 * forces the third-person back camera, remembering the user's camera so it can be restored.
 * trigger starts or restarts a countdown, clientTick decrements each one and drops expired
 * entries, and clear wipes everything. When UraniumFieldClientState suppresses power rendering,
 * trigger and clientTick call clear instead.
 */
package net.lorvaren.compoundvmod.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class SpeedsterTornadoClientState {
    /**
     * Remaining ticks keyed by player UUID; an entry is removed once its count reaches zero.
     */
    private static final Map<UUID, Integer> ACTIVE_TICKS = new HashMap<>();
    /**
     * Camera mode saved before the first forced switch; null means there is nothing to restore.
     */
    private static CameraType previousCameraType;

    private SpeedsterTornadoClientState() {
    }

    public static void trigger(UUID playerId, int durationTicks) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        int duration = Math.max(1, durationTicks);
        // A repeat trigger replaces the remaining count rather than adding to it, so triggering 40
        // with 10 left leaves 40.
        ACTIVE_TICKS.put(playerId, duration);

        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.player.getUUID().equals(playerId)) {
            // Saved only once, so a re-trigger while already forced into third person does not
            // record the forced mode as the one to restore.
            if (previousCameraType == null) {
                previousCameraType = client.options.getCameraType();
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
        LocalPlayer local = client.player;
        if (local == null) {
            ACTIVE_TICKS.clear();
            // With no local player, all countdowns are dropped and the saved camera is put back.
            restoreCameraIfNeeded(client);
            return;
        }

        UUID localId = local.getUUID();
        Iterator<Map.Entry<UUID, Integer>> iterator = ACTIVE_TICKS.entrySet().iterator();
        boolean localActive = false;
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            int next = entry.getValue() - 1;
            boolean isLocal = entry.getKey().equals(localId);
            // A count of 1 becomes 0 and expires, so a duration of N lasts N ticks. The local
            // player's entry also ends early once that player is dead.
            if (next <= 0 || (!local.isAlive() && isLocal)) {
                iterator.remove();
                if (isLocal) {
                    restoreCameraIfNeeded(client);
                }
                continue;
            }
            entry.setValue(next);
            if (isLocal) {
                localActive = true;
            }
        }

        if (localActive) {
            // Reapplied on every tick, so a camera change made by the user mid-effect is
            // overridden until the countdown ends.
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
    }

    private static void restoreCameraIfNeeded(Minecraft client) {
        if (previousCameraType != null) {
            client.options.setCameraType(previousCameraType);
        }
        previousCameraType = null;
    }

    public static void clear() {
        ACTIVE_TICKS.clear();
        restoreCameraIfNeeded(Minecraft.getInstance());
    }
}
