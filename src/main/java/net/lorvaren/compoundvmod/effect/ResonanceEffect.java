/*
 * Beneficial mob effect with a fixed tint and no periodic behaviour of its own.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class ResonanceEffect extends MobEffect {
    public ResonanceEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x48B8C7); // resonance teal
    }
}
