/*
 * Runs a server-side plant power that keeps a per-player resource called sap, plus three
 * cooldowns, in static maps keyed by player UUID. Three abilities check unlock nodes and
 * cooldowns, spend sap, then set their cooldown: a single-target root, an ally heal with crop
 * growth, and an area thorn strike. A per-level end-of-tick hook gains or drains sap from the
 * surroundings, counts cooldowns down, holds rooted entities in place and removes expired
 * temporary plants. register must be called with the effect holder first, since every power check
 * reads it, and each change is pushed to the client as a sync payload.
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
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.lorvaren.compoundvmod.network.VerdantSyncPayload;
import net.lorvaren.compoundvmod.progression.PowerProgression;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class VerdantPowerHandler {

    /**
     * Also sent as the maximum in the inactive payload; players with the worldroot node get 120
     * instead.
     */
    public static final int BASE_MAX_SAP = 100;
    public static final int COST_ROOT = 20;
    public static final int COST_BLOOM = 35;
    public static final int COST_OVERGROWTH = 50;

    /**
     * Capped by maxSap when granted, so it is never above the player's maximum.
     */
    private static final int STARTING_SAP = 35;
    /**
     * Cooldowns and lifetimes are in game ticks at 20 per second, so 7 * 20 is seven seconds.
     */
    private static final int ROOT_COOLDOWN = 7 * 20;
    private static final int BLOOM_COOLDOWN = 14 * 20;
    private static final int OVERGROWTH_COOLDOWN = 18 * 20;
    /**
     * Upper bound on how long a placed plant stays before cleanupPlants removes it.
     */
    private static final int TEMP_PLANT_LIFETIME = 7 * 20;

    private static final DustParticleOptions SAP_PARTICLE =
            new DustParticleOptions(0x57A64A, 0.8F);
    private static final DustParticleOptions BLOOM_PARTICLE =
            new DustParticleOptions(0xE9D66B, 0.65F);

    /**
     * A missing entry reads as zero sap through sap(); clear removes it.
     */
    private static final Map<UUID, Integer> SAP = new HashMap<>();
    /**
     * Remaining cooldown ticks; tickDown deletes the entry at the end, so a missing entry means
     * the ability is ready.
     */
    private static final Map<UUID, Integer> ROOT_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> BLOOM_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> OVERGROWTH_COOLDOWNS = new HashMap<>();
    /**
     * Keyed by dimension and entity UUID so each level's tick only enforces the roots that belong
     * to it.
     */
    private static final Map<RootKey, RootState> ROOTED = new HashMap<>();
    /**
     * Remembers which block was placed where and when it expires, so cleanup only removes blocks
     * that still match.
     */
    private static final Map<TempPlantKey, TempPlant> TEMP_PLANTS = new HashMap<>();

    /**
     * Having this effect is what gives a player the power; it is also passed to
     * PowerProgression.getLevel for damage scaling.
     */
    private static Holder<MobEffect> powerEffect;
    /**
     * Guards the event hooks so a second register call only swaps the effect holder.
     */
    private static boolean registered;

    private VerdantPowerHandler() {
    }

    /**
     * Synchronized so concurrent calls cannot both hook the events. On respawn both the old and
     * new player objects are cleared, which drops sap and cooldowns and sends one inactive payload
     * if the UUID had sap.
     */
    public static synchronized void register(Holder<MobEffect> effect) {
        powerEffect = Objects.requireNonNull(effect, "effect");
        if (registered) {
            return;
        }
        registered = true;

        ServerTickEvents.END_LEVEL_TICK.register(VerdantPowerHandler::tickLevel);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.player));
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer);
            clear(newPlayer);
        });
    }

    /**
     * Action 0 roots, 1 blooms and 2 grows thorns; any other value is ignored.
     */
    public static void handleAction(ServerPlayer player, int action) {
        switch (action) {
            case 0 -> rootSnare(player);
            case 1 -> healingBloom(player);
            case 2 -> thornOvergrowth(player);
            default -> {
            }
        }
    }

    /**
     * Gate checks run before targeting so a locked or cooling ability costs nothing and only shows
     * its message.
     */
    public static void rootSnare(ServerPlayer player) {
        if (!canUse(player) || !unlocked(player, "verdant.sapling_heart") || !ready(player, ROOT_COOLDOWNS, "compoundvmod.verdant.root.cooldown")) {
            return;
        }

        // Range with worldroot is 17 blocks, otherwise 13; the 0.7 inflation widens each entity's
        // hitbox for aiming.
        double range = node(player, "verdant.worldroot") ? 17.0 : 13.0;
        LivingEntity target = findTarget(player, range, 0.7);
        if (target == null) {
            overlay(player, "compoundvmod.verdant.root.miss");
            return;
        }

        // Sap is spent only after a target is found, so a miss costs no sap and sets no cooldown.
        int cost = adjustedCost(player, COST_ROOT);
        if (!spend(player, cost)) {
            return;
        }

        // Example: with binding_vines the root lasts 100 ticks, and a target in water or rain gets
        // 100 / 2 = 50.
        int duration = node(player, "verdant.binding_vines") ? 100 : 60;
        if (target.isInWaterOrRain()) {
            duration /= 2;
        }

        // The 0.045 horizontal limit is enforced by tickRoots alongside a level-5 slowness for the
        // same duration.
        root(player.level(), target, duration, 0.045);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, duration, 4, false, false, true));
        // The bush never outlives the root or 140 ticks; with a 50-tick root it expires 50 ticks
        // from now.
        long expiry = player.level().getGameTime() + Math.min(TEMP_PLANT_LIFETIME, duration);
        // Silently skipped when the target's block is not air or a berry bush cannot survive
        // there.
        placeTemporaryPlant(player.level(), target.blockPosition(), Blocks.SWEET_BERRY_BUSH, expiry);

        ROOT_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, ROOT_COOLDOWN));
        Vec3 center = target.position().add(0.0, 0.25, 0.0);
        rootBurst(player.level(), center, 18);
        player.level().playSound(null, center.x, center.y, center.z, SoundEvents.ROOTS_PLACE, SoundSource.PLAYERS, 0.9F, 0.85F);
        overlay(player, "compoundvmod.verdant.root", target.getDisplayName());
        sync(player);
    }

    public static void healingBloom(ServerPlayer player) {
        if (!canUse(player) || !unlocked(player, "verdant.nurturing_bloom") || !ready(player, BLOOM_COOLDOWNS, "compoundvmod.verdant.bloom.cooldown")) {
            return;
        }

        // Sap is spent before scanning for allies, so the cost applies even if nobody needs
        // healing.
        int cost = adjustedCost(player, COST_BLOOM);
        if (!spend(player, cost)) {
            return;
        }

        ServerLevel level = player.level();
        double radius = node(player, "verdant.nurturing_bloom") ? 7.5 : 5.5;
        float heal = node(player, "verdant.nurturing_bloom") ? 7.0F : 4.5F;
        // Counts only targets below full health; every target in range still gets regeneration and
        // particles.
        int healed = 0;

        // The search area is the player's box grown by the radius on every axis, so it is a box
        // rather than a sphere; the player always qualifies.
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                player.getBoundingBox().inflate(radius),
                entity -> entity.isAlive() && (entity == player || entity.isAlliedTo(player)))) {
            if (target.getHealth() < target.getMaxHealth()) {
                target.heal(heal);
                healed++;
            }
            target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 0, false, false, true));
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, target.getX(), target.getY() + target.getBbHeight() * 0.6,
                    target.getZ(), 5, 0.25, 0.3, 0.25, 0.0);
        }

        // The last argument caps how many crops get bone meal; the scan area itself is fixed by
        // growNearbyCrops.
        int crops = growNearbyCrops(level, player.blockPosition(), node(player, "verdant.nurturing_bloom") ? 14 : 8);
        placeBloomRing(level, player.blockPosition(), level.getGameTime() + TEMP_PLANT_LIFETIME);

        // Cooldown is set only after the effects run, using the player's node-scaled duration.
        BLOOM_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, BLOOM_COOLDOWN));
        level.sendParticles(BLOOM_PARTICLE, player.getX(), player.getY() + 0.5, player.getZ(), 32,
                radius * 0.35, 0.65, radius * 0.35, 0.02);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BONE_MEAL_USE, SoundSource.PLAYERS, 1.0F, 1.05F);
        overlay(player, "compoundvmod.verdant.bloom", healed, crops);
        sync(player);
    }

    public static void thornOvergrowth(ServerPlayer player) {
        if (!canUse(player) || !unlocked(player, "verdant.briar_circle") || !ready(player, OVERGROWTH_COOLDOWNS, "compoundvmod.verdant.overgrowth.cooldown")) {
            return;
        }

        int cost = adjustedCost(player, COST_OVERGROWTH);
        if (!spend(player, cost)) {
            return;
        }

        ServerLevel level = player.level();
        Vec3 start = player.getEyePosition();
        double reach = node(player, "verdant.worldroot") ? 16.0 : 12.0;
        // Ray stops at the first solid collision shape and ignores fluids.
        BlockHitResult hit = level.clip(new ClipContext(start, start.add(player.getLookAngle().scale(reach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Without a block hit the patch lands three blocks ahead of the player's feet along the
        // look direction.
        Vec3 center = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation()
                : player.position().add(player.getLookAngle().scale(3.0));

        double radius = node(player, "verdant.briar_circle") ? 5.5 : 4.0;
        int limit = node(player, "verdant.briar_circle") ? 14 : 9;
        int placed = placeThornPatch(level, BlockPos.containing(center.x, center.y, center.z),
                radius, limit, level.getGameTime() + TEMP_PLANT_LIFETIME);

        // Example: at level 5 with worldroot, 3.5 + 4 * 0.35 + 1.0 = 5.9; at level 10 without it,
        // 3.5 + 3.15 = 6.65, clamped to 6.5. Levels below 1 count as 1.
        float damage = 3.5F + (Math.max(1, PowerProgression.getLevel(player, powerEffect)) - 1) * 0.35F
                + (node(player, "verdant.worldroot") ? 1.0F : 0.0F);
        damage = Math.min(6.5F, damage);

        int hitCount = 0;
        // Hit area spans the radius horizontally but only 2.5 blocks up and down from the center.
        AABB area = new AABB(center, center).inflate(radius, 2.5, radius);
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
                entity -> entity != player && entity.isAlive() && !entity.isSpectator() && !entity.isAlliedTo(player))) {
            target.hurtServer(level, player.damageSources().source(ModDamageTypes.VERDANT, player), damage);
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1, false, false, true));
            // Roots for 30 ticks, or 12 in water or rain, with a looser 0.18 limit than the snare,
            // so the snare's tighter state wins if already rooted.
            root(level, target, target.isInWaterOrRain() ? 12 : 30, 0.18);
            Vec3 away = target.position().subtract(center);
            // Skipped when the target is almost exactly at the center, where normalizing a
            // near-zero vector would give no usable direction.
            if (away.lengthSqr() > 0.01) {
                // Keeps 45% of current motion, adds 0.35 outward from the center and a 0.08 upward
                // lift.
                target.setDeltaMovement(target.getDeltaMovement().scale(0.45).add(away.normalize().scale(0.35)).add(0.0, 0.08, 0.0));
            }
            hitCount++;
        }

        OVERGROWTH_COOLDOWNS.put(player.getUUID(), scaledCooldown(player, OVERGROWTH_COOLDOWN));
        rootBurst(level, center, 40);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.SWEET_BERRY_BUSH_PLACE,
                SoundSource.PLAYERS, 1.15F, 0.7F);
        overlay(player, "compoundvmod.verdant.overgrowth", hitCount, placed);
        sync(player);
    }

    public static int sap(ServerPlayer player) {
        return SAP.getOrDefault(player.getUUID(), 0);
    }

    /**
     * Overwrites whatever sap the player had, rather than adding to it.
     */
    public static void grantStartingSap(ServerPlayer player) {
        SAP.put(player.getUUID(), Math.min(maxSap(player), STARTING_SAP));
        sync(player);
    }

    /**
     * Removes sap and all three cooldowns for the UUID. The inactive payload goes out only if sap
     * existed, so the per-tick clear of players without the power does not resend it every tick.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        boolean existed = SAP.containsKey(id);
        SAP.remove(id);
        ROOT_COOLDOWNS.remove(id);
        BLOOM_COOLDOWNS.remove(id);
        OVERGROWTH_COOLDOWNS.remove(id);
        if (existed) {
            syncInactive(player);
        }
    }

    /**
     * Plants and roots are handled before players, and both only touch entries whose dimension
     * matches this level.
     */
    private static void tickLevel(ServerLevel level) {
        cleanupPlants(level);
        tickRoots(level);

        for (ServerPlayer player : level.players()) {
            // Losing the effect or entering spectator mode wipes the player's sap and cooldowns
            // immediately.
            if (!hasPower(player) || player.isSpectator()) {
                clear(player);
                continue;
            }

            UUID id = player.getUUID();
            // First tick with the power seeds starting sap; the clamp below lowers stored sap when
            // the maximum drops, for example from 120 to 100.
            SAP.putIfAbsent(id, Math.min(maxSap(player), STARTING_SAP));
            if (sap(player) > maxSap(player)) {
                SAP.put(id, maxSap(player));
            }
            tickDown(ROOT_COOLDOWNS, id);
            tickDown(BLOOM_COOLDOWNS, id);
            tickDown(OVERGROWTH_COOLDOWNS, id);

            // Suppression stops environmental gain and drain but cooldowns keep counting down.
            if (!PowerSuppressionHandler.isSuppressed(player)) {
                tickEnvironment(player);
            }
            // Pushes state every fourth player tick in addition to the syncs after abilities.
            if (player.tickCount % 4 == 0) {
                sync(player);
            }
        }
    }

    /**
     * Fire is checked before the Nether and both return early, so neither allows any gain. Fire
     * drains 4 sap every 5 ticks, 16 per second; the Nether drains 1 per second.
     */
    private static void tickEnvironment(ServerPlayer player) {
        boolean sun = isSunlit(player);
        boolean water = player.isInWaterOrRain();
        boolean nether = player.level().dimension() == Level.NETHER;
        boolean dark = isDark(player);
        boolean fire = player.isOnFire();

        if (fire) {
            if (player.tickCount % 5 == 0) {
                addSap(player, -4);
            }
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0, false, false, true));
            return;
        }
        if (nether) {
            if (player.tickCount % 20 == 0) {
                addSap(player, -1);
            }
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0, false, false, true));
            return;
        }

        int gain = 0;
        // Sun adds 1 every 13 ticks, or every 8 with sun_drinker; water or rain adds 1 every 15
        // ticks, or 9 with river_roots.
        if (sun && player.tickCount % (node(player, "verdant.sun_drinker") ? 8 : 13) == 0) {
            gain++;
        }
        if (water && player.tickCount % (node(player, "verdant.river_roots") ? 9 : 15) == 0) {
            gain++;
        }
        // Worldroot adds one more on any tick with gain; a tick that is a multiple of both 13 and
        // 15 in sun and rain yields 1 + 1 + 1 = 3.
        if (node(player, "verdant.worldroot") && gain > 0) {
            gain++;
        }

        // Darkness drains 1 sap every 40 ticks only on ticks with no gain and only without
        // evergreen.
        if (gain > 0) {
            addSap(player, gain);
        } else if (dark && !node(player, "verdant.evergreen") && player.tickCount % 40 == 0) {
            addSap(player, -1);
        }
    }

    /**
     * Entries whose entity is not found in this level, is dead or burning, or whose time has
     * passed are removed. Others are held in place on every tick until they expire.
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
            if (target == null || !target.isAlive() || time >= state.expiresAt() || target.isOnFire()) {
                iterator.remove();
                continue;
            }

            // Water or rain raises the limit to at least 0.16, so a snare root is weaker there
            // while thorn roots keep their 0.18.
            double limit = target.isInWaterOrRain() ? Math.max(0.16, state.horizontalLimit()) : state.horizontalLimit();
            Vec3 motion = target.getDeltaMovement();
            // Horizontal speed is clamped to plus or minus the limit and upward speed to 0.06,
            // which keeps targets from jumping free. A short slowness is renewed and fall distance
            // is reset on every tick while rooted.
            target.setDeltaMovement(Mth.clamp(motion.x, -limit, limit), Math.min(motion.y, 0.06), Mth.clamp(motion.z, -limit, limit));
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 5, false, false, false));
            target.resetFallDistance();
        }
    }

    /**
     * The block is removed only if its chunk is loaded and it is still the placed block. The entry
     * is dropped either way, so a plant in an unloaded chunk stays in the world.
     */
    private static void cleanupPlants(ServerLevel level) {
        Iterator<Map.Entry<TempPlantKey, TempPlant>> iterator = TEMP_PLANTS.entrySet().iterator();
        long time = level.getGameTime();
        while (iterator.hasNext()) {
            Map.Entry<TempPlantKey, TempPlant> entry = iterator.next();
            TempPlantKey key = entry.getKey();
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
     * Scans a 9 by 5 by 9 box around the center, applying bone meal once to each crop not yet at
     * max age, and stops when the limit is reached.
     */
    private static int growNearbyCrops(ServerLevel level, BlockPos center, int limit) {
        int grown = 0;
        for (BlockPos cursor : BlockPos.betweenClosed(center.offset(-4, -2, -4), center.offset(4, 2, 4))) {
            if (grown >= limit) {
                break;
            }
            // BlockPos.betweenClosed reuses one mutable cursor, so a stable copy is taken before
            // using the position.
            BlockPos pos = cursor.immutable();
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof CropBlock crop) || crop.isMaxAge(state)) {
                continue;
            }
            crop.performBonemeal(level, level.getRandom(), pos, state);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    3, 0.2, 0.2, 0.2, 0.0);
            grown++;
        }
        return grown;
    }

    private static void placeBloomRing(ServerLevel level, BlockPos center, long expiresAt) {
        // One spot two blocks out in each horizontal direction, starting one block above the
        // center before searching down.
        int[][] offsets = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        for (int[] offset : offsets) {
            BlockPos pos = findPlantPos(level, center.offset(offset[0], 1, offset[1]));
            if (pos != null) {
                placeTemporaryPlant(level, pos, Blocks.FLOWERING_AZALEA, expiresAt);
            }
        }
    }

    /**
     * The square loop is bounded by ceil(radius); for 5.5 that is 6, giving 13 by 13 cells. Only
     * cells that actually receive a bush count toward the limit.
     */
    private static int placeThornPatch(ServerLevel level, BlockPos center, double radius, int limit, long expiresAt) {
        int placed = 0;
        int whole = (int) Math.ceil(radius);
        for (int dx = -whole; dx <= whole && placed < limit; dx++) {
            // Example of the pattern: dx = 1, dz = 1 gives 48, which is 0 mod 3, so it is kept; dx
            // = 1, dz = 0 gives 31, which is 1 mod 3, so it is skipped.
            for (int dz = -whole; dz <= whole && placed < limit; dz++) {
                // Only every third cell of the circle, in a fixed scattered pattern
                if (dx * dx + dz * dz > radius * radius || Math.floorMod(dx * 31 + dz * 17, 3) != 0) {
                    continue;
                }
                // The search starts two blocks above the cell and walks down, so uneven ground can
                // still get a bush.
                BlockPos pos = findPlantPos(level, center.offset(dx, 2, dz));
                if (pos != null && placeTemporaryPlant(level, pos, Blocks.SWEET_BERRY_BUSH, expiresAt)) {
                    placed++;
                }
            }
        }
        return placed;
    }

    /**
     * Checks the start and the five blocks below it, returning the first loaded air block where a
     * berry bush could survive, or null. Azaleas in the bloom ring are rechecked against their own
     * block when placed.
     */
    private static BlockPos findPlantPos(ServerLevel level, BlockPos start) {
        for (int dy = 0; dy >= -5; dy--) {
            BlockPos candidate = start.offset(0, dy, 0);
            if (level.isLoaded(candidate) && level.getBlockState(candidate).isAir()
                    && Blocks.SWEET_BERRY_BUSH.defaultBlockState().canSurvive(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Refuses unloaded, out-of-border, non-air or unsupported spots. Flag 3 updates neighbours and
     * sends the change to clients. A plant placed on a position already tracked replaces that
     * entry and its expiry.
     */
    private static boolean placeTemporaryPlant(ServerLevel level, BlockPos pos, Block block, long expiresAt) {
        BlockState plant = block.defaultBlockState();
        if (!level.isLoaded(pos) || !level.getWorldBorder().isWithinBounds(pos)
                || !level.getBlockState(pos).isAir() || !plant.canSurvive(level, pos)) {
            return false;
        }
        level.setBlock(pos, plant, 3);
        TEMP_PLANTS.put(new TempPlantKey(level.dimension(), pos.immutable()), new TempPlant(block, expiresAt));
        return true;
    }

    /**
     * Durations below one tick are raised to one. An existing root is replaced when the new one
     * lasts longer or is tighter, and the stored state then takes both values from this call.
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
     * The block ray sets how far the search may go. Each candidate's inflated box is clipped
     * against the same ray, and the closest hit in front of any wall wins, comparing squared
     * distances.
     */
    private static LivingEntity findTarget(ServerPlayer player, double range, double inflate) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start.add(look.scale(range));
        BlockHitResult blockHit = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double blockDistance = blockHit.getType() == HitResult.Type.BLOCK
                ? start.distanceToSqr(blockHit.getLocation()) : range * range;
        // Sweeps the player's box along the look vector plus one block of padding to collect
        // candidates cheaply before exact ray tests.
        AABB search = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        LivingEntity best = null;
        // The small margin lets an entity exactly at the wall's distance still count.
        double bestScore = blockDistance + 0.001;
        for (LivingEntity target : player.level().getEntities(EntityTypeTest.forClass(LivingEntity.class), search,
                entity -> entity != player && entity.isAlive() && !entity.isSpectator())) {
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
     * Composter particles are a third of the dust count with a floor of four: 18 gives 6, 40 gives
     * 13.
     */
    private static void rootBurst(ServerLevel level, Vec3 center, int particles) {
        level.sendParticles(SAP_PARTICLE, center.x, center.y, center.z, particles, 0.65, 0.25, 0.65, 0.035);
        level.sendParticles(ParticleTypes.COMPOSTER, center.x, center.y, center.z, Math.max(4, particles / 3),
                0.5, 0.2, 0.5, 0.02);
    }

    private static boolean canUse(ServerPlayer player) {
        return hasPower(player) && !player.isSpectator() && !PowerSuppressionHandler.isSuppressed(player);
    }

    private static boolean hasPower(ServerPlayer player) {
        return powerEffect != null && player.hasEffect(powerEffect);
    }

    /**
     * True outside the Nether only when it is bright outside, the sky is visible from the player's
     * block and its sky light is at least 13.
     */
    private static boolean isSunlit(ServerPlayer player) {
        ServerLevel level = player.level();
        if (level.dimension() == Level.NETHER) {
            return false;
        }
        BlockPos pos = player.blockPosition();
        return level.isBrightOutside() && level.canSeeSky(pos) && level.getBrightness(LightLayer.SKY, pos) >= 13;
    }

    /**
     * Being wet never counts as dark, so water gain and dark drain use different conditions.
     */
    private static boolean isDark(ServerPlayer player) {
        return !player.isInWaterOrRain() && !isSunlit(player)
                && player.level().getMaxLocalRawBrightness(player.blockPosition()) <= 7;
    }

    /**
     * Only feeds the client payload flag; it does not change costs or regeneration.
     */
    private static boolean isStressed(ServerPlayer player) {
        return player.isOnFire() || player.level().dimension() == Level.NETHER || isDark(player);
    }

    /**
     * Fire or the Nether raise costs by half and take precedence, so the multipliers never stack.
     * Examples: 35 * 1.5 = 52.5 rounds to 53; 20 * 1.25 = 25 in the dark without evergreen.
     */
    private static int adjustedCost(ServerPlayer player, int base) {
        if (player.isOnFire() || player.level().dimension() == Level.NETHER) {
            return Math.round(base * 1.5F);
        }
        if (isDark(player) && !node(player, "verdant.evergreen")) {
            return Math.round(base * 1.25F);
        }
        return base;
    }

    /**
     * On failure the player sees the cost and current sap, hears a faint sound, and sap is
     * unchanged.
     */
    private static boolean spend(ServerPlayer player, int cost) {
        if (sap(player) < cost) {
            overlay(player, "compoundvmod.verdant.need_sap", cost, sap(player));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.PLAYERS, 0.25F, 0.8F);
            return false;
        }
        SAP.put(player.getUUID(), sap(player) - cost);
        return true;
    }

    /**
     * Negative amounts drain; the result is clamped between 0 and the current maximum.
     */
    private static void addSap(ServerPlayer player, int amount) {
        SAP.put(player.getUUID(), Mth.clamp(sap(player) + amount, 0, maxSap(player)));
    }

    private static int maxSap(ServerPlayer player) {
        return node(player, "verdant.worldroot") ? 120 : BASE_MAX_SAP;
    }

    /**
     * Evergreen and worldroot together give a 0.75 scale: 140 ticks become 105, and 280 with
     * evergreen alone becomes 246. The result never goes below 20 ticks.
     */
    private static int scaledCooldown(ServerPlayer player, int base) {
        float scale = 1.0F;
        if (node(player, "verdant.evergreen")) {
            scale -= 0.12F;
        }
        if (node(player, "verdant.worldroot")) {
            scale -= 0.13F;
        }
        return Math.max(20, Math.round(base * scale));
    }

    /**
     * Reports the remaining time in whole seconds, rounded up.
     */
    private static boolean ready(ServerPlayer player, Map<UUID, Integer> cooldowns, String key) {
        int ticks = cooldowns.getOrDefault(player.getUUID(), 0);
        if (ticks <= 0) {
            return true;
        }
        overlay(player, key, seconds(ticks));
        return false;
    }

    private static boolean node(ServerPlayer player, String id) {
        return PowerProgression.hasNode(player, id);
    }

    private static boolean unlocked(ServerPlayer player, String nodeId) {
        if (node(player, nodeId)) {
            return true;
        }
        overlay(player, "compoundvmod.verdant.locked");
        return false;
    }

    /**
     * Skipped when the client has not registered the payload type, avoiding a send it could not
     * handle.
     */
    private static void sync(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, VerdantSyncPayload.TYPE)) {
            return;
        }
        UUID id = player.getUUID();
        ServerPlayNetworking.send(player, new VerdantSyncPayload(true, sap(player), maxSap(player),
                ROOT_COOLDOWNS.getOrDefault(id, 0), BLOOM_COOLDOWNS.getOrDefault(id, 0),
                OVERGROWTH_COOLDOWNS.getOrDefault(id, 0), isSunlit(player), player.isInWaterOrRain(), isStressed(player)));
    }

    /**
     * Marks the power inactive with zero sap and cooldowns and the base maximum.
     */
    private static void syncInactive(ServerPlayer player) {
        if (ServerPlayNetworking.canSend(player, VerdantSyncPayload.TYPE)) {
            ServerPlayNetworking.send(player, new VerdantSyncPayload(false, 0, BASE_MAX_SAP, 0, 0, 0, false, false, false));
        }
    }

    /**
     * An entry at 1 or below is deleted, so a 140-tick cooldown clears on the 140th tick.
     */
    private static void tickDown(Map<UUID, Integer> map, UUID id) {
        int value = map.getOrDefault(id, 0);
        if (value <= 1) {
            map.remove(id);
        } else {
            map.put(id, value - 1);
        }
    }

    /**
     * Ceiling division with a floor of one: 20 ticks give 1 second, 21 give 2 and 0 gives 1.
     */
    private static int seconds(int ticks) {
        return Math.max(1, (ticks + 19) / 20);
    }

    private static void overlay(ServerPlayer player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args));
    }

    private record RootKey(ResourceKey<Level> dimension, UUID entityId) {
    }

    /**
     * The limit is the largest allowed horizontal speed per axis, in blocks per tick; expiry is in
     * level game time.
     */
    private record RootState(long expiresAt, double horizontalLimit) {
    }

    private record TempPlantKey(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * The block is stored so cleanup can confirm the position still holds what was placed.
     */
    private record TempPlant(Block block, long expiresAt) {
    }
}
