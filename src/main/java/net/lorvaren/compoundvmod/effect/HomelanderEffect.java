/*
 * Beneficial mob effect with a fixed tint and no periodic behaviour of its own.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class HomelanderEffect extends MobEffect {
    public HomelanderEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xD8E8FF);
    }
}
