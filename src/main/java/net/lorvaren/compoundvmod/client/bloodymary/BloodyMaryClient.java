/*
 * Wires up the client side of Bloody Mary dialogue once. It registers the HUD element and a
 * receiver that passes each dialogue payload's fields to the controller through the client's
 * executor. It also adds a disconnect hook that stops playback and drops the queue, and an
 * end-of-tick hook that advances the current dialogue.
 */
package net.lorvaren.compoundvmod.client.bloodymary;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.network.MaryDialoguePayload;

public final class BloodyMaryClient {
	private static boolean registered;

	private BloodyMaryClient() {
	}

	public static void register() {
		// The guard makes repeat calls do nothing, so receivers and event listeners are never
		// registered twice.
		if (registered) return;
		registered = true;

		BloodyMaryDialogueHud.register();
		ClientPlayNetworking.registerGlobalReceiver(MaryDialoguePayload.TYPE, (payload, context) -> context.client().execute(() -> BloodyMaryDialogueController.play(
			context.client(),
			payload.dialogueId(),
			payload.bondLevel(),
			payload.sessionToken(),
			payload.interrupting()
		)));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> BloodyMaryDialogueController.clear(client));
		ClientTickEvents.END_CLIENT_TICK.register(BloodyMaryDialogueController::clientTick);
	}
}
