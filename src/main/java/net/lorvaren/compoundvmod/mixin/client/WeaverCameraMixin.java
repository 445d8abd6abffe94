/*
 * While the weaver ceiling crawl is active, this turns the local player's first-person camera
 * upside down after it aligns with its entity, unless the uranium field suppresses power
 * rendering. With require = 0 the game runs without the effect if the target is not found.
 */
package net.lorvaren.compoundvmod.mixin.client;

import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.client.WeaverClientState;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class WeaverCameraMixin {
    @Shadow
    private Entity entity;

    @Shadow
    @Final
    private Quaternionf rotation;

    @Shadow
    @Final
    private Vector3f up;

    @Shadow
    @Final
    private Vector3f left;

    @Shadow
    private int matrixPropertiesDirty;

    @Inject(
            method = "alignWithEntity",
            at = @At("TAIL"),
            require = 0
    )
    private void compoundvmod$rollCeilingView(float partialTick, CallbackInfo ci) {
        if (UraniumFieldClientState.suppressesPowerRendering() || !WeaverClientState.ceilingCrawling()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || this.entity != client.player || !client.options.getCameraType().isFirstPerson()) {
            return;
        }

        // A half turn about the view axis rolls the camera over; the up and left vectors are
        // negated so they agree with the rolled rotation.
        rotation.rotateZ((float) Math.PI);
        up.negate();
        left.negate();
        // Sets both low dirty bits so the camera rebuilds its derived matrix data from the rolled
        // rotation.
        matrixPropertiesDirty |= 0b11;
    }
}
