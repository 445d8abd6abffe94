/*
 * Beneficial mob effect with a fixed tint whose periodic tick hook does no work and only keeps the
 * effect active.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class AbsorbationEffect extends MobEffect {
    public AbsorbationEffect() {
        super(MobEffectCategory.BENEFICIAL, 7019146);
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Any remaining duration that is a multiple of 40 qualifies, such as 120, 80 and 40.
        return duration % 40 == 0;
    }
}
