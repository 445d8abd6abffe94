/*
 * Beneficial mob effect with a fixed tint and only default tick behaviour.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class MidasEffect extends MobEffect {
    public MidasEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xE6B83F); // warm gold
    }
}
