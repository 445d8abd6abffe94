/*
 * Once the keyboard has been read each tick, this zeroes the movement vector and clears all seven
 * key flags while the blood-path shared form is active. The player then gets no movement, jump,
 * sneak or sprint from the keyboard.
 */
package net.lorvaren.compoundvmod.mixin.client;

import net.lorvaren.compoundvmod.client.bloodpath.BloodPathClientState;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class SharedFormInputMixin extends ClientInput {
    /**
     * TAIL placement lets this overwrite what the vanilla tick just computed; outside the shared
     * form the input is left as it is.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void compoundvmod$suppressSharedFormMovement(CallbackInfo ci) {
        if (!BloodPathClientState.sharedFormActive()) {
            return;
        }

        moveVector = new Vec2(0.0F, 0.0F);
        keyPresses = new Input(false, false, false, false, false, false, false);
    }
}
