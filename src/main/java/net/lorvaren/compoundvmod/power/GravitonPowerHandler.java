/*
 * Runs the server side of a mass-based power: players who have the Absorbation power gain mass
 * from melee hits, kills and a timed trickle, and spend it on four actives. register() hooks one
 * tick callback per level plus damage, attack, death and disconnect events. The actives only check
 * conditions, take mass, start cooldowns and store state in per-player maps keyed by UUID.
 * tickLevel then counts that state down each tick, drives wells, the field and the meteor, and
 * calls sync() to send a GravitonSyncPayload snapshot to the client. All state is static and
 * shared across every level.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.combat.MeleeBonus;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.GravitonSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side logic for the Graviton ability loop: the mass meter (0-100, gained from melee hits,
 * kills and a slow passive trickle, spent by every active) and the four actives.
 *
 * <h3>Active A — Gravity Slam</h3>
 * Spends {@link #COST_SLAM} mass. Raycasts a living target up to {@link #SLAM_RANGE} and slams it
 * and everything around it downward; airborne victims take extra damage. A miss refunds the mass.
 *
 * <h3>Active B — Singularity</h3>
 * Spends {@link #COST_SINGULARITY} mass. Plants a gravity well on the aimed entity (or a point
 * ahead of the caster) that pulls living entities and projectiles towards its center, then
 * collapses in a damaging burst with a radial knockback. {@code graviton.event_horizon} widens it
 * and stretches the duration; {@code graviton.black_hole} strengthens the collapse and adds
 * Levitation.
 *
 * <h3>Active C — Zero-G Field</h3>
 * Spends {@link #COST_ZERO_G} mass. For {@link #ZERO_G_DURATION} ticks entities within
 * {@link #ZERO_G_RADIUS} levitate while the caster gets slow falling and higher jumps.
 *
 * <h3>Active D — Meteor</h3>
 * Spends {@link #COST_METEOR} mass. The caster rockets up, dives down and detonates on touchdown
 * over {@link #METEOR_RADIUS}.
 *
 * <h3>Passives</h3>
 * Fall damage is nullified for Absorbation holders. {@code graviton.light_foot} (Jump Boost),
 * {@code graviton.dense_core} (Resistance while mass is 60+), {@code graviton.orbit} (incoming
 * projectiles get deflected), {@code graviton.mass_hunger} (faster trickle and bigger hit gains)
 * and {@code graviton.crushing_weight} (bonus damage to grounded targets on hit).
 */
public final class GravitonPowerHandler {

    /** The resource cap. */
    public static final int MASS_MAX = 100;

    // Costs.
    public static final int COST_SLAM = 8;
    /**
     * Mass costs are spent only after the cooldown check passes; spendMass refuses the cast when
     * current mass is below the cost.
     */
    public static final int COST_SINGULARITY = 25;
    public static final int COST_ZERO_G = 20;
    public static final int COST_METEOR = 50;

    // Active A — Gravity Slam.
    private static final int SLAM_COOLDOWN = 80;
    /**
     * Cooldowns and durations here are in ticks, and secondsLeft divides by 20, so SLAM_COOLDOWN
     * of 80 reads as 4 seconds.
     */
    private static final double SLAM_RANGE = 18.0;
    private static final float SLAM_DAMAGE = 7.0f;

    // Active B — Singularity.
    private static final int SINGULARITY_COOLDOWN = 400;
    /**
     * The plain well lasts 80 ticks and the Event Horizon well 120; the horizon node also adds 2.0
     * to SINGULARITY_RADIUS, giving 9.0.
     */
    private static final int SINGULARITY_DURATION = 80;
    private static final int SINGULARITY_DURATION_HORIZON = 120;
    private static final double SINGULARITY_RADIUS = 7.0;
    private static final double SINGULARITY_CAST_RANGE = 20.0;
    private static final float SINGULARITY_BURST_DAMAGE = 8.0f;
    private static final float BLACK_HOLE_BURST_DAMAGE = 15.0f;

    // Active C — Zero-G Field.
    private static final int ZERO_G_COOLDOWN = 500;
    private static final int ZERO_G_DURATION = 160;
    private static final double ZERO_G_RADIUS = 8.0;

    // Active D — Meteor.
    private static final int METEOR_COOLDOWN = 1200;
    private static final double METEOR_RADIUS = 9.0;
    private static final float METEOR_DAMAGE = 14.0f;

