/*
 * Beneficial mob effect with a fixed tint and only inherited tick behaviour.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class HeatVisionEffect extends MobEffect {
    public HeatVisionEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFF2C24);
    }
}
