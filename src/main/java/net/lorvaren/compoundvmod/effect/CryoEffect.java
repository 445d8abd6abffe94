/*
 * Beneficial mob effect with a fixed tint and only default tick behaviour.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class CryoEffect extends MobEffect {
    public CryoEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x9FE8FF);
    }
}