    // Mass economy.
    private static final int PASSIVE_GAIN_INTERVAL = 40;
    /**
     * With Mass Hunger the trickle fires every 24 ticks instead of every 40, so 1 mass per 1.2
     * seconds rather than per 2 seconds.
     */
    private static final int PASSIVE_GAIN_INTERVAL_HUNGER = 24;
    /** Per landed melee hit. */
    private static final int HIT_GAIN = 4;
    private static final int HIT_GAIN_HUNGER = 6;
    /** Per kill. */
    private static final int KILL_GAIN = 8;
    /** Crushing Weight bonus damage to grounded targets on hit. */
    private static final float CRUSHING_BONUS = 3.0f;

    /**
     * Two dust styles: the lighter one for the slam column, Orbit sparks and meteor ring, the
     * larger darker one for the meteor trail, Crushing Weight and the collapse burst; the well
     * swirl alternates the two.
     */
    private static final DustParticleOptions MASS_PARTICLE =
            new DustParticleOptions(0x8E7BFF, 1.0f);
    private static final DustParticleOptions DEEP_MASS_PARTICLE =
            new DustParticleOptions(0x3B2C86, 1.3f);

    /**
     * Per-player state, keyed by UUID; a missing key means zero mass or no cooldown, so clearing
     * an entry resets that value.
     */
    private static final Map<UUID, Integer> MASS = new HashMap<>();
    private static final Map<UUID, Integer> SLAM_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> SINGULARITY_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> ZERO_G_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> METEOR_COOLDOWNS = new HashMap<>();
    /**
     * Remaining ticks of an active Zero-G field; its presence blocks a second cast.
     */
    private static final Map<UUID, Integer> ZERO_G_TICKS = new HashMap<>();
    /**
     * At most one well per owner, since the owner's UUID is the key.
     */
    private static final Map<UUID, Well> WELLS = new HashMap<>();
    /**
     * Holds players between the meteor launch and touchdown; the detonation in tickMeteor only
     * runs while the UUID is here.
     */
    private static final Set<UUID> METEOR_RISING = new HashSet<>();

    /** Projectile entity id -> game time of the Orbit deflection (so each shot deflects once). */
    private static final Map<Integer, Long> DEFLECTED = new HashMap<>();

    private GravitonPowerHandler() {
    }

