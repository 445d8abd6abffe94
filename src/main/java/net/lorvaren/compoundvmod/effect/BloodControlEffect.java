/*
 * Beneficial mob effect with a fixed tint that overrides none of the base tick hooks.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BloodControlEffect extends MobEffect {
    public BloodControlEffect() {
        super(MobEffectCategory.BENEFICIAL, 8060949);
    }
}
