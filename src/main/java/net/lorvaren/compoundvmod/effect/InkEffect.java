/*
 * Neutral mob effect with a fixed tint whose tick hook runs every 40 ticks, does nothing and
 * returns true so the effect stays.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class InkEffect extends MobEffect {
    public InkEffect() {
        super(MobEffectCategory.NEUTRAL, 1118481);
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Qualifying remaining durations include 120, 80 and 40, and 60 does not qualify.
        return duration % 40 == 0;
    }
}
