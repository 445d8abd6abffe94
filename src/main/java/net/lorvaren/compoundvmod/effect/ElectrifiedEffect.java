/*
 * Implements a harmful damage-over-time effect that credits its damage to a player holding
 * stormfront and, above amplifier 0, chains to one nearby entity. Two weak maps keyed by the
 * afflicted entity hold the owner's UUID and the tick of that entity's last jump.
 * markStormfrontSource fills the owner map, applyEffectTick reads it through stormfrontOwner, and
 * clear empties both maps when a chain ends. Each jump gives the target a new instance one
 * amplifier lower.
 */
package net.lorvaren.compoundvmod.effect;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvaren.compoundvmod.power.ModDamageTypes;
import net.lorvaren.compoundvmod.power.StormfrontPowerHandler;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.AABB;

public class ElectrifiedEffect extends MobEffect {
    /**
     * Search padding and maximum distance in blocks; the squared form skips a square root per
     * candidate.
     */
    private static final double JUMP_RANGE = 4.25D;
    private static final double JUMP_RANGE_SQR = JUMP_RANGE * JUMP_RANGE;
    private static final int JUMP_THROTTLE_TICKS = 8;
    private static final Map<LivingEntity, Long> LAST_JUMP_TICK = new WeakHashMap<>();
    private static final Map<LivingEntity, UUID> STORMFRONT_SOURCE = new WeakHashMap<>();

    public ElectrifiedEffect() {
        super(MobEffectCategory.HARMFUL, 3473487);
    }

    /**
     * Attributes the target's later damage ticks to owner and replaces any earlier owner; null
     * arguments are ignored.
     */
    public static void markStormfrontSource(LivingEntity target, ServerPlayer owner) {
        if (target == null || owner == null) {
            return;
        }
        STORMFRONT_SOURCE.put(target, owner.getUUID());
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Stormfront holders cannot stay electrified, so the effect removes itself.
        if (entity.hasEffect(ModEffects.STORMFRONT)) {
            entity.removeEffect(ModEffects.ELECTRIFIED);
            clear(entity);
            return true;
        }
        if (!entity.isAlive() || entity.isSpectator()) {
            clear(entity);
            return true;
        }

        // Null when the entity has no owner or the owner is offline, dead or without stormfront;
        // damage then falls back to magic.
        ServerPlayer owner = stormfrontOwner(level, entity);
        // Example: amplifier 2 in rain gives 0.5 + 0.4 + 0.25 = 1.15.
        float damage = 0.5F + amplifier * 0.2F + (entity.isInWaterOrRain() ? 0.25F : 0.0F);
        boolean hurt = entity.hurtServer(level,
                owner == null ? entity.damageSources().magic()
                        : level.damageSources().source(ModDamageTypes.STORMFRONT, owner),
                damage);
        if (hurt && owner != null) {
            StormfrontPowerHandler.healFromElectrifiedDamage(owner, damage);
        }
        if (!entity.isAlive()) {
            clear(entity);
            return true;
        }
        // Amplifier 0 ends a chain, and electrification with no owner never spreads.
        if (amplifier > 0 && owner != null) {
            jumpToNearbyTarget(level, entity, amplifier, owner);
        }

        MobEffectInstance current = entity.getEffect(ModEffects.ELECTRIFIED);
        // A remaining duration no longer than one interval allows no further tick, so the maps are
        // cleared now.
        if (current != null && current.getDuration() <= tickInterval(amplifier)) {
            clear(entity);
        }
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % tickInterval(amplifier) == 0;
    }

    private static int tickInterval(int amplifier) {
        // 20 ticks at amplifier 0, 17 at 1, then 14 from amplifier 2 upward.
        return Math.max(14, 20 - amplifier * 3);
    }

    private static void jumpToNearbyTarget(ServerLevel level, LivingEntity source, int amplifier, ServerPlayer owner) {
        long now = level.getGameTime();
        long last = LAST_JUMP_TICK.getOrDefault(source, -1000L);
        // A source with no recorded jump defaults to -1000 and always passes this check.
        if (now - last < JUMP_THROTTLE_TICKS) {
            return;
        }
        LivingEntity target = findJumpTarget(level, source, owner);
        if (target == null) {
            LAST_JUMP_TICK.remove(source);
            return;
        }

        LAST_JUMP_TICK.put(source, now);
        int nextAmplifier = amplifier - 1;
        // Example: amplifier 2 gives the target amplifier 1 for 48 ticks and 0.55 jump damage.
        int duration = 36 + amplifier * 6;
        // The target inherits the owner, so its ticks and onward jumps credit the same player.
        STORMFRONT_SOURCE.put(target, owner.getUUID());
        target.addEffect(new MobEffectInstance(ModEffects.ELECTRIFIED, duration, nextAmplifier, false, false, true));
        float jumpDamage = 0.35F + amplifier * 0.1F;
        boolean hurt = target.hurtServer(level,
                level.damageSources().source(ModDamageTypes.STORMFRONT, owner),
                jumpDamage);
        if (hurt) {
            StormfrontPowerHandler.healFromElectrifiedDamage(owner, jumpDamage);
        }
        StormfrontPowerHandler.electrifiedJump(level, source, target);
    }

    private static ServerPlayer stormfrontOwner(ServerLevel level, LivingEntity electrified) {
        UUID ownerId = STORMFRONT_SOURCE.get(electrified);
        if (ownerId == null) {
            return null;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null || !owner.isAlive() || !owner.hasEffect(ModEffects.STORMFRONT)) {
            // Clearing here leaves later ticks on this entity without an owner until it is marked
            // again.
            clear(electrified);
            return null;
        }
        return owner;
    }

    private static LivingEntity findJumpTarget(ServerLevel level, LivingEntity source, ServerPlayer owner) {
        AABB area = source.getBoundingBox().inflate(JUMP_RANGE);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // Excludes the source, the owner, dead or spectating entities, anything already
        // electrified or holding stormfront, allies in either direction and the owner's pets; the
        // distance test trims box corners beyond the radius.
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, area, entity -> entity != source
                && entity != owner
                && entity.isAlive()
                && !entity.isSpectator()
                && !entity.hasEffect(ModEffects.STORMFRONT)
                && !entity.hasEffect(ModEffects.ELECTRIFIED)
                && !owner.isAlliedTo(entity)
                && !entity.isAlliedTo(owner)
                && !(entity instanceof TamableAnimal tamable && tamable.isOwnedBy(owner))
                && source.distanceToSqr(entity) <= JUMP_RANGE_SQR
                && source.hasLineOfSight(entity))) {
            double dist = source.distanceToSqr(candidate);
            if (candidate.isInWaterOrRain()) {
                // Wet candidates rank closer: at 3 blocks in rain the score is 9 × 0.55 = 4.95,
                // beating a dry target at 2.5 blocks (6.25).
                dist *= 0.55D;
            }
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        return best;
    }

    private static void clear(LivingEntity entity) {
        STORMFRONT_SOURCE.remove(entity);
        LAST_JUMP_TICK.remove(entity);
    }
}
