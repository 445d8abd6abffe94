/*
 * Runs the server side of the Conduit power: per-player karma, a smoke pool, dash charges and
 * ability cooldowns, all kept in static UUID-keyed maps that are loaded lazily from
 * CompoundvPlayerData and written back after each change. register() hooks the level tick, entity
 * death, melee attack, join and disconnect events. The public ability entry points each check
 * access, spend smoke, apply lane-dependent effects and push a sync packet. Karma work is
 * funnelled through queueKarmaProcess and adjustKarma, which clamp the value and derive the lane
 * (Tier) that selects each ability's behaviour. Delayed work, meaning queued sulfur blasts and the
 * multi-tick Karma Bomb sequence, is stored in PENDING and KARMA_SEQ and advanced from tickLevel
 * on every level tick.
 */
package net.lorvaren.compoundvmod.power;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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
import net.lorvaren.compoundvmod.combat.aim.AimFrame;
import net.lorvaren.compoundvmod.combat.aim.PowerAim;
import net.lorvaren.compoundvmod.config.ModConfig;
import net.lorvaren.compoundvmod.data.CompoundvPlayerData;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.neon.NeonPowerHandler;
import net.lorvaren.compoundvmod.network.ConduitCinematicPayload;
import net.lorvaren.compoundvmod.network.ConduitHudMessagePayload;
import net.lorvaren.compoundvmod.network.ConduitNotifyPayload;
import net.lorvaren.compoundvmod.network.ConduitSmokePullSyncPayload;
import net.lorvaren.compoundvmod.network.ConduitSyncPayload;
import net.lorvaren.compoundvmod.particle.ModParticles;
import net.lorvaren.compoundvmod.progression.ConduitSkillTree;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.lorvaren.compoundvmod.progression.SkillNode;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime logic for the Conduit power: smoke abilities, karma lanes
 * (Hero at 100 or more, Infamous at -100 or less) and persisted per-player state.
 */
public final class ConduitPowerHandler {
    private static final int KARMA_EXTREME_REQUIREMENT = 1500;
    private static final int KARMA_EXTREME_BUFFER = 600;
    /**
     * Clamp bounds for karma. adjustKarma, setKarmaForCommand, ensureStateLoaded and saveState all
     * apply them, and KARMA_MAX also normalises the particle size and palette strength in tint and
     * tintGlow.
     */
    private static final int KARMA_MIN = -2100;
    private static final int KARMA_MAX = 2100;
    /**
     * tierFor maps karma of 100 or more to HERO and -100 or less to INFAMOUS. Anything in between
     * is NEUTRAL. defaultVisualKarma also returns these two values when no live player karma is
     * available for tinting.
     */
    private static final int HERO_THRESHOLD = 100;
    private static final int INFAMOUS_THRESHOLD = -100;
    /**
     * Absolute karma a player needs to cast karmaBomb. adjustKarma also posts the "armed" chat
     * line when a step carries |karma| across this mark without changing rank.
     */
    private static final int KARMA_BOMB_REQUIREMENT = 1500;
    /**
     * Base ticks for one dash charge to recharge. dashCooldown cuts it to 30 with swift_dash,
     * passes it through ProgressionTuning.cooldown, and never lets the result drop below
     * DASH_COOLDOWN_FLOOR (22).
     */
    private static final int DASH_COOLDOWN = 40;
    private static final int DASH_COOLDOWN_FLOOR = 22;
    /**
     * Cooldowns below are in ticks. Each is stored only after ProgressionTuning.cooldown adjusts
     * it, and tickLevel counts it down once per tick.
     */
    private static final int SHOT_COOLDOWN = 14;
    private static final int BOMB_SHOT_COOLDOWN = 20;
    private static final int BOMB_SHOT_COST = 22;
    private static final int BOMB_COOLDOWN = 160;
    private static final int KARMA_BOMB_COOLDOWN = 1400;
    /**
     * Upper clamp of the smoke pool. A player with no stored or saved value starts at 40, both in
     * smoke() and in ensureStateLoaded.
     */
    private static final int SMOKE_MAX = 100;
    /**
     * Smoke costs per ability. An air dash adds AIR_DASH_EXTRA_SMOKE_COST, so it costs 20 instead
     * of 16.
     */
    private static final int SMOKE_DASH_COST = 16;
    private static final int AIR_DASH_EXTRA_SMOKE_COST = 4;
    /**
     * Dash smoke refund for good ranks is 1 + rank tier, capped at this value. A Hero with the
     * guardian node gets HERO_GUARDIAN_DASH_SMOKE_REFUND instead.
     */
    private static final int GOOD_DASH_SMOKE_REFUND_MAX = 4;
    private static final int HERO_GUARDIAN_DASH_SMOKE_REFUND = 6;
    private static final int CINDER_SHOT_COST = 12;
    private static final int SULFUR_BOMB_COST = 28;
    private static final int KARMA_BOMB_SMOKE_COST = 65;
    private static final int ASH_CLOAK_COST = 18;
    private static final int ASH_CLOAK_COOLDOWN = 140;
    /**
     * infamousLifesteal heals missing health first and then grants absorption up to this cap.
     * Whatever is left converts to smoke at INFAMOUS_OVERHEAL_TO_SMOKE per point, with a minimum
     * of 1 smoke.
     */
    private static final float INFAMOUS_LIFESTEAL_ABSORPTION_MAX = 20.0F;
    private static final float INFAMOUS_OVERHEAL_TO_SMOKE = 0.5F;
    private static final int KARMA_PROCESS_PER_POINT = 1;
    /**
     * Number of ordinary (non-elite) hostile kills that earns one Conduit shard in
     * awardShardForKill.
     */
    private static final int SHARD_KILL_CHAIN = 12;
    /**
     * Multiplies cinder-shot damage on a headshot when the target is a player or an elite mob and
     * so cannot be one-tapped.
     */
    private static final float HEADSHOT_DAMAGE_MULT = 1.65F;
    /**
     * Signed karma work values: positive is good, negative is evil. They are fed to
     * queueKarmaProcess, directly or through karmaAction, and each unit of work moves karma by one
     * point.
     */
    private static final int SHOT_HEAD_WORK = -3;
    private static final int SHOT_HEAD_KILL_EXTRA = -2;
    private static final int SHOT_BODY_KILL_WORK = 4;
    private static final int VICTIM_KILL_WORK = -5;
    private static final int RECOVER_WORK = 4;
    private static final int RAMPAGE_WORK = -4;
    private static final int HOSTILE_GOOD_WORK = 4;
    private static final int ANIMAL_EVIL_WORK = -3;
    private static final int PET_EXECUTE_WORK = -5;
    private static final int PET_RECOVER_WORK = 4;
    private static final int GOLEM_KILL_WORK = -6;
    private static final int DEFENCE_WORK = 5;
    private static final int BIND_WORK = 5;

    /**
     * Karma work of the forkBurnOut takedown.
     */
    private static final int BURN_OUT_WORK = -5;

    /**
     * Interval in ticks for the periodic sync packet and for the sneak smoke-pull check in
     * tickLevel.
     */
    private static final int SYNC_INTERVAL = 4;

    /** Zones an aimed shot can land in, bucketed by where it strikes on the hitbox. */
    private enum HitZone { HEAD, BODY, LEGS }

    // ---- lanes ----
    private enum Tier { HERO, NEUTRAL, INFAMOUS }

    private static final DustParticleOptions RED_SMOKE = new DustParticleOptions(0xB31810, 2.4f);
    private static final DustParticleOptions RED_EMBER = new DustParticleOptions(0xFF5524, 1.5f);
    private static final DustParticleOptions HERO_SMOKE = new DustParticleOptions(0xFFF2D7, 2.1f);
    private static final DustParticleOptions HERO_GLOW = new DustParticleOptions(0xFFFFFF, 1.4f);
    /**
     * Returned by tint and tintGlow when the visual karma is zero.
     */
    private static final DustParticleOptions GREY_SMOKE = new DustParticleOptions(0x8C8C95, 1.8f);
    /**
     * Band edges for paletteColor. Each palette array below has one colour per edge, and a colour
     * between two edges is blended with smoothStep. For example, |karma| 200 falls in the 100–300
     * band with t = 0.5, and smoothStep(0.5) = 0.5, so the result is halfway between palette
     * entries 1 and 2.
     */
    private static final int[] VFX_KARMA_BANDS = {0, 100, 300, 600, 1000, 1500, 2100};
    /**
     * Indexed in step with VFX_KARMA_BANDS, and all four palettes share the same entry at band 0.
     * GOOD_* arrays serve positive karma and EVIL_* arrays serve negative karma.
     */
    private static final int[] GOOD_SMOKE_VFX = {0x8C8C95, 0xE97822, 0xFF9A2F, 0xFFC06A, 0xFFE1A8, 0xFFF2D7, 0xFFFBEF};
    private static final int[] GOOD_GLOW_VFX = {0x8C8C95, 0xFFD29A, 0xFFE3B7, 0xFFF0D0, 0xFFF8E7, 0xFFFFFF, 0xFFFFFF};
    private static final int[] EVIL_SMOKE_VFX = {0x8C8C95, 0x74676B, 0x6D4A4D, 0x6F2F34, 0x861D27, 0xAE101B, 0x650008};
    private static final int[] EVIL_GLOW_VFX = {0x8C8C95, 0xAA8D86, 0xBC655D, 0xCE433F, 0xE02932, 0xFF1621, 0xB90012};

    // ---- state ----
    private static final Map<UUID, Integer> KARMA = new HashMap<>();
    /**
     * Carry-over of karma work between calls. Work is an int and queueKarmaProcess drains every
     * whole unit, so the value it stores is always zero. Non-zero values can only come from loaded
     * data.
     */
    private static final Map<UUID, Integer> KARMA_PROCESS = new HashMap<>();
    /**
     * Per-player smoke pool, kept within 0..SMOKE_MAX by addSmoke. A missing entry reads as 40.
     */
    private static final Map<UUID, Integer> SMOKE = new HashMap<>();
    /**
     * Running count of ordinary hostile kills toward the next shard. An elite kill resets it.
     */
    private static final Map<UUID, Integer> HOSTILE_KILLS = new HashMap<>();
    /**
     * Ticks until the next dash charge is restored. The entry is absent whenever charges are full,
     * and tickDashRecharge removes it at that point.
     */
    private static final Map<UUID, Integer> DASH_CD = new HashMap<>();
    /**
     * Current dash charges. A missing entry means full (maxDashCharges).
     */
    private static final Map<UUID, Integer> DASH_CHARGES = new HashMap<>();
    private static final Map<UUID, Integer> SHOT_CD = new HashMap<>();
    private static final Map<UUID, Integer> BOMB_SHOT_CD = new HashMap<>();
    private static final Map<UUID, Integer> BOMB_CD = new HashMap<>();
    private static final Map<UUID, Integer> KARMA_BOMB_CD = new HashMap<>();
    private static final Map<UUID, Integer> CLOAK_CD = new HashMap<>();
    /**
     * Countdown between lava damage hits applied by tickFireGuard. It is dropped as soon as the
     * player leaves lava.
     */
    private static final Map<UUID, Integer> LAVA_CD = new HashMap<>();
    /**
     * Players whose saved state has been read into the maps. ensureStateLoaded uses it to load
     * only once, and saveState uses it to decide whether there is anything to write.
     */
    private static final Set<UUID> LOADED = new HashSet<>();
    /**
     * Players currently in the smoke-pull pose. Changes are broadcast to nearby clients by
     * setSmokePullPose.
     */
    private static final Set<UUID> SMOKE_PULL_POSE = new HashSet<>();

    /** UUID of the target currently taking a cinder shot, so a kill is judged
     *  by where the shot landed instead of by the victim type. */
    private static UUID currentShotVictim = null;
    /**
     * Single shared slot set by beginTakedownKill around a lethal hit. adjustKarmaForKill skips
     * karma for a victim matching it or currentShotVictim, because the caller scores that kill
     * itself.
     */
    private static UUID currentVideoFinisherVictim = null;

    // ---------- Karma Bomb channel (30 tick charge + 30 climb + 24 merge + plunge) ----------
    private static final class KarmaSeq {
        /**
         * Cast-time snapshot for one Karma Bomb run. tier, visualKarma and radius are fixed at
         * cast, so karma changes mid-sequence do not alter the impact branch.
         */
        final ServerLevel level;
        final Tier tier;
        final int visualKarma;
        final double radius;
        final double startX, groundY, startZ;
        double apexY;
        /**
         * Ticks since the cast. tickKarmaSeq increments it before reading it, so the first
         * processed tick is 1.
         */
        int tick;

        KarmaSeq(ServerLevel level, Tier tier, int visualKarma, double radius, double x, double groundY, double z) {
            this.level = level;
            this.tier = tier;
            this.visualKarma = visualKarma;
            this.radius = radius;
            this.startX = x;
            this.groundY = groundY;
            this.startZ = z;
            this.apexY = groundY;
        }
    }
    /**
     * At most one running Karma Bomb per player. An entry blocks a second cast and switches
     * tickLevel into the sequence branch for that player.
     */
    private static final Map<UUID, KarmaSeq> KARMA_SEQ = new HashMap<>();
    /**
     * Phase lengths in ticks. Charge runs on ticks 1–30, rise on 31–60 and merge on 61–84. The
     * plunge follows and is forced to end after tick 144.
     */
    private static final int KB_CHARGE = 30;
    private static final int KB_RISE = 30;
    private static final int KB_HOVER = 24;
    /**
     * Target climb in blocks. The rise phase sets an upward velocity of KB_HEIGHT / KB_RISE = 1.0
     * per tick, and hasCeilingObstruction scans this height plus 2.
     */
    private static final double KB_HEIGHT = 30.0;

