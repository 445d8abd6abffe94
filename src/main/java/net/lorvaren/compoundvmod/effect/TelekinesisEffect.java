/*
 * Defines a beneficial status effect with a display color and no overridden tick hooks.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class TelekinesisEffect extends MobEffect {
    public TelekinesisEffect() { super(MobEffectCategory.BENEFICIAL, 0x7a4cff); }
}
