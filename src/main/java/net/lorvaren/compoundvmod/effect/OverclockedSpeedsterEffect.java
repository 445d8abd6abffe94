/*
 * Beneficial mob effect with a fixed tint whose empty tick hook runs on every 20th remaining tick
 * and returns true to keep the effect.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class OverclockedSpeedsterEffect extends MobEffect {
    public OverclockedSpeedsterEffect() {
        super(MobEffectCategory.BENEFICIAL, 8321535);
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // This fires twice as often as the 40-tick effects; for example, remaining durations of
        // 60, 40 and 20 all qualify.
        return duration % 20 == 0;
    }
}
