/*
 * Registers a receiver for config snapshot payloads and a disconnect hook that clears
 * ConfigClientState. The receiver queues a client task that applies the snapshot and then tells an
 * open ControlCenterScreen to refresh.
 */
package net.lorvaren.compoundvmod.client.config;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.screen.ControlCenterScreen;
import net.lorvaren.compoundvmod.network.ConfigSnapshotPayload;

/** Receives server configuration snapshots and clears the stored client state on disconnect. */
public final class ConfigClientNetworking {
    private static boolean registered;

    private ConfigClientNetworking() {
    }

    public static void register() {
        // The flag keeps repeated calls from registering a second receiver and disconnect hook.
        if (registered) return;
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(ConfigSnapshotPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    ConfigClientState.accept(payload.protocolVersion(), payload.json());
                    // The result of accept is ignored, so the screen also refreshes after a
                    // rejection, by which point the state has been cleared.
                    if (context.client().gui.screen() instanceof ControlCenterScreen screen) {
                        screen.onServerConfigUpdated();
                    }
                }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ConfigClientState.clear());
    }
}
