/*
 * Beneficial mob effect with a fixed tint and only default tick behaviour.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ImmortalEffect extends MobEffect {
    public ImmortalEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFF2A8);
    }
}
