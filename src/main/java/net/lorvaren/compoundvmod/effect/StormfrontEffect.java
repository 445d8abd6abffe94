/*
 * Defines a beneficial status effect with a display color and no tick overrides.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class StormfrontEffect extends MobEffect {
    public StormfrontEffect() { super(MobEffectCategory.BENEFICIAL, 0x9d42e6); }
}
