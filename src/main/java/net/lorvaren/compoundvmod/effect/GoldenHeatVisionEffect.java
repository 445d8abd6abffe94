/*
 * Beneficial mob effect with a fixed tint and no override of the base tick hooks.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class GoldenHeatVisionEffect extends MobEffect {
    public GoldenHeatVisionEffect() {
        super(MobEffectCategory.BENEFICIAL, 15901467);
    }
}
