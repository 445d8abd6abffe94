/*
 * Runs a server-side ice power: four abilities that a player triggers (bolt, armor, spikes,
 * Absolute Zero) plus passive effects applied each tick to players who hold the power. All state
 * sits in static maps keyed by player or entity UUID and shared by every level: cooldown counters
 * that count down once per tick in the player's level, the armor's remaining ticks, and pending
 * thorns hits. register must be called once to hook the end-of-level tick and the allow-damage
 * event. The public ability methods each check canUse, any required node and their cooldown before
 * acting. The damage hook only records a thorns hit, and tickPendingThorns deals it later during a
 * level tick.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cryo power: freezing, ice armor, glacial spikes and Absolute Zero.
 *
 * Base force:
 * - Frost Bolt: fast 26-block freezing raycast.
 * - Ice Armor: 14s frost shell, Resistance II, freezes nearby attackers (frost thorns with the node).
 * - Glacial Spikes: forward cone that freezes and slows enemies.
 * - Absolute Zero: ultimate freeze, slow and weakness around the caster, Resistance II for the caster.
 */
public final class CryoPowerHandler {
    /**
     * Durations and cooldowns are in server ticks, so secondsLeft shows 60 as 3 seconds and 1500
     * as 75.
     */
    private static final int BOLT_COOLDOWN = 60;
    private static final int ARMOR_COOLDOWN = 560;
    private static final int ARMOR_DURATION = 280;
    private static final int SPIKES_COOLDOWN = 220;
    private static final int ZERO_COOLDOWN = 1500;

    private static final double BOLT_RANGE = 26.0D;
    private static final float BOLT_BASE_DAMAGE = 6.0F;
    private static final double SPIKES_RANGE = 9.0D;
    /**
     * Smallest cosine allowed between the flat look direction and the flat direction to a target;
     * acos(0.55) is about 56.6 degrees on each side of the look.
     */
    private static final double SPIKES_CONE_DOT = 0.55D;
    private static final float SPIKES_BASE_DAMAGE = 8.0F;
    private static final double ZERO_RADIUS = 12.0D;
    private static final float ZERO_BASE_DAMAGE = 10.0F;

    /**
     * freezeTarget adds these on top of the entity's freeze threshold, so they count ticks spent
     * past full freeze.
     */
    private static final int FREEZE_BOLT_TICKS = 140;
    private static final int FREEZE_DEEP_BONUS_TICKS = 120;
    private static final float FROST_THORNS_DAMAGE = 2.5F;

    private static final DustParticleOptions FROST_PARTICLE =
        new DustParticleOptions(0x9FE8FF, 0.90F);
    private static final DustParticleOptions DEEP_FROST_PARTICLE =
        new DustParticleOptions(0x4FB8E8, 1.20F);

    /**
     * A cooldown entry exists only while its value is positive, because tickDown removes it at 1
     * instead of storing 0.
     */
    private static final Map<UUID, Integer> BOLT_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> ARMOR_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> SPIKES_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> ZERO_COOLDOWNS = new HashMap<>();
    /**
     * An entry here means the armor is active; iceArmor will not recast while one exists.
     */
    private static final Map<UUID, Integer> ARMOR_TICKS = new HashMap<>();
    /**
     * Maps attacker UUID to the armored player's UUID, so an attacker holds at most one pending
     * hit; a second hit before the tick only rewrites the owner.
     */
    private static final Map<UUID, UUID> PENDING_THORNS = new HashMap<>();

    private CryoPowerHandler() {
    }

