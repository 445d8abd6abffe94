/*
 * Runs the server side of a flying strength power: a damage-absorbing durability reserve, granted
 * flight with landing and cruise impacts, grab and throw, a flight dash, a super punch and a head
 * crush. register wires Fabric events. Each level tick walks that level's players and advances
 * durability, flight, cooldowns, crush, cruise and grab in a fixed order, and each server tick,
 * after all levels, ages cruise victim cooldowns and resolves thrown entities in whatever level
 * they are in. The public action methods start abilities and share the same static UUID-keyed maps
 * that the tick code reads, advances and clears. Damage to holders passes through the ALLOW_DAMAGE
 * hook, which feeds the reserve, and state reaches clients through a durability payload and an
 * animation payload.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.block.ModBlockTags;
import net.lorvaren.compoundvmod.combat.PowerFeedback;
import net.lorvaren.compoundvmod.combat.aim.PowerAim;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.HomelanderAnimSyncPayload;
import net.lorvaren.compoundvmod.network.HomelanderDurabilitySyncPayload;
import net.lorvaren.compoundvmod.power.homelander.HomelanderGrabController;
import net.lorvaren.compoundvmod.progression.GenericNodePerks;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Never instantiated. All state lives in static maps and sets keyed by player or entity UUID and
 * stays there until a clear path removes it.
 */
public final class HomelanderPowerHandler {
    /**
     * The reserve scale. A fresh reserve starts full at this value, and syncDurability reports it
     * to clients as a fraction of it in thousandths.
     */
    private static final float MAX_DURABILITY = 100.0F;
    /**
     * Queued damage leaves the reserve at most this fast. A 20-point hit is worked off over 27
     * ticks (20 / 0.75 = 26.7).
     */
    private static final float DURABILITY_DRAIN_PER_TICK = 0.75F;
    /**
     * Refill rate once the delay has run out. A full refill from zero takes 400 ticks (100 /
     * 0.25).
     */
    private static final float DURABILITY_RECHARGE_PER_TICK = 0.25F;
    /**
     * A broken reserve re-arms only at this level. From zero that takes the 120-tick delay plus
     * 100 ticks of refill (25 / 0.25), so 220 ticks in all.
     */
    private static final float DURABILITY_REARM_THRESHOLD = 25.0F;
    /**
     * Applied to the queued drain, not to the health damage itself, when the hit is radioactive or
     * the player stands near zinc.
     */
    private static final float COUNTER_DAMAGE_MULTIPLIER = 2.0F;
    private static final int DURABILITY_RECHARGE_DELAY_TICKS = 120;
    /**
     * tickLevel clamps absorption hearts down to this value every tick.
     */
    private static final float MAX_VANILLA_ABSORPTION = 4.0F;
    /**
     * Radius in blocks for the zinc scan in isZincWeakened.
     */
    private static final double ZINC_WEAKNESS_RANGE = 3.0;
    /**
     * Throw impact blocks grow with charge: the radius runs from 1.15 at zero charge to 4.5 at
     * full charge, and the hardness cap from 1.25 to 8.75.
     */
    private static final double THROW_IMPACT_BLOCK_RADIUS_BASE = 1.15;
    private static final double THROW_IMPACT_BLOCK_RADIUS_CHARGED = 3.35;
    private static final float THROW_IMPACT_MAX_HARDNESS_BASE = 1.25F;
    private static final float THROW_IMPACT_MAX_HARDNESS_CHARGED = 7.5F;
    /**
     * The key passed to GenericNodePerks so that damage and cooldown scaling can be looked up for
     * this power.
     */
    private static final String POWER_KEY = "effect.compoundvmod.homelander";
    private static final int FLIGHT_DASH_COOLDOWN_TICKS = 10;
    private static final double FLIGHT_DASH_BLOCK_RANGE = 3.5;
    private static final float CRUISE_TUNNEL_DAMAGE = 12.0F;
    private static final int CRUISE_TUNNEL_HIT_COOLDOWN_TICKS = 6;
    private static final int SUPER_PUNCH_COOLDOWN_TICKS = 18;
    private static final double SUPER_PUNCH_RANGE = 5.4;
    private static final double SUPER_PUNCH_SHOCKWAVE_RANGE = 3.25;
    private static final double SUPER_PUNCH_BLOCK_RANGE = 2.35;
    private static final float SUPER_PUNCH_DIRECT_DAMAGE = 26.0F;
    private static final float SUPER_PUNCH_SPLASH_DAMAGE = 9.0F;
    private static final double HEAD_CRUSH_RANGE = 4.2;
    private static final int HEAD_CRUSH_DURATION_TICKS = 34;
    private static final int HEAD_CRUSH_FINISH_TICK = 28;
    private static final int HEAD_CRUSH_COOLDOWN_TICKS = 55;
    /**
     * Entities currently in flight from a throw or punch. It is kept in step with the keys of
     * THROWS, and findHeadCrushTarget skips its members.
     */
    private static final Set<UUID> THROWING_TARGETS = new HashSet<>();
    /**
     * Players whose mayfly flag this handler has asserted. clearTemporaryState revokes flight only
     * for players in this set.
     */
    private static final Set<UUID> FLIGHT_GRANTED = new HashSet<>();
    private static final Map<UUID, DurabilityState> DURABILITY = new HashMap<>();
    /**
     * The last per-mille reserve, broken flag and delay bucket sent to each player. syncDurability
     * compares against these to skip unchanged packets.
     */
    private static final Map<UUID, Integer> LAST_DURABILITY_SYNC = new HashMap<>();
    private static final Map<UUID, Boolean> LAST_DURABILITY_BROKEN_SYNC = new HashMap<>();
    private static final Map<UUID, Integer> LAST_DURABILITY_DELAY_SYNC = new HashMap<>();
    private static final Map<UUID, HeadCrushState> HEAD_CRUSHES = new HashMap<>();
    private static final Map<UUID, ThrownState> THROWS = new HashMap<>();
    /**
     * The three ability cooldown maps count down once per level tick, and an entry is removed
     * rather than kept at zero, so a missing key means the ability is ready.
     */
    private static final Map<UUID, Integer> FLIGHT_DASH_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> SUPER_PUNCH_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> HEAD_CRUSH_COOLDOWNS = new HashMap<>();
    /**
     * Keyed by the victim, not the cruising player. It is ticked from the server tick, so a victim
     * hit by one cruiser is also immune to every other cruiser until the entry runs out.
     */
    private static final Map<UUID, Integer> CRUISE_TUNNEL_HIT_COOLDOWNS = new HashMap<>();
    /**
     * Players who asked to cruise and were allowed. tickCruise drops them as soon as they stop
     * flying.
     */
    private static final Set<UUID> CRUISING = new HashSet<>();

    private HomelanderPowerHandler() {
    }

