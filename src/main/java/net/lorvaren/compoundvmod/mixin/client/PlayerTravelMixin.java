package net.lorvaren.compoundvmod.mixin.client;

import net.lorvaren.compoundvmod.client.homelander.HomelanderFlightController;
import net.lorvaren.compoundvmod.client.neon.NeonLocalMotion;
import net.lorvaren.compoundvmod.client.traversal.LocalTraversal;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the local player's travel step to the mod's own movement modes; the one that takes the
 * frame moves the player instead of vanilla.
 */
@Mixin(Player.class)
public abstract class PlayerTravelMixin {
    // LocalTraversal is asked first and every frame, so a mode losing the body gets its release,
    // and its cinematic takes the body over from Homelander's flight too.
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void compoundvmod$localTravel(Vec3 movementInput, CallbackInfo ci) {
        // The mixin targets Player, so remote and server players pass through here too; only the
        // local player is redirected.
        if (!((Object) this instanceof LocalPlayer player)) {
            return;
        }
        if (LocalTraversal.travel(player)) {
            ci.cancel();
        } else if (HomelanderFlightController.owns(player)) {
            HomelanderFlightController.travel(player);
            ci.cancel();
        } else if (NeonLocalMotion.drives(player)) {
            NeonLocalMotion.travel(player);
            ci.cancel();
        }
    }
}