    /**
     * Each call adds both handlers again, so a second call would double the ticking and the thorns
     * hooks.
     */
    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(CryoPowerHandler::tickLevel);
        // Every path returns true, so this hook never cancels damage and is used only for its side
        // effects.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (!(entity instanceof ServerPlayer player) || !isArmorActive(player)) {
                return true;
            }

            Entity sourceEntity = source.getEntity();
            if (!(sourceEntity instanceof LivingEntity attacker) || attacker == player || !attacker.isAlive()) {
                return true;
            }

            // Compares squared distances against 6.5 * 6.5 = 42.25, so attackers more than 6.5
            // blocks away are ignored.
            if (attacker.distanceToSqr(player) <= 6.5D * 6.5D) {
                boolean thorns = node(player, "cryo.frost_thorns");
                // With thorns the attacker gets 260 extra frozen ticks and Slowness III for 70
                // ticks; without it, 140 ticks and Slowness II.
                freezeTarget(attacker, thorns ? 260 : 140, thorns ? 2 : 1, 70);
                if (thorns) {
                    // No damage is dealt here; tickPendingThorns applies FROST_THORNS_DAMAGE
                    // during a later level tick.
                    PENDING_THORNS.put(attacker.getUUID(), player.getUUID());
                }

                ServerLevel level = player.level();
                level.sendParticles(
                    ParticleTypes.SNOWFLAKE,
                    attacker.getX(),
                    attacker.getY() + attacker.getBbHeight() * 0.6D,
                    attacker.getZ(),
                    12,
                    0.30D,
                    0.40D,
                    0.30D,
                    0.02D
                );
                level.playSound(
                    null,
                    attacker.getX(),
                    attacker.getY(),
                    attacker.getZ(),
                    SoundEvents.PLAYER_HURT_FREEZE,
                    SoundSource.PLAYERS,
                    0.7F,
                    1.2F
                );
            }
            return true;
        });
    }

    /**
     * Loops over a copy so entries can be removed from the live map inside the loop. An offline
     * owner drops the entry. An owner in another level keeps it for that level's tick. Otherwise
     * the entry is removed, and the attacker is hurt only if it is alive in this level.
     */
    private static void tickPendingThorns(ServerLevel level) {
        if (PENDING_THORNS.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, UUID> entry : new HashMap<>(PENDING_THORNS).entrySet()) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(entry.getValue());
            if (owner == null) {
                PENDING_THORNS.remove(entry.getKey());
                continue;
            }
            if (owner.level() != level) {
                continue;
            }
            PENDING_THORNS.remove(entry.getKey());
            if (level.getEntity(entry.getKey()) instanceof LivingEntity attacker && attacker.isAlive()) {
                attacker.hurtServer(level, owner.damageSources().magic(), FROST_THORNS_DAMAGE);
            }
        }
    }

    /**
     * Called once per level each server tick, so each player is handled only by the level they are
     * in.
     */
    private static void tickLevel(ServerLevel level) {
        tickPendingThorns(level);

        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            // Losing the power clears all cooldowns and any active armor, so regaining it starts
            // with every ability ready.
            if (!ModPowers.hasCryoPower(player)) {
                clearPlayer(id);
                continue;
            }

            // Cooldowns run down before the suppression check, so they keep counting while the
            // player is suppressed.
            tickDown(BOLT_COOLDOWNS, id);
            tickDown(ARMOR_COOLDOWNS, id);
            tickDown(SPIKES_COOLDOWNS, id);
            tickDown(ZERO_COOLDOWNS, id);

            if (PowerSuppressionHandler.isSuppressed(player)) {
                // Suppression ends the armor at once, with no end message.
                ARMOR_TICKS.remove(id);
                continue;
            }

            // Clearing frozen ticks every tick keeps the holder from freezing in powder snow or
            // from other sources.
            if (player.getTicksFrozen() > 0) {
                player.setTicksFrozen(0);
            }

            // Frozen ground means the block below has the ice or snow tag, or a snow layer fills
            // the player's own block.
            BlockPos below = player.blockPosition().below();
            BlockState ground = level.getBlockState(below);
            boolean onFrozenGround = ground.is(BlockTags.ICE)
                || ground.is(BlockTags.SNOW)
                || level.getBlockState(player.blockPosition()).is(Blocks.SNOW);

            if (node(player, "cryo.winter_stride") && onFrozenGround) {
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 0, false, false, false));
            }

            // Every fourth tick while standing on ground, water in the 5x5 layer below the feet is
            // frozen.
            if (node(player, "cryo.ice_path") && player.tickCount % 4 == 0 && player.onGround()) {
                freezeWaterAround(level, player.blockPosition(), 2);
            }

            // Heals 1 health every 60 ticks, and only when the player is hurt and on frozen ground
            // or in powder snow.
            if (node(player, "cryo.cold_blood") && player.tickCount % 60 == 0
                && (onFrozenGround || player.isInPowderSnow)
                && player.getHealth() < player.getMaxHealth()) {
                player.heal(1.0F);
                level.sendParticles(
                    ParticleTypes.SNOWFLAKE,
                    player.getX(),
                    player.getY() + 1.2D,
                    player.getZ(),
                    4,
                    0.30D,
                    0.40D,
                    0.30D,
                    0.01D
                );
            }

            // The armor starts at 280 and loses 1 per tick; the tick that brings it to 0 removes
            // it and shows the end message, so Resistance is refreshed on 279 ticks.
            Integer armor = ARMOR_TICKS.get(id);
            if (armor != null) {
                armor--;
                if (armor <= 0) {
                    ARMOR_TICKS.remove(id);
                    overlay(player, "compoundvmod.cryo.armor.end");
                } else {
                    ARMOR_TICKS.put(id, armor);
                    // Amplifier 1 is Resistance II. It is refreshed for 25 ticks each tick, so it
                    // outlasts the armor by up to 25 ticks.
                    player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 25, 1, false, false, false));
                    if (player.tickCount % 4 == 0) {
                        spawnArmorShell(level, player);
                    }
                }
            }

            // Ambient snowflakes every 30 ticks for every unsuppressed holder, with or without
            // armor.
            if (player.tickCount % 30 == 0) {
                level.sendParticles(
                    ParticleTypes.SNOWFLAKE,
                    player.getX(),
                    player.getY() + 1.0D,
                    player.getZ(),
                    2,
                    0.35D,
                    0.55D,
                    0.35D,
                    0.008D
                );
            }
        }
    }

    /**
     * The cooldown is set before the raycast, so a miss still costs it. At level 4 a hit deals 6 +
     * 4 * 1.25 = 11, or 16.5 with shatter on a chilled target.
     */
    public static void frostBolt(ServerPlayer player) {
        if (!canUse(player)) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = BOLT_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.cryo.cooldown", secondsLeft(cooldown));
            return;
        }
        BOLT_COOLDOWNS.put(id, BOLT_COOLDOWN);

        ServerLevel level = player.level();
        // A minimum dot of 0.74 lets targets about 42 degrees off the look direction be hit.
        LivingEntity target = raycastLiving(player, BOLT_RANGE, 0.74D);
        // The beam starts 0.55 blocks in front of the eyes and ends at 55% of the target's height,
        // or at full range on a miss.
        Vec3 start = player.getEyePosition().add(player.getLookAngle().scale(0.55D));
        Vec3 end = target != null
            ? target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D)
            : start.add(player.getLookAngle().normalize().scale(BOLT_RANGE));

        drawFrostLine(level, start, end, 34);

        if (target != null) {
            boolean deepFreeze = node(player, "cryo.deep_freeze");
            float damage = BOLT_BASE_DAMAGE + level(player) * 1.25F;
            if (node(player, "cryo.shatter") && isChilled(target)) {
                damage *= 1.5F;
            }
            target.hurtServer(level, player.damageSources().magic(), damage);
            // Deep freeze gives 260 frozen ticks and Slowness III for 80 ticks; otherwise 140
            // ticks and Slowness II.
            freezeTarget(target, deepFreeze ? FREEZE_BOLT_TICKS + FREEZE_DEEP_BONUS_TICKS : FREEZE_BOLT_TICKS,
                deepFreeze ? 2 : 1, 80);

            level.sendParticles(
                ParticleTypes.SNOWFLAKE,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.6D,
                target.getZ(),
                18,
                0.25D,
                0.40D,
                0.25D,
                0.04D
            );
            level.playSound(
                null,
                target.getX(),
                target.getY(),
                target.getZ(),
                SoundEvents.PLAYER_HURT_FREEZE,
                SoundSource.PLAYERS,
                0.9F,
                1.0F
            );
            overlay(player, "compoundvmod.cryo.bolt.hit");
        } else {
            overlay(player, "compoundvmod.cryo.bolt.miss");
        }

        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 0.7F);
    }

    /**
     * A recast while the armor is active returns with no message and leaves the cooldown alone.
     * The 560-tick cooldown starts at cast and runs during the 280-tick armor, so 280 ticks remain
     * when the armor ends.
     */
    public static void iceArmor(ServerPlayer player) {
        if (!canUse(player) || !unlocked(player, "cryo.ice_armor")) {
            return;
        }
        UUID id = player.getUUID();
        if (ARMOR_TICKS.containsKey(id)) {
            return;
        }
        int cooldown = ARMOR_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.cryo.cooldown", secondsLeft(cooldown));
            return;
        }

        ARMOR_COOLDOWNS.put(id, ARMOR_COOLDOWN);
        ARMOR_TICKS.put(id, ARMOR_DURATION);

        ServerLevel level = player.level();
        spawnArmorShell(level, player);
        level.sendParticles(
            FROST_PARTICLE,
            player.getX(),
            player.getY() + 1.0D,
            player.getZ(),
            30,
            0.50D,
            0.90D,
            0.50D,
            0.02D
        );
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 1.0F, 0.65F);
        overlay(player, "compoundvmod.cryo.armor.on");
    }

    /**
     * Range and cone use horizontal geometry only; vertical reach comes from the bounding box
     * inflated by 9 on every axis.
     */
    public static void glacialSpikes(ServerPlayer player) {
        if (!canUse(player) || !unlocked(player, "cryo.glacial_spikes")) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = SPIKES_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.cryo.cooldown", secondsLeft(cooldown));
            return;
        }
        SPIKES_COOLDOWNS.put(id, SPIKES_COOLDOWN);

        ServerLevel level = player.level();
        Vec3 origin = player.position();
        Vec3 dir = flatLook(player);
        int hit = 0;
        boolean deepFreeze = node(player, "cryo.deep_freeze");

        spawnSpikeCone(level, origin, dir);

        double rangeSqr = SPIKES_RANGE * SPIKES_RANGE;
        for (LivingEntity target : level.getEntities(
            EntityTypeTest.forClass(LivingEntity.class),
            player.getBoundingBox().inflate(SPIKES_RANGE),
            e -> e != player && e.isAlive() && !e.isSpectator()
        )) {
            Vec3 to = target.position().subtract(origin);
            double distSqr = to.horizontalDistanceSqr();
            // Skips targets directly above or below the caster, where the flat direction would
            // have no length to normalize.
            if (distSqr > rangeSqr || distSqr < 0.001D) {
                continue;
            }
            Vec3 flat = new Vec3(to.x, 0.0D, to.z).normalize();
            if (flat.dot(dir) < SPIKES_CONE_DOT) {
                continue;
            }

            // At level 3 this is 8 + 3 * 1.5 = 12.5, or 18.75 with shatter. Chill is checked
            // before freezeTarget, so a target's own freeze from this cast does not trigger
            // shatter.
            float damage = SPIKES_BASE_DAMAGE + level(player) * 1.5F;
            if (node(player, "cryo.shatter") && isChilled(target)) {
                damage *= 1.5F;
            }
            target.hurtServer(level, player.damageSources().magic(), damage);
            // Deep freeze gives 260 frozen ticks and Slowness VI for 60 ticks; otherwise 140 ticks
            // and Slowness III for 100.
            if (deepFreeze) {
                freezeTarget(target, FREEZE_BOLT_TICKS + FREEZE_DEEP_BONUS_TICKS, 5, 60);
            } else {
                freezeTarget(target, FREEZE_BOLT_TICKS, 2, 100);
            }
            target.setDeltaMovement(target.getDeltaMovement().add(0.0D, 0.32D, 0.0D));
            hit++;
        }

        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0F, 0.7F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.POWDER_SNOW_BREAK, SoundSource.PLAYERS, 1.0F, 0.6F);
        // The count of entities hit fills the message argument and may be 0.
        overlay(player, "compoundvmod.cryo.spikes", hit);
    }

    /**
     * Targets must lie within 12 blocks of the caster, checked by squared distance after the box
     * query. At level 5 damage is 10 + 5 * 2 = 20, or 30 with shatter. Each target gets 400 frozen
     * ticks, Slowness IV and Weakness II for 160 ticks.
     */
    public static void absoluteZero(ServerPlayer player) {
        if (!canUse(player) || !unlocked(player, "cryo.absolute_zero")) {
            return;
        }
        UUID id = player.getUUID();
        int cooldown = ZERO_COOLDOWNS.getOrDefault(id, 0);
        if (cooldown > 0) {
            overlay(player, "compoundvmod.cryo.cooldown", secondsLeft(cooldown));
            return;
        }
        ZERO_COOLDOWNS.put(id, ZERO_COOLDOWN);

        ServerLevel level = player.level();
        Vec3 center = player.position();
        int hit = 0;
        double radiusSqr = ZERO_RADIUS * ZERO_RADIUS;

        for (LivingEntity target : level.getEntities(
            EntityTypeTest.forClass(LivingEntity.class),
            player.getBoundingBox().inflate(ZERO_RADIUS),
            e -> e != player && e.isAlive() && !e.isSpectator()
        )) {
            if (target.distanceToSqr(player) > radiusSqr) {
                continue;
            }
            float damage = ZERO_BASE_DAMAGE + level(player) * 2.0F;
            if (node(player, "cryo.shatter") && isChilled(target)) {
                damage *= 1.5F;
            }
            target.hurtServer(level, player.damageSources().magic(), damage);
            freezeTarget(target, FREEZE_BOLT_TICKS + FREEZE_DEEP_BONUS_TICKS + 140, 3, 160);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 160, 1, false, false, true));
            hit++;
        }

        // A radius of 7 scans the 15x15 layer below the feet.
        freezeWaterAround(level, player.blockPosition(), 7);
        // Resistance II for 100 ticks protects the caster, separate from the armor state.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100, 1, false, false, false));

        spawnBlizzard(level, center);
        level.playSound(null, center.x, center.y, center.z,
            SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0F, 0.5F);
        level.playSound(null, center.x, center.y, center.z,
            SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 1.0F, 0.55F);
        level.playSound(null, center.x, center.y, center.z,
            SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8F, 0.6F);
        overlay(player, "compoundvmod.cryo.zero", hit);
    }

    private static boolean isArmorActive(ServerPlayer player) {
        return ARMOR_TICKS.getOrDefault(player.getUUID(), 0) > 0;
    }

    /**
     * Any Slowness counts, whatever its source, as do any frozen ticks.
     */
    private static boolean isChilled(LivingEntity target) {
        return target.getTicksFrozen() > 0 || target.hasEffect(MobEffects.SLOWNESS);
    }

    /**
     * Math.max keeps a deeper freeze already present; otherwise frozen ticks become the freeze
     * threshold plus frozenTicks.
     */
    private static void freezeTarget(LivingEntity target, int frozenTicks, int slowAmplifier, int slowTicks) {
        target.setTicksFrozen(Math.max(target.getTicksFrozen(), target.getTicksRequiredToFreeze() + frozenTicks));
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, slowTicks, slowAmplifier, false, false, true));
    }

    /**
     * Scans only the layer one block below the feet, (2 * radius + 1)^2 blocks, so radius 2 checks
     * 25. A water source with air above becomes frosted ice, with a tick scheduled 60 to 120 ticks
     * later. immutable() is needed because betweenClosed reuses one mutable position.
     */
    private static void freezeWaterAround(ServerLevel level, BlockPos feet, int radius) {
        for (BlockPos pos : BlockPos.betweenClosed(
            feet.offset(-radius, -1, -radius),
            feet.offset(radius, -1, radius)
        )) {
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.WATER) && state.getFluidState().isSource()
                && level.getBlockState(pos.above()).isAir()) {
                level.setBlockAndUpdate(pos, Blocks.FROSTED_ICE.defaultBlockState());
                level.scheduleTick(pos.immutable(), Blocks.FROSTED_ICE,
                    Mth.nextInt(level.getRandom(), 60, 120));
            }
        }
    }

    private static void spawnArmorShell(ServerLevel level, ServerPlayer player) {
        // Three dust points 120 degrees apart circle at radius 0.85, one turn per 40 ticks, at
        // heights +0.4, +0.9 and +1.4.
        double time = (player.tickCount % 40) / 40.0D * Math.PI * 2.0D;
        for (int i = 0; i < 3; i++) {
            double angle = time + i * (Math.PI * 2.0D / 3.0D);
            double x = Math.cos(angle) * 0.85D;
            double z = Math.sin(angle) * 0.85D;
            level.sendParticles(
                FROST_PARTICLE,
                player.getX() + x,
                player.getY() + 0.4D + i * 0.5D,
                player.getZ() + z,
                1,
                0.02D,
                0.02D,
                0.02D,
                0.0D
            );
        }
        // tickLevel calls this only on ticks divisible by 4, so this branch fires on every other
        // call.
        if (player.tickCount % 8 == 0) {
            level.sendParticles(
                ParticleTypes.SNOWFLAKE,
                player.getX(),
                player.getY() + 1.0D,
                player.getZ(),
                2,
                0.40D,
                0.60D,
                0.40D,
                0.01D
            );
        }
    }

    /**
     * Three rays at -24, 0 and +24 degrees with 9 one-block steps each, sending 9 particles per
     * step. The visual spread is narrower than the hit cone set by SPIKES_CONE_DOT.
     */
    private static void spawnSpikeCone(ServerLevel level, Vec3 origin, Vec3 dir) {
        for (int ray = -1; ray <= 1; ray++) {
            Vec3 rayDir = rotateY(dir, Math.toRadians(ray * 24.0D));
            for (int step = 1; step <= (int) SPIKES_RANGE; step++) {
                Vec3 p = origin.add(rayDir.scale(step));
                level.sendParticles(DEEP_FROST_PARTICLE, p.x, p.y + 0.2D, p.z, 4, 0.15D, 0.45D, 0.15D, 0.01D);
                level.sendParticles(ParticleTypes.SNOWFLAKE, p.x, p.y + 0.6D, p.z, 3, 0.10D, 0.55D, 0.10D, 0.03D);
                level.sendParticles(ParticleTypes.ITEM_SNOWBALL, p.x, p.y + 0.3D, p.z, 2, 0.10D, 0.30D, 0.10D, 0.02D);
            }
        }
    }

    private static void spawnBlizzard(ServerLevel level, Vec3 center) {
        // Rings at radius 2, 4 and so on up to 12, with 7 points per block of radius: 7 * 42 = 294
        // snowflakes, plus dust at every third point.
        for (int ring = 2; ring <= (int) ZERO_RADIUS; ring += 2) {
            int points = ring * 7;
            for (int i = 0; i < points; i++) {
                double angle = (Math.PI * 2.0D) * (i / (double) points);
                double x = Math.cos(angle) * ring;
                double z = Math.sin(angle) * ring;
                level.sendParticles(
                    ParticleTypes.SNOWFLAKE,
                    center.x + x,
                    center.y + 0.4D + level.getRandom().nextDouble() * 2.4D,
                    center.z + z,
                    1,
                    0.10D,
                    0.35D,
                    0.10D,
                    0.04D
                );
                if (i % 3 == 0) {
                    level.sendParticles(
                        FROST_PARTICLE,
                        center.x + x,
                        center.y + 1.0D,
                        center.z + z,
                        1,
                        0.08D,
                        0.50D,
                        0.08D,
                        0.0D
                    );
                }
            }
        }
        level.sendParticles(
            ParticleTypes.ITEM_SNOWBALL,
            center.x,
            center.y + 1.0D,
            center.z,
            40,
            3.00D,
            1.20D,
            3.00D,
            0.12D
        );
    }

    /**
     * When looking almost straight up or down, the horizontal part nearly vanishes, so the
     * direction falls back to the yaw alone.
     */
    private static Vec3 flatLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0D, look.z);
        if (flat.lengthSqr() < 0.0001D) {
            flat = Vec3.directionFromRotation(0.0F, player.getYRot());
        }
        return flat.normalize();
    }

    /**
     * Rotates in the XZ plane and leaves y as it is.
     */
    private static Vec3 rotateY(Vec3 v, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(v.x * cos - v.z * sin, v.y, v.x * sin + v.z * cos);
    }

    /**
     * Sends points + 1 samples that include both ends; 34 gives 35 dust particles and snowflakes
     * at i = 0, 3 and so on up to 33, 12 in all.
     */
    private static void drawFrostLine(ServerLevel level, Vec3 start, Vec3 end, int points) {
        Vec3 diff = end.subtract(start);
        for (int i = 0; i <= points; i++) {
            Vec3 p = start.add(diff.scale(i / (double) points));
            level.sendParticles(FROST_PARTICLE, p.x, p.y, p.z, 1, 0.015D, 0.015D, 0.015D, 0.0D);
            if (i % 3 == 0) {
                level.sendParticles(ParticleTypes.SNOWFLAKE, p.x, p.y, p.z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
            }
        }
    }

    /**
     * Not a block ray: picks the nearest living entity, measured eye to eye, within range and
     * inside the minDot cone. No block check is made, so walls do not stop it.
     */
    private static LivingEntity raycastLiving(ServerPlayer player, double range, double minDot) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        AABB box = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.1D);
        LivingEntity best = null;
        // Starting above range means the first entity that passes both checks always becomes best.
        double bestDistance = range + 1.0D;

        for (LivingEntity entity : player.level().getEntities(
            EntityTypeTest.forClass(LivingEntity.class),
            box,
            e -> e != player && e.isAlive() && !e.isSpectator()
        )) {
            Vec3 to = entity.getEyePosition().subtract(eye);
            double distance = to.length();
            if (distance > range || distance <= 0.001D) {
                continue;
            }
            double dot = to.normalize().dot(look);
            if (dot >= minDot && distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Clamped to at least 1 so damage scaling adds something even when progression reports 0.
     */
    private static int level(ServerPlayer player) {
        return Math.max(1, PowerProgression.getLevel(player, ModEffects.CRYO));
    }

    private static boolean canUse(ServerPlayer player) {
        return ModPowers.hasCryoPower(player)
            && !player.isSpectator()
            && !PowerSuppressionHandler.isSuppressed(player);
    }

    private static boolean node(ServerPlayer player, String nodeId) {
        return PowerProgression.hasNode(player, nodeId);
    }

    /**
     * On failure it also shows the locked message, so callers need no message of their own.
     */
    private static boolean unlocked(ServerPlayer player, String nodeId) {
        if (node(player, nodeId)) {
            return true;
        }
        overlay(player, "compoundvmod.cryo.locked");
        return false;
    }

    private static void tickDown(Map<UUID, Integer> map, UUID id) {
        Integer value = map.get(id);
        if (value == null) {
            return;
        }
        if (value <= 1) {
            map.remove(id);
        } else {
            map.put(id, value - 1);
        }
    }

    private static void clearPlayer(UUID id) {
        BOLT_COOLDOWNS.remove(id);
        ARMOR_COOLDOWNS.remove(id);
        SPIKES_COOLDOWNS.remove(id);
        ZERO_COOLDOWNS.remove(id);
        ARMOR_TICKS.remove(id);
    }

    /**
     * Rounds up to whole seconds: 21 ticks gives 2 and 20 gives 1, never below 1.
     */
    private static int secondsLeft(int ticks) {
        return Math.max(1, (ticks + 19) / 20);
    }

    private static void overlay(ServerPlayer player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args));
    }
}
