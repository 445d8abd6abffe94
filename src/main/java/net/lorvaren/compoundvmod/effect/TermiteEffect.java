/*
 * Defines a beneficial status effect whose tick hook runs every 40 ticks of remaining duration and
 * only keeps the effect active.
 */
package net.lorvaren.compoundvmod.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class TermiteEffect extends MobEffect {
    public TermiteEffect() { super(MobEffectCategory.BENEFICIAL, 0xd8b48a); }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) { return true; }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Example: durations 120 and 40 pass, but 41 does not.
        return duration % 40 == 0;
    }
}
