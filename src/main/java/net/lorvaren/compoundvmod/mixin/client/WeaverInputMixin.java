package net.lorvaren.compoundvmod.mixin.client;

import net.lorvaren.compoundvmod.client.WeaverClientMovement;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While Weaver crawls along a ceiling the player is upside down, so the sideways input is mirrored to keep strafing
 * camera-relative. Forward/back movement is left untouched.
 */
@Mixin (KeyboardInput.class)
public abstract class WeaverInputMixin extends ClientInput {

    // Injecting at TAIL runs after the vanilla tick has filled moveVector from the keys, so the
    // mirrored value is the one the player uses this tick.
    @Inject (method = "tick", at = @At ("TAIL"))
    private void compoundvmod$mirrorCeilingStrafe (CallbackInfo ci) {
        // Only x is negated; y stays the forward/back axis, so pressing left while upside down
        // still moves toward the camera's left.
        if (WeaverClientMovement.crawlingNow ()) moveVector = new Vec2 (-moveVector.x, moveVector.y);
    }
}