    public static void register() {
        // Level ticks drive per-player state. Throws and cruise victim cooldowns run once per
        // server tick instead, since a thrown entity is not tied to a player's level.
        ServerTickEvents.END_LEVEL_TICK.register(HomelanderPowerHandler::tickLevel);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            tickCruiseTunnelHitCooldowns();
            tickThrows(server);
        });
        // Gravity is restored first, for the case where the leaving player is someone's head crush
        // victim, and then all of the leaving player's own state is dropped.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            restoreCrushedGravity(handler.player);
            clear(handler.player);
        });
        // Both the old and the new player object are cleared, so a respawned player starts with a
        // full reserve and no grab, crush or cruise.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer);
            clear(newPlayer);
        });
        // Returning false cancels the damage. Non-holders, spectators and non-positive amounts
        // pass through untouched.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (!(entity instanceof ServerPlayer player) || !ModPowers.hasHomelanderPower(player) || player.isSpectator()) {
                return true;
            }
            if (amount <= 0.0F) {
                return true;
            }

            DurabilityState state = durability(player);
            boolean radioactive = isRadioactiveDamage(source);
            boolean zincWeakened = isZincWeakened(player);
            boolean suppressed = PowerSuppressionHandler.isSuppressed(player);
            // Ordinary damage is absorbed by the reserve. Damage that bypasses invulnerability,
            // and drowning and starving, always lands and only restarts the recharge delay.
            if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                    && !source.is(DamageTypes.DROWN)
                    && !source.is(DamageTypes.STARVE)) {
                // Example: a 10-point radioactive hit queues 20 points of drain but also lands in
                // full, because the next check lets it through.
                float multiplier = radioactive || zincWeakened ? COUNTER_DAMAGE_MULTIPLIER : 1.0F;
                queueDurabilityDamage(state, amount, multiplier);
                if (radioactive || zincWeakened || suppressed) {
                    return true;
                }
                // Otherwise the hit is cancelled while the reserve holds. broken only flips inside
                // tickDurability, so the hit that empties the reserve is itself still cancelled.
                return state.broken;
            }
            delayDurabilityRecharge(state);
            return true;
        });
    }

    /**
     * Cruise hit cooldowns are keyed by victim rather than player and are ticked once per server
     * tick, after all levels.
     */
    private static void tickLevel(ServerLevel level) {
        // Durability ticks even while suppressed or near zinc, but recharge only runs when neither
        // applies. The remaining steps run in order after flight state is established.
        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            boolean hasPower = ModPowers.hasHomelanderPower(player);
            // Losing the power or going spectator wipes durability as well, so the reserve is
            // rebuilt full the next time the power is active.
            if (!hasPower || player.isSpectator()) {
                clearTemporaryState(player);
                clearDurabilityState(player);
                continue;
            }
            boolean suppressed = PowerSuppressionHandler.isSuppressed(player);
            boolean zincWeakened = isZincWeakened(player);
            tickDurability(player, !suppressed && !zincWeakened);
            // Suppression clears temporary state on every tick, which also resets all ability
            // cooldowns and revokes granted flight.
            if (suppressed) {
                clearTemporaryState(player);
                continue;
            }
            ensureFlight(player);
            tickFlightState(level, player);
            tickDashCooldown(id);
            tickSuperPunchCooldown(id);
            tickHeadCrushCooldown(id);
            tickHeadCrush(level, player);
            tickCruise(player);
            tickGrab(level, player);
            // A periodic rebroadcast. broadcastHomelanderAnim drops it unless the state is active
            // and 40 ticks have passed, or the state has changed.
            if (player.tickCount % 40 == 0) {
                broadcastHomelanderAnim(player);
            }
            if (player.getAbsorptionAmount() > MAX_VANILLA_ABSORPTION) {
                player.setAbsorptionAmount(MAX_VANILLA_ABSORPTION);
            }
            // Near zinc the player keeps flight and abilities but loses the two stat effects
            // below.
            if (zincWeakened) {
                continue;
            }
            // Ten-tick hidden effects renewed every tick, so they lapse within half a second once
            // the power, suppression state or zinc condition changes. Amplifier 1 is level II and
            // amplifier 3 is level IV.
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10, 1, false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 10, 3, false, false, false));
        }
    }

    /**
     * Creates the entry lazily, with a full reserve, on first use.
     */
    private static DurabilityState durability(ServerPlayer player) {
        return DURABILITY.computeIfAbsent(player.getUUID(), ignored -> new DurabilityState());
    }

    /**
     * Ignores non-finite or non-positive input. The pending total is capped at the current
     * reserve: with a reserve of 30, 25 pending and a zinc-doubled 10-point hit, pending becomes
     * min(30, 45) = 30. Every accepted hit restarts the 120-tick recharge delay.
     */
    private static void queueDurabilityDamage(DurabilityState state, float amount, float multiplier) {
        if (!Float.isFinite(amount) || !Float.isFinite(multiplier) || amount <= 0.0F || multiplier <= 0.0F) {
            return;
        }
        float queued = Math.max(0.0F, amount * multiplier);
        state.pendingDrain = Math.min(state.reserve, state.pendingDrain + queued);
        delayDurabilityRecharge(state);
    }

    private static void delayDurabilityRecharge(DurabilityState state) {
        state.rechargeDelayTicks = DURABILITY_RECHARGE_DELAY_TICKS;
    }

    /**
     * Draining takes priority over recharge, so the delay does not count down while damage is
     * still pending.
     */
    private static void tickDurability(ServerPlayer player, boolean rechargeAllowed) {
        DurabilityState state = durability(player);
        boolean wasBroken = state.broken;
        if (state.pendingDrain > 0.0F && state.reserve > 0.0F) {
            // Takes at most 0.75 per tick, and never more than is pending or left.
            float drained = Math.min(DURABILITY_DRAIN_PER_TICK, Math.min(state.pendingDrain, state.reserve));
            state.pendingDrain -= drained;
            state.reserve -= drained;
            // Snaps tiny float leftovers to zero, marks the reserve broken and restarts the delay,
            // so refill begins 120 ticks after the break.
            if (state.reserve <= 0.001F) {
                state.reserve = 0.0F;
                state.pendingDrain = 0.0F;
                state.broken = true;
                delayDurabilityRecharge(state);
            }
        } else if (rechargeAllowed) {
            if (state.rechargeDelayTicks > 0) {
                state.rechargeDelayTicks--;
            } else if (state.reserve < MAX_DURABILITY) {
                state.reserve = Math.min(MAX_DURABILITY, state.reserve + DURABILITY_RECHARGE_PER_TICK);
            }
        }
        // Re-arming is checked every tick, so the reserve becomes protective again as soon as
        // refill reaches 25.
        if (state.broken && state.reserve >= DURABILITY_REARM_THRESHOLD) {
            state.broken = false;
        }
        // Effects fire only on the transition tick, never on every tick while broken or restored.
        if (!wasBroken && state.broken) {
            onDurabilityBroken(player);
        } else if (wasBroken && !state.broken) {
            onDurabilityRestored(player);
        }
        syncDurability(player, state, false);
    }

    /**
     * Counts both the causing entity and the direct entity, so a player with the radioactive power
     * triggers the doubling whether it is recorded as the cause or the direct source.
     */
    private static boolean isRadioactiveDamage(DamageSource source) {
        if (source.getEntity() instanceof ServerPlayer attacker && ModPowers.hasRadioactivePower(attacker)) {
            return true;
        }
        return source.getDirectEntity() instanceof ServerPlayer directAttacker && ModPowers.hasRadioactivePower(directAttacker);
    }

    /**
     * Feedback on the breaking tick only: damage particles at two thirds of the body height and a
     * low-pitched shield break sound.
     */
    private static void onDurabilityBroken(ServerPlayer player) {
        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                player.getX(), player.getY() + player.getBbHeight() * 0.65, player.getZ(),
                18, 0.5, 0.55, 0.5, 0.12);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.0F, 0.68F);
    }

    private static void onDurabilityRestored(ServerPlayer player) {
        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.ENCHANT,
                player.getX(), player.getY() + player.getBbHeight() * 0.55, player.getZ(),
                12, 0.35, 0.45, 0.35, 0.04);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.38F, 1.75F);
    }

    /**
     * Sends a compact snapshot. The reserve goes as thousandths (37.46 becomes round(374.6) =
     * 375), and the delay is compared in whole-second buckets rounded up (120 ticks gives 6, 1
     * tick gives 1, 0 gives 0), although the payload carries the raw tick count.
     */
    private static void syncDurability(ServerPlayer player, DurabilityState state, boolean force) {
        // A client without the channel gets nothing, and no last-sent values are stored for it.
        if (!ServerPlayNetworking.canSend(player, HomelanderDurabilitySyncPayload.TYPE)) {
            return;
        }
        UUID id = player.getUUID();
        int reserveMilli = Mth.clamp(Math.round(state.reserve / MAX_DURABILITY * 1000.0F), 0, 1000);
        int delayBucket = (state.rechargeDelayTicks + 19) / 20;
        // The broken default is the negation of the current flag, so the first call for a player
        // always counts as changed.
        boolean changed = LAST_DURABILITY_SYNC.getOrDefault(id, -1) != reserveMilli
                || LAST_DURABILITY_BROKEN_SYNC.getOrDefault(id, !state.broken) != state.broken
                || LAST_DURABILITY_DELAY_SYNC.getOrDefault(id, -1) != delayBucket;
        // Unforced updates go out only on even ticks, which at most halves the packet rate while
        // values move.
        if (!force && (!changed || player.tickCount % 2 != 0)) {
            return;
        }
        ServerPlayNetworking.send(player, new HomelanderDurabilitySyncPayload(reserveMilli, state.broken, state.rechargeDelayTicks));
        LAST_DURABILITY_SYNC.put(id, reserveMilli);
        LAST_DURABILITY_BROKEN_SYNC.put(id, state.broken);
        LAST_DURABILITY_DELAY_SYNC.put(id, delayBucket);
    }

    /**
     * The next durability() call starts from a full reserve, and dropping the last-sent values
     * makes the next sync count as changed.
     */
    private static void clearDurabilityState(ServerPlayer player) {
        UUID id = player.getUUID();
        DURABILITY.remove(id);
        LAST_DURABILITY_SYNC.remove(id);
        LAST_DURABILITY_BROKEN_SYNC.remove(id);
        LAST_DURABILITY_DELAY_SYNC.remove(id);
    }

    /**
     * Creative and spectator modes manage their own flight, so they are left alone.
     */
    private static void ensureFlight(ServerPlayer player) {
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        Abilities abilities = player.getAbilities();
        boolean changed = false;
        // mayfly is set on every tick, but abilities are pushed to the client only when the flag
        // actually changed.
        if (!abilities.mayfly) {
            abilities.mayfly = true;
            changed = true;
        }
        if (changed) {
            player.onUpdateAbilities();
        }
        // Recorded even when mayfly was already true, so a later clearTemporaryState may revoke
        // flight that another source had given.
        FLIGHT_GRANTED.add(player.getUUID());
        // Resetting each tick means the player never builds up fall distance while the power is
        // active.
        player.fallDistance = 0.0;
    }

    /**
     * Full teardown for disconnect and respawn. Grab and temporary state go first, then
     * durability, flight tracking and the animation cache. Removing the cache after the broadcast
     * inside clearTemporaryState means the next broadcast is never skipped as a duplicate.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        HomelanderGrabController.release(player, HomelanderGrabController.Release.BREAK);
        clearTemporaryState(player);
        clearDurabilityState(player);
        FLIGHT_STATE.remove(player.getUUID());
        LAST_ANIM.remove(player.getUUID());
    }

    /**
     * Per-player flight memory. flying is the flag last seen, grounded is the previous tick's
     * ground contact, fall is a smoothed vertical speed that is negative when moving down, and
     * boomed records whether this cruise has already had its sonic boom.
     */
    private static final class FlightState {
        boolean flying;
        boolean grounded = true;
        double fall;
        boolean boomed;
    }

    private static final Map<UUID, FlightState> FLIGHT_STATE = new HashMap<>();

    /**
     * The landing test uses the values from the previous tick before they are updated, because on
     * the landing tick itself the vertical movement is already near zero.
     */
    private static void tickFlightState(ServerLevel level, ServerPlayer player) {
        FlightState state = FLIGHT_STATE.computeIfAbsent(player.getUUID(), id -> new FlightState());
        boolean flying = player.getAbilities().flying;
        Vec3 moved = player.getKnownMovement();
        if (flying != state.flying) {
            state.flying = flying;
            broadcastHomelanderAnim(player);
        }
        if (player.onGround() && !state.grounded && state.fall < -1.0) {
            landingImpact(level, player, -state.fall);
        }
        state.grounded = player.onGround();
        // Takes the lower of the current vertical speed and the average with the old value.
        // Speeding up downward is tracked at once, while slowing decays by half: an old value of
        // -2.0 and a current -0.2 give min(-0.2, -1.1) = -1.1.
        state.fall = player.onGround() ? 0.0 : Math.min(moved.y, state.fall * 0.5 + moved.y * 0.5);
    }

    private static final double LANDING_MIN_SPEED = 1.0;

    /**
     * Strength runs from 0 just above 1 block per tick to 1 at 3.2. Example: a speed of 2.1 gives
     * strength 0.5 and radius 4.75, and a victim 2 blocks away horizontally takes 10 × (1 - 2 /
     * 5.75) = 6.5 before perk scaling.
     */
    private static void landingImpact(ServerLevel level, ServerPlayer player, double speed) {
        double strength = Math.clamp((speed - LANDING_MIN_SPEED) / 2.2, 0.0, 1.0);
        double radius = 3.0 + 3.5 * strength;
        Vec3 center = player.position();
        // Selection uses full 3D distance from the player, while the damage falloff uses
        // horizontal distance floored at 0.6. Held entities are spared.
        for (LivingEntity victim : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                player.getBoundingBox().inflate(radius),
                e -> e != player && !HomelanderGrabController.isHeld(e) && e.isAlive()
                        && !e.isSpectator() && e.distanceToSqr(player) <= radius * radius)) {
            Vec3 away = victim.position().subtract(center);
            double distance = Math.max(0.6, away.horizontalDistance());
            float damage = (float) ((4.0 + 12.0 * strength) * (1.0 - distance / (radius + 1.0)));
            // Hits that would deal 0.5 or less skip the damage but still get the knockback below.
            if (damage > 0.5F) {
                victim.hurtServer(level, player.damageSources().source(ModDamageTypes.FLIGHT_IMPACT, player),
                        GenericNodePerks.scaleDamage(player, POWER_KEY, damage));
            }
            // A victim exactly at the centre gets no sideways push, only the upward lift.
            Vec3 push = away.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 0.0)
                    : new Vec3(away.x, 0.0, away.z).normalize();
            // Keeps a fifth of the victim's current velocity, then adds a horizontal push of 0.6
            // to 1.5 and a lift of 0.35 to 0.65, both scaled by strength. hurtMarked makes the new
            // velocity reach the client.
            victim.setDeltaMovement(victim.getDeltaMovement().scale(0.2)
                    .add(push.scale(0.6 + 0.9 * strength)).add(0.0, 0.35 + 0.3 * strength, 0.0));
            victim.hurtMarked = true;
        }
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.2, center.z,
                1 + (int) (strength * 2), 0.4, 0.0, 0.4, 0.0);
        // Twenty-four cloud puffs at 15-degree steps form a full ring 0.8 blocks out.
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI / 12.0;
            level.sendParticles(ParticleTypes.CLOUD,
                    center.x + Math.cos(angle) * 0.8, center.y + 0.1, center.z + Math.sin(angle) * 0.8,
                    1, Math.cos(angle) * 0.4, 0.02, Math.sin(angle) * 0.4, 0.25 + 0.2 * strength);
        }
        level.playSound(null, center.x, center.y, center.z,
                ModSounds.HOMELANDER_LANDING, SoundSource.PLAYERS,
                1.0F + 0.6F * (float) strength, 0.9F - 0.2F * (float) strength);
        PowerFeedback.impact(level, center, (float) (radius * 3.0), 0.45F + 0.45F * (float) strength, 2.5F + 2.5F * (float) strength);
    }

    /**
     * Flight is revoked only if this handler granted it, the player is not creative or spectator,
     * and no flight effect is active. Otherwise another source keeps it.
     */
    private static void clearTemporaryState(ServerPlayer player) {
        UUID id = player.getUUID();
        if (FLIGHT_GRANTED.remove(id) && !player.isCreative() && !player.isSpectator()
                && !player.hasEffect(ModEffects.FLIGHT)) {
            Abilities abilities = player.getAbilities();
            if (abilities.mayfly || abilities.flying) {
                abilities.mayfly = false;
                abilities.flying = false;
                player.onUpdateAbilities();
            }
        }
        // Cooldowns are dropped with the rest, so anything that calls this, including suppression
        // on every tick, makes all abilities ready again.
        FLIGHT_DASH_COOLDOWNS.remove(id);
        SUPER_PUNCH_COOLDOWNS.remove(id);
        HEAD_CRUSH_COOLDOWNS.remove(id);
        // The crush is released before the grab so that the crushed target's gravity flag is
        // restored.
        releaseHeadCrush(player);
        HomelanderGrabController.release(player, HomelanderGrabController.Release.BREAK);
        CRUISE_TUNNEL_HIT_COOLDOWNS.remove(id);
        CRUISING.remove(id);
        broadcastHomelanderAnim(player);
    }

    /**
     * A second call while holding drops the target. Both refusal cases play the same chain sound
     * as feedback.
     */
    public static void toggleGrab(ServerPlayer player) {
        if (!canUseHomelander(player)) {
            return;
        }
        if (HomelanderGrabController.holding(player)) {
            HomelanderGrabController.release(player, HomelanderGrabController.Release.DROP);
            broadcastHomelanderAnim(player);
            return;
        }
        if (!HomelanderAbilities.allows(player, HomelanderAbilities.Ability.GRAB)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.PLAYERS, 0.45F, 0.65F);
            return;
        }
        if (!HomelanderGrabController.grab(player)) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.PLAYERS, 0.45F, 0.65F);
            return;
        }
        broadcastHomelanderAnim(player);
        LivingEntity target = HomelanderGrabController.held(player);
        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.CRIT,
                target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(),
                12, 0.25, 0.3, 0.25, 0.04);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.0F, 0.55F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                ModSounds.HOMELANDER_IMPACT, SoundSource.PLAYERS, 0.7F, 0.8F);
    }

    /**
     * Charging needs an active grab. The charge value itself is kept by HomelanderGrabController.
     */
    public static void startThrowCharge(ServerPlayer player) {
        if (!HomelanderGrabController.holding(player) || !canUseHomelander(player)) {
            return;
        }
        HomelanderGrabController.startCharge(player);
        broadcastHomelanderAnim(player);
    }

    /**
     * The charge is read before the release call, while the grab is still held.
     */
    public static void releaseThrow(ServerPlayer player) {
        if (!HomelanderGrabController.holding(player) || !canUseHomelander(player)) {
            return;
        }
        float charge = HomelanderGrabController.charge(player);
        LivingEntity target = HomelanderGrabController.release(player, HomelanderGrabController.Release.THROW);
        broadcastHomelanderAnim(player);
        if (target == null || !target.isAlive()) {
            return;
        }
        // Aims from the target's mid-height with a 64-block reach, and falls back to the plain
        // view rotation when the aim comes back near zero.
        Vec3 look = PowerAim.direction(player,
                target.position().add(0.0, target.getBbHeight() * 0.5, 0.0),
                64.0);
        if (look.lengthSqr() < 1.0E-3) {
            look = Vec3.directionFromRotation(player.getXRot(), player.getYRot()).normalize();
        }
        // Launch speed runs from 1.65 blocks per tick at zero charge upward, gaining 5.85 per unit
        // of charge: a charge of 0.5 gives 4.575.
        double speed = 1.65 + charge * 5.85;
        Vec3 throwVelocity = look.scale(speed);
        target.setDeltaMovement(throwVelocity);
        target.hurtMarked = true;
        target.fallDistance = 0.0;
        // A normal throw (slamOnly false). tickThrownImpact watches it each server tick until it
        // hits something hard enough or times out.
        THROWS.put(target.getUUID(), new ThrownState(player.getUUID(), charge, target.position(), 0, false));
        THROWING_TARGETS.add(target.getUUID());
        player.level().sendParticles(ParticleTypes.POOF,
                target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                12 + (int) (charge * 16.0F), 0.18, 0.18, 0.18, 0.06 + charge * 0.04);
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.85F + charge * 0.45F, 0.75F + charge * 0.45F);
    }

    /**
     * Requires active flight. Nothing here changes the player's velocity: the dash breaks blocks
     * and plays effects at a point 3.5 blocks ahead of the eyes.
     */
    public static void flightDash(ServerPlayer player, Vec3 requested) {
        if (!canUseHomelander(player) || !player.getAbilities().flying) {
            return;
        }
        if (!HomelanderAbilities.allows(player, HomelanderAbilities.Ability.FLIGHT_DASH)) {
            return;
        }
        UUID id = player.getUUID();
        if (FLIGHT_DASH_COOLDOWNS.getOrDefault(id, 0) > 0) {
            return;
        }
        // The cooldown is stored before any effect, scaled by perks from a base of 10 ticks.
        FLIGHT_DASH_COOLDOWNS.put(id, GenericNodePerks.scaleCooldown(player, POWER_KEY, FLIGHT_DASH_COOLDOWN_TICKS));
        // Uses the client-requested direction only when it is finite and not near zero, and
        // otherwise the look vector.
        Vec3 direction = requested != null && Double.isFinite(requested.lengthSqr()) && requested.lengthSqr() > 0.0001
                ? requested.normalize()
                : player.getLookAngle().normalize();
        player.fallDistance = 0.0;
        ServerLevel level = player.level();
        Vec3 impactCenter = player.getEyePosition().add(direction.scale(FLIGHT_DASH_BLOCK_RANGE));
        breakDashBlocks(level, player, BlockPos.containing(impactCenter));
        level.sendParticles(ParticleTypes.CLOUD, impactCenter.x, impactCenter.y, impactCenter.z, 28, 1.0, 0.75, 1.0, 0.18);
        level.sendParticles(ParticleTypes.EXPLOSION, impactCenter.x, impactCenter.y, impactCenter.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.HOMELANDER_BURST, SoundSource.PLAYERS, 0.9F, 1.25F);
        PowerFeedback.impact(level, impactCenter, 14.0F, 0.3F, 2.0F);
    }

    public static void superPunch(ServerPlayer player) {
        if (!canUseHomelander(player)) {
            return;
        }
        if (!HomelanderAbilities.allows(player, HomelanderAbilities.Ability.SUPER_PUNCH)) {
            return;
        }
        UUID id = player.getUUID();
        if (SUPER_PUNCH_COOLDOWNS.getOrDefault(id, 0) > 0) {
            return;
        }
        SUPER_PUNCH_COOLDOWNS.put(id, GenericNodePerks.scaleCooldown(player, POWER_KEY, SUPER_PUNCH_COOLDOWN_TICKS));
        ServerLevel level = player.level();
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(SUPER_PUNCH_RANGE));
        // When the player is holding something, that entity becomes the target through a strike
        // release and the ray search is skipped.
        LivingEntity target = HomelanderGrabController.holding(player)
                ? HomelanderGrabController.release(player, HomelanderGrabController.Release.STRIKE)
                : findSuperPunchTarget(player, start, end, look);
        if (target != null && !target.isAlive()) {
            target = null;
        }
        broadcastHomelanderAnim(player);
        // Only movement along the look direction counts. Momentum is (along - 0.4) / 2.4 clamped
        // to 0..1, so 1.6 blocks per tick gives 0.5: damage 26 × 1.3 = 33.8 before perks, and a
        // forward push of 2.85 × 1.35 = 3.85.
        Vec3 moving = player.getKnownMovement();
        double along = Math.max(0.0, moving.dot(look));
        float momentum = (float) Math.clamp((along - 0.4) / 2.4, 0.0, 1.0);

        Vec3 impactCenter;
        if (target != null) {
            impactCenter = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
            float damage = SUPER_PUNCH_DIRECT_DAMAGE * (1.0F + momentum * 0.6F);
            target.hurtServer(level, player.damageSources().source(ModDamageTypes.FLIGHT_IMPACT, player),
                    GenericNodePerks.scaleDamage(player, POWER_KEY, damage));
            target.setDeltaMovement(target.getDeltaMovement().scale(0.15)
                    .add(look.scale(2.85 * (1.0 + momentum * 0.7)))
                    .add(0.0, 0.38, 0.0));
            target.hurtMarked = true;
            target.fallDistance = 0.0;
            // Gore uses the unscaled damage, while the hit itself uses the perk-scaled value.
            GoreEffects.impactGore(level, target, look, damage);
            // A surviving target becomes a slam-only throw with a charge of 0.25 to 0.6. If it
            // hits a wall within 10 ticks it gets the throw impact as well.
            if (target.isAlive()) {
                THROWS.put(target.getUUID(), new ThrownState(player.getUUID(), 0.25F + momentum * 0.35F, target.position(), 0, true));
                THROWING_TARGETS.add(target.getUUID());
            }
        } else {
            // On a miss the blast centres on the first solid block along the 5.4-block ray, or on
            // the ray's end if there is none.
            BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            impactCenter = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : end;
            level.sendParticles(ParticleTypes.CRIT, impactCenter.x, impactCenter.y, impactCenter.z,
                    18, 0.45, 0.35, 0.45, 0.14);
        }
        // The shockwave excludes the direct target, so it is not hit twice.
        shockwaveSuperPunch(level, player, impactCenter, look, target);
        breakSuperPunchBlocks(level, player, BlockPos.containing(impactCenter));
        level.sendParticles(ParticleTypes.EXPLOSION, impactCenter.x, impactCenter.y, impactCenter.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.CLOUD, impactCenter.x, impactCenter.y, impactCenter.z,
                36, 0.85, 0.55, 0.85, 0.18);
        level.playSound(null, impactCenter.x, impactCenter.y, impactCenter.z,
                ModSounds.HOMELANDER_IMPACT, SoundSource.PLAYERS, 1.4F, 0.6F);
        level.playSound(null, impactCenter.x, impactCenter.y, impactCenter.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.72F, 1.25F);
        PowerFeedback.impact(level, impactCenter, 18.0F, 0.35F + 0.3F * momentum, 3.0F + 2.0F * momentum);
    }

    public static void headCrush(ServerPlayer player) {
        if (!canUseHomelander(player)) {
            return;
        }
        // One crush at a time per player. The cooldown starts when the crush begins, so its 55
        // ticks overlap the 34-tick crush.
        if (HEAD_CRUSH_COOLDOWNS.getOrDefault(player.getUUID(), 0) > 0 || HEAD_CRUSHES.containsKey(player.getUUID())) {
            return;
        }
        if (!HomelanderAbilities.allows(player, HomelanderAbilities.Ability.HEAD_CRUSH)) {
            return;
        }
        // A held entity is released with a strike and becomes the crush target, even when it turns
        // out to be dead.
        LivingEntity target = HomelanderGrabController.holding(player)
                ? HomelanderGrabController.release(player, HomelanderGrabController.Release.STRIKE)
                : findHeadCrushTarget(player);
        if (target == null || !target.isAlive()) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ARMOR_EQUIP_CHAIN.value(), SoundSource.PLAYERS, 0.4F, 0.55F);
            broadcastHomelanderAnim(player);
            return;
        }
        // The original no-gravity flag is saved in the state so that every exit path can restore
        // it.
        boolean wasNoGravity = target.isNoGravity();
        target.setNoGravity(true);
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0;
        HEAD_CRUSHES.put(player.getUUID(), new HeadCrushState(target.getUUID(), 0, false, wasNoGravity));
        HEAD_CRUSH_COOLDOWNS.put(player.getUUID(), GenericNodePerks.scaleCooldown(player, POWER_KEY, HEAD_CRUSH_COOLDOWN_TICKS));

        broadcastHomelanderAnim(player);
        ServerLevel level = player.level();
        Vec3 head = target.position().add(0.0, target.getBbHeight() * 0.88, 0.0);
        level.sendParticles(ParticleTypes.CRIT, head.x, head.y, head.z, 16, 0.22, 0.18, 0.22, 0.08);
        level.playSound(null, head.x, head.y, head.z,
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.9F, 0.55F);
    }

    /**
     * Any request while the player cannot use the power or is not flying forces cruise off. A
     * request to turn it on also needs the CRUISE ability.
     */
    public static void setCruise(ServerPlayer player, boolean cruising) {
        if (!canUseHomelander(player) || !player.getAbilities().flying) {
            CRUISING.remove(player.getUUID());
            broadcastHomelanderAnim(player);
            return;
        }
        if (cruising && HomelanderAbilities.allows(player, HomelanderAbilities.Ability.CRUISE)) {
            CRUISING.add(player.getUUID());
        } else {
            CRUISING.remove(player.getUUID());
        }
        broadcastHomelanderAnim(player);
    }

    public static boolean headCrushing(ServerPlayer player) {
        return HEAD_CRUSHES.containsKey(player.getUUID());
    }

    public static boolean cruising(ServerPlayer player) {
        return CRUISING.contains(player.getUUID());
    }

    private static boolean canUseHomelander(ServerPlayer player) {
        return ModPowers.hasHomelanderPower(player) && !PowerSuppressionHandler.isSuppressed(player) && !player.isSpectator();
    }

    /**
     * A false result from the controller's tick ends the hold, and clients are told. While
     * charging, the state is rebroadcast every 5 ticks so the client charge count keeps moving.
     */
    private static void tickGrab(ServerLevel level, ServerPlayer player) {
        boolean wasHolding = HomelanderGrabController.holding(player);
        if (wasHolding && !HomelanderGrabController.tick(player, canUseHomelander(player))) {
            broadcastHomelanderAnim(player);
        } else if (HomelanderGrabController.charging(player)
                && player.tickCount % 5 == 0) {
            broadcastHomelanderAnim(player);
        }
    }

    private static void tickThrows(MinecraftServer server) {
        // Iterates over a copy, because tickThrownImpact removes entries. The overworld is the
        // fallback, and an entity found in no level is then not found there either, so its entry
        // is dropped.
        for (UUID targetId : List.copyOf(THROWS.keySet())) {
            ServerLevel targetLevel = server.overworld();
            for (ServerLevel candidate : server.getAllLevels()) {
                if (candidate.getEntity(targetId) != null) {
                    targetLevel = candidate;
                    break;
                }
            }
            tickThrownImpact(targetLevel, targetId);
        }
    }

    /**
     * Restores the flag for every crush that holds this player as its target. The crusher's entry
     * stays in HEAD_CRUSHES.
     */
    private static void restoreCrushedGravity(ServerPlayer victim) {
        if (victim == null) {
            return;
        }
        for (HeadCrushState state : HEAD_CRUSHES.values()) {
            if (state.targetId().equals(victim.getUUID())) {
                victim.setNoGravity(state.wasNoGravity());
            }
        }
    }

    /**
     * A stored value of n is gone after n level ticks. At 1 the entry is removed instead of being
     * stored as 0.
     */
    private static void tickDashCooldown(UUID id) {
        Integer cooldown = FLIGHT_DASH_COOLDOWNS.get(id);
        if (cooldown == null) {
            return;
        }
        if (cooldown <= 1) {
            FLIGHT_DASH_COOLDOWNS.remove(id);
        } else {
            FLIGHT_DASH_COOLDOWNS.put(id, cooldown - 1);
        }
    }

    private static void tickSuperPunchCooldown(UUID id) {
        Integer cooldown = SUPER_PUNCH_COOLDOWNS.get(id);
        if (cooldown == null) {
            return;
        }
        if (cooldown <= 1) {
            SUPER_PUNCH_COOLDOWNS.remove(id);
        } else {
            SUPER_PUNCH_COOLDOWNS.put(id, cooldown - 1);
        }
    }

    private static void tickHeadCrushCooldown(UUID id) {
        Integer cooldown = HEAD_CRUSH_COOLDOWNS.get(id);
        if (cooldown == null) {
            return;
        }
        if (cooldown <= 1) {
            HEAD_CRUSH_COOLDOWNS.remove(id);
        } else {
            HEAD_CRUSH_COOLDOWNS.put(id, cooldown - 1);
        }
    }

    /**
     * Aborts if the target is gone, dead, a spectator or more than 6 blocks away (36 is 6
     * squared). A 1000-point finish usually leaves the target dead, so the next tick normally ends
     * the crush here.
     */
    private static void tickHeadCrush(ServerLevel level, ServerPlayer player) {
        HeadCrushState state = HEAD_CRUSHES.get(player.getUUID());
        if (state == null) {
            return;
        }
        LivingEntity target = findHeldTarget(level, state.targetId());
        if (target == null || !target.isAlive() || target.isSpectator() || player.distanceToSqr(target) > 36.0) {
            releaseHeadCrush(player);
            broadcastHomelanderAnim(player);
            return;
        }

        // Ages 1 to 27 hold the target, age 28 deals the finishing hit, and a finished crush waits
        // until age 34 before releasing.
        int age = state.age() + 1;
        if (state.finished()) {
            if (age >= HEAD_CRUSH_DURATION_TICKS) {
                releaseHeadCrush(player);
                broadcastHomelanderAnim(player);
            } else {
                HEAD_CRUSHES.put(player.getUUID(), new HeadCrushState(state.targetId(), age, true, state.wasNoGravity()));
            }
            return;
        }

        Vec3 look = player.getLookAngle().normalize();
        if (look.lengthSqr() < 0.001) {
            look = new Vec3(0.0, 0.0, 1.0);
        }
        // The target is placed 1.18 blocks in front of the eyes and lowered by 0.86 of its height,
        // which puts its upper body level with the player's eyes.
        Vec3 holdPoint = player.getEyePosition()
                .add(look.scale(1.18))
                .add(0.0, -target.getBbHeight() * 0.86, 0.0);
        target.setNoGravity(true);
        target.fallDistance = 0.0;
        target.setDeltaMovement(Vec3.ZERO);
        // Gravity, fall distance and velocity are reset and the target is re-teleported every
        // tick, so it cannot drift or take fall damage while held.
        target.teleportTo(holdPoint.x, holdPoint.y, holdPoint.z);
        target.hurtMarked = true;
        // A grounded crusher is slowed to a fifth of their velocity each tick, which pins them in
        // place. Flying crushers keep their motion.
        if (!player.getAbilities().flying) {
            player.setDeltaMovement(player.getDeltaMovement().scale(0.2));
            player.hurtMarked = true;
        }

        Vec3 head = target.position().add(0.0, target.getBbHeight() * 0.9, 0.0);
        // Every 4th tick before the finish: particle count 3 + age / 5 (3 at age 4, 7 at age 24),
        // with the crack pitch rising by 0.015 per tick.
        if (age % 4 == 0 && age < HEAD_CRUSH_FINISH_TICK) {
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                    head.x, head.y, head.z, 3 + age / 5, 0.16, 0.12, 0.16, 0.04);
            level.playSound(null, head.x, head.y, head.z,
                    SoundEvents.BONE_BLOCK_HIT, SoundSource.PLAYERS, 0.45F, 0.65F + age * 0.015F);
        }
        if (!state.finished() && age >= HEAD_CRUSH_FINISH_TICK) {
            GoreEffects.headBurst(level, target, 70);
            GoreEffects.limbBurst(level, target, look, 32);
            // The fixed 1000 damage is not perk-scaled. Gravity is restored before the fling so
            // that the body falls naturally.
            target.hurtServer(level, player.damageSources().source(ModDamageTypes.FLIGHT_IMPACT, player), 1000.0F);
            target.setNoGravity(state.wasNoGravity());
            target.setDeltaMovement(look.scale(0.85).add(0.0, 0.15, 0.0));
            target.hurtMarked = true;
            level.playSound(null, head.x, head.y, head.z,
                    ModSounds.HEAD_EXPLODE, SoundSource.PLAYERS, 2.0F, 1.0F);
            level.playSound(null, head.x, head.y, head.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.35F, 1.35F);
            PowerFeedback.impact(level, head, 10.0F, 0.25F, 1.5F);
            // The state stays as finished so that the animation keeps running until age 34.
            HEAD_CRUSHES.put(player.getUUID(), new HeadCrushState(state.targetId(), age, true, state.wasNoGravity()));
            broadcastHomelanderAnim(player);
            return;
        } else if (age >= HEAD_CRUSH_DURATION_TICKS) {
            if (target.isAlive()) {
                target.setNoGravity(state.wasNoGravity());
            }
            HEAD_CRUSHES.remove(player.getUUID());
            broadcastHomelanderAnim(player);
            return;
        } else {
            HEAD_CRUSHES.put(player.getUUID(), new HeadCrushState(state.targetId(), age, state.finished(), state.wasNoGravity()));
        }
        // Every fifth tick the crush age is pushed to clients.
        if (age % 5 == 0) {
            broadcastHomelanderAnim(player);
        }
    }

    /**
     * Runs once per server tick, so each cruise victim gets 6 ticks of immunity however many
     * levels tick.
     */
    private static void tickCruiseTunnelHitCooldowns() {
        for (UUID id : List.copyOf(CRUISE_TUNNEL_HIT_COOLDOWNS.keySet())) {
            int cooldown = CRUISE_TUNNEL_HIT_COOLDOWNS.getOrDefault(id, 0);
            if (cooldown <= 1) {
                CRUISE_TUNNEL_HIT_COOLDOWNS.remove(id);
            } else {
                CRUISE_TUNNEL_HIT_COOLDOWNS.put(id, cooldown - 1);
            }
        }
    }

    /**
     * Blocks per tick needed before a cruise does damage and triggers the boom. Tunnel breaking
     * happens at any speed.
     */
    private static final double CRUISE_IMPACT_SPEED = 1.6;

    private static void tickCruise(ServerPlayer player) {
        UUID id = player.getUUID();
        FlightState flight = FLIGHT_STATE.get(id);
        // Resetting boomed here lets the next fast cruise boom again.
        if (!CRUISING.contains(id) || !player.getAbilities().flying) {
            if (CRUISING.remove(id)) {
                broadcastHomelanderAnim(player);
            }
            if (flight != null) {
                flight.boomed = false;
            }
            return;
        }
        ServerLevel level = player.level();
        Vec3 moved = player.getKnownMovement();
        double speed = moved.length();
        // Heads along the actual movement above 0.5 blocks per tick, and along the look vector
        // otherwise. Reach grows with speed: at 1.6 it is 2.4 + 3.52 = 5.92 blocks.
        Vec3 heading = speed > 0.5 ? moved.scale(1.0 / speed) : player.getLookAngle().normalize();
        double reach = 2.4 + speed * 2.2;
        Vec3 base = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        breakCruiseTunnel(level, player, base, heading, reach);
        player.fallDistance = 0.0;

        if (speed < CRUISE_IMPACT_SPEED) {
            return;
        }
        // FLIGHT_STATE is filled by tickFlightState, which tickLevel runs earlier in the same
        // tick, and boomed limits the boom to once per cruise.
        if (flight != null && !flight.boomed) {
            flight.boomed = true;
            cruiseSonicBoom(player);
        }
        damageCruiseTunnelEntities(level, player, base, heading, reach);
    }

    /**
     * Knocks back living entities in a box 5 blocks larger than the player: a horizontal unit push
     * of 0.55 plus a lift of 0.28, added to their velocity. It deals no damage.
     */
    private static void cruiseSonicBoom(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 pos = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        level.playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.4F, 1.3F);
        level.playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.7F, 1.6F);
        level.sendParticles(ParticleTypes.EXPLOSION, pos.x, pos.y, pos.z, 1, 0.0, 0.0, 0.0, 0.0);
        PowerFeedback.impact(level, pos, 40.0F, 0.4F, 3.0F);
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI * 2.0 * i / 16.0;
            level.sendParticles(ParticleTypes.CLOUD,
                    pos.x + Math.cos(angle) * 1.6, pos.y, pos.z + Math.sin(angle) * 1.6,
                    1, Math.cos(angle) * 0.25, 0.02, Math.sin(angle) * 0.25, 0.18);
        }
        for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(5.0),
                e -> e != player && !HomelanderGrabController.isHeld(e) && e.isAlive() && !e.isSpectator())) {
            Vec3 away = nearby.position().subtract(player.position());
            double len = Math.max(0.5, away.horizontalDistance());
            nearby.setDeltaMovement(nearby.getDeltaMovement().add(away.x / len * 0.55, 0.28, away.z / len * 0.55));
            nearby.hurtMarked = true;
        }
    }

    /**
     * Clears a 3×3×3 cube every 0.6 blocks along the heading, so the cubes overlap. A reach of
     * 5.92 gives 9 steps (0.6 to 5.4). destroyBlock is told to drop items.
     */
    private static void breakCruiseTunnel(ServerLevel level, ServerPlayer player, Vec3 base, Vec3 look, double reach) {
        for (double step = 0.6; step <= reach; step += 0.6) {
            BlockPos center = BlockPos.containing(base.add(look.scale(step)));
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-1, -1, -1), center.offset(1, 1, 1))) {
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || isIndestructible(level, pos, state)) {
                    continue;
                }
                level.destroyBlock(pos, true, player, 512);
            }
        }
    }

    /**
     * Passing Float.MAX_VALUE turns off the hardness cap, so only unbreakable blocks and the
     * protected list in canBreakThrowImpactBlock are spared.
     */
    private static boolean isIndestructible(ServerLevel level, BlockPos pos, BlockState state) {
        return state.getDestroySpeed(level, pos) < 0.0F
                || !canBreakThrowImpactBlock(level, pos, state, Float.MAX_VALUE);
    }

    /**
     * A coarse box around the path narrows the search, and intersectsCruisePath keeps only
     * entities near the segment. Each hit adds the victim to the 6-tick immunity map.
     */
    private static void damageCruiseTunnelEntities(ServerLevel level, ServerPlayer player, Vec3 base, Vec3 look, double reach) {
        Vec3 end = base.add(look.scale(reach));
        AABB tunnel = new AABB(base, end).inflate(1.35, 1.0, 1.35);
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), tunnel,
                entity -> entity != player
                        && !HomelanderGrabController.isHeld(entity)
                        && entity.isAlive()
                        && !entity.isSpectator()
                        && !CRUISE_TUNNEL_HIT_COOLDOWNS.containsKey(entity.getUUID())
                        && intersectsCruisePath(base, end, entity))) {
            target.hurtServer(level, player.damageSources().source(ModDamageTypes.FLIGHT_IMPACT, player),
                    GenericNodePerks.scaleDamage(player, POWER_KEY, CRUISE_TUNNEL_DAMAGE));
            target.setDeltaMovement(target.getDeltaMovement().scale(0.25).add(look.scale(1.55)).add(0.0, 0.18, 0.0));
            target.hurtMarked = true;
            CRUISE_TUNNEL_HIT_COOLDOWNS.put(target.getUUID(), CRUISE_TUNNEL_HIT_COOLDOWN_TICKS);
            GoreEffects.impactGore(level, target, look, CRUISE_TUNNEL_DAMAGE);
            level.sendParticles(ParticleTypes.CRIT,
                    target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(),
                    12, 0.35, 0.3, 0.35, 0.12);
        }
    }

    /**
     * Projects the target's centre onto the clamped segment. The hit radius is at least 1.2: a
     * 0.6-wide target gives 0.3 + 0.85 = 1.15, which is raised to 1.2. A near-zero path falls back
     * to a box test at the start.
     */
    private static boolean intersectsCruisePath(Vec3 start, Vec3 end, LivingEntity target) {
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        Vec3 path = end.subtract(start);
        double lengthSqr = path.lengthSqr();
        if (lengthSqr < 1.0E-3) {
            return target.getBoundingBox().inflate(0.35).contains(start);
        }
        double progress = center.subtract(start).dot(path) / lengthSqr;
        double clamped = Mth.clamp(progress, 0.0, 1.0);
        Vec3 closest = start.add(path.scale(clamped));
        double hitRadius = Math.max(1.2, target.getBbWidth() * 0.5 + 0.85);
        return center.distanceToSqr(closest) <= hitRadius * hitRadius;
    }

    /**
     * Scans a cube 4 blocks out (ceil of 3.5) and keeps positions whose centre is within 3.5 of
     * the centre block's centre, which gives a sphere.
     */
    private static void breakDashBlocks(ServerLevel level, ServerPlayer player, BlockPos center) {
        int radius = (int) Math.ceil(FLIGHT_DASH_BLOCK_RANGE);
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            if (pos.distToCenterSqr(Vec3.atCenterOf(center)) > FLIGHT_DASH_BLOCK_RANGE * FLIGHT_DASH_BLOCK_RANGE) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || isIndestructible(level, pos, state)) {
                continue;
            }
            level.destroyBlock(pos, true, player, 512);
        }
    }

    /**
     * Sphere of radius 2.35 inside a 3-block cube. This breaker has its own filter: it skips air,
     * bedrock, unbreakable blocks and blocks harder than 18, and it does not consult the list in
     * canBreakThrowImpactBlock.
     */
    private static void breakSuperPunchBlocks(ServerLevel level, ServerPlayer player, BlockPos center) {
        int radius = (int) Math.ceil(SUPER_PUNCH_BLOCK_RANGE);
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            if (pos.distToCenterSqr(Vec3.atCenterOf(center)) > SUPER_PUNCH_BLOCK_RANGE * SUPER_PUNCH_BLOCK_RANGE) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.is(Blocks.BEDROCK)) {
                continue;
            }
            float hardness = state.getDestroySpeed(level, pos);
            if (hardness < 0.0F || hardness > 18.0F) {
                continue;
            }
            level.destroyBlock(pos, true, player, 512);
        }
    }

    /**
     * The victim search is a cube 3.25 blocks out. Damage is max(3, 9 × (1 - d / 4)) with d
     * floored at 0.75: 7.3 at 0.75, 4.5 at 2, and the floor of 3 from about 2.67 on. It is not
     * perk-scaled.
     */
    private static void shockwaveSuperPunch(ServerLevel level, ServerPlayer player, Vec3 center, Vec3 look, LivingEntity directTarget) {
        AABB area = new AABB(center, center).inflate(SUPER_PUNCH_SHOCKWAVE_RANGE);
        for (LivingEntity victim : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
                entity -> entity != player && entity != directTarget && entity.isAlive() && !entity.isSpectator())) {
            Vec3 away = victim.position().add(0.0, victim.getBbHeight() * 0.35, 0.0).subtract(center);
            // A victim right at the centre is pushed along the punch direction, because
            // normalizing a zero vector would give no direction.
            if (away.lengthSqr() < 0.001) {
                away = look;
            }
            double distance = Math.max(0.75, away.length());
            float damage = (float) Math.max(3.0, SUPER_PUNCH_SPLASH_DAMAGE * (1.0 - distance / 4.0));
            victim.hurtServer(level, player.damageSources().source(ModDamageTypes.FLIGHT_IMPACT, player), damage);
            victim.setDeltaMovement(victim.getDeltaMovement().scale(0.2).add(away.normalize().scale(1.15)).add(0.0, 0.25, 0.0));
            victim.hurtMarked = true;
            // Gore is added only for hits of 5 damage or more, that is, roughly within 1.8 blocks.
            if (damage >= 5.0F) {
                GoreEffects.impactGore(level, victim, away, damage);
            }
        }
    }

    /**
     * Each candidate's box is grown by 0.65 and tested against the ray, and the candidate whose
     * entry point is closest to the eyes wins. It returns null if the ray touches no candidate.
     */
    private static LivingEntity findSuperPunchTarget(ServerPlayer player, Vec3 start, Vec3 end, Vec3 look) {
        AABB search = player.getBoundingBox()
                .expandTowards(look.scale(SUPER_PUNCH_RANGE))
                .inflate(1.15);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), search,
                entity -> entity != player && entity.isAlive() && !entity.isSpectator())) {
            Optional<Vec3> clip = target.getBoundingBox().inflate(0.65).clip(start, end);
            if (clip.isEmpty()) {
                continue;
            }
            double score = start.distanceToSqr(clip.get());
            if (score < bestScore) {
                bestScore = score;
                best = target;
            }
        }
        return best;
    }

    /**
     * Works like the punch search but with a 4.2-block ray and 0.55 box growth, and it skips
     * entities that are mid-throw.
     */
    private static LivingEntity findHeadCrushTarget(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(HEAD_CRUSH_RANGE));
        AABB search = player.getBoundingBox().expandTowards(look.scale(HEAD_CRUSH_RANGE)).inflate(1.0);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), search,
                entity -> entity != player && entity.isAlive() && !entity.isSpectator() && !THROWING_TARGETS.contains(entity.getUUID()))) {
            Optional<Vec3> clip = target.getBoundingBox().inflate(0.55).clip(start, end);
            if (clip.isEmpty()) {
                continue;
            }
            double score = start.distanceToSqr(clip.get());
            if (score < bestScore) {
                bestScore = score;
                best = target;
            }
        }
        return best;
    }

    /**
     * Null-safe, and air is rejected before the tag lookup.
     */
    public static boolean isZinc(BlockState state) {
        return state != null && !state.isAir() && state.is(ModBlockTags.POWER_SUPPRESSING_ZINC);
    }

    /**
     * Missing state or a missing or dead target drops the entry from both collections. Records are
     * immutable, so each surviving tick stores a new one with the age raised.
     */
    private static void tickThrownImpact(ServerLevel level, UUID targetId) {
        ThrownState state = THROWS.get(targetId);
        LivingEntity target = findHeldTarget(level, targetId);
        if (state == null || target == null || !target.isAlive()) {
            THROWS.remove(targetId);
            THROWING_TARGETS.remove(targetId);
            return;
        }

        int age = state.age() + 1;
        Vec3 current = target.position();
        Vec3 moved = current.subtract(state.lastPos());
        // A punched target (slamOnly) counts as a slam only on a sideways collision or block
        // overlap within 10 ticks, and is dropped after that.
        if (state.slamOnly()) {
            if (age <= 10 && (target.horizontalCollision || !level.noCollision(target, target.getBoundingBox()))) {
                // The owner may have logged off and come back null. impact then uses magic damage
                // and no perk scaling.
                impact(level, level.getServer().getPlayerList().getPlayer(state.ownerId()), target, state.charge());
                THROWS.remove(targetId);
                THROWING_TARGETS.remove(targetId);
                return;
            }
            if (age > 10) {
                THROWS.remove(targetId);
                THROWING_TARGETS.remove(targetId);
                return;
            }
            THROWS.put(targetId, new ThrownState(state.ownerId(), state.charge(), current, age, true));
            return;
        }
        boolean hitBlock = target.horizontalCollision
                || target.verticalCollision
                || !level.noCollision(target, target.getBoundingBox());
        // Thresholds are squared: moving more than about 0.21 blocks in the tick, or carrying
        // velocity above 0.4, counts as fast.
        boolean fastEnough = moved.lengthSqr() > 0.045 || target.getDeltaMovement().lengthSqr() > 0.16;
        // Arming only after 4 ticks, unless the tick's move exceeds about 0.55 blocks, keeps the
        // entity from hitting the ground it was thrown from.
        boolean armed = age > 4 || moved.lengthSqr() > 0.30;
        boolean hitHardEnough = armed && hitBlock && fastEnough;
        if (hitHardEnough) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId());
            impact(level, owner, target, state.charge());
            THROWS.remove(targetId);
            THROWING_TARGETS.remove(targetId);
            return;
        }

        // Gives up after 110 ticks, or once the target rests on the ground after 18 ticks, moving
        // less than about 0.08 blocks per tick.
        if (age > 110 || target.onGround() && age > 18 && moved.lengthSqr() < 0.006) {
            THROWS.remove(targetId);
            THROWING_TARGETS.remove(targetId);
            return;
        }

        THROWS.put(targetId, new ThrownState(state.ownerId(), state.charge(), current, age, state.slamOnly()));
    }

    /**
     * Blocks break before any damage is dealt. Target damage is 4 + 13 × charge (10.5 at 0.5)
     * before perks. Splash damage is 3 + 5.5 × charge within a cube 1.8 + 2.6 × charge out, is not
     * perk-scaled and spares the owner and the target.
     */
    private static void impact(ServerLevel level, ServerPlayer owner, LivingEntity target, float charge) {
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.45, 0.0);
        // Charges of 0.62 and above get the doubled explosion and the louder, lower blast.
        boolean heavy = charge >= 0.62F;
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, heavy ? 2 : 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.POOF, center.x, center.y, center.z,
                36 + (int) (charge * 42.0F), 0.95 + charge * 0.45, 0.55, 0.95 + charge * 0.45,
                0.15 + charge * 0.12);
        level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z,
                20 + (int) (charge * 28.0F), 0.65, 0.45, 0.65, 0.20);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, heavy ? 0.85F : 0.45F, heavy ? 1.05F : 1.35F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.0F, 0.55F + charge * 0.25F);
        breakThrowImpactBlocks(level, owner, center, charge);

        float targetDamage = 4.0F + charge * 13.0F;
        if (owner != null) {
            targetDamage = GenericNodePerks.scaleDamage(owner, POWER_KEY, targetDamage);
        }
        target.hurtServer(level, owner != null ? owner.damageSources().playerAttack(owner) : target.damageSources().magic(),
                targetDamage);
        target.fallDistance = 0.0;
        GoreEffects.impactGore(level, target, target.getDeltaMovement(), 6.0F + charge * 11.0F);

        AABB area = new AABB(center, center).inflate(1.8 + charge * 2.6);
        for (LivingEntity victim : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
                entity -> entity.isAlive() && !entity.isSpectator() && entity != owner && entity != target)) {
            Vec3 away = victim.position().subtract(center);
            // A victim at the exact centre is pushed straight up instead.
            if (away.lengthSqr() < 0.001) {
                away = new Vec3(0.0, 0.1, 0.0);
            }
            victim.hurtServer(level, owner != null ? owner.damageSources().playerAttack(owner) : victim.damageSources().magic(),
                    3.0F + charge * 5.5F);
            victim.setDeltaMovement(victim.getDeltaMovement().scale(0.25)
                    .add(away.normalize().scale(0.65 + charge * 1.35))
                    .add(0.0, 0.18 + charge * 0.34, 0.0));
            victim.hurtMarked = true;
            victim.fallDistance = 0.0;
        }
    }

    /**
     * Example at charge 0.5: radius 2.825, hardness cap 5.0, at most 21 blocks, scanned within a
     * 3-block cube. Blocks within 1.225 always break if breakable. Further out, the cap shrinks
     * toward the edge, and at distance 2.0 only hardness up to 5.0 × 0.669 = 3.35 breaks.
     */
    private static void breakThrowImpactBlocks(ServerLevel level, ServerPlayer owner, Vec3 center, float charge) {
        float clampedCharge = Mth.clamp(charge, 0.0F, 1.0F);
        double radius = THROW_IMPACT_BLOCK_RADIUS_BASE + clampedCharge * THROW_IMPACT_BLOCK_RADIUS_CHARGED;
        float maxHardness = THROW_IMPACT_MAX_HARDNESS_BASE + clampedCharge * THROW_IMPACT_MAX_HARDNESS_CHARGED;
        int maxBlocks = 4 + Math.round(clampedCharge * 34.0F);
        BlockPos origin = BlockPos.containing(center);
        int wholeRadius = (int) Math.ceil(radius);
        int broken = 0;

        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-wholeRadius, -wholeRadius, -wholeRadius),
                origin.offset(wholeRadius, wholeRadius, wholeRadius))) {
            // The block limit ends the scan outright, so the blocks that break are the first
            // qualifying ones in the cube's iteration order.
            if (broken >= maxBlocks) {
                return;
            }
            double distance = Math.sqrt(pos.distToCenterSqr(center.x, center.y, center.z));
            if (distance > radius) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            if (!canBreakThrowImpactBlock(level, pos, state, maxHardness)) {
                continue;
            }

            float edgeFalloff = (float) (1.0 - distance / Math.max(0.001, radius));
            float hardness = state.getDestroySpeed(level, pos);
            boolean guaranteedCore = distance <= 0.95 + clampedCharge * 0.55;
            boolean chargeWins = hardness <= maxHardness * (0.45F + edgeFalloff * 0.75F);
            if (!guaranteedCore && !chargeWins) {
                continue;
            }

            level.destroyBlock(pos, true, owner, 512);
            broken++;
        }
    }

    /**
     * Rejects air, unbreakable blocks, portals, command and structure blocks, barriers and
     * bedrock, then anything harder than the given cap.
     */
    private static boolean canBreakThrowImpactBlock(ServerLevel level, BlockPos pos, BlockState state, float maxHardness) {
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F) {
            return false;
        }
        if (state.is(Blocks.BEDROCK)
                || state.is(Blocks.BARRIER)
                || state.is(Blocks.END_PORTAL_FRAME)
                || state.is(Blocks.END_PORTAL)
                || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.COMMAND_BLOCK)
                || state.is(Blocks.CHAIN_COMMAND_BLOCK)
                || state.is(Blocks.REPEATING_COMMAND_BLOCK)
                || state.is(Blocks.STRUCTURE_BLOCK)
                || state.is(Blocks.STRUCTURE_VOID)) {
            return false;
        }

        float hardness = state.getDestroySpeed(level, pos);
        return hardness <= maxHardness;
    }

    /**
     * Removes the crush and restores the saved gravity flag if the target is still alive. It looks
     * only in the crusher's level and does nothing when no crush is active.
     */
    private static void releaseHeadCrush(ServerPlayer player) {
        HeadCrushState state = HEAD_CRUSHES.remove(player.getUUID());
        if (state == null) {
            return;
        }
        LivingEntity target = findHeldTarget(player.level(), state.targetId());
        if (target != null && target.isAlive()) {
            target.setNoGravity(state.wasNoGravity());
            target.fallDistance = 0.0;
        }
    }

    /**
     * The last animation payload sent for each player and the game time it was sent, used to
     * suppress repeats.
     */
    private static final Map<UUID, LastAnim> LAST_ANIM = new HashMap<>();
    /**
     * Multiplied by 4 here, giving the 40-tick interval after which an unchanged active animation
     * state is sent again.
     */
    private static final int PUNCH_SLAM_TICKS = 10;

    private record LastAnim(HomelanderAnimSyncPayload payload, long sent) {}

    /**
     * Snapshots grab, charge, cruise, crush and flight state. An identical payload is skipped when
     * idle, or when sent less than 40 ticks ago; otherwise it goes to every player in the same
     * level within 128 blocks who has the channel, the player included. The cache updates even if
     * no one can receive it.
     */
    static void broadcastHomelanderAnim(ServerPlayer player) {
        HomelanderAnimSyncPayload payload = new HomelanderAnimSyncPayload(
                player.getUUID(),
                HomelanderGrabController.heldId(player),
                HomelanderGrabController.age(player),
                HomelanderGrabController.charging(player),
                HomelanderGrabController.chargeTicks(player),
                CRUISING.contains(player.getUUID()),
                HEAD_CRUSHES.containsKey(player.getUUID()),
                HEAD_CRUSHES.get(player.getUUID()) == null ? 0 : HEAD_CRUSHES.get(player.getUUID()).age(),
                player.getAbilities().flying);
        long now = player.level().getGameTime();
        LastAnim last = LAST_ANIM.get(player.getUUID());
        // A negative grab id counts as not holding. Idle means nothing active, including flight.
        boolean idle = payload.grabTargetId() < 0 && !payload.chargingThrow()
                && !payload.cruising() && !payload.headCrushing() && !payload.flying();
        if (last != null && last.payload().equals(payload)
                && (idle || now - last.sent() < PUNCH_SLAM_TICKS * 4L)) {
            return;
        }
        LAST_ANIM.put(player.getUUID(), new LastAnim(payload, now));
        Vec3 position = player.position();
        for (ServerPlayer viewer : player.level().players()) {
            if (viewer.distanceToSqr(position) <= 128.0 * 128.0
                    && ServerPlayNetworking.canSend(viewer, HomelanderAnimSyncPayload.TYPE)) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
    }

    /**
     * Resolves a UUID in one level only, and returns null when the entity is absent or not living.
     */
    private static LivingEntity findHeldTarget(ServerLevel level, UUID targetId) {
        return level.getEntity(targetId) instanceof LivingEntity living ? living : null;
    }

    /**
     * Scans a 7×7×7 cube (343 block reads) and keeps positions within 3 blocks by integer
     * distance. It runs on every level tick for every power holder and again on each damage check.
     */
    public static boolean isZincWeakened(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos center = player.blockPosition();
        int radius = (int) Math.ceil(ZINC_WEAKNESS_RANGE);
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius))) {
            if (pos.distSqr(center) > ZINC_WEAKNESS_RANGE * ZINC_WEAKNESS_RANGE) {
                continue;
            }
            if (isZinc(level.getBlockState(pos))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-player reserve state. pendingDrain never exceeds reserve, rechargeDelayTicks counts down
     * only during allowed recharge, and broken stays set until the reserve reaches 25.
     */
    private static final class DurabilityState {
        private float reserve = MAX_DURABILITY;
        private float pendingDrain;
        private int rechargeDelayTicks;
        private boolean broken;
    }

    /**
     * targetId names the crushed entity, age counts ticks since the crush began, finished is set
     * once the finishing hit lands, and wasNoGravity is the target's original flag, restored on
     * every exit.
     */
    private record HeadCrushState(UUID targetId, int age, boolean finished, boolean wasNoGravity) {
    }

    /**
     * ownerId may no longer resolve to an online player. lastPos is used to measure each tick's
     * movement, and slamOnly marks punched targets, which use the shorter 10-tick wall test.
     */
    private record ThrownState(UUID ownerId, float charge, Vec3 lastPos, int age, boolean slamOnly) {
    }
}