    // ---------- Sulfur charge-up + cluster ----------
    /** Inward-converging smoke spokes with a flame core at the blast center. */
    private static void sulfurImplosion(ServerLevel level, Vec3 center, Tier tier, double radius, int visualKarma) {
        // Each spoke lies at an even angle around the centre, and sample points step inward from
        // the radius.
        int spokes = 26;
        for (int i = 0; i < spokes; i++) {
            double ang = (i * 2.0 * Math.PI) / spokes;
            // Steps of radius/3 while r stays at least 0.4. For radius 4.6 the samples are r =
            // 4.6, about 3.07 and about 1.53, so three points per spoke. A radius below 0.4 draws
            // only the centre flame.
            for (double r = radius; r >= 0.4; r -= radius / 3.0) {
                double x = center.x + Math.cos(ang) * r;
                double z = center.z + Math.sin(ang) * r;
                // Per-spoke height wobble of up to 0.25 blocks, so the ring is not perfectly flat.
                double y = center.y + Math.sin(i * 1.7) * 0.25;
                // With a particle count of 0, sendParticles treats the three offsets as a
                // direction and the last argument as speed. That sends each particle drifting
                // toward the centre.
                Vec3 inward = center.subtract(new Vec3(x, y, z)).normalize().scale(0.55);
                level.sendParticles(ModParticles.CONDUIT_SMOKE, x, y, z,
                        0, inward.x, inward.y * 0.4, inward.z, 0.9);
                level.sendParticles(tint(tier, visualKarma), x, y, z,
                        0, inward.x, inward.y * 0.4, inward.z, 0.7);
                // Glow accents are added only on the outer 40% of each spoke.
                if (r > radius * 0.6) {
                    level.sendParticles(tintGlow(tier, visualKarma), x, y + 0.1, z,
                            0, inward.x * 0.8, 0.05, inward.z * 0.8, 0.6);
                }
            }
        }
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z,
                24, 0.18, 0.18, 0.18, 0.05);
        level.sendParticles(tintGlow(tier, visualKarma), center.x, center.y, center.z,
                18, 0.12, 0.12, 0.12, 0.02);
    }

    private enum BlastKind { SULFUR, KARMA }
    /**
     * Sulfur blasts waiting to detonate. tickPendingBlasts advances them for their own level, and
     * disconnect removes a player's entries.
     */
    private static final List<PendingBlast> PENDING = new ArrayList<>();

    private static final class PendingBlast {
        final ServerLevel level;
        final UUID player;
        final Vec3 center;
        final double radius;
        final Tier tier;
        final BlastKind kind;
        final boolean sticky;
        final boolean cluster;
        /**
         * Original delay, kept so sulfurGatherVfx can turn ticksLeft into a 0..1 progress value.
         */
        final int totalTicks;
        int ticksLeft;

        PendingBlast(ServerLevel level, UUID player, Vec3 center, double radius,
                     Tier tier, BlastKind kind, boolean sticky, boolean cluster, int ticks) {
            this.level = level; this.player = player; this.center = center;
            this.radius = radius; this.tier = tier; this.kind = kind;
            this.sticky = sticky; this.cluster = cluster;
            this.totalTicks = ticks; this.ticksLeft = ticks;
        }
    }

    /**
     * Static-only holder, so it cannot be instantiated.
     */
    private ConduitPowerHandler() {}

    /**
     * Wires every server hook. Each registration adds another listener, so calling this more than
     * once would run each handler multiple times.
     */
    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(ConduitPowerHandler::tickLevel);

        // Karma and shard progress on kills.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // getEntity() gives the responsible entity, for example a projectile's owner. Only
            // Conduit players get karma and shard credit.
            Entity attacker = source.getEntity();
            if (attacker instanceof ServerPlayer player && ConduitPowerHandler.hasConduit(player)) {
                adjustKarmaForKill(player, entity);
            }
        });

        // Melee hits route to the active Conduit mode.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Every guard returns PASS, so vanilla attack handling continues untouched for
            // clients, non-Conduit players and non-living targets.
            if (world.isClientSide() || !(player instanceof ServerPlayer sp)
                    || !hasConduit(sp) || !(entity instanceof LivingEntity target)) {
                return InteractionResult.PASS;
            }
            // Dispatch order matters: video mode wins, then Neon, and only then the smoke melee of
            // this class.
            if (ConduitVideoPowerHandler.isVideoMode(sp)) {
                return ConduitVideoPowerHandler.videoMelee(sp, target);
            }
            if (NeonPowerHandler.isActive(sp)) return NeonPowerHandler.melee(sp, target);
            return onSmokeMelee(sp, target);
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // State is loaded and synced on join only while the Conduit effect is present.
            // Otherwise loading waits until the first karma or smoke access.
            if (hasConduit(handler.player)) {
                ensureStateLoaded(handler.player);
                syncNow(handler.player);
            }
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Saving must precede clearState. clearState drops LOADED and the value maps, after
            // which saveState would find nothing to write.
            ConduitVideoPowerHandler.forceStopVideoActions(handler.player);
            saveState(handler.player);
            clearState(handler.player.getUUID());
            // Queued blasts of a leaving player are dropped so they never detonate.
            PENDING.removeIf(b -> b.player.equals(handler.player.getUUID()));
            KARMA_SEQ.remove(handler.player.getUUID());
        });
    }

    /**
     * The Conduit mob effect itself is the ownership flag that every entry point checks through
     * canUse or directly.
     */
    public static boolean hasConduit(ServerPlayer player) {
        return player.hasEffect(ModEffects.CONDUIT);
    }

    public static boolean isPullingSmokeFromSource(ServerPlayer player) {
        return player != null && SMOKE_PULL_POSE.contains(player.getUUID());
    }

    /**
     * Clears in-memory maps and video runtime before removing saved data. The next
     * ensureStateLoaded then finds no saved entry and starts fresh with 40 smoke and zero karma.
     */
    public static void resetPersistentState(ServerPlayer player) {
        ConduitVideoPowerHandler.forceStopVideoActions(player);
        clearState(player.getUUID());
        ConduitVideoPowerHandler.clearRuntime(player.getUUID());
        CompoundvPlayerData data = CompoundvPlayerData.get(player);
        data.removeConduit(player);
    }

    /**
     * Ignores non-positive amounts and players without the effect. addSmoke clamps the result to
     * SMOKE_MAX.
     */
    public static void absorbSmokeEnergy(ServerPlayer player, int amount) {
        if (player == null || amount <= 0 || !hasConduit(player)) return;
        addSmoke(player, amount);
        syncNow(player);
    }

    /**
     * Writes current state to player data without touching runtime maps.
     */
    public static void persistState(ServerPlayer player) {
        if (player != null && hasConduit(player)) saveState(player);
    }

    // ---------- Dash (Smoke Vent Dash) ----------
    public static void smokeDash(ServerPlayer player) {
        // Gate order: access and node, then a free charge, then smoke. A call without a charge
        // costs no smoke.
        if (!canUse(player) || !requireNode(player, "conduit.smoke_dash")) return;
        if (!hasDashCharge(player)) return;
        // An air dash needs the player off the ground and the air_dash node. It costs
        // SMOKE_DASH_COST + AIR_DASH_EXTRA_SMOKE_COST = 20 smoke instead of 16.
        boolean airDash = !player.onGround() && PowerProgression.hasNode(player, "conduit.air_dash");
        int smokeCost = airDash ? SMOKE_DASH_COST + AIR_DASH_EXTRA_SMOKE_COST : SMOKE_DASH_COST;
        if (!consumeSmoke(player, smokeCost)) return;

        ServerLevel level = player.level();
        Tier tier = tier(player);
        Vec3 look = safeLook(player);
        Vec3 from = player.position();

        // tryVentLaunch returns true whenever it fires, after spending the charge and syncing
        // itself. It returns false only without the air_dash node, when the pitch is over 12
        // degrees, or when no smoke source is found.
        if (tryVentLaunch(player, level, tier, airDash)) return;

        Vec3 start = from.add(0, 1, 0);
        Vec3 destination = findSmokePhaseDestination(level, player, look, airDash);
        // No spot passed the reform check. The smoke is already spent, but the charge recharges in
        // half the usual time.
        if (destination == null) {
            spawnBurst(level, start, ModParticles.CONDUIT_SMOKE, 18, 0.48);
            playKarmaSound(level, player.getX(), player.getY(), player.getZ(), karma(player),
                    ModSounds.CONDUIT_GOOD_SMOKE_DASH_SHORT, ModSounds.CONDUIT_BAD_SMOKE_DASH_ALT, 0.62f, 0.75f);
            // Half recharge, for example 40 → 20 ticks. spendDashCharge keeps it at least 1.
            spendDashCharge(player, dashCooldown(player) / 2);
            syncNow(player);
            return;
        }
        Vec3 end = destination.add(0, 1, 0);

        // The body smoke-phases: a brief invisibility flicker plus short
        // resistance and fire resistance.
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 8, 0, false, false, false));
        // Short resistance (amplifier 1) and fire resistance cover the phase. None of these
        // effects shows particles or an icon.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12, 1, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, false, false, false));
        // Air dashes draw a denser ribbon, with 38 points instead of 30.
        smokePhaseRibbon(level, start, end, player, tier, airDash ? 38 : 30);
        spawnSmokeBurst(level, start, player, tier, 62, 0.66);
        spawnBurst(level, start, ModParticles.CONDUIT_SMOKE, 20, 0.58);
        playKarmaSound(level, player.getX(), player.getY(), player.getZ(), karma(player),
                ModSounds.CONDUIT_GOOD_SMOKE_DASH, ModSounds.CONDUIT_BAD_SMOKE_DASH, 1.0f,
                tier == Tier.INFAMOUS ? 0.82f : 1.0f);

        // Reform at the farthest safe spot found along the dash line.
        player.teleportTo(level, destination.x, destination.y, destination.z, Collections.emptySet(),
                player.getYRot(), player.getXRot(), true);
        // Velocity and fall distance are zeroed so the reformed body carries no momentum or fall
        // damage. hurtMarked makes the server push the new velocity to the client.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        player.hurtMarked = true;
        spawnSmokeBurst(level, end, player, tier, 72, 0.68);
        spawnBurst(level, end, ParticleTypes.FLAME, tier == Tier.NEUTRAL ? 8 : 16, 0.24);
        playKarmaSound(level, destination.x, destination.y, destination.z, karma(player),
                ModSounds.CONDUIT_GOOD_SMOKE_DASH_SHORT, ModSounds.CONDUIT_BAD_SMOKE_DASH_ALT, 0.92f,
                tier == Tier.INFAMOUS ? 0.88f : 1.08f);

        // Only good karma ranks refund smoke. goodKarmaDashSmokeRefund returns 0 otherwise.
        int goodDashRefund = goodKarmaDashSmokeRefund(player);
        if (goodDashRefund > 0) addSmoke(player, goodDashRefund);

        // Branch dash bonuses
        if (heroSpecialActive(player) && PowerProgression.hasNode(player, "conduit.hero_mercy_dash")) {
            healAlliesInSmoke(player, level, end, 3.25);
        }
        // Damages everything around the arrival point. See smokeWake for lane effects and karma
        // nudges.
        smokeWake(player, level, end, tier);
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 2);
        // An air dash recharges 8 ticks slower than a ground dash.
        spendDashCharge(player, airDash ? dashCooldown(player) + 8 : dashCooldown(player));
        syncNow(player);
    }

    // ---------- Cinder Shot ----------
    public static void cinderShot(ServerPlayer player) {
        // Same gate pattern as the dash. The cooldown is checked before smoke is spent.
        if (!canUse(player) || !requireNode(player, "conduit.cinder_shot")) return;
        if (onCooldown(SHOT_CD, player)) return;
        if (!consumeSmoke(player, CINDER_SHOT_COST)) return;
        ServerLevel level = player.level();
        Tier tier = tier(player);
        // Base range of 34 blocks, adjusted by progression.
        double range = ProgressionTuning.range(player, ModEffects.CONDUIT, 34.0);
        RayHit hit = raycast(level, player, range);
        // Null when the ray hit a block, a wall, or nothing.
        LivingEntity aimedTarget = hit.target();
        // The hit zone is taken at the ray's entry point on the hitbox, or on the padding when the
        // ray misses the real box.
        HitZone releaseZone = aimedTarget == null ? null : hitZone(aimedTarget, hit.location());

        // Beam visual from the right hand, tinted by branch
        Vec3 start = cinderHandPoint(player);
        spawnBeam(level, start, hit.location(), player, tier);
        level.playSound(player, player.getX(), player.getY(), player.getZ(),
                ModSounds.CONDUIT_BAD_SMOKE_SIPHON, SoundSource.PLAYERS, 0.78f, 0.92f);

        int xp = 2;
        if (aimedTarget != null) {
            LivingEntity target = aimedTarget;
            // With a target, releaseZone is never null. The BODY fallback only guards the typed
            // variable.
            HitZone zone = releaseZone == null ? HitZone.BODY : releaseZone;

            // A non-head shot on a non-hostile at or below 40% health heals it
            // instead of hurting it.
            if (zone != HitZone.HEAD && !(target instanceof Enemy)
                    && isLowHealth(target)) {
                // A recover shot returns early. Smoke is spent, the shot cooldown is set, and no
                // damage or bursts follow.
                recoverTarget(player, level, target);
                PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 3);
                SHOT_CD.put(player.getUUID(), ProgressionTuning.cooldown(player, ModEffects.CONDUIT, SHOT_COOLDOWN));
                syncNow(player);
                return;
            }

            boolean missile = PowerProgression.hasNode(player, "conduit.cinder_missile");
            // Base damage by lane: Hero 8.5, Infamous 7.0, Neutral 7.5. The cinder_missile node
            // adds 3.5.
            float base = tier == Tier.HERO ? 8.5f : (tier == Tier.INFAMOUS ? 7.0f : 7.5f);
            if (missile) base += 3.5f;
            // Progression tuning first, then the karma rank multiplier from rankScale (1.0 + 0.1
            // per rank tier).
            float dmg = ProgressionTuning.damage(player, ModEffects.CONDUIT, base) * rankScale(player);

            // Headshot: cinder kills one-tap anything that isn't a player or an
            // "elite" mob (~50+ max HP) — so it can drop a hostile outright, but
            // it never cheeses a player or a miniboss, who only catch a heavy hit.
            if (zone == HitZone.HEAD) {
                boolean oneTap = !(target instanceof Player)
                        && !isEliteShardMob(target);
                // A one-tap is sized to exceed any health: a 20-max-HP mob takes 20 × 4 + 1000 =
                // 1080. Players and elites take the regular damage × 1.65 instead.
                dmg = oneTap ? target.getMaxHealth() * 4 + 1000 : dmg * HEADSHOT_DAMAGE_MULT;
            }

            // Mark the victim so the death event leaves its karma to resolveShotOutcome.
            boolean wasAlive = target.isAlive();
            // The static marker must be set before applyHit, because the death event fires inside
            // hurtServer and has to see this UUID to skip its own karma judgement.
            currentShotVictim = target.getUUID();
            applyHit(player, level, target, dmg, tier);
            currentShotVictim = null;
            // A kill counts only if the target was alive before the hit and dead after it.
            boolean killed = wasAlive && !target.isAlive();

            // Karma from this shot is decided here, including a small cost for a surviving
            // headshot hostile.
            resolveShotOutcome(player, target, zone, killed);
            spawnZoneHitVfx(level, hit.location(), zone);
            xp += 4;

            if (infamousSpecialActive(player)) {
                // Bio-Terror Cloud bursts harder and wider on impact
                double radius = PowerProgression.hasNode(player, "conduit.infamous_bio_terror_cloud") ? 3.2 : 2.6;
                float burst = PowerProgression.hasNode(player, "conduit.infamous_bio_terror_cloud") ? 5.6f : 4.2f;
                // Passes the direct target as exclude, so the burst does not hit it a second time.
                explodeCinder(player, level, hit.location(), hit.target(), radius, burst, tier);
            } else if (heroSpecialActive(player)) {
                // Guardian Smoke: light debuff instead of explosion
                hit.target().addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, true, true));
                // The Hero branch debuffs the target (Weakness 80 ticks, Slowness 60 ticks) rather
                // than exploding.
                hit.target().addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, true, true));
                // Paragon Aegis: short Absorption shield for the caster.
                if (PowerProgression.hasNode(player, "conduit.hero_paragon_aegis")) {
                    // Absorption level 1 for 100 ticks, given to the caster only.
                    player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 0, false, true, true));
                }
            }
        } else if (infamousSpecialActive(player) && hit.blockHit().getType() == HitResult.Type.BLOCK) {
            // Hit a block: small cinder burst.
            explodeCinder(player, level, hit.location(), null, 2.3, 3.2f, tier);
            // A block-only Infamous burst earns one extra XP.
            xp += 1;
        }
        // XP is 2 base, 6 on any target hit, or 3 on an Infamous block burst.
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, xp);
        SHOT_CD.put(player.getUUID(), ProgressionTuning.cooldown(player, ModEffects.CONDUIT, SHOT_COOLDOWN));
        syncNow(player);
    }

    // ---------- Bomb Shot ----------
    public static void bombShot(ServerPlayer player) {
        // The bomb shot uses its own cooldown map, separate from the cinder shot.
        if (!canUse(player) || !requireNode(player, "conduit.bomb_shot")) return;
        if (onCooldown(BOMB_SHOT_CD, player)) return;
        if (!consumeSmoke(player, BOMB_SHOT_COST)) return;
        ServerLevel level = player.level();
        Tier tier = tier(player);
        double range = ProgressionTuning.range(player, ModEffects.CONDUIT, 32.0);
        RayHit hit = raycast(level, player, range);
        Vec3 impact = hit.location();
        spawnBeam(level, cinderHandPoint(player), impact, player, tier);
        // Passing the player as excluded keeps the caster from hearing this release sound.
        // playKarmaShotSound adds a siphon layer for negative karma.
        playKarmaShotSound(level, player, player.getX(), player.getY(), player.getZ(), karma(player),
                ModSounds.CONDUIT_GOOD_BOMB_SHOT_RELEASE, ModSounds.CONDUIT_BAD_BOMB_SHOT_RELEASE, 1.05f,
                tier == Tier.INFAMOUS ? 0.82f : 1.0f, true);
        boolean cluster = PowerProgression.hasNode(player, "conduit.bomb_shot_cluster");
        // The cluster node widens the base radius from 3.4 to 4.6 before progression tuning.
        double radius = ProgressionTuning.range(player, ModEffects.CONDUIT, cluster ? 4.6 : 3.4);
        // Base damage depends on the karma lane, scaled by rank.
        float dmg = (tier == Tier.HERO ? 6.5f : (tier == Tier.INFAMOUS ? 8.5f : 7.5f)) * rankScale(player);
        // exclude is null, so every living entity in the box except the caster is hit, including
        // the aimed one.
        explodeCinder(player, level, impact, null, radius, dmg, tier);
        // Three extra bursts at 70% of the radius around the impact.
        if (cluster) sulfurClusterBursts(player, level, impact, tier, radius * 0.7);
        BOMB_SHOT_CD.put(player.getUUID(), ProgressionTuning.cooldown(player, ModEffects.CONDUIT, BOMB_SHOT_COOLDOWN));
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 4);
        syncNow(player);
    }

    // ---------- Sulfur Bomb ----------
    public static void sulfurBomb(ServerPlayer player) {
        // The sulfur bomb spends smoke and starts its cooldown at cast time, even though the
        // damage lands 14 ticks later.
        if (!canUse(player) || !requireNode(player, "conduit.sulfur_bomb")) return;
        if (onCooldown(BOMB_CD, player)) return;
        if (!consumeSmoke(player, SULFUR_BOMB_COST)) return;
        ServerLevel level = player.level();
        Tier tier = tier(player);
        RayHit hit = raycast(level, player, ProgressionTuning.range(player, ModEffects.CONDUIT, 25.0));
        Vec3 center = hit.location();
        // Sticky and cluster are read at cast and stored on the PendingBlast. Node changes during
        // the delay do not affect the blast.
        boolean sticky = PowerProgression.hasNode(player, "conduit.sulfur_sticky_bomb");
        boolean cluster = PowerProgression.hasNode(player, "conduit.sulfur_cluster_bomb");
        // A sticky bomb that hit a block is re-centred 0.58 out from the block centre along the
        // struck face's normal, which is just outside the face. For a top face of a block at y 64,
        // center.y = 64.5 + 0.58 = 65.08.
        if (sticky && hit.blockHit().getType() == HitResult.Type.BLOCK) {
            Direction direction = hit.blockHit().getDirection();
            center = Vec3.atCenterOf(hit.blockHit().getBlockPos())
                    .add(direction.getStepX() * 0.58, direction.getStepY() * 0.58, direction.getStepZ() * 0.58);
        }
        boolean ruthless = infamousSpecialActive(player);
        boolean guardian = heroSpecialActive(player);
        // Base radius: 6.1 for the Infamous special, 5.0 for the Hero special, 4.6 otherwise.
        // Sticky adds 0.55 before tuning.
        double radius = ProgressionTuning.range(player, ModEffects.CONDUIT,
                (ruthless ? 6.1 : guardian ? 5.0 : 4.6) + (sticky ? 0.55 : 0.0));
        // Charge ping at the marker, then the blast lands after a short gather
        // of smoke — visible + audible intent before it bites.
        playKarmaSound(level, center.x, center.y, center.z, karma(player),
                ModSounds.CONDUIT_GOOD_BOMB_SHOT_CHARGE, ModSounds.CONDUIT_BAD_BOMB_SHOT_CHARGE, 0.8f,
                tier == Tier.INFAMOUS ? 0.76f : 0.98f);
        spawnSmokeBurst(level, center, player, tier, 32, radius * 0.35);
        // The first pull happens now. sulfurGatherVfx repeats it every third tick until
        // detonation.
        bombPull(player, level, center, radius);
        // Detonates after 14 calls of tickPendingBlasts for this level.
        PENDING.add(new PendingBlast(level, player.getUUID(), center, radius, tier,
                BlastKind.SULFUR, sticky, cluster, 14));
        // The cooldown counts from the cast, not from detonation.
        BOMB_CD.put(player.getUUID(), ProgressionTuning.cooldown(player, ModEffects.CONDUIT, BOMB_COOLDOWN));
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 3);
        syncNow(player);
    }

    private static void bombPull(ServerPlayer player, ServerLevel level, Vec3 center, double radius) {
        // inflate makes a cube of half-width radius, so corners reach farther than the radius.
        AABB area = new AABB(center, center).inflate(radius);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != player && e.isAlive())) {
            // The vector is measured from the victim's mid-height to the centre, so tall mobs are
            // pulled toward the blast point rather than by their feet.
            Vec3 toCenter = center.subtract(victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0));
            double dist = toCenter.length();
            // Victims within 0.5 of the centre are not moved, which avoids normalising a near-zero
            // vector. They still get Slowness.
            if (dist > 0.5) {
                // Pull speed is 0.4 + 0.14 × distance, capped at 1.05. At 3 blocks it is 0.82, and
                // from about 4.64 blocks outward the cap applies.
                Vec3 v = toCenter.normalize().scale(Math.min(1.05, 0.4 + dist * 0.14));
                // A quarter of the existing velocity is kept. The vertical part is never downward
                // and gets a 0.05 lift so victims skim over the ground.
                victim.setDeltaMovement(victim.getDeltaMovement().scale(0.25).add(v.x, Math.max(0.0, v.y) + 0.05, v.z));
                victim.hurtMarked = true;
            }
            // Slowness with no particles but a visible icon, applied to every victim in the box.
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, false, false, true));
        }
    }

    /** Detonation payload of a pending sulfur blast, landing after the gather beat.
     *  Re-resolves the player from the server so a mid-charge disconnect simply
     *  fizzles the cloud. */
    private static void detonateSulfur(PendingBlast b) {
        ServerLevel level = b.level;
        Vec3 center = b.center;
        Tier tier = b.tier;
        double radius = b.radius;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(b.player);
        // An offline owner returns before any visuals or damage. The entry is still removed by the
        // caller.
        if (player == null) return;
        // Implosion visuals, then the sulfur cloud on top.
        sulfurImplosion(level, center, tier, radius, karma(player));
        spawnSmokeBurst(level, center, player, tier, 72, radius * 0.5);
        playKarmaShotSound(level, null, center.x, center.y, center.z, karma(player),
                ModSounds.CONDUIT_GOOD_BOMB_SHOT_IMPACT, ModSounds.CONDUIT_BAD_BOMB_SHOT, 1.0f,
                tier == Tier.INFAMOUS ? 0.82f : 1.0f, false);

        boolean sticky = b.sticky;
        boolean guardian = heroSpecialActive(player);
        AABB area = new AABB(center, center).inflate(radius);
        // Duration of Blindness and Slowness, 100 base ticks adjusted by progression.
        int control = ProgressionTuning.duration(player, ModEffects.CONDUIT, 100);
        int affected = 0;
        int siphoned = 0;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != player && e.isAlive())) {
            affected += 1;
            victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, control, 0, false, true, true));
            // Slowness amplifier is 3 when sticky, otherwise 2 for Hero and 1 for everyone else.
            // Sticky also lasts 40 ticks longer.
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, sticky ? control + 40 : control,
                    sticky ? 3 : (tier == Tier.HERO ? 2 : 1), false, true, true));
            if (heroSpecialActive(player)) {
                // Hero: weaken everything, heal and shield allied players, chip hostiles.
                boolean cleanse = PowerProgression.hasNode(player, "conduit.hero_cleanse_smoke");
                // Hostiles get Weakness II and other victims Weakness I, for the control duration.
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, control,
                        victim instanceof Enemy ? 1 : 0, false, true, true));
                // Allied players take no damage in the Hero branch. Non-hostile, non-player mobs
                // only receive the debuffs above.
                if (victim instanceof Player ally && guardian) {
                    ally.heal(cleanse ? 5.0f : 3.0f);
                    ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, false, true, true));
                    if (PowerProgression.hasNode(player, "conduit.hero_paragon_aegis")) {
                        ally.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 120, 1, false, true, true));
                        ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 80, 0, false, true, true));
                    }
                    if (cleanse) {
                        ally.clearFire();
                        ally.removeEffect(MobEffects.POISON);
                        ally.removeEffect(MobEffects.WITHER);
                    }
                } else if (victim instanceof Enemy) {
                    // Hostile chip damage of 3 base, tuned and rank-scaled.
                    victim.hurtServer(level, level.damageSources().playerAttack(player),
                            ProgressionTuning.damage(player, ModEffects.CONDUIT, 3.0f) * rankScale(player));
                }
            } else {
                // Every non-Hero-special caster damages all victims, including players, villagers
                // and animals. The Infamous special doubles the base from 3 to 6.
                boolean ruthless = infamousSpecialActive(player);
                float dmg = ProgressionTuning.damage(player, ModEffects.CONDUIT, ruthless ? 6.0f : 3.0f)
                        * rankScale(player);
                victim.hurtServer(level, level.damageSources().playerAttack(player), dmg);
                if (ruthless) {
                    victim.igniteForTicks(70);
                    if (PowerProgression.hasNode(player, "conduit.infamous_bio_terror_cloud")) {
                        victim.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1, false, true, true));
                    }
                    // Knock victims outward from the center.
                    Vec3 push = victim.position().subtract(center);
                    if (push.lengthSqr() > 0.01) {
                        victim.setDeltaMovement(push.normalize().scale(0.65).add(0, 0.25, 0));
                        victim.hurtMarked = true;
                    }
                    // Smoke siphoned per blast is capped at 10 with bio_terror_cloud or 7 without.
                    // With the node, six victims yield 2, 2, 2, 2, 2, 0.
                    siphoned += siphonInfamousSmoke(player,
                            PowerProgression.hasNode(player, "conduit.infamous_bio_terror_cloud") ? 2 : 1, siphoned,
                            PowerProgression.hasNode(player, "conduit.infamous_bio_terror_cloud") ? 10 : 7);
                }
            }
            // Runs for every victim except allies healed by the Guardian cloud. Harming a
            // non-hostile always carries a karma nudge.
            if (!(victim instanceof Player && guardian)) nudgeKarmaForHurt(player, victim);
        }
        // Cluster victims add to the count used for XP.
        if (b.cluster) affected += sulfurClusterBursts(player, level, center, tier, radius * 0.72);
        // XP is 4 + 2 per victim, capped at 14, so three victims give 10.
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 4 + Math.min(10, affected * 2));
        syncNow(player);
    }

    // ---------- Ash Cloak ----------
    public static void ashCloak(ServerPlayer player) {
        // Same gate order as the other abilities: access, node, cooldown, then smoke.
        if (!canUse(player) || !requireNode(player, "conduit.ash_cloak")) return;
        if (onCooldown(CLOAK_CD, player)) return;
        if (!consumeSmoke(player, ASH_CLOAK_COST)) return;
        ServerLevel level = player.level();
        Tier tier = tier(player);
        Vec3 center = player.position().add(0, 1, 0);
        // Neutral gets the smaller 3.4 radius. Both karma lanes get 4.2 before tuning.
        double radius = ProgressionTuning.range(player, ModEffects.CONDUIT, tier == Tier.NEUTRAL ? 3.4 : 4.2);
        int cloak = ProgressionTuning.duration(player, ModEffects.CONDUIT, 80);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, cloak, 0, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, cloak, tier == Tier.NEUTRAL ? 0 : 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, cloak, 0, false, false, false));

        sulfurImplosion(level, center, tier, radius, karma(player));
        spawnSmokeBurst(level, center, player, tier, 110, radius * 0.7);
        playKarmaSound(level, center.x, center.y, center.z, karma(player),
                ModSounds.CONDUIT_GOOD_SMOKE_PULL_HEAVY, ModSounds.CONDUIT_BAD_SMOKE_SIPHON, 1.1f,
                tier == Tier.INFAMOUS ? 0.76f : 0.98f);

        AABB area = new AABB(center, center).inflate(radius);
        int affected = 0;
        int siphoned = 0;
        // Branches are tested in order: Hero allies, Hero hostiles, Infamous hostiles, Neutral
        // hostiles. A Hero or Infamous player lacking the branch node affects nobody, and
        // non-hostile mobs are never touched here.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != player && e.isAlive())) {
            if (heroSpecialActive(player) && entity instanceof Player ally) {
                ally.heal(PowerProgression.hasNode(player, "conduit.hero_cleanse_smoke") ? 6.0f : 4.0f);
                ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 0, false, true, true));
                ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 0, false, true, true));
                ally.clearFire();
                affected += 1;
            } else if (heroSpecialActive(player) && entity instanceof Enemy) {
                entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1, false, true, true));
                entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1, false, true, true));
                affected += 1;
            } else if (infamousSpecialActive(player) && entity instanceof Enemy) {
                // Damage applies only to hostiles in this branch, with 6.5 base, tuned and
                // rank-scaled.
                float dmg = ProgressionTuning.damage(player, ModEffects.CONDUIT, 6.5f) * rankScale(player);
                entity.hurtServer(level, level.damageSources().playerAttack(player), dmg);
                entity.igniteForTicks(80);
                entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1, false, true, true));
                if (PowerProgression.hasNode(player, "conduit.infamous_bio_terror_cloud")) {
                    entity.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1, false, true, true));
                }
                if (PowerProgression.hasNode(player, "conduit.infamous_devouring_cinder")) {
                    // Lifesteal here needs devouring_cinder in addition to the Infamous special.
                    infamousLifesteal(player, 1.5f);
                }
                // Per-cast siphon cap of 8 smoke at 1 per hostile.
                siphoned += siphonInfamousSmoke(player, 1, siphoned, 8);
                nudgeKarmaForHurt(player, entity);
                affected += 1;
            } else if (tier == Tier.NEUTRAL && entity instanceof Enemy) {
                entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, true, true));
                affected += 1;
            }
        }
        // Heroes with the guardian node also heal themselves for 3.
        if (heroSpecialActive(player)) {
            // Hero self-heal.
            player.heal(3.0f);
        }
        // XP is 3 + 2 per affected entity, capped at 11.
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 3 + Math.min(8, affected * 2));
        CLOAK_CD.put(player.getUUID(), ProgressionTuning.cooldown(player, ModEffects.CONDUIT, ASH_CLOAK_COOLDOWN));
        syncNow(player);
    }

    // ---------- Karma Bomb ----------
    /** The karma-lane capstone: needs the Hero or Infamous lane and at least
     *  1500 absolute karma, then starts the charge / climb / merge / plunge
     *  sequence. Neutral players never have access. */
    public static void karmaBomb(ServerPlayer player) {
        // requireKarmaBombNode picks the Hero or Infamous node from the sign of karma, so a locked
        // message can appear before the lane check.
        if (!canUse(player) || !requireKarmaBombNode(player)) return;
        if (onCooldown(KARMA_BOMB_CD, player)) return;
        Tier tier = tier(player);
        // HUD code 3 is sent and the method returns before any cost. Karma between -1499 and 1499,
        // or in the Neutral lane, always ends here.
        if (tier == Tier.NEUTRAL || Math.abs(karma(player)) < KARMA_BOMB_REQUIREMENT) {
            hudMessage(player, 3);
            return;
        }
        // A cast while a sequence is already running is ignored silently.
        if (KARMA_SEQ.containsKey(player.getUUID())) return;
        ServerLevel level = player.level();
        // Obstruction gate, checked BEFORE spending smoke so a refused cast costs nothing.
        if (hasCeilingObstruction(player, level)) {
            hudMessage(player, 2);
            return;
        }
        // Smoke is spent only after every refusal check has passed.
        if (!consumeSmoke(player, KARMA_BOMB_SMOKE_COST)) return;
        // Radius is 17 for Infamous with bio_terror_cloud, 15 otherwise, then tuned.
        double radius = ProgressionTuning.range(player, ModEffects.CONDUIT,
                tier == Tier.INFAMOUS && PowerProgression.hasNode(player, "conduit.infamous_bio_terror_cloud") ? 17.0 : 15.0);
        Vec3 p = player.position();
        // Karma is snapshotted at cast so the sequence's sounds keep the same good/bad choice even
        // if karma changes mid-flight.
        int visualKarma = karma(player);
        KARMA_SEQ.put(player.getUUID(), new KarmaSeq(level, tier, visualKarma, radius, p.x, p.y, p.z));
        playKarmaSound(level, p.x, p.y, p.z, visualKarma,
                ModSounds.CONDUIT_GOOD_VENT_DASH_LONG, ModSounds.CONDUIT_BAD_VENT_DASH, 1.4f, 0.72f);
        spawnSmokeBurst(level, p.add(0, 1, 0), player, tier, 90, 0.85);
        // The cooldown starts at cast, so it also covers the roughly 90–144 tick sequence.
        KARMA_BOMB_CD.put(player.getUUID(), ProgressionTuning.cooldown(player, ModEffects.CONDUIT, KARMA_BOMB_COOLDOWN));
        syncNow(player);
    }

    /** Ceiling check for the Bomb's vertical flight: scan the column directly
     *  above the caster up through the full climb. Any solid block in that
     *  column means the cast will not happen. */
    private static boolean hasCeilingObstruction(ServerPlayer player, ServerLevel level) {
        // The scan starts from the block holding the player's feet.
        BlockPos base = player.blockPosition();
        // Climb peak (KB_HEIGHT) plus a small margin.
        int top = (int) Math.ceil(KB_HEIGHT) + 2;
        for (int dy = 2; dy <= top; dy++) {
            BlockPos pos = base.above(dy);
            // Only collision shapes count, so fluids and non-colliding blocks do not block the
            // cast.
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return true;
        }
        return false;
    }

    private static void tickKarmaSeq(ServerPlayer player, ServerLevel level) {
        // Called once per tick by tickLevel while this player's sequence exists.
        KarmaSeq seq = KARMA_SEQ.get(player.getUUID());
        if (seq == null) return;
        seq.tick++;
        // Full damage immunity for the whole sequence.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 8, 9, false, false, false));
        // Fall distance is cleared every tick so the plunge never causes fall damage.
        player.fallDistance = 0.0;
        player.hurtMarked = true;

        int t = seq.tick;
        // The client is told to begin its cinematic on the very first tick only.
        if (t == 1) startCinematic(player);

        if (t <= KB_CHARGE) {
            // CHARGE: hold frozen, swirl smoke in.
            player.setDeltaMovement(0, player.onGround() ? 0 : Math.max(-0.08, player.getDeltaMovement().y), 0);
            // Progress runs from 1/30 to 1 over the charge.
            double prog = t / (double) KB_CHARGE;
            chargeVfx(level, player, seq.tier, prog);
            if (t == 1) {
                playKarmaSound(level, player.getX(), player.getY(), player.getZ(), seq.visualKarma,
                        ModSounds.CONDUIT_GOOD_BOMB_SHOT_CHARGE, ModSounds.CONDUIT_BAD_BOMB_SHOT_CHARGE, 1.4f, 0.7f);
            }
            if (t == KB_CHARGE) {
                playKarmaSound(level, player.getX(), player.getY(), player.getZ(), seq.visualKarma,
                        ModSounds.CONDUIT_GOOD_VENT_DASH_LONG, ModSounds.CONDUIT_BAD_VENT_DASH, 0.9f, 1.0f);
            }
        } else if (t <= KB_CHARGE + KB_RISE) {
            // ASCENT: rise straight up; player becomes a smoke column.
            double climb = KB_HEIGHT / KB_RISE;
            // Invisibility is refreshed every rise tick with an 8-tick duration.
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 8, 0, false, false, false));
            // Sets 1 block per tick of upward velocity for 30 ticks. The actual height reached
            // depends on movement physics and anything hit.
            player.setDeltaMovement(0, climb, 0);
            seq.apexY = player.getY();
            // Star formation progress over the rise runs from 1/30 to 1.
            karmaSeqStars(level, player, seq.tier, (t - KB_CHARGE) / (double) KB_RISE);
            // Trailing smoke wake
            conduitSmoke(level, player.getX(), player.getY() + 0.2, player.getZ(), 8, 0.4, 0.02);
        } else if (t <= KB_CHARGE + KB_RISE + KB_HOVER) {
            // MERGE: at apex, draw + converge the smoke star.
            player.setDeltaMovement(0, 0, 0);
            // Merge progress runs from 0 to 1 over the 24 hover ticks. The first 60% (about 14
            // ticks) stays invisible with stars, then the player reappears.
            double mergeProg = (t - KB_CHARGE - KB_RISE) / (double) KB_HOVER;
            if (mergeProg < 0.6) {
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 8, 0, false, false, false));
                karmaSeqStars(level, player, seq.tier, 1.0 - mergeProg);
            } else {
                player.removeEffect(MobEffects.INVISIBILITY);
            }
            // The central star shrinks from size 1.6 toward 0.8 as the merge completes.
            drawSmokeStar(level, player.getX(), player.getY() + 1.5, player.getZ(),
                    1.6 * (1.0 - mergeProg * 0.5), seq.tier, karma(player));
            spawnSmokeBurst(level, player.position().add(0, 1.4, 0), player, seq.tier, 26, 0.7);
        } else {
            // PLUNGE: fast controlled dive; trailing fire wake.
            player.removeEffect(MobEffects.INVISIBILITY);
            // Fixed downward velocity of 3.4 blocks per tick for the dive.
            player.setDeltaMovement(0, -3.4, 0);
            double fx = player.getX();
            double fy = player.getY() + 0.6;
            double fz = player.getZ();
            level.sendParticles(ParticleTypes.FLAME, fx, fy, fz, 16, 0.32, 0.7, 0.32, 0.04); // volumetric column
            level.sendParticles(ParticleTypes.LAVA, fx, fy, fz, 2, 0.25, 0.4, 0.25, 0.0);
            conduitSmoke(level, fx, fy, fz, 10, 0.3, 0.05);
            // The single-argument tintGlow uses the tier's threshold karma, not the cast snapshot.
            level.sendParticles(tintGlow(seq.tier), fx, fy, fz, 8, 0.3, 0.6, 0.3, 0.0);

            // Landing is detected by ground contact, a vertical collision, or reaching within 0.3
            // of the cast height.
            boolean landed = player.onGround() || player.verticalCollision || player.getY() <= seq.groundY + 0.3;
            // Failsafe: after tick 144 (60 plunge ticks) the impact fires wherever the player is.
            if (landed || t > KB_CHARGE + KB_RISE + KB_HOVER + 60) {
                karmaImpact(player, level, seq);
                endCinematic(player);
                // Removed only after the impact and cinematic end, so tickLevel stops the sequence
                // branch from the next tick.
                KARMA_SEQ.remove(player.getUUID());
            }
        }
    }

    /** Charge swirl: smoke spirals in on the player. */
    private static void chargeVfx(ServerLevel level, ServerPlayer player, Tier tier, double prog) {
        // Uses live karma for colour, unlike the impact, which uses the snapshot.
        int visualKarma = karma(player);
        // The swirl radius closes from 2.8 at progress 0 to 0.4 at progress 1.
        double r = 2.4 * (1.0 - prog) + 0.4;
        int spokes = 12;
        for (int i = 0; i < spokes; i++) {
            // Twelve spokes rotate by 6 radians over the charge while moving inward.
            double a = (i * (Math.PI * 2 / spokes)) + prog * 6.0;
            double x = player.getX() + Math.cos(a) * r;
            double z = player.getZ() + Math.sin(a) * r;
            Vec3 inward = new Vec3(player.getX() - x, 0.04, player.getZ() - z).normalize().scale(0.45);
            level.sendParticles(tint(tier, visualKarma), x, player.getY() + 0.1, z, 0, inward.x, 0.18, inward.z, 0.5);
            // Vanilla smoke is added on every other spoke.
            if (i % 2 == 0) level.sendParticles(ParticleTypes.SMOKE, x, player.getY() + 0.05, z, 0, inward.x, 0.1, inward.z, 0.4);
        }
        level.sendParticles(tintGlow(tier, visualKarma), player.getX(), player.getY() + 1.0, player.getZ(),
                2, 0.3, 0.6, 0.3, 0.02);
    }

    /**
     * Three smoke stars orbiting above the player during ascent/merge.
     * The orbit tightens as {@code t} runs from 0 to 1.
     */
    private static void karmaSeqStars(ServerLevel level, ServerPlayer player, Tier tier, double t) {
        // The three stars sit 120 degrees apart and spin by 8 radians as t goes from 0 to 1.
        int visualKarma = karma(player);
        double y = player.getY() + 1.5;
        // Spread runs from 2.3 at t = 0 to 1.4 at t = 1.
        double spread = 1.4 + 0.9 * (1.0 - t); // wide formation -> tight convergence above player
        for (int s = 0; s < 3; s++) {
            double a = s * ((Math.PI * 2) / 3) + t * 8.0;
            double sx = player.getX() + Math.cos(a) * spread;
            double sz = player.getZ() + Math.sin(a) * spread;
            drawSmokeStar(level, sx, y, sz, 0.8, tier, visualKarma);
        }
    }

    /** Impact: radial launch + per-branch damage or healing. */
    private static void karmaImpact(ServerPlayer player, ServerLevel level, KarmaSeq seq) {
        Tier tier = seq.tier;
        double radius = seq.radius;
        // The blast centres on where the player ends up, which may differ from the cast point if
        // the plunge timed out.
        Vec3 center = player.position();
        player.fallDistance = 0.0;
        player.removeEffect(MobEffects.INVISIBILITY);
        playKarmaShotSound(level, null, center.x, center.y, center.z, seq.visualKarma,
                ModSounds.CONDUIT_GOOD_BOMB_SHOT_IMPACT, ModSounds.CONDUIT_BAD_BOMB_SHOT_RELEASE, 1.7f, 0.72f, false);
        // Detonation cloud
        spawnSmokeBurst(level, center, player, tier, 240, radius * 0.8);
        spawnBurst(level, center, ParticleTypes.FLAME, 140, radius * 0.7);
        shockwaveRing(level, center, tier, radius, karma(player));

        AABB area = new AABB(center, center).inflate(radius);
        // Radial launch for everyone caught in the blast
        for (Entity e : level.getEntities(player, area, e1 -> e1 != player)) {
            Vec3 push = e.position().subtract(center);
            double dist = push.length();
            // Push power is 1.7 × (1 − distance / (radius + 1)), with a floor of 0.25. For radius
            // 15 at distance 8 that gives 0.85, and at the edge only the floor remains.
            double power = Math.max(0.25, 1.7 * (1.0 - dist / (radius + 1.0)));
            // An entity almost exactly at the centre is thrown straight up rather than along an
            // undefined direction.
            Vec3 dir = dist < 0.1 ? new Vec3(0, 1, 0) : push.normalize();
            // The push is added to existing velocity, plus a fixed 0.55 upward kick.
            e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(power)).add(0, 0.55, 0));
            e.hurtMarked = true;
        }
        // Targeted effects per branch
        int affected = 0;
        int siphoned = 0;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area,
                e1 -> e1 != player && e1.isAlive())) {
            // Hero damages hostiles (28 with paragon_aegis, 24 otherwise) and heals every other
            // player in range. Other mobs are launched but not otherwise affected.
            if (tier == Tier.HERO) {
                if (victim instanceof Enemy) {
                    affected += 1;
                    float dmg = ProgressionTuning.damage(player, ModEffects.CONDUIT,
                            PowerProgression.hasNode(player, "conduit.hero_paragon_aegis") ? 28.0f : 24.0f) * rankScale(player);
                    victim.hurtServer(level, level.damageSources().playerAttack(player), dmg);
                    victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 160, 2, false, true, true));
                    victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 120, 2, false, true, true));
                } else if (victim instanceof Player) {
                    boolean cleanse = PowerProgression.hasNode(player, "conduit.hero_cleanse_smoke");
                    victim.heal(cleanse ? 12.0f : 9.0f);
                    victim.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 140, 1, false, true, true));
                    victim.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100, 0, false, true, true));
                    if (cleanse) {
                        victim.clearFire();
                        victim.removeEffect(MobEffects.POISON);
                        victim.removeEffect(MobEffects.WITHER);
                    }
                }
            } else if (tier == Tier.INFAMOUS && (victim instanceof Enemy || victim instanceof Player)) {
                affected += 1;
                float dmg = ProgressionTuning.damage(player, ModEffects.CONDUIT,
                        PowerProgression.hasNode(player, "conduit.infamous_bio_terror_cloud") ? 23.0f : 18.0f) * rankScale(player);
                victim.hurtServer(level, level.damageSources().playerAttack(player), dmg);
                victim.igniteForTicks(120);
                // Siphon cap per impact is 18, taken 3 or 2 per victim.
                siphoned += siphonInfamousSmoke(player,
                        PowerProgression.hasNode(player, "conduit.infamous_bio_terror_cloud") ? 3 : 2, siphoned, 18);
            }
        }

        // Caster reward
        if (tier == Tier.HERO) {
            player.heal(PowerProgression.hasNode(player, "conduit.hero_cleanse_smoke") ? 16.0f : 12.0f);
        } else if (tier == Tier.INFAMOUS) {
            // Lifesteal is 1.5 per affected victim, capped at 14, so six victims give 9.
            // infamousLifesteal itself also requires the Infamous special.
            infamousLifesteal(player, Math.min(14.0f, affected * 1.5f));
        }
        // XP is 20 plus 2 per victim, capped at 40 total.
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 20 + Math.min(20, affected * 2));
        syncNow(player);
    }

    private static void shockwaveRing(ServerLevel level, Vec3 c, Tier tier, double radius, int visualKarma) {
        // 54 points evenly spaced on the blast radius, each drifting outward at speed 0.8.
        int seg = 54;
        for (int i = 0; i < seg; i++) {
            double a = (i * (Math.PI * 2 / seg));
            double x = c.x + Math.cos(a) * radius;
            double z = c.z + Math.sin(a) * radius;
            Vec3 out = new Vec3(Math.cos(a), 0.05, Math.sin(a)).scale(0.8);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, x, c.y + 0.2, z, 0, out.x, out.y, out.z, 0.8);
            level.sendParticles(tint(tier, visualKarma), x, c.y + 0.2, z, 0, out.x, out.y, out.z, 0.6);
        }
    }

    private static void startCinematic(ServerPlayer player) {
        // Packets go only to clients that registered the payload type, so clients without the
        // mod's networking are skipped.
        if (ServerPlayNetworking.canSend(player, ConduitCinematicPayload.TYPE)) {
            ServerPlayNetworking.send(player, new ConduitCinematicPayload(true));
        }
    }

    private static void endCinematic(ServerPlayer player) {
        if (ServerPlayNetworking.canSend(player, ConduitCinematicPayload.TYPE)) {
            ServerPlayNetworking.send(player, new ConduitCinematicPayload(false));
        }
    }

    // ---------- Pending blast collapse (sulfur) ----------
    private static void tickPendingBlasts(ServerLevel level) {
        // Called once per level each tick, after player updates.
        if (PENDING.isEmpty()) return;
        Iterator<PendingBlast> it = PENDING.iterator();
        while (it.hasNext()) {
            PendingBlast b = it.next();
            // Blasts from other levels are left for their own level's tick, so each blast counts
            // down once per game tick.
            if (b.level != level) continue;
            // Decrementing first means a 14-tick blast detonates on its 14th call.
            b.ticksLeft--;
            sulfurGatherVfx(b);
            if (b.ticksLeft <= 0) {
                // Detonation runs before removal from the iterator. detonateSulfur must not add to
                // PENDING during this loop, or the iterator would fail.
                detonateSulfur(b);
                it.remove();
            }
        }
    }

    /** Shrinking ring of inward smoke on the marker + periodic inward pull,
     *  so the gather beat reads before the bomb lands. */
    private static void sulfurGatherVfx(PendingBlast b) {
        ServerLevel level = b.level;
        Vec3 c = b.center;
        Tier tier = b.tier;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(b.player);
        // An offline owner falls back to the tier's threshold karma for tint. No pull happens in
        // that case.
        int visualKarma = player == null ? defaultVisualKarma(tier) : karma(player);
        // Pulls fire when ticksLeft is 12, 9, 6, 3 or 0, so five times over a 14-tick gather.
        if (b.ticksLeft % 3 == 0 && player != null) bombPull(player, level, c, b.radius);
        // Progress runs from 0 to 1, and the ring shrinks to 30% of the blast radius.
        double prog = 1.0 - (double) b.ticksLeft / b.totalTicks;
        double r = b.radius * (1.0 - prog * 0.7);
        int spokes = 10;
        for (int i = 0; i < spokes; i++) {
            double a = (i * (Math.PI * 2 / spokes)) + prog * 3.0;
            double x = c.x + Math.cos(a) * r;
            double z = c.z + Math.sin(a) * r;
            Vec3 inward = c.subtract(new Vec3(x, c.y, z)).normalize().scale(0.5);
            level.sendParticles(tint(tier, visualKarma), x, c.y + 0.2, z, 0, inward.x, 0.02, inward.z, 0.6);
            level.sendParticles(ParticleTypes.SMOKE, x, c.y, z, 0, inward.x, 0.0, inward.z, 0.5);
        }
    }

    /** Five-pointed smoke star (dust vertices and edges) for the Karma Bomb. */
    private static void drawSmokeStar(ServerLevel level, double cx, double cy, double cz,
                                      double size, Tier tier, int visualKarma) {
        // Ten vertices alternate between the outer radius and 0.42 × size, spaced 36 degrees apart
        // from −90 degrees.
        int points = 5;
        // Draw edges as dust lines connecting outer/inner vertices.
        for (int i = 0; i < points * 2; i++) {
            // Even indexes are outer tips and odd indexes are inner notches.
            double rad = (i % 2 == 0) ? size : size * 0.42;
            double ang = i * (Math.PI / points) - Math.PI / 2;
            double x = cx + Math.cos(ang) * rad;
            double z = cz + Math.sin(ang) * rad;
            level.sendParticles(tintGlow(tier, visualKarma), x, cy, z, 1, 0.02, 0.02, 0.02, 0.0);
            // connect to next vertex
            double rad2 = (i % 2 == 0) ? size * 0.42 : size;
            double ang2 = (i + 1) * (Math.PI / points) - Math.PI / 2;
            double x2 = cx + Math.cos(ang2) * rad2;
            double z2 = cz + Math.sin(ang2) * rad2;
            // Places three interpolated dust points (t about 0.33, 0.66 and 0.99) along each edge
            // to the next vertex.
            for (double t = 0.33; t < 1.0; t += 0.33) {
                double lx = x + (x2 - x) * t;
                double lz = z + (z2 - z) * t;
                level.sendParticles(tint(tier, visualKarma), lx, cy, lz, 0, 0, 0, 0, 0);
            }
        }
    }

    // ---------- Smoke Melee ----------
    private static InteractionResult onSmokeMelee(ServerPlayer player, LivingEntity target) {
        // Every smoke melee grants 1 XP and puffs smoke, whichever branch follows.
        ServerLevel level = player.level();
        Tier tier = tier(player);
        spawnBurst(level, target.position().add(0, 0.9, 0), ModParticles.CONDUIT_SMOKE, 12, 0.32);
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 1);
        // The Hero special uses subdueStrike and the Infamous special uses executeStrike. Anyone
        // else gets the plain branch, which leaves vanilla damage intact.
        if (heroSpecialActive(player)) {
            return subdueStrike(player, level, target);
        } else if (infamousSpecialActive(player)) {
            return executeStrike(player, level, target);
        } else {
            // Base: slow hostiles on hit.
            if (target instanceof Enemy) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, false, true, true));
            }
            return InteractionResult.PASS;
        }
    }

    /**
     * Guardian Smoke melee: subdue, don't massacre. Healthy hostiles are
     * clipped to 1 HP (no kill); hostiles at or below 35% health are killed
     * outright.
     */
    private static InteractionResult subdueStrike(ServerPlayer player, ServerLevel level, LivingEntity target) {
        // PASS lets vanilla handle hits on non-hostiles. For hostiles this returns SUCCESS, so
        // only the damage computed here applies.
        if (!(target instanceof Enemy)) return InteractionResult.PASS;
        // At or below 35% health: a 20-max-HP mob qualifies at 7 health or less.
        boolean wounded = target.getHealth() <= target.getMaxHealth() * 0.35f;
        // Lower base than Cinder Shot (4.5 vs 7.5).
        float base = ProgressionTuning.damage(player, ModEffects.CONDUIT, 4.5f) * rankScale(player);
        // Wounded: lethal, kill attributed to the player.
        // Fresh: clip to 1 HP with minor debuffs so it close-calls instead of dying.
        float damage = wounded
                ? target.getMaxHealth() * 4 + 1000
                : Math.min(base, Math.max(0.0f, target.getHealth() - 1.0f));
        // Slowness IV and Weakness II for one second, applied on every subdue hit.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 3, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 20, 1, false, false, true));
        // A hostile already at 1 HP or less is only debuffed. For example, max 10 at 4 health is
        // not wounded (limit 3.5), so damage is min(4.5, 3) = 3, leaving 1 HP.
        if (damage > 0.0f) {
            target.hurtServer(level, level.damageSources().playerAttack(player), damage);
        }
        spawnSmokeBurst(level, target.position().add(0, 0.9, 0), player, Tier.HERO, 24, 0.5);
        if (wounded) {
            // Sound and message only on the lethal strike.
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    ModSounds.CONDUIT_GOOD_BOMB_SHOT_IMPACT, SoundSource.PLAYERS, 0.9f, 1.12f);
            player.sendSystemMessage(Component.translatable("compoundvmod.conduit.melee.subdue")
                    .withStyle(ChatFormatting.AQUA), true);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns PASS, so the vanilla hit still lands in addition to this bonus.
     */
    private static InteractionResult executeStrike(ServerPlayer player, ServerLevel level, LivingEntity target) {
        // Bonus fire damage; hostiles at or below 30% health take an execute bonus.
        float bonus = ProgressionTuning.damage(player, ModEffects.CONDUIT, 3.0f) * rankScale(player);
        boolean enemy = target instanceof Enemy;
        // Only hostiles at 30% health or less count as wounded. Non-hostiles never get the execute
        // bonus.
        boolean wounded = enemy && target.getHealth() <= target.getMaxHealth() * 0.3f;
        if (wounded) {
            // The wounded bonus adds 9 base, so the total bonus is 12 base before rank scaling.
            bonus += ProgressionTuning.damage(player, ModEffects.CONDUIT, 9.0f) * rankScale(player);
            spawnBurst(level, target.position().add(0, 1, 0), ParticleTypes.LAVA, 14, 0.4);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    ModSounds.CONDUIT_BAD_BOMB_SHOT, SoundSource.PLAYERS, 0.7f, 0.9f);
            player.sendSystemMessage(Component.translatable("compoundvmod.conduit.melee.execute")
                    .withStyle(ChatFormatting.DARK_RED), true);
        }
        MeleeBonus.hurt(target, level, level.damageSources().playerAttack(player), bonus);
        target.igniteForTicks(60);
        // Lifesteal of 3 with devouring_cinder or 1.5 otherwise, still gated by the Infamous
        // special inside infamousLifesteal.
        infamousLifesteal(player, PowerProgression.hasNode(player, "conduit.infamous_devouring_cinder") ? 3.0f : 1.5f);
        // Uncapped siphon: 4 smoke on an execute, 2 otherwise, and only with scorched_dash.
        siphonInfamousSmoke(player, wounded ? 4 : 2);
        spawnSmokeBurst(level, target.position().add(0, 0.9, 0), player, Tier.INFAMOUS, 24, 0.5);
        // Harming non-hostiles costs karma.
        nudgeKarmaForHurt(player, target);
        // Return PASS so vanilla damage also applies.
        return InteractionResult.PASS;
    }

    private static void infamousLifesteal(ServerPlayer player, float amount) {
        // Only the Infamous special converts damage into health, absorption or smoke.
        if (amount <= 0.0f || !infamousSpecialActive(player)) return;
        float missingHealth = Math.max(0.0f, player.getMaxHealth() - player.getHealth());
        // Example: max 20, health 18, amount 3.8. Direct heal is 2 and stolen is 1.8. With
        // absorption at 19, the gain is 1 and the 0.8 overflow gives max(1, round(0.4)) = 1 smoke.
        float directHeal = Math.min(amount, missingHealth);
        if (directHeal > 0.0f) player.heal(directHeal);

        float stolenHealth = amount - directHeal;
        if (stolenHealth <= 0.0f) return;

        float currentAbsorption = player.getAbsorptionAmount();
        // Once absorption is at the cap, all excess converts to smoke, with a minimum of 1.
        if (currentAbsorption >= INFAMOUS_LIFESTEAL_ABSORPTION_MAX) {
            int smoke = Math.max(1, Math.round(stolenHealth * INFAMOUS_OVERHEAL_TO_SMOKE));
            siphonInfamousSmoke(player, smoke);
            return;
        }

        float absorptionGain = Math.min(stolenHealth, INFAMOUS_LIFESTEAL_ABSORPTION_MAX - currentAbsorption);
        player.setAbsorptionAmount(currentAbsorption + absorptionGain);
        float overflow = stolenHealth - absorptionGain;
        if (overflow > 0.0f) {
            int smoke = Math.max(1, Math.round(overflow * INFAMOUS_OVERHEAL_TO_SMOKE));
            siphonInfamousSmoke(player, smoke);
        }
    }

    /**
     * Smoke siphoning needs the Infamous lane and the scorched_dash node, independent of
     * burning_cinder.
     */
    private static boolean infamousSmokeSiphonActive(ServerPlayer player) {
        return tier(player) == Tier.INFAMOUS
                && PowerProgression.hasNode(player, "conduit.infamous_scorched_dash");
    }

    /**
     * Uncapped variant for single-target hits.
     */
    private static void siphonInfamousSmoke(ServerPlayer player, int amount) {
        if (amount <= 0 || !infamousSmokeSiphonActive(player)) return;
        addSmoke(player, amount);
    }

    /**
     * Capped variant for area effects. The return value is added to the caller's running total, so
     * cap 7, already 6, amount 2 applies only 1.
     */
    private static int siphonInfamousSmoke(ServerPlayer player, int amount, int alreadySiphoned, int cap) {
        if (amount <= 0 || alreadySiphoned >= cap || !infamousSmokeSiphonActive(player)) return 0;
        int applied = Math.min(amount, cap - alreadySiphoned);
        addSmoke(player, applied);
        return applied;
    }

    private static void adjustKarmaForKill(ServerPlayer player, LivingEntity victim) {
        // Shards are awarded before the skip check, so flagged shot and takedown kills still count
        // toward shards.
        awardShardForKill(player, victim);
        // Shot kills are judged by where the shot landed (handled in cinderShot);
        // takedown and finisher kills are judged by their own callers.
        if (victim.getUUID().equals(currentShotVictim) || victim.getUUID().equals(currentVideoFinisherVictim)) return;
        // Companions are checked first because wolves, horses and the like are also Animals and
        // would otherwise fall into the animal branch.
        if (isProtectedCompanion(victim)) {
            karmaAction(player, 13, PET_EXECUTE_WORK, false);
            return;
        }
        // Karma is read once, before any change from this kill.
        int k = karma(player);
        if (victim instanceof Player) {
            karmaAction(player, 19, VICTIM_KILL_WORK, false);
        } else if (victim instanceof IronGolem) {
            karmaAction(player, 12, GOLEM_KILL_WORK, false);
        } else if (victim instanceof Enemy) {
            // A raider in an active raid counts as defence, and a mob targeting a villager counts
            // as a rescue. Otherwise the sign of karma decides, and zero karma gives no change for
            // a plain hostile kill.
            if (victim instanceof Raider raider && raider.getCurrentRaid() != null) {
                karmaAction(player, 15, DEFENCE_WORK, false);
            } else if (victim instanceof Mob mob && mob.getTarget() instanceof AbstractVillager) {
                karmaAction(player, 11, BIND_WORK, false);
            } else if (k < 0) {
                karmaAction(player, 4, RAMPAGE_WORK, false);
            } else if (k > 0) {
                karmaAction(player, 20, HOSTILE_GOOD_WORK, false);
            }
        } else if (victim instanceof Animal) {
            // Animal kills only move karma for already-negative players, and without a client
            // notice.
            if (k < 0) queueKarmaProcess(player, ANIMAL_EVIL_WORK, true);
        } else {
            // Any other non-hostile kill counts as murder regardless of the karma lane.
            karmaAction(player, 2, VICTIM_KILL_WORK, false);
        }
    }

    /**
     * At most one villager-harm notice per player and villager pair every 100 ticks.
     */
    private static final long INNOCENT_HARM_BANNER_TICKS = 100L;
    /**
     * Cleared completely once it exceeds 256 entries, which keeps its size bounded.
     */
    private static final Map<HarmKey, Long> INNOCENT_HARM_SHOWN = new HashMap<>();

    /**
     * Map key pairing the harming player with the villager.
     */
    private record HarmKey(UUID player, UUID victim) {}

    /** Killing the victim itself is judged by {@link #adjustKarmaForKill};
     * hurting a living non-hostile is a smaller moral fact. Keep it immediate
     * but tiny. Hostile contact is intentionally unscored here. */
    private static void nudgeKarmaForHurt(ServerPlayer player, LivingEntity victim) {
        // Every nudge is queued with announceSmall false, so no sync is sent unless karma actually
        // moves. Hostile victims fall through every branch and change nothing.
        if (isProtectedCompanion(victim)) {
            queueKarmaProcess(player, -6, false);
        } else if (victim instanceof Player) {
            queueKarmaProcess(player, VICTIM_KILL_WORK, false);
        } else if (!(victim instanceof Enemy)) {
            queueKarmaProcess(player, ANIMAL_EVIL_WORK, false);
            // Living villagers also get a throttled, per-villager banner while
            // the hits keep landing.
            if (victim instanceof AbstractVillager && victim.isAlive()) {
                long now = player.level().getGameTime();
                HarmKey key = new HarmKey(player.getUUID(), victim.getUUID());
                // A missing key reads as Long.MIN_VALUE, so the first hit always shows the notice.
                if (INNOCENT_HARM_SHOWN.getOrDefault(key, Long.MIN_VALUE) + INNOCENT_HARM_BANNER_TICKS <= now) {
                    if (INNOCENT_HARM_SHOWN.size() > 256) INNOCENT_HARM_SHOWN.clear();
                    INNOCENT_HARM_SHOWN.put(key, now);
                    // This is only the client notice. The -3 karma work was already queued above.
                    notify(player, 18, -3, false);
                }
            }
        }
    }

    // ---------- Shared Karma FSM ----------
    /** Recent karma acts per player, used for streak detection. */
    private static final Map<UUID, ArrayDeque<Long>> RECENT_ACTS = new HashMap<>();
    /**
     * Game time of the last streak bonus per player.
     */
    private static final Map<UUID, Long> LAST_STREAK = new HashMap<>();
    /**
     * Acts older than 160 ticks drop out of the window. A new streak needs 240 ticks since the
     * previous one, 3 same-direction acts, and awards 3 work.
     */
    private static final long STREAK_WINDOW = 160L;
    private static final long STREAK_REST = 240L;
    private static final int STREAK_ACTS = 3;
    private static final int STREAK_WORK = 3;

    /**
     * Queues the karma work with announceSmall true and sends the notice packet. The kind is
     * passed through to the client unchanged.
     */
    public static void karmaAction(ServerPlayer player, int kind, int work, boolean videoStyle) {
        if (player == null || !hasConduit(player)) return;
        queueKarmaProcess(player, work, true);
        notify(player, kind, work, videoStyle);

        // Three same-direction acts inside the streak window trigger a bonus
        // streak action (kinds 16/17 themselves never count).
        if (work != 0 && kind != 16 && kind != 17) {
            long now = player.level().getGameTime();
            UUID id = player.getUUID();
            ArrayDeque<Long> acts = RECENT_ACTS.computeIfAbsent(id, key -> new ArrayDeque<>());
            // The sign stores the direction (good positive, evil negative);
            // the magnitude is the game time of the act.
            boolean good = work > 0;
            // Encodes direction in the sign and time in the magnitude, so one deque holds both.
            acts.addLast(good ? now : -now);
            // Drops acts older than the window from the front. Acts are appended in time order, so
            // the front is always the oldest.
            while (!acts.isEmpty() && Math.abs(acts.peekFirst()) + STREAK_WINDOW < now) {
                acts.removeFirst();
            }
            int same = 0;
            // Example: good acts at 1000, 1050 and 1100 are all in the window at 1100, so same =
            // 3. The streak fires if the last streak was at 860 or earlier.
            for (long act : acts) if ((act > 0) == good) same++;
            if (same >= STREAK_ACTS
                    && LAST_STREAK.getOrDefault(id, Long.MIN_VALUE) + STREAK_REST <= now) {
                LAST_STREAK.put(id, now);
                // The deque is cleared so the same acts cannot trigger a second streak.
                acts.clear();
                // The recursive call uses kind 16 or 17, which the guard above excludes, so
                // recursion stops after one level.
                karmaAction(player, good ? 17 : 16,
                        good ? STREAK_WORK : -STREAK_WORK, videoStyle);
            }
        }
    }

    // ---------- Smoke Fork takedowns ----------
    /** Good takedown: rings of binding smoke around the target, then the finishing hit. */
    public static void forkBind(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.level();
        double height = target.getBbHeight();
        double radius = Math.max(0.45, target.getBbWidth() * 0.8);
        // Three rings at 25%, 55% and 85% of the target's height, 14 points each, with each ring's
        // angle offset by 0.4.
        for (int ring = 0; ring < 3; ring++) {
            double y = target.getY() + height * (0.25 + 0.3 * ring);
            for (int i = 0; i < 14; i++) {
                double angle = i * Math.PI * 2.0 / 14.0 + ring * 0.4;
                double x = target.getX() + Math.cos(angle) * radius;
                double z = target.getZ() + Math.sin(angle) * radius;
                // Zero-count particles drift inward toward the target's axis.
                level.sendParticles(ModParticles.CONDUIT_SMOKE, x, y, z, 0, -Math.cos(angle), 0.0, -Math.sin(angle),
                        0.12);
                if (i % 3 == 0) {
                    level.sendParticles(ParticleTypes.SMALL_FLAME, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }
        level.sendParticles(ParticleTypes.ASH, target.getX(), target.getY() + height * 0.5, target.getZ(), 30, radius,
                height * 0.4, radius, 0.0);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                ModSounds.CONDUIT_GOOD_SMOKE_PULL, SoundSource.PLAYERS, 0.9f, 0.86f);
        // The karma, smoke and XP rewards apply only when the takedown actually killed the target.
        if (!takedown(player, level, target)) return;
        // Karma, smoke and XP are awarded only after a successful takedown, and this method syncs
        // the result.
        karmaAction(player, 5, BIND_WORK, false);
        addSmoke(player, 6);
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 4);
        syncNow(player);
    }

    /** Evil takedown: fire and smoke drawn from the target's chest to the hands, then the finishing hit. */
    public static void forkBurnOut(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.level();
        // Draws 18 alternating flame and smoke points from the target's chest (60% of height) to a
        // spot in front of and below the player's eyes.
        Vec3 chest = target.position().add(0.0, target.getBbHeight() * 0.6, 0.0);
        Vec3 hands = player.getEyePosition().add(player.getLookAngle().scale(0.6))
                .add(0.0, -0.35, 0.0);
        Vec3 pull = hands.subtract(chest);
        for (int i = 0; i < 18; i++) {
            Vec3 at = chest.add(pull.scale(i / 18.0));
            level.sendParticles(i % 2 == 0 ? ParticleTypes.FLAME : ModParticles.CONDUIT_SMOKE,
                    at.x, at.y, at.z, 1, 0.06, 0.06, 0.06, 0.01);
        }
        // The moment the fork lands: a small internal flare.
        level.sendParticles(ParticleTypes.FLAME, chest.x, chest.y, chest.z, 36, 0.3, 0.45, 0.3, 0.05);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, chest.x, chest.y, chest.z, 16, 0.25, 0.4, 0.25, 0.02);
        level.sendParticles(ParticleTypes.LAVA, chest.x, chest.y, chest.z, 4, 0.2, 0.3, 0.2, 0.0);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                ModSounds.CONDUIT_BAD_SMOKE_SIPHON, SoundSource.PLAYERS, 1.0f, 0.72f);
        // Ignition happens before the lethal hit, so it applies even if the takedown fails.
        target.igniteForTicks(40);
        if (!takedown(player, level, target)) return;
        // Evil takedown: -5 karma work, 20 smoke and 2 health.
        karmaAction(player, 6,
                BURN_OUT_WORK, false);
        addSmoke(player, 20);
        player.heal(2.0f);
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 4);
        syncNow(player);
    }

    /**
     * Lethal hit credited to the player, with a margin over the target's
     * absorption. The kill is flagged so the death event skips its own karma
     * judgement. Returns true when the target is dead.
     */
    private static boolean takedown(ServerPlayer player, ServerLevel level, LivingEntity target) {
        // Example: a 20/20 mob with no absorption takes 20 + 0 + 80 + 2 = 102 damage.
        float damage = target.getHealth() + target.getAbsorptionAmount() + target.getMaxHealth() * 4 + 2;
        // Flags the victim so the synchronous death event skips its karma. The finally block
        // clears the flag even if hurtServer throws.
        beginTakedownKill(target);
        try {
            target.hurtServer(level, level.damageSources().playerAttack(player), damage);
        } finally {
            endTakedownKill(target);
        }
        return !target.isAlive();
    }

    /** Karma work of a video finisher: +5 when heroic, -5 otherwise. */
    public static int finisherWork(boolean heroicAction) {
        return heroicAction ? 5 : -5;
    }

    public static void recordVideoCombatAction(ServerPlayer player, LivingEntity victim, boolean heroicAction) {
        // Records karma only, with no client notice or streak tracking.
        if (player == null || victim == null || !hasConduit(player)) return;
        // Companions are tested before the Animal branch because they are also animals.
        if (isProtectedCompanion(victim)) {
            queueKarmaProcess(player, -5, false);
        } else if (victim instanceof Player) {
            queueKarmaProcess(player, -4, false);
        } else if (victim instanceof Animal) {
            if (!heroicAction) queueKarmaProcess(player, -3, false);
        } else if (victim instanceof Enemy) {
            queueKarmaProcess(player, heroicAction ? 1 : -1, false);
        } else {
            queueKarmaProcess(player, -3, false);
        }
    }

    /**
     * The video finisher shares the single takedown slot.
     */
    public static void beginVideoFinisherKill(LivingEntity victim) {
        beginTakedownKill(victim);
    }

    public static void endVideoFinisherKill(LivingEntity victim) {
        endTakedownKill(victim);
    }

    public static void beginTakedownKill(LivingEntity victim) {
        // Overwrites the shared slot, so only one flagged victim exists at a time across all
        // players.
        currentVideoFinisherVictim = victim == null ? null : victim.getUUID();
    }

    public static void endTakedownKill(LivingEntity victim) {
        // Clears only if the slot still names this victim, so a later begin for another victim is
        // not undone.
        if (victim != null && victim.getUUID().equals(currentVideoFinisherVictim)) {
            currentVideoFinisherVictim = null;
        }
    }

    public static void recordTakedown(ServerPlayer player, LivingEntity victim, boolean heroicAction) {
        // Only hostile victims count. The karma goes through karmaAction, so it gets a notice and
        // counts toward streaks.
        if (player == null || !(victim instanceof Enemy) || !hasConduit(player)) return;
        karmaAction(player, heroicAction ? 1 : 0,
                heroicAction ? 4 : -4, false);
    }

    public static void recordVideoFinisherOutcome(ServerPlayer player, LivingEntity victim, boolean heroicAction) {
        if (player == null || !(victim instanceof Enemy) || !hasConduit(player)) return;
        // Heroic finishers give +4 and others -4, with no notice or streak.
        queueKarmaProcess(player, heroicAction ? 4 : -4, true);
    }

    public static void recordVideoRescueAction(ServerPlayer player) {
        if (player == null || !hasConduit(player)) return;
        queueKarmaProcess(player, 2, false);
    }

    /**
     * Loads saved state first so the work is added to the real karma, not to a default of zero.
     */
    private static void queueKarmaProcess(ServerPlayer player, int work, boolean announceSmall) {
        ensureStateLoaded(player);
        UUID id = player.getUUID();
        // Switching direction discards any leftover of the other sign before adding.
        int process = resetOppositeKarmaProcess(KARMA_PROCESS.getOrDefault(id, 0), work) + work;
        int delta = 0;
        // Moves whole units into delta. With integer work the carry always ends at 0, so for
        // example work -5 gives delta -5.
        while (process >= 1) { process -= 1; delta += 1; }
        while (process <= -1) { process += 1; delta -= 1; }
        KARMA_PROCESS.put(id, process);
        // A real change goes through adjustKarma, which saves, announces and syncs.
        if (delta != 0) {
            adjustKarma(player, delta, announceSmall);
            return;
        }
        // Even without a change, state is saved. The client is synced only when small changes are
        // announced.
        if (announceSmall) {
            saveState(player);
            syncNow(player);
        } else {
            saveState(player);
        }
    }

    private static int resetOppositeKarmaProcess(int process, int work) {
        if (work > 0 && process < 0) return 0;
        if (work < 0 && process > 0) return 0;
        return process;
    }

    private static void adjustKarma(ServerPlayer player, int delta, boolean announceSmall) {
        int before = karma(player);
        // Clamped: 2098 + 5 becomes 2100, and at 2100 another +5 changes nothing except a save.
        int after = Math.max(KARMA_MIN, Math.min(KARMA_MAX, before + delta));
        if (after == before) {
            saveState(player);
            return;
        }
        KARMA.put(player.getUUID(), after);
        saveState(player);
        // Lane messages come first, then either a rank message or the one-time "armed" message.
        announceKarmaAbilityShift(player, tierFor(before), tierFor(after));
        KarmaRank beforeRank = KarmaRank.of(before);
        KarmaRank afterRank = KarmaRank.of(after);
        if (afterRank != beforeRank) {
            announceRank(player, afterRank, after > before);
        } else if (announceSmall && Math.abs(after) >= KARMA_BOMB_REQUIREMENT && Math.abs(before) < KARMA_BOMB_REQUIREMENT) {
            player.sendSystemMessage(Component.translatable("compoundvmod.conduit.karma_bomb.armed")
                    .withStyle(after > 0 ? ChatFormatting.AQUA : ChatFormatting.DARK_RED));
        }
        syncNow(player);
    }

    /** Tells the player when a lane change puts owned branch nodes to sleep or wakes them. */
    private static void announceKarmaAbilityShift(ServerPlayer player, Tier before, Tier after) {
        // Sends a dormant message for the lane left and an awake message for the lane entered,
        // each only if the player owns a node of that side. A large command jump from Hero to
        // Infamous produces both.
        if (before == after) return;
        if (before == Tier.HERO && ownsBranchNodes(player, true)) {
            sendDormant(player, "compoundvmod.conduit.side.hero", ChatFormatting.AQUA);
        } else if (before == Tier.INFAMOUS && ownsBranchNodes(player, false)) {
            sendDormant(player, "compoundvmod.conduit.side.evil", ChatFormatting.DARK_RED);
        }
        if (after == Tier.HERO && ownsBranchNodes(player, true)) {
            sendAwake(player, "compoundvmod.conduit.side.hero", ChatFormatting.AQUA);
        } else if (after == Tier.INFAMOUS && ownsBranchNodes(player, false)) {
            sendAwake(player, "compoundvmod.conduit.side.evil", ChatFormatting.DARK_RED);
        }
    }

    private static void sendDormant(ServerPlayer player, String sideKey, ChatFormatting color) {
        player.sendSystemMessage(Component.translatable("compoundvmod.conduit.karma_abilities.dormant",
                Component.translatable(sideKey).withStyle(color)).withStyle(ChatFormatting.GRAY));
    }

    private static void sendAwake(ServerPlayer player, String sideKey, ChatFormatting color) {
        player.sendSystemMessage(Component.translatable("compoundvmod.conduit.karma_abilities.awake",
                Component.translatable(sideKey).withStyle(color)).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Node ids checked by ownsBranchNodes to decide whether lane-change messages apply.
     */
    private static final String[] HERO_BRANCH = {
            "conduit.hero_guardian_smoke", "conduit.hero_mercy_dash",
            "conduit.hero_cleanse_smoke", "conduit.hero_paragon_aegis",
            "conduit.hero_karma_bomb"
    };
    private static final String[] EVIL_BRANCH = {
            "conduit.infamous_burning_cinder", "conduit.infamous_scorched_dash",
            "conduit.infamous_devouring_cinder", "conduit.infamous_bio_terror_cloud",
            "conduit.infamous_karma_bomb"
    };

    /**
     * True as soon as any one node of the chosen branch is owned.
     */
    private static boolean ownsBranchNodes(ServerPlayer player, boolean hero) {
        for (String node : hero ? HERO_BRANCH : EVIL_BRANCH) {
            if (PowerProgression.hasNode(player, node)) return true;
        }
        return false;
    }

    private static boolean isEliteShardMob(LivingEntity victim) {
        // Elite means at least 50 max HP or a player.
        return victim.getMaxHealth() >= 50.0f || victim instanceof ServerPlayer;
    }

    private static void awardShardForKill(ServerPlayer player, LivingEntity victim) {
        // Only hostile victims earn shards.
        if (!(victim instanceof Enemy)) return;
        UUID id = player.getUUID();
        // An elite kill resets the chain and grants 3 shards at 120 or more max HP, 2 otherwise.
        if (isEliteShardMob(victim)) {
            HOSTILE_KILLS.remove(id);
            saveState(player);
            PowerProgression.grantConduitShard(player, victim.getMaxHealth() >= 120.0f ? 3 : 2,
                    Component.translatable("compoundvmod.skill_tree.shard_reason.elite"));
            return;
        }
        int kills = HOSTILE_KILLS.getOrDefault(id, 0) + 1;
        // Every 12th ordinary hostile kill grants 1 shard and restarts the count.
        if (kills >= SHARD_KILL_CHAIN) {
            HOSTILE_KILLS.put(id, 0);
            PowerProgression.grantConduitShard(player, 1,
                    Component.translatable("compoundvmod.skill_tree.shard_reason.hunt", SHARD_KILL_CHAIN));
        } else {
            HOSTILE_KILLS.put(id, kills);
            saveState(player);
        }
    }

    private static void announceRank(ServerPlayer player, KarmaRank rank, boolean rising) {
        // Moving into a neutral rank uses the neutral key. Otherwise the direction picks the up or
        // down message.
        String key = rank.isNeutral()
                ? "compoundvmod.conduit.rank.neutral"
                : rising ? "compoundvmod.conduit.rank.up" : "compoundvmod.conduit.rank.down";
        player.sendSystemMessage(Component.translatable(key, Component.translatable(rank.nameKey()))
                .withStyle(rank.chatColor()));
    }

    /**
     * Triggers the lazy load. A player without stored karma reads as 0.
     */
    public static int karma(ServerPlayer player) {
        ensureStateLoaded(player);
        return KARMA.getOrDefault(player.getUUID(), 0);
    }

    public static int setKarmaForCommand(ServerPlayer player, int value) {
        // Integer.MIN_VALUE tells the command caller the player has no Conduit.
        if (!hasConduit(player)) return Integer.MIN_VALUE;
        ensureStateLoaded(player);
        // Example: karma 50 set to 3000 is clamped to 2100, so adjustKarma gets a delta of 2050
        // and announces as usual.
        int target = Math.max(KARMA_MIN, Math.min(KARMA_MAX, value));
        int delta = target - karma(player);
        if (delta != 0) adjustKarma(player, delta, false);
        // The carry is zeroed so the commanded value is exact.
        KARMA_PROCESS.put(player.getUUID(), 0);
        saveState(player); syncNow(player);
        return karma(player);
    }

    public static int addKarmaForCommand(ServerPlayer player, int delta) {
        if (!hasConduit(player)) return Integer.MIN_VALUE;
        // Adds to current karma and reuses the set path, which clamps.
        return setKarmaForCommand(player, karma(player) + delta);
    }

    private static Tier tier(ServerPlayer player) {
        return tierFor(karma(player));
    }

    /**
     * Both conditions are required: the Hero lane and the hero_guardian_smoke node. Most Hero-side
     * effects in this class check this.
     */
    private static boolean heroSpecialActive(ServerPlayer player) {
        return tier(player) == Tier.HERO && PowerProgression.hasNode(player, "conduit.hero_guardian_smoke");
    }

    /**
     * Example: a good rank of tier 2 refunds min(4, 1 + 2) = 3 smoke per dash.
     */
    private static int goodKarmaDashSmokeRefund(ServerPlayer player) {
        KarmaRank rank = KarmaRank.of(karma(player));
        if (!rank.isGood()) return 0;
        if (heroSpecialActive(player)) return HERO_GUARDIAN_DASH_SMOKE_REFUND;
        return Math.min(GOOD_DASH_SMOKE_REFUND_MAX, 1 + rank.tier());
    }

    /**
     * Both conditions are required: the Infamous lane and the burning_cinder node.
     */
    private static boolean infamousSpecialActive(ServerPlayer player) {
        return tier(player) == Tier.INFAMOUS
                && PowerProgression.hasNode(player, "conduit.infamous_burning_cinder");
    }

    private static Tier tierFor(int karma) {
        if (karma >= HERO_THRESHOLD) return Tier.HERO;
        if (karma <= INFAMOUS_THRESHOLD) return Tier.INFAMOUS;
        return Tier.NEUTRAL;
    }

    private static void tickLevel(ServerLevel level) {
        // Runs at the end of each level tick for the players in that level.
        long gameTime = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            UUID id = player.getUUID();
            // Without the effect, video actions are stopped every tick and in-memory state is
            // cleared without saving. Persisted data keeps its last saved values.
            if (!hasConduit(player)) {
                ConduitVideoPowerHandler.forceStopVideoActions(player);
                if (KARMA.containsKey(id) || DASH_CD.containsKey(id) || SHOT_CD.containsKey(id)
                        || BOMB_CD.containsKey(id) || KARMA_BOMB_CD.containsKey(id)
                        || CLOAK_CD.containsKey(id) || KARMA_PROCESS.containsKey(id)
                        || SMOKE.containsKey(id) || HOSTILE_KILLS.containsKey(id)
                        || KARMA_SEQ.containsKey(id) || SMOKE_PULL_POSE.contains(id)) {
                    // The client's cinematic is ended before clearState drops the sequence, so the
                    // client is not left stuck in it.
                    if (KARMA_SEQ.containsKey(id)) endCinematic(player);
                    if (SMOKE_PULL_POSE.contains(id)) setSmokePullPose(player, false);
                    clearState(id);
                }
                continue;
            }
            ensureStateLoaded(player);
            tickDashRecharge(player, id);
            tickCooldown(SHOT_CD, id);
            tickCooldown(BOMB_SHOT_CD, id);
            tickCooldown(BOMB_CD, id);
            tickCooldown(KARMA_BOMB_CD, id);
            tickCooldown(CLOAK_CD, id);
            // The fire guard runs even during a Karma Bomb, so lava still hurts while channeling.
            tickFireGuard(player, level, id); // lava ticks even while channeling

            // During the sequence, pose, regen, passives and the environment are skipped and only
            // the periodic sync runs.
            if (KARMA_SEQ.containsKey(id)) {
                setSmokePullPose(player, false);
                tickKarmaSeq(player, level);
                if (gameTime % SYNC_INTERVAL == 0) sync(player);
                continue;
            }

            if (gameTime % SYNC_INTERVAL == 0) {
                // Checked every 4 ticks, and the result sets the pull pose broadcast.
                setSmokePullPose(player, drawSmokeFromWorld(player));
            }
            // Smoke regen runs every 60 ticks, strength every 40 ticks, and mob reactions every 80
            // ticks. The reaction check is offset by entity id so different players are processed
            // on different ticks.
            if (gameTime % 60 == 0) regenSmoke(player);
            if (gameTime % 40 == 0) applyKarmaPassive(player);
            if ((gameTime + player.getId()) % 80 == 0) applyKarmaEnvironment(player, level);
            if (gameTime % SYNC_INTERVAL == 0) sync(player);
        }
        // Pending blasts advance once per level tick, after all players.
        tickPendingBlasts(level);
    }

    private static void tickFireGuard(ServerPlayer player, ServerLevel level, UUID id) {
        MobEffectInstance fireRes = player.getEffect(MobEffects.FIRE_RESISTANCE);
        // Fire resistance is refreshed to 60 ticks whenever fewer than 20 remain, so burning never
        // lapses into damage.
        if (fireRes == null || fireRes.getDuration() < 20) {
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, false, false, false));
        }
        // Lava still deals 2.8 generic damage: once on entry, then every 11 ticks (the hit sets
        // 10, which counts down to 0).
        if (player.isInLava()) {
            int cd = LAVA_CD.getOrDefault(id, 0);
            if (cd <= 0) {
                player.hurtServer(level, level.damageSources().generic(), 2.8f);
                LAVA_CD.put(id, 10);
            } else {
                LAVA_CD.put(id, cd - 1);
            }
        } else if (LAVA_CD.containsKey(id)) {
            LAVA_CD.remove(id);
        }
    }

    private static void setSmokePullPose(ServerPlayer player, boolean active) {
        UUID id = player.getUUID();
        // Set.add and remove report whether membership changed, so packets go out only on
        // transitions.
        boolean changed = active ? SMOKE_PULL_POSE.add(id) : SMOKE_PULL_POSE.remove(id);
        if (!changed) return;
        ConduitSmokePullSyncPayload payload = new ConduitSmokePullSyncPayload(id, active);
        Vec3 pos = player.position();
        for (ServerPlayer viewer : player.level().players()) {
            // Viewers within 128 blocks in the same level receive the update.
            if (viewer.distanceToSqr(pos) <= 128.0 * 128.0
                    && ServerPlayNetworking.canSend(viewer, ConduitSmokePullSyncPayload.TYPE)) {
                ServerPlayNetworking.send(viewer, payload);
            }
        }
    }

    private static void regenSmoke(ServerPlayer player) {
        // Passive regen exists only for the Hero special.
        if (!heroSpecialActive(player)) return;
        KarmaRank rank = KarmaRank.of(karma(player));
        // Soft cap is 45 + 5 per level above 1, plus 20, capped at 100. Level 4 gives 80. A pool
        // at 79 with gain 4 goes to 83, so the cap can be overshot by one step.
        int softCap = 45 + 5 * Math.max(0, PowerProgression.getLevel(player, ModEffects.CONDUIT) - 1);
        softCap = Math.min(100, softCap + 20);
        int gain = 2 + rank.tier();
        if (smoke(player) < softCap) addSmoke(player, gain);
    }

    private static void applyKarmaPassive(ServerPlayer player) {
        KarmaRank rank = KarmaRank.of(karma(player));
        int dur = 80;
        if (rank.isEvil()) {
            // Evil ranks get Strength with amplifier equal to the rank tier, capped at 2, for 80
            // ticks, refreshed every 40.
            player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, dur, Math.min(2, rank.tier()), false, false, false));
        }
    }

    private static void applyKarmaEnvironment(ServerPlayer player, ServerLevel level) {
        if (!canUse(player)) return;
        int currentKarma = karma(player);
        KarmaRank rank = KarmaRank.of(currentKarma);
        if (rank.isNeutral()) return;

        int tier = rank.tier();
        // Mobs within 6 + tier blocks horizontally and 3 vertically react. The Hero threat search
        // reaches 4 blocks farther.
        double radius = 6.0 + tier;
        AABB area = player.getBoundingBox().inflate(radius, 3.0, radius);
        LivingEntity threat = rank.isGood() ? nearestHeroThreat(level, player, radius + 4.0) : null;
        int touched = 0;
        int support = 0;

        for (Mob mob : level.getEntitiesOfClass(Mob.class, area, e -> e.isAlive())) {
            // At most 10 reacting mobs per pass. Mobs that do not react do not count.
            if (touched >= 10) break;
            if (rank.isGood()) {
                int result = applyHeroReaction(player, level, mob, threat, tier, currentKarma);
                if (result > 0) {
                    touched++;
                    if (result == 2) support++;
                }
            } else if (rank.isEvil() && applyInfamousReaction(player, level, mob, tier, currentKarma)) {
                touched++;
            }
        }

        // The Hero special gains 1 or 2 smoke when any mob supports the player.
        if (heroSpecialActive(player) && support > 0 && smoke(player) < 100) {
            addSmoke(player, Math.min(2, support));
        }
    }

    private static int applyHeroReaction(ServerPlayer player, ServerLevel level, Mob mob, LivingEntity threat,
                                         int tier, int visualKarma) {
        // Any mob targeting a good-ranked player drops its aggro, hostiles included.
        if (mob.getTarget() == player) {
            mob.setTarget(null);
            mob.setAggressive(false);
            mob.getNavigation().stop();
        }

        // Returns 1 when a defender engages a threat, 2 for supportive behaviour, and 0 when the
        // mob does not react.
        if (isHeroDefender(mob)) {
            // A defender engages only a threat within 32 blocks of itself.
            if (threat != null && threat != mob && mob.distanceToSqr(threat) < 32.0 * 32.0) {
                mob.setTarget(threat);
                mob.setAggressive(true);
                mob.getNavigation().moveTo(threat, 1.05 + tier * 0.03);
                reactionVfx(level, mob, Tier.HERO, visualKarma, 3);
                return 1;
            }
            moveTowardPlayerIfNeeded(mob, player, 3.8, 0.85);
            reactionVfx(level, mob, Tier.HERO, visualKarma, 1);
            return 2;
        }

        if (mob instanceof AbstractVillager || mob instanceof Animal) {
            moveTowardPlayerIfNeeded(mob, player, 3.2, 0.65 + tier * 0.03);
            reactionVfx(level, mob, Tier.HERO, visualKarma, 1);
            return 2;
        }
        return 0;
    }

    private static boolean applyInfamousReaction(ServerPlayer player, ServerLevel level, Mob mob,
                                                 int tier, int visualKarma) {
        // Under an evil rank every mob reacts, so this always returns true.
        if (mob instanceof AbstractVillager || mob instanceof Animal) {
            fleeFromPlayer(level, mob, player, 7.5 + tier * 0.8, 1.25 + tier * 0.05);
            reactionVfx(level, mob, Tier.INFAMOUS, visualKarma, 1);
            return true;
        }

        // Attackers charge faster at higher tiers, and tier 4 and above shows more particles.
        if (isInfamousAttacker(mob, tier)) {
            mob.setTarget(player);
            mob.setAggressive(true);
            mob.getNavigation().moveTo(player, 1.0 + tier * 0.04);
            reactionVfx(level, mob, Tier.INFAMOUS, visualKarma, tier >= 4 ? 3 : 2);
            if (tier >= 5) {
                level.sendParticles(ParticleTypes.ASH, mob.getX(), mob.getY() + mob.getBbHeight() * 0.55, mob.getZ(),
                        3, 0.16, 0.12, 0.16, 0.006);
            }
            return true;
        }

        fleeFromPlayer(level, mob, player, 5.5 + tier * 0.4, 1.05);
        reactionVfx(level, mob, Tier.INFAMOUS, visualKarma, 1);
        return true;
    }

    private static LivingEntity nearestHeroThreat(ServerLevel level, ServerPlayer player, double radius) {
        AABB area = player.getBoundingBox().inflate(radius, 4.0, radius);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, area, e -> e.isAlive() && e instanceof Enemy)) {
            double dist = mob.distanceToSqr(player);
            // A hostile counts as a threat if it targets the player or is within 9 blocks. The
            // nearest such hostile is chosen.
            boolean activeThreat = mob.getTarget() == player || dist < 9.0 * 9.0;
            if (activeThreat && dist < bestDist) {
                best = mob;
                bestDist = dist;
            }
        }
        return best;
    }

    private static boolean isHeroDefender(Mob mob) {
        return mob instanceof IronGolem || mob instanceof Wolf;
    }

    private static boolean isInfamousAttacker(Mob mob, int tier) {
        if (mob instanceof IronGolem || mob instanceof Enemy) return true;
        if (tier < 4 || mob instanceof AbstractVillager || mob instanceof Animal) return false;
        // From tier 4, other mobs whose entity id is divisible by 3 also turn on the player.
        return mob.getId() % 3 == 0;
    }

    private static void moveTowardPlayerIfNeeded(Mob mob, ServerPlayer player, double stopDistance, double speed) {
        // A mob inside the stop distance halts instead of crowding the player.
        if (mob.distanceToSqr(player) <= stopDistance * stopDistance) {
            mob.getNavigation().stop();
            return;
        }
        mob.getNavigation().moveTo(player, speed);
    }

    private static void fleeFromPlayer(ServerLevel level, Mob mob, ServerPlayer player, double distance, double speed) {
        if (mob instanceof PathfinderMob pathfinder) {
            // Repaths only when the current path is done or on every 16th tick, so the flee target
            // is not reset every call.
            if (!pathfinder.getNavigation().isDone() && (level.getGameTime() % 16L != 0L)) return;
            Vec3 away = mob.position().subtract(player.position());
            double len = Math.sqrt(away.x * away.x + away.z * away.z);
            // Uses the horizontal unit vector away from the player, with a fixed +x fallback when
            // the two stand on the same spot.
            double dx = len < 0.001 ? 1.0 : away.x / len;
            double dz = len < 0.001 ? 0.0 : away.z / len;
            pathfinder.setTarget(null);
            pathfinder.setAggressive(false);
            pathfinder.getNavigation().moveTo(mob.getX() + dx * distance, mob.getY(), mob.getZ() + dz * distance, speed);
            return;
        }

        // Mobs without pathfinding get a small 0.16 push instead.
        Vec3 away = mob.position().subtract(player.position());
        if (away.lengthSqr() > 0.01) {
            Vec3 push = away.normalize().scale(0.16);
            mob.setDeltaMovement(mob.getDeltaMovement().add(push.x, 0.02, push.z));
            mob.hurtMarked = true;
        }
    }

    private static void reactionVfx(ServerLevel level, LivingEntity entity, Tier tier, int visualKarma, int count) {
        level.sendParticles(tintGlow(tier, visualKarma), entity.getX(), entity.getY() + entity.getBbHeight() * 0.55,
                entity.getZ(), count, 0.14, 0.12, 0.14, 0.0);
    }

    private static void sync(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, ConduitSyncPayload.TYPE)) return;
        int level = PowerProgression.getLevel(player, ModEffects.CONDUIT);
        // The dash field is 0 while a charge is ready, otherwise the ticks until the next charge.
        ServerPlayNetworking.send(player, new ConduitSyncPayload(
                karma(player), smoke(player),
                hasDashCharge(player) ? 0 : DASH_CD.getOrDefault(player.getUUID(), 0),
                SHOT_CD.getOrDefault(player.getUUID(), 0),
                BOMB_CD.getOrDefault(player.getUUID(), 0),
                KARMA_BOMB_CD.getOrDefault(player.getUUID(), 0),
                level,
                PowerProgression.getXp(player, ModEffects.CONDUIT),
                PowerProgression.getXpForNextLevel(player, ModEffects.CONDUIT),
                ModConfig.get().maxLevel()));
    }

    private static void syncNow(ServerPlayer player) {
        sync(player);
        // Sends both this class's packet and the progression sync.
        PowerProgression.syncNow(player);
    }

    private static boolean canUse(ServerPlayer player) {
        // Powers are blocked for spectators, by the ink power, and by suppression.
        return hasConduit(player) && !player.isSpectator()
                && !InkPowerHandler.blocksPowers(player) && !PowerSuppressionHandler.isSuppressed(player);
    }

    private static boolean requireNode(ServerPlayer player, String nodeId) {
        if (PowerProgression.hasNode(player, nodeId)) return true;
        // Unknown node ids show their raw id in the locked message.
        SkillNode node = ConduitSkillTree.byId(nodeId);
        Component name = node == null ? Component.literal(nodeId) : Component.translatable(node.titleKey());
        player.sendSystemMessage(Component.translatable(
                "compoundvmod.skill_tree.ability_locked", name).withStyle(ChatFormatting.GRAY), true);
        return false;
    }

    private static boolean requireKarmaBombNode(ServerPlayer player) {
        int karma = karma(player);
        // Karma of zero or more checks the Hero node. karmaBomb's lane check then rejects karma in
        // 0..99.
        String nodeId = karma >= 0 ? "conduit.hero_karma_bomb" : "conduit.infamous_karma_bomb";
        if (PowerProgression.hasNode(player, nodeId)) return true;
        player.sendSystemMessage(Component.translatable(
                "compoundvmod.skill_tree.ability_locked",
                Component.translatable("compoundvmod.conduit.unlock.karma_bomb")).withStyle(ChatFormatting.GRAY), true);
        return false;
    }

    private static boolean onCooldown(Map<UUID, Integer> map, ServerPlayer player) {
        // A missing entry means ready, because tickCooldown removes entries at zero.
        return map.getOrDefault(player.getUUID(), 0) > 0;
    }

    private static int maxDashCharges(ServerPlayer player) {
        // The double_dash node raises capacity to two charges.
        return PowerProgression.hasNode(player, "conduit.double_dash") ? 2 : 1;
    }

    private static int dashCooldown(ServerPlayer player) {
        // With swift_dash, round(40 × 0.75) = 30. Tuning may lower it further, but never below 22.
        int base = PowerProgression.hasNode(player, "conduit.swift_dash")
                ? Math.round(DASH_COOLDOWN * 0.75f)
                : DASH_COOLDOWN;
        return Math.max(DASH_COOLDOWN_FLOOR, ProgressionTuning.cooldown(player, ModEffects.CONDUIT, base));
    }

    private static boolean hasDashCharge(ServerPlayer player) {
        // A missing entry is treated as full charges.
        return DASH_CHARGES.getOrDefault(player.getUUID(), maxDashCharges(player)) > 0;
    }

    private static void spendDashCharge(ServerPlayer player, int rechargeTicks) {
        UUID id = player.getUUID();
        int max = maxDashCharges(player);
        // Clamps the stored count into range before spending one.
        int charges = Mth.clamp(DASH_CHARGES.getOrDefault(id, max), 0, max) - 1;
        DASH_CHARGES.put(id, Math.max(0, charges));
        // Starts a recharge timer only if none is running. A second dash during recharge leaves
        // the running timer alone. For example, 2 charges → 1 with a 40-tick timer, then a dash 10
        // ticks later → 0 with 30 ticks still left.
        if (DASH_CD.getOrDefault(id, 0) <= 0) {
            DASH_CD.put(id, Math.max(1, rechargeTicks));
        }
    }

    private static void tickDashRecharge(ServerPlayer player, UUID id) {
        Integer cd = DASH_CD.get(id);
        int max = maxDashCharges(player);
        int charges = DASH_CHARGES.getOrDefault(id, max);
        // Trims charges if capacity dropped, for example after losing double_dash.
        if (charges > max) {
            charges = max;
            DASH_CHARGES.put(id, charges);
        }
        if (cd == null) return;
        // A timer left over at full charges is discarded.
        if (charges >= max) {
            DASH_CD.remove(id);
            return;
        }
        // Restores one charge per cooldown period and restarts the timer only while still below
        // capacity.
        if (cd <= 1) {
            charges = Math.min(max, charges + 1);
            DASH_CHARGES.put(id, charges);
            if (charges < max) {
                DASH_CD.put(id, dashCooldown(player));
            } else {
                DASH_CD.remove(id);
            }
        } else {
            DASH_CD.put(id, cd - 1);
        }
    }

    private static void tickCooldown(Map<UUID, Integer> map, UUID id) {
        Integer value = map.get(id);
        if (value == null) return;
        // Entries are removed at 1 instead of reaching 0, so absence means ready.
        if (value <= 1) map.remove(id);
        else map.put(id, value - 1);
    }

    // ---------- Smoke pool ----------
    private static int smoke(ServerPlayer player) {
        ensureStateLoaded(player);
        // The default of 40 matches the starting pool set by ensureStateLoaded.
        return SMOKE.getOrDefault(player.getUUID(), 40);
    }

    private static void addSmoke(ServerPlayer player, int amount) {
        UUID id = player.getUUID();
        // Clamped to 0..SMOKE_MAX, so negative amounts drain without going below zero.
        SMOKE.put(id, Math.max(0, Math.min(SMOKE_MAX, smoke(player) + amount)));
        saveState(player);
    }

    private static boolean consumeSmoke(ServerPlayer player, int baseCost) {
        // Every ability costs at least 1 smoke.
        int cost = Math.max(1, baseCost);
        int current = smoke(player);
        // A refusal shows the empty message and syncs so the HUD shows the real pool.
        if (current < cost) {
            player.sendSystemMessage(Component.translatable("compoundvmod.conduit.smoke.empty")
                    .withStyle(ChatFormatting.GRAY), true);
            syncNow(player);
            return false;
        }
        SMOKE.put(player.getUUID(), current - cost);
        saveState(player);
        return true;
    }

    /**
     * Sneaking on the ground pulls smoke from nearby fire, lava, campfire,
     * magma and furnace blocks. The Drain Smoke node widens the reach, pulls
     * more veins and gains more smoke per pull.
     */
    private static boolean drawSmokeFromWorld(ServerPlayer player) {
        // Pulling requires sneaking while on the ground.
        if (!(player.isShiftKeyDown() && player.onGround())) return false;
        ServerLevel level = player.level();
        Tier tier = tier(player);
        int visualKarma = karma(player);
        boolean drainSmoke = PowerProgression.hasNode(player, "conduit.drain_smoke");
        Vec3 hand = smokePullHandPoint(player);
        BlockPos base = player.blockPosition();
        int sources = 0;
        // The search box covers ±2 horizontally and 1 below to 1 above, or ±3 and 1 below to 2
        // above with drain_smoke.
        int radius = drainSmoke ? 3 : 2;
        int top = drainSmoke ? 2 : 1;
        int maxVeins = drainSmoke ? 3 : 2;
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-radius, -1, -radius), base.offset(radius, top, radius))) {
            BlockState state = level.getBlockState(pos);
            if (!isSmokeSource(state)) continue;
            // All sources are counted, but only the first maxVeins draw visuals.
            if (++sources > maxVeins) continue;
            Vec3 from = Vec3.atCenterOf(pos).add(0.0, 0.15, 0.0);
            Vec3 pull = hand.subtract(from).scale(0.18);
            level.sendParticles(ParticleTypes.SMOKE, from.x, from.y, from.z, drainSmoke ? 2 : 1, 0.045, 0.04, 0.045, 0.002);
            smokePullTrail(level, from, hand, tier, visualKarma, drainSmoke);
            level.sendParticles(smokePullAccent(tier, visualKarma), from.x + pull.x, from.y + pull.y, from.z + pull.z,
                    1, 0.035, 0.035, 0.035, 0.0);
        }
        if (sources <= 0) return false;
        ConduitVideoPowerHandler.activateSmokeFromSource(player);
        // Example with 5 sources: drain_smoke gives min(9, 12) = 9 smoke per pull, otherwise
        // min(3, 5) = 3. Pulls run every 4 ticks.
        int gain = drainSmoke ? Math.min(9, 2 + sources * 2) : Math.min(3, sources);
        addSmoke(player, gain);
        level.sendParticles(smokePullAccent(tier, visualKarma), hand.x, hand.y, hand.z,
                Math.min(2, sources), 0.04, 0.04, 0.04, 0.0);
        // The sound plays only on pulls where the player's tick count is a multiple of 20.
        if (player.tickCount % 20 == 0) {
            playKarmaSound(level, player.getX(), player.getY(), player.getZ(), visualKarma,
                    sources >= 3 ? ModSounds.CONDUIT_GOOD_SMOKE_PULL_HEAVY : ModSounds.CONDUIT_GOOD_SMOKE_PULL,
                    sources >= 3 ? ModSounds.CONDUIT_BAD_SMOKE_PULL_LOOP : ModSounds.CONDUIT_BAD_SMOKE_PULL,
                    0.72f, tier == Tier.INFAMOUS ? 0.85f : 1.04f);
        }
        return true;
    }

    private static void smokePullTrail(ServerLevel level, Vec3 start, Vec3 end, Tier tier, int visualKarma, boolean drainSmoke) {
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 0.1) return;
        Vec3 dir = delta.scale(1.0 / length);
        // side is perpendicular to the trail and horizontal. A vertical trail falls back to the x
        // axis to avoid a zero vector.
        Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.01) side = new Vec3(1.0, 0.0, 0.0);
        else side = side.normalize();
        Vec3 lift = side.cross(dir).normalize();
        DustParticleOptions accent = smokePullAccent(tier, visualKarma);
        ParticleOptions emberTexture = karmaEmberVariant(tier, visualKarma);
        // 4 or 5 interior points, excluding the two ends, wave sideways and lift slightly.
        int points = drainSmoke ? 5 : 4;
        double width = drainSmoke ? 0.12 : 0.08;
        for (int i = 1; i <= points; i++) {
            double t = i / (double) (points + 1);
            double wave = Math.sin(t * Math.PI * 3.0);
            Vec3 point = start.add(delta.scale(t))
                    .add(side.scale(wave * width))
                    .add(lift.scale(Math.cos(t * Math.PI * 2.0) * width * 0.35));
            if (i % 2 == 0) level.sendParticles(ParticleTypes.SMOKE, point.x, point.y, point.z, 1, 0.025, 0.02, 0.025, 0.001);
            level.sendParticles(accent, point.x, point.y, point.z, 1, 0.012, 0.012, 0.012, 0.0);
            if (emberTexture != null && i % 3 == 0) {
                level.sendParticles(emberTexture, point.x, point.y, point.z, 1, 0.012, 0.012, 0.012, 0.003);
            }
        }
    }

    private static DustParticleOptions smokePullAccent(Tier tier, int visualKarma) {
        return tintGlow(tier, visualKarma);
    }

    private static ParticleOptions karmaEmberVariant(Tier tier, int visualKarma) {
        // Ember variants appear only for non-neutral ranks of tier 3 or higher.
        if (!highKarmaPullVariant(visualKarma)) return null;
        if (tier == Tier.HERO) return ModParticles.CONDUIT_HERO_EMBER;
        if (tier == Tier.INFAMOUS) return ModParticles.CONDUIT_INFAMOUS_EMBER;
        return null;
    }

    private static void sendKarmaEmberVariant(ServerLevel level, Tier tier, int visualKarma,
                                              double x, double y, double z, int count,
                                              double xDist, double yDist, double zDist, double speed) {
        ParticleOptions variant = karmaEmberVariant(tier, visualKarma);
        if (variant != null) {
            level.sendParticles(variant, x, y, z, count, xDist, yDist, zDist, speed);
        }
    }

    private static boolean highKarmaPullVariant(int visualKarma) {
        KarmaRank rank = KarmaRank.of(visualKarma);
        return rank.tier() >= 3 && !rank.isNeutral();
    }

    private static boolean isSmokeSource(BlockState state) {
        // Nine block types count as smoke sources for pulling and vent launches.
        return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.LAVA) || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.FURNACE) || state.is(Blocks.BLAST_FURNACE)
                || state.is(Blocks.SMOKER);
    }

    // ---------- Sulfur cluster ----------
    private static int sulfurClusterBursts(ServerPlayer player, ServerLevel level, Vec3 center, Tier tier, double radius) {
        int affected = 0;
        int siphoned = 0;
        for (int i = 0; i < 3; i++) {
            // Three bursts 120 degrees apart. The first offset points opposite the player's
            // horizontal facing.
            double angle = Math.toRadians(player.getYRot() + 120.0 * i);
            Vec3 burst = center.add(Math.sin(angle) * radius, 0.1, -Math.cos(angle) * radius);
            spawnSmokeBurst(level, burst, player, tier, 28, 1.35);
            level.sendParticles(ParticleTypes.FLAME, burst.x, burst.y, burst.z, 12, 0.55, 0.28, 0.55, 0.02);
            // Each burst hits everything within a 2.2 half-width box, with 2.4 base damage or 3.6
            // for the Infamous special.
            AABB area = new AABB(burst, burst).inflate(2.2);
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area,
                    e -> e != player && e.isAlive())) {
                affected += 1;
                boolean ruthless = infamousSpecialActive(player);
                victim.hurtServer(level, level.damageSources().playerAttack(player),
                        ProgressionTuning.damage(player, ModEffects.CONDUIT, ruthless ? 3.6f : 2.4f)
                                * rankScale(player));
                victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, true, true));
                if (ruthless) {
                    victim.igniteForTicks(50);
                    // Siphon cap across all three bursts is 6 smoke.
                    siphoned += siphonInfamousSmoke(player, 1, siphoned, 6);
                }
                nudgeKarmaForHurt(player, victim);
            }
        }
        // Returns the number of hits, so callers can add it to their XP counts.
        return affected;
    }

    private static void smokeRibbon(ServerLevel level, Vec3 start, Vec3 end, Tier tier, int points) {
        smokeVeinTrail(level, start, end, tier, defaultVisualKarma(tier), points, 0.34, 0.75, false);
    }

    private static void smokePhaseRibbon(ServerLevel level, Vec3 start, Vec3 end, Tier tier, int points) {
        smokePhaseRibbon(level, start, end, tier, points, defaultVisualKarma(tier));
    }

    private static void smokePhaseRibbon(ServerLevel level, Vec3 start, Vec3 end, ServerPlayer player,
                                         Tier tier, int points) {
        // Tints from the player's live karma.
        smokePhaseRibbon(level, start, end, tier, points, karma(player));
    }

    private static void smokePhaseRibbon(ServerLevel level, Vec3 start, Vec3 end, Tier tier, int points,
                                         int visualKarma) {
        smokeVeinTrail(level, start, end, tier, visualKarma, points, 0.54, 1.0, true);
    }

    private static void smokeVeinTrail(ServerLevel level, Vec3 start, Vec3 end, Tier tier, int visualKarma,
                                       int requestedPoints, double width,
                                       double smokeWeight, boolean hotCore) {
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        // Trails shorter than 0.1 draw nothing.
        if (length < 0.1) return;
        Vec3 dir = delta.scale(1.0 / length);
        Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.01) side = new Vec3(1.0, 0.0, 0.0);
        else side = side.normalize();
        Vec3 lift = side.cross(dir).normalize();
        // Point count is clamped to 6..150.
        int points = Math.max(6, Math.min(150, requestedPoints));
        // Five strands with fixed side and lift offsets, wave phases and strengths. Strand 0 is
        // the unshifted spine.
        double[] sideOffsets = {0.0, -0.78, 0.72, -0.36, 0.42};
        double[] liftOffsets = {0.0, 0.34, -0.20, -0.46, 0.52};
        double[] phases = {0.20, 1.50, 2.70, 3.80, 5.00};
        double[] strengths = {1.00, 0.82, 0.74, 0.56, 0.48};
        for (int i = 0; i <= points; i++) {
            double t = i / (double) points;
            Vec3 spine = start.add(delta.scale(t));
            double middle = Math.sin(t * Math.PI);
            // Taper is thin at both ends (0.18) and widest in the middle (1.0).
            double taper = 0.18 + middle * 0.82;
            double forwardPull = (1.0 - t) * width * 0.36;
            for (int branch = 0; branch < sideOffsets.length; branch++) {
                double strength = strengths[branch];
                double phase = phases[branch];
                double wave = Math.sin(t * Math.PI * (5.2 + branch * 0.55) + phase);
                double flutter = Math.cos(t * Math.PI * (3.1 + branch * 0.35) + phase * 0.7);
                double sideAmount = (sideOffsets[branch] * taper + wave * 0.20 * middle) * width * strength;
                double liftAmount = (liftOffsets[branch] * taper + flutter * 0.16 * middle) * width * strength;
                Vec3 offset = side.scale(sideAmount).add(lift.scale(liftAmount));
                // Later strands trail slightly behind, more strongly near the start of the trail.
                Vec3 point = spine.add(offset).subtract(dir.scale(forwardPull * branch * 0.18));
                Vec3 offsetDir = offset.lengthSqr() < 0.00001 ? Vec3.ZERO : offset.normalize();
                // Smoke comes from strand 0 at every point and from the other strands on even
                // points.
                if (smokeWeight > 0.0 && (branch == 0 || i % 2 == 0)) {
                    Vec3 flow = dir.scale(0.075 + 0.018 * (1.0 - t)).add(offsetDir.scale(0.014));
                    conduitSmokeStream(level, point, flow);
                    if (i % 3 == 0) {
                        conduitSmoke(level, point.x, point.y, point.z, 1,
                                (0.07 + width * 0.10) * smokeWeight, 0.006 + 0.006 * smokeWeight);
                    }
                }
                // Strands 0–2 always carry ember dust. With hotCore the others add it every fourth
                // step.
                boolean primaryVein = branch <= 2;
                if (primaryVein || (hotCore && (i + branch) % 4 == 0)) {
                    emberVein(level, point, tier, visualKarma, hotCore && ((i + branch) % 2 == 0));
                }
            }
            // hotCore adds a glow spine every fourth point, plus embers when karma is non-zero.
            if (hotCore && i % 4 == 0) {
                Vec3 core = spine.add(lift.scale(Math.sin(t * Math.PI * 6.0) * width * 0.08));
                level.sendParticles(tintGlow(tier, visualKarma), core.x, core.y, core.z, 1, 0.018, 0.018, 0.018, 0.0);
                if (visualKarma != 0) {
                    level.sendParticles(ModParticles.CONDUIT_EMBER, core.x, core.y, core.z,
                            2, 0.03, 0.022, 0.03, 0.004);
                    sendKarmaEmberVariant(level, tier, visualKarma, core.x, core.y, core.z, 1,
                            0.022, 0.018, 0.022, 0.004);
                }
            }
            // Infamous trails shed ash every ninth point.
            if (i % 9 == 0 && tier == Tier.INFAMOUS) {
                level.sendParticles(ParticleTypes.ASH, spine.x, spine.y, spine.z, 3, 0.16, 0.13, 0.16, 0.008);
            }
        }
    }

    private static Vec3 findSmokePhaseDestination(ServerLevel level, ServerPlayer player, Vec3 look,
                                                  boolean airDash) {
        Vec3 horizontal = horizontalLook(player, look);
        Vec3 line = smokePhaseLine(player, look, horizontal, airDash);
        // Reach is 4.15 on the ground or 5.45 in the air, plus 2.1 or 2.6 with long_dash.
        double max = airDash ? 5.45 : 4.15;
        if (PowerProgression.hasNode(player, "conduit.long_dash")) {
            max += airDash ? 2.6 : 2.1;
        }
        Vec3 best = null;
        // Samples every 0.25 from 0.85 outward and keeps the last spot that passes, so the result
        // is the farthest one. The path between spots is not tested.
        for (double d = 0.85; d <= max; d += 0.25) {
            Vec3 candidate = player.position().add(line.scale(d));
            // Ground dashes try heights from +0.7 down to -0.35, and air dashes from 0 down to
            // -0.7. The first passing height at each distance wins.
            int dyStart = airDash ? 0 : 2;
            int dyEnd = airDash ? -2 : -1;
            for (int dy = dyStart; dy >= dyEnd; dy--) {
                double y = candidate.y + dy * 0.35;
                if (isSafeSmokeReformSpot(level, player, candidate.x, y, candidate.z, airDash)) {
                    best = new Vec3(candidate.x, y, candidate.z);
                    break;
                }
            }
        }
        return best;
    }

    private static Vec3 horizontalLook(ServerPlayer player, Vec3 look) {
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        // Looking nearly straight up or down falls back to the yaw direction.
        if (horizontal.lengthSqr() < 0.002) {
            horizontal = new Vec3(-Math.sin(Math.toRadians(player.getYRot())), 0.0,
                    Math.cos(Math.toRadians(player.getYRot())));
        }
        return horizontal.normalize();
    }

    private static Vec3 smokePhaseLine(ServerPlayer player, Vec3 look, Vec3 horizontal, boolean airDash) {
        // Air dashes never climb (pitch component clamped to −0.35..0). Ground dashes allow
        // −0.18..0.28, and a grounded player never dives.
        double y = airDash ? Mth.clamp(look.y, -0.35, 0.0) : Mth.clamp(look.y, -0.18, 0.28);
        if (player.onGround() && y < 0.0) y = 0.0;
        return new Vec3(horizontal.x, y, horizontal.z).normalize();
    }

    private static boolean tryVentLaunch(ServerPlayer player, ServerLevel level, Tier tier, boolean airDash) {
        if (!PowerProgression.hasNode(player, "conduit.air_dash")) return false;
        // Pitch above 12 degrees, meaning looking down, skips the vent.
        if (player.getXRot() > 12.0f) return false;
        BlockPos source = findVentSource(level, player);
        if (source == null) return false;
        // Anchored one block above the source's bottom centre.
        Vec3 src = Vec3.atBottomCenterOf(source).add(0, 1, 0);
        Vec3 from = player.position();
        Vec3 reform = ventReformSpot(level, player, src);
        // Without a free spot above the source, the player is launched from where they stand.
        if (reform != null) {
            smokePhaseRibbon(level, from.add(0, 1, 0), reform.add(0, 1, 0), player, tier, 26);
            player.teleportTo(level, reform.x, reform.y, reform.z, Collections.emptySet(),
                    player.getYRot(), player.getXRot(), true);
        }
        Vec3 look = safeLook(player);
        // Example: rank tier 3 gives 2.15 × 1.21 ≈ 2.60 upward velocity, with 0.32 of the look
        // direction horizontally.
        float rankBoost = 1.0f + KarmaRank.of(karma(player)).tier() * 0.07f;
        double power = 2.15 * rankBoost;
        player.setDeltaMovement(look.x * 0.32, power, look.z * 0.32);
        player.fallDistance = 0.0;
        player.hurtMarked = true;
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 80, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false, false));
        ventGeyser(level, src, tier, karma(player));
        spawnSmokeBurst(level, player.position().add(0, 0.4, 0), player, tier, 60, 0.6);
        playKarmaSound(level, src.x, src.y, src.z, karma(player),
                ModSounds.CONDUIT_GOOD_VENT_DASH_LONG, ModSounds.CONDUIT_BAD_VENT_DASH, 1.1f, 0.86f);
        playKarmaSound(level, player.getX(), player.getY(), player.getZ(), karma(player),
                ModSounds.CONDUIT_GOOD_VENT_DASH_EXIT, ModSounds.CONDUIT_BAD_VENT_DASH_EXIT, 1.0f, 0.98f);
        // drain_smoke refunds 4 smoke per vent launch.
        if (PowerProgression.hasNode(player, "conduit.drain_smoke")) addSmoke(player, 4);
        PowerProgression.awardPowerXp(player, ModEffects.CONDUIT, 3);
        spendDashCharge(player, dashCooldown(player));
        syncNow(player);
        return true;
    }

    private static BlockPos findVentSource(ServerLevel level, ServerPlayer player) {
        BlockPos feet = player.blockPosition();
        // Checks in order: the feet block, the block below, the nearest source within 3 blocks,
        // then points along the look ray.
        if (isSmokeSource(level.getBlockState(feet))) return feet.immutable();
        if (isSmokeSource(level.getBlockState(feet.below()))) return feet.below();
        BlockPos near = findNearestSmokeSource(level, player, 3);
        if (near != null) return near;
        Vec3 eye = player.getEyePosition();
        Vec3 look = safeLook(player);
        for (double d = 0.5; d <= 4.0; d += 0.5) {
            BlockPos probe = BlockPos.containing(eye.add(look.scale(d)));
            if (isSmokeSource(level.getBlockState(probe))) return probe;
        }
        return null;
    }

    private static BlockPos findNearestSmokeSource(ServerLevel level, ServerPlayer player, int radius) {
        BlockPos base = player.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Searches ±3 horizontally and ±2 vertically, keeping the source closest to the player.
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-radius, -2, -radius), base.offset(radius, 2, radius))) {
            if (!isSmokeSource(level.getBlockState(pos))) continue;
            double dist = pos.distToCenterSqr(player.position());
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.immutable();
            }
        }
        return best;
    }

    private static Vec3 ventReformSpot(ServerLevel level, ServerPlayer player, Vec3 src) {
        // Tries heights 0, 0.5, 1.0 and 1.5 above the vent, allowing air underneath.
        for (double up = 0.0; up <= 1.5; up += 0.5) {
            if (isSafeSmokeReformSpot(level, player, src.x, src.y + up, src.z, true)) {
                return new Vec3(src.x, src.y + up, src.z);
            }
        }
        return null;
    }

    private static void ventGeyser(ServerLevel level, Vec3 src, Tier tier, int visualKarma) {
        // A 6-block column of layers every 0.4 blocks, widening as it rises.
        for (double up = 0.0; up <= 6.0; up += 0.4) {
            double spread = 0.12 + up * 0.05;
            conduitSmoke(level, src.x, src.y + up, src.z, 3, spread, 0.02 + up * 0.006);
            conduitSmokeStream(level, new Vec3(src.x, src.y + up, src.z), new Vec3(0.0, 0.10, 0.0));
            level.sendParticles(tint(tier, visualKarma), src.x, src.y + up, src.z, 2, spread * 0.9, 0.05, spread * 0.9, 0.0);
            // Flame and embers appear on only some of the layers.
            if ((int) (up * 10.0) % 12 < 4) {
                level.sendParticles(ParticleTypes.FLAME, src.x, src.y + up, src.z, 2, 0.08, 0.04, 0.08, 0.03);
                level.sendParticles(ModParticles.CONDUIT_EMBER, src.x, src.y + up, src.z,
                        2, 0.09, 0.06, 0.09, 0.05);
                sendKarmaEmberVariant(level, tier, visualKarma, src.x, src.y + up, src.z, 1,
                        0.07, 0.05, 0.07, 0.04);
            }
        }
        level.sendParticles(tintGlow(tier, visualKarma), src.x, src.y, src.z, 12, 0.20, 0.10, 0.20, 0.05);
    }

    private static boolean isSafeSmokeReformSpot(ServerLevel level, ServerPlayer player,
                                                 double x, double y, double z, boolean allowAir) {
        // The player's full height must fit inside the world's vertical bounds.
        if (y < level.getMinY() || y + player.getBbHeight() > level.getMaxY()) return false;
        BlockPos feet = BlockPos.containing(x, y, z);
        BlockPos head = feet.above();
        BlockPos floor = BlockPos.containing(x, y - 0.12, z);
        // Unloaded chunks are rejected rather than loaded.
        if (!level.isLoaded(feet) || !level.isLoaded(head) || !level.isLoaded(floor)) return false;
        BlockState feetState = level.getBlockState(feet);
        BlockState headState = level.getBlockState(head);
        BlockState floorState = level.getBlockState(floor);
        if (!feetState.getCollisionShape(level, feet).isEmpty() || !headState.getCollisionShape(level, head).isEmpty()) {
            return false;
        }
        // Fluid at feet or head is rejected even without a collision shape.
        if (!feetState.getFluidState().isEmpty() || !headState.getFluidState().isEmpty()) return false;
        // Ground dashes need a solid floor 0.12 below. allowAir drops this requirement.
        if (!allowAir && floorState.getCollisionShape(level, floor).isEmpty()) return false;
        // Final check of the player's real box at that spot, shrunk by 1e-5 so touching faces do
        // not count.
        AABB box = player.getDimensions(player.getPose()).makeBoundingBox(x, y, z).deflate(1.0E-5);
        return level.noCollision(player, box);
    }

    // ---------- Smoke wake (dash trail) ----------
    private static void smokeWake(ServerPlayer player, ServerLevel level, Vec3 center, Tier tier) {
        boolean scorched = infamousSpecialActive(player)
                && PowerProgression.hasNode(player, "conduit.infamous_scorched_dash");
        // The scorched trail reaches 2.25 blocks horizontally instead of 1.45, and 1 block
        // vertically.
        AABB area = new AABB(center, center).inflate(scorched ? 2.25 : 1.45, 1.0, scorched ? 2.25 : 1.45);
        // Damage is 2.0 base normally, 3.4 for the Infamous special, 4.8 with scorched_dash.
        float damage = ProgressionTuning.damage(player, ModEffects.CONDUIT,
                infamousSpecialActive(player) ? (scorched ? 4.8f : 3.4f) : 2.0f) * rankScale(player);
        int siphoned = 0;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != player && e.isAlive())) {
            // Hits every living entity nearby, passive mobs included, and each hit can cost karma
            // via nudgeKarmaForHurt.
            victim.hurtServer(level, level.damageSources().playerAttack(player), damage);
            if (infamousSpecialActive(player)) {
                // Scorched Dash leaves a fiercer, longer trail burn.
                victim.igniteForTicks(scorched ? 70 : 35);
                infamousLifesteal(player,
                        PowerProgression.hasNode(player, "conduit.infamous_devouring_cinder") ? 0.8f : 0.4f);
                siphoned += siphonInfamousSmoke(player, scorched ? 2 : 1, siphoned, 6);
            } else if (heroSpecialActive(player)) {
                victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, false, true, true));
            }
            nudgeKarmaForHurt(player, victim);
        }
    }

    private static void healAlliesInSmoke(ServerPlayer player, ServerLevel level, Vec3 center, double radius) {
        AABB area = new AABB(center, center).inflate(radius);
        // Any living player in range is healed, including the caster.
        for (Player ally : level.getEntitiesOfClass(Player.class, area, e -> e.isAlive())) {
            ally.heal(PowerProgression.hasNode(player, "conduit.hero_paragon_aegis") ? 3.0f : 1.8f);
            ally.clearFire();
            ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, false, true, true));
        }
    }

    private static void applyHit(ServerPlayer player, ServerLevel level, LivingEntity target, float damage, Tier tier) {
        // Damage goes first, then lane side effects.
        target.hurtServer(level, level.damageSources().playerAttack(player), damage);
        if (heroSpecialActive(player)) {
            // Hero hits refill 5 smoke, or 8 with cleanse, and strip the target's Resistance.
            addSmoke(player, PowerProgression.hasNode(player, "conduit.hero_cleanse_smoke") ? 8 : 5);
            target.removeEffect(MobEffects.RESISTANCE);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, true, true));
        } else if (infamousSpecialActive(player)) {
            target.igniteForTicks(90);
            // Lifesteal is 3.8 with devouring_cinder, 2.2 otherwise, and the smoke siphon is 4 or
            // 3.
            infamousLifesteal(player, PowerProgression.hasNode(player, "conduit.infamous_devouring_cinder") ? 3.8f : 2.2f);
            siphonInfamousSmoke(player, PowerProgression.hasNode(player, "conduit.infamous_devouring_cinder") ? 4 : 3);
        }
    }

    // ---------- Karma consequence of a cinder shot ----------
    /** Relative-to-height zone a shot landed in, so vertical offset reads as intent. */
    private static HitZone hitZone(LivingEntity target, Vec3 hitLoc) {
        // The hit point may lie on the padded box, so the fraction is clamped to 0..1.
        AABB box = target.getBoundingBox();
        double h = box.maxY - box.minY;
        // A degenerate box counts as body.
        if (h <= 1.0E-4) return HitZone.BODY;
        double frac = Math.max(0.0, Math.min(1.0, (hitLoc.y - box.minY) / h));
        // Example: box from y 64 to 65.8 hit at y 65.5 gives a fraction of about 0.83, which is
        // HEAD. Anything at 0.42 or below is LEGS, which scores as body.
        if (frac >= 0.78) return HitZone.HEAD;
        if (frac <= 0.42) return HitZone.LEGS;
        return HitZone.BODY;
    }

    /**
     * Karma for a cinder shot, keyed to {@code zone}:
     *  - hostile killed by a head shot: evil act; any other hit zone: good act.
     *  - head shot on a surviving hostile: a small karma cost.
     *  - companions, other non-animal non-hostiles and players killed: murder.
     */
    private static void resolveShotOutcome(ServerPlayer player, LivingEntity target, HitZone zone, boolean killed) {
        boolean hostile = target instanceof Enemy;
        if (!killed) {
            // Only a surviving hostile hit in the head costs karma here.
            if (zone == HitZone.HEAD && hostile) {
                queueKarmaProcess(player, SHOT_HEAD_WORK, true);
            }
            // A later death is judged by adjustKarmaForKill.
            return;
        }
        if (hostile) {
            if (zone == HitZone.HEAD) {
                karmaAction(player, 0,
                        VICTIM_KILL_WORK, false);
            } else {
                karmaAction(player, 1,
                        SHOT_BODY_KILL_WORK,
                        false);
            }
        } else if (isProtectedCompanion(target)) {
            karmaAction(player, 13,
                    PET_EXECUTE_WORK, false);
        } else if (target instanceof Animal) {
            // Killed animals move karma only for already-negative players.
            if (karma(player) < 0) queueKarmaProcess(player, ANIMAL_EVIL_WORK, true);
        } else {
            // Any other non-hostile killed by the shot counts as murder.
            karmaAction(player, target instanceof Player ? 19
                    : 2, VICTIM_KILL_WORK, false);
        }
    }

    /** Critically hurt but still alive: at or below 40% health. */
    private static boolean isLowHealth(LivingEntity target) {
        // At or below 40% health: for a 20-max-HP mob that is 8 health or less.
        return target.isAlive() && target.getHealth() <= target.getMaxHealth() * 0.4f;
    }

    /**
     * Recover shot: full heal, cleared fire/poison/wither and brief
     * regeneration on the struck body, in place of the damage.
     */
    private static void recoverTarget(ServerPlayer player, ServerLevel level, LivingEntity target) {
        // Heals to full by healing max health.
        target.heal(target.getMaxHealth());
        target.clearFire();
        target.removeEffect(MobEffects.POISON);
        target.removeEffect(MobEffects.WITHER);
        target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 0, false, true, true));
        spawnZoneHitVfx(level, target.position().add(0, target.getBbHeight() * 0.6, 0), HitZone.BODY);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                ModSounds.CONDUIT_GOOD_SMOKE_PULL, SoundSource.PLAYERS, 0.7f, 1.08f);
        // Companions earn pet-recover karma, other non-animals earn recover karma, and plain
        // animals earn none.
        if (isProtectedCompanion(target)) {
            karmaAction(player, 14,
                    PET_RECOVER_WORK, false);
        } else if (!(target instanceof Animal)) {
            karmaAction(player, 3,
                    RECOVER_WORK, false);
        }
    }

    private static boolean isProtectedCompanion(LivingEntity entity) {
        EntityType<?> type = entity.getType();
        // Matched by entity type alone, so untamed wolves, cats and horses count too.
        return type == EntityTypes.WOLF || type == EntityTypes.CAT || type == EntityTypes.PANDA
                || type == EntityTypes.PARROT || type == EntityTypes.DONKEY || type == EntityTypes.HORSE;
    }

    // ---------- Karma notification to client ----------
    public static void notify(ServerPlayer player, int kind, int delta, boolean videoStyle) {
        // Skips clients that cannot receive the payload.
        if (!ServerPlayNetworking.canSend(player, ConduitNotifyPayload.TYPE)) return;
        ServerPlayNetworking.send(player, new ConduitNotifyPayload(kind, videoStyle, delta));
    }

    private static void hudMessage(ServerPlayer player, int code) {
        if (!ServerPlayNetworking.canSend(player, ConduitHudMessagePayload.TYPE)) return;
        ServerPlayNetworking.send(player, new ConduitHudMessagePayload(code));
    }

    private static final DustParticleOptions ZONE_HEAD_DUST = new DustParticleOptions(0xFF3322, 1.0f);
    private static final DustParticleOptions ZONE_BODY_DUST = new DustParticleOptions(0xFFF0D0, 1.0f);

    /** Terse vfx ping marking where a shot struck. */
    private static void spawnZoneHitVfx(ServerLevel level, Vec3 loc, HitZone zone) {
        // Head hits get the head dust, and every other zone the body dust.
        DustParticleOptions dust = (zone == HitZone.HEAD) ? ZONE_HEAD_DUST : ZONE_BODY_DUST;
        level.sendParticles(dust, loc.x, loc.y, loc.z, 12, 0.16, 0.16, 0.16, 0.0);
    }

    // ---------- Explosion helper ----------
    private static void explodeCinder(ServerPlayer player, ServerLevel level, Vec3 center,
                                      LivingEntity exclude, double radius, float baseDamage, Tier tier) {
        spawnBurst(level, center, ParticleTypes.FLAME, 32, radius * 0.55);
        spawnBurst(level, center, ModParticles.CONDUIT_SMOKE, 22, radius * 0.48);
        spawnBurst(level, center, ModParticles.CONDUIT_EMBER, 22, radius * 0.42);
        // Ember variant particles appear only for high non-neutral ranks.
        sendKarmaEmberVariant(level, tier, karma(player), center.x, center.y, center.z, 12,
                radius * 0.34, radius * 0.34, radius * 0.34, 0.018);
        playKarmaShotSound(level, null, center.x, center.y, center.z, karma(player),
                ModSounds.CONDUIT_GOOD_BOMB_SHOT_IMPACT, ModSounds.CONDUIT_BAD_BOMB_SHOT, 0.82f, 1.0f, false);
        // Applies only ProgressionTuning. Rank scaling, where present, is already in baseDamage.
        float dmg = ProgressionTuning.damage(player, ModEffects.CONDUIT, baseDamage);
        AABB area = new AABB(center, center).inflate(radius);
        int siphoned = 0;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != player && e != exclude && e.isAlive())) {
            victim.hurtServer(level, level.damageSources().playerAttack(player), dmg);
            if (heroSpecialActive(player)) {
                // Hero hits refill 3 smoke per victim, uncapped.
                addSmoke(player, 3);
                victim.removeEffect(MobEffects.RESISTANCE);
                victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, true, true));
            } else if (infamousSpecialActive(player)) {
                victim.igniteForTicks(45);
                infamousLifesteal(player, PowerProgression.hasNode(player, "conduit.infamous_devouring_cinder") ? 0.8f : 0.35f);
                // Siphon cap for the explosion is 10 with bio_terror_cloud, 7 without.
                siphoned += siphonInfamousSmoke(player, PowerProgression.hasNode(player, "conduit.infamous_bio_terror_cloud") ? 2 : 1,
                        siphoned, PowerProgression.hasNode(player, "conduit.infamous_bio_terror_cloud") ? 10 : 7);
            }
            nudgeKarmaForHurt(player, victim);
        }
    }

    // ---------- Geometry ----------
    private static RayHit raycast(ServerLevel level, ServerPlayer player, double range) {
        // PowerAim supplies the ray origin and direction.
        AimFrame.Ray ray = PowerAim.ray(player, safeLook(player));
        Vec3 start = ray.origin();
        Vec3 look = ray.direction();
        Vec3 end = start.add(look.scale(range));
        BlockHitResult blockHit = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Without a block hit, the far end of the range counts as the block point.
        Vec3 blockLoc = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : end;

        LivingEntity best = null;
        // Starts at the block distance, so entities behind the first block can never be chosen.
        double bestSqr = start.distanceToSqr(blockLoc);
        Vec3 bestLoc = blockLoc;
        // The search box covers the ray segment plus 1 block, which contains the 0.45 padding.
        AABB search = new AABB(start, blockLoc).inflate(1.0);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, search,
                e -> e != player && e.isAlive())) {
            // Hitboxes are padded by 0.45 to make aiming forgiving. The entry point on the real
            // box, or on the padding when the ray misses it, becomes the hit location used for zones.
            Optional<Vec3> clip = entity.getBoundingBox().inflate(0.45).clip(start, end);
            if (clip.isPresent()) {
                double sqr = start.distanceToSqr(clip.get());
                if (sqr < bestSqr) {
                    bestSqr = sqr;
                    best = entity;
                    // Prefers the entry on the real box and falls back to the padded entry.
                    bestLoc = entity.getBoundingBox().clip(start, end).orElse(clip.get());
                }
            }
        }
        // A wall between the hand and the aimed point stops the shot there.
        Vec3 hand = cinderHandPoint(player);
        // Second clip from the hand point to the chosen point. It can differ from the eye ray, for
        // example at corners.
        BlockHitResult wall = level.clip(new ClipContext(hand, bestLoc,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A wall more than 0.3 closer than the aimed point ends the shot there with no target.
        if (wall.getType() == HitResult.Type.BLOCK
                && hand.distanceTo(wall.getLocation()) < hand.distanceTo(bestLoc) - 0.3) {
            return new RayHit(wall.getLocation(), null, wall);
        }
        // blockHit is the original eye-ray result even when an entity was chosen.
        return new RayHit(bestLoc, best, blockHit);
    }

    private static Vec3 safeLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        // A degenerate or NaN look vector falls back to +z.
        if (look.lengthSqr() < 1.0E-3 || Double.isNaN(look.x) || Double.isNaN(look.y) || Double.isNaN(look.z)) {
            return new Vec3(0, 0, 1);
        }
        return look.normalize();
    }

    /** Body-anchored shot origin: just off the right hand / past the face. */
    private static Vec3 cinderHandPoint(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = safeLook(player);
        // The cross product with up gives a horizontal side vector. When looking straight up or
        // down, the yaw direction rotated 90 degrees is used instead.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1.0E-4
                ? Vec3.directionFromRotation(0.0f, player.getYRot()).yRot(1.5707964f)
                : right.normalize();
        // 0.55 forward, 0.42 against the side vector and 0.30 below the eye.
        return eye.add(look.scale(0.55))
                .add(right.scale(-0.42))
                .add(0.0, -0.30, 0.0);
    }

    private static Vec3 smokePullHandPoint(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = safeLook(player);
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1.0E-4
                ? Vec3.directionFromRotation(0.0f, player.getYRot()).yRot(1.5707964f)
                : right.normalize();
        // 0.34 forward, 0.44 against the side vector and 0.16 above the eye.
        return eye.add(look.scale(0.34))
                .add(right.scale(-0.44))
                .add(0.0, 0.16, 0.0);
    }

    private static void playKarmaSound(ServerLevel level, double x, double y, double z, int visualKarma,
                                       SoundEvent good, SoundEvent bad,
                                       float volume, float pitch) {
        // Zero karma plays the good sound.
        level.playSound(null, x, y, z, visualKarma < 0 ? bad : good, SoundSource.PLAYERS, volume, pitch);
    }

    private static void playKarmaShotSound(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
                                           int visualKarma, SoundEvent good, SoundEvent bad,
                                           float volume, float pitch, boolean rawOpeningLayer) {
        level.playSound(excluded, x, y, z, visualKarma < 0 ? bad : good, SoundSource.PLAYERS, volume, pitch);
        // Negative karma with the opening layer adds a quieter siphon (42% volume, pitch lowered
        // to no less than 0.55).
        if (rawOpeningLayer && visualKarma < 0) {
            level.playSound(excluded, x, y, z, ModSounds.CONDUIT_BAD_SMOKE_SIPHON, SoundSource.PLAYERS,
                    volume * 0.42f, Math.max(0.55f, pitch * 0.88f));
        }
    }

    // ---------- Particles ----------
    private static void spawnBeam(ServerLevel level, Vec3 start, Vec3 end, ServerPlayer player, Tier tier) {
        spawnBeam(level, start, end, tier, karma(player));
    }

    private static void spawnBeam(ServerLevel level, Vec3 start, Vec3 end, Tier tier, int visualKarma) {
        Vec3 beam = end.subtract(start);
        double length = beam.length();
        if (length < 0.1) return;
        // One point per 0.22 blocks, clamped to 14..120. A 10-block beam uses 45 points.
        int points = Math.min(120, Math.max(14, (int) (length / 0.22)));
        smokeVeinTrail(level, start, end, tier, visualKarma, points, 0.24, 0.38, true);
    }

    private static void spawnBurst(ServerLevel level, Vec3 center, ParticleOptions particle,
                                   int count, double spread) {
        level.sendParticles(particle, center.x, center.y, center.z, count,
                spread, spread, spread, 0.02);
    }

    /** Conduit smoke particles with a uniform spread on all axes. */
    private static void conduitSmoke(ServerLevel level, double x, double y, double z, int count, double spread, double speed) {
        level.sendParticles(ModParticles.CONDUIT_SMOKE, x, y, z, count, spread, spread, spread, speed);
    }

    private static void conduitSmokeStream(ServerLevel level, Vec3 pos, Vec3 velocity) {
        // Count 0 turns the offsets into a velocity, with speed 1.0.
        level.sendParticles(ModParticles.CONDUIT_SMOKE, pos.x, pos.y, pos.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
    }

    private static void emberVein(ServerLevel level, Vec3 pos, Tier tier, int visualKarma, boolean glint) {
        level.sendParticles(tint(tier, visualKarma), pos.x, pos.y, pos.z, 1, 0.015, 0.02, 0.015, 0.0);
        if (visualKarma != 0) {
            level.sendParticles(tintGlow(tier, visualKarma), pos.x, pos.y, pos.z, 1, 0.020, 0.020, 0.020, 0.0);
            // Non-glint points show an ember about 35% of the time.
            if (glint || level.getRandom().nextFloat() < 0.35f) {
                level.sendParticles(ModParticles.CONDUIT_EMBER, pos.x, pos.y, pos.z, glint ? 2 : 1,
                        0.022, 0.022, 0.022, 0.006);
                sendKarmaEmberVariant(level, tier, visualKarma, pos.x, pos.y, pos.z, 1,
                        0.018, 0.018, 0.018, 0.005);
            }
        }
    }

    /** Smoke tint from the karma palette; zero karma stays grey. */
    private static DustParticleOptions tint(Tier tier) {
        return tint(tier, defaultVisualKarma(tier));
    }

    private static DustParticleOptions tint(Tier tier, int visualKarma) {
        // Sizes grow from 1.75 to 2.15 for good karma and from 1.85 to 2.40 for evil karma. For
        // example, -1050 karma gives strength 0.5 and size 2.125.
        int abs = Math.min(KARMA_MAX, Math.abs(visualKarma));
        if (abs <= 0) return GREY_SMOKE;
        float strength = abs / (float) KARMA_MAX;
        if (visualKarma > 0) {
            return new DustParticleOptions(paletteColor(GOOD_SMOKE_VFX, abs), 1.75f + 0.4f * strength);
        }
        return new DustParticleOptions(paletteColor(EVIL_SMOKE_VFX, abs), 1.85f + 0.55f * strength);
    }

    private static int defaultVisualKarma(Tier tier) {
        // Uses the lane threshold (±100 or 0) when no live karma is available.
        return switch (tier) {
            case HERO -> HERO_THRESHOLD;
            case NEUTRAL -> 0;
            case INFAMOUS -> INFAMOUS_THRESHOLD;
        };
    }

    /** Glow accent from the karma palette; zero karma stays grey. */
    private static DustParticleOptions tintGlow(Tier tier) {
        return tintGlow(tier, defaultVisualKarma(tier));
    }

    private static DustParticleOptions tintGlow(Tier tier, int visualKarma) {
        int abs = Math.min(KARMA_MAX, Math.abs(visualKarma));
        if (abs <= 0) return GREY_SMOKE;
        float strength = abs / (float) KARMA_MAX;
        // Glow is smaller than the smoke tint and grows by 0.25 at full strength.
        if (visualKarma > 0) return new DustParticleOptions(paletteColor(GOOD_GLOW_VFX, abs), 1.25f + 0.25f * strength);
        return new DustParticleOptions(paletteColor(EVIL_GLOW_VFX, abs), 1.30f + 0.25f * strength);
    }

    private static int paletteColor(int[] palette, int absKarma) {
        int clamped = Math.max(0, Math.min(KARMA_MAX, absKarma));
        for (int i = 1; i < VFX_KARMA_BANDS.length; i++) {
            int low = VFX_KARMA_BANDS[i - 1];
            int high = VFX_KARMA_BANDS[i];
            if (clamped <= high) {
                // Position within the band. Math.max(1, …) avoids division by zero.
                float t = (clamped - low) / (float) Math.max(1, high - low);
                return mixRgb(palette[i - 1], palette[i], smoothStep(t));
            }
        }
        return palette[palette.length - 1];
    }

    private static float smoothStep(float t) {
        float clamped = Math.max(0.0f, Math.min(1.0f, t));
        // Hermite easing: 0 → 0, 0.5 → 0.5, 1 → 1, flat at both ends.
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    private static int mixRgb(int from, int to, float t) {
        float clamped = Math.max(0.0f, Math.min(1.0f, t));
        int fr = (from >> 16) & 0xFF;
        int fg = (from >> 8) & 0xFF;
        int fb = from & 0xFF;
        int tr = (to >> 16) & 0xFF;
        int tg = (to >> 8) & 0xFF;
        int tb = to & 0xFF;
        // Per-channel linear blend, rounded. Mixing 0x000000 with 0xFFFFFF at 0.5 gives 128 per
        // channel.
        int r = Math.round(fr + (tr - fr) * clamped);
        int g = Math.round(fg + (tg - fg) * clamped);
        int b = Math.round(fb + (tb - fb) * clamped);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Spawns a volumetric puff: conduit smoke, the karma dust tint and glow,
     * plus embers whenever karma is non-zero. Used by every Conduit power for
     * consistency.
     */
    private static void spawnSmokeBurst(ServerLevel level, Vec3 center, Tier tier, int count, double spread) {
        spawnSmokeBurst(level, center, tier, count, spread, defaultVisualKarma(tier));
    }

    private static void spawnSmokeBurst(ServerLevel level, Vec3 center, ServerPlayer player, Tier tier, int count, double spread) {
        spawnSmokeBurst(level, center, tier, count, spread, karma(player));
    }

    private static void spawnSmokeBurst(ServerLevel level, Vec3 center, Tier tier, int count, double spread, int visualKarma) {
        // Example for count 72: 36 smoke, 36 tint, 24 glow, 18 embers and 12 variants.
        conduitSmoke(level, center.x, center.y, center.z, Math.max(6, count / 2), spread, 0.02);
        level.sendParticles(tint(tier, visualKarma), center.x, center.y, center.z,
                Math.max(5, count / 2), spread * 0.95, spread * 0.95, spread * 0.95, 0);
        level.sendParticles(tintGlow(tier, visualKarma), center.x, center.y + 0.15, center.z,
                Math.max(3, count / 3), spread * 0.7, spread * 0.7, spread * 0.7, 0);
        // Embers only when karma is non-zero.
        if (visualKarma != 0) {
            level.sendParticles(ModParticles.CONDUIT_EMBER, center.x, center.y, center.z,
                    Math.max(4, count / 4), spread * 0.65, spread * 0.65, spread * 0.65, 0.02);
            sendKarmaEmberVariant(level, tier, visualKarma, center.x, center.y, center.z,
                    Math.max(2, count / 6), spread * 0.52, spread * 0.52, spread * 0.52, 0.018);
        }
    }

    private static float rankScale(ServerPlayer player) {
        // Example: rank tier 3 gives ×1.3 damage.
        return 1.0f + KarmaRank.of(karma(player)).tier() * 0.10f;
    }

    private static void clearState(UUID id) {
        KARMA.remove(id);
        KARMA_PROCESS.remove(id);
        SMOKE.remove(id);
        HOSTILE_KILLS.remove(id);
        DASH_CD.remove(id);
        DASH_CHARGES.remove(id);
        SHOT_CD.remove(id);
        BOMB_SHOT_CD.remove(id);
        BOMB_CD.remove(id);
        KARMA_BOMB_CD.remove(id);
        CLOAK_CD.remove(id);
        LAVA_CD.remove(id);
        KARMA_SEQ.remove(id);
        SMOKE_PULL_POSE.remove(id);
        // Removing LOADED makes the next access reload from saved data.
        LOADED.remove(id);
        ConduitVideoPowerHandler.clearRuntime(id);
    }

    private static void ensureStateLoaded(ServerPlayer player) {
        UUID id = player.getUUID();
        if (LOADED.contains(id)) return;
        // The saved values are clamped on load. Without saved data the player starts with 40 smoke
        // and default video state.
        CompoundvPlayerData.ConduitState saved = CompoundvPlayerData.get(player).getConduit(player);
        if (saved != null) {
            KARMA.put(id, Math.max(KARMA_MIN, Math.min(KARMA_MAX, saved.karma())));
            KARMA_PROCESS.put(id, saved.karmaProcess());
            SMOKE.put(id, Math.max(0, Math.min(SMOKE_MAX, saved.smoke())));
            HOSTILE_KILLS.put(id, Math.max(0, saved.hostileKills()));
            ConduitVideoPowerHandler.restoreState(player, saved.videoUnlocked(), saved.activeMode(), saved.video());
        } else {
            SMOKE.put(id, 40);
            ConduitVideoPowerHandler.restoreState(player, false, 0, 0);
        }
        LOADED.add(id);
    }

    private static void saveState(ServerPlayer player) {
        UUID id = player.getUUID();
        // Skips writing when nothing was loaded or stored, so defaults never overwrite saved data
        // of an unloaded player.
        if (!LOADED.contains(id) && !KARMA.containsKey(id) && !KARMA_PROCESS.containsKey(id)
                && !SMOKE.containsKey(id) && !HOSTILE_KILLS.containsKey(id)) return;
        CompoundvPlayerData.get(player).putConduit(player, new CompoundvPlayerData.ConduitState(
                Math.max(KARMA_MIN, Math.min(KARMA_MAX, KARMA.getOrDefault(id, 0))),
                KARMA_PROCESS.getOrDefault(id, 0),
                Math.max(0, Math.min(SMOKE_MAX, SMOKE.getOrDefault(id, 40))),
                Math.max(0, HOSTILE_KILLS.getOrDefault(id, 0)),
                false,
                ConduitVideoPowerHandler.isVideoUnlocked(player),
                ConduitVideoPowerHandler.mode(player),
                ConduitVideoPowerHandler.video(player)));
    }

    /**
     * Holds the final hit point, the chosen target (null if none), and a block hit result.
     */
    private record RayHit(Vec3 location, LivingEntity target, BlockHitResult blockHit) {}
}
