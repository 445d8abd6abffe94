package net.lorvaren.compoundvmod.combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * A bonus hit dealt from an attack callback, before the melee hit it rides on. The target's hurt
 * cooldown is put back as it was, so the melee hit that follows still lands in full.
 */
public final class MeleeBonus {
    private MeleeBonus() {
    }

    /**
     * The hurtServer result is discarded, so callers get no word on whether the bonus landed.
     */
    public static void hurt(LivingEntity target, ServerLevel level, DamageSource source, float amount) {
        int previousInvulnerableTime = target.invulnerableTime;
        target.hurtServer(level, source, amount);
        // Restoring the saved value means this hit neither starts nor lengthens the cooldown
        // window the following melee hit sees.
        target.invulnerableTime = previousInvulnerableTime;
    }
}
