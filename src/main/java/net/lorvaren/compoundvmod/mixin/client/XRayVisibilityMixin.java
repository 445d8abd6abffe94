/*
 * Runs at the head of LevelExtractor.isEntityVisible. For entities where XRayVision.forcesVisible
 * is true, it answers with the render dispatcher's shouldRender, using the same entity, frustum
 * and camera coordinates; every other entity falls through to the unchanged method.
 */
package net.lorvaren.compoundvmod.mixin.client;

import net.lorvaren.compoundvmod.client.homelander.xray.XRayVision;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entities that X-Ray vision forces visible skip the extractor's own visibility check and only need to pass the
 * render dispatcher's frustum test.
 */
@Mixin (LevelExtractor.class)
public abstract class XRayVisibilityMixin {

    @Inject (method = "isEntityVisible", at = @At ("HEAD"), cancellable = true)
    private void compoundvmod$xrayTargetsSeeThrough (Entity entity, Frustum frustum, double camX, double camY, double camZ,
                                                     CallbackInfoReturnable <Boolean> cir) {
        // Returning without a value leaves the callback uncancelled, so the original check still
        // runs.
        if (!XRayVision.forcesVisible (entity)) return;
        // Setting the return value on this cancellable callback cancels the original method, so
        // its own checks never run for this entity.
        cir.setReturnValue (Minecraft.getInstance ().getEntityRenderDispatcher ().shouldRender (entity, frustum, camX, camY, camZ));
    }
}
