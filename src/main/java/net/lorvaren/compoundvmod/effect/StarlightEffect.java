/*
 * Defines a beneficial status effect with a display color and no tick overrides.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class StarlightEffect extends MobEffect {
    public StarlightEffect() { super(MobEffectCategory.BENEFICIAL, 0xfff1a8); }
}
