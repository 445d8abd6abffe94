/*
 * Runs server-side combat behaviour for mobs whose CompoundVData carries a power or a mutation.
 * activate records a RuntimeState per mob UUID and appends the UUID to a queue for its dimension.
 * At the end of each level tick, tickLevel rotates through up to 48 queued mobs, drops ones that
 * died, changed level or lost their data, and every four to six ticks calls tickPhenotype.
 * tickPhenotype picks a target, refreshes passive effects, then runs the mutation behaviour and
 * the power behaviour, each gated by its own cooldown in RuntimeState. Duplication spawns
 * short-lived tagged echo copies whose UUIDs are kept in ACTIVE_ECHOES. register must run before
 * any of this is driven, and server stop discards echoes and empties all state.
 */
package net.lorvaren.compoundvmod.v;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder: every map and set below is shared across all levels and is touched only from
 * the server tick and entity events that register hooks up.
 */
public final class VPowerMobAi {
    /**
     * Entity tag that marks duplication echoes; echoes are refused by activate, never chosen as
     * combat targets, and removed on load unless their UUID is in ACTIVE_ECHOES.
     */
    public static final String ECHO_TAG = "compoundvmod.universal_v_echo";

    /**
     * Upper bound on queue entries handled per level per tick; larger queues are served over
     * several ticks in rotation.
     */
    private static final int MAX_MOBS_PER_LEVEL_TICK = 48;
    /**
     * Base spacing in ticks between behaviour passes for one mob; a random 0 to 2 extra ticks is
     * added on each reschedule.
     */
    private static final int THINK_INTERVAL = 4;
    /**
     * Ticks an echo lives before cleanupExpiredEcho discards it; also the duration of its Glowing
     * effect.
     */
    private static final int ECHO_LIFETIME = 200;
    /**
     * V_DUST marks power mobs, telekinesis beams, echo spawns and durability triggers; HEAT_DUST
     * draws heat-vision beams; MUTATION_DUST marks mutated mobs and unstable bursts.
     */
    private static final DustParticleOptions V_DUST = new DustParticleOptions(0x8b36c7, 0.82F);
    private static final DustParticleOptions HEAT_DUST = new DustParticleOptions(0xff3b24, 0.92F);
    private static final DustParticleOptions MUTATION_DUST = new DustParticleOptions(0x26102f, 1.05F);
    /**
     * Per-mob runtime state keyed by UUID; every key here also sits in one dimension queue,
     * because activate, tickLevel and deactivate add and drop the two together.
     */
    private static final Map<UUID, RuntimeState> TRACKED = new HashMap<>();
    /**
     * Round-robin queue of tracked UUIDs per dimension; tickLevel pops from the head and pushes
     * survivors back on the tail, and an empty queue is removed from the map.
     */
    private static final Map<ResourceKey<Level>, ArrayDeque<UUID>> LEVEL_QUEUES = new HashMap<>();
    /**
     * UUIDs of echoes spawned by this runtime; the ENTITY_LOAD handler uses membership to tell
     * live echoes from stale ones.
     */
    private static final Set<UUID> ACTIVE_ECHOES = new HashSet<>();
    /**
     * Power ids handled by tickPower; register compares this set to VExpressions.powerIds() and
     * refuses to start on any difference.
     */
    private static final Set<String> SUPPORTED_POWERS = Set.of(
            "enhanced_strength", "durability", "regeneration", "burst_speed", "enhanced_senses",
            "mass_increase", "charge", "heat_vision", "electricity", "telekinesis",
            "teleportation", "duplication", "necrotic_regeneration", "frenzy");
    /**
     * Mutation ids handled by tickMutation, checked against VExpressions.mutationIds() the same
     * way.
     */
    private static final Set<String> SUPPORTED_MUTATIONS = Set.of(
            "feral_tissue", "necrotic_growth", "hypertrophy", "unstable_growth", "sensory_overgrowth");
    /**
     * Guards register so event handlers are attached once even if register is called again.
     */
    private static boolean registered;

    private VPowerMobAi() {
    }

    /**
     * Attaches the load, end-of-level-tick and server-stopped handlers after checking that the
     * expression registry lists exactly the powers and mutations this class switches on.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Set.copyOf removes ordering and duplicates from the registry lists, so only membership
        // is compared; an id present on one side alone fails startup instead of silently doing
        // nothing in the switch.
        if (!SUPPORTED_POWERS.equals(Set.copyOf(VExpressions.powerIds()))
                || !SUPPORTED_MUTATIONS.equals(Set.copyOf(VExpressions.mutationIds()))) {
            throw new IllegalStateException("Universal V expression registry and mob AI modules are out of sync");
        }
        // Echoes not spawned during this runtime (e.g. loaded from a saved chunk) are removed.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity.entityTags().contains(ECHO_TAG) && !ACTIVE_ECHOES.contains(entity.getUUID())) {
                entity.discard();
            }
        });
        // Each level gets its own pass, so a mob is only served while the level it was queued
        // under is ticking.
        ServerTickEvents.END_LEVEL_TICK.register(VPowerMobAi::tickLevel);
        // Runtime state is only in memory, so it is dropped when the server stops; the handlers
        // stay attached for the next start.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearRuntime());
    }

    /**
     * Starts tracking a mob; does nothing for non-Mob entities, client-side levels, null data,
     * data with neither power nor mutation, or echoes.
     */
    static void activate(LivingEntity entity, CompoundVData data) {
        if (!(entity instanceof Mob mob) || !(entity.level() instanceof ServerLevel level)
                || data == null || (!data.hasPower() && !data.hasMutation())
                || entity.entityTags().contains(ECHO_TAG)) {
            return;
        }
        UUID id = mob.getUUID();
        RuntimeState existing = TRACKED.get(id);
        // A mob already tracked keeps its queue slot and cooldowns; only the weak reference is
        // swapped to the given instance.
        if (existing != null) {
            existing.mob = new WeakReference<>(mob);
            return;
        }
        RuntimeState state = new RuntimeState(mob, level.dimension());
        // Random 0 to 4 tick offset spreads first thinks so mobs activated together do not all act
        // on the same tick.
        state.nextThinkTick = level.getGameTime() + mob.getRandom().nextInt(THINK_INTERVAL + 1);
        TRACKED.put(id, state);
        // The queue is keyed by the dimension at activation time; RuntimeState stores the same key
        // so deactivate can find it.
        LEVEL_QUEUES.computeIfAbsent(level.dimension(), ignored -> new ArrayDeque<>()).addLast(id);
    }

