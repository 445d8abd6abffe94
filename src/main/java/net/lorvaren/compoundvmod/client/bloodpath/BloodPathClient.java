/*
 * Registers the blood-path client controls and connects server messages, disconnects and client
 * ticks to the client-side state classes. register must run before anything else here. It binds
 * four keys and registers the HUD and overlay renderers. It also installs receivers that copy each
 * sync or trigger payload into BloodPathClientState, BloodPathPoseClientState,
 * SecondPulseClientState or CurseEchoOverlayRenderer on the client thread. Each end-of-tick pass
 * first advances the local state, then turns key input into BloodPathActionPayload sends gated on
 * that state. controlHintForVein and matchesVeinsKey read the key fields that register sets, and
 * return empty or false before it has run.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.lorvaren.compoundvmod.client.screen.BloodVeinsScreen;
import net.lorvaren.compoundvmod.network.BloodCurseVfxPayload;
import net.lorvaren.compoundvmod.network.BloodPathActionPayload;
import net.lorvaren.compoundvmod.network.BloodPathPoseSyncPayload;
import net.lorvaren.compoundvmod.network.BloodPathSyncPayload;
import net.lorvaren.compoundvmod.network.SecondPulsePayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class BloodPathClient {
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("compoundvmod", "blood_path"));
    private static KeyMapping veinsKey;
    private static KeyMapping swarmKey;
    private static KeyMapping heartsightKey;
    private static KeyMapping huntKey;
    /**
     * True while the swarm key was held and allowed on the previous tick; when it falls back to
     * false, the release action is sent.
     */
    private static boolean swarmIntentHeld;
    /**
     * Ticks since the last repeated swarm send during a hold.
     */
    private static int swarmHeartbeat;
    /**
     * Vein bit indices tested through BloodPathClientState.veinOpened; controlHintForVein switches
     * on the same numbers written as literals.
     */
    private static final int SANGUINE_SWARM_VEIN_INDEX = 3;
    private static final int HEARTSIGHT_VEIN_INDEX = 9;
    private static final int THE_CHASE_VEIN_INDEX = 5;
    private static final int RED_THREAD_VEIN_INDEX = 6;

    private static boolean registered;

    private BloodPathClient() {
    }

    public static void register() {
        // Prevents a second call from registering the key mappings, renderers and event handlers
        // again.
        if (registered) {
            return;
        }
        registered = true;

        veinsKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.compoundvmod.blood_path_veins", InputConstants.Type.KEYSYM,
                InputConstants.KEY_V, CATEGORY));
        swarmKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.compoundvmod.sanguine_swarm", InputConstants.Type.KEYSYM,
                InputConstants.KEY_R, CATEGORY));
        heartsightKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.compoundvmod.heartsight", InputConstants.Type.KEYSYM,
                InputConstants.KEY_H, CATEGORY));
        huntKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.compoundvmod.blood_hunt", InputConstants.Type.KEYSYM,
                InputConstants.KEY_X, CATEGORY));

        BloodPathHudRenderer.register();
        MaryLocationMissionHudRenderer.register();
        HeartsightHudRenderer.register();
        SecondPulseHudRenderer.register();
        CurseEchoOverlayRenderer.register();
        SanguineSwarmRenderer.register();
        SwarmHudSuppressor.register();

        // Network callbacks run off the client thread, so each handler defers its work through
        // execute before it touches static state.
        ClientPlayNetworking.registerGlobalReceiver(BloodPathSyncPayload.TYPE,
                (payload, context) -> context.client().execute(() -> BloodPathClientState.update(payload)));
        ClientPlayNetworking.registerGlobalReceiver(BloodPathPoseSyncPayload.TYPE,
                (payload, context) -> context.client().execute(
                        () -> BloodPathPoseClientState.update(payload)));
        ClientPlayNetworking.registerGlobalReceiver(SecondPulsePayload.TYPE,
                (payload, context) -> context.client().execute(SecondPulseClientState::trigger));
        ClientPlayNetworking.registerGlobalReceiver(BloodCurseVfxPayload.TYPE,
                (payload, context) -> context.client().execute(() -> CurseEchoOverlayRenderer.trigger(
                        payload.kind(), payload.durationTicks())));

        // Leaving a server wipes all mirrored state and both swarm fields so nothing carries into
        // the next connection; no release action is sent from here.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            SanguineSwarmSoundController.disconnect();
            BloodPathClientState.clear();
            BloodPathPoseClientState.clearAll();
            SecondPulseClientState.clear();
            CurseEchoOverlayRenderer.clear();
            swarmIntentHeld = false;
            swarmHeartbeat = 0;
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Local state advances before input is read, so the gating below sees this tick's
            // values.
            BloodPathClientState.clientTick();
            BloodPathPoseClientState.tick();
            // Presses are drained on every tick even when the screen cannot open, so queued clicks
            // never fire later.
            while (veinsKey.consumeClick()) {
                if (BloodPathClientState.veinsCurseActive()
                        && BloodPathClientState.maryIntroduced()
                        && client.player != null
                        && client.gui.screen() == null) {
                    client.gui.setScreen(new BloodVeinsScreen());
                }
            }
            // No vein actions while the shared form is active, a screen is open, or no connection can send.
            boolean canAct = BloodPathClientState.veinsCurseActive()
                    && BloodPathClientState.maryIntroduced()
                    && !BloodPathClientState.sharedFormActive()
                    && client.player != null
                    && client.player.isAlive()
                    && client.gui.screen() == null
                    && ClientPlayNetworking.canSend(BloodPathActionPayload.TYPE);
            while (heartsightKey.consumeClick()) {
                if (canAct && BloodPathClientState.veinOpened(HEARTSIGHT_VEIN_INDEX)) {
                    ClientPlayNetworking.send(new BloodPathActionPayload(8));
                }
            }
            while (huntKey.consumeClick()) {
                if (!canAct) {
                    continue;
                }
                // Sprint plus the hunt key sends action 1 only when vein 5 is open; otherwise an
                // open vein 6 sends action 0, and with neither open action 1 is still sent.
                boolean sprinting = client.options.keySprint.isDown();
                if (sprinting && BloodPathClientState.veinOpened(THE_CHASE_VEIN_INDEX)) {
                    ClientPlayNetworking.send(new BloodPathActionPayload(1));
                } else if (BloodPathClientState.veinOpened(RED_THREAD_VEIN_INDEX)) {
                    ClientPlayNetworking.send(new BloodPathActionPayload(0));
                } else {
                    ClientPlayNetworking.send(new BloodPathActionPayload(1));
                }
            }
            boolean swarmAllowed = canAct && BloodPathClientState.veinOpened(SANGUINE_SWARM_VEIN_INDEX);
            boolean wantsSwarm = swarmAllowed && swarmKey.isDown();
            // While the swarm key is held, the draw intent is resent every few ticks.
            if (wantsSwarm) {
                // The first tick of a hold sends at once; after that the counter climbs 1..5 and
                // sends again on every fifth tick before resetting to 0.
                if (!swarmIntentHeld || ++swarmHeartbeat >= 5) {
                    ClientPlayNetworking.send(new BloodPathActionPayload(2));
                    swarmHeartbeat = 0;
                }
                swarmIntentHeld = true;
            } else if (swarmIntentHeld) {
                if (ClientPlayNetworking.canSend(BloodPathActionPayload.TYPE)) {
                    ClientPlayNetworking.send(new BloodPathActionPayload(3));
                }
                swarmIntentHeld = false;
                swarmHeartbeat = 0;
            }
            SanguineSwarmSoundController.tick(client, wantsSwarm);
        });
    }

    public static Component controlHintForVein(int veinIndex) {
        Minecraft client = Minecraft.getInstance();
        // Without options, or before register has bound the keys, no hint can be built.
        if (client.options == null || veinsKey == null || swarmKey == null
                || heartsightKey == null || huntKey == null) {
            return Component.empty();
        }
        // Key names are read at call time, so the hints follow any rebinding.
        return switch (veinIndex) {
            case 3 -> Component.translatable("compoundvmod.blood_path.veins.control.hold.dynamic",
                    swarmKey.getTranslatedKeyMessage());
            case 9 -> Component.translatable("compoundvmod.blood_path.veins.control.toggle.dynamic",
                    heartsightKey.getTranslatedKeyMessage());
            case 5 -> Component.translatable("compoundvmod.blood_path.veins.control.chase.dynamic",
                    heartsightKey.getTranslatedKeyMessage(), client.options.keySprint.getTranslatedKeyMessage(),
                    huntKey.getTranslatedKeyMessage());
            case 6 -> Component.translatable("compoundvmod.blood_path.veins.control.aim.dynamic",
                    huntKey.getTranslatedKeyMessage());
            case 0 -> Component.translatable("compoundvmod.blood_path.veins.control.bite.dynamic",
                    client.options.keyShift.getTranslatedKeyMessage(),
                    client.options.keyUse.getTranslatedKeyMessage());
            default -> Component.empty();
        };
    }

    public static boolean matchesVeinsKey(KeyEvent keyEvent) {
        // Returns false for a null event, or before register has bound the key.
        return keyEvent != null && veinsKey != null && veinsKey.matches(keyEvent);
    }
}
