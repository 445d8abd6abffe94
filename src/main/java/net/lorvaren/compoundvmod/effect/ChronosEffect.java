/*
 * Beneficial mob effect with a fixed tint and no periodic behaviour of its own.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ChronosEffect extends MobEffect {
    public ChronosEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xE8C767);
    }
}
