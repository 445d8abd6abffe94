/*
 * Decides whether an effect instance should be hidden. It hides the effect only while the uranium
 * field state suppresses power rendering, and only when the effect is non-null and ModEffects
 * counts it as V-related.
 */
package net.lorvaren.compoundvmod.client;

import net.lorvaren.compoundvmod.effect.ModEffects;
import net.minecraft.world.effect.MobEffectInstance;

public final class PowerEffectRenderFilter {
    private PowerEffectRenderFilter() {
    }

    public static boolean shouldHide(MobEffectInstance effect) {
        return UraniumFieldClientState.suppressesPowerRendering()
                && isCompoundVPower(effect);
    }

    private static boolean isCompoundVPower(MobEffectInstance effect) {
        return effect != null && ModEffects.isVRelatedEffect(effect.getEffect());
    }
}
