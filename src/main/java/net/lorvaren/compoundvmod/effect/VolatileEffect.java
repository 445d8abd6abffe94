/*
 * Defines a beneficial status effect with a display color and no overridden tick hooks.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class VolatileEffect extends MobEffect {
    public VolatileEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xd8c93a);
    }
}
