/*
 * Registers the payload types for the blood-path feature with Fabric's payload registry. It then
 * attaches server handlers to the two client-to-server payloads. The remaining five payloads are
 * only registered for the client-bound direction; sending them happens elsewhere. registerCommon
 * is idempotent through a static flag, so calling it from more than one entrypoint registers each
 * type once. The types are registered before the receivers are attached.
 */
package net.lorvaren.compoundvmod.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.blood.BloodPathHandler;

public final class BloodPathNetworking {
    /**
     * Starts false and is set on the first call to registerCommon; static, so it holds for as long
     * as the class stays loaded.
     */
    private static boolean registered;

    private BloodPathNetworking() {
    }

    public static void registerCommon() {
        if (registered) {
            return;
        }
        // Set before any registration runs, so if a registration call throws, later calls still
        // return early instead of retrying.
        registered = true;

        PayloadTypeRegistry.serverboundPlay().register(BloodPathActionPayload.TYPE, BloodPathActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MaryDialogueCompletePayload.TYPE, MaryDialogueCompletePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BloodPathSyncPayload.TYPE, BloodPathSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BloodPathPoseSyncPayload.TYPE, BloodPathPoseSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SecondPulsePayload.TYPE, SecondPulsePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BloodCurseVfxPayload.TYPE, BloodCurseVfxPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MaryDialoguePayload.TYPE, MaryDialoguePayload.CODEC);

        // context.player() is the server player who sent the packet; the action int is forwarded
        // unchanged, with no range check in this method.
        ServerPlayNetworking.registerGlobalReceiver(BloodPathActionPayload.TYPE, (payload, context) ->
                BloodPathHandler.handleAction(context.player(), payload.action()));
        // The dialogue id and session token are passed through as received; any matching against
        // the server's own session state is left to acknowledgeDialogue.
        ServerPlayNetworking.registerGlobalReceiver(MaryDialogueCompletePayload.TYPE, (payload, context) ->
                BloodPathHandler.acknowledgeDialogue(context.player(), payload.dialogueId(), payload.sessionToken()));
    }
}
