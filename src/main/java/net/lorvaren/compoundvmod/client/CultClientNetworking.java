/*
 * Opens or refreshes the whisper communion screen from cult state packets, installing one receiver
 * guarded by a flag.
 */
package net.lorvaren.compoundvmod.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.screen.WhisperCommunionScreen;
import net.lorvaren.compoundvmod.network.CultStatePayload;
import net.minecraft.client.gui.screens.Screen;

public final class CultClientNetworking {
    private static boolean registered;

    private CultClientNetworking() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(CultStatePayload.TYPE, (payload, context) -> {
            Screen current = context.client().gui.screen();
            // A communion screen showing the same witness is updated in place.
            if (current instanceof WhisperCommunionScreen screen
                    && screen.witnessEntityId() == payload.witnessEntityId()) {
                screen.update(payload);
            } else if (context.client().gui.screen() == null && payload.feedback().isBlank()) {
                context.client().gui.setScreen(new WhisperCommunionScreen(payload));
            }
        });
    }
}
