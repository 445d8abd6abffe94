/*
 * Runs a Midas-style power on the server through Fabric event hooks. Hits taken by a player with
 * the power are scaled down. Bare-handed attacks apply a golden touch, or, while crouching, a lock
 * that can spread to nearby entities. Kills by such a player may drop gold. An end-of-tick pass
 * for each level counts down lock cooldowns and refreshes passive effects. Two static UUID-keyed
 * collections hold the shared state: a re-entry guard for the damage hook and the remaining lock
 * cooldowns, which clear() drops on disconnect, respawn or loss of the power.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.lorvaren.compoundvmod.combat.MeleeBonus;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MidasPowerHandler {
    /**
     * Share of incoming damage the player keeps, picked by damageMultiplier with golden age first;
     * a 10-point hit becomes 8.8, 7.6 or 6.4.
     */
    private static final float BASE_DAMAGE_MULTIPLIER = 0.88f;
    private static final float PLATING_DAMAGE_MULTIPLIER = 0.76f;
    private static final float GOLDEN_AGE_DAMAGE_MULTIPLIER = 0.64f;
    private static final float TOUCH_DAMAGE = 1.5f;
    private static final float GRIP_TOUCH_DAMAGE = 3.0f;
    private static final float GOLDEN_AGE_TOUCH_DAMAGE = 4.0f;
    /**
     * Base slowness length of the golden touch; midas_grip adds 25, giving 70 ticks, or 3.5
     * seconds at 20 ticks per second.
     */
    private static final int TOUCH_SLOW_TICKS = 45;
    /**
     * Lock cooldowns in ticks (400 is 20 seconds, 240 is 12), counted down by one each level tick
     * in tickLevel.
     */
    private static final int LOCK_COOLDOWN = 400;
    private static final int GOLDEN_AGE_LOCK_COOLDOWN = 240;
    private static final int LOCK_TICKS = 60;
    /**
     * Added to every side of the primary target's bounding box when looking for chain targets.
     */
    private static final double CHAIN_RADIUS = 4.5D;
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(0xF2C94C, 0.95f);
    private static final DustParticleOptions DEEP_GOLD_DUST = new DustParticleOptions(0xB77A18, 0.75f);

    /**
     * Players whose reduced damage is being re-applied, so the nested hurt call passes through the
     * damage hook untouched instead of being reduced again.
     */
    private static final Set<UUID> DAMAGE_REENTRY = new HashSet<>();
    /**
     * Remaining lock cooldown ticks per player; a missing entry means the lock is ready, since
     * tickDown removes entries instead of storing zero.
     */
    private static final Map<UUID, Integer> LOCK_COOLDOWNS = new HashMap<>();

    private MidasPowerHandler() {
    }

    public static void register() {
        // Returning true lets the damage go ahead unchanged; returning false cancels it.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (!(entity instanceof ServerPlayer player) || !ModPowers.hasMidasPower(player)) return true;
            // Creative, spectator, zero or negative amounts, damage that bypasses invulnerability,
            // and suppressed players all take the hit unreduced.
            if (player.isCreative() || player.isSpectator() || amount <= 0.0f || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                    || PowerSuppressionHandler.isSuppressed(player)) return true;

            UUID id = player.getUUID();
            if (DAMAGE_REENTRY.contains(id)) return true;

            // If the scaled amount comes out at zero, the hit is cancelled outright rather than
            // re-applied.
            float reduced = Math.max(0.0f, amount * damageMultiplier(player));
            if (reduced <= 0.0f) return false;

            // Cancel the original hit and re-apply the reduced amount, skipping this handler on re-entry
            DAMAGE_REENTRY.add(id);
            // finally clears the guard even if hurtServer throws; a leftover entry would let every
            // later hit through at full strength until clear() runs.
            try {
                player.hurtServer(player.level(), source, reduced);
            } finally {
                DAMAGE_REENTRY.remove(id);
            }
            return false;
        });

        // Only bare-handed attacks on living entities trigger the power. Every branch returns
        // PASS, so the ordinary attack still follows the extra effects.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) return InteractionResult.PASS;
            if (!(entity instanceof LivingEntity target) || !ModPowers.hasMidasPower(serverPlayer) || !serverPlayer.getMainHandItem().isEmpty()) return InteractionResult.PASS;
            if (PowerSuppressionHandler.isSuppressed(serverPlayer)) {
                PowerSuppressionHandler.notifyPowerBlocked(serverPlayer);
                return InteractionResult.PASS;
            }

            // tryAurumLock returns false while on cooldown, so a crouching attack then falls back
            // to the golden touch.
            if (serverPlayer.isCrouching() && node(serverPlayer, "midas.aurum_lock") && tryAurumLock(serverPlayer, target)) {
                return InteractionResult.PASS;
            }
            applyGoldenTouch(serverPlayer, target, serverLevel);
            return InteractionResult.PASS;
        });

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Only kills of non-player entities by a player with the power and the kings_ransom
            // node, while not suppressed, can drop gold.
            if (!(source.getEntity() instanceof ServerPlayer player) || entity instanceof ServerPlayer
                    || !ModPowers.hasMidasPower(player) || !node(player, "midas.kings_ransom") || PowerSuppressionHandler.isSuppressed(player)) {
                return;
            }

            // Drop chance is 30%, or 48% with golden age.
            float chance = node(player, "midas.golden_age") ? 0.48f : 0.30f;
            if (player.getRandom().nextFloat() >= chance) return;

            // Entities with 80 or more max health always give an ingot; golden age adds a further
            // 12% ingot roll. Otherwise 1 to 3 nuggets drop, since nextInt(3) yields 0 to 2.
            boolean richDrop = entity.getMaxHealth() >= 80.0f || (node(player, "midas.golden_age") && player.getRandom().nextFloat() < 0.12f);
            ItemStack reward = richDrop
                    ? new ItemStack(Items.GOLD_INGOT)
                    : new ItemStack(Items.GOLD_NUGGET, 1 + player.getRandom().nextInt(3));
            entity.spawnAtLocation(player.level(), reward);
            player.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.45f, 1.65f);
        });

        ServerTickEvents.END_LEVEL_TICK.register(MidasPowerHandler::tickLevel);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.player));
        // Both the old and the new player object are cleared, so a respawned player starts with no
        // lock cooldown.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer);
            clear(newPlayer);
        });
    }

    /**
     * Tolerates null and drops the player's cooldown and re-entry entries.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.getUUID();
        LOCK_COOLDOWNS.remove(id);
        DAMAGE_REENTRY.remove(id);
    }

    private static void tickLevel(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            // Players without the power, and spectators, lose their state on every tick, so a
            // regained power starts with the lock ready.
            if (!ModPowers.hasMidasPower(player) || player.isSpectator()) {
                clear(player);
                continue;
            }

            // Counting down before the suppression check keeps cooldowns running while the power
            // is suppressed.
            tickDown(LOCK_COOLDOWNS, id);
            if (PowerSuppressionHandler.isSuppressed(player)) continue;

            // A 30-tick level-0 slowness renewed every 10 ticks never lapses, leaving a constant
            // hidden slowdown while the power is active.
            if (player.tickCount % 10 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0, false, false, false));
            }

            boolean mastery = node(player, "midas.golden_age");
            if (node(player, "midas.gold_rush") && player.isSprinting() && player.tickCount % 10 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 25, mastery ? 1 : 0, false, false, true));
            }
            // Heals 0.5 every 40 ticks (0.25 per second), or 1 every 25 ticks with golden age (0.8
            // per second), only below max health.
            if (node(player, "midas.alchemical_heart") && player.tickCount % (mastery ? 25 : 40) == 0
                    && player.getHealth() < player.getMaxHealth()) {
                player.heal(mastery ? 1.0f : 0.5f);
            }
            // An 85-tick absorption renewed every 60 ticks stays up as long as dense_form is held.
            if (node(player, "midas.dense_form") && player.tickCount % 60 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 85, mastery ? 1 : 0, false, false, true));
            }
            if (mastery) {
                player.removeEffect(MobEffects.WEAKNESS);
                player.removeEffect(MobEffects.HUNGER);
            }

            // Aura particles every second, or every half second with 5 particles instead of 2
            // under golden age.
            if (player.tickCount % (mastery ? 10 : 20) == 0) {
                level.sendParticles(GOLD_DUST, player.getX(), player.getY() + 1.0D, player.getZ(),
                        mastery ? 5 : 2, 0.35D, 0.65D, 0.35D, 0.01D);
            }
        }
    }

    /**
     * Golden age damage (4) takes priority over grip (3) and the base 1.5. Grip also raises the
     * slowness to amplifier 1 and 70 ticks.
     */
    private static void applyGoldenTouch(ServerPlayer player, LivingEntity target, ServerLevel level) {
        float damage = node(player, "midas.golden_age") ? GOLDEN_AGE_TOUCH_DAMAGE : (node(player, "midas.midas_grip") ? GRIP_TOUCH_DAMAGE : TOUCH_DAMAGE);
        int slowTicks = TOUCH_SLOW_TICKS + (node(player, "midas.midas_grip") ? 25 : 0);
        MeleeBonus.hurt(target, level, player.damageSources().playerAttack(player), damage);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, slowTicks, node(player, "midas.midas_grip") ? 1 : 0, false, false, true));

        // Effects are centred at 55% of the target's height, spread in proportion to its size.
        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        level.sendParticles(GOLD_DUST, center.x, center.y, center.z, 10,
                target.getBbWidth() * 0.35D, target.getBbHeight() * 0.25D, target.getBbWidth() * 0.35D, 0.025D);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.35f, 1.75f);
    }

    /**
     * Returns false with a cooldown message while on cooldown; on success it sets the cooldown,
     * locks the target, optionally chains, and returns true.
     */
    private static boolean tryAurumLock(ServerPlayer player, LivingEntity target) {
        UUID id = player.getUUID();
        int cooldown = LOCK_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            // seconds rounds the remaining ticks up, so 21 ticks shows as 2 seconds.
            player.sendSystemMessage(Component.translatable("compoundvmod.midas.lock.cooldown", seconds(cooldown))
                    .withStyle(ChatFormatting.GOLD), true);
            return false;
        }

        boolean mastery = node(player, "midas.golden_age");
        LOCK_COOLDOWNS.put(id, mastery ? GOLDEN_AGE_LOCK_COOLDOWN : LOCK_COOLDOWN);

        ServerLevel level = player.level();
        // Restoring the target's invulnerable time after the lock's hurt keeps its post-hit
        // immunity window from swallowing the ordinary attack that follows the PASS result.
        int previousInvulnerableTime = target.invulnerableTime;
        applyLock(player, target, level, mastery ? 7.0f : 5.0f, LOCK_TICKS + (mastery ? 20 : 0));
        target.invulnerableTime = previousInvulnerableTime;

        // Chains to at most 2 extra entities, or 3 with golden age, taken in the order getEntities
        // returns them.
        int chained = 0;
        if (node(player, "midas.gilded_chain")) {
            AABB area = target.getBoundingBox().inflate(CHAIN_RADIUS);
            for (LivingEntity nearby : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
                    candidate -> validChainTarget(player, target, candidate))) {
                applyLock(player, nearby, level, mastery ? 4.0f : 2.5f, mastery ? 50 : 35);
                chained++;
                if (chained >= (mastery ? 3 : 2)) break;
            }
        }

        // The count sent includes the primary target, so a lock with two chained entities reports
        // 3.
        player.sendSystemMessage(Component.translatable("compoundvmod.midas.lock", 1 + chained)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 0.65f, 1.55f);
        return true;
    }

    /**
     * Slowness at amplifier 10 all but stops movement for the duration, together with weakness and
     * glowing. Scaling velocity to 8% and setting hurtMarked makes the server send the damped
     * motion to clients.
     */
    private static void applyLock(ServerPlayer owner, LivingEntity target, ServerLevel level, float damage, int duration) {
        target.hurtServer(level, owner.damageSources().playerAttack(owner), damage);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, duration, 10, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, 2, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, duration, 0, false, false, true));
        target.setDeltaMovement(target.getDeltaMovement().scale(0.08D));
        target.hurtMarked = true;

        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        level.sendParticles(GOLD_DUST, center.x, center.y, center.z, 28,
                target.getBbWidth() * 0.48D, target.getBbHeight() * 0.42D, target.getBbWidth() * 0.48D, 0.035D);
        level.sendParticles(DEEP_GOLD_DUST, center.x, center.y, center.z, 14,
                target.getBbWidth() * 0.35D, target.getBbHeight() * 0.30D, target.getBbWidth() * 0.35D, 0.015D);
        level.sendParticles(ParticleTypes.WAX_ON, center.x, center.y, center.z, 12,
                0.35D, 0.5D, 0.35D, 0.04D);
    }

    /**
     * Excludes the attacker, the primary target, dead or spectating entities, allies in either
     * direction, and tamed animals owned by the attacker.
     */
    private static boolean validChainTarget(ServerPlayer owner, LivingEntity primary, LivingEntity candidate) {
        if (candidate == owner || candidate == primary || !candidate.isAlive() || candidate.isSpectator()) return false;
        if (owner.isAlliedTo(candidate) || candidate.isAlliedTo(owner)) return false;
        return !(candidate instanceof TamableAnimal tamable && tamable.isOwnedBy(owner));
    }

    private static float damageMultiplier(ServerPlayer player) {
        if (node(player, "midas.golden_age")) return GOLDEN_AGE_DAMAGE_MULTIPLIER;
        if (node(player, "midas.auric_plating")) return PLATING_DAMAGE_MULTIPLIER;
        return BASE_DAMAGE_MULTIPLIER;
    }

    private static boolean node(ServerPlayer player, String nodeId) {
        return PowerProgression.hasNode(player, nodeId);
    }

    /**
     * Converts ticks to whole seconds, rounding up and never below 1: 400 gives 20, 21 gives 2, 1
     * gives 1.
     */
    private static int seconds(int ticks) {
        return Math.max(1, (ticks + 19) / 20);
    }

    /**
     * Entries at 1 or below are removed rather than stored as zero, so a missing key is the only
     * "ready" state.
     */
    private static void tickDown(Map<UUID, Integer> map, UUID id) {
        Integer value = map.get(id);
        if (value == null) return;
        if (value <= 1) map.remove(id);
        else map.put(id, value - 1);
    }
}