    /**
     * Stops tracking the entity, discards its echo and removes its UUID from the dimension queue;
     * untracked entities are ignored.
     */
    static void deactivate(LivingEntity entity) {
        RuntimeState state = TRACKED.remove(entity.getUUID());
        if (state == null) {
            return;
        }
        cleanupEcho(state);
        ArrayDeque<UUID> queue = LEVEL_QUEUES.get(state.dimension);
        if (queue != null) {
            // ArrayDeque.remove(Object) scans the whole queue, so this is linear in the number of
            // mobs tracked in that dimension.
            queue.remove(entity.getUUID());
            if (queue.isEmpty()) {
                LEVEL_QUEUES.remove(state.dimension);
            }
        }
    }

    /** Returns the number of mobs with live Universal V phenotype runtime state. */
    public static int trackedMobCount() {
        // Includes entries whose mob is gone but has not yet been visited and dropped by
        // tickLevel.
        return TRACKED.size();
    }

    /**
     * Serves one slice of this level's queue: each visited UUID is either dropped for good or
     * pushed back to the tail, so every tracked mob is reached in turn.
     */
    private static void tickLevel(ServerLevel level) {
        ArrayDeque<UUID> queue = LEVEL_QUEUES.get(level.dimension());
        if (queue == null || queue.isEmpty()) {
            return;
        }
        // Budget is fixed before the loop so requeued ids are not visited twice in one tick; with
        // 100 queued ids, 48 are handled now and each mob comes round again about every third
        // tick.
        int budget = Math.min(MAX_MOBS_PER_LEVEL_TICK, queue.size());
        long now = level.getGameTime();
        for (int i = 0; i < budget; i++) {
            UUID id = queue.pollFirst();
            if (id == null) {
                break;
            }
            RuntimeState state = TRACKED.get(id);
            Mob mob = state == null ? null : state.mob.get();
            CompoundVData data = mob == null ? null : mob.getAttached(VEntityAttachments.COMPOUND_V);
            // Any failure here drops the mob from TRACKED and, by skipping the re-add below, from
            // the queue; a mob in another level is dropped even if it is alive.
            if (state == null || mob == null || !mob.isAlive()
                    || mob.level() != level || data == null || (!data.hasPower() && !data.hasMutation())) {
                if (state != null) {
                    cleanupEcho(state);
                }
                TRACKED.remove(id);
                continue;
            }
            // Echo expiry is checked on every visit, not only on think ticks, so an echo is
            // discarded soon after its lifetime ends.
            cleanupExpiredEcho(level, state, now);
            if (now >= state.nextThinkTick) {
                // Rescheduled before acting so the next pass is 4 to 6 ticks away whatever the
                // behaviour does.
                state.nextThinkTick = now + THINK_INTERVAL + mob.getRandom().nextInt(3);
                tickPhenotype(level, mob, data, state, now);
            }
            // Survivors go to the tail, which is what keeps the rotation fair when the queue is
            // longer than the budget.
            queue.addLast(id);
        }
        if (queue.isEmpty()) {
            LEVEL_QUEUES.remove(level.dimension());
        }
    }

    /**
     * One behaviour pass: target choice first, because the passive, mutation and power steps all
     * act on the chosen target.
     */
    private static void tickPhenotype(ServerLevel level, Mob mob, CompoundVData data,
                                      RuntimeState state, long now) {
        LivingEntity target = selectTarget(level, mob, data);
        // A null choice leaves the mob's own target untouched; only a different non-null choice
        // overwrites it.
        if (target != null && mob.getTarget() != target) {
            mob.setTarget(target);
        }
        // Passive effects run about once a second; their 35-tick durations outlast the gap so they
        // stay applied while the mob is tracked.
        if (now >= state.nextPassiveTick) {
            state.nextPassiveTick = now + 20L;
            applyPassiveExpression(level, mob, data, target, state, now);
        }
        // Mutation runs before power, each with its own cooldown field, so a mob with both can use
        // both in one pass.
        if (data.hasMutation()) {
            tickMutation(level, mob, target, data, state, now);
        }
        if (data.hasPower()) {
            tickPower(level, mob, target, data, state, now);
        }
    }

    /**
     * Dispatches on the power id; ids outside the switch do nothing, which register rules out by
     * matching SUPPORTED_POWERS against the registry.
     */
    private static void tickPower(ServerLevel level, Mob mob, LivingEntity target,
                                  CompoundVData data, RuntimeState state, long now) {
        switch (data.power()) {
            case "heat_vision" -> heatVision(level, mob, target, data, state, now);
            case "electricity" -> electricity(level, mob, target, data, state, now);
            case "telekinesis" -> telekinesis(level, mob, target, data, state, now);
            case "teleportation" -> teleportation(level, mob, target, data, state, now);
            case "duplication" -> duplication(level, mob, target, data, state, now);
            case "regeneration" -> regeneration(level, mob, target, data, state, now, false);
            case "necrotic_regeneration" -> regeneration(level, mob, target, data, state, now, true);
            case "burst_speed" -> burstSpeed(level, mob, target, data, state, now);
            case "enhanced_strength" -> enhancedStrength(level, mob, target, data, state, now);
            case "durability" -> durability(level, mob, target, data, state, now);
            case "enhanced_senses" -> enhancedSenses(level, mob, target, data, state, now);
            case "mass_increase" -> massIncrease(level, mob, target, data, state, now);
            case "charge" -> charge(level, mob, target, data, state, now);
            case "frenzy" -> frenzy(level, mob, target, data, state, now);
            default -> {
            }
        }
    }

