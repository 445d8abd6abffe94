/*
 * Registers cult networking: the serverbound action payload, the clientbound state payload, and a
 * global receiver that passes every CultActionPayload with its sending player to
 * CultOfWhispers.handleAction. It then registers CultOfWhispers' events.
 */
package net.lorvaren.compoundvmod.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.entity.witness.CultOfWhispers;

public final class CultNetworking {
    private static boolean registered;

    private CultNetworking() {
    }

    public static void registerCommon() {
        // Repeated calls return early, so the types, the receiver and the events are registered
        // only once.
        if (registered) {
            return;
        }
        registered = true;

        PayloadTypeRegistry.serverboundPlay().register(CultActionPayload.TYPE, CultActionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CultStatePayload.TYPE, CultStatePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CultActionPayload.TYPE,
                (payload, context) -> CultOfWhispers.handleAction(context.player(), payload));
        CultOfWhispers.registerEvents();
    }
}
