/*
 * Adds a small yaw and pitch wobble during Starlight flight to the local player's first-person
 * camera, after the camera is aligned with its entity each frame. The wobble is skipped when the
 * uranium field suppresses power rendering, when screen shake is disabled, or when the shake
 * amount scaled by the motion setting is 0.02 or less.
 */
package net.lorvaren.compoundvmod.mixin.client;

import net.lorvaren.compoundvmod.client.StarlightFlightClientState;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class StarlightCameraMixin {
    @Shadow
    private Entity entity;

    @Shadow
    private float xRot;

    @Shadow
    private float yRot;

    @Shadow
    private void setRotation(float yRot, float xRot) {
    }

    @Inject(
            method = "alignWithEntity",
            at = @At("TAIL")
    )
    private void compoundvmod$starlightFlightCameraShake(float tickDelta, CallbackInfo ci) {
        if (UraniumFieldClientState.suppressesPowerRendering()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || this.entity != client.player || !client.options.getCameraType().isFirstPerson()) {
            return;
        }

        ClientPresentationConfig presentation = ClientPresentationConfig.get();
        if (!presentation.screenShakeEnabled()) {
            return;
        }

        // The motion scale shrinks or grows the shake; for example, a raw amount of 1.0 at scale
        // 0.5 gives 0.5.
        float shake = StarlightFlightClientState.localShakeAmount() * presentation.motionScale();
        if (shake <= 0.02F) {
            return;
        }

        // Adding the partial tick makes the wobble move smoothly between game ticks.
        float time = client.player.tickCount + tickDelta;
        // The two frequencies, 0.73 and 0.91, keep yaw and pitch out of step. Peaks are 0.10 and
        // 0.07 times the shake, in the camera's degree units.
        float yawOffset = (float) Math.sin(time * 0.73F) * shake * 0.10F;
        float pitchOffset = (float) Math.cos(time * 0.91F) * shake * 0.07F;
        // Going through setRotation rather than writing the fields lets the camera rebuild its
        // orientation from the new angles.
        this.setRotation(this.yRot + yawOffset, this.xRot + pitchOffset);
    }
}
