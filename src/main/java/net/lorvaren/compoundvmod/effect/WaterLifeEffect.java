/*
 * Defines a beneficial status effect with a display color and no tick overrides.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class WaterLifeEffect extends MobEffect {
    public WaterLifeEffect() { super(MobEffectCategory.BENEFICIAL, 0x1fa8ff); }
}
