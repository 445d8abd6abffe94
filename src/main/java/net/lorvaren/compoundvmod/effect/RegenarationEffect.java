/*
 * Beneficial mob effect with a fixed tint and only inherited tick behaviour.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class RegenarationEffect extends MobEffect {
    public RegenarationEffect() {
        super(MobEffectCategory.BENEFICIAL, 9117229);
    }
}
