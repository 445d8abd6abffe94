/*
 * Defines a beneficial status effect whose tick hook runs every 40 ticks of remaining duration and
 * only keeps the effect active.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class SpeedsterEffect extends MobEffect {
    public SpeedsterEffect() { super(MobEffectCategory.BENEFICIAL, 0x23d7ff); }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) { return true; }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Example: durations 80 and 40 pass, but 79 does not.
        return duration % 40 == 0;
    }
}
