/*
 * Runs the speedster power on the server: a per-level end-of-tick pass over the level's players,
 * plus a damage hook that scales down the damage speedsters take. setBoosting and
 * startTornadoExecution arm per-player state. tickLevel then, for each speedster, refreshes
 * skill-node multipliers, counts down cooldowns, dodges projectiles, advances boost and tornado
 * timers, steers velocity, and resolves block, wall and entity collisions in a fixed order. All
 * per-player state sits in static UUID-keyed maps shared across levels, where the presence of a
 * key usually means a state or cooldown is active. Boost speed ramps along a smoothstep curve over
 * consecutive boosted ticks, and the same counter drives the overheat warning and the forced
 * lockout.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.SpeedsterTornadoSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SpeedsterPowerHandler {
    /**
     * Looked up by awardRunThroughMobAdvancement, which grants its "speedster_impact_kill"
     * criterion when the server has this advancement loaded.
     */
    private static final Identifier RUN_THROUGH_MOB_ADVANCEMENT = Identifier.fromNamespaceAndPath("compoundvmod", "speedster/i_cant_stop");
    /**
     * Speeds are horizontal blocks per tick. Boost speed moves from START to RUN as the ramp
     * completes, before node and overclock multipliers scale it.
     */
    private static final double BOOST_START_SPEED      = 3.70;
    private static final double BOOST_RUN_SPEED        = 7.40;
    /**
     * Lerp weights toward the target velocity. ACCELERATION is used while nearly still and
     * STEERING once horizontal speed squared exceeds 0.01.
     */
    private static final double BOOST_ACCELERATION     = 0.23;
    private static final double BOOST_STEERING         = 0.31;
    /**
     * Minimum speed for a wall or entity impact to count.
     */
    private static final double IMPACT_SPEED           = 1.85;
    /**
     * These ratios are fractions of the non-overclocked boost speed at the player's current ramp.
     * See isInstantKillSpeed and isMaxSpeedEnoughForHomelanderSplit.
     */
    private static final double INSTANT_KILL_SPEED_RATIO      = 0.94;
    private static final double HOMELANDER_SPLIT_MIN_RAMP = 0.88;
    private static final double HOMELANDER_SPLIT_MIN_SPEED_RATIO = 0.82;

    /**
     * Water running needs at least 2 blocks per tick horizontally. LIFT is the minimum upward
     * velocity and FORWARD_EXTRA the per-tick push before bonuses.
     */
    private static final double WATER_RUN_MIN_SPEED    = 2.00;
    private static final double WATER_SURFACE_LIFT     = 0.22;
    private static final double WATER_FORWARD_EXTRA    = 0.18;

    /**
     * Applied only while the player has the OVERCLOCKED_SPEEDSTER effect (see isOverclocked).
     */
    private static final double OVERCLOCK_SPEED_MULTIPLIER        = 1.28;
    private static final double OVERCLOCK_ACCELERATION_MULTIPLIER = 1.35;
    private static final double OVERCLOCK_STEERING_MULTIPLIER     = 1.18;
    private static final double OVERCLOCK_IMPACT_MULTIPLIER       = 1.22;
    private static final double OVERCLOCK_BLOCK_BREAK_SPEED       = 1.35;
    private static final int    OVERCLOCK_BLOCK_BREAK_COOLDOWN_TICKS = 0;
    /**
     * The shift boost lasts 160 ticks, shown as 8 seconds, and multiplies the overclocked boost
     * speed by a further 1.5.
     */
    private static final double OVERCLOCK_SHIFT_BOOST_MULTIPLIER = 1.50;
    private static final int    OVERCLOCK_SHIFT_BOOST_TICKS      = 160;
    private static final int    ARROW_DODGE_COOLDOWN_TICKS       = 70;
    private static final double ARROW_DODGE_RANGE               = 5.6;
    /**
     * The tornado grabs up to 7 living entities within 10.5 blocks and pulls one in every 8 ticks.
     * It runs 140 ticks, then the caster waits out a 500-tick cooldown that started at cast time.
     */
    private static final int    TORNADO_MAX_TARGETS              = 7;
    private static final int    TORNADO_GATHER_INTERVAL_TICKS    = 8;
    private static final int    TORNADO_DURATION_TICKS           = 140;
    private static final int    TORNADO_COOLDOWN_TICKS           = 500;
    private static final double TORNADO_RANGE                   = 10.5;
    private static final double TORNADO_RANGE_SQR               = TORNADO_RANGE * TORNADO_RANGE;
    private static final double TORNADO_CENTER_DISTANCE         = 4.2;
    private static final double TORNADO_ORBIT_RADIUS            = 4.3;
    private static final float  TORNADO_DAMAGE                  = 6.5F;
    /**
     * Compared against squared horizontal velocity, so the caster must be slower than about 0.245
     * blocks per tick to cast.
     */
    private static final double TORNADO_STATIONARY_SPEED_SQR    = 0.060;

    /**
     * Base fraction of incoming damage a speedster actually takes. The ALLOW_DAMAGE hook lowers it
     * further for overclock and nodes.
     */
    private static final float SPEEDSTER_DAMAGE_MULTIPLIER = 0.60F;
    private static final float WALL_IMPACT_DAMAGE      = 3.0F;
    /**
     * Non-overclocked impact damage is BASE plus PER_SPEED for each block per tick above
     * BOOST_START_SPEED, capped at MAX. See computeImpactDamage.
     */
    private static final float ENTITY_IMPACT_BASE_DAMAGE  = 5.0F;
    private static final float ENTITY_IMPACT_DAMAGE_PER_SPEED = 8.5F;
    private static final float ENTITY_IMPACT_MAX_DAMAGE   = 36.0F;
    private static final float INSTANT_KILL_DAMAGE        = 9999.0F;
    private static final float OVERCLOCK_SHRED_DAMAGE     = 40.0F;
    private static final float RUN_THROUGH_DAMAGE         = 28.0F;

    /**
     * Overheat timeline in consecutive boosted ticks: darkness and heartbeats from 300, then a
     * forced stop at 300 + 100 = 400, followed by a 300-tick lockout.
     */
    private static final int HEART_WARNING_START_TICKS   = 300;
    private static final int HEART_WARNING_DURATION_TICKS = 100;
    private static final int HEARTBEAT_INTERVAL_TICKS    = 10;
    private static final int BOOST_LOCKOUT_TICKS         = 300;
    private static final int BOOST_TOGGLE_COOLDOWN_TICKS = 10;

    private static final int OVERDRIVE_NAUSEA_TICKS    = 120;
    private static final int OVERDRIVE_NAUSEA_AMPLIFIER = 1;
    private static final int OVERDRIVE_DARKNESS_TICKS  = HEART_WARNING_DURATION_TICKS;
    private static final int WALL_IMPACT_LOCKOUT_TICKS = 100;

    /**
     * Tick counts for the per-player cooldown maps, which tickAllCooldowns counts down.
     */
    private static final int WALL_HIT_COOLDOWN_TICKS   = 12;
    private static final int ENTITY_HIT_COOLDOWN_TICKS = 8;
    private static final int WIND_SOUND_COOLDOWN_TICKS = 10;
    private static final int WATER_PARTICLE_COOLDOWN_TICKS = 2;
    /**
     * Ticks for the ramp to reach full speed. rampTicks divides this by the quick_start node
     * multiplier.
     */
    private static final int SPEED_RAMP_TICKS          = 160;

    /**
     * Horizontal speed stored at the end of each player's tick. The next tick reads it as
     * previousSpeed before acceleration changes velocity.
     */
    private static final Map<UUID, Double>  lastHorizontalSpeeds    = new HashMap<>();
    /**
     * In each cooldown or timer map, a present key means the cooldown or timer is running.
     * tickCooldown removes the key when it expires.
     */
    private static final Map<UUID, Integer> wallHitCooldowns        = new HashMap<>();
    private static final Map<UUID, Integer> entityHitCooldowns      = new HashMap<>();
    private static final Map<UUID, Integer> windSoundCooldowns      = new HashMap<>();
    private static final Map<UUID, Integer> waterParticleCooldowns  = new HashMap<>();
    private static final Map<UUID, Integer> overclockBlockBreakCooldowns = new HashMap<>();
    private static final Map<UUID, Integer> overclockShiftBoostTicks = new HashMap<>();
    private static final Map<UUID, Integer> arrowDodgeCooldowns = new HashMap<>();
    private static final Map<UUID, Integer> tornadoCooldowns    = new HashMap<>();
    /**
     * Active tornado per caster. tickTornadoExecution replaces the immutable record each tick and
     * removes it when the tornado ends.
     */
    private static final Map<UUID, TornadoState> tornadoStates  = new HashMap<>();
    /**
     * Players whose sneak counted as down (while eligible) last tick, so the shift boost starts
     * only on a fresh press.
     */
    private static final Set<UUID>          overclockShiftWasDown = new HashSet<>();
    /**
     * Only key presence is checked. Every write stores true.
     */
    private static final Map<UUID, Boolean> boostingPlayers         = new HashMap<>();
    /**
     * Consecutive boosted ticks. Drives ramp progress and the overheat timeline, and is removed
     * whenever boosting stops or is locked out.
     */
    private static final Map<UUID, Integer> boostUseTicks           = new HashMap<>();
    /**
     * While a player has an entry, setBoosting refuses to start a boost and canBoost returns
     * false.
     */
    private static final Map<UUID, Integer> boostLockouts           = new HashMap<>();
    private static final Set<UUID>          resistanceReentry       = new HashSet<>();

    /**
     * Recomputed every tick by updateSpeedsterNodes from progression nodes. Defaults of 1.0 apply
     * before the first tick.
     */
    private static final Map<UUID, Float> nodeSpeedMult  = new HashMap<>();
    private static final Map<UUID, Float> nodeRampMult   = new HashMap<>();

    /**
     * Hooks the per-level end tick and the damage gate. Call once during mod initialisation so
     * handlers are not registered twice.
     */
    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(SpeedsterPowerHandler::tickLevel);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Non-players, non-positive amounts and players without the power pass through with
            // damage unchanged.
            if (!(entity instanceof ServerPlayer player) || amount <= 0.0F || !ModPowers.hasSpeedsterPower(player)) return true;
            UUID id = player.getUUID();
            // The reduced damage is re-applied below; the reentry set lets that nested call through unchanged.
            if (resistanceReentry.contains(id)) return true;
            resistanceReentry.add(id);
            try {
                // Worked multiplier: 0.60 normally, or 0.60 × 0.72 = 0.432 when overclocked. With
                // both nodes it becomes 0.432 × 0.82 × 0.85 ≈ 0.301, so a 10-point hit lands as
                // about 3.0.
                float multiplier = isOverclocked(player) ? SPEEDSTER_DAMAGE_MULTIPLIER * 0.72F : SPEEDSTER_DAMAGE_MULTIPLIER;
                if (PowerProgression.hasNode(player, "speedster.aerodynamic")) multiplier *= 0.82F;
                if (PowerProgression.hasNode(player, "speedster.sonic_master")) multiplier *= 0.85F;
                player.hurtServer(player.level(), source, amount * multiplier);
            } finally {
                // Done in finally so an exception in the nested hit cannot leave the player exempt
                // from every later reduction.
                resistanceReentry.remove(id);
            }
            // False cancels the original full-size damage. The reduced hit has already been
            // applied above.
            return false;
        });
    }

    /**
     * Turns boosting on or off. Turning on is refused for non-speedsters, spectators and
     * locked-out players. Turning off always goes through disableBoost with a short lockout.
     */
    public static void setBoosting(ServerPlayer player, boolean boosting) {
        UUID id = player.getUUID();

        if (boosting) {
            if (!ModPowers.hasSpeedsterPower(player) || player.isSpectator() || boostLockouts.containsKey(id)) return;
            // With no movement key held there is no direction to run in. The request is refused
            // and a 10-tick lockout throttles repeated presses.
            if (getInputDirection(player).lengthSqr() < 0.001) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BREEZE_INHALE, SoundSource.PLAYERS, 0.35F, 0.55F);
                putCooldown(boostLockouts, id, BOOST_TOGGLE_COOLDOWN_TICKS);
                return;
            }
            // Start effects play only on the off-to-on transition. Asking again while already
            // boosting just rewrites the flag.
            if (!boostingPlayers.containsKey(id)) {
                spawnAirWake(player.level(), player);
                if (isOverclocked(player)) spawnOverclockFlash(player.level(), player);
                playATrainStartSound(player);
                playWindSound(player.level(), player, 0.0F);
                // Starts the wind cooldown so handleWindSound does not replay the sound on the
                // very next tick.
                windSoundCooldowns.put(id, WIND_SOUND_COOLDOWN_TICKS);
            }
            boostingPlayers.put(id, true);
            return;
        }

        // Turning off also opens a 10-tick lockout, so boosting cannot be re-enabled instantly.
        disableBoost(player, id, BOOST_TOGGLE_COOLDOWN_TICKS);
    }

    /**
     * The order inside the loop matters. Node multipliers feed every speed calculation below,
     * cooldowns expire before any check reads them, and previousSpeed must be read before
     * accelerate and water running change velocity.
     */
    private static void tickLevel(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();

            // Losing the power or entering spectator mode drops the player's movement and boost
            // state, so nothing carries over if the power returns.
            if (!ModPowers.hasSpeedsterPower(player) || player.isSpectator()) { clearPlayerState(id); continue; }

            updateSpeedsterNodes(player, id);
            tickAllCooldowns(id);
            tickOverclockShiftBoost(level, player, id);
            tryArrowDodge(level, player, id);
            tickBoostUse(player, id);
            tickTornadoExecution(level, player, id);
            double previousSpeed = lastHorizontalSpeeds.getOrDefault(id, 0.0);
            accelerate(player);
            tryRunOnWater(level, player, id);
            double currentSpeed  = player.getDeltaMovement().horizontalDistance();
            // Uses the larger of last and current speed, so a sharp drop in speed this tick cannot
            // hide a fast approach. When blocks were broken the path was cleared, so the wall
            // impact is skipped.
            boolean brokeObstacle = breakOverclockObstacles(level, player, id, Math.max(previousSpeed, currentSpeed));
            if (!brokeObstacle) handleWallImpact(level, player, id, previousSpeed);
            // The homelander body check runs before ordinary impacts. When it fires, the speedster
            // is killed and locked out, and the entity impact is skipped.
            if (!handleHomelanderBodyCheck(level, player, id, Math.max(previousSpeed, currentSpeed))) {
                handleEntityImpact(level, player, id, Math.max(previousSpeed, currentSpeed));
            }
            handleWindSound(level, player, id, currentSpeed);
            // Stored last so the next tick sees this tick's final horizontal speed.
            lastHorizontalSpeeds.put(id, currentSpeed);
        }
    }

    /**
     * Tells clients within 96 blocks of the caster about the tornado. The range is compared
     * squared, and only players whose connection accepts this payload type receive it.
     */
    private static void syncTornadoExecution(ServerLevel level, ServerPlayer caster, int durationTicks) {
        SpeedsterTornadoSyncPayload payload = new SpeedsterTornadoSyncPayload(caster.getUUID(), durationTicks);
        double range = 96.0 * 96.0;

        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(caster) > range) continue;
            if (ServerPlayNetworking.canSend(nearby, SpeedsterTornadoSyncPayload.TYPE)) {
                ServerPlayNetworking.send(nearby, payload);
            }
        }
    }

    /**
     * Starts a tornado only for an overclocked, non-spectator speedster with no tornado cooldown
     * and no tornado already running.
     */
    public static void startTornadoExecution(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!isOverclocked(player) || !ModPowers.hasSpeedsterPower(player) || player.isSpectator()) return;
        if (tornadoCooldowns.containsKey(id) || tornadoStates.containsKey(id)) return;

        ServerLevel level = player.level();
        // Any horizontal motion above the stationary threshold, or any held movement key, blocks
        // the cast.
        if (player.getDeltaMovement().horizontalDistanceSqr() > TORNADO_STATIONARY_SPEED_SQR || getInputDirection(player).lengthSqr() > 0.001) {
            player.sendSystemMessage(Component.translatable("compoundvmod.speedster.tornado.must_stand_still"), true);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35F, 1.45F);
            // Failed casts set short cooldowns (10 ticks here, 20 when no targets are found) to
            // throttle retries.
            tornadoCooldowns.put(id, BOOST_TOGGLE_COOLDOWN_TICKS);
            return;
        }

        List<LivingEntity> targets = findTornadoTargets(level, player);
        if (targets.isEmpty()) {
            player.sendSystemMessage(Component.translatable("compoundvmod.speedster.tornado.no_targets"), true);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.45F, 1.4F);
            tornadoCooldowns.put(id, BOOST_TOGGLE_COOLDOWN_TICKS * 2);
            return;
        }

        // Facing falls back from look direction to input direction to +Z, so the center is well
        // defined even when looking straight up or down.
        Vec3 facing = player.getLookAngle().horizontal();
        if (facing.lengthSqr() < 0.001) facing = getInputDirection(player);
        if (facing.lengthSqr() < 0.001) facing = new Vec3(0.0, 0.0, 1.0);
        facing = facing.normalize();

        // The tornado center sits 4.2 blocks ahead of the caster and 0.15 blocks up, fixed for the
        // tornado's whole life.
        Vec3 center = player.position().add(facing.scale(TORNADO_CENTER_DISTANCE)).add(0.0, 0.15, 0.0);
        // Numeric entity ids are stored instead of references and resolved each tick. Targets that
        // die or can no longer be found simply drop out.
        List<Integer> ids = new ArrayList<>();
        for (LivingEntity target : targets) ids.add(target.getId());
        tornadoStates.put(id, new TornadoState(ids, center, 0, 0, TORNADO_DURATION_TICKS));
        // The 500-tick cooldown starts now and runs during the 140-tick tornado, leaving roughly
        // 360 ticks of cooldown after it ends.
        tornadoCooldowns.put(id, TORNADO_COOLDOWN_TICKS);
        // Flags the caster as boosting, so tickBoostUse counts boost ticks, and its overheat
        // timeline runs, during the tornado.
        boostingPlayers.put(id, true);
        syncTornadoExecution(level, player, TORNADO_DURATION_TICKS);
        playATrainStartSound(player);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BREEZE_WHIRL, SoundSource.PLAYERS, 0.95F, 0.75F);
        player.sendSystemMessage(Component.translatable("compoundvmod.speedster.tornado.start", ids.size()), true);
    }

    /**
     * Collects living entities other than the caster, players included. The cubic box narrows the
     * search, the distance filter makes it a 10.5-block sphere, and the result keeps only the
     * nearest 7.
     */
    private static List<LivingEntity> findTornadoTargets(ServerLevel level, ServerPlayer player) {
        AABB searchBox = player.getBoundingBox().inflate(TORNADO_RANGE);
        List<LivingEntity> targets = new ArrayList<>();

        for (LivingEntity living : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), target ->
            target != player
                && target.isAlive()
                && !target.isSpectator()
                && target.distanceToSqr(player) <= TORNADO_RANGE_SQR
        )) {
            targets.add(living);
        }

        // Sorted nearest first, so the cap keeps the closest targets and they are gathered in that
        // order.
        targets.sort(Comparator.comparingDouble(target -> target.distanceToSqr(player)));
        if (targets.size() > TORNADO_MAX_TARGETS) {
            // Copies the sublist so the returned list does not depend on the full list.
            return new ArrayList<>(targets.subList(0, TORNADO_MAX_TARGETS));
        }
        return targets;
    }

    /**
     * Advances one tornado tick. Gathers one more target on schedule, holds gathered targets,
     * orbits the caster, breaks blocks, deals periodic damage, and finishes when time runs out or
     * no gathered target remains.
     */
    private static void tickTornadoExecution(ServerLevel level, ServerPlayer player, UUID id) {
        TornadoState state = tornadoStates.get(id);
        if (state == null) return;

        int elapsed = state.elapsedTicks() + 1;
        int gathered = state.gatheredCount();

        // One target joins on tick 1 and then on each multiple of 8. With 3 targets: the first at
        // elapsed 1, the second at 8, the third at 16.
        if (gathered < state.targetIds().size() && (elapsed == 1 || elapsed % TORNADO_GATHER_INTERVAL_TICKS == 0)) {
            gathered++;
            playATrainStartSound(player);
            level.playSound(null, state.center().x, state.center().y, state.center().z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.75F, 1.65F);
        }

        List<LivingEntity> activeTargets = resolveTornadoTargets(level, state.targetIds(), gathered);
        // Ends as soon as every target gathered so far is dead or missing, even if later targets
        // were never pulled in. It also ends once remaining ticks reach zero.
        if (activeTargets.isEmpty() || state.remainingTicks() <= 0) {
            finishTornado(level, player, activeTargets, state.center());
            tornadoStates.remove(id);
            return;
        }

        holdTargetsAtTornadoCenter(level, player, activeTargets, state.center(), elapsed);
        orbitPlayerAroundTornado(level, player, state.center(), elapsed);
        spawnTornadoParticles(level, state.center(), elapsed, activeTargets.size());
        breakTornadoBlocks(level, player, state.center(), elapsed);

        // Damage waits until all targets have had time to gather (8 ticks per target), then hits
        // every 10 ticks. With 3 targets the first hit comes at elapsed 30, then 40, 50 and so on.
        if (elapsed > TORNADO_GATHER_INTERVAL_TICKS * Math.max(1, state.targetIds().size()) && elapsed % 10 == 0) {
            for (LivingEntity target : activeTargets) {
                target.hurtServer(level, player.damageSources().magic(), TORNADO_DAMAGE);
                GoreEffects.impactGore(level, target, target.position().subtract(state.center()), TORNADO_DAMAGE);
            }
        }

        // Remaining starts at 140 and drops by one per tick. After 140 active ticks the stored
        // value is 0, so the 141st call finishes the tornado.
        tornadoStates.put(id, new TornadoState(state.targetIds(), state.center(), gathered, elapsed, state.remainingTicks() - 1));
    }

    /**
     * Resolves only the first count ids, in gathering order, skipping entities that are gone or
     * dead. The result can therefore be shorter than count.
     */
    private static List<LivingEntity> resolveTornadoTargets(ServerLevel level, List<Integer> ids, int count) {
        List<LivingEntity> result = new ArrayList<>();
        int max = Math.min(count, ids.size());
        for (int i = 0; i < max; i++) {
            Entity entity = level.getEntity(ids.get(i));
            if (entity instanceof LivingEntity living && living.isAlive()) result.add(living);
        }
        return result;
    }

    /**
     * Spreads targets evenly on a 1.15-block circle around the center. The circle turns 0.34
     * radians per tick and each target bobs ±0.22 around 0.45 blocks up.
     */
    private static void holdTargetsAtTornadoCenter(ServerLevel level, ServerPlayer player, List<LivingEntity> targets, Vec3 center, int elapsed) {
        int count = Math.max(1, targets.size());
        for (int i = 0; i < targets.size(); i++) {
            LivingEntity target = targets.get(i);
            double angle = elapsed * 0.34 + (Math.PI * 2.0 * i / count);
            Vec3 slot = center.add(Math.cos(angle) * 1.15, 0.45 + Math.sin(elapsed * 0.18 + i) * 0.22, Math.sin(angle) * 1.15);
            // Measured from about the middle of the target's body, so tall and short mobs settle
            // at the same slot height.
            Vec3 pull = slot.subtract(target.position().add(0.0, target.getBbHeight() * 0.52, 0.0));
            // Keeps 8% of the old velocity, moves 48% of the gap to the slot each tick, and adds a
            // small lift. Targets spring toward their slot instead of snapping to it.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.08).add(pull.scale(0.48)).add(0.0, 0.10, 0.0));
            // Resets fall distance so the time spent lifted does not build up fall damage.
            target.resetFallDistance();
            target.hurtMarked = true;

            if (elapsed % 4 == 0) {
                level.sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY() + 0.4, target.getZ(), 4, 0.28, 0.18, 0.28, 0.03);
            }
        }
    }

    /**
     * Drives the caster around a 4.3-block circle at 0.42 radians per tick (about one lap per 15
     * ticks). It uses a fixed tangential speed of 1.72 plus 24% of the gap to the ideal orbit
     * point.
     */
    private static void orbitPlayerAroundTornado(ServerLevel level, ServerPlayer player, Vec3 center, int elapsed) {
        double angle = elapsed * 0.42;
        Vec3 desired = center.add(Math.cos(angle) * TORNADO_ORBIT_RADIUS, 0.0, Math.sin(angle) * TORNADO_ORBIT_RADIUS);
        Vec3 toDesired = desired.subtract(player.position());
        Vec3 tangent = new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
        Vec3 correction = toDesired.scale(0.24);
        Vec3 motion = tangent.scale(1.72).add(correction);

        // Vertical velocity is kept at 0.02 or more so the caster does not sink while orbiting.
        player.setDeltaMovement(motion.x, Math.max(player.getDeltaMovement().y, 0.02), motion.z);
        Vec3 lookDir = new Vec3(motion.x, 0.0, motion.z);
        if (lookDir.lengthSqr() < 0.001) {
            lookDir = tangent;
        }

        if (lookDir.lengthSqr() > 0.001) {
            // atan2 gives the heading from +X in radians. The factor converts it to degrees, and
            // subtracting 90 gives Minecraft yaw, where 0 faces +Z. Motion (0, 0, 1) therefore
            // gives yaw 0.
            float yaw = (float) (Math.atan2(lookDir.z, lookDir.x) * 57.29577951308232) - 90.0F;
            player.setYRot(yaw);
            // Setting the previous rotations equal to the new ones keeps the turn from being
            // interpolated across the tick.
            player.yRotO = yaw;
            player.setXRot(0.0F);
            player.xRotO = 0.0F;
            player.yBodyRot = yaw;
            player.yBodyRotO = yaw;
            player.yHeadRot = yaw;
            player.yHeadRotO = yaw;
        }
        player.resetFallDistance();
        player.hurtMarked = true;

        if (elapsed % 4 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 0.7, player.getZ(), 8, 0.35, 0.28, 0.35, 0.10);
        }
    }

    /**
     * Draws four rotating rings of cloud and spark particles. Ring radii are 1.2, 2.05, 2.9 and
     * 3.75, each ring 0.55 blocks higher and spinning slightly faster than the one below.
     */
    private static void spawnTornadoParticles(ServerLevel level, Vec3 center, int elapsed, int targetCount) {
        int rings = 4;
        for (int ring = 0; ring < rings; ring++) {
            double radius = 1.2 + ring * 0.85;
            double y = center.y + 0.25 + ring * 0.55;
            double angle = elapsed * (0.28 + ring * 0.04);
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            // Integer division sets the cloud count: 7 targets give 2 + 3 = 5 particles per ring.
            level.sendParticles(ParticleTypes.CLOUD, x, y, z, 2 + targetCount / 2, 0.16, 0.10, 0.16, 0.03);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y + 0.08, z, 1, 0.10, 0.08, 0.10, 0.04);
        }

        if (elapsed % 10 == 0) {
            // The whirl pitch rises 0.05 per target, capped at +0.55.
            level.playSound(null, center.x, center.y, center.z, SoundEvents.BREEZE_WHIRL, SoundSource.PLAYERS, 0.60F, 0.85F + Math.min(0.55F, targetCount * 0.05F));
        }
    }

    /**
     * Probes 5 spokes, 72 degrees apart, that turn with the caster's orbit angle. Radii alternate
     * between 2.2 and 3.25, at three heights, with at most 10 blocks broken per tick.
     */
    private static void breakTornadoBlocks(ServerLevel level, ServerPlayer player, Vec3 center, int elapsed) {
        int broken = 0;
        int maxBroken = 10;
        double angle = elapsed * 0.42;

        for (int i = 0; i < 5 && broken < maxBroken; i++) {
            double a = angle + i * (Math.PI * 2.0 / 5.0);
            double radius = 2.2 + (i % 2) * 1.05;

            for (int y = 0; y < 3 && broken < maxBroken; y++) {
                BlockPos pos = BlockPos.containing(center.x + Math.cos(a) * radius, center.y + y * 0.85, center.z + Math.sin(a) * radius);
                if (breakOverclockBlock(level, player, pos)) broken++;
            }
        }

        if (broken > 0) {
            level.playSound(null, center.x, center.y, center.z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.PLAYERS, 0.32F, 1.75F);
        }
    }

    /**
     * Finishing blow: each remaining target takes 6.5 × 2.4 = 15.6 magic damage and is flung 1.25
     * outward from the center with 0.45 upward.
     */
    private static void finishTornado(ServerLevel level, ServerPlayer player, List<LivingEntity> targets, Vec3 center) {
        for (LivingEntity target : targets) {
            target.hurtServer(level, player.damageSources().magic(), TORNADO_DAMAGE * 2.4F);
            Vec3 away = target.position().subtract(center);
            // A target exactly at the center has no outward direction, so the caster's look
            // direction is used instead.
            if (away.lengthSqr() < 0.001) away = player.getLookAngle();
            target.setDeltaMovement(away.normalize().scale(1.25).add(0.0, 0.45, 0.0));
            target.hurtMarked = true;
            GoreEffects.impactGore(level, target, away, TORNADO_DAMAGE * 2.4F);
        }

        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.8, center.z, 2, 0.25, 0.18, 0.25, 0.02);
        level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 0.8, center.z, 48, 1.2, 0.75, 1.2, 0.18);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.85F, 1.35F);
    }

    /**
     * Recomputes node multipliers each tick. top_speed and sonic_master add up to a 1.43 speed
     * factor, and quick_start gives a 1.6 ramp factor.
     */
    private static void updateSpeedsterNodes(ServerPlayer player, UUID id) {
        float speed = 1.0F, ramp = 1.0F;
        if (PowerProgression.hasNode(player, "speedster.top_speed")) speed += 0.18F;
        if (PowerProgression.hasNode(player, "speedster.sonic_master")) speed += 0.25F;
        if (PowerProgression.hasNode(player, "speedster.quick_start")) ramp += 0.60F;
        nodeSpeedMult.put(id, speed); nodeRampMult.put(id, ramp);
    }

    /**
     * Advances every countdown map by one tick for this player. A map left out here would never
     * expire.
     */
    private static void tickAllCooldowns(UUID id) {
        tickCooldown(wallHitCooldowns, id); tickCooldown(entityHitCooldowns, id);
        tickCooldown(windSoundCooldowns, id); tickCooldown(waterParticleCooldowns, id);
        tickCooldown(overclockBlockBreakCooldowns, id);
        tickCooldown(overclockShiftBoostTicks, id);
        tickCooldown(arrowDodgeCooldowns, id);
        tickCooldown(tornadoCooldowns, id);
        tickCooldown(boostLockouts, id);
    }

    /**
     * Blends horizontal velocity toward the input direction at the current boost speed. Vertical
     * velocity is left as it is, so jumping and falling still work.
     */
    private static void accelerate(ServerPlayer player) {
        if (!canBoost(player)) return;
        Vec3 direction = getInputDirection(player);
        if (direction.lengthSqr() < 0.001) return;
        Vec3 movement = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(movement.x, 0.0, movement.z);
        boolean overclocked = isOverclocked(player);
        Vec3 target = direction.scale(getCurrentBoostSpeed(player.getUUID(), overclocked));
        // Example: moving and overclocked gives 0.31 × 1.18 ≈ 0.366 per tick, and starting from
        // rest gives 0.23 × 1.35 ≈ 0.311. The 0.94 cap stops the blend from reaching a full snap.
        double baseBlend = horizontal.lengthSqr() > 0.01 ? BOOST_STEERING : BOOST_ACCELERATION;
        double blend = overclocked ? Math.min(0.94, baseBlend * (horizontal.lengthSqr() > 0.01 ? OVERCLOCK_STEERING_MULTIPLIER : OVERCLOCK_ACCELERATION_MULTIPLIER)) : baseBlend;
        Vec3 steered = horizontal.lerp(target, blend);
        // In the air the blended velocity is cut to 62% each tick. canBoost still allows this when
        // ground is close below.
        if (!player.onGround()) steered = steered.scale(0.62);
        double maxSpeed = getCurrentBoostSpeed(player.getUUID(), overclocked);
        // Clamps to the current boost speed, so the 62% cut and the blend can never push past it.
        if (steered.horizontalDistance() > maxSpeed) steered = steered.normalize().scale(maxSpeed);
        player.setDeltaMovement(new Vec3(steered.x, movement.y, steered.z));
        // Marks the velocity for sending to the client, which moves the player itself.
        player.hurtMarked = true;
    }

    /**
     * Lets a fast boosting player skim water. Forward push and a minimum upward velocity are added
     * on top of current motion, and true is returned when this tick ran on water.
     */
    private static boolean tryRunOnWater(ServerLevel level, ServerPlayer player, UUID id) {
        if (!isBoosting(player) || boostLockouts.containsKey(id)) return false;
        Vec3 movement = player.getDeltaMovement();
        double speed = movement.horizontalDistance();
        if (speed < WATER_RUN_MIN_SPEED) return false;

        // Checks for a water source block under or at the feet. Standing in any water also counts.
        boolean onWater = isWaterBlock(level, player.blockPosition().below())
                || isWaterBlock(level, player.blockPosition())
                || player.isInWater();
        if (!onWater) return false;

        Vec3 dir = getInputDirection(player);
        // With no movement key held, the current travel direction is used. With neither there is
        // nothing to push along.
        if (dir.lengthSqr() < 0.001) dir = movement.horizontal();
        if (dir.lengthSqr() < 0.001) return false;

        dir = dir.normalize();
        boolean overclocked = isOverclocked(player);
        // Example at speed 6, overclocked, with water_strider: lift 0.22 + 0.08 + 0.045 + 0.06 =
        // 0.405, and forward 0.234 × 1.45 × 1.25 ≈ 0.424.
        double extraLift = speed > 5.5 ? 0.08 : 0.0;
        double forwardBoost = speed > 5.5 ? WATER_FORWARD_EXTRA + 0.054 : WATER_FORWARD_EXTRA;
        if (overclocked) { extraLift += 0.045; forwardBoost *= 1.45; }
        if (PowerProgression.hasNode(player, "speedster.water_strider")) { extraLift += 0.060; forwardBoost *= 1.25; }
        player.setDeltaMovement(movement.x + dir.x * forwardBoost, Math.max(movement.y, WATER_SURFACE_LIFT + extraLift), movement.z + dir.z * forwardBoost);
        player.hurtMarked = true; player.resetFallDistance();

        // Splash effects at most every 2 ticks to limit particle spam.
        if (!waterParticleCooldowns.containsKey(id)) {
            spawnWaterRunParticles(level, player, dir);
            waterParticleCooldowns.put(id, WATER_PARTICLE_COOLDOWN_TICKS);
        }
        return true;
    }

    /**
     * While overclocked and boosting fast enough, this digs a 3-wide, 3-high tunnel ahead of the
     * player. When anything broke, the player is carried forward and true is returned.
     */
    private static boolean breakOverclockObstacles(ServerLevel level, ServerPlayer player, UUID id, double speed) {
        if (!isOverclocked(player) || !canBoost(player) || speed < OVERCLOCK_BLOCK_BREAK_SPEED || overclockBlockBreakCooldowns.containsKey(id)) return false;
        Vec3 dir = getInputDirection(player);
        if (dir.lengthSqr() < 0.001) dir = player.getDeltaMovement().horizontal();
        if (dir.lengthSqr() < 0.001) return false;
        dir = dir.normalize();
        // The cross product with up gives a horizontal vector perpendicular to travel for the
        // tunnel's width.
        Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.001) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();

        // Tunnel depth: 3 probes at speed 4.2 or less, 4 up to 6.5, and 5 above 6.5.
        int maxDepth = speed > 6.5 ? 5 : (speed > 4.2 ? 4 : 3);
        int halfWidth = 1;
        int tunnelHeight = 3;
        int maxBlocks = maxDepth * (halfWidth * 2 + 1) * tunnelHeight;
        int broken = 0;

        for (int depth = 1; depth <= maxDepth && broken < maxBlocks; depth++) {
            // Probes run from 1.07 blocks ahead at depth 1 to 3.55 at depth 5. They sit 0.72
            // blocks to each side at heights 0.12, 0.94 and 1.76.
            double reach = 0.45 + depth * 0.62;
            for (int sideOffset = -halfWidth; sideOffset <= halfWidth && broken < maxBlocks; sideOffset++) {
                Vec3 lateral = side.scale(sideOffset * 0.72);
                for (int yOffset = 0; yOffset < tunnelHeight && broken < maxBlocks; yOffset++) {
                    double vertical = 0.12 + yOffset * 0.82;
                    BlockPos pos = BlockPos.containing(player.getX() + dir.x * reach + lateral.x, player.getY() + vertical, player.getZ() + dir.z * reach + lateral.z);
                    if (breakOverclockBlock(level, player, pos)) broken++;
                }
            }
        }

        if (broken > 0) {
            Vec3 motion = player.getDeltaMovement();
            // Example: speed 5 with an overclocked boost speed of 6 carries at 6 × 0.86 = 5.16, so
            // breaking through does not stall the run.
            Vec3 carry = dir.scale(Math.max(speed, getCurrentBoostSpeed(id, true)) * 0.86);
            player.setDeltaMovement(carry.x, Math.max(motion.y, 0.06), carry.z);
            player.hurtMarked = true;
            player.resetFallDistance();
            // Effects play on heavy breaks (4 or more blocks) or on every third tick, keeping
            // light scraping quiet.
            if (broken >= 4 || player.tickCount % 3 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 0.65, player.getZ(), 8, 0.42, 0.35, 0.42, 0.07);
                level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.PLAYERS, 0.28F, 1.65F);
            }
            return true;
        }
        return false;
    }

    /**
     * Breaks one block for overclocked running or the tornado and reports whether it broke.
     */
    private static boolean breakOverclockBlock(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        // Skips air, fluid source blocks and blocks without a collision shape, which the runner
        // would pass through anyway.
        if (state.isAir() || state.getFluidState().isSource() || !hasCollision(state, level, pos)) return false;
        float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness marks unbreakable blocks. Anything harder than 22 is also skipped,
        // along with the listed blocks.
        if (hardness < 0.0F || hardness > 22.0F || state.is(Blocks.BEDROCK) || state.is(Blocks.END_PORTAL_FRAME)
            || state.is(Blocks.BARRIER) || state.is(Blocks.COMMAND_BLOCK) || state.is(Blocks.CHAIN_COMMAND_BLOCK) || state.is(Blocks.REPEATING_COMMAND_BLOCK)) {
            return false;
        }
        // Breaks with drops, credited to the player.
        boolean destroyed = level.destroyBlock(pos, true, player);
        // Debris particles only on even ticks, to halve the particle load.
        if (destroyed && player.tickCount % 2 == 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 10, 0.32, 0.32, 0.32, 0.10);
        }
        return destroyed;
    }

    /**
     * Reacts to hitting a wall, judged on last tick's speed. Overclocked players are redirected to
     * keep running, while others are stopped and locked out.
     */
    private static void handleWallImpact(ServerLevel level, ServerPlayer player, UUID id, double previousSpeed) {
        if (!player.horizontalCollision || previousSpeed < IMPACT_SPEED || wallHitCooldowns.containsKey(id)) return;
        if (isOverclocked(player)) {
            Vec3 dir = getInputDirection(player);
            if (dir.lengthSqr() < 0.001) dir = player.getDeltaMovement().horizontal();
            if (dir.lengthSqr() > 0.001) {
                dir = dir.normalize();
                double carrySpeed = Math.max(previousSpeed, getCurrentBoostSpeed(id, true) * 0.74);
                player.setDeltaMovement(dir.x * carrySpeed, Math.max(player.getDeltaMovement().y, 0.06), dir.z * carrySpeed);
                player.hurtMarked = true;
                player.resetFallDistance();
            }
            // A cooldown of 1 is removed at the start of the next tick, so it does not block the
            // next tick's wall check.
            wallHitCooldowns.put(id, 1);
            return;
        }

        // Keeps 18% of horizontal speed, ends the boost with a 100-tick lockout, and blocks
        // further wall hits for 12 ticks.
        player.setDeltaMovement(player.getDeltaMovement().multiply(0.18, 1.0, 0.18));
        disableBoost(player, id, WALL_IMPACT_LOCKOUT_TICKS);
        wallHitCooldowns.put(id, WALL_HIT_COOLDOWN_TICKS);
    }

    private static boolean tryAutoStepSingleBlock(ServerLevel level, ServerPlayer player, double speed) {
        if (!canBoost(player)) return false;
        Vec3 dir = getInputDirection(player);
        if (dir.lengthSqr() < 0.001) dir = player.getDeltaMovement().horizontal();
        if (dir.lengthSqr() < 0.001) return false;
        dir = dir.normalize();
        BlockPos foot = BlockPos.containing(player.getX() + dir.x * 0.55, player.getY() + 0.06, player.getZ() + dir.z * 0.55);
        BlockPos body = foot.above(); BlockPos head = body.above();
        if (!hasCollision(level.getBlockState(foot), level, foot)) return false;
        if (hasCollision(level.getBlockState(body), level, body) || hasCollision(level.getBlockState(head), level, head)) return false;
        double boostSpeed = Math.max(speed, getCurrentBoostSpeed(player.getUUID()) * 0.90);
        Vec3 carry = dir.scale(boostSpeed * 0.88);
        player.setPos(player.getX(), foot.getY() + 1.02, player.getZ());
        player.setDeltaMovement(carry.x, 0.42, carry.z);
        player.hurtMarked = true; player.resetFallDistance();
        return true;
    }

    /**
     * Kills a fast speedster who runs into or close past any homelander player. Returns true so
     * the ordinary entity impact is skipped that tick.
     */
    private static boolean handleHomelanderBodyCheck(ServerLevel level, ServerPlayer speedster, UUID id, double speed) {
        if (!canBoost(speedster) || entityHitCooldowns.containsKey(id)) return false;
        if (!isMaxSpeedEnoughForHomelanderSplit(id, speed)) return false;

        Vec3 movement = speedster.getDeltaMovement();
        Vec3 travel = speedster.position().subtract(speedster.oldPosition());
        if (travel.horizontalDistanceSqr() < 0.020) travel = movement;
        Vec3 start = speedster.oldPosition();
        Vec3 end = speedster.position().add(movement.horizontal().scale(0.45));
        // The sweep box covers the move from the old position to 0.45 of a tick beyond the current
        // one, widened 1.15 horizontally and 0.65 vertically.
        AABB sweep = speedster.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.15, 0.65, 1.15);

        for (ServerPlayer homelander : level.players()) {
            if (homelander == speedster || !homelander.isAlive() || homelander.isSpectator() || !ModPowers.hasHomelanderPower(homelander)) continue;
            AABB homelanderBox = homelander.getBoundingBox().inflate(0.85, 0.35, 0.85);
            boolean boxHit = homelanderBox.intersects(sweep);
            // The path check allows about 2.09 blocks from the travel segment, and the final
            // distance check allows 2 blocks from the speedster.
            boolean pathHit = distanceToTravelPathSqr(start, end, homelander.position()) <= 4.35;
            if (!boxHit && !pathHit && speedster.distanceToSqr(homelander) > 4.0) continue;
            splitSpeedsterOnHomelander(level, speedster, homelander);
            entityHitCooldowns.put(id, ENTITY_HIT_COOLDOWN_TICKS);
            // The 300-tick lockout follows the kill, so a respawned player cannot boost straight
            // away.
            disableBoost(speedster, id, HEART_WARNING_START_TICKS);
            return true;
        }
        return false;
    }

    /**
     * Damages the first living entity found along this tick's path, then starts an 8-tick cooldown
     * so one run hits at most one entity per 8 ticks.
     */
    private static void handleEntityImpact(ServerLevel level, ServerPlayer player, UUID id, double speed) {
        if (!canBoost(player) || speed < IMPACT_SPEED || entityHitCooldowns.containsKey(id)) return;
        Vec3 travel = player.position().subtract(player.oldPosition());
        // If the real displacement is shorter than the measured speed, the velocity is used
        // instead, so the box still reaches ahead.
        if (travel.horizontalDistance() < speed) travel = player.getDeltaMovement();
        Vec3 start = player.oldPosition(); Vec3 end = player.position();
        AABB area = player.getBoundingBox().expandTowards(travel).inflate(0.75);
        // Candidates must overlap the swept box and lie within about 1.61 blocks (squared 2.6) of
        // the old-to-current path segment.
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), e ->
                e != player && e.isAlive() && e.getBoundingBox().inflate(0.35).intersects(area) && distanceToTravelPathSqr(start, end, e.position()) <= 2.6)) {
            // A qualifying homelander here kills the speedster instead. The scan ends without
            // damage or knockback to the homelander.
            if (isMaxSpeedHomelanderCollision(player, id, speed, target)) {
                splitSpeedsterOnHomelander(level, player, (ServerPlayer) target);
                entityHitCooldowns.put(id, ENTITY_HIT_COOLDOWN_TICKS);
                break;
            }
            // Overclocked hits deal a flat 40 and always award the advancement, whether or not the
            // target dies.
            if (isOverclocked(player)) {
                spawnOverclockRunThroughGore(level, target);
                target.hurtServer(level, player.damageSources().source(ModDamageTypes.SPEEDSTER_IMPACT, player), OVERCLOCK_SHRED_DAMAGE);
                level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.95F, 1.22F);
                level.playSound(null, target.getX(), target.getY(), target.getZ(), ModSounds.HEAD_EXPLODE, SoundSource.PLAYERS, 0.82F, 0.95F);
                awardRunThroughMobAdvancement(player);
            } else {
                // Near full ramp and near top speed the hit deals a flat 28 and awards the
                // advancement unconditionally.
                boolean instantKill = isInstantKillSpeed(id, speed);
                if (instantKill) {
                    spawnInstantKillBloodBurst(level, target);
                    target.hurtServer(level, player.damageSources().source(ModDamageTypes.SPEEDSTER_IMPACT, player), RUN_THROUGH_DAMAGE);
                    level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.75F, 1.35F);
                    awardRunThroughMobAdvancement(player);
                } else {
                    // Otherwise damage scales with speed, and the advancement is awarded only if
                    // the target actually died.
                    float dmg = computeImpactDamage(player, speed);
                    target.hurtServer(level, player.damageSources().source(ModDamageTypes.SPEEDSTER_IMPACT, player), dmg);
                    if (!target.isAlive()) {
                        spawnImpactBloodBurst(level, target);
                        awardRunThroughMobAdvancement(player);
                    }
                }
            }
            // Knockback of 2.8 along the speedster's horizontal motion. Skipped when there is no
            // horizontal motion to give it a direction.
            Vec3 push = player.getDeltaMovement().horizontal();
            if (push.lengthSqr() > 0.001) target.push(push.normalize().scale(2.8));
            entityHitCooldowns.put(id, ENTITY_HIT_COOLDOWN_TICKS); break;
        }
    }

    /**
     * The pattern match guards the cast in handleEntityImpact, which is only taken for a
     * homelander player other than the speedster.
     */
    private static boolean isMaxSpeedHomelanderCollision(ServerPlayer speedster, UUID id, double speed, LivingEntity target) {
        return target instanceof ServerPlayer homelander && homelander != speedster && ModPowers.hasHomelanderPower(homelander) && isMaxSpeedEnoughForHomelanderSplit(id, speed);
    }

    /**
     * Either condition is enough. With no nodes at ramp 0 the boost speed is 3.70, so speed 3.034
     * or more (0.82 × 3.70) qualifies even before the ramp reaches 0.88.
     */
    private static boolean isMaxSpeedEnoughForHomelanderSplit(UUID id, double speed) {
        return getRampProgress(id) >= HOMELANDER_SPLIT_MIN_RAMP || speed >= getCurrentBoostSpeed(id) * HOMELANDER_SPLIT_MIN_SPEED_RATIO;
    }

    /**
     * Visual and audio burst, then the speedster is killed and the homelander slowed. The impulse
     * points back against the speedster's motion, or toward the homelander when standing still.
     */
    private static void splitSpeedsterOnHomelander(ServerLevel level, ServerPlayer speedster, ServerPlayer homelander) {
        Vec3 motion = speedster.getDeltaMovement().horizontal();
        Vec3 impulse = motion.lengthSqr() > 0.001 ? motion.normalize().scale(-1.0) : homelander.position().subtract(speedster.position()).normalize();
        Vec3 center = speedster.position().add(0.0, speedster.getBbHeight() * 0.55, 0.0);

        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState()), center.x, center.y, center.z, 150, 1.05, 0.72, 1.05, 0.24);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, center.x, center.y + 0.15, center.z, 28, 0.75, 0.45, 0.75, 0.10);
        level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, 44, 0.75, 0.45, 0.75, 0.18);
        GoreEffects.limbBurst(level, speedster, impulse, 95);
        GoreEffects.headBurst(level, speedster, 45);

        level.playSound(null, homelander.getX(), homelander.getY(), homelander.getZ(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.45F, 0.48F);
        level.playSound(null, speedster.getX(), speedster.getY(), speedster.getZ(), ModSounds.HEAD_EXPLODE, SoundSource.PLAYERS, 1.15F, 0.82F);
        level.playSound(null, speedster.getX(), speedster.getY(), speedster.getZ(), SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.55F, 1.15F);

        speedster.setDeltaMovement(Vec3.ZERO); speedster.hurtMarked = true;
        // The huge impact damage comes first. If the speedster somehow survives it, a generic kill
        // with the maximum float finishes the job.
        speedster.hurtServer(level, speedster.damageSources().source(ModDamageTypes.SPEEDSTER_IMPACT, homelander), INSTANT_KILL_DAMAGE);
        if (speedster.isAlive()) speedster.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);

        // The homelander keeps 15% of horizontal speed and their vertical motion.
        homelander.setDeltaMovement(homelander.getDeltaMovement().multiply(0.15, 1.0, 0.15));
        homelander.hurtMarked = true;
        level.sendParticles(ParticleTypes.POOF, homelander.getX(), homelander.getY() + homelander.getBbHeight() * 0.55, homelander.getZ(), 18, 0.35, 0.25, 0.35, 0.04);
    }

    /**
     * Runs for any speedster whether boosting or not. Dodges sideways from one incoming projectile
     * at most, then waits 70 ticks.
     */
    private static void tryArrowDodge(ServerLevel level, ServerPlayer player, UUID id) {
        if (!ModPowers.hasSpeedsterPower(player) || player.isSpectator() || arrowDodgeCooldowns.containsKey(id)) return;
        AABB dangerBox = player.getBoundingBox().inflate(ARROW_DODGE_RANGE, 2.2, ARROW_DODGE_RANGE);
        // Only moving projectiles count: squared speed above 0.045, about 0.21 blocks per tick.
        for (Projectile projectile : level.getEntities(EntityTypeTest.forClass(Projectile.class), p ->
            p.isAlive() && p.getDeltaMovement().lengthSqr() > 0.045 && p.getBoundingBox().inflate(0.35).intersects(dangerBox)
        )) {
            Vec3 velocity = projectile.getDeltaMovement();
            Vec3 toPlayer = player.position().add(0.0, player.getBbHeight() * 0.55, 0.0).subtract(projectile.position());
            double distanceSqr = toPlayer.lengthSqr();
            // Skips projectiles beyond 5.6 blocks of the player's chest, and those practically at
            // it, where no direction can be formed.
            if (distanceSqr > ARROW_DODGE_RANGE * ARROW_DODGE_RANGE || distanceSqr < 0.01) continue;
            Vec3 arrowDir = velocity.normalize();
            Vec3 targetDir = toPlayer.normalize();
            // The projectile must be heading within about 52 degrees of straight at the player (a
            // dot product of at least 0.62).
            if (arrowDir.dot(targetDir) < 0.62) continue;

            // Horizontal perpendicular to the projectile's path. A projectile moving straight down
            // gives near zero, so the look direction turned a quarter turn is used.
            Vec3 side = new Vec3(-arrowDir.z, 0.0, arrowDir.x);
            if (side.lengthSqr() < 0.001) side = player.getLookAngle().horizontal().yRot((float) (Math.PI / 2.0));
            side = side.normalize();
            Vec3 look = player.getLookAngle().horizontal();
            // The side vector is flipped, if needed, so the dodge goes to the side the player
            // faces.
            if (look.lengthSqr() > 0.001 && side.dot(look) < 0.0) side = side.scale(-1.0);
            boolean overclocked = isOverclocked(player);
            double dodgeSpeed = overclocked ? 3.65 : 2.55;
            Vec3 current = player.getDeltaMovement();
            // Example: not overclocked, the dodge is 2.55 sideways plus 0.55 forward along the
            // look direction, with at least 0.16 upward.
            Vec3 dodge = side.scale(dodgeSpeed).add(player.getLookAngle().horizontal().normalize().scale(overclocked ? 0.95 : 0.55));
            player.setDeltaMovement(dodge.x, Math.max(current.y, overclocked ? 0.24 : 0.16), dodge.z);
            player.hurtMarked = true;
            player.resetFallDistance();
            arrowDodgeCooldowns.put(id, ARROW_DODGE_COOLDOWN_TICKS);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 0.9, player.getZ(), overclocked ? 22 : 10, 0.42, 0.36, 0.42, 0.12);
            level.sendParticles(ParticleTypes.POOF, player.getX(), player.getY() + 0.45, player.getZ(), overclocked ? 12 : 6, 0.32, 0.25, 0.32, 0.06);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BREEZE_WHIRL, SoundSource.PLAYERS, overclocked ? 0.55F : 0.36F, overclocked ? 1.75F : 1.35F);
            break;
        }
    }

    /**
     * Starts the 160-tick shift boost on a fresh sneak press while overclocked, boosting and not
     * locked out. Holding sneak does not restart it, and neither does pressing while a boost is
     * still running.
     */
    private static void tickOverclockShiftBoost(ServerLevel level, ServerPlayer player, UUID id) {
        boolean eligible = isOverclocked(player) && isBoosting(player) && !boostLockouts.containsKey(id);
        boolean shiftDown = eligible && player.isShiftKeyDown();
        if (shiftDown && !overclockShiftWasDown.contains(id) && !overclockShiftBoostTicks.containsKey(id)) {
            overclockShiftBoostTicks.put(id, OVERCLOCK_SHIFT_BOOST_TICKS);
            int seconds = OVERCLOCK_SHIFT_BOOST_TICKS / 20;
            player.sendSystemMessage(Component.translatable("compoundvmod.speedster.boosted", seconds).withStyle(ChatFormatting.AQUA), true);
            spawnOverclockShiftSurge(level, player);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.70F, 1.75F);
        }
        // When not eligible, shiftDown is false, so losing eligibility also resets the press
        // tracking.
        if (shiftDown) overclockShiftWasDown.add(id); else overclockShiftWasDown.remove(id);
    }

    /**
     * Burst of spark, sonic boom and gust particles at chest height when the shift boost starts.
     */
    private static void spawnOverclockShiftSurge(ServerLevel level, ServerPlayer player) {
        Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.58, 0.0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 42, 0.75, 0.55, 0.75, 0.22);
        level.sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.GUST, center.x, center.y, center.z, 18, 0.65, 0.35, 0.65, 0.12);
    }

    /**
     * Heavy particle and gore burst used for overclocked run-through hits.
     */
    private static void spawnOverclockRunThroughGore(ServerLevel level, LivingEntity target) {
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState()), center.x, center.y, center.z, 130, 0.95, 0.70, 0.95, 0.24);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, center.x, center.y + 0.12, center.z, 34, 0.70, 0.50, 0.70, 0.12);
        level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, 48, 0.75, 0.45, 0.75, 0.20);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 32, 0.75, 0.45, 0.75, 0.18);
        GoreEffects.limbBurst(level, target, new Vec3(0.0, 0.35, 0.0), 72);
        GoreEffects.headBurst(level, target, 34);
    }

    /**
     * While able to boost and moving at 0.45 or more, plays the wind whirl every 10 ticks, louder
     * and higher as the ramp progresses.
     */
    private static void handleWindSound(ServerLevel level, ServerPlayer player, UUID id, double speed) {
        if (!canBoost(player) || speed < 0.45 || windSoundCooldowns.containsKey(id)) return;
        playWindSound(level, player, getRampProgress(id));
        windSoundCooldowns.put(id, WIND_SOUND_COOLDOWN_TICKS);
    }

    /**
     * Counts consecutive boosted ticks and runs the overheat timeline. Darkness at 300, heartbeats
     * at 300, 310 and onward through 400, then at 400: 4 magic damage, boost off with a 300-tick
     * lockout, and nausea.
     */
    private static void tickBoostUse(ServerPlayer player, UUID id) {
        // Not boosting, or locked out, resets the counter, so the ramp and overheat restart from
        // zero next time.
        if (!boostingPlayers.containsKey(id) || boostLockouts.containsKey(id)) { boostUseTicks.remove(id); return; }
        int ticks = boostUseTicks.getOrDefault(id, 0) + 1;
        if (ticks == HEART_WARNING_START_TICKS)
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, OVERDRIVE_DARKNESS_TICKS, 0, false, true, true));
        if (ticks >= HEART_WARNING_START_TICKS && (ticks - HEART_WARNING_START_TICKS) % HEARTBEAT_INTERVAL_TICKS == 0)
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0F, 0.75F);
        if (ticks >= HEART_WARNING_START_TICKS + HEART_WARNING_DURATION_TICKS) {
            player.hurtServer(player.level(), player.damageSources().magic(), 4.0F);
            disableBoost(player, id, BOOST_LOCKOUT_TICKS);
            player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, OVERDRIVE_NAUSEA_TICKS, OVERDRIVE_NAUSEA_AMPLIFIER, false, true, true));
            return;
        }
        // Not reached on overheat, where disableBoost has already removed the counter.
        boostUseTicks.put(id, ticks);
    }

    /**
     * Boost steering and impacts need active boosting, no lockout, and footing: ground, water, or
     * ground close below.
     */
    private static boolean canBoost(ServerPlayer player) {
        UUID id = player.getUUID();
        return isBoosting(player) && !boostLockouts.containsKey(id) && (player.onGround() || player.isInWater() || isGroundClose(player));
    }

    private static boolean canBreakObstacle(ServerPlayer player) {
        UUID id = player.getUUID();
        return isBoosting(player) && !boostLockouts.containsKey(id) && !player.isInWater();
    }

    private static boolean isBoosting(ServerPlayer player) { return boostingPlayers.containsKey(player.getUUID()); }

    /**
     * Checks the block 0.25 below the feet and the block under that, so short hops keep boosting
     * active.
     */
    private static boolean isGroundClose(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        BlockPos below = BlockPos.containing(player.getX(), player.getY() - 0.25, player.getZ());
        return hasCollision(level.getBlockState(below), level, below) || hasCollision(level.getBlockState(below.below()), level, below.below());
    }

    /**
     * Only water source blocks count, not flowing fluid.
     */
    private static boolean isWaterBlock(ServerLevel level, BlockPos pos) {
        return !level.getBlockState(pos).getFluidState().isEmpty() && level.getBlockState(pos).getFluidState().isSource();
    }

    /**
     * Builds a unit horizontal direction from the last client movement keys and the player's yaw,
     * or zero when forward/back and left/right cancel or none are held.
     */
    private static Vec3 getInputDirection(ServerPlayer player) {
        Input input = player.getLastClientInput();
        double f = (input.forward() ? 1 : 0) + (input.backward() ? -1 : 0);
        double s = (input.left() ? 1 : 0) + (input.right() ? -1 : 0);
        if (f == 0.0 && s == 0.0) return Vec3.ZERO;
        Vec3 fwd = Vec3.directionFromRotation(0.0F, player.getYRot()).horizontal().normalize();
        // The forward vector turned a quarter turn about the vertical axis gives the strafe axis.
        Vec3 left = fwd.yRot((float)(Math.PI / 2.0));
        // Normalising keeps diagonal input from exceeding straight-line speed.
        return fwd.scale(f).add(left.scale(s)).normalize();
    }

    /**
     * The non-overclocked speed, used as the reference for the kill and homelander-split
     * thresholds.
     */
    private static double getCurrentBoostSpeed(UUID id) {
        return getCurrentBoostSpeed(id, false);
    }

    /**
     * Example: halfway through the ramp, smoothstep gives 0.5, so the base is 3.70 + 3.70 × 0.5 =
     * 5.55. top_speed raises that to 6.55, overclock to 8.38, and the shift boost to about 12.57.
     */
    private static double getCurrentBoostSpeed(UUID id, boolean overclocked) {
        double base = BOOST_START_SPEED + (BOOST_RUN_SPEED - BOOST_START_SPEED) * smoothRampProgress(id);
        base *= nodeSpeedMult.getOrDefault(id, 1.0F);
        if (overclocked) {
            base *= OVERCLOCK_SPEED_MULTIPLIER;
            if (overclockShiftBoostTicks.containsKey(id)) base *= OVERCLOCK_SHIFT_BOOST_MULTIPLIER;
        }
        return base;
    }

    /**
     * Smoothstep eases in and out. At t = 0.25 it gives 0.0625 × 2.5 ≈ 0.156, so speed rises
     * slowly at first.
     */
    private static float smoothRampProgress(UUID id) {
        float t = Math.min(1.0F, boostUseTicks.getOrDefault(id, 0) / rampTicks(id));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Linear ramp fraction, used for thresholds and the wind sound rather than speed.
     */
    private static float getRampProgress(UUID id) { return Math.min(1.0F, boostUseTicks.getOrDefault(id, 0) / rampTicks(id)); }

    /**
     * 160 ticks normally, or 160 / 1.6 = 100 with quick_start.
     */
    private static float rampTicks(UUID id) { return SPEED_RAMP_TICKS / nodeRampMult.getOrDefault(id, 1.0F); }

    /**
     * Needs ramp of at least 0.95 and speed of at least 94% of the reference. With no nodes at
     * full ramp that is 0.94 × 7.40 ≈ 6.96.
     */
    private static boolean isInstantKillSpeed(UUID id, double speed) {
        return getRampProgress(id) >= 0.95F && speed >= getCurrentBoostSpeed(id) * INSTANT_KILL_SPEED_RATIO;
    }

    /**
     * Example at speed 6: 5 + 2.3 × 8.5 = 24.55, or about 29.95 overclocked. At speed 8 the raw
     * 41.55 is capped at 36, or 36 × 1.18 = 42.48 when overclocked.
     */
    private static float computeImpactDamage(ServerPlayer player, double speed) {
        double over = Math.max(0.0, speed - BOOST_START_SPEED);
        float dmg = ENTITY_IMPACT_BASE_DAMAGE + (float)(over * ENTITY_IMPACT_DAMAGE_PER_SPEED);
        if (isOverclocked(player)) dmg *= OVERCLOCK_IMPACT_MULTIPLIER;
        return Math.min(ENTITY_IMPACT_MAX_DAMAGE * (isOverclocked(player) ? 1.18F : 1.0F), dmg);
    }

    private static boolean isOverclocked(ServerPlayer player) { return player.hasEffect(ModEffects.OVERCLOCKED_SPEEDSTER); }

    /**
     * Ends a boost and clears its counters. The lockout goes through putCooldown, so a longer
     * existing lockout is never shortened.
     */
    private static void disableBoost(ServerPlayer player, UUID id, int lockout) {
        boostingPlayers.remove(id); boostUseTicks.remove(id); windSoundCooldowns.remove(id); waterParticleCooldowns.remove(id);
        if (lockout > 0) putCooldown(boostLockouts, id, lockout);
    }

    /**
     * An entry set to N is removed at the start of the Nth following tick. A value of 1 therefore
     * does not block any check in the next tick.
     */
    private static void tickCooldown(Map<UUID, Integer> map, UUID id) {
        Integer val = map.get(id); if (val == null) return;
        if (val <= 1) map.remove(id); else map.put(id, val - 1);
    }

    /**
     * Keeps the larger of the existing and new value, so overlapping cooldowns never shorten each
     * other.
     */
    private static void putCooldown(Map<UUID, Integer> map, UUID id, int ticks) { map.put(id, Math.max(map.getOrDefault(id, 0), ticks)); }

    /**
     * Forgets movement, impact, sound, water and boost entries plus node multipliers for a player
     * who is no longer an active speedster.
     */
    private static void clearPlayerState(UUID id) {
        lastHorizontalSpeeds.remove(id); wallHitCooldowns.remove(id); entityHitCooldowns.remove(id);
        windSoundCooldowns.remove(id); waterParticleCooldowns.remove(id);
        boostingPlayers.remove(id); boostUseTicks.remove(id); boostLockouts.remove(id);
        nodeSpeedMult.remove(id); nodeRampMult.remove(id);
    }

    /**
     * True when the block has a non-empty collision shape at that position, so passable blocks do
     * not count as ground or walls.
     */
    private static boolean hasCollision(BlockState state, ServerLevel level, BlockPos pos) {
        return !state.getCollisionShape(level, pos).isEmpty();
    }

    // Squared distance from the point to the horizontal start-end segment, measured at the point's height.
    private static double distanceToTravelPathSqr(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 path = end.subtract(start); double lenSqr = path.horizontalDistanceSqr();
        // A path shorter than about 0.03 blocks falls back to the full 3D distance to the end
        // point.
        if (lenSqr < 0.001) return point.distanceToSqr(end);
        Vec3 toPoint = point.subtract(start);
        // Example: start (0,0,0), end (4,0,0), point (2,5,1). Progress is 0.5, the closest point
        // is (2,5,0), and the result is 1.
        double progress = (toPoint.x * path.x + toPoint.z * path.z) / lenSqr;
        double clamped = Math.max(0.0, Math.min(1.0, progress));
        Vec3 closest = new Vec3(start.x + path.x * clamped, point.y, start.z + path.z * clamped);
        return point.distanceToSqr(closest);
    }

    private static boolean isBreakableObstacle(BlockState state, ServerLevel level, BlockPos pos) {
        return !state.isAir() && hasCollision(state, level, pos) && state.getFluidState().isEmpty() && state.getDestroySpeed(level, pos) >= 0.0F;
    }

    /**
     * Randomised so repeated starts do not sound identical: pitch 0.88 to 1.22, volume 0.82 to
     * 1.02.
     */
    private static void playATrainStartSound(ServerPlayer player) {
        float pitch = 0.88F + player.getRandom().nextFloat() * 0.34F;
        float vol   = 0.82F + player.getRandom().nextFloat() * 0.20F;
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.ATRAIN_RUN, SoundSource.PLAYERS, vol, pitch);
    }

    /**
     * Volume and pitch grow with ramp progress, from 0.35 and 0.7 at rest up to 1.10 and 1.65 at
     * full ramp.
     */
    private static void playWindSound(ServerLevel level, ServerPlayer player, float progress) {
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BREEZE_WHIRL, SoundSource.PLAYERS, 0.35F + progress * 0.75F, 0.7F + progress * 0.95F);
    }

    /**
     * Splash, bubble and cloud particles 0.9 blocks behind the direction of travel, plus a splash
     * sound.
     */
    private static void spawnWaterRunParticles(ServerLevel level, ServerPlayer player, Vec3 dir) {
        Vec3 back = dir.normalize().scale(-0.9);
        double x = player.getX() + back.x, y = player.getY() + 0.12, z = player.getZ() + back.z;
        level.sendParticles(ParticleTypes.SPLASH, x, y, z, 18, 0.55, 0.08, 0.55, 0.18);
        level.sendParticles(ParticleTypes.BUBBLE, x, y, z, 10, 0.45, 0.04, 0.45, 0.05);
        level.sendParticles(ParticleTypes.CLOUD, x, y + 0.05, z, 4, 0.35, 0.04, 0.35, 0.02);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 0.45F, 1.25F + player.getRandom().nextFloat() * 0.25F);
    }

    /**
     * Spark and sonic boom flash with a quiet thunder when an overclocked boost starts.
     */
    private static void spawnOverclockFlash(ServerLevel level, ServerPlayer player) {
        Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.55, 0.0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 26, 0.55, 0.42, 0.55, 0.16);
        level.sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_THUNDER, SoundSource.PLAYERS, 0.28F, 1.85F);
    }

    /**
     * Gust and cloud puff 0.8 blocks behind where the player looks. The look direction falls back
     * to +Z when looking straight up or down.
     */
    private static void spawnAirWake(ServerLevel level, ServerPlayer player) {
        Vec3 back = player.getLookAngle().horizontal();
        if (back.lengthSqr() < 0.001) back = new Vec3(0.0, 0.0, 1.0);
        back = back.normalize().scale(-1.0);
        double x = player.getX() + back.x * 0.8, y = player.getY() + 0.55, z = player.getZ() + back.z * 0.8;
        level.sendParticles(ParticleTypes.GUST, x, y, z, 6, 0.45, 0.25, 0.45, 0.08);
        level.sendParticles(ParticleTypes.CLOUD, x, y, z, 18, 0.65, 0.28, 0.65, 0.12);
    }

    /**
     * Smaller redstone-block particle burst for a speed-scaled hit that kills.
     */
    private static void spawnImpactBloodBurst(ServerLevel level, LivingEntity target) {
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState()), target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(), 42, 0.55, 0.45, 0.55, 0.12);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + target.getBbHeight() * 0.65, target.getZ(), 8, 0.35, 0.35, 0.35, 0.05);
    }

    /**
     * Larger burst with crit particles for the instant-kill hit.
     */
    private static void spawnInstantKillBloodBurst(ServerLevel level, LivingEntity target) {
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState()), target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(), 90, 0.85, 0.65, 0.85, 0.18);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + target.getBbHeight() * 0.70, target.getZ(), 18, 0.65, 0.55, 0.65, 0.08);
        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(), 22, 0.60, 0.45, 0.60, 0.12);
    }

    /**
     * Does nothing if the advancement is not loaded on the server.
     */
    private static void awardRunThroughMobAdvancement(ServerPlayer player) {
        AdvancementHolder adv = player.level().getServer().getAdvancements().get(RUN_THROUGH_MOB_ADVANCEMENT);
        if (adv != null) player.getAdvancements().award(adv, "speedster_impact_kill");
    }

    /**
     * Immutable snapshot of a tornado: gathered target ids in gathering order, the fixed center,
     * how many targets have joined, ticks elapsed, and ticks left.
     */
    private record TornadoState(List<Integer> targetIds, Vec3 center, int gatheredCount, int elapsedTicks, int remainingTicks) {}
}
