/*
 * Beneficial mob effect with a fixed tint whose tick hook fires once per 40 remaining ticks, does
 * no work and keeps the effect active.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class FlightEffect extends MobEffect {
    public FlightEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x88AAFF);
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // For example, remaining durations of 160, 120, 80 and 40 qualify.
        return duration % 40 == 0;
    }
}
