/*
 * Wires the client-side beam visuals into Fabric. register installs the beam state and effect
 * handlers, a heat-vision clash packet receiver that hops onto the client thread, a disconnect
 * hook that clears all beam state, and a level-render submit callback. Each frame the callback
 * refreshes BeamLight's camera and offsets the pose by the negative camera position, so world
 * coordinates can be passed straight through. It then draws the received beams, the locally
 * predicted radiation charge, clashes, residue and bursts into one deferred buffer that is
 * submitted at the end. Nothing is drawn without a level and player, or while
 * UraniumFieldClientState suppresses power rendering.
 */
package net.lorvaren.compoundvmod.client.beam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.client.PowerVfxLightPass;
import net.lorvaren.compoundvmod.client.RadioactiveClientState;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.combat.beam.BeamKind;
import net.lorvaren.compoundvmod.combat.beam.BeamPhase;
import net.lorvaren.compoundvmod.network.HeatVisionClashPayload;
import net.lorvaren.compoundvmod.network.RadiationBurstPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Submits the client's beam visuals into the level render collector. */
public final class BeamRenderer {
    private static final Identifier WHITE = Identifier.withDefaultNamespace(
            "textures/block/white_concrete.png");

    private BeamRenderer() {}

    public static void register() {
        BeamClientState.register();
        BeamEffects.register();
        // The handler runs the visual update through client().execute, so the clash map is only
        // touched on the client thread, where render also reads it.
        ClientPlayNetworking.registerGlobalReceiver(HeatVisionClashPayload.TYPE,
                (payload, context) -> context.client().execute(() -> HeatVisionClashVisual.accept(payload)));
        // Clearing on disconnect keeps beams, bursts and clashes from a previous connection from
        // being drawn in the next one.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            Minecraft client = Minecraft.getInstance();
            if (client.level == null || client.player == null
                    || UraniumFieldClientState.suppressesPowerRendering()) {
                return;
            }
            // A new buffer is made each frame and filled before it is submitted at the end.
            DeferredRenderBuffer buffers = new DeferredRenderBuffer("beams");
            PoseStack poses = context.poseStack();
            // Has to come before any BeamLight drawing, since those methods read the camera fields
            // it sets.
            BeamLight.view(client.gameRenderer.mainCamera());
            Vec3 camera = BeamLight.view;
            float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            poses.pushPose();
            // The callers pass vertices in world coordinates, and this translation makes them
            // camera-relative; it is undone by popPose before submission.
            poses.translate(-camera.x, -camera.y, -camera.z);
            PoseStack.Pose pose = poses.last();
            // Each draw picks its buffer by the value PowerVfxLightPass.light returns for the
            // shape's anchor position.
            Function<Vec3, VertexConsumer> light =
                    at -> buffers.getBuffer(PowerVfxLightPass.light(at), WHITE, 235);

            for (BeamClientState.Beam beam : BeamClientState.beams()) {
                Entity entity = client.level.getEntity(beam.ownerId);
                // Skips beams whose owner isn't a loaded Player, and skips beams of dead owners
                // unless the beam has already ended.
                if (!(entity instanceof Player owner) || (!owner.isAlive() && !beam.ended)) {
                    continue;
                }
                if (beam.kind == BeamKind.HEAT_VISION) {
                    HeatVisionVisual.render(light, pose, beam, owner, partial);
                } else if (beam.kind == BeamKind.RADIATION) {
                    // The local player's own charge is drawn from the prediction below while it runs;
                    // every other charging beam is drawn from the received state.
                    if (beam.phase == BeamPhase.CHARGING && !beam.ended) {
                        if (owner == client.player && RadioactiveClientState.predictedCharging()) {
                            continue;
                        }
                        RadiationVisual.charging(light, pose, owner, partial,
                                beam.charge(partial), beam.output(partial), beam.variant & 1, beam.seed,
                                beam.phaseAge(partial));
                    } else {
                        RadiationVisual.discharge(light, pose, beam, owner, partial);
                    }
                }
            }

            // Locally predicted charge of the player's own radiation beam.
            if (RadioactiveClientState.predictedCharging()) {
                // Uses the player's entity id times 31 as the seed and takes the charge values
                // from RadioactiveClientState rather than from any received beam.
                RadiationVisual.charging(light, pose, client.player, partial,
                        RadioactiveClientState.dischargeCharge(), RadioactiveClientState.instability(),
                        RadioactiveClientState.variant(), client.player.getId() * 31,
                        RadioactiveClientState.chargeAge(partial));
            }

            HeatVisionClashVisual.render(light, pose, partial);
            RadiationVisual.residue(light, pose, partial);

            for (BeamEffects.Burst burst : BeamEffects.bursts()) {
                RadiationBurstPayload payload = burst.payload();
                // Age in ticks since the burst was recorded, plus the partial tick for smooth
                // motion.
                float age = BeamClientState.clock() - burst.born() + partial;
                RadiationVisual.burst(light, pose, payload.origin(), payload.radius(), age,
                        BeamEffects.burstLife(payload.kind()), payload.variant(),
                        payload.kind() != 2);
            }
            poses.popPose();
            // Submits only after popPose, so the pose stack is left as the event provided it.
            buffers.submit(context.submitNodeCollector());
        });
    }

    public static void clear() {
        // Resets every beam-related client holder; the disconnect hook calls this too.
        BeamClientState.clear();
        BeamEffects.clear();
        BeamAnchors.clear();
        HeatVisionClashVisual.clear();
        RadiationVisual.clear();
    }
}
