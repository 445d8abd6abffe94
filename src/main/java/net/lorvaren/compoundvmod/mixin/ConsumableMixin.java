/*
 * Hooks the consumable component's use check and its consume step for food eaten under the
 * volatile effect. canConsume is forced to true for food while the entity has the volatile effect:
 * always on the client, and on the server when the power handler's mass check passes. In every
 * other case the vanilla check runs. onConsume hands each server player's eaten item to the
 * volatile power handler and then to the story handler, before vanilla consumption proceeds.
 */
package net.lorvaren.compoundvmod.mixin;

import net.lorvaren.compoundvmod.blood.MaryProgressionStoryHandler;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.power.VolatilePowerHandler;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Consumable.class)
public abstract class ConsumableMixin {
    // Sulfur: a volatile player may eat food whenever the mass check allows it; the client always permits it.
    @Inject(method = "canConsume", at = @At("HEAD"), cancellable = true)
    private void compoundvmod$allowSulfurRefuel(LivingEntity livingEntity, ItemStack itemStack, CallbackInfoReturnable<Boolean> cir) {
        FoodProperties food = itemStack.get(DataComponents.FOOD);
        if (food != null && livingEntity.hasEffect(ModEffects.VOLATILE)) {
            // Parsed as client, or (server player and mass check), so a non-player living entity
            // on the server with the effect falls through to the vanilla rule.
            if (livingEntity.level().isClientSide() || livingEntity instanceof ServerPlayer serverPlayer && VolatilePowerHandler.mayConsumeForMass(serverPlayer, food)) {
                cir.setReturnValue(true);
            }
            // Returning without setting a value leaves the vanilla body to decide, which is what
            // happens when the mass check fails.
            return;
        }
    }

    // Server side: hands the eaten food to the volatile power and the story progression.
    @Inject(method = "onConsume", at = @At("HEAD"))
    private void compoundvmod$convertFoodToSulfur(Level level, LivingEntity livingEntity, ItemStack itemStack, CallbackInfoReturnable<ItemStack> cir) {
        if (level.isClientSide() || !(livingEntity instanceof ServerPlayer player)) {
            return;
        }
        // FOOD may be absent on non-food consumables; get then yields null, and that null is
        // passed on unchanged.
        VolatilePowerHandler.onFoodConsumed(player, itemStack.get(DataComponents.FOOD));
        // Both handlers run at HEAD, before the vanilla body, so itemStack still holds the item
        // being eaten.
        MaryProgressionStoryHandler.onNormalFoodConsumed(player, itemStack);
    }
}
