/*
 * Beneficial mob effect with a fixed tint and no periodic behaviour of its own.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class KineticEffect extends MobEffect {
    public KineticEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xD88935); // ash orange
    }
}