    /**
     * Grants hidden Resistance, Strength and Slowness according to power and mutation, then
     * sometimes emits ambient dust.
     */
    private static void applyPassiveExpression(ServerLevel level, Mob mob, CompoundVData data,
                                               LivingEntity target, RuntimeState state, long now) {
        String power = data.power();
        String mutation = data.mutation();
        if ("durability".equals(power) || "mass_increase".equals(power)
                || "hypertrophy".equals(mutation)) {
            // Only mass_increase with hypertrophy gives amplifier 1, that is Resistance II; every
            // other qualifying mix gets Resistance I.
            int amplifier = "mass_increase".equals(power) && "hypertrophy".equals(mutation) ? 1 : 0;
            mob.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 35, amplifier,
                    false, false, false));
        }
        if ("enhanced_strength".equals(power) || "frenzy".equals(power)
                || "hypertrophy".equals(mutation)) {
            mob.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 35, 0, false, false, false));
        }
        if ("mass_increase".equals(power)) {
            mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 35, 0, false, false, false));
        }
        // Fires only when this call lands on the tick where game time modulo 40 equals the entity
        // id modulo 40; ids give each mob a different phase, and since passes are about 20 ticks
        // apart the dust appears only now and then.
        if (now % 40L == Math.floorMod(mob.getId(), 40)) {
            level.sendParticles(data.hasMutation() ? MUTATION_DUST : V_DUST, mob.getX(),
                    mob.getY() + mob.getBbHeight() * 0.55D, mob.getZ(), 3,
                    mob.getBbWidth() * 0.32D, mob.getBbHeight() * 0.25D, mob.getBbWidth() * 0.32D, 0.0D);
        }
    }

    /**
     * Ranged beam within 24 blocks: backs off when closer than 4, closes in without line of sight,
     * otherwise burns the target when off cooldown.
     */
    private static void heatVision(ServerLevel level, Mob mob, LivingEntity target,
                                   CompoundVData data, RuntimeState state, long now) {
        if (!validTarget(mob, target, 24.0D)) {
            return;
        }
        double distance = Math.sqrt(mob.distanceToSqr(target));
        mob.getLookControl().setLookAt(target, 35.0F, 35.0F);
        // Retreating takes priority over firing, so a target inside 4 blocks is never beamed until
        // the mob has opened distance.
        if (distance < 4.0D) {
            retreatFrom(mob, target, 6.0D, 1.15D);
            return;
        }
        if (!mob.hasLineOfSight(target)) {
            mob.getNavigation().moveTo(target, 1.05D);
            return;
        }
        if (now < state.nextPowerTick) {
            return;
        }
        Vec3 from = mob.getEyePosition();
        // Beam end sits 35 percent of the way from the target's eyes toward a point at 55 percent
        // of its height, so it hits the upper body.
        Vec3 to = target.getEyePosition().lerp(target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D), 0.35D);
        drawLine(level, HEAT_DUST, from, to, 18);
        float damage = scaledDamage(data, 4.5F);
        target.hurtServer(level, level.damageSources().indirectMagic(mob, mob), damage);
        target.igniteForSeconds(2.0F);
        level.playSound(null, mob.getX(), mob.getEyeY(), mob.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 0.35F, 1.8F);
        // With power control 0.5, cooldown(data, 55, mob) gives round(55 × 0.97) = 53 plus 0 to 7,
        // so 53 to 60 ticks.
        state.nextPowerTick = now + cooldown(data, 55, mob);
    }

    /**
     * Chain lightning: hits the target, then jumps up to two more times to the nearest unhit area
     * enemy within 5 blocks of the previous victim.
     */
    private static void electricity(ServerLevel level, Mob mob, LivingEntity target,
                                    CompoundVData data, RuntimeState state, long now) {
        if (!validTarget(mob, target, 18.0D)) {
            return;
        }
        if (!mob.hasLineOfSight(target)) {
            mob.getNavigation().moveTo(target, 1.08D);
            return;
        }
        if (now < state.nextPowerTick) {
            return;
        }
        List<LivingEntity> chain = new ArrayList<>();
        chain.add(target);
        Set<UUID> used = new HashSet<>();
        used.add(mob.getUUID());
        used.add(target.getUUID());
        LivingEntity cursor = target;
        // Each hop searches around the last victim rather than the mob, and used stops the chain
        // from returning to the mob or an earlier victim.
        for (int hop = 0; hop < 2; hop++) {
            LivingEntity origin = cursor;
            LivingEntity next = level.getEntitiesOfClass(LivingEntity.class,
                            origin.getBoundingBox().inflate(5.0D),
                            candidate -> !used.contains(candidate.getUUID())
                                    && isAreaEnemy(mob, candidate))
                    .stream()
                    .min(Comparator.comparingDouble(origin::distanceToSqr))
                    .orElse(null);
            if (next == null) {
                break;
            }
            chain.add(next);
            used.add(next.getUUID());
            cursor = next;
        }
        Vec3 from = mob.getEyePosition();
        for (int i = 0; i < chain.size(); i++) {
            LivingEntity struck = chain.get(i);
            Vec3 to = struck.position().add(0.0D, struck.getBbHeight() * 0.6D, 0.0D);
            drawElectricLine(level, from, to, 11);
            // Base damage falls with position in the chain, floored at 2: 4.5, 3.4, then 2.3, each
            // then passed through scaledDamage.
            struck.hurtServer(level, level.damageSources().indirectMagic(mob, mob),
                    scaledDamage(data, Math.max(2.0F, 4.5F - i * 1.1F)));
            // Slowness II lasts longer further down the chain: 28, 34 and 40 ticks.
            struck.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 28 + i * 6, 1,
                    false, true, true));
            // Each arc starts where the previous one ended, so the drawn chain runs mob to target
            // to each jump in order.
            from = to;
        }
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 0.65F, 1.55F);
        state.nextPowerTick = now + cooldown(data, 72, mob);
    }

    /**
     * Throws the target away from the mob with an upward kick and light damage, when in range, in
     * sight and off cooldown.
     */
    private static void telekinesis(ServerLevel level, Mob mob, LivingEntity target,
                                    CompoundVData data, RuntimeState state, long now) {
        if (!validTarget(mob, target, 16.0D)) {
            return;
        }
        if (!mob.hasLineOfSight(target)) {
            mob.getNavigation().moveTo(target, 1.0D);
            return;
        }
        if (now < state.nextPowerTick) {
            return;
        }
        Vec3 away = target.position().subtract(mob.position());
        // Directly overlapping positions give no direction to normalise, so the mob's look vector
        // is used instead.
        if (away.lengthSqr() < 0.01D) {
            away = mob.getLookAngle();
        }
        // Horizontal strength grows with power control: at 0.5 the push is 0.78 + 0.225 = 1.005
        // along the away direction, plus 0.55 upward, added to 20 percent of the target's existing
        // motion.
        Vec3 impulse = away.normalize().scale(0.78D + data.powerControl() * 0.45D)
                .add(0.0D, 0.55D, 0.0D);
        target.setDeltaMovement(target.getDeltaMovement().scale(0.2D).add(impulse));
        // Marks the velocity change so the server sends it to clients instead of leaving it to the
        // next physics update.
        target.hurtMarked = true;
        target.hurtServer(level, level.damageSources().indirectMagic(mob, mob), scaledDamage(data, 3.0F));
        drawLine(level, V_DUST, mob.getEyePosition(), target.getBoundingBox().getCenter(), 14);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(),
                target.getY() + target.getBbHeight() * 0.55D, target.getZ(),
                12, 0.35D, 0.45D, 0.35D, 0.08D);
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 0.45F, 1.85F);
        state.nextPowerTick = now + cooldown(data, 64, mob);
    }

    /**
     * Blinks near the target when hit by a mob since the last check, or when a target within 20
     * blocks is at least 5 blocks away.
     */
    private static void teleportation(ServerLevel level, Mob mob, LivingEntity target,
                                      CompoundVData data, RuntimeState state, long now) {
        int hurtTimestamp = mob.getLastHurtByMobTimestamp();
        // A hit counts once: the stored timestamp is updated on every call, including during
        // cooldown, so a hit that lands while cooling down is not acted on later.
        boolean freshlyHurt = hurtTimestamp > 0 && hurtTimestamp != state.lastHurtTimestamp;
        state.lastHurtTimestamp = hurtTimestamp;
        if (now < state.nextPowerTick || (!freshlyHurt && !validTarget(mob, target, 20.0D))) {
            return;
        }
        // Without a fresh hit, a target inside 5 blocks (25 squared) is already close enough and
        // the mob stays put.
        if (!freshlyHurt && target != null && mob.distanceToSqr(target) < 25.0D) {
            return;
        }
        Vec3 destination = findTeleportSpot(level, mob, target);
        if (destination == null) {
            return;
        }
        Vec3 from = mob.position();
        level.sendParticles(ParticleTypes.PORTAL, from.x, from.y + mob.getBbHeight() * 0.5D, from.z,
                24, 0.35D, 0.5D, 0.35D, 0.12D);
        mob.teleportTo(destination.x, destination.y, destination.z);
        mob.getNavigation().stop();
        mob.setDeltaMovement(Vec3.ZERO);
        // Motion and fall distance are zeroed so the jump does not carry speed or fall damage to
        // the new spot.
        mob.fallDistance = 0.0D;
        mob.hurtMarked = true;
        level.sendParticles(ParticleTypes.PORTAL, destination.x,
                destination.y + mob.getBbHeight() * 0.5D, destination.z, 32, 0.42D, 0.55D, 0.42D, 0.15D);
        level.playSound(null, destination.x, destination.y, destination.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.7F, 1.45F);
        // Escaping a hit uses the longer base cooldown, 80 ticks against 62 for closing on a
        // target.
        state.nextPowerTick = now + cooldown(data, freshlyHurt ? 80 : 62, mob);
    }

    /**
     * Spawns one short-lived copy of the mob beside it and redirects nearby hostiles that target
     * the mob onto the copy; only one echo exists per mob at a time.
     */
    private static void duplication(ServerLevel level, Mob mob, LivingEntity target,
                                   CompoundVData data, RuntimeState state, long now) {
        if (target == null || now < state.nextPowerTick || liveEcho(state) != null) {
            return;
        }
        Entity created = mob.getType().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (!(created instanceof Mob echo)) {
            return;
        }
        // Rotating the look vector 90 degrees in the horizontal plane gives a sideways axis;
        // looking straight up or down leaves almost nothing, so a fixed x axis is used.
        Vec3 side = new Vec3(-mob.getLookAngle().z, 0.0D, mob.getLookAngle().x);
        if (side.lengthSqr() < 0.01D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // Spawned 1.2 blocks to a random side of the mob.
        side = side.normalize().scale(mob.getRandom().nextBoolean() ? 1.2D : -1.2D);
        echo.setPos(mob.getX() + side.x, mob.getY(), mob.getZ() + side.z);
        echo.setYRot(mob.getYRot());
        echo.setXRot(mob.getXRot());
        echo.addTag(ECHO_TAG);
        // Health is capped at 6, so the echo dies quickly while hostiles are turned onto it.
        echo.setHealth(Math.min(6.0F, echo.getMaxHealth()));
        echo.addEffect(new MobEffectInstance(MobEffects.GLOWING, ECHO_LIFETIME, 0, false, false, false));
        // The UUID is recorded before spawning so that, if the load event fires for the echo, the
        // handler in register keeps it; a failed spawn removes it again.
        ACTIVE_ECHOES.add(echo.getUUID());
        if (!level.addFreshEntity(echo)) {
            ACTIVE_ECHOES.remove(echo.getUUID());
            return;
        }
        state.echo = new WeakReference<>(echo);
        state.echoId = echo.getUUID();
        state.echoExpiresAt = now + ECHO_LIFETIME;
        // Only Enemy mobs within 12 blocks whose current target is this mob are switched to the
        // echo.
        for (Mob hostile : level.getEntitiesOfClass(Mob.class,
                mob.getBoundingBox().inflate(12.0D),
                candidate -> candidate instanceof Enemy && candidate.getTarget() == mob)) {
            hostile.setTarget(echo);
        }
        level.sendParticles(V_DUST, echo.getX(), echo.getY() + echo.getBbHeight() * 0.5D, echo.getZ(),
                20, 0.42D, 0.55D, 0.42D, 0.03D);
        level.playSound(null, echo.getX(), echo.getY(), echo.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 0.55F, 1.3F);
        // Base 360 ticks makes duplication the slowest power; the echo lifetime of 200 ticks ends
        // well before the next one.
        state.nextPowerTick = now + cooldown(data, 360, mob);
    }

    /**
     * Heals the mob in steps while it is hurt, retreating from a target within 8 blocks; the
     * necrotic variant heals more, runs faster and steps more often.
     */
    private static void regeneration(ServerLevel level, Mob mob, LivingEntity target,
                                     CompoundVData data, RuntimeState state, long now, boolean necrotic) {
        if (mob.getHealth() >= mob.getMaxHealth() || now < state.nextPowerTick) {
            return;
        }
        if (target != null && mob.distanceToSqr(target) < 64.0D) {
            retreatFrom(mob, target, 6.5D, necrotic ? 1.18D : 1.05D);
        }
        // At power control 0.5 each step heals 1.125 for the normal variant and 1.625 for the
        // necrotic one.
        float heal = (necrotic ? 1.25F : 0.75F) + data.powerControl() * 0.75F;
        mob.heal(heal);
        level.sendParticles(necrotic ? ParticleTypes.SOUL : ParticleTypes.HAPPY_VILLAGER,
                mob.getX(), mob.getY() + mob.getBbHeight() * 0.55D, mob.getZ(),
                necrotic ? 5 : 3, 0.28D, 0.35D, 0.28D, 0.02D);
        // Fixed spacing, not passed through cooldown, so power control affects heal size but not
        // frequency.
        state.nextPowerTick = now + (necrotic ? 15L : 22L);
    }

    /**
     * Dashes toward a distant target, keeps sprinting during the dash, and at close range strikes
     * and backs away.
     */
    private static void burstSpeed(ServerLevel level, Mob mob, LivingEntity target,
                                   CompoundVData data, RuntimeState state, long now) {
        if (!validTarget(mob, target, 22.0D)) {
            return;
        }
        double distanceSqr = mob.distanceToSqr(target);
        if (now < state.nextPowerTick) {
            // While cooling down the mob only sprints, and only inside the dash window set below.
            if (now < state.dashUntil) {
                mob.getNavigation().moveTo(target, 1.55D);
            }
            return;
        }
        // 10 is a squared distance, about 3.16 blocks; beyond it the mob dashes, inside it the mob
        // strikes.
        if (distanceSqr > 10.0D) {
            Vec3 direction = target.position().subtract(mob.position()).normalize();
            mob.setDeltaMovement(mob.getDeltaMovement().scale(0.25D)
                    .add(direction.scale(0.75D + data.powerControl() * 0.35D))
                    .add(0.0D, 0.12D, 0.0D));
            mob.hurtMarked = true;
            mob.getNavigation().moveTo(target, 1.65D);
            // The dash window ends 2 ticks after the short 12-tick cooldown, so the next pass can
            // dash again or strike as soon as the mob is close.
            state.dashUntil = now + 14L;
            state.nextPowerTick = now + 12L;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mob.getX(), mob.getY() + 0.45D,
                    mob.getZ(), 8, 0.28D, 0.25D, 0.28D, 0.06D);
        } else {
            // Hit-and-run: strike, then retreat 5 blocks, with the longer 42-base cooldown before
            // the next dash or strike.
            meleeStrike(level, mob, target, scaledDamage(data, 4.0F), 0.85D);
            retreatFrom(mob, target, 5.0D, 1.35D);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.BREEZE_WHIRL, SoundSource.HOSTILE, 0.55F, 1.25F);
            state.nextPowerTick = now + cooldown(data, 42, mob);
        }
    }

    /**
     * Walks up to the target and lands a heavy melee hit with full knockback once within 3.5
     * blocks (12.25 squared).
     */
    private static void enhancedStrength(ServerLevel level, Mob mob, LivingEntity target,
                                         CompoundVData data, RuntimeState state, long now) {
        if (!validTarget(mob, target, 20.0D)) {
            return;
        }
        if (mob.distanceToSqr(target) > 12.25D) {
            mob.getNavigation().moveTo(target, 1.18D);
            return;
        }
        if (now < state.nextPowerTick) {
            return;
        }
        meleeStrike(level, mob, target, scaledDamage(data, 5.0F), 1.0D);
        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(), 10, 0.3D, 0.35D, 0.3D, 0.08D);
        state.nextPowerTick = now + cooldown(data, 28, mob);
    }

    /**
     * Reacts to a new hit from a mob with Resistance II and a shove to the attacker if it is
     * within 5.5 blocks.
     */
    private static void durability(ServerLevel level, Mob mob, LivingEntity target,
                                   CompoundVData data, RuntimeState state, long now) {
        int hurtTimestamp = mob.getLastHurtByMobTimestamp();
        // The stored timestamp is updated only when the reaction fires, so a hit taken during
        // cooldown still triggers once the cooldown ends.
        if (hurtTimestamp <= 0 || hurtTimestamp == state.lastHurtTimestamp || now < state.nextPowerTick) {
            return;
        }
        state.lastHurtTimestamp = hurtTimestamp;
        mob.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 55, 1, false, false, false));
        LivingEntity attacker = mob.getLastHurtByMob();
        // validTarget also rejects a null, dead, allied or creative attacker, so the knockback
        // only needs this one check.
        if (validTarget(mob, attacker, 5.5D)) {
            attacker.knockback(0.75D, mob.getX() - attacker.getX(), mob.getZ() - attacker.getZ(),
                    level.damageSources().mobAttack(mob), 0.0F);
        }
        level.sendParticles(V_DUST, mob.getX(), mob.getY() + mob.getBbHeight() * 0.55D, mob.getZ(),
                12, 0.42D, 0.55D, 0.42D, 0.02D);
        state.nextPowerTick = now + cooldown(data, 70, mob);
    }

    /**
     * Keeps a target within 30 blocks glowing, chases it, and makes light melee hits within about
     * 3.16 blocks.
     */
    private static void enhancedSenses(ServerLevel level, Mob mob, LivingEntity target,
                                       CompoundVData data, RuntimeState state, long now) {
        if (!validTarget(mob, target, 30.0D)) {
            return;
        }
        // Glowing is reapplied each pass with hidden particles and a shown icon; 28 ticks outlasts
        // the 4 to 6 tick gap between passes.
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 28, 0, false, false, true));
        mob.getNavigation().moveTo(target, 1.26D);
        if (mob.distanceToSqr(target) <= 10.0D && now >= state.nextPowerTick) {
            meleeStrike(level, mob, target, scaledDamage(data, 3.5F), 0.45D);
            state.nextPowerTick = now + cooldown(data, 34, mob);
        }
    }

    /**
     * Slow approach until within 4.5 blocks (20.25 squared), then a ground slam over that radius.
     */
    private static void massIncrease(ServerLevel level, Mob mob, LivingEntity target,
                                     CompoundVData data, RuntimeState state, long now) {
        if (!validTarget(mob, target, 15.0D)) {
            return;
        }
        if (mob.distanceToSqr(target) > 20.25D) {
            mob.getNavigation().moveTo(target, 0.95D);
            return;
        }
        if (now < state.nextPowerTick) {
            return;
        }
        groundSlam(level, mob, data, 4.5D, 4.0F);
        state.nextPowerTick = now + cooldown(data, 92, mob);
    }

    /**
     * Closes on targets beyond 3 blocks, adding a forward burst and faster pathing when off
     * cooldown, and hits hard once within 3 blocks.
     */
    private static void charge(ServerLevel level, Mob mob, LivingEntity target,
                               CompoundVData data, RuntimeState state, long now) {
        if (!validTarget(mob, target, 24.0D)) {
            return;
        }
        double distanceSqr = mob.distanceToSqr(target);
        if (distanceSqr > 9.0D) {
            // Pathing speed is chosen before the burst updates nextPowerTick, so the fast speed is
            // used only on the pass that starts a burst.
            mob.getNavigation().moveTo(target, now >= state.nextPowerTick ? 1.55D : 1.2D);
            if (now >= state.nextPowerTick) {
                Vec3 direction = target.position().subtract(mob.position()).normalize();
                mob.setDeltaMovement(mob.getDeltaMovement().scale(0.35D).add(direction.scale(0.68D)));
                mob.hurtMarked = true;
                state.dashUntil = now + 20L;
                state.nextPowerTick = now + 16L;
            }
            return;
        }
        if (now < state.nextPowerTick) {
            return;
        }
        // A burst sets a 16-tick cooldown, so a target reached by it is struck only after that
        // ends.
        meleeStrike(level, mob, target, scaledDamage(data, 5.5F), 1.25D);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 0.4F, 1.45F);
        state.nextPowerTick = now + cooldown(data, 58, mob);
    }

    /**
     * Chases at high speed every pass and makes frequent light hits that heal the mob by 0.35
     * each.
     */
    private static void frenzy(ServerLevel level, Mob mob, LivingEntity target,
                               CompoundVData data, RuntimeState state, long now) {
        if (!validTarget(mob, target, 28.0D)) {
            return;
        }
        mob.getNavigation().moveTo(target, 1.42D);
        if (mob.distanceToSqr(target) <= 10.0D && now >= state.nextPowerTick) {
            meleeStrike(level, mob, target, scaledDamage(data, 3.75F), 0.55D);
            mob.heal(0.35F);
            state.nextPowerTick = now + cooldown(data, 18, mob);
        }
    }

    /**
     * Dispatches on the mutation id with its own cooldown field; mutation damage adds
     * mutationLevel directly instead of going through power control, except where groundSlam
     * scales it.
     */
    private static void tickMutation(ServerLevel level, Mob mob, LivingEntity target,
                                     CompoundVData data, RuntimeState state, long now) {
        switch (data.mutation()) {
            case "feral_tissue" -> {
                if (validTarget(mob, target, 20.0D)) {
                    mob.getNavigation().moveTo(target, 1.32D);
                    if (mob.distanceToSqr(target) <= 9.0D && now >= state.nextMutationTick) {
                        // Damage is 2.5 plus the mutation level, unaffected by power control.
                        meleeStrike(level, mob, target, 2.5F + data.mutationLevel(), 0.35D);
                        state.nextMutationTick = now + 30L;
                    }
                }
            }
            case "necrotic_growth" -> {
                if (mob.getHealth() < mob.getMaxHealth() && now >= state.nextMutationTick) {
                    mob.heal(0.8F + data.mutationLevel() * 0.35F);
                    level.sendParticles(ParticleTypes.SOUL, mob.getX(), mob.getY() + 0.65D, mob.getZ(),
                            4, 0.3D, 0.35D, 0.3D, 0.015D);
                    state.nextMutationTick = now + 22L;
                }
            }
            case "hypertrophy" -> {
                if (validTarget(mob, target, 5.0D) && now >= state.nextMutationTick) {
                    // 2.5 + mutationLevel is the base for groundSlam, which scales it again with
                    // scaledDamage.
                    groundSlam(level, mob, data, 3.5D, 2.5F + data.mutationLevel());
                    state.nextMutationTick = now + 100L;
                }
            }
            case "unstable_growth" -> {
                if (validTarget(mob, target, 8.0D) && now >= state.nextMutationTick) {
                    unstableBurst(level, mob, data);
                    // Random 90 to 149 ticks between bursts.
                    state.nextMutationTick = now + 90L + mob.getRandom().nextInt(60);
                }
            }
            case "sensory_overgrowth" -> {
                if (validTarget(mob, target, 34.0D)) {
                    // Glowing is refreshed on every pass while the target is in range; repathing
                    // alone waits for the 18-tick cooldown.
                    target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 35, 0, false, false, true));
                    if (now >= state.nextMutationTick) {
                        mob.getNavigation().moveTo(target, 1.24D);
                        state.nextMutationTick = now + 18L;
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Keeps a valid current target within 36 blocks, else the last attacker within 36, else scans
     * by the mob's kind; a null result leaves vanilla targeting alone.
     */
    private static LivingEntity selectTarget(ServerLevel level, Mob mob, CompoundVData data) {
        LivingEntity current = mob.getTarget();
        if (validTarget(mob, current, 36.0D)) {
            return current;
        }
        LivingEntity attacker = mob.getLastHurtByMob();
        if (validTarget(mob, attacker, 36.0D)) {
            return attacker;
        }
        // Either sense trait widens the scan box from 22 to 32 blocks in each direction.
        double range = "enhanced_senses".equals(data.power())
                || "sensory_overgrowth".equals(data.mutation()) ? 32.0D : 22.0D;
        AABB area = mob.getBoundingBox().inflate(range);
        if (mob instanceof AbstractVillager) {
            return nearest(level, mob, area, candidate -> candidate instanceof Enemy);
        }
        // Wolves defend their owner first and only scan for monsters on their own when they have a
        // sense trait.
        if (mob instanceof Wolf wolf) {
            LivingEntity ownerTarget = ownerThreat(wolf);
            if (validTarget(mob, ownerTarget, range)) {
                return ownerTarget;
            }
            if (!"enhanced_senses".equals(data.power())
                    && !"sensory_overgrowth".equals(data.mutation())) {
                return null;
            }
            return nearest(level, mob, area, candidate -> candidate instanceof Enemy);
        }
        // Cows never pick targets, though they still keep a current target or retaliate through
        // the checks above.
        if (mob instanceof Cow) {
            return null;
        }
        if (mob instanceof Zombie) {
            return nearest(level, mob, area, candidate -> candidate instanceof Player
                    || candidate instanceof AbstractVillager);
        }
        if (mob instanceof Pillager) {
            return nearest(level, mob, area, candidate -> candidate instanceof Player
                    || candidate instanceof AbstractVillager);
        }
        // Mob kinds not listed here get no scanned target.
        return null;
    }

    /**
     * Returns the owner's last attacker if alive, else the mob the owner last hit if alive; no
     * range check is done here.
     */
    private static LivingEntity ownerThreat(Wolf wolf) {
        LivingEntity owner = wolf.getOwner();
        if (owner == null) {
            return null;
        }
        LivingEntity attacker = owner.getLastHurtByMob();
        if (attacker != null && attacker.isAlive()) {
            return attacker;
        }
        LivingEntity attacked = owner.getLastHurtMob();
        return attacked != null && attacked.isAlive() ? attacked : null;
    }

    /**
     * Nearest entity in the box that fits role and is a combat enemy of source, by squared
     * distance; null when none qualifies.
     */
    private static LivingEntity nearest(ServerLevel level, Mob source, AABB area,
                                        Predicate<LivingEntity> role) {
        return level.getEntitiesOfClass(LivingEntity.class, area, candidate ->
                        role.test(candidate) && isCombatEnemy(source, candidate)).stream()
                .min(Comparator.comparingDouble(source::distanceToSqr))
                .orElse(null);
    }

    /**
     * Common filter for all targeting: rejects null, self, dead, spectators, allies, echoes and
     * players in creative or spectator mode.
     */
    private static boolean isCombatEnemy(Mob source, LivingEntity candidate) {
        if (candidate == null || candidate == source || !candidate.isAlive() || candidate.isSpectator()
                || source.isAlliedTo(candidate) || candidate.entityTags().contains(ECHO_TAG)) {
            return false;
        }
        return !(candidate instanceof Player player) || !(player.isCreative() || player.isSpectator());
    }

    /**
     * Narrower filter for chain lightning, slams and bursts, so area hits land only on the current
     * target, the last attacker, or the source's opposing side.
     */
    private static boolean isAreaEnemy(Mob source, LivingEntity candidate) {
        if (!isCombatEnemy(source, candidate)) {
            return false;
        }
        if (candidate == source.getTarget() || candidate == source.getLastHurtByMob()) {
            return true;
        }
        if (source instanceof AbstractVillager) {
            return candidate instanceof Enemy;
        }
        // Zombies, Pillagers and any other Enemy hit players, villagers and iron golems.
        if (source instanceof Zombie || source instanceof Pillager || source instanceof Enemy) {
            return candidate instanceof Player || candidate instanceof AbstractVillager
                    || candidate instanceof IronGolem;
        }
        if (source instanceof Wolf wolf) {
            return candidate instanceof Enemy || candidate == ownerThreat(wolf);
        }
        // Other kinds, such as cows, only hit their current target or last attacker.
        return false;
    }

    /**
     * Compares squared distances, so range 24 means a limit of 576.
     */
    private static boolean validTarget(Mob source, LivingEntity target, double range) {
        return isCombatEnemy(source, target) && source.distanceToSqr(target) <= range * range;
    }

    /**
     * Knockback is applied only when the hit actually deals damage and the strength is positive;
     * passing source minus target pushes the target away from the source.
     */
    private static void meleeStrike(ServerLevel level, Mob source, LivingEntity target,
                                    float damage, double knockback) {
        if (target.hurtServer(level, level.damageSources().mobAttack(source), damage)
                && knockback > 0.0D) {
            target.knockback(knockback, source.getX() - target.getX(), source.getZ() - target.getZ(),
                    level.damageSources().mobAttack(source), 0.0F);
        }
    }

    /**
     * Damages and knocks back every area enemy within range, then plays the slam effects even when
     * nothing was hit.
     */
    private static void groundSlam(ServerLevel level, Mob source, CompoundVData data,
                                   double range, float baseDamage) {
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                source.getBoundingBox().inflate(range), candidate -> isAreaEnemy(source, candidate))) {
            // The entity query uses a box; this trims its corners so only entities within range of
            // the source's position are hit.
            if (source.distanceToSqr(target) > range * range) {
                continue;
            }
            target.hurtServer(level, level.damageSources().mobAttack(source), scaledDamage(data, baseDamage));
            target.knockback(0.8D, source.getX() - target.getX(), source.getZ() - target.getZ(),
                    level.damageSources().mobAttack(source), 0.0F);
        }
        level.sendParticles(ParticleTypes.CRIT, source.getX(), source.getY() + 0.15D, source.getZ(),
                20, range * 0.35D, 0.15D, range * 0.35D, 0.18D);
        level.playSound(null, source.getX(), source.getY(), source.getZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 0.6F, 0.75F);
    }

    /**
     * Pushes and damages every area enemy in the inflated box; radius grows by 0.5 per mutation
     * level, so level 2 gives 5.5.
     */
    private static void unstableBurst(ServerLevel level, Mob source, CompoundVData data) {
        double range = 4.5D + data.mutationLevel() * 0.5D;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                source.getBoundingBox().inflate(range), candidate -> isAreaEnemy(source, candidate))) {
            Vec3 away = target.position().subtract(source.position());
            // An entity standing at the source's exact position has no push direction, so it is
            // only damaged.
            if (away.lengthSqr() > 0.01D) {
                target.setDeltaMovement(target.getDeltaMovement().scale(0.35D)
                        .add(away.normalize().scale(0.65D)).add(0.0D, 0.32D, 0.0D));
                target.hurtMarked = true;
            }
            target.hurtServer(level, level.damageSources().indirectMagic(source, source),
                    1.5F + data.mutationLevel());
        }
        level.sendParticles(MUTATION_DUST, source.getX(), source.getY() + source.getBbHeight() * 0.5D,
                source.getZ(), 28, range * 0.42D, 0.65D, range * 0.42D, 0.04D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, source.getX(), source.getY() + 0.8D,
                source.getZ(), 14, 0.65D, 0.65D, 0.65D, 0.12D);
    }

    /**
     * Paths to a point distance blocks straight away from the target at the mob's current height;
     * overlapping positions get a random horizontal direction.
     */
    private static void retreatFrom(Mob mob, LivingEntity target, double distance, double speed) {
        Vec3 away = mob.position().subtract(target.position());
        if (away.lengthSqr() < 0.01D) {
            away = new Vec3(mob.getRandom().nextDouble() - 0.5D, 0.0D, mob.getRandom().nextDouble() - 0.5D);
        }
        Vec3 destination = mob.position().add(away.normalize().scale(distance));
        mob.getNavigation().moveTo(destination.x, destination.y, destination.z, speed);
    }

    /**
     * Tries 12 random points 3 to 7 blocks around the target, or around the mob when there is no
     * target, returning the first safe one or null.
     */
    private static Vec3 findTeleportSpot(ServerLevel level, Mob mob, LivingEntity target) {
        Vec3 center = target == null ? mob.position() : target.position();
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = mob.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = 3.0D + mob.getRandom().nextDouble() * 4.0D;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            double y = center.y + mob.getRandom().nextInt(5) - 2.0D;
            // Each point scans from 2 above to 4 below its random height, so spots from 6 below to
            // 4 above the centre can be found, trying higher ones first.
            for (int dy = 2; dy >= -4; dy--) {
                double candidateY = y + dy;
                if (isSafeLivingSpot(level, mob, x, candidateY, z)) {
                    return new Vec3(x, candidateY, z);
                }
            }
        }
        return null;
    }

    /**
     * A spot passes if it is inside build height, loaded, with open non-fluid feet and head
     * blocks, a solid floor just below, and room for the entity's full box.
     */
    private static boolean isSafeLivingSpot(ServerLevel level, LivingEntity entity,
                                            double x, double y, double z) {
        if (y < level.getMinY() || y + entity.getBbHeight() > level.getMaxY()) {
            return false;
        }
        BlockPos feet = BlockPos.containing(x, y, z);
        BlockPos head = feet.above();
        // Sampling 0.1 below y finds the block the entity would stand on even when y is exactly on
        // a block boundary.
        BlockPos floor = BlockPos.containing(x, y - 0.1D, z);
        if (!level.isLoaded(feet) || !level.isLoaded(head) || !level.isLoaded(floor)
                || !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                || !level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                || level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()
                || !level.getFluidState(feet).isEmpty()
                || !level.getFluidState(head).isEmpty()) {
            return false;
        }
        // Shrinking the box slightly stops faces that only touch neighbouring blocks from counting
        // as collisions; this covers entities taller than the two blocks checked above.
        AABB box = entity.getDimensions(entity.getPose()).makeBoundingBox(x, y, z).deflate(1.0E-5D);
        return level.noCollision(entity, box);
    }

    /**
     * Emits points + 1 particles evenly spaced from from to to, both ends included.
     */
    private static void drawLine(ServerLevel level, DustParticleOptions particle,
                                 Vec3 from, Vec3 to, int points) {
        for (int i = 0; i <= points; i++) {
            Vec3 point = from.lerp(to, i / (double) points);
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.015D, 0.015D, 0.015D, 0.0D);
        }
    }

    /**
     * Like drawLine but with electric sparks and a small random offset on inner points.
     */
    private static void drawElectricLine(ServerLevel level, Vec3 from, Vec3 to, int points) {
        Vec3 delta = to.subtract(from);
        for (int i = 0; i <= points; i++) {
            double t = i / (double) points;
            // Endpoints are not jittered so consecutive chain arcs meet at the same point.
            double jitter = i == 0 || i == points ? 0.0D : 0.1D;
            Vec3 point = from.add(delta.scale(t)).add(
                    (level.getRandom().nextDouble() - 0.5D) * jitter,
                    (level.getRandom().nextDouble() - 0.5D) * jitter,
                    (level.getRandom().nextDouble() - 0.5D) * jitter);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z,
                    1, 0.015D, 0.015D, 0.015D, 0.0D);
        }
    }

    /**
     * Multiplier is 0.78 + 0.42 × powerControl, plus 0.15 for the unstable or power-and-mutation
     * outcomes; at control 0.5 a base of 4.5 becomes 4.455, or 5.13 with the bonus.
     */
    private static float scaledDamage(CompoundVData data, float base) {
        float unstableBonus = data.outcome() == VOutcome.UNSTABLE_POWER
                || data.outcome() == VOutcome.POWER_AND_MUTATION ? 0.15F : 0.0F;
        return base * (0.78F + data.powerControl() * 0.42F + unstableBonus);
    }

    /**
     * Base × (1.08 − 0.22 × powerControl), rounded, plus 0 to 7 random ticks, never below 8.
     */
    private static long cooldown(CompoundVData data, int base, Mob mob) {
        float controlReduction = data.powerControl() * 0.22F;
        return Math.max(8L, Math.round(base * (1.08F - controlReduction)) + mob.getRandom().nextInt(8));
    }

    /**
     * Returns the echo only while it is still referenced and alive; duplication uses this to allow
     * one echo at a time.
     */
    private static Mob liveEcho(RuntimeState state) {
        Mob echo = state.echo == null ? null : state.echo.get();
        return echo == null || !echo.isAlive() ? null : echo;
    }

    /**
     * Clears bookkeeping when the echo has been collected, and discards it when it died, left this
     * level or passed its lifetime.
     */
    private static void cleanupExpiredEcho(ServerLevel level, RuntimeState state, long now) {
        Mob echo = state.echo == null ? null : state.echo.get();
        // A cleared reference leaves only echoId to remove from ACTIVE_ECHOES.
        if (echo == null) {
            ACTIVE_ECHOES.remove(state.echoId);
            state.echo = null;
            state.echoId = null;
            return;
        }
        if (!echo.isAlive() || echo.level() != level || now >= state.echoExpiresAt) {
            ACTIVE_ECHOES.remove(echo.getUUID());
            echo.discard();
            state.echo = null;
            state.echoId = null;
        }
    }

    /**
     * Unconditional cleanup used when the owner stops being tracked, discarding a still-living
     * echo.
     */
    private static void cleanupEcho(RuntimeState state) {
        Mob echo = state.echo == null ? null : state.echo.get();
        if (echo != null && echo.isAlive()) {
            echo.discard();
        }
        ACTIVE_ECHOES.remove(state.echoId);
        state.echo = null;
        state.echoId = null;
    }

    /**
     * Discards every living echo before clearing all maps.
     */
    private static void clearRuntime() {
        for (RuntimeState state : TRACKED.values()) {
            cleanupEcho(state);
        }
        TRACKED.clear();
        LEVEL_QUEUES.clear();
        ACTIVE_ECHOES.clear();
    }

    /**
     * Mutable per-mob timers and echo bookkeeping; all tick fields hold level game times.
     */
    private static final class RuntimeState {
        /**
         * Weak so tracking does not keep an unloaded mob in memory; tickLevel treats a cleared
         * reference as gone.
         */
        private WeakReference<Mob> mob;
        /**
         * Dimension whose queue holds this mob's UUID, used by deactivate.
         */
        private final ResourceKey<Level> dimension;
        private long nextThinkTick;
        private long nextPassiveTick;
        /**
         * Shared by whichever power the mob has, since only one power runs per mob.
         */
        private long nextPowerTick;
        private long nextMutationTick;
        /**
         * Dash window; burstSpeed reads it to keep sprinting while its cooldown runs.
         */
        private long dashUntil;
        /**
         * Starting at -1 means any positive timestamp already present at first check counts as a
         * fresh hit.
         */
        private int lastHurtTimestamp = -1;
        /**
         * Weak reference plus separate UUID so ACTIVE_ECHOES can still be cleaned after the echo
         * object is collected.
         */
        private WeakReference<Mob> echo;
        private UUID echoId;
        private long echoExpiresAt;

        private RuntimeState(Mob mob, ResourceKey<Level> dimension) {
            this.mob = new WeakReference<>(mob);
            this.dimension = dimension;
        }
    }
}