    public static void register() {
        // tickLevel runs once for each loaded level at the end of its tick, so per-player work
        // happens in whichever level the player is in.
        ServerTickEvents.END_LEVEL_TICK.register(GravitonPowerHandler::tickLevel);

        // Drop transient state when the player disconnects.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                clearPlayer(handler.player.getUUID()));

        // Absorbation holders take no fall damage.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Returning false cancels the damage, so only fall damage to Absorbation holders is
            // removed.
            if (entity instanceof ServerPlayer player
                    && ModPowers.hasAbsorbationPower(player)
                    && source.is(DamageTypes.FALL)) {
                return false;
            }
            return true;
        });

        // Mass from landed melee hits.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // The callback can also run on the client, so it does nothing unless both the player
            // and the level are server-side.
            if (!(player instanceof ServerPlayer attacker)
                    || !(level instanceof ServerLevel serverLevel)) {
                return InteractionResult.PASS;
            }
            if (!ModPowers.hasAbsorbationPower(attacker) || !(entity instanceof LivingEntity target)) {
                return InteractionResult.PASS;
            }
            boolean hunger = node(attacker, "graviton.mass_hunger");
            // Mass is added when the attack callback fires, before the hit itself is processed.
            addMass(attacker, hunger ? HIT_GAIN_HUNGER : HIT_GAIN);
            // Knock the target away from the attacker.
            Vec3 away = target.position().subtract(attacker.position());
            // The shove is skipped when the two positions are within 0.1 blocks, because the
            // direction between them is not meaningful there.
            if (away.lengthSqr() > 1.0e-2) {
                target.push(away.normalize().scale(0.5).add(0.0, 0.12, 0.0));
            }
            // Crushing Weight: extra damage to grounded targets.
            if (node(attacker, "graviton.crushing_weight") && target.onGround()) {
                // Bonus damage only lands if the target is on the ground at the moment of the
                // attack.
                MeleeBonus.hurt(target, serverLevel, attacker.damageSources().magic(), CRUSHING_BONUS);
                serverLevel.sendParticles(DEEP_MASS_PARTICLE, target.getX(),
                        target.getY() + 0.2, target.getZ(), 6, 0.3, 0.1, 0.3, 0.01);
            }
            // Always PASS, so the normal attack still goes ahead after these bonuses.
            return InteractionResult.PASS;
        });

        // Kill mass goes to the player named as the damage source's entity, so kills by a player's
        // projectile or magic also count.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (source.getEntity() instanceof ServerPlayer killer
                    && ModPowers.hasAbsorbationPower(killer)) {
                addMass(killer, KILL_GAIN);
            }
        });
    }

    // ----------------------------------------------------------------------------------------
    // Active entry points.
    // ----------------------------------------------------------------------------------------

    /** Active A: slam the aimed target and everything near it downward. */
    public static void gravitySlam(ServerPlayer player) {
        // A failed precondition returns silently, without any overlay message.
        if (!canUse(player)) {
            return;
        }
        UUID id = player.getUUID();
        // An absent cooldown entry reads as 0, meaning ready.
        int cooldown = SLAM_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.graviton.cooldown", secondsLeft(cooldown));
            return;
        }
        if (!spendMass(player, COST_SLAM)) {
            return;
        }
        // The cooldown starts before the raycast, so even a refunded miss still waits out the full
        // 80 ticks.
        SLAM_COOLDOWNS.put(id, SLAM_COOLDOWN);

        ServerLevel level = player.level();
        // A miss returns the full cost through addMass, which clamps at MASS_MAX.
        LivingEntity target = raycastLiving(player, SLAM_RANGE);
        if (target == null) {
            addMass(player, COST_SLAM); // nothing hit — refund
            overlay(player, "compoundvmod.graviton.slam.miss");
            return;
        }

        // Hit everything around the target.
        int hits = 0;
        // The box is the target's hitbox grown by 3 blocks on every side, so it includes the
        // target and anything near it but never the caster.
        for (LivingEntity victim : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                target.getBoundingBox().inflate(3.0),
                e -> e != player && e.isAlive() && !e.isSpectator())) {
            // At progression level 1 this is 7 + 1.5 = 8.5 damage, and 12.75 if the victim is
            // airborne.
            float damage = SLAM_DAMAGE + level(player) * 1.5f;
            if (!victim.onGround()) {
                damage *= 1.5f; // airborne victims take extra
            }
            // Horizontal speed is cut to 20% and vertical speed is replaced by a strong downward
            // push of 2.2.
            victim.setDeltaMovement(victim.getDeltaMovement()
                    .multiply(0.2, 0.0, 0.2)
                    .add(0.0, -2.2, 0.0));
            victim.hurtServer(level, player.damageSources().magic(), damage);
            // Slowness amplifier 1, that is level II, for 50 ticks.
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1, false, false, true));
            spawnSlamColumn(level, victim.position(), victim.getBbHeight());
            hits++;
        }
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.9f, 0.6f);
        overlay(player, "compoundvmod.graviton.slam", hits);
        sync(player);
    }

    /** Active B: plant a gravity well that pulls in and then collapses. */
    public static void singularity(ServerPlayer player) {
        if (!canUse(player)) {
            return;
        }
        UUID id = player.getUUID();
        // A second cast while the caster's well is still standing is ignored and costs nothing.
        if (WELLS.containsKey(id)) {
            return;
        }
        int cooldown = SINGULARITY_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.graviton.cooldown", secondsLeft(cooldown));
            return;
        }
        if (!spendMass(player, COST_SINGULARITY)) {
            return;
        }
        SINGULARITY_COOLDOWNS.put(id, SINGULARITY_COOLDOWN);

        ServerLevel level = player.level();
        // Event Horizon decides both the radius and the duration of the Well built below.
        boolean horizon = node(player, "graviton.event_horizon");
        // Prefer the entity in the crosshair; otherwise a point 12 blocks ahead.
        LivingEntity aimed = raycastLiving(player, SINGULARITY_CAST_RANGE);
        Vec3 center;
        if (aimed != null) {
            // The well is centred at the target's mid-height, not at its feet.
            center = aimed.position().add(0.0, aimed.getBbHeight() * 0.5, 0.0);
        } else {
            center = player.getEyePosition().add(player.getLookAngle().scale(12.0));
        }
        double radius = SINGULARITY_RADIUS + (horizon ? 2.0 : 0.0);
        WELLS.put(id, new Well(center, radius, horizon ? SINGULARITY_DURATION_HORIZON : SINGULARITY_DURATION));
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.7f, 1.6f);
        overlay(player, "compoundvmod.graviton.singularity");
        sync(player);
    }

    /** Active C: nearby entities levitate while the caster floats. */
    public static void zeroGField(ServerPlayer player) {
        // Zero-G and Meteor also require their progression node; unlocked() shows the locked
        // overlay when it is missing.
        if (!canUse(player) || !unlocked(player, "graviton.zero_g")) {
            return;
        }
        UUID id = player.getUUID();
        if (ZERO_G_TICKS.containsKey(id)) {
            return; // already active
        }
        int cooldown = ZERO_G_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.graviton.cooldown", secondsLeft(cooldown));
            return;
        }
        if (!spendMass(player, COST_ZERO_G)) {
            return;
        }
        ZERO_G_COOLDOWNS.put(id, ZERO_G_COOLDOWN);
        // The field's tick count and its cooldown start together, so the 500-tick cooldown also
        // covers the 160 ticks of the field.
        ZERO_G_TICKS.put(id, ZERO_G_DURATION);

        ServerLevel level = player.level();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8f, 1.7f);
        overlay(player, "compoundvmod.graviton.zero_g");
        sync(player);
    }

    /** Active D: up like a rocket, down like a comet. */
    public static void meteor(ServerPlayer player) {
        if (!canUse(player) || !unlocked(player, "graviton.meteor")) {
            return;
        }
        UUID id = player.getUUID();
        // While a meteor is in flight, a recast is rejected before the cooldown check.
        if (METEOR_RISING.contains(id)) {
            return;
        }
        int cooldown = METEOR_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.graviton.cooldown", secondsLeft(cooldown));
            return;
        }
        if (!spendMass(player, COST_METEOR)) {
            return;
        }
        METEOR_COOLDOWNS.put(id, METEOR_COOLDOWN);
        METEOR_RISING.add(id);

        // Horizontal speed is kept and upward speed is set to 1.35; tickMeteor then watches this
        // climb until it levels off.
        player.setDeltaMovement(player.getDeltaMovement().x, 1.35, player.getDeltaMovement().z);
        // hurtMarked asks the server to send the new velocity to the client, which controls its
        // own movement.
        player.hurtMarked = true;
        ServerLevel level = player.level();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.0f, 0.5f);
        overlay(player, "compoundvmod.graviton.meteor.rising");
        sync(player);
    }

    // ----------------------------------------------------------------------------------------
    // Per-level-tick driver.
    // ----------------------------------------------------------------------------------------

    private static void tickLevel(ServerLevel level) {
        // Wells tick before the player loop, and each well is only advanced by its owner's level,
        // so it moves once per server tick.
        tickWells(level);

        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            // Losing the power wipes mass, cooldowns and active state every tick, so regaining it
            // starts from zero until grantStartingMass runs.
            if (!ModPowers.hasAbsorbationPower(player)) {
                clearPlayer(id);
                continue;
            }

            // Cooldowns count down before the suppression check, so they keep running while
            // suppressed.
            tickDown(SLAM_COOLDOWNS, id);
            tickDown(SINGULARITY_COOLDOWNS, id);
            tickDown(ZERO_G_COOLDOWNS, id);
            tickDown(METEOR_COOLDOWNS, id);

            // Suppression does not touch wells, which still pull and collapse on schedule.
            if (PowerSuppressionHandler.isSuppressed(player)) {
                // Suppressed: cooldowns still run, but the field and the meteor end and passives pause.
                ZERO_G_TICKS.remove(id);
                METEOR_RISING.remove(id);
                continue;
            }

            // Passive mass trickle.
            boolean hunger = node(player, "graviton.mass_hunger");
            // The trickle is keyed to the player's own tickCount, so its phase differs from player
            // to player.
            if (player.tickCount % (hunger ? PASSIVE_GAIN_INTERVAL_HUNGER : PASSIVE_GAIN_INTERVAL) == 0) {
                addMass(player, 1);
            }

            // Passive — Light Foot.
            if (node(player, "graviton.light_foot")) {
                // Jump Boost II for 40 ticks, renewed every tick, so it never runs out while the
                // node is held.
                player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 40, 1, false, false, false));
            }
            // Passive — Dense Core.
            if (node(player, "graviton.dense_core") && mass(id) >= 60) {
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 0, false, false, false));
            }
            // Passive — Orbit.
            if (node(player, "graviton.orbit") && player.tickCount % 2 == 0) {
                // Orbit scans every second tick to halve the entity queries.
                deflectProjectiles(level, player);
            }

            tickZeroG(level, player, id);
            tickMeteor(level, player, id);

            // A snapshot every 4 ticks keeps the client's countdowns current between the
            // event-driven syncs.
            if (player.tickCount % 4 == 0) {
                sync(player);
            }
        }

        // Periodically forget old deflections.
        if (level.getGameTime() % 200L == 0L && !DEFLECTED.isEmpty()) {
            // Deflections older than 600 game ticks are forgotten in a sweep every 200 ticks, so a
            // shot could deflect again after that window.
            long now = level.getGameTime();
            DEFLECTED.entrySet().removeIf(e -> now - e.getValue() > 600L);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Singularity: the standing pull and the collapse.
    // ----------------------------------------------------------------------------------------

    private static void tickWells(ServerLevel level) {
        if (WELLS.isEmpty()) {
            return;
        }
        // The loop runs over a copy because entries are removed from WELLS during the pass.
        for (Map.Entry<UUID, Well> entry : new HashMap<>(WELLS).entrySet()) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(entry.getKey());
            // A well whose owner is no longer on the server is dropped without collapsing.
            if (owner == null) {
                WELLS.remove(entry.getKey());
                continue;
            }
            // Wells are driven by the tick of the owner's level.
            if (owner.level() != level) {
                continue;
            }
            Well well = entry.getValue();
            // The well counts down first, so a duration of 80 gives 79 pulling ticks and then the
            // collapse on the 80th.
            well.ticksLeft--;
            if (well.ticksLeft <= 0) {
                // The entry is removed before the collapse so that the sync after it reports no
                // active well.
                WELLS.remove(entry.getKey());
                collapseWell(level, owner, well);
                sync(owner);
                continue;
            }
            pullIntoWell(level, owner, well);
            spawnWellSwirl(level, well);
        }
    }

    private static void pullIntoWell(ServerLevel level, ServerPlayer owner, Well well) {
        // A cube around the center narrows the query, and the predicate then keeps only entities
        // whose feet are inside the sphere.
        AABB box = AABB.ofSize(well.center, well.radius * 2.0, well.radius * 2.0, well.radius * 2.0);
        double radiusSqr = well.radius * well.radius;
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), box,
                e -> e != owner && e.isAlive() && !e.isSpectator()
                        && e.position().distanceToSqr(well.center) <= radiusSqr)) {
            // The pull aims from the target's mid-height toward the center.
            Vec3 toCenter = well.center.subtract(target.position().add(0.0, target.getBbHeight() * 0.5, 0.0));
            double distance = toCenter.length();
            if (distance < 0.6) {
                // Near the center: damp movement instead of pulling.
                target.setDeltaMovement(target.getDeltaMovement().scale(0.4));
                continue;
            }
            // The pull scales with closeness: with radius 7, a target at distance 3.5 gets 0.10 +
            // 0.16 × 0.5 = 0.18, times 2.2 gives 0.396 per tick. Because distance is measured from
            // mid-height while the filter uses the feet, the value can fall slightly below 0.10 at
            // the edge.
            double strength = 0.10 + 0.16 * (1.0 - distance / well.radius);
            // Damping the existing velocity to 72% each tick keeps targets from building speed and
            // shooting past the center.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.72)
                    .add(toCenter.normalize().scale(strength * 2.2)));
            // Fall distance is reset each tick so that being dragged through the air does not add
            // to later fall damage.
            target.resetFallDistance();
        }
        // Projectiles get a fixed pull of 0.25 toward the center after their own speed is cut to
        // 60%, which bends them toward the well.
        for (Projectile projectile : level.getEntities(EntityTypeTest.forClass(Projectile.class), box,
                p -> p.isAlive() && p.position().distanceToSqr(well.center) <= radiusSqr)) {
            Vec3 toCenter = well.center.subtract(projectile.position());
            projectile.setDeltaMovement(projectile.getDeltaMovement().scale(0.6)
                    .add(toCenter.normalize().scale(0.25)));
        }
    }

    private static void collapseWell(ServerLevel level, ServerPlayer owner, Well well) {
        boolean blackHole = node(owner, "graviton.black_hole");
        // Plain collapse at level 1 deals 8 + 1.5 = 9.5 damage; Black Hole deals 15 + 1.5 = 16.5.
        float damage = (blackHole ? BLACK_HOLE_BURST_DAMAGE : SINGULARITY_BURST_DAMAGE) + level(owner) * 1.5f;
        double radiusSqr = well.radius * well.radius;
        AABB box = AABB.ofSize(well.center, well.radius * 2.0, well.radius * 2.0, well.radius * 2.0);
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), box,
                e -> e != owner && e.isAlive() && !e.isSpectator()
                        && e.position().distanceToSqr(well.center) <= radiusSqr)) {
            target.hurtServer(level, owner.damageSources().magic(), damage);
            Vec3 away = target.position().subtract(well.center);
            // Entities sitting right on the center take the damage but get no knockback, since
            // there is no usable outward direction.
            if (away.lengthSqr() > 1.0e-2) {
                // The radial ring: outward shove plus a little lift.
                target.push(away.normalize().scale(0.9).add(0.0, 0.55, 0.0));
            }
            if (blackHole) {
                target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 30, 0, false, false, true));
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION, well.center.x, well.center.y, well.center.z,
                blackHole ? 6 : 3, 0.6, 0.6, 0.6, 0.0);
        level.sendParticles(DEEP_MASS_PARTICLE, well.center.x, well.center.y, well.center.z,
                40, 1.2, 1.2, 1.2, 0.15);
        level.playSound(null, well.center.x, well.center.y, well.center.z,
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.8f, 0.65f);
    }

    // ----------------------------------------------------------------------------------------
    // Zero-G: the standing field.
    // ----------------------------------------------------------------------------------------

    private static void tickZeroG(ServerLevel level, ServerPlayer player, UUID id) {
        // No entry means no field, which is the normal state, so this returns immediately.
        Integer ticks = ZERO_G_TICKS.get(id);
        if (ticks == null) {
            return;
        }
        // The field ends when the count reaches 1, so a 160-tick field applies its effects for 159
        // ticks before the end message.
        if (ticks <= 1) {
            ZERO_G_TICKS.remove(id);
            overlay(player, "compoundvmod.graviton.zero_g.end");
            return;
        }
        ZERO_G_TICKS.put(id, ticks - 1);

        // The caster gets slow falling and higher jumps.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 20, 0, false, false, false));
        // These 20-tick effects are renewed every field tick, so they run out about a second after
        // the field ends.
        player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 20, 2, false, false, false));

        double radiusSqr = ZERO_G_RADIUS * ZERO_G_RADIUS;
        // Levitation only lasts 15 ticks, so entities that leave the radius soon come back down.
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                player.getBoundingBox().inflate(ZERO_G_RADIUS),
                e -> e != player && e.isAlive() && !e.isSpectator()
                        && player.distanceToSqr(e) <= radiusSqr)) {
            target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 15, 0, false, false, true));
        }

        if (player.tickCount % 3 == 0) {
            // Faint halo so the field reads on screen.
            double angle = (player.tickCount % 60) / 60.0 * Math.PI * 2.0;
            // The halo angle goes round once every 60 ticks and is sampled every third tick,
            // giving 20 points on a circle at 80% of the field radius.
            level.sendParticles(ParticleTypes.END_ROD,
                    player.getX() + Math.cos(angle) * ZERO_G_RADIUS * 0.8,
                    player.getY() + 0.8 + Math.sin(angle * 2.0),
                    player.getZ() + Math.sin(angle) * ZERO_G_RADIUS * 0.8,
                    1, 0.05, 0.15, 0.05, 0.0);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Meteor: rise, then fall as the comet.
    // ----------------------------------------------------------------------------------------

    private static void tickMeteor(ServerLevel level, ServerPlayer player, UUID id) {
        // Only players in METEOR_RISING are checked, from launch until impact.
        if (!METEOR_RISING.contains(id)) {
            return;
        }
        level.sendParticles(DEEP_MASS_PARTICLE, player.getX(), player.getY() + 0.6, player.getZ(),
                4, 0.3, 0.4, 0.3, 0.02);

        // This branch covers the climb: while airborne and not yet falling faster than 0.2, the
        // player is still rising or near the top.
        if (player.getDeltaMovement().y > -0.2 && !player.onGround()) {
            // Airborne: once the climb tops out, dive down hard.
            if (player.getDeltaMovement().y < 0.05) {
                // Once vertical speed falls under 0.05, the player is sent down at 2.6 with
                // horizontal speed cut to 60%. The dive speed is past the -0.2 limit, so this
                // branch runs only once.
                player.setDeltaMovement(player.getDeltaMovement().x * 0.6, -2.6, player.getDeltaMovement().z * 0.6);
                player.hurtMarked = true;
            }
            return;
        }
        // Detonation needs the ground and no upward speed; the speed check stops a blast on the
        // launch tick, when the player may still be on the ground with speed 1.35.
        if (!player.onGround() || player.getDeltaMovement().y > 0.0) {
            return;
        }

        // The flag is cleared before the blast, so touchdown triggers it only once.
        METEOR_RISING.remove(id);
        double radiusSqr = METEOR_RADIUS * METEOR_RADIUS;
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                player.getBoundingBox().inflate(METEOR_RADIUS),
                e -> e != player && e.isAlive() && !e.isSpectator()
                        && player.distanceToSqr(e) <= radiusSqr)) {
            // At level 1 the impact deals 14 + 2 = 16 damage to every living entity within 9
            // blocks.
            target.hurtServer(level, player.damageSources().magic(), METEOR_DAMAGE + level(player) * 2.0f);
            Vec3 away = target.position().subtract(player.position());
            if (away.lengthSqr() > 1.0e-2) {
                target.push(away.normalize().scale(1.4).add(0.0, 0.6, 0.0));
            }
            // Slowness III for 80 ticks follows the strong outward shove.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2, false, false, true));
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, player.getX(), player.getY(), player.getZ(),
                1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(MASS_PARTICLE, player.getX(), player.getY() + 0.4, player.getZ(),
                60, METEOR_RADIUS * 0.4, 0.5, METEOR_RADIUS * 0.4, 0.1);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.0f, 0.5f);
        overlay(player, "compoundvmod.graviton.meteor.impact");
        sync(player);
    }

    // ----------------------------------------------------------------------------------------
    // Orbit: incoming shots slow down and deflect.
    // ----------------------------------------------------------------------------------------

    private static void deflectProjectiles(ServerLevel level, ServerPlayer player) {
        // Shots fired by the player are excluded so Orbit never turns their own projectiles.
        for (Projectile projectile : level.getEntities(EntityTypeTest.forClass(Projectile.class),
                player.getBoundingBox().inflate(4.0),
                p -> p.isAlive() && p.getOwner() != player)) {
            // Entity ids are recorded on deflection so the same shot is not turned again on later
            // scans.
            if (DEFLECTED.containsKey(projectile.getId())) {
                continue;
            }
            Vec3 velocity = projectile.getDeltaMovement();
            // Projectiles that are almost still, with speed squared under 0.05, are ignored.
            if (velocity.lengthSqr() < 0.05) {
                continue;
            }
            Vec3 toPlayer = player.position().add(0.0, 0.9, 0.0).subtract(projectile.position());
            // This is the cosine between the shot's heading and the direction to the player's
            // chest; 0.4 allows headings up to about 66 degrees off.
            double approaching = toPlayer.normalize().dot(velocity.normalize());
            if (approaching < 0.4) {
                continue; // not actually coming for us
            }
            DEFLECTED.put(projectile.getId(), level.getGameTime());
            // Slow down and turn a quarter in the horizontal plane.
            Vec3 v = velocity;
            // (x, y, z) becomes (-z, y/2, x), a quarter turn in the horizontal plane, and the
            // result is scaled to 80%; for example (1, 0, 0) becomes (0, 0, 0.8).
            projectile.setDeltaMovement(new Vec3(-v.z, v.y * 0.5, v.x).scale(0.8));
            level.sendParticles(MASS_PARTICLE, projectile.getX(), projectile.getY(), projectile.getZ(),
                    5, 0.1, 0.1, 0.1, 0.01);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Particles.
    // ----------------------------------------------------------------------------------------

    private static void spawnSlamColumn(ServerLevel level, Vec3 pos, float height) {
        // Ten particles placed evenly from the feet to 1.5 blocks above the victim's height.
        for (int i = 0; i < 10; i++) {
            level.sendParticles(MASS_PARTICLE, pos.x, pos.y + (height + 1.5) * i / 10.0, pos.z,
                    1, 0.15, 0.05, 0.15, 0.0);
        }
        level.sendParticles(ParticleTypes.CRIT, pos.x, pos.y + 0.3, pos.z, 10, 0.4, 0.2, 0.4, 0.1);
    }

    private static void spawnWellSwirl(ServerLevel level, Well well) {
        // A rotating ring of dust plus portal particles at the center.
        double phase = (level.getGameTime() % 40L) / 40.0 * Math.PI * 2.0;
        for (int i = 0; i < 5; i++) {
            double angle = phase + (Math.PI * 2.0 / 5.0) * i;
            // The ring radius cycles from 35% up to nearly 85% of the well radius every 30 ticks;
            // with radius 7 that is about 2.45 to 5.9 blocks.
            double r = well.radius * (0.35 + 0.5 * ((well.ticksLeft % 30) / 30.0));
            level.sendParticles(i % 2 == 0 ? MASS_PARTICLE : DEEP_MASS_PARTICLE,
                    well.center.x + Math.cos(angle) * r,
                    well.center.y + Math.sin(angle + phase) * 0.8,
                    well.center.z + Math.sin(angle) * r,
                    1, 0.02, 0.02, 0.02, 0.0);
        }
        level.sendParticles(ParticleTypes.PORTAL, well.center.x, well.center.y, well.center.z,
                3, 0.4, 0.4, 0.4, 0.2);
    }

    // ----------------------------------------------------------------------------------------
    // Helpers.
    // ----------------------------------------------------------------------------------------

    /** Sets the player's mass to a small starting buffer. */
    public static void grantStartingMass(ServerPlayer player) {
        // This overwrites any current mass with 20 rather than adding to it.
        MASS.put(player.getUUID(), 20);
        sync(player);
    }

    private static int level(ServerPlayer player) {
        // Level is at least 1, so every damage formula keeps its per-level bonus.
        return Math.max(1, PowerProgression.getLevel(player, ModEffects.ABSORBATION));
    }

    private static boolean canUse(ServerPlayer player) {
        // Suppression and spectator mode block every active here, before any cooldown or mass
        // check.
        return ModPowers.hasAbsorbationPower(player)
                && !player.isSpectator()
                && !PowerSuppressionHandler.isSuppressed(player);
    }

    private static boolean node(ServerPlayer player, String nodeId) {
        return PowerProgression.hasNode(player, nodeId);
    }

    private static boolean unlocked(ServerPlayer player, String nodeId) {
        // Unlike node(), this also tells the player why the cast failed.
        if (node(player, nodeId)) {
            return true;
        }
        overlay(player, "compoundvmod.graviton.locked");
        return false;
    }

    private static int mass(UUID id) {
        return MASS.getOrDefault(id, 0);
    }

    private static void addMass(ServerPlayer player, int delta) {
        UUID id = player.getUUID();
        int before = mass(id);
        // Mass is clamped to 0..MASS_MAX, so a refund or gain at the cap is lost, and the client
        // is only synced when the clamped value actually changed.
        MASS.put(id, Math.max(0, Math.min(MASS_MAX, before + delta)));
        if (mass(id) != before) {
            sync(player);
        }
    }

    private static boolean spendMass(ServerPlayer player, int amount) {
        UUID id = player.getUUID();
        // The overlay reports the cost and the current mass, and nothing is deducted when mass is
        // short.
        if (mass(id) < amount) {
            overlay(player, "compoundvmod.graviton.need_mass", amount, mass(id));
            return false;
        }
        addMass(player, -amount);
        return true;
    }

    private static void sync(ServerPlayer player) {
        UUID id = player.getUUID();
        // Only sent when the client has registered this payload type; the snapshot holds just
        // mass, well ticks, field ticks and the singularity and meteor cooldowns.
        if (ServerPlayNetworking.canSend(player, GravitonSyncPayload.TYPE)) {
            Well well = WELLS.get(id);
            ServerPlayNetworking.send(player, new GravitonSyncPayload(
                    mass(id),
                    well == null ? 0 : well.ticksLeft,
                    ZERO_G_TICKS.getOrDefault(id, 0),
                    SINGULARITY_COOLDOWNS.getOrDefault(id, 0),
                    METEOR_COOLDOWNS.getOrDefault(id, 0)
            ));
        }
    }

    /** Nearest living entity whose slightly inflated hitbox lies on the look ray within range. */
    private static LivingEntity raycastLiving(ServerPlayer player, double range) {
        // The ray runs from the eye along the look direction to the full range.
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));
        // This box covers the player and the whole ray path plus a 1-block margin, and is used to
        // narrow the candidates before the exact clip test.
        AABB scan = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);

        LivingEntity best = null;
        double bestDist = range;
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class),
                t -> t != player && t.isAlive() && !t.isSpectator() && t.getBoundingBox().intersects(scan))) {
            // Each candidate's hitbox is grown by 0.35 so near misses still count, then clipped
            // against the ray segment.
            Optional<Vec3> clip = target.getBoundingBox().inflate(0.35).clip(start, end);
            if (clip.isEmpty()) {
                continue;
            }
            double d = clip.get().distanceTo(start);
            // Starting bestDist at range and keeping only strictly closer hits returns the entity
            // nearest the eye, or null when nothing is hit.
            if (d < bestDist) {
                bestDist = d;
                best = target;
            }
        }
        return best;
    }

    private static void tickDown(Map<UUID, Integer> map, UUID id) {
        Integer value = map.get(id);
        if (value == null) {
            return;
        }
        // The entry is removed at 1 instead of being stored as 0, so a missing key is the only
        // ready state; a cooldown of 80 clears after 80 calls.
        if (value <= 1) {
            map.remove(id);
        } else {
            map.put(id, value - 1);
        }
    }

    private static void clearPlayer(UUID id) {
        // Removes every per-player entry; DEFLECTED is keyed by projectile rather than player, so
        // it is left alone.
        MASS.remove(id);
        SLAM_COOLDOWNS.remove(id);
        SINGULARITY_COOLDOWNS.remove(id);
        ZERO_G_COOLDOWNS.remove(id);
        METEOR_COOLDOWNS.remove(id);
        ZERO_G_TICKS.remove(id);
        WELLS.remove(id);
        METEOR_RISING.remove(id);
    }

    private static int secondsLeft(int ticks) {
        // Rounds up to whole seconds: 80 ticks gives 4, 21 ticks gives 2, and any positive count
        // gives at least 1.
        return Math.max(1, (ticks + 19) / 20);
    }

    private static void overlay(ServerPlayer player, String key, Object... args) {
        // Sends a translatable action-bar message; the arguments fill the placeholders in the
        // translation key.
        player.sendOverlayMessage(Component.translatable(key, args));
    }

    /** A standing gravity well. */
    private static final class Well {
        /**
         * Center and radius are fixed when the well is cast; only ticksLeft changes, counted down
         * by tickWells and read by sync and the swirl.
         */
        private final Vec3 center;
        private final double radius;
        private int ticksLeft;

        private Well(Vec3 center, double radius, int duration) {
            this.center = center;
            this.radius = radius;
            this.ticksLeft = duration;
        }
    }
}
