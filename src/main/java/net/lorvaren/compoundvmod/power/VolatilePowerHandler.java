/*
 * Runs the server side of a sulfur-based power built around a per-player mass resource. The mass
 * pays for four actions: a spike wave, a geyser leap, a core overload and a toggleable dough form.
 * Taking damage drains it, food refills it, and damage events can turn falls into bounces.
 * register hooks the level tick, server stop, disconnect and damage events. tickLevel then counts
 * down cooldowns and fuses, advances spike waves, drives dough movement, fires geyser landing
 * pulses and syncs clients every five ticks. All runtime state lives in static UUID-keyed maps
 * that clear wipes, and placed sulfur blocks are recorded per level so they can be reverted later.
 */
package net.lorvaren.compoundvmod.power;

import static java.lang.Boolean.TRUE;
import static net.lorvaren.compoundvmod.power.ModPowers.hasVolatilePower;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.data.CompoundvPlayerData;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.network.VolatilePoseSyncPayload;
import net.lorvaren.compoundvmod.network.VolatileSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.GeyserParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SpeleothemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VolatilePowerHandler {
    /**
     * Base mass cap; maxMass raises it to one of the two larger caps below when the matching
     * progression node is unlocked.
     */
    public static final int MAX_MASS = 100;
    public static final int LIVING_SULFUR_MAX_MASS = 110;
    public static final int MASTERED_MAX_MASS = 140;
    /**
     * Mass costs charged by beginAction before an action runs; in water or rain they rise by half,
     * rounded up, so 12 becomes 18 and 45 becomes 68.
     */
    public static final int SPIKE_COST = 12;
    public static final int GEYSER_COST = 18;
    public static final int OVERLOAD_COST = 45;

    /**
     * Base cooldowns in ticks, shrunk by scaledCooldown; with both reducing nodes, 480 becomes
     * round(480 * 0.7) = 336.
     */
    private static final int SPIKE_COOLDOWN = 60;
    private static final int GEYSER_COOLDOWN = 120;
    private static final int OVERLOAD_COOLDOWN = 480;
    /**
     * Fuse length for a TNT core; the overlay divides it by 20, so 120 is shown as 6.
     */
    private static final int TNT_FUSE_TICKS = 120;

    /**
     * Normal and hot dust variants; sulfurBurst picks between them with its hot flag.
     */
    private static final DustParticleOptions SULFUR = new DustParticleOptions(0xD8C93A, 1.15F);
    private static final DustParticleOptions HOT_SULFUR = new DustParticleOptions(0xF2B632, 1.3F);

    /**
     * Remaining cooldown ticks per player; tickDown removes an entry instead of storing zero, so
     * an absent key means the action is ready.
     */
    private static final Map<UUID, Integer> SPIKE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> GEYSER_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> OVERLOAD_COOLDOWNS = new HashMap<>();
    /**
     * Ticks left before a primed TNT core detonates; while an entry exists, beginAction refuses
     * every other action.
     */
    private static final Map<UUID, Integer> TNT_FUSES = new HashMap<>();
    /**
     * False right after a geyser burst, set to true once the player leaves the ground, and
     * consumed on the next landing to fire the second pulse.
     */
    private static final Map<UUID, Boolean> GEYSER_AIRBORNE = new HashMap<>();
    /**
     * At most one wave per player; starting a new spike replaces any wave still running.
     */
    private static final Map<UUID, SpikeWave> ACTIVE_SPIKE_WAVES = new HashMap<>();
    /**
     * Only true is ever stored, so every check uses TRUE.equals and a removed key means normal
     * form.
     */
    private static final Map<UUID, Boolean> DOUGH_FORMS = new HashMap<>();
    /**
     * Most negative vertical speed seen while falling in dough form; it is read and removed on
     * landing to size the bounce.
     */
    private static final Map<UUID, Double> DOUGH_FALL_SPEEDS = new HashMap<>();
    /**
     * Growth from absorbed mobs, clamped to 0 through 0.80; it widens the absorb reach and is sent
     * to clients for rendering.
     */
    private static final Map<UUID, Float> DOUGH_GROWTH = new HashMap<>();
    /**
     * Squash countdown sent to the owner and to tracking players; bounces, hits, jumps and absorbs
     * reset it to between 6 and 10.
     */
    private static final Map<UUID, Integer> DOUGH_SQUASH_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> DOUGH_ABSORB_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> DOUGH_WALL_BOUNCE_COOLDOWNS = new HashMap<>();
    /**
     * Horizontal velocity written at the end of the previous dough tick; wall bounce compares it
     * with this tick's motion to see which axis a wall stopped.
     */
    private static final Map<UUID, Vec3> DOUGH_LAST_HORIZONTAL = new HashMap<>();
    private static final Map<UUID, Integer> DOUGH_JUMP_COOLDOWNS = new HashMap<>();
    /**
     * Players whose jump key was already held last tick, so a held key produces only one dough
     * jump until it is released.
     */
    private static final Set<UUID> DOUGH_JUMP_LATCH = new HashSet<>();
    /**
     * Temporary blocks per level, keyed by position, each with its original state and expiry game
     * time.
     */
    private static final Map<ServerLevel, Map<BlockPos, TemporaryBlock>> TEMPORARY_SULFUR = new HashMap<>();
    private static boolean registered;

    private VolatilePowerHandler() {}

    /**
     * synchronized plus the flag turns repeat calls into no-ops, so each event handler is
     * registered only once.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        ServerTickEvents.END_LEVEL_TICK.register(VolatilePowerHandler::tickLevel);
        // Reverts every placed sulfur block in each level regardless of expiry, so none remain
        // once the server stops.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (ServerLevel level : server.getAllLevels()) restoreAllSulfur(level);
        });
        // Disconnecting drops all per-player state; clear first forces the player out of dough
        // form.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.player));

        // Returning false from ALLOW_DAMAGE cancels the hit entirely; returning true lets it
        // through unchanged.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Non-players, players who cannot use the power (including those with zero mass) and
            // zero-amount hits pass through untouched.
            if (!(entity instanceof ServerPlayer player) || !canUse(player) || amount <= 0.0F) return true;
            // In dough form every hit is cancelled: fall damage becomes a bounce and other damage
            // is paid in mass instead of health.
            if (TRUE.equals(DOUGH_FORMS.get(player.getUUID()))) {
                UUID id = player.getUUID();
                DOUGH_SQUASH_TICKS.put(id, 10);
                if (source.is(DamageTypeTags.IS_FALL)) {
                    Vec3 motion = player.getDeltaMovement();
                    // Bounce height grows with the fall damage; 10 damage gives 0.34 + 0.25 =
                    // 0.59, and 25 damage gives 0.965, clamped to 0.88.
                    double bounce = Mth.clamp(0.34D + amount * 0.025D, 0.34D, 0.88D);
                    player.setDeltaMovement(motion.x * 0.94D, Math.max(motion.y, bounce), motion.z * 0.94D);
                    player.hurtMarked = true;
                    player.resetFallDistance();
                    DOUGH_FALL_SPEEDS.remove(id);
                    player.level().sendParticles(ParticleTypes.SULFUR_CUBE_GOO, player.getX(), player.getY() + 0.12D,
                            player.getZ(), 12, 0.45D, 0.10D, 0.45D, 0.045D);
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.SULFUR_CUBE_BOUNCE, SoundSource.PLAYERS, 1.0F, 0.78F);
                    sync(player);
                    return false;
                }
                // Non-fall hits in dough cost 45% of the damage in mass, at least 1; 6 damage
                // costs ceil(2.7) = 3.
                spend(player, Math.max(1, Mth.ceil(amount * 0.45F)));
                player.level().sendParticles(ParticleTypes.SULFUR_CUBE_GOO, player.getX(), player.getY() + 0.35D,
                        player.getZ(), 7, 0.34D, 0.20D, 0.34D, 0.025D);
                return false;
            }
            // Outside dough form only fall damage is converted, and only when the mass covers the
            // full cost; otherwise the fall hurts normally.
            if (!source.is(DamageTypeTags.IS_FALL)) return true;
            // An 8-damage fall costs ceil(13.6) = 14 mass, and a fall of 1 damage or less costs at
            // least 2.
            int cost = Math.max(2, Mth.ceil(amount * 1.7F));
            if (mass(player) < cost) return true;
            spend(player, cost);
            Vec3 motion = player.getDeltaMovement();
            // The launch speed is the damage times 0.055, kept between 0.42 and 1.1, so 8 damage
            // gives 0.44.
            player.setDeltaMovement(motion.x * 0.75D, Math.max(0.42D, Math.min(1.1D, amount * 0.055D)),
                    motion.z * 0.75D);
            player.hurtMarked = true;
            player.resetFallDistance();
            sulfurBurst(player.level(), player.position(), 20, false);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SULFUR_CUBE_BOUNCE, SoundSource.PLAYERS, 0.9F, 0.82F);
            sync(player);
            return false;
        });

        // Mass also drains from damage that actually landed; falls are skipped because the allow
        // hook above already handled them.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            if (blocked || damageTaken <= 0.0F || !(entity instanceof ServerPlayer player) || !canUse(player)) return;
            if (source.is(DamageTypeTags.IS_FALL)) return;
            // Fire damage costs 2.25 mass per point and other damage 0.8, rounded up, so 4 fire
            // damage costs 9 and 4 other damage costs 4.
            int cost = Mth.ceil(damageTaken * (source.is(DamageTypeTags.IS_FIRE) ? 2.25F : 0.8F));
            if (cost > 0) spend(player, cost);
            // With the jagged body node, a living attacker within 3.5 blocks (12.25 is 3.5
            // squared) is poisoned and slowed.
            if (node(player, "volatile.jagged_body") && source.getEntity() instanceof LivingEntity attacker
                    && attacker != player && attacker.distanceToSqr(player) <= 12.25D) {
                attacker.addEffect(new MobEffectInstance(MobEffects.POISON, 50, 0, false, true, true));
                attacker.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 70, 1, false, true, true));
                player.level().sendParticles(ParticleTypes.SULFUR_CUBE_GOO, attacker.getX(),
                        attacker.getY() + attacker.getBbHeight() * 0.55D, attacker.getZ(), 8, 0.22D, 0.30D, 0.22D,
                        0.025D);
            }
        });
    }

    /**
     * Fills mass to the current cap and sends the full state to the client.
     */
    public static void initialize(ServerPlayer player) {
        CompoundvPlayerData.get(player).setVolatileMass(player, maxMass(player));
        sync(player);
    }

    /**
     * Action indices from the client are 0 spike, 1 geyser, 2 overload and 3 dough toggle; in
     * dough form only the toggle is accepted, and unknown indices do nothing.
     */
    public static void handleAction(ServerPlayer player, int action) {
        if (TRUE.equals(DOUGH_FORMS.get(player.getUUID())) && action != 3) return;
        switch (action) {
            case 0 -> sulfurSpike(player);
            case 1 -> geyserBurst(player);
            case 2 -> coreOverload(player);
            case 3 -> toggleDoughForm(player);
            default -> {}
        }
    }

    /**
     * Refuel is skipped when the food is null or mass is already at the cap; setMass clamps any
     * overflow, but the message reports the raw gain.
     */
    public static void onFoodConsumed(ServerPlayer player, FoodProperties food) {
        if (!hasVolatilePower(player) || food == null || mass(player) >= maxMass(player)) return;
        // Gain is nutrition times 2 plus rounded saturation times 0.75, at least 3; nutrition 6
        // with saturation 7.2 gives 12 + 5 = 17, and efficient digestion makes it ceil(25.5) = 26.
        int gain = Math.max(3, food.nutrition() * 2 + Math.round(food.saturation() * 0.75F));
        if (node(player, "volatile.efficient_digestion")) gain = Mth.ceil(gain * 1.5F);
        setMass(player, mass(player) + gain);
        player.sendOverlayMessage(Component.translatable("compoundvmod.volatile.refuel", gain, mass(player), maxMass(player)));
        sulfurBurst(player.level(), player.position().add(0.0D, 1.0D, 0.0D), 14, false);
        player.level().sendParticles(ParticleTypes.SULFUR_BUBBLES, player.getX(), player.getY() + 0.9D, player.getZ(),
                10, 0.3D, 0.45D, 0.3D, 0.03D);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SULFUR_CUBE_SMALL_EAT,
                SoundSource.PLAYERS, 0.75F, 0.92F);
        sync(player);
    }

    /**
     * Uses the same conditions as the refuel gate in onFoodConsumed, but does not check
     * suppression or spectator mode.
     */
    public static boolean mayConsumeForMass(ServerPlayer player, FoodProperties food) {
        return food != null && hasVolatilePower(player) && mass(player) < maxMass(player);
    }

    /**
     * Charges mass and starts a SpikeWave that tickSpikeWaves grows over later ticks; damage, XP
     * and the hit-count message come from the wave, not from here.
     */
    public static void sulfurSpike(ServerPlayer player) {
        if (!beginAction(player, SPIKE_COOLDOWNS, SPIKE_COST, "compoundvmod.volatile.spike.cooldown")) return;
        ServerLevel level = player.level();
        Vec3 look = horizontalLook(player);
        Vec3 origin = player.position().add(0.0D, 0.35D, 0.0D);
        boolean molded = node(player, "volatile.molded_reach");
        boolean mastered = node(player, "volatile.perfect_plasticity");
        // Molded reach stretches the wave from 12 blocks in 9 steps to 16 blocks in 12 steps.
        double range = molded ? 16.0D : 12.0D;
        int steps = molded ? 12 : 9;
        ACTIVE_SPIKE_WAVES.put(player.getUUID(),
                new SpikeWave(level, player.getUUID(), origin, look, range, steps, molded, mastered));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SULFUR_SPIKE_PLACE,
                SoundSource.PLAYERS, 1.25F, 0.72F);
        // The cooldown starts when the wave is launched, not when it finishes.
        SPIKE_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, SPIKE_COOLDOWN));
        player.sendOverlayMessage(Component.translatable("compoundvmod.volatile.spike.wave"));
        sync(player);
    }

    /**
     * Erupts at the player's feet, launches them forward and up, and arms GEYSER_AIRBORNE so
     * tickLevel fires a second pulse on landing.
     */
    public static void geyserBurst(ServerPlayer player) {
        if (!beginAction(player, GEYSER_COOLDOWNS, GEYSER_COST, "compoundvmod.volatile.geyser.cooldown")) return;
        ServerLevel level = player.level();
        Vec3 look = horizontalLook(player);
        Vec3 origin = player.position();
        boolean mobile = node(player, "volatile.geyser_motion");
        // The first pulse hits everything within 4.5 blocks for 3.5 damage, or 5.5 blocks for 4.5
        // with the geyser motion node.
        gasPulse(player, origin, mobile ? 5.5D : 4.5D, mobile ? 4.5F : 3.5F, false);
        // Keeps a fifth of the current velocity and adds 1.75 along the flat look direction plus
        // 1.08 upward, or 2.15 and 1.32 with the node.
        player.setDeltaMovement(player.getDeltaMovement().scale(0.2D).add(look.scale(mobile ? 2.15D : 1.75D))
                .add(0.0D, mobile ? 1.32D : 1.08D, 0.0D));
        player.hurtMarked = true;
        player.resetFallDistance();
        // Stored as false so the landing pulse only arms after the player has actually left the
        // ground.
        GEYSER_AIRBORNE.put(player.getUUID(), false);
        GEYSER_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, GEYSER_COOLDOWN));
        level.sendParticles(new GeyserParticleOptions(ParticleTypes.GEYSER, mobile ? 4 : 3), origin.x, origin.y + 0.05D,
                origin.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.SULFUR_BUBBLES, origin.x, origin.y + 0.25D, origin.z, 32,
                0.75D, 0.35D, 0.75D, 0.12D);
        level.sendParticles(ParticleTypes.NOXIOUS_GAS_CLOUD, origin.x, origin.y + 0.5D, origin.z, 5,
                0.8D, 0.25D, 0.8D, 0.03D);
        // Leaves a potent formation at the launch point for 140 ticks and a ring of 7 or 10
        // ordinary formations for 120 ticks.
        placeSulfurFormation(level, origin, true, 140);
        sulfurRing(level, origin, mobile ? 3.5D : 2.7D, mobile ? 10 : 7, 120, false);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.GEYSER_ERUPTION_START, SoundSource.PLAYERS,
                1.35F, mobile ? 1.12F : 0.92F);
        PowerProgression.awardPowerXp(player, ModEffects.VOLATILE, 8);
        sync(player);
    }

    /**
     * Costs 45 mass, or 36 with reactive core. The core comes from the main hand, then the
     * offhand; with neither, the RAW burst still runs.
     */
    public static void coreOverload(ServerPlayer player) {
        int cost = node(player, "volatile.reactive_core") ? OVERLOAD_COST - 9 : OVERLOAD_COST;
        if (!beginAction(player, OVERLOAD_COOLDOWNS, cost, "compoundvmod.volatile.overload.cooldown")) return;
        CoreSelection core = coreSelection(player);
        CoreType type = coreType(core.stack());
        // A real core item is used up here, before any fuse starts, so a TNT core is spent even if
        // the fuse never completes.
        if (type != CoreType.RAW) consumeCore(player, core);
        OVERLOAD_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, OVERLOAD_COOLDOWN));
        // A TNT core only primes a fuse; tickLevel detonates it when the fuse runs out, while XP
        // is awarded right away.
        if (type == CoreType.TNT) {
            TNT_FUSES.put(player.getUUID(), TNT_FUSE_TICKS);
            player.sendOverlayMessage(Component.translatable("compoundvmod.volatile.overload.tnt", TNT_FUSE_TICKS / 20));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TNT_PRIMED,
                    SoundSource.PLAYERS, 1.0F, 0.7F);
        } else {
            detonateCore(player, type);
        }
        PowerProgression.awardPowerXp(player, ModEffects.VOLATILE, 9);
        sync(player);
    }

    /**
     * Runs once per level per tick: expired blocks are reverted first, then spike waves advance,
     * then each player in the level is processed.
     */
    private static void tickLevel(ServerLevel level) {
        restoreExpiredSulfur(level);
        tickSpikeWaves(level);
        for (ServerPlayer player : level.players()) {
        UUID id = player.getUUID();
        // Players without the power are cleared and sent an inactive sync once; after clear the
        // checked keys are gone, so the block does not repeat every tick.
        if (!hasVolatilePower(player)) {
            if (SPIKE_COOLDOWNS.containsKey(id) || GEYSER_COOLDOWNS.containsKey(id)
                    || OVERLOAD_COOLDOWNS.containsKey(id) || TNT_FUSES.containsKey(id)
                    || DOUGH_FORMS.containsKey(id) || ACTIVE_SPIKE_WAVES.containsKey(id)) {
                clear(player);
                syncInactive(player);
            }
            continue;
        }

        // All countdowns drop by one per tick; tickDown deletes an entry when it would reach zero.
        tickDown(SPIKE_COOLDOWNS, id);
        tickDown(GEYSER_COOLDOWNS, id);
        tickDown(OVERLOAD_COOLDOWNS, id);
        tickDown(DOUGH_SQUASH_TICKS, id);
        tickDown(DOUGH_ABSORB_COOLDOWNS, id);
        tickDown(DOUGH_WALL_BOUNCE_COOLDOWNS, id);
        tickDown(DOUGH_JUMP_COOLDOWNS, id);

        // The fuse keeps ticking during suppression, but detonateCore does nothing while
        // suppressed or without the power, so a fuse ending then is used up without a blast.
        int fuse = TNT_FUSES.getOrDefault(id, 0);
        if (fuse > 0) {
            fuse--;
            if (fuse == 0) {
                TNT_FUSES.remove(id);
                detonateCore(player, CoreType.TNT);
            } else {
                TNT_FUSES.put(id, fuse);
                if (fuse % 10 == 0) {
                    sulfurBurst(level, player.position().add(0.0D, 0.9D, 0.0D), 11, true);
                    level.sendParticles(ParticleTypes.NOXIOUS_GAS, player.getX(), player.getY() + 0.8D, player.getZ(),
                            5, 0.35D, 0.55D, 0.35D, 0.025D);
                    // Every 10 ticks the priming sound rises in pitch; at 60 ticks left it is 0.9
                    // + 60/120 = 1.4.
                    level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TNT_PRIMED,
                            SoundSource.PLAYERS, 0.35F, 0.9F + (TNT_FUSE_TICKS - fuse) / (float) TNT_FUSE_TICKS);
                }
            }
        }

        // Suppression forces the player out of dough form even without a free exit, skips every
        // power effect and only keeps the client synced.
        if (PowerSuppressionHandler.isSuppressed(player)) {
            if (TRUE.equals(DOUGH_FORMS.get(id))) leaveDoughForm(player, true, false);
            if (player.tickCount % 5 == 0) sync(player);
            continue;
        }

        int currentMass = mass(player);
        // At zero mass, dough form is left only if an exit exists, and weakness and slowness are
        // reapplied for 30 ticks every tick.
        if (currentMass <= 0) {
            if (TRUE.equals(DOUGH_FORMS.get(id))) leaveDoughForm(player, false, true);
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0, false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0, false, false, false));
        } else {
            // The 30-tick effects are renewed every tick, so they last only while their condition
            // holds; jagged body raises resistance to amplifier 1.
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 30,
                    node(player, "volatile.jagged_body") ? 1 : 0, false, false, false));
            if (player.isInWaterOrRain()) {
                player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0, false, false, false));
            }
            // Burning drains 2 mass every 10 ticks and releases a small poisoning pulse that deals
            // 1 damage.
            if (player.isOnFire() && player.tickCount % 10 == 0) {
                spend(player, 2);
                gasPulse(player, player.position(), 3.0D, 1.0F, true);
            }
            // Outside dough form, crouching against a wall on land switches the player to the
            // swimming pose for that tick.
            if (TRUE.equals(DOUGH_FORMS.get(id))) {
                tickDoughForm(player);
            } else if (player.isCrouching() && player.horizontalCollision && !player.isInWater()) {
                player.setPose(Pose.SWIMMING);
            }
            // Ambient goo every 16 ticks, using 2 particles instead of 4 when mass is below 25.
            if (player.tickCount % 16 == 0) {
                level.sendParticles(ParticleTypes.SULFUR_CUBE_GOO, player.getX(), player.getY() + 0.75D, player.getZ(),
                        currentMass < 25 ? 2 : 4, 0.32D, 0.52D, 0.32D, 0.012D);
            }
        }

        // Landing after a geyser burst triggers a second, larger gas pulse and a hop. The flag is
        // cleared first so it fires once per geyser, and it only arms once the player has left
        // the ground.
        if (GEYSER_AIRBORNE.containsKey(id) && !player.onGround()) GEYSER_AIRBORNE.put(id, true);
        if (TRUE.equals(GEYSER_AIRBORNE.get(id)) && player.onGround()) {
            GEYSER_AIRBORNE.remove(id);
            boolean mobile = node(player, "volatile.geyser_motion");
            gasPulse(player, player.position(), mobile ? 6.0D : 5.0D, mobile ? 5.5F : 4.0F, false);
            player.setDeltaMovement(player.getDeltaMovement().add(0.0D, mobile ? 0.72D : 0.48D, 0.0D));
            player.hurtMarked = true;
            level.sendParticles(new GeyserParticleOptions(ParticleTypes.GEYSER, mobile ? 3 : 2), player.getX(),
                    player.getY(), player.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
            sulfurRing(level, player.position(), mobile ? 4.0D : 3.0D, mobile ? 10 : 7, 100, false);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GEYSER_ERUPTION_ACTIVE,
                    SoundSource.PLAYERS, 1.15F, 0.78F);
        }

        // A regular sync every 5 ticks lets clients see countdowns that change without an event.
        if (player.tickCount % 5 == 0) sync(player);
        }
    }

    /**
     * Blasts every living entity within the type's radius from the player, then applies the type's
     * self effect, effects and a message. RAW and any other type use the default radius and
     * damage.
     */
    private static void detonateCore(ServerPlayer player, CoreType type) {
        if (!hasVolatilePower(player) || PowerSuppressionHandler.isSuppressed(player)) return;
        ServerLevel level = player.level();
        boolean critical = node(player, "volatile.critical_mass");
        double radius = switch (type) {
            case METAL -> critical ? 8.0D : 6.5D;
            case SLIME -> critical ? 8.0D : 6.5D;
            case MAGMA -> critical ? 9.0D : 7.5D;
            case POTENT -> critical ? 11.0D : 8.5D;
            case TNT -> critical ? 14.0D : 11.0D;
            default -> critical ? 8.0D : 6.5D;
        };
        float baseDamage = switch (type) {
            case METAL -> critical ? 14.0F : 11.0F;
            case SLIME -> critical ? 11.0F : 8.5F;
            case MAGMA -> critical ? 13.0F : 10.0F;
            case POTENT -> critical ? 17.0F : 13.0F;
            case TNT -> critical ? 23.0F : 18.0F;
            default -> critical ? 11.0F : 8.5F;
        };

        int hit = 0;
        for (LivingEntity target : nearbyLiving(level, player, radius)) {
            double distance = player.distanceTo(target);
            // Damage falls off over 1.5 times the radius but never below 40%; a TNT blast with
            // radius 11 deals 18 * (1 - 5.5/16.5) = 12 at 5.5 blocks and 7.2 at the edge.
            float damage = baseDamage * (float) Math.max(0.4D, 1.0D - distance / (radius * 1.5D));
            target.hurtServer(level, player.damageSources().explosion(player, player), damage);
            Vec3 away = horizontal(target.position().subtract(player.position()));
            // Targets standing almost exactly on the player get no horizontal direction, so they
            // are left without knockback.
            if (away.lengthSqr() > 0.01D) {
                // Slime cores push hardest and lift 1.15 instead of 0.5, and TNT pushes harder
                // than the remaining types.
                double force = type == CoreType.SLIME ? 2.5D : type == CoreType.TNT ? 2.15D : 1.4D;
                target.setDeltaMovement(target.getDeltaMovement().scale(0.2D)
                        .add(away.normalize().scale(force))
                        .add(0.0D, type == CoreType.SLIME ? 1.15D : 0.5D, 0.0D));
            }
            if (type == CoreType.MAGMA) target.igniteForSeconds(critical ? 10.0F : 7.0F);
            if (type == CoreType.POTENT || type == CoreType.TNT) {
                target.addEffect(new MobEffectInstance(MobEffects.POISON, critical ? 160 : 100,
                        critical ? 1 : 0, false, true, true));
                target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 140, 0, false, true, true));
            }
            hit++;
        }

        // The self effect depends on the core: metal gives absorption and resistance, slime
        // launches the player upward without fall damage, and magma puts out fire and grants fire
        // resistance.
        if (type == CoreType.METAL) {
            player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 240, 1, false, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 160, 1, false, true, true));
        } else if (type == CoreType.SLIME) {
            player.setDeltaMovement(player.getDeltaMovement().add(0.0D, 1.25D, 0.0D));
            player.hurtMarked = true;
            player.resetFallDistance();
        } else if (type == CoreType.MAGMA) {
            player.clearFire();
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200, 0, false, true, true));
        }

        // The ring radius is capped at 7; non-critical TNT gives 11 * 0.62 = 6.82, while critical
        // TNT's 8.68 is cut to 7.
        sulfurRing(level, player.position(), Math.min(7.0D, radius * 0.62D), critical ? 16 : 12,
                type == CoreType.TNT ? 200 : 140, type == CoreType.POTENT || type == CoreType.TNT);
        sulfurBurst(level, player.position().add(0.0D, 0.5D, 0.0D), type == CoreType.TNT ? 140 : 85, true);
        level.sendParticles(ParticleTypes.SULFUR_BUBBLES, player.getX(), player.getY() + 0.4D, player.getZ(),
                type == CoreType.TNT ? 75 : 40, radius * 0.35D, 0.8D, radius * 0.35D, 0.16D);
        if (type == CoreType.POTENT || type == CoreType.TNT) {
            level.sendParticles(new GeyserParticleOptions(ParticleTypes.GEYSER, critical ? 5 : 3),
                    player.getX(), player.getY(), player.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.NOXIOUS_GAS_CLOUD, player.getX(), player.getY() + 0.8D, player.getZ(),
                    critical ? 14 : 8, radius * 0.30D, 0.8D, radius * 0.30D, 0.05D);
        }
        level.sendParticles(type == CoreType.TNT ? ParticleTypes.EXPLOSION_EMITTER : ParticleTypes.GUST,
                player.getX(), player.getY() + 0.5D, player.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE,
                SoundSource.PLAYERS, type == CoreType.TNT ? 1.6F : 1.0F, type == CoreType.METAL ? 0.58F : 0.78F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                type == CoreType.POTENT || type == CoreType.TNT ? SoundEvents.GEYSER_ERUPTION_START
                        : SoundEvents.POTENT_SULFUR_HIT,
                SoundSource.PLAYERS, type == CoreType.TNT ? 1.5F : 1.0F, 0.7F);
        // The message key ends in the type's key and is passed the number of entities hit.
        player.sendOverlayMessage(Component.translatable("compoundvmod.volatile.overload." + type.key, hit));
    }

    /**
     * Iterates over a copy so waves can be removed inside the loop; each level's tick handles only
     * the waves it owns.
     */
    private static void tickSpikeWaves(ServerLevel level) {
        for (var entry : new HashMap<>(ACTIVE_SPIKE_WAVES).entrySet()) {
            SpikeWave wave = entry.getValue();
            if (wave.level != level) continue;
            // A wave is dropped silently if its owner is not in this level, has lost the power or
            // is suppressed, so no finishing XP or message is given.
            if (!(level.getPlayerByUUID(wave.ownerId) instanceof ServerPlayer owner)
                    || !hasVolatilePower(owner) || PowerSuppressionHandler.isSuppressed(owner)) {
                ACTIVE_SPIKE_WAVES.remove(entry.getKey());
                continue;
            }

            // The wave advances one step every second tick, so 9 steps take 18 ticks and 12 steps
            // take 24.
            wave.age++;
            if (wave.age % 2 != 0) continue;
            wave.step++;
            // One extra advance after the last step runs the finish and removes the wave.
            if (wave.step > wave.steps) {
                finishSpikeWave(owner, wave);
                ACTIVE_SPIKE_WAVES.remove(entry.getKey());
                continue;
            }

            // With range 12 and 9 steps, step 3 gives progress 0.33, distance 4, half-width 1.3
            // and zero lane pairs, so a single centre formation; step 9 gives lanes at -3, -1.5,
            // 0, 1.5 and 3.
            double progress = wave.step / (double) wave.steps;
            double distance = wave.range * progress;
            double halfWidth = 0.45D + progress * (wave.molded ? 3.4D : 2.55D);
            Vec3 center = wave.origin.add(wave.direction.scale(distance));
            // A horizontal perpendicular to the wave direction, used to spread lanes sideways.
            Vec3 right = new Vec3(-wave.direction.z, 0.0D, wave.direction.x);
            int pairs = Mth.floor(progress * (wave.molded ? 3.25D : 2.3D));
            for (int lane = -pairs; lane <= pairs; lane++) {
                double side = pairs == 0 ? 0.0D : halfWidth * lane / pairs;
                // Past 58% progress every third lane is potent, and the pattern shifts by one lane
                // each step.
                boolean potent = progress > 0.58D && Math.floorMod(lane + wave.step, 3) == 0;
                placeSulfurFormation(level, center.add(right.scale(side)), potent, 120);
            }

            int particleCount = 10 + Mth.floor(progress * 34.0D);
            level.sendParticles(ParticleTypes.SULFUR_CUBE_GOO, center.x, center.y + 0.35D + progress * 0.45D,
                    center.z, particleCount, halfWidth * 0.72D, 0.45D + progress, halfWidth * 0.72D,
                    0.06D + progress * 0.055D);
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK,
                    progress > 0.62D ? Blocks.POTENT_SULFUR.defaultBlockState() : Blocks.SULFUR.defaultBlockState()),
                    center.x, center.y + 0.3D, center.z, 6 + wave.step * 2, halfWidth * 0.65D,
                    0.35D + progress * 0.5D, halfWidth * 0.65D, 0.08D + progress * 0.05D);
            // A geyser plume appears every third step and on the final step.
            if (wave.step % 3 == 0 || wave.step == wave.steps) {
                level.sendParticles(new GeyserParticleOptions(ParticleTypes.GEYSER,
                        Math.max(1, Mth.ceil(progress * 4.0D))), center.x, center.y, center.z,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }

            AABB impact = new AABB(center.x - halfWidth, center.y - 0.8D, center.z - halfWidth,
                    center.x + halfWidth, center.y + 2.8D + progress, center.z + halfWidth);
            // Each entity is hit at most once per wave, tracked by entity id, even if the widening
            // box covers it again.
            for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), impact,
                    target -> target != owner && target.isAlive() && !target.isSpectator()
                            && !wave.hitEntities.contains(target.getId()))) {
                wave.hitEntities.add(target.getId());
                // Damage grows from 7 toward 14 at the end of the wave, or toward 17 with perfect
                // plasticity; poison lengthens and reaches amplifier 1 past 78% progress.
                float damage = (float) (7.0D + progress * (wave.mastered ? 10.0D : 7.0D));
                target.hurtServer(level, owner.damageSources().playerAttack(owner), damage);
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 55 + Mth.floor(progress * 65.0D),
                        progress > 0.78D ? 1 : 0, false, true, true));
                Vec3 force = horizontal(target.position().subtract(center));
                // A target standing on the wave's centre line is pushed along the wave direction
                // instead.
                if (force.lengthSqr() < 0.01D) force = wave.direction;
                target.setDeltaMovement(target.getDeltaMovement().scale(0.18D)
                        .add(force.normalize().scale(0.72D + progress * 0.85D))
                        .add(0.0D, 0.45D + progress * 0.75D, 0.0D));
            }

            level.playSound(null, center.x, center.y, center.z, SoundEvents.SULFUR_SPIKE_PLACE,
                    SoundSource.PLAYERS, 0.55F + (float) progress * 0.60F, 1.18F - (float) progress * 0.52F);
        }
    }

    /**
     * Plays the end effects where the wave stopped and awards 6 XP plus 3 per entity hit.
     */
    private static void finishSpikeWave(ServerPlayer owner, SpikeWave wave) {
        Vec3 end = wave.origin.add(wave.direction.scale(wave.range));
        wave.level.playSound(null, end.x, end.y, end.z, SoundEvents.SULFUR_SPIKE_HIT, SoundSource.PLAYERS, 1.35F, 0.55F);
        wave.level.sendParticles(ParticleTypes.NOXIOUS_GAS_CLOUD, end.x, end.y + 0.65D, end.z,
                8, 1.2D, 0.55D, 1.2D, 0.035D);
        PowerProgression.awardPowerXp(owner, ModEffects.VOLATILE, 6 + wave.hitEntities.size() * 3);
        owner.sendOverlayMessage(Component.translatable("compoundvmod.volatile.spike", wave.hitEntities.size()));
    }

    /**
     * If already in dough, tries to leave without force, so the player stays if no exit space is
     * found. Entering needs canUse, costs 3 mass and resets growth to 0.
     */
    private static void toggleDoughForm(ServerPlayer player) {
        if (TRUE.equals(DOUGH_FORMS.get(player.getUUID()))) {
            leaveDoughForm(player, false, true);
            return;
        }
        if (!canUse(player)) return;
        DOUGH_FORMS.put(player.getUUID(), true);
        DOUGH_GROWTH.put(player.getUUID(), 0.0F);
        DOUGH_SQUASH_TICKS.put(player.getUUID(), 8);
        // Clears noPhysics and restores gravity so dough form always runs with normal collision
        // and gravity.
        player.noPhysics = false;
        player.setNoGravity(false);
        player.setPose(Pose.SWIMMING);
        player.resetFallDistance();
        spend(player, 3);
        sulfurBurst(player.level(), player.position().add(0.0D, 0.25D, 0.0D), 24, false);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SULFUR_CUBE_SQUISH,
                SoundSource.PLAYERS, 1.0F, 0.72F);
        player.sendOverlayMessage(Component.translatable("compoundvmod.volatile.dough.enter"));
        sync(player);
    }

    /**
     * Replaces the player's velocity each tick from client input, adding wall bounces, latched
     * jumps, landing bounces and mob absorption, and charges upkeep.
     */
    private static void tickDoughForm(ServerPlayer player) {
        UUID id = player.getUUID();
        Input input = player.getLastClientInput();
        player.noPhysics = false;
        player.setNoGravity(false);
        player.setPose(Pose.SWIMMING);

        Vec3 motion = player.getDeltaMovement();
        Vec3 collisionMotion = motion;
        Vec3 horizontal = new Vec3(motion.x, 0.0D, motion.z);
        Vec3 intent = player.getLastClientMoveIntent();
        if (intent.lengthSqr() > 0.001D) {
            // Each tick keeps 88% of the speed and adds 0.068 (0.090 sprinting) toward the input.
            // The steady state, 0.068 / 0.12 = 0.57, is above the 0.36 cap, so the cap sets top
            // speed.
            double acceleration = input.sprint() ? 0.090D : 0.068D;
            horizontal = horizontal.scale(0.88D).add(intent.normalize().scale(acceleration));
        } else {
            horizontal = horizontal.scale(0.94D);
        }
        double maxSpeed = input.sprint() ? 0.52D : 0.36D;
        if (horizontal.lengthSqr() > maxSpeed * maxSpeed) {
            horizontal = horizontal.normalize().scale(maxSpeed);
        }
        // On the first dough tick there is no stored value, so the current velocity stands in and
        // no bounce can come from stale data.
        Vec3 previousHorizontal = DOUGH_LAST_HORIZONTAL.getOrDefault(id, horizontal);
        // A bounce needs a collision, no bounce cooldown and a previous speed above about 0.134
        // (0.018 squared).
        if (player.horizontalCollision && !DOUGH_WALL_BOUNCE_COOLDOWNS.containsKey(id)
                && previousHorizontal.lengthSqr() > 0.018D) {
            // An axis counts as blocked when its speed fell below 40% of last tick's; if neither
            // fell that far, the axis with the larger previous speed is chosen.
            boolean blockedX = Math.abs(collisionMotion.x) < Math.abs(previousHorizontal.x) * 0.40D;
            boolean blockedZ = Math.abs(collisionMotion.z) < Math.abs(previousHorizontal.z) * 0.40D;
            if (!blockedX && !blockedZ) {
                blockedX = Math.abs(previousHorizontal.x) >= Math.abs(previousHorizontal.z);
                blockedZ = !blockedX;
            }
            // The blocked axis is reversed at 68% of the previous speed, so 0.3 along x becomes
            // -0.204.
            horizontal = new Vec3(blockedX ? -previousHorizontal.x * 0.68D : horizontal.x,
                    0.0D, blockedZ ? -previousHorizontal.z * 0.68D : horizontal.z);
            DOUGH_SQUASH_TICKS.put(id, 8);
            DOUGH_WALL_BOUNCE_COOLDOWNS.put(id, 4);
            player.level().sendParticles(ParticleTypes.SULFUR_CUBE_GOO, player.getX(), player.getY() + 0.36D,
                    player.getZ(), 7, 0.30D, 0.24D, 0.30D, 0.035D);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SULFUR_CUBE_BOUNCE, SoundSource.PLAYERS, 0.68F, 1.08F);
            sync(player);
        }

        double vertical = motion.y;
        // Set.add returns true only when the id was absent, so a held jump key fires once and
        // re-arms on release.
        boolean freshJump = input.jump() && DOUGH_JUMP_LATCH.add(id);
        if (!input.jump()) DOUGH_JUMP_LATCH.remove(id);
        // Jumps are allowed on the ground or while still rising, and a 10-tick cooldown separates
        // them.
        if (freshJump && !DOUGH_JUMP_COOLDOWNS.containsKey(id) && (player.onGround() || vertical > 0.0D)) {
            vertical = Math.max(vertical, input.sprint() ? 0.54D : 0.48D);
            DOUGH_JUMP_COOLDOWNS.put(id, 10);
            DOUGH_SQUASH_TICKS.put(id, 6);
            player.resetFallDistance();
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SULFUR_CUBE_JUMP, SoundSource.PLAYERS, 0.78F, 0.92F);
            sync(player);
        }
        if (player.onGround()) {
            double fallSpeed = DOUGH_FALL_SPEEDS.getOrDefault(id, 0.0D);
            DOUGH_FALL_SPEEDS.remove(id);
            // Only descents faster than 0.42 bounce; a fall speed of -1.0 gives max(current, 0.55)
            // upward and a pitch of 0.88.
            if (fallSpeed < -0.42D) {
                vertical = Math.max(vertical, Mth.clamp(-fallSpeed * 0.55D, 0.24D, 0.82D));
                player.resetFallDistance();
                DOUGH_SQUASH_TICKS.put(id, 10);
                player.level().sendParticles(ParticleTypes.SULFUR_CUBE_GOO, player.getX(), player.getY() + 0.08D,
                        player.getZ(), 9, 0.42D, 0.07D, 0.42D, 0.032D);
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.SULFUR_CUBE_BOUNCE, SoundSource.PLAYERS, 0.82F,
                        (float) Mth.clamp(1.02D + fallSpeed * 0.14D, 0.70D, 1.02D));
                sync(player);
            }
        } else if (vertical < 0.0D) {
            // merge with Math::min keeps the fastest descent of the whole fall, not the last
            // tick's speed.
            DOUGH_FALL_SPEEDS.merge(id, vertical, Math::min);
        }

        // After a successful absorb the player slows to 72% and pops up at least 0.22.
        if (tryAbsorbCollidingMob(player, horizontal)) {
            horizontal = horizontal.scale(0.72D);
            vertical = Math.max(vertical, 0.22D);
        }
        player.setDeltaMovement(horizontal.x, vertical, horizontal.z);
        DOUGH_LAST_HORIZONTAL.put(id, horizontal);
        player.hurtMarked = true;

        // Dough form drains 1 mass every 20 ticks.
        if (player.tickCount % 20 == 0) spend(player, 1);
        if (player.tickCount % 4 == 0) {
            player.level().sendParticles(ParticleTypes.SULFUR_CUBE_GOO, player.getX(), player.getY() + 0.18D,
                    player.getZ(), 5, 0.42D, 0.12D, 0.42D, 0.018D);
        }
    }

    /**
     * Needs no absorb cooldown and a horizontal speed of at least 0.15 (0.0225 squared). Reach is
     * 0.12 plus 0.28 times growth, up to 0.344 at maximum growth.
     */
    private static boolean tryAbsorbCollidingMob(ServerPlayer player, Vec3 horizontal) {
        UUID id = player.getUUID();
        if (DOUGH_ABSORB_COOLDOWNS.containsKey(id) || horizontal.lengthSqr() < 0.0225D) return false;
        ServerLevel level = player.level();
        float growth = DOUGH_GROWTH.getOrDefault(id, 0.0F);
        double reach = 0.12D + growth * 0.28D;
        AABB impact = player.getBoundingBox().inflate(reach, 0.10D, reach);
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), impact,
                entity -> entity instanceof Mob && entity.isAlive() && !entity.isSpectator()
                        && !player.isAlliedTo(entity))) {
            // healthValue is never below max health; for a 20-health mob the hit deals max(40, 80)
            // = 80.
            float healthValue = Math.max(target.getHealth(), target.getMaxHealth());
            target.hurtServer(level, level.damageSources().playerAttack(player), Math.max(40.0F, healthValue * 4.0F));
            // A mob that survives the hit is skipped, and the loop goes on to the next candidate.
            if (target.isAlive()) continue;
            target.discard();
            // A 20-health mob gives ceil(7) = 7 mass, 0.16 growth and 2 + 7/3 = 4 XP; gain is kept
            // between 4 and 18 and each growth step between 0.10 and 0.24.
            int gain = Mth.clamp(Mth.ceil(healthValue * 0.35F), 4, 18);
            float gainedGrowth = Mth.clamp(0.08F + healthValue * 0.004F, 0.10F, 0.24F);
            setMass(player, mass(player) + gain);
            DOUGH_GROWTH.put(id, Mth.clamp(growth + gainedGrowth, 0.0F, 0.80F));
            DOUGH_SQUASH_TICKS.put(id, 10);
            DOUGH_ABSORB_COOLDOWNS.put(id, 10);
            level.sendParticles(ParticleTypes.SULFUR_CUBE_GOO, target.getX(), target.getY() + target.getBbHeight() * 0.45D,
                    target.getZ(), 24, target.getBbWidth() * 0.45D, target.getBbHeight() * 0.28D,
                    target.getBbWidth() * 0.45D, 0.075D);
            level.sendParticles(ParticleTypes.SULFUR_BUBBLES, player.getX(), player.getY() + 0.42D, player.getZ(),
                    16, 0.38D + growth * 0.22D, 0.30D, 0.38D + growth * 0.22D, 0.055D);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SULFUR_CUBE_SMALL_EAT,
                    SoundSource.PLAYERS, 1.05F, Mth.clamp(1.12F - growth * 0.28F, 0.78F, 1.12F));
            PowerProgression.awardPowerXp(player, ModEffects.VOLATILE, 2 + gain / 3);
            sync(player);
            // Returns after the first absorbed mob, so at most one is absorbed per tick, and the
            // 10-tick cooldown spaces later ones.
            return true;
        }
        return false;
    }

    /**
     * Returns true when not in dough form. Without a free exit it refuses unless forced,
     * optionally telling the player and returning false.
     */
    private static boolean leaveDoughForm(ServerPlayer player, boolean force, boolean notify) {
        if (!TRUE.equals(DOUGH_FORMS.get(player.getUUID()))) return true;
        Vec3 exit = findDoughExit(player);
        if (exit == null && !force) {
            if (notify) {
                player.sendOverlayMessage(Component.translatable("compoundvmod.volatile.dough.blocked"));
            }
            return false;
        }
        // A forced exit with no free space puts the player on the top motion-blocking, non-leaf
        // surface of their column.
        if (exit == null) {
            int surface = player.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(player.getX()), Mth.floor(player.getZ()));
            exit = new Vec3(player.getX(), surface + 0.05D, player.getZ());
        }

        // Every dough map is cleared before moving the player, so the sync at the end reports
        // normal form.
        DOUGH_FORMS.remove(player.getUUID());
        DOUGH_FALL_SPEEDS.remove(player.getUUID());
        DOUGH_GROWTH.remove(player.getUUID());
        DOUGH_SQUASH_TICKS.remove(player.getUUID());
        DOUGH_ABSORB_COOLDOWNS.remove(player.getUUID());
        DOUGH_WALL_BOUNCE_COOLDOWNS.remove(player.getUUID());
        DOUGH_LAST_HORIZONTAL.remove(player.getUUID());
        DOUGH_JUMP_COOLDOWNS.remove(player.getUUID());
        DOUGH_JUMP_LATCH.remove(player.getUUID());
        player.setPos(exit.x, exit.y, exit.z);
        player.noPhysics = false;
        player.setNoGravity(false);
        player.setPose(player.isCrouching() ? Pose.CROUCHING : Pose.STANDING);
        player.resetFallDistance();
        sulfurBurst(player.level(), exit.add(0.0D, 0.35D, 0.0D), 18, false);
        player.level().playSound(null, exit.x, exit.y, exit.z, SoundEvents.SULFUR_CUBE_SQUISH,
                SoundSource.PLAYERS, 0.85F, 1.15F);
        if (notify) player.sendOverlayMessage(Component.translatable("compoundvmod.volatile.dough.exit"));
        sync(player);
        return true;
    }

    /**
     * Searches square rings from 0 to 6 steps of 0.55 blocks, up to 3.3 blocks out. At each column
     * it tries heights 0, +1, -1, +2 and +3 steps, and returns the first place where a standing
     * box, shrunk by 0.02, collides with nothing.
     */
    private static Vec3 findDoughExit(ServerPlayer player) {
        Vec3 origin = player.position();
        for (int radius = 0; radius <= 6; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // For radius above 0, only the ring's border is tested, because inner cells
                    // were already tried at smaller radii.
                    if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    for (int dy : new int[] {0, 1, -1, 2, 3}) {
                        Vec3 candidate = origin.add(dx * 0.55D, dy * 0.55D, dz * 0.55D);
                        AABB standing = player.getDimensions(Pose.STANDING).makeBoundingBox(candidate).deflate(0.02D);
                        if (player.level().noCollision(player, standing)) return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Targets are chosen by distance from the owner while the push points away from origin. Zero
     * damage skips the hit, and toxic pulses poison for 60 ticks instead of causing nausea for
     * 100.
     */
    private static void gasPulse(ServerPlayer owner, Vec3 origin, double radius, float damage, boolean toxic) {
        ServerLevel level = owner.level();
        for (LivingEntity target : nearbyLiving(level, owner, radius)) {
            if (damage > 0.0F) target.hurtServer(level, owner.damageSources().magic(), damage);
            target.addEffect(new MobEffectInstance(toxic ? MobEffects.POISON : MobEffects.NAUSEA,
                    toxic ? 60 : 100, 0, false, true, true));
            Vec3 away = horizontal(target.position().subtract(origin));
            if (away.lengthSqr() > 0.01D) target.setDeltaMovement(target.getDeltaMovement().add(away.normalize().scale(0.45D)));
        }
        level.sendParticles(toxic ? ParticleTypes.NOXIOUS_GAS_CLOUD : ParticleTypes.NOXIOUS_GAS,
                origin.x, origin.y + 0.35D, origin.z, toxic ? 9 : 16, radius * 0.32D, 0.45D, radius * 0.32D, 0.035D);
        level.sendParticles(ParticleTypes.SULFUR_BUBBLES, origin.x, origin.y + 0.15D, origin.z, 12,
                radius * 0.25D, 0.22D, radius * 0.25D, 0.08D);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.NOXIOUS_GAS, SoundSource.PLAYERS,
                toxic ? 0.9F : 0.55F, toxic ? 0.78F : 1.1F);
        sulfurBurst(level, origin.add(0.0D, 0.35D, 0.0D), 15, toxic);
    }

    /**
     * Inflates the player's box to gather candidates, then keeps only living, non-spectator
     * entities other than the player within the exact squared radius.
     */
    private static Iterable<LivingEntity> nearbyLiving(ServerLevel level, ServerPlayer player, double radius) {
        AABB area = player.getBoundingBox().inflate(radius);
        return level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
                target -> target != player && target.isAlive() && !target.isSpectator()
                        && player.distanceToSqr(target) <= radius * radius);
    }

    /**
     * Dust gets a third of count, at least 4, and block fragments a quarter, at least 5, while goo
     * gets the full count; hot bursts are faster and use potent sulfur fragments.
     */
    private static void sulfurBurst(ServerLevel level, Vec3 center, int count, boolean hot) {
        level.sendParticles(hot ? HOT_SULFUR : SULFUR, center.x, center.y, center.z,
                Math.max(4, count / 3), 0.55D, 0.55D, 0.55D, 0.06D);
        level.sendParticles(ParticleTypes.SULFUR_CUBE_GOO, center.x, center.y, center.z,
                count, 0.62D, 0.62D, 0.62D, hot ? 0.11D : 0.055D);
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK,
                        hot ? Blocks.POTENT_SULFUR.defaultBlockState() : Blocks.SULFUR.defaultBlockState()),
                center.x, center.y, center.z, Math.max(5, count / 4), 0.48D, 0.48D, 0.48D, hot ? 0.13D : 0.08D);
    }

    /**
     * Scans from one block above the point down to three below and uses the first spot with a
     * replaceable cell above a full, breakable block with no block entity. It places at most one
     * formation and places nothing if no spot fits.
     */
    private static void placeSulfurFormation(ServerLevel level, Vec3 point, boolean potent, int lifetimeTicks) {
        BlockPos start = BlockPos.containing(point.x, point.y + 0.2D, point.z);
        for (int offset = 1; offset >= -3; offset--) {
            BlockPos spikePos = start.offset(0, offset, 0);
            BlockPos basePos = spikePos.below();
            BlockState spikeOriginal = level.getBlockState(spikePos);
            BlockState baseOriginal = level.getBlockState(basePos);
            if (!spikeOriginal.canBeReplaced() || baseOriginal.isAir() || baseOriginal.hasBlockEntity()
                    || !baseOriginal.isCollisionShapeFullBlock(level, basePos)
                    || baseOriginal.getDestroySpeed(level, basePos) < 0.0F) continue;

            BlockState base = (potent ? Blocks.POTENT_SULFUR : Blocks.SULFUR).defaultBlockState();
            BlockState spike = Blocks.SULFUR_SPIKE.defaultBlockState()
                    .setValue(SpeleothemBlock.TIP_DIRECTION, Direction.UP)
                    .setValue(SpeleothemBlock.WATERLOGGED, !level.getFluidState(spikePos).isEmpty());
            placeTemporary(level, basePos, base, lifetimeTicks);
            placeTemporary(level, spikePos, spike, lifetimeTicks);
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, base),
                    spikePos.getX() + 0.5D, spikePos.getY() + 0.25D, spikePos.getZ() + 0.5D,
                    7, 0.30D, 0.25D, 0.30D, 0.08D);
            return;
        }
    }

    /**
     * Spaces formations evenly around a circle; 7 formations are 2π/7 radians apart, and only even
     * indices become potent.
     */
    private static void sulfurRing(ServerLevel level, Vec3 center, double radius, int formations,
            int lifetimeTicks, boolean potent) {
        for (int i = 0; i < formations; i++) {
            double angle = Math.PI * 2.0D * i / formations;
            Vec3 point = center.add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            placeSulfurFormation(level, point, potent && i % 2 == 0, lifetimeTicks);
        }
    }

    /**
     * Overlapping placements keep the first recorded original and the later expiry, so the block
     * reverts to what stood there before any sulfur.
     */
    private static void placeTemporary(ServerLevel level, BlockPos pos, BlockState placed, int lifetimeTicks) {
        Map<BlockPos, TemporaryBlock> blocks = TEMPORARY_SULFUR.computeIfAbsent(level, ignored -> new HashMap<>());
        BlockPos immutable = pos.immutable();
        TemporaryBlock previous = blocks.get(immutable);
        BlockState original = previous == null ? level.getBlockState(immutable) : previous.original;
        long expiresAt = Math.max(previous == null ? 0L : previous.expiresAt,
                level.getGameTime() + lifetimeTicks);
        blocks.put(immutable, new TemporaryBlock(original, placed, expiresAt));
        // Only UPDATE_CLIENTS is passed, so the change is sent to clients without the
        // neighbour-update flag.
        level.setBlock(immutable, placed, Block.UPDATE_CLIENTS);
    }

    private static void restoreExpiredSulfur(ServerLevel level) {
        Map<BlockPos, TemporaryBlock> blocks = TEMPORARY_SULFUR.get(level);
        if (blocks == null || blocks.isEmpty()) return;
        long now = level.getGameTime();
        // Iterates over a copy because expired entries are removed during the loop.
        for (var entry : new HashMap<>(blocks).entrySet()) {
            TemporaryBlock temporary = entry.getValue();
            if (temporary.expiresAt > now) continue;
            BlockPos pos = entry.getKey();
            // A block is reverted only if it still matches what was placed; a block changed since
            // then is left alone, and its entry is dropped either way.
            if (level.getBlockState(pos).equals(temporary.placed)) {
                level.setBlock(pos, temporary.original, Block.UPDATE_CLIENTS);
            }
            blocks.remove(pos);
        }
        // The level's map is dropped once empty so later ticks return early.
        if (blocks.isEmpty()) TEMPORARY_SULFUR.remove(level);
    }

    private static void restoreAllSulfur(ServerLevel level) {
        Map<BlockPos, TemporaryBlock> blocks = TEMPORARY_SULFUR.remove(level);
        if (blocks == null) return;
        for (var entry : blocks.entrySet()) {
            if (level.getBlockState(entry.getKey()).equals(entry.getValue().placed)) {
                level.setBlock(entry.getKey(), entry.getValue().original, Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Checks run in order: usable, off cooldown, no TNT fuse, enough mass. Only a full pass
     * charges the cost and returns true.
     */
    private static boolean beginAction(ServerPlayer player, Map<UUID, Integer> cooldowns,
                                       int cost, String cooldownKey) {
        if (!canUse(player)) return false;
        int cooldown = cooldowns.getOrDefault(player.getUUID(), 0);
        if (cooldown > 0) {
            // Cooldown ticks are rounded up to whole seconds; 25 ticks shows (25 + 19) / 20 = 2.
            player.sendOverlayMessage(Component.translatable(cooldownKey, Math.max(1, (cooldown + 19) / 20)));
            return false;
        }
        if (TNT_FUSES.containsKey(player.getUUID())) {
            player.sendOverlayMessage(Component.translatable("compoundvmod.volatile.fuse.active"));
            return false;
        }
        int adjustedCost = player.isInWaterOrRain() ? Mth.ceil(cost * 1.5F) : cost;
        if (mass(player) < adjustedCost) {
            player.sendOverlayMessage(Component.translatable("compoundvmod.volatile.need_mass",
                    adjustedCost, mass(player)));
            return false;
        }
        spend(player, adjustedCost);
        return true;
    }

    /**
     * Zero mass also counts as unusable, which blocks actions and the damage conversions.
     */
    private static boolean canUse(ServerPlayer player) {
        return hasVolatilePower(player) && !player.isSpectator()
                && !PowerSuppressionHandler.isSuppressed(player) && mass(player) > 0;
    }

    /**
     * Reads the stored mass from the player data, passing the current cap along.
     */
    private static int mass(ServerPlayer player) {
        return CompoundvPlayerData.get(player).getVolatileMass(player, maxMass(player));
    }

    /**
     * Clamps to 0 through the current cap, so overspending stops at 0 and refuels stop at the cap.
     */
    private static void setMass(ServerPlayer player, int value) {
        CompoundvPlayerData.get(player).setVolatileMass(player, Mth.clamp(value, 0, maxMass(player)));
    }

    /**
     * Negative amounts are treated as 0, so spend never adds mass; every call syncs the client.
     */
    private static void spend(ServerPlayer player, int amount) {
        setMass(player, mass(player) - Math.max(0, amount));
        sync(player);
    }

    /**
     * Flattens the look vector; when looking almost straight up or down it falls back to +Z.
     */
    private static Vec3 horizontalLook(ServerPlayer player) {
        Vec3 look = horizontal(player.getLookAngle());
        return look.lengthSqr() < 0.01D ? new Vec3(0.0D, 0.0D, 1.0D) : look.normalize();
    }

    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.x, 0.0D, vector.z);
    }

    /**
     * The main hand wins over the offhand; with no core in either, the empty stack is returned,
     * which coreType reads as RAW.
     */
    private static CoreSelection coreSelection(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        if (coreType(main) != CoreType.RAW) return new CoreSelection(main);
        ItemStack offhand = player.getOffhandItem();
        if (coreType(offhand) != CoreType.RAW) return new CoreSelection(offhand);
        return new CoreSelection(ItemStack.EMPTY);
    }

    /**
     * Checked in a fixed order with TNT first; any item not listed is RAW.
     */
    private static CoreType coreType(ItemStack stack) {
        if (stack.is(Items.TNT)) return CoreType.TNT;
        if (stack.is(Items.POTENT_SULFUR)) return CoreType.POTENT;
        if (stack.is(Items.MAGMA_BLOCK)) return CoreType.MAGMA;
        if (stack.is(Items.SLIME_BLOCK)) return CoreType.SLIME;
        if (stack.is(Items.IRON_BLOCK) || stack.is(Items.COPPER_BLOCK.weathering().unaffected())
                || stack.is(Items.GOLD_BLOCK) || stack.is(Items.NETHERITE_BLOCK)) {
            return CoreType.METAL;
        }
        return CoreType.RAW;
    }

    public static boolean isCoreItem(ItemStack stack) {
        return !stack.isEmpty() && coreType(stack) != CoreType.RAW;
    }

    /**
     * Creative players keep the core; otherwise one item is removed from the held stack itself.
     */
    private static void consumeCore(ServerPlayer player, CoreSelection selection) {
        if (player.isCreative()) return;
        selection.stack().shrink(1);
    }

    /**
     * Sends the full state to the owner only if their client accepts the payload, then sends the
     * dough pose to tracking players either way.
     */
    private static void sync(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, VolatileSyncPayload.TYPE)) return;
        UUID id = player.getUUID();
        ServerPlayNetworking.send(player, new VolatileSyncPayload(true, mass(player), maxMass(player),
                SPIKE_COOLDOWNS.getOrDefault(id, 0), GEYSER_COOLDOWNS.getOrDefault(id, 0),
                OVERLOAD_COOLDOWNS.getOrDefault(id, 0), TNT_FUSES.getOrDefault(id, 0),
                TRUE.equals(DOUGH_FORMS.get(id)), DOUGH_GROWTH.getOrDefault(id, 0.0F),
                DOUGH_SQUASH_TICKS.getOrDefault(id, 0)));
        broadcastDoughPose(player, TRUE.equals(DOUGH_FORMS.get(id)));
    }

    /**
     * Resets the owner's display to an inactive state with the base cap and tells tracking players
     * the dough pose is off.
     */
    private static void syncInactive(ServerPlayer player) {
        if (ServerPlayNetworking.canSend(player, VolatileSyncPayload.TYPE)) {
            ServerPlayNetworking.send(player, new VolatileSyncPayload(false, 0, MAX_MASS, 0, 0, 0, 0, false, 0.0F, 0));
        }
        broadcastDoughPose(player, false);
    }

    /**
     * Growth and squash are sent only while active, so a stale growth value never reaches other
     * clients after an exit.
     */
    private static void broadcastDoughPose(ServerPlayer player, boolean active) {
        UUID id = player.getUUID();
        VolatilePoseSyncPayload payload = new VolatilePoseSyncPayload(player.getId(), active,
                active ? DOUGH_GROWTH.getOrDefault(id, 0.0F) : 0.0F,
                active ? DOUGH_SQUASH_TICKS.getOrDefault(id, 0) : 0);
        for (ServerPlayer tracker : PlayerLookup.tracking(player)) {
            if (ServerPlayNetworking.canSend(tracker, VolatilePoseSyncPayload.TYPE)) {
                ServerPlayNetworking.send(tracker, payload);
            }
        }
    }

    /**
     * A value of 2 becomes 1 and a value of 1 is removed, so the maps never hold zero or negative
     * counts.
     */
    private static void tickDown(Map<UUID, Integer> values, UUID id) {
        int value = values.getOrDefault(id, 0);
        if (value <= 1) {
            values.remove(id);
        } else {
            values.put(id, value - 1);
        }
    }

    /**
     * Leaves dough form first, forced and silent, because that step needs the dough flag still set
     * to move the player out and restore their pose.
     */
    private static void clear(ServerPlayer player) {
        UUID id = player.getUUID();
        if (TRUE.equals(DOUGH_FORMS.get(id))) leaveDoughForm(player, true, false);
        SPIKE_COOLDOWNS.remove(id);
        GEYSER_COOLDOWNS.remove(id);
        OVERLOAD_COOLDOWNS.remove(id);
        TNT_FUSES.remove(id);
        GEYSER_AIRBORNE.remove(id);
        ACTIVE_SPIKE_WAVES.remove(id);
        DOUGH_FORMS.remove(id);
        DOUGH_FALL_SPEEDS.remove(id);
        DOUGH_GROWTH.remove(id);
        DOUGH_SQUASH_TICKS.remove(id);
        DOUGH_ABSORB_COOLDOWNS.remove(id);
        DOUGH_WALL_BOUNCE_COOLDOWNS.remove(id);
        DOUGH_LAST_HORIZONTAL.remove(id);
        DOUGH_JUMP_COOLDOWNS.remove(id);
        DOUGH_JUMP_LATCH.remove(id);
    }

    /**
     * Perfect plasticity sets the cap to 140 whether or not living sulfur is unlocked.
     */
    private static int maxMass(ServerPlayer player) {
        if (node(player, "volatile.perfect_plasticity")) return MASTERED_MAX_MASS;
        return node(player, "volatile.living_sulfur") ? LIVING_SULFUR_MAX_MASS : MAX_MASS;
    }

    /**
     * Each node takes a share off the base; a 60-tick spike with both becomes 42, and no cooldown
     * goes below 12 ticks.
     */
    private static int scaledCooldown(ServerPlayer player, int base) {
        float scale = 1.0F;
        if (node(player, "volatile.reactive_core")) scale -= 0.10F;
        if (node(player, "volatile.perfect_plasticity")) scale -= 0.20F;
        return Math.max(12, Math.round(base * scale));
    }

    private static boolean node(ServerPlayer player, String id) {
        return PowerProgression.hasNode(player, id);
    }

    /**
     * The key is the suffix of the overload message's translation key.
     */
    private enum CoreType {
        RAW("raw"), METAL("metal"), SLIME("slime"), MAGMA("magma"), POTENT("potent"), TNT("tnt");
        private final String key;
        CoreType(String key) { this.key = key; }
    }

    /**
     * Holds the selected stack itself, so consumeCore shrinks the item in the player's hand.
     */
    private record CoreSelection(ItemStack stack) {}

    /**
     * Per-wave state: the fields fixed at launch plus a mutable age and step that tickSpikeWaves
     * advances.
     */
    private static final class SpikeWave {
        private final ServerLevel level;
        private final UUID ownerId;
        private final Vec3 origin;
        private final Vec3 direction;
        private final double range;
        private final int steps;
        private final boolean molded;
        private final boolean mastered;
        /**
         * Entity ids already damaged by this wave; its size sets the finishing XP and message.
         */
        private final Set<Integer> hitEntities = new HashSet<>();
        private int age;
        private int step;

        private SpikeWave(ServerLevel level, UUID ownerId, Vec3 origin, Vec3 direction,
                          double range, int steps, boolean molded, boolean mastered) {
            this.level = level;
            this.ownerId = ownerId;
            this.origin = origin;
            this.direction = direction;
            this.range = range;
            this.steps = steps;
            this.molded = molded;
            this.mastered = mastered;
        }
    }

    /**
     * The state to restore, the state that was placed and the game time at which the block
     * expires.
     */
    private record TemporaryBlock(BlockState original, BlockState placed, long expiresAt) {}
}
