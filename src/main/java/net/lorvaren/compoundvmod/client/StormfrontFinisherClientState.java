/*
 * Tracks the remaining ticks of the Stormfront finisher per player UUID and, for the local player,
 * forces the third-person back camera for that span while keeping the mode that was set before.
 * trigger starts or restarts a timer; clientTick, run once per tick, decrements every timer, drops
 * expired ones and restores the saved mode when the local player's entry ends or that player dies.
 * Suppression by UraniumFieldClientState, or having no local player, clears all timers and
 * restores the camera.
 */
package net.lorvaren.compoundvmod.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Client-side camera feedback state for the Stormfront finishing move. */
public final class StormfrontFinisherClientState {
    private static final Map<UUID, Integer> ACTIVE_TICKS = new HashMap<>();
    private static CameraType previousCameraType;

    private StormfrontFinisherClientState() {}

    public static void trigger(UUID playerId, int durationTicks) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            clear();
            return;
        }
        // Durations under 1 become 1, which expires on the very next clientTick.
        ACTIVE_TICKS.put(playerId, Math.max(1, durationTicks));
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.player.getUUID().equals(playerId)) {
            // The mode is saved only when none is held, so repeated triggers keep the mode from
            // before the first one.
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
            clear();
            return;
        }

        UUID localId = local.getUUID();
        Iterator<Map.Entry<UUID, Integer>> iterator = ACTIVE_TICKS.entrySet().iterator();
        boolean localActive = false;
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            int next = entry.getValue() - 1;
            boolean isLocal = entry.getKey().equals(localId);
            if (next <= 0 || (isLocal && !local.isAlive())) {
                iterator.remove();
                if (isLocal) {
                    restore(client);
                }
            } else {
                entry.setValue(next);
                if (isLocal) {
                    localActive = true;
                }
            }
        }

        // The camera is set again each tick, so switching views during the finisher is overridden.
        if (localActive) {
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
    }

    private static void restore(Minecraft client) {
        if (previousCameraType != null) {
            client.options.setCameraType(previousCameraType);
        }
        // Resetting to null lets the next trigger capture the current mode again.
        previousCameraType = null;
    }

    public static void clear() {
        ACTIVE_TICKS.clear();
        restore(Minecraft.getInstance());
    }
}
