/*
 * Runs a server-side silk ability set for players who carry a registered mob effect. Three actions
 * (tether, grapple, cocoon) check gates, spend silk from a per-player pool, start a per-action
 * cooldown and sync the result to the client. A per-level end-of-tick hook drives everything
 * time-based: it expires temporary cobwebs and enforces roots on held entities. For each player
 * with the effect, it also counts down cooldowns, regenerates or drains silk, applies web, wall
 * and ceiling movement, and runs a hostile-sensing alert. All state lives in static maps keyed by
 * player UUID or by dimension plus entity or position, and register must run before the hook does
 * anything. Progression nodes are queried at each use, so unlocking a node changes range, cost,
 * damage or cooldown at once.
 */
package net.lorvaren.compoundvmod.power;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.network.WeaverPoseSyncPayload;
import net.lorvaren.compoundvmod.network.WeaverSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side weaver ability engine: per-player silk pool and cooldowns, passive
 * regeneration, raycasting, entity pulls, temporary cobwebs, and sticky roots.
 * Progression effects are derived from {@link PowerProgression} nodes at the
 * moment each action is used.
 */
public final class WeaverPowerHandler {
    /**
     * Silk ceiling without the apex node; maxSilk adds 20 on top, giving 120. It is also sent as
     * the max in the inactive sync payload.
     */
    public static final int BASE_MAX_SILK = 100;
    /**
     * Base costs. spend raises each by 25%, rounded, when the player is wet without the
     * water-resistant node: 20→25, 30→38 (37.5 rounds up), 45→56 (56.25 rounds down).
     */
    public static final int COST_TETHER = 20;
    public static final int COST_GRAPPLE = 30;
    public static final int COST_COCOON = 45;

    /**
     * Pool a player gets on the first tick with the power or from grantStartingSilk, capped at
     * maxSilk.
     */
    private static final int STARTING_SILK = 45;
    /**
     * Base cooldowns in ticks, shortened by scaledCooldown; ready turns the remainder into whole
     * seconds for the message.
     */
    private static final int TETHER_COOLDOWN = 120;
    private static final int GRAPPLE_COOLDOWN = 140;
    private static final int COCOON_COOLDOWN = 300;
    /**
     * Lifetime in ticks of the web patch the tether leaves when it hits a block instead of an
     * entity.
     */
    private static final int TEMP_WEB_LIFETIME = 100;

    /**
     * Dust particle used by drawThread; the second one is chosen when the thread is drawn while
     * wet.
     */
    private static final DustParticleOptions THREAD = new DustParticleOptions(0xD8D3E8, 0.65F);
    private static final DustParticleOptions WET_THREAD = new DustParticleOptions(0x8AAFC4, 0.55F);

    /**
     * Current silk per player UUID. silk() reads an absent entry as zero, and the next tick fills
     * it with the starting amount.
     */
    private static final Map<UUID, Integer> SILK = new HashMap<>();
    /**
     * Remaining cooldown ticks per action. tickDown removes an entry once it runs out, so absence
     * means the action is ready.
     */
    private static final Map<UUID, Integer> TETHER_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> GRAPPLE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> COCOON_COOLDOWNS = new HashMap<>();
    /**
     * Active roots. tickRoots only visits entries whose dimension matches the level being ticked.
     */
    private static final Map<RootKey, RootState> ROOTED = new HashMap<>();
    /**
     * Cobwebs placed here, with their expiry game time. cleanupWebs removes the block only if that
     * position still holds the recorded block.
     */
    private static final Map<TempBlockKey, TempBlock> TEMP_WEBS = new HashMap<>();
    /**
     * Ticks until the spider-sense alert may fire again; the glow marking is not gated by it.
     */
    private static final Map<UUID, Integer> SENSE_ALERT_COOLDOWNS = new HashMap<>();
    /**
     * Each crawling player's no-gravity flag from before crawling began. An entry means this class
     * is currently forcing no-gravity, and restoreCeilingGravity puts the saved value back.
     */
    private static final Map<UUID, Boolean> CEILING_GRAVITY = new HashMap<>();

    /**
     * Effect whose presence grants the power. While it is null, hasPower and canWallClimb return
     * false, so the tick loop clears every player.
     */
    private static Holder<MobEffect> powerEffect;
    private static boolean registered;

    private WeaverPowerHandler() {
    }

