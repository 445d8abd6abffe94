/*
 * Defines a beneficial status effect with a display color and no tick overrides.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class TelepathEffect extends MobEffect {
    public TelepathEffect() { super(MobEffectCategory.BENEFICIAL, 0xb65cff); }
}
