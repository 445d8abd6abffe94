/*
 * Defines a beneficial status effect with a display color and no overridden tick hooks.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class VerdantEffect extends MobEffect {
    public VerdantEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x57a64a);
    }
}
