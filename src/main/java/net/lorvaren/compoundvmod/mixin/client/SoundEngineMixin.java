/*
 * Muffles world sounds by rewriting the result of calculateVolume while heartsight is active or
 * the second-pulse world audio factor is below 1. The volume is multiplied by the smaller of a
 * per-category heartsight factor and the second-pulse factor.
 */
package net.lorvaren.compoundvmod.mixin.client;

import net.lorvaren.compoundvmod.client.bloodpath.BloodPathClientState;
import net.lorvaren.compoundvmod.client.bloodpath.SecondPulseClientState;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin {
    @Inject(
            method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F",
            at = @At("RETURN"),
            cancellable = true
    )
    private void compoundvmod$focusBloodPathAudio(SoundInstance sound, CallbackInfoReturnable<Float> cir) {
        boolean heartsight = BloodPathClientState.heartsightActive();
        float secondPulseFactor = SecondPulseClientState.worldAudioFactor();
        // A second-pulse factor of 0.999 or more counts as no reduction, so with heartsight off
        // the volume stays as computed.
        if (!heartsight && secondPulseFactor >= 0.999F) {
            return;
        }

        SoundSource source = sound.getSource();
        // Voice, UI and master sounds are never attenuated.
        if (source == SoundSource.VOICE || source == SoundSource.UI || source == SoundSource.MASTER) {
            return;
        }

        float heartsightFactor = !heartsight ? 1.0F : switch (source) {
            case PLAYERS -> 0.52F;
            case BLOCKS, NEUTRAL, HOSTILE -> 0.34F;
            case RECORDS, WEATHER, AMBIENT, MUSIC -> 0.20F;
            default -> 0.44F;
        };
        // The stronger reduction wins; for example, heartsight on a hostile sound (0.34) with a
        // second-pulse factor of 0.6 gives 0.34.
        float factor = Math.min(heartsightFactor, secondPulseFactor);
        cir.setReturnValue(cir.getReturnValueF() * factor);
    }
}