    /**
     * Stores the effect on every call but hooks the tick, disconnect and respawn events only on
     * the first call. A repeat call swaps the effect without adding listeners twice. Synchronized
     * so that two first calls cannot both register.
     */
    public static synchronized void register(Holder<MobEffect> effect) {
        powerEffect = Objects.requireNonNull(effect, "effect");
        if (registered) {
            return;
        }
        registered = true;
        ServerTickEvents.END_LEVEL_TICK.register(WeaverPowerHandler::tickLevel);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.player));
        // Clears both the old and the new player object so silk, cooldowns and forced no-gravity
        // do not carry over. If the new player still has the effect, the next tick refills
        // starting silk.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer);
            clear(newPlayer);
        });
    }

    /**
     * Maps an action index received from the client to an ability; any other index does nothing.
     */
    public static void handleAction(ServerPlayer player, int action) {
        switch (action) {
            case 0 -> webTether(player);
            case 1 -> grappleSling(player);
            case 2 -> cocoon(player);
            default -> {
            }
        }
    }

    /**
     * Pulls, damages and roots the entity under the crosshair, or, with no entity, spins a web
     * patch on the block face hit. Each failing gate shows its own overlay, except canUse, which
     * fails silently.
     */
    public static void webTether(ServerPlayer player) {
        if (!canUse(player) || !notBurning(player) || !unlocked(player, "weaver.silk_gland")
                || !ready(player, TETHER_COOLDOWNS, "compoundvmod.weaver.tether.cooldown")) {
            return;
        }

        boolean wet = player.isInWaterOrRain();
        // Range is 14 blocks, or 19 with long line. Being wet without water-resistant thread cuts
        // it by 35%, e.g. 14→9.1.
        double range = node(player, "weaver.long_line") ? 19.0D : 14.0D;
        if (wet && !node(player, "weaver.water_resistant_thread")) {
            range *= 0.65D;
        }
        LivingEntity target = findTarget(player, range, 0.65D);
        BlockHitResult blockHit = null;

        // The block raycast happens only when no entity was found. A block miss ends the action
        // before any silk is spent.
        if (target == null) {
            Vec3 start = player.getEyePosition();
            blockHit = player.level().clip(new ClipContext(
                    start,
                    start.add(player.getLookAngle().scale(range)),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player
            ));
            if (blockHit.getType() != HitResult.Type.BLOCK) {
                overlay(player, "compoundvmod.weaver.tether.miss");
                return;
            }
        }

        // Silk is taken only after a valid target is confirmed, so misses cost nothing; spend
        // shows its own shortfall message.
        if (!spend(player, COST_TETHER)) {
            return;
        }

        ServerLevel level = player.level();
        Vec3 end;
        if (target != null) {
            // Aims at 55% of the target's height. The pull vector runs from there to a point 0.6
            // above the player's feet.
            end = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
            Vec3 pull = player.position().add(0.0D, 0.6D, 0.0D).subtract(end);
            // Skips the impulse when the target is within 0.1 of that point, which avoids
            // normalizing a near-zero vector.
            if (pull.lengthSqr() > 0.01D) {
                double scale = wet || target.isInWaterOrRain() ? 0.62D : 1.0D;
                // Keeps 35% of the target's motion and adds 0.95 per tick along the pull (0.589 if
                // either side is wet), plus 0.16 lift. hurtMarked flags the new velocity to be
                // sent to clients.
                target.setDeltaMovement(target.getDeltaMovement().scale(0.35D).add(pull.normalize().scale(0.95D * scale)).add(0.0D, 0.16D, 0.0D));
                target.hurtMarked = true;
            }
            float damage = node(player, "weaver.barbed_tether") ? 3.5F : 2.0F;
            target.hurtServer(level, player.damageSources().source(ModDamageTypes.WEAVER, player), damage);
            // Root lasts 35 ticks, or 20 if either side is wet, with a 0.18 horizontal speed cap.
            // The web at the target's feet lasts 45 ticks and is placed only if that block is air.
            int rootTicks = wet || target.isInWaterOrRain() ? 20 : 35;
            root(level, target, rootTicks, 0.18D);
            placeWeb(level, target.blockPosition(), level.getGameTime() + 45L);
            if (node(player, "weaver.barbed_tether")) {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, false, true));
            }
            overlay(player, "compoundvmod.weaver.tether", target.getDisplayName());
        } else {
            end = blockHit.getLocation();
            // The patch is centred on the open side of the hit face; apex weaver widens the radius
            // from 1 to 2.
            BlockPos placePos = blockHit.getBlockPos().relative(blockHit.getDirection());
            placeWebPatch(level, placePos, blockHit.getDirection(), level.getGameTime() + TEMP_WEB_LIFETIME,
                    node(player, "weaver.apex_weaver") ? 2 : 1);
            overlay(player, "compoundvmod.weaver.web_patch");
        }

        // The cooldown starts only after a successful use, so misses and silk shortfalls leave it
        // untouched.
        TETHER_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, TETHER_COOLDOWN));
        drawThread(level, player.getEyePosition(), end, wet);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SPIDER_STEP, SoundSource.PLAYERS, 0.75F, wet ? 0.65F : 1.35F);
        sync(player);
    }

    /**
     * Flings the entity under the crosshair along the player's look, or pulls the player toward a
     * looked-at block. Uses the same gates as the tether.
     */
    public static void grappleSling(ServerPlayer player) {
        if (!canUse(player) || !notBurning(player) || !unlocked(player, "weaver.silk_gland")
                || !ready(player, GRAPPLE_COOLDOWNS, "compoundvmod.weaver.grapple.cooldown")) {
            return;
        }

        boolean wet = player.isInWaterOrRain();
        // Entity search reaches 11 blocks (15 with long line), the block fallback 23 (29). Only
        // the block range shrinks when the player is wet.
        double entityRange = node(player, "weaver.long_line") ? 15.0D : 11.0D;
        LivingEntity target = findTarget(player, entityRange, 0.7D);
        Vec3 destination;

        if (target != null) {
            destination = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        } else {
            double range = node(player, "weaver.long_line") ? 29.0D : 23.0D;
            if (wet && !node(player, "weaver.water_resistant_thread")) {
                range *= 0.65D;
            }
            Vec3 start = player.getEyePosition();
            BlockHitResult hit = player.level().clip(new ClipContext(
                    start,
                    start.add(player.getLookAngle().scale(range)),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player
            ));
            // Block hits closer than 2 blocks (squared distance under 4) count as a miss, so a
            // wall at the player's face costs nothing.
            if (hit.getType() != HitResult.Type.BLOCK || start.distanceToSqr(hit.getLocation()) < 4.0D) {
                overlay(player, "compoundvmod.weaver.grapple.miss");
                return;
            }
            destination = hit.getLocation();
        }

        if (!spend(player, COST_GRAPPLE)) {
            return;
        }

        if (target != null) {
            // The entity is thrown along the player's look, not along the line between them: 1.35
            // per tick dry or 0.8 wet, plus 0.35 lift. It is then rooted for 14 or 8 ticks with a
            // 0.35 horizontal cap.
            Vec3 sling = player.getLookAngle().normalize().scale(wet ? 0.80D : 1.35D).add(0.0D, 0.35D, 0.0D);
            target.setDeltaMovement(target.getDeltaMovement().scale(0.2D).add(sling));
            target.hurtMarked = true;
            root(player.level(), target, wet ? 8 : 14, 0.35D);
            overlay(player, "compoundvmod.weaver.sling", target.getDisplayName());
        } else {
            Vec3 pull = destination.subtract(player.position().add(0.0D, 0.6D, 0.0D));
            // Pull speed grows 0.075 per block from 0.48 and is capped at 1.65 dry or 1.05 wet. At
            // 10 blocks: 0.48+0.75=1.23. At 20 blocks: 1.98, capped to 1.65.
            double speed = Math.min(wet ? 1.05D : 1.65D, 0.48D + pull.length() * 0.075D);
            player.setDeltaMovement(player.getDeltaMovement().scale(0.2D)
                    .add(pull.normalize().scale(speed))
                    .add(0.0D, 0.14D, 0.0D));
            player.hurtMarked = true;
            // Resetting fall distance keeps the launch from adding to fall damage.
            player.resetFallDistance();
            overlay(player, "compoundvmod.weaver.grapple");
        }

        GRAPPLE_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, GRAPPLE_COOLDOWN));
        drawThread(player.level(), player.getEyePosition(), destination, wet);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.LEAD_TIED, SoundSource.PLAYERS, 0.8F, wet ? 0.7F : 1.5F);
        sync(player);
    }

    /**
     * Binds the targeted entity with a root, weakness and surrounding webs. It has no block
     * fallback, so it needs an entity.
     */
    public static void cocoon(ServerPlayer player) {
        if (!canUse(player) || !notBurning(player) || !unlocked(player, "weaver.silk_gland")
                || !ready(player, COCOON_COOLDOWNS, "compoundvmod.weaver.cocoon.cooldown")) {
            return;
        }

        double range = node(player, "weaver.long_line") ? 12.0D : 9.0D;
        LivingEntity target = findTarget(player, range, 0.8D);
        if (target == null) {
            overlay(player, "compoundvmod.weaver.cocoon.miss");
            return;
        }
        if (!spend(player, COST_COCOON)) {
            return;
        }

        boolean counteredByWater = target.isInWaterOrRain();
        // Lasts 80 ticks, or 120 with reinforced cocoon, halved when the target is wet (40 or 60).
        // The 0.035 horizontal cap nearly stops walking.
        int duration = node(player, "weaver.reinforced_cocoon") ? 120 : 80;
        if (counteredByWater) {
            duration /= 2;
        }
        root(player.level(), target, duration, 0.035D);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, 0, false, false, true));
        // Webs expire with the cocoon but after at most 140 ticks. They are placed at feet and
        // head height, and reinforced adds one below the feet; each goes in only if that spot is
        // air.
        long expiry = player.level().getGameTime() + Math.min(duration, 140);
        BlockPos feet = target.blockPosition();
        placeWeb(player.level(), feet, expiry);
        placeWeb(player.level(), feet.above(), expiry);
        if (node(player, "weaver.reinforced_cocoon")) {
            placeWeb(player.level(), feet.below(), expiry);
        }
        COCOON_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, COCOON_COOLDOWN));
        Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        // Thread colour follows the player's wetness here, not the target's.
        drawThread(player.level(), player.getEyePosition(), center, player.isInWaterOrRain());
        player.level().sendParticles(ParticleTypes.POOF, center.x, center.y, center.z,
                18, 0.35D, 0.55D, 0.35D, 0.02D);
        player.level().playSound(null, center.x, center.y, center.z,
                SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.95F, 1.35F);
        overlay(player, "compoundvmod.weaver.cocoon", target.getDisplayName());
        sync(player);
    }

    public static int silk(ServerPlayer player) {
        return SILK.getOrDefault(player.getUUID(), 0);
    }

    /**
     * Overwrites the current pool rather than adding to it.
     */
    public static void grantStartingSilk(ServerPlayer player) {
        SILK.put(player.getUUID(), Math.min(maxSilk(player), STARTING_SILK));
        sync(player);
    }

    /**
     * Drops all per-player maps and restores gravity. The inactive sync is sent only when a silk
     * entry existed, so powerless players cleared every tick by tickLevel are not messaged each
     * time. Root and web entries use other keys and simply expire.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        boolean existed = SILK.containsKey(id);
        SILK.remove(id);
        TETHER_COOLDOWNS.remove(id);
        GRAPPLE_COOLDOWNS.remove(id);
        COCOON_COOLDOWNS.remove(id);
        SENSE_ALERT_COOLDOWNS.remove(id);
        restoreCeilingGravity(player);
        if (existed) {
            syncInactive(player);
        }
    }

    /**
     * Per-level end tick: webs and roots for this dimension first, then each player in the level.
     * Players without the effect, or spectating, are cleared every tick.
     */
    private static void tickLevel(ServerLevel level) {
        cleanupWebs(level);
        tickRoots(level);
        for (ServerPlayer player : level.players()) {
            if (!hasPower(player) || player.isSpectator()) {
                clear(player);
                continue;
            }

            UUID id = player.getUUID();
            // The sense cooldown counts down, and its entry is dropped at 1 so it reads as 0.
            SENSE_ALERT_COOLDOWNS.computeIfPresent(id, (uuid, value) -> value <= 1 ? null : value - 1);
            // Creates the pool lazily, then clamps it if the max shrank, e.g. losing apex weaver
            // takes 120 down to 100.
            SILK.putIfAbsent(id, Math.min(maxSilk(player), STARTING_SILK));
            if (silk(player) > maxSilk(player)) {
                SILK.put(id, maxSilk(player));
            }
            tickDown(TETHER_COOLDOWNS, id);
            tickDown(GRAPPLE_COOLDOWNS, id);
            tickDown(COCOON_COOLDOWNS, id);

            // Suppressed players still count down cooldowns and sync. They get no passive
            // movement, sense or silk change, and any forced ceiling no-gravity is undone.
            boolean suppressed = PowerSuppressionHandler.isSuppressed(player);
            boolean wet = player.isInWaterOrRain();
            boolean burning = player.isOnFire();

            if (!suppressed) {
                tickPassiveMovement(player, wet, burning);
                tickSpiderSense(player);
                // Burning drains 3 silk every 5 ticks instead of regenerating; addSilk stops the
                // pool at 0.
                if (burning && player.tickCount % 5 == 0) {
                    addSilk(player, -3);
                } else {
                    // Regen interval is 14 ticks dry, 40 wet, or 24 wet with water-resistant
                    // thread. Spinneret takes off 6 with a floor of 7, e.g. 14→8. Apex gives 2 per
                    // pulse instead of 1, and the timing follows the player's own tickCount.
                    int interval = wet ? 40 : 14;
                    if (node(player, "weaver.water_resistant_thread") && wet) {
                        interval = 24;
                    }
                    if (node(player, "weaver.spinneret_recovery")) {
                        interval = Math.max(7, interval - 6);
                    }
                    if (player.tickCount % interval == 0) {
                        addSilk(player, node(player, "weaver.apex_weaver") ? 2 : 1);
                    }
                }
            } else {
                restoreCeilingGravity(player);
            }
            // Full state is synced every 4 ticks, and also right after each action.
            if (player.tickCount % 4 == 0) {
                sync(player);
            }
        }
    }

    private static void tickPassiveMovement(ServerPlayer player, boolean wet, boolean burning) {
        BlockPos feet = player.blockPosition();
        boolean inWeb = player.level().getBlockState(feet).is(Blocks.COBWEB)
                || player.level().getBlockState(feet.above()).is(Blocks.COBWEB);
        // Counters cobweb drag by scaling velocity (4× horizontal and 2.75× vertical when dry; 2×
        // and 1.35× when wet). The result is clamped to ±0.24 horizontally and -0.16 to 0.22
        // vertically; burning disables this.
        if (inWeb && !burning) {
            Vec3 motion = player.getDeltaMovement();
            double horizontalScale = wet ? 2.0D : 4.0D;
            double verticalScale = wet ? 1.35D : 2.75D;
            player.setDeltaMovement(
                    Mth.clamp(motion.x * horizontalScale, -0.24D, 0.24D),
                    Mth.clamp(motion.y * verticalScale, -0.16D, 0.22D),
                    Mth.clamp(motion.z * horizontalScale, -0.24D, 0.24D)
            );
            player.resetFallDistance();
        }

        // The wall result is only used when the player is not ceiling crawling, because crawling
        // returns early.
        boolean wallClimbing = canWallClimb(player);
        boolean ceilingCrawling = canCeilingCrawl(player, wet, burning);
        if (ceilingCrawling) {
            Vec3 motion = player.getDeltaMovement();
            // putIfAbsent saves the flag on the first crawl tick only, so later ticks don't
            // overwrite it with the forced true.
            CEILING_GRAVITY.putIfAbsent(player.getUUID(), player.isNoGravity());
            player.setNoGravity(true);
            double ceilingSpeed = node(player, "weaver.wall_crawler") ? 0.38D : 0.33D;
            // Horizontal motion is damped 2% and capped at 0.33 (0.38 with wall crawler). Vertical
            // motion stays at least 0.08 upward, holding the player against the ceiling with
            // gravity off.
            player.setDeltaMovement(
                    Mth.clamp(motion.x * 0.98D, -ceilingSpeed, ceilingSpeed),
                    Math.max(motion.y, 0.08D),
                    Mth.clamp(motion.z * 0.98D, -ceilingSpeed, ceilingSpeed)
            );
            player.resetFallDistance();
            return;
        }

        // Leaving the crawl restores the saved flag; this is a no-op when none was saved.
        restoreCeilingGravity(player);
        if (wallClimbing) {
            player.resetFallDistance();
        }
    }

    private static void restoreCeilingGravity(ServerPlayer player) {
        Boolean previous = CEILING_GRAVITY.remove(player.getUUID());
        if (previous != null) {
            player.setNoGravity(previous);
        }
    }

    /**
     * True while a sneaking, dry, non-burning entity with the power is pressed
     * against a wall on any horizontal side. Suppressed server players never
     * climb.
     */
    public static boolean canWallClimb(LivingEntity entity) {
        if (entity == null || powerEffect == null || !entity.hasEffect(powerEffect)
                || entity.isSpectator() || !entity.isShiftKeyDown()
                || entity.isInWaterOrRain() || entity.isOnFire()) {
            return false;
        }
        if (entity instanceof ServerPlayer serverPlayer
                && PowerSuppressionHandler.isSuppressed(serverPlayer)) {
            return false;
        }

        // The body box is trimmed by up to 0.08 at top and bottom (20% of height for short boxes),
        // so floor or ceiling contact alone doesn't count. It is then shifted 0.09 in each
        // horizontal direction, and any collision counts as a wall.
        AABB bounds = entity.getBoundingBox();
        double verticalInset = Math.min(0.08D, bounds.getYsize() * 0.2D);
        AABB body = new AABB(
                bounds.minX,
                bounds.minY + verticalInset,
                bounds.minZ,
                bounds.maxX,
                bounds.maxY - verticalInset,
                bounds.maxZ
        );
        double probe = 0.09D;
        return !entity.level().noCollision(entity, body.move(probe, 0.0D, 0.0D))
                || !entity.level().noCollision(entity, body.move(-probe, 0.0D, 0.0D))
                || !entity.level().noCollision(entity, body.move(0.0D, 0.0D, probe))
                || !entity.level().noCollision(entity, body.move(0.0D, 0.0D, -probe));
    }

    /**
     * Needs sneaking, dry and not burning, plus a sturdy downward face in the block just above the
     * head at the player's x and z. It doesn't check the effect or suppression; tickLevel reaches
     * it only for powered, unsuppressed players.
     */
    private static boolean canCeilingCrawl(ServerPlayer player, boolean wet, boolean burning) {
        if (wet || burning || !player.isShiftKeyDown()) {
            return false;
        }
        BlockPos headPos = BlockPos.containing(
                player.getX(),
                player.getBoundingBox().maxY + 0.05D,
                player.getZ()
        );
        return player.level().isLoaded(headPos)
                && player.level().getBlockState(headPos).isFaceSturdy(player.level(), headPos, Direction.DOWN);
    }

    /**
     * Runs every 8 ticks once silk gland is unlocked. It scans 8 blocks horizontally (12 with
     * apex) and 4 vertically.
     */
    private static void tickSpiderSense(ServerPlayer player) {
        if (!node(player, "weaver.silk_gland") || player.tickCount % 8 != 0) {
            return;
        }
        int cooldown = SENSE_ALERT_COOLDOWNS.getOrDefault(player.getUUID(), 0);
        AABB senseBox = player.getBoundingBox()
                .inflate(node(player, "weaver.apex_weaver") ? 12.0D : 8.0D, 4.0D,
                        node(player, "weaver.apex_weaver") ? 12.0D : 8.0D);
        boolean danger = false;

        // Every hostile in line of sight glows for 30 ticks whatever the alert cooldown; only the
        // alert itself is gated.
        for (LivingEntity hostile : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), senseBox,
                entity -> entity != player && entity.isAlive() && entity instanceof Enemy)) {
            if (player.hasLineOfSight(hostile)) {
                hostile.addEffect(new MobEffectInstance(MobEffects.GLOWING, 30, 0, false, false, false));
                danger = true;
            }
        }

        for (Projectile projectile : player.level().getEntitiesOfClass(Projectile.class, senseBox,
                candidate -> candidate.isAlive() && candidate.getOwner() != player)) {
            // A projectile counts when its velocity points toward the player (dot product above
            // 0.1); the player's own projectiles are excluded.
            Vec3 toPlayer = player.position().subtract(projectile.position());
            if (projectile.getDeltaMovement().dot(toPlayer) > 0.1D) {
                danger = true;
                break;
            }
        }

        // The alert shows a message, gives 20 ticks of speed, plays a chime, then waits 40 ticks
        // (five sense checks).
        if (danger && cooldown <= 0) {
            overlay(player, "compoundvmod.weaver.spider_sense");
            player.addEffect(new MobEffectInstance(MobEffects.SPEED, 20, 0, false, false, true));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.55F, 1.65F);
            SENSE_ALERT_COOLDOWNS.put(player.getUUID(), 40);
        }
    }

    /**
     * Each tick, re-applies roots in this dimension. An entry is dropped when its entity can't be
     * found here, is dead, has expired, is burning, or holds shears in either hand.
     */
    private static void tickRoots(ServerLevel level) {
        Iterator<Map.Entry<RootKey, RootState>> iterator = ROOTED.entrySet().iterator();
        long time = level.getGameTime();
        while (iterator.hasNext()) {
            Map.Entry<RootKey, RootState> entry = iterator.next();
            if (!entry.getKey().dimension().equals(level.dimension())) {
                continue;
            }
            LivingEntity target = level.getEntity(entry.getKey().entityId()) instanceof LivingEntity living ? living : null;
            RootState state = entry.getValue();
            if (target == null || !target.isAlive() || time >= state.expiresAt()
                    || target.isOnFire() || holdsShears(target)) {
                iterator.remove();
                continue;
            }

            // Clamps horizontal speed to the root's limit and caps upward motion at 0.08, so jumps
            // are blocked but falling is not. Slowness amplifier 6 for 8 ticks is refreshed every
            // tick.
            Vec3 motion = target.getDeltaMovement();
            target.setDeltaMovement(
                    Mth.clamp(motion.x, -state.horizontalLimit(), state.horizontalLimit()),
                    Math.min(motion.y, 0.08D),
                    Mth.clamp(motion.z, -state.horizontalLimit(), state.horizontalLimit())
            );
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 6, false, false, false));
            target.resetFallDistance();
        }
    }

    /**
     * Removes an expired web only if the recorded block is still there, so a block swapped in
     * since is left alone. The entry is dropped either way, including when the chunk isn't loaded.
     */
    private static void cleanupWebs(ServerLevel level) {
        Iterator<Map.Entry<TempBlockKey, TempBlock>> iterator = TEMP_WEBS.entrySet().iterator();
        long time = level.getGameTime();
        while (iterator.hasNext()) {
            Map.Entry<TempBlockKey, TempBlock> entry = iterator.next();
            TempBlockKey key = entry.getKey();
            if (!key.dimension().equals(level.dimension()) || time < entry.getValue().expiresAt()) {
                continue;
            }
            if (level.isLoaded(key.pos()) && level.getBlockState(key.pos()).is(entry.getValue().block())) {
                level.removeBlock(key.pos(), false);
            }
            iterator.remove();
        }
    }

    /**
     * A new root replaces the stored one when it ends later or has a tighter cap, and takes both
     * new values. Example: stored root 35 ticks away with cap 0.18; new root 14 ticks with cap
     * 0.35 → neither test passes, so the old one is kept. Duration is at least 1 tick.
     */
    private static void root(ServerLevel level, LivingEntity target, int ticks, double horizontalLimit) {
        RootKey key = new RootKey(level.dimension(), target.getUUID());
        long expiry = level.getGameTime() + Math.max(1, ticks);
        RootState previous = ROOTED.get(key);
        if (previous == null || previous.expiresAt() < expiry || previous.horizontalLimit() > horizontalLimit) {
            ROOTED.put(key, new RootState(expiry, horizontalLimit));
        }
    }

    /**
     * Places only into loaded, in-border air, so no existing block is overwritten; returns whether
     * it placed. Flag 3 updates neighbours and sends the change to clients. pos.immutable keeps
     * the map key from changing if a mutable position was passed.
     */
    private static boolean placeWeb(ServerLevel level, BlockPos pos, long expiresAt) {
        if (!level.isLoaded(pos) || !level.getWorldBorder().isWithinBounds(pos) || !level.getBlockState(pos).isAir()) {
            return false;
        }
        level.setBlock(pos, Blocks.COBWEB.defaultBlockState(), 3);
        TEMP_WEBS.put(new TempBlockKey(level.dimension(), pos.immutable()), new TempBlock(Blocks.COBWEB, expiresAt));
        return true;
    }

    /**
     * Places a centre web plus arms in the plane of the hit face: X and Z for a top or bottom
     * face, Y and Z for an X face, X and Y otherwise. Diagonals are added only on top or bottom
     * faces with radius above 1. Radius 1 gives at most 5 webs; radius 2 on a floor gives 1 + 2×8
     * = 17.
     */
    private static void placeWebPatch(ServerLevel level, BlockPos center, Direction face, long expiresAt, int radius) {
        placeWeb(level, center, expiresAt);
        int r = Math.max(1, radius);
        for (int step = 1; step <= r; step++) {
            if (face.getAxis() == Direction.Axis.Y) {
                placeWeb(level, center.offset(step, 0, 0), expiresAt);
                placeWeb(level, center.offset(-step, 0, 0), expiresAt);
                placeWeb(level, center.offset(0, 0, step), expiresAt);
                placeWeb(level, center.offset(0, 0, -step), expiresAt);
                if (r > 1) {
                    placeWeb(level, center.offset(step, 0, step), expiresAt);
                    placeWeb(level, center.offset(-step, 0, step), expiresAt);
                    placeWeb(level, center.offset(step, 0, -step), expiresAt);
                    placeWeb(level, center.offset(-step, 0, -step), expiresAt);
                }
            } else if (face.getAxis() == Direction.Axis.X) {
                placeWeb(level, center.offset(0, step, 0), expiresAt);
                placeWeb(level, center.offset(0, -step, 0), expiresAt);
                placeWeb(level, center.offset(0, 0, step), expiresAt);
                placeWeb(level, center.offset(0, 0, -step), expiresAt);
            } else {
                placeWeb(level, center.offset(step, 0, 0), expiresAt);
                placeWeb(level, center.offset(-step, 0, 0), expiresAt);
                placeWeb(level, center.offset(0, step, 0), expiresAt);
                placeWeb(level, center.offset(0, -step, 0), expiresAt);
            }
        }
    }

    /**
     * Returns the living entity whose box, inflated by the given amount, the look ray enters
     * first, if that is nearer than the first block hit. Distances are compared squared; the 0.001
     * margin lets an entry exactly at the block distance still win.
     */
    private static LivingEntity findTarget(ServerPlayer player, double range, double inflate) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));
        BlockHitResult blockHit = player.level().clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        double blockDistance = blockHit.getType() == HitResult.Type.BLOCK
                ? start.distanceToSqr(blockHit.getLocation())
                : range * range;

        // Candidate search box: the player's box swept along the ray, padded by 1 block.
        AABB search = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0D);
        LivingEntity best = null;
        double bestScore = blockDistance + 0.001D;
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class),
                search, entity -> entity != player && entity.isAlive() && !entity.isSpectator())) {
            Optional<Vec3> clip = target.getBoundingBox().inflate(inflate).clip(start, end);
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
     * Spaces particles about 0.4 blocks apart, with at least 2. A 10-block line gives ceil(25)=25
     * points; they start one step past from and end exactly at to.
     */
    private static void drawThread(ServerLevel level, Vec3 from, Vec3 to, boolean wet) {
        Vec3 delta = to.subtract(from);
        int steps = Math.max(2, (int) Math.ceil(delta.length() * 2.5D));
        DustParticleOptions particle = wet ? WET_THREAD : THREAD;
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.015D, 0.015D, 0.015D, 0.0D);
        }
    }

    /**
     * Silent check, unlike the gates that follow it, so an ability used without the power shows
     * nothing.
     */
    private static boolean canUse(ServerPlayer player) {
        return hasPower(player) && !player.isSpectator()
                && !PowerSuppressionHandler.isSuppressed(player);
    }

    private static boolean hasPower(ServerPlayer player) {
        return powerEffect != null && player.hasEffect(powerEffect);
    }

    private static boolean notBurning(ServerPlayer player) {
        if (!player.isOnFire()) return true;
        overlay(player, "compoundvmod.weaver.burning");
        return false;
    }

    private static boolean holdsShears(LivingEntity target) {
        return target.getMainHandItem().is(Items.SHEARS) || target.getOffhandItem().is(Items.SHEARS);
    }

    /**
     * Computes the wet-adjusted cost. On a shortfall it reports both the cost and the current
     * silk, plays a fizzle and leaves the pool untouched.
     */
    private static boolean spend(ServerPlayer player, int baseCost) {
        int cost = player.isInWaterOrRain() && !node(player, "weaver.water_resistant_thread")
                ? Math.round(baseCost * 1.25F) : baseCost;
        if (silk(player) < cost) {
            overlay(player, "compoundvmod.weaver.need_silk", cost, silk(player));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, 0.25F, 1.25F);
            return false;
        }
        SILK.put(player.getUUID(), silk(player) - cost);
        return true;
    }

    /**
     * Clamps to 0 and the current max, so the burning drain never goes negative and regen never
     * overshoots.
     */
    private static void addSilk(ServerPlayer player, int amount) {
        SILK.put(player.getUUID(), Mth.clamp(silk(player) + amount, 0, maxSilk(player)));
    }

    private static int maxSilk(ServerPlayer player) {
        return node(player, "weaver.apex_weaver") ? BASE_MAX_SILK + 20 : BASE_MAX_SILK;
    }

    /**
     * Each node trims 12% and 13%, together 25%. Tether: 120×0.88=105.6→106; with both nodes,
     * 120×0.75=90. The result is never below 20 ticks.
     */
    private static int scaledCooldown(ServerPlayer player, int base) {
        float scale = 1.0F;
        if (node(player, "weaver.spinneret_recovery")) scale -= 0.12F;
        if (node(player, "weaver.apex_weaver")) scale -= 0.13F;
        return Math.max(20, Math.round(base * scale));
    }

    /**
     * Remaining ticks are shown in whole seconds, rounded up.
     */
    private static boolean ready(ServerPlayer player, Map<UUID, Integer> cooldowns, String key) {
        int ticks = cooldowns.getOrDefault(player.getUUID(), 0);
        if (ticks <= 0) return true;
        overlay(player, key, seconds(ticks));
        return false;
    }

    private static boolean node(ServerPlayer player, String id) {
        return PowerProgression.hasNode(player, id);
    }

    private static boolean unlocked(ServerPlayer player, String nodeId) {
        if (node(player, nodeId)) return true;
        overlay(player, "compoundvmod.weaver.locked");
        return false;
    }

    /**
     * The full state goes to the player only if its client accepts the payload type. The pose
     * broadcast to trackers happens regardless, and climbing includes ceiling crawling.
     */
    private static void sync(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, WeaverSyncPayload.TYPE)) return;
        UUID id = player.getUUID();
        boolean ceilingCrawling = canCeilingCrawl(player, player.isInWaterOrRain(), player.isOnFire());
        boolean climbing = canWallClimb(player) || ceilingCrawling;
        ServerPlayNetworking.send(player, new WeaverSyncPayload(
                true,
                silk(player),
                maxSilk(player),
                TETHER_COOLDOWNS.getOrDefault(id, 0),
                GRAPPLE_COOLDOWNS.getOrDefault(id, 0),
                COCOON_COOLDOWNS.getOrDefault(id, 0),
                climbing,
                ceilingCrawling,
                player.isInWaterOrRain(),
                player.isOnFire()
        ));
        broadcastPose(player, climbing, ceilingCrawling);
    }

    /**
     * Tells the client the power is off, with zeroed values and the base max, and tells trackers
     * the player is not climbing.
     */
    private static void syncInactive(ServerPlayer player) {
        if (ServerPlayNetworking.canSend(player, WeaverSyncPayload.TYPE)) {
            ServerPlayNetworking.send(player, new WeaverSyncPayload(false, 0, BASE_MAX_SILK, 0, 0, 0, false, false, false, false));
        }
        broadcastPose(player, false, false);
    }

    /**
     * Sends the pose to each player tracking this one whose client accepts the pose payload.
     */
    private static void broadcastPose(ServerPlayer player, boolean climbing, boolean ceilingCrawling) {
        WeaverPoseSyncPayload payload = new WeaverPoseSyncPayload(player.getId(), climbing, ceilingCrawling);
        for (ServerPlayer tracker : PlayerLookup.tracking(player)) {
            if (ServerPlayNetworking.canSend(tracker, WeaverPoseSyncPayload.TYPE)) {
                ServerPlayNetworking.send(tracker, payload);
            }
        }
    }

    /**
     * Removes the entry at 1 or below instead of storing zero, keeping the map to active cooldowns
     * only.
     */
    private static void tickDown(Map<UUID, Integer> map, UUID id) {
        int value = map.getOrDefault(id, 0);
        if (value <= 1) map.remove(id); else map.put(id, value - 1);
    }

    /**
     * Ceiling division by 20 with a floor of 1: 21 ticks → 2, 20 → 1, 5 → 1.
     */
    private static int seconds(int ticks) {
        return Math.max(1, (ticks + 19) / 20);
    }

    private static void overlay(ServerPlayer player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args));
    }

    /**
     * Ties a root to a dimension so tickRoots only looks the entity up in that level.
     */
    private record RootKey(ResourceKey<Level> dimension, UUID entityId) {
    }

    private record RootState(long expiresAt, double horizontalLimit) {
    }

    private record TempBlockKey(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * Records which block was placed, so cleanup removes only a block that still matches.
     */
    private record TempBlock(Block block, long expiresAt) {
    }
}
