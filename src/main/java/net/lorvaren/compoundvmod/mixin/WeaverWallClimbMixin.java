/*
 * Makes LivingEntity.onClimbable report true whenever WeaverPowerHandler.canWallClimb allows the
 * entity, ahead of the vanilla block check.
 */
package net.lorvaren.compoundvmod.mixin;

import net.lorvaren.compoundvmod.power.WeaverPowerHandler;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class WeaverWallClimbMixin {

    // Entities allowed to wall-climb by the Weaver power count as being on a climbable block.
    @Inject(method = "onClimbable", at = @At("HEAD"), cancellable = true)
    private void compoundvmod$weaverWallClimb(CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the mixin class is not a LivingEntity at
        // compile time.
        LivingEntity self = (LivingEntity) (Object) this;
        // When this is false, no value is set and vanilla's own check decides.
        if (WeaverPowerHandler.canWallClimb(self)) {
            cir.setReturnValue(true);
        }
    }
}
