/*
 * Gives a random share of naturally spawned goats, spiders, creepers, husks and endermen a tag
 * that marks them as a variant, then drives extra combat behaviour and particles for tagged mobs
 * on the server. The entity-load hooks tag fresh ambient spawns and enter every tagged mob into a
 * UUID-keyed state map plus a per-dimension queue; unload, death and server stop take them out
 * again. Each end-of-level tick walks a bounded slice of that dimension's queue and dispatches to
 * one behaviour method per variant, which compares hurt or attack timestamps with the last ones
 * seen so it reacts once per new hit. Husks bank momentum through the after-damage hook, which
 * their tick method spends on the next attack. Nothing is tagged or tracked until register has
 * been called.
 */
package net.lorvaren.compoundvmod.entity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public final class VTouchedMobHandler {
    /**
     * Entity tags are the only persistent marker of a variant; they are saved with the entity,
     * which is how ENTITY_LOAD restores tracking after a reload.
     */
    public static final String ECHO_GOAT_TAG = "compoundvmod.v_touched.echo_goat";
    public static final String SILK_SPIDER_TAG = "compoundvmod.v_touched.silk_spider";
    public static final String BLOOM_CREEPER_TAG = "compoundvmod.v_touched.bloom_creeper";
    public static final String IMPACT_HUSK_TAG = "compoundvmod.v_touched.impact_husk";
    public static final String SIGNAL_ENDERMAN_TAG = "compoundvmod.v_touched.signal_enderman";

    /**
     * Upper bound on tickVariant calls per dimension per tick. Cooldowns count visits, not game
     * ticks, so with 96 tracked mobs in one dimension each is visited every second tick and a
     * 70-visit cooldown spans about 140 game ticks.
     */
    private static final int MAX_VARIANTS_PER_LEVEL_TICK = 48;
    /**
     * Cap on husk momentum, and so also the largest bonus damage one released hit can add.
     */
    private static final float MAX_IMPACT_MOMENTUM = 6.0f;
    /**
     * Dust particle with a fixed colour and size 0.95, used only in the signal enderman's ambient
     * burst.
     */
    private static final DustParticleOptions SIGNAL_DUST = new DustParticleOptions(0x35D9FF, 0.95f);

    /**
     * Per-mob state by UUID. The weak reference keeps this map from holding an entity in memory; a
     * cleared reference is treated as stale in tickLevel.
     */
    private static final Map<UUID, TrackedVariant> TRACKED = new HashMap<>();
    /**
     * Per-dimension round-robin order of tracked UUIDs; tickLevel drops any id here whose state or
     * mob has gone.
     */
    private static final Map<ResourceKey<Level>, ArrayDeque<UUID>> LEVEL_QUEUES = new HashMap<>();
    /**
     * Guards register so repeated calls do not add a second set of listeners, which would double
     * every visit and reaction.
     */
    private static boolean registered;

    private VTouchedMobHandler() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        // Runs before an entity joins a level. Only new natural or chunk-generation spawns without
        // a variant tag get a roll, so reloads and other spawn reasons such as commands never
        // create variants. The lambda always returns true, so it never blocks loading.
        ServerEntityEvents.ALLOW_LOAD.register((entity, level, spawnReason, loadedFromDisk) -> {
            if (!loadedFromDisk && isAmbientSpawn(spawnReason) && variantFromTags(entity) == null) {
                Variant eligible = eligibleVariant(entity);
                // Example: a goat's spawn chance is 0.05, so about one naturally spawned goat in
                // twenty gets the tag.
                if (eligible != null && entity.getRandom().nextDouble() < eligible.spawnChance) {
                    entity.addTag(eligible.tag);
                    if (entity instanceof Mob mob) {
                        applyVariantAppearance(mob, eligible);
                    }
                }
            }
            return true;
        });

        // Every load, fresh or from disk, restores appearance and tracking from the tag alone, so
        // a tagged mob resumes its behaviour after a chunk reload. A tagged entity that is not a
        // Mob is not tracked.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            Variant variant = variantFromTags(entity);
            if (variant != null && entity instanceof Mob mob) {
                applyVariantAppearance(mob, variant);
                track(level, mob, variant);
            }
        });

        // The tag stays on the entity, so the next load tracks it again with fresh state.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> untrack(level, entity.getUUID()));

        ServerTickEvents.END_LEVEL_TICK.register(VTouchedMobHandler::tickLevel);
        ServerLivingEntityEvents.AFTER_DAMAGE.register(VTouchedMobHandler::afterDamage);
        ServerLivingEntityEvents.AFTER_DEATH.register(VTouchedMobHandler::afterDeath);
        // Clears static state so a later server in the same process starts empty instead of
        // holding entries from the previous world.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            TRACKED.clear();
            LEVEL_QUEUES.clear();
        });
    }

    public static boolean isVTouched(Entity entity) {
        return variantFromTags(entity) != null;
    }

    /**
     * True for endermen carrying the signal tag, whether it came from a spawn roll or
     * markAsSignalEnderman.
     */
    public static boolean isVideoDonor(Entity entity) {
        return entity instanceof EnderMan
                && entity.entityTags().contains(SIGNAL_ENDERMAN_TAG);
    }

    /**
     * Null is ignored. Tracking, and so the evade behaviour, starts in ENTITY_LOAD, which acts on
     * the tag the entity carries when it loads.
     */
    public static void markAsSignalEnderman(EnderMan enderman, boolean persistent) {
        if (enderman == null) {
            return;
        }

        enderman.addTag(SIGNAL_ENDERMAN_TAG);
        if (persistent) {
            enderman.setPersistenceRequired();
        }

        applyVariantAppearance(enderman, Variant.SIGNAL_ENDERMAN);
    }

    /**
     * Called when a spawn is tagged and again on every load, so it must stay idempotent. Only
     * signal endermen change: an existing custom name is kept, the name is forced visible and
     * glowing is removed.
     */
    private static void applyVariantAppearance(Mob mob, Variant variant) {
        switch (variant) {
            case ECHO_GOAT -> {
            }

            case SILK_SPIDER -> {
            }
            case BLOOM_CREEPER -> {
            }
            case IMPACT_HUSK -> {
            }
            case SIGNAL_ENDERMAN -> {
                if (mob instanceof EnderMan enderman) {
                    if (enderman.getCustomName() == null) {
                        enderman.setCustomName(Component.translatable(
                                        "entity.compoundvmod.signal_enderman")
                                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
                    }
                    enderman.setCustomNameVisible(true);
                    enderman.removeEffect(MobEffects.GLOWING);
                }
            }
        }
    }

    private static boolean isAmbientSpawn(EntitySpawnReason reason) {
        return reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION;
    }

    /**
     * Maps a mob class to the single variant it may roll; any other type returns null and never
     * rolls.
     */
    private static Variant eligibleVariant(Entity entity) {
        if (entity instanceof Goat) {
            return Variant.ECHO_GOAT;
        }
        if (entity instanceof Spider) {
            return Variant.SILK_SPIDER;
        }
        if (entity instanceof Creeper) {
            return Variant.BLOOM_CREEPER;
        }
        if (entity instanceof Husk) {
            return Variant.IMPACT_HUSK;
        }
        if (entity instanceof net.minecraft.world.entity.monster.EnderMan) {
            return Variant.SIGNAL_ENDERMAN;
        }
        return null;
    }

    /**
     * Returns the first variant in declaration order whose tag is present and whose class test
     * passes, so a tag on the wrong kind of mob, such as the spider tag on a goat, yields null.
     * This class check is what keeps the casts in tickVariant valid.
     */
    private static Variant variantFromTags(Entity entity) {
        for (Variant variant : Variant.values()) {
            if (entity.entityTags().contains(variant.tag) && variant.matches(entity)) {
                return variant;
            }
        }
        return null;
    }

    /**
     * First sighting creates state and appends the id to that dimension's queue. A known id only
     * refreshes the weak reference and variant, keeping cooldowns and momentum and avoiding a
     * duplicate queue entry.
     */
    private static void track(ServerLevel level, Mob mob, Variant variant) {
        UUID id = mob.getUUID();
        TrackedVariant state = TRACKED.get(id);
        if (state == null) {
            TRACKED.put(id, new TrackedVariant(mob, variant));
            LEVEL_QUEUES.computeIfAbsent(level.dimension(), ignored -> new ArrayDeque<>()).addLast(id);
        } else {
            state.mob = new WeakReference<>(mob);
            state.variant = variant;
        }
    }

    /**
     * Removes state and queue entry, and drops an emptied queue so tickLevel returns early for
     * that dimension.
     */
    private static void untrack(ServerLevel level, UUID id) {
        TRACKED.remove(id);
        ArrayDeque<UUID> queue = LEVEL_QUEUES.get(level.dimension());
        if (queue != null) {
            queue.remove(id);
            if (queue.isEmpty()) {
                LEVEL_QUEUES.remove(level.dimension());
            }
        }
    }

    private static void tickLevel(ServerLevel level) {
        ArrayDeque<UUID> queue = LEVEL_QUEUES.get(level.dimension());
        if (queue == null || queue.isEmpty()) {
            return;
        }

        // Round-robin: tick a bounded number of variants per level tick, re-queueing those still valid.
        int budget = Math.min(MAX_VARIANTS_PER_LEVEL_TICK, queue.size());
        // The budget never exceeds the queue size, so no id is handled twice in one tick. Example:
        // with 60 ids, 48 are visited; the 12 not reached stay at the front and go first next
        // tick.
        for (int i = 0; i < budget; i++) {
            UUID id = queue.pollFirst();
            if (id == null) {
                break;
            }
            TrackedVariant state = TRACKED.get(id);
            Mob mob = state == null ? null : state.mob.get();
            // Stale ids, meaning no state, a cleared reference, a dead mob or a mob now in another
            // level, are dropped from TRACKED and not re-queued.
            if (state == null || mob == null || !mob.isAlive() || mob.level() != level) {
                TRACKED.remove(id);
                continue;
            }

            tickVariant(level, mob, state);
            // Re-adding at the back is what makes the rotation round-robin.
            queue.addLast(id);
        }
    }

    /**
     * The cooldown drops by one per visit. The casts rely on the state's variant having passed
     * Variant.matches, or the Husk check in afterDamage.
     */
    private static void tickVariant(ServerLevel level, Mob mob, TrackedVariant state) {
        if (state.behaviorCooldown > 0) {
            state.behaviorCooldown--;
        }

        // Ambient particles appear only when a visit lands on a tick count divisible by 20; with
        // more than 48 tracked mobs in a dimension some of those ticks get no visit.
        if (mob.tickCount % 20 == 0) {
            sendAmbientParticles(level, mob, state);
        }

        switch (state.variant) {
            case ECHO_GOAT -> tickEchoGoat(level, (Goat) mob, state);
            case SILK_SPIDER -> tickSilkSpider(level, (Spider) mob, state);
            case BLOOM_CREEPER -> tickBloomCreeper(level, (Creeper) mob, state);
            case IMPACT_HUSK -> tickImpactHusk(level, (Husk) mob, state);
            case SIGNAL_ENDERMAN -> tickSignalEnderman(level, (EnderMan) mob, state);
        }
    }

    /**
     * Reacts once per change of the hurt-by-mob timestamp; the new value is stored even when
     * cooldown or range blocks the response, so that hit is never handled later. Example: a goat
     * never hurt reads 0, differs from the initial -1, is stored, and the greater-than-zero test
     * stops any push.
     */
    private static void tickEchoGoat(ServerLevel level, Goat goat, TrackedVariant state) {
        int hurtTimestamp = goat.getLastHurtByMobTimestamp();
        if (hurtTimestamp == state.lastHurtTimestamp) {
            return;
        }
        state.lastHurtTimestamp = hurtTimestamp;

        LivingEntity attacker = goat.getLastHurtByMob();
        if (hurtTimestamp > 0 && state.behaviorCooldown <= 0 && validTarget(goat, attacker, 7.0)) {
            // The offsets run from the attacker toward the goat, the form the game's own hurt
            // knockback uses, so the attacker is pushed away from the goat with strength 1.15.
            attacker.knockback(1.15,
                    goat.getX() - attacker.getX(),
                    goat.getZ() - attacker.getZ(),
                    level.damageSources().mobAttack(goat),
                    0.0f);
            // One sonic boom particle at the midpoint between the goat's and the attacker's eyes.
            level.sendParticles(ParticleTypes.SONIC_BOOM,
                    (goat.getX() + attacker.getX()) * 0.5,
                    (goat.getEyeY() + attacker.getEyeY()) * 0.5,
                    (goat.getZ() + attacker.getZ()) * 0.5,
                    1, 0.0, 0.0, 0.0, 0.0);
            state.behaviorCooldown = 70;
        }
    }

    /**
     * Uses the time this spider last hurt something, not when it was hurt, so it fires on the
     * spider's own hits within 5 blocks, at most once per 45 visits.
     */
    private static void tickSilkSpider(ServerLevel level, Spider spider, TrackedVariant state) {
        int attackTimestamp = spider.getLastHurtMobTimestamp();
        if (attackTimestamp == state.lastAttackTimestamp) {
            return;
        }
        state.lastAttackTimestamp = attackTimestamp;

        LivingEntity target = spider.getLastHurtMob();
        if (attackTimestamp > 0 && state.behaviorCooldown <= 0 && validTarget(spider, target, 5.0)) {
            // Amplifier 2 is Slowness III for 50 ticks; horizontal velocity is cut to 22% while
            // vertical motion is kept.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 2, false, true, true), spider);
            target.setDeltaMovement(target.getDeltaMovement().multiply(0.22, 1.0, 0.22));
            level.sendParticles(ParticleTypes.ITEM_COBWEB,
                    target.getX(), target.getY() + 0.8, target.getZ(),
                    14, 0.45, 0.7, 0.45, 0.02);
            state.behaviorCooldown = 45;
        }
    }

    /**
     * Fires once per fuse cycle: the burst arms while swelling is below 0.2 and triggers at 0.55
     * or more. Example: a creeper swelling from 0 past 0.6 bursts on the first visit at or above
     * 0.55, then stays disarmed, even after the 120-visit cooldown, until its swelling drops back
     * under 0.2.
     */
    private static void tickBloomCreeper(ServerLevel level, Creeper creeper, TrackedVariant state) {
        float swelling = creeper.getSwelling(1.0f);
        if (swelling < 0.2f) {
            state.bloomBurstArmed = true;
        }
        if (!state.bloomBurstArmed || state.behaviorCooldown > 0 || swelling < 0.55f) {
            return;
        }

        state.bloomBurstArmed = false;
        state.behaviorCooldown = 120;
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                creeper.getX(), creeper.getY() + 0.8, creeper.getZ(),
                28, 1.8, 0.8, 1.8, 0.025);

        // Hits every living, non-spectator entity within 4 blocks of the creeper's box, other mobs
        // included, but not the creeper itself.
        for (LivingEntity target : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                creeper.getBoundingBox().inflate(4.0),
                candidate -> candidate != creeper && candidate.isAlive() && !candidate.isSpectator())) {
            // Amplifier 1 is Slowness II for 70 ticks.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 70, 1, false, true, true), creeper);
            target.setDeltaMovement(target.getDeltaMovement().multiply(0.35, 1.0, 0.35));
            level.sendParticles(ParticleTypes.COMPOSTER,
                    target.getX(), target.getY() + 0.25, target.getZ(),
                    8, 0.35, 0.15, 0.35, 0.015);
        }
    }

    /**
     * Spends momentum banked in afterDamage on the husk's next new attack. The timestamp is stored
     * before the checks, so an out-of-range or momentum-less attack still counts as handled while
     * any momentum stays banked.
     */
    private static void tickImpactHusk(ServerLevel level, Husk husk, TrackedVariant state) {
        int attackTimestamp = husk.getLastHurtMobTimestamp();
        if (attackTimestamp == state.lastAttackTimestamp) {
            return;
        }
        state.lastAttackTimestamp = attackTimestamp;

        LivingEntity target = husk.getLastHurtMob();
        if (attackTimestamp <= 0 || state.impactMomentum <= 0.0f || !validTarget(husk, target, 4.0)) {
            return;
        }

        // Momentum is zeroed before the extra hit, so each store is released once. Example: 6.0
        // momentum adds 6 damage and knockback strength 0.45 + 6 × 0.09 = 0.99.
        float released = state.impactMomentum;
        state.impactMomentum = 0.0f;
        target.hurtServer(level, husk.damageSources().mobAttack(husk), released);
        target.knockback(0.45 + released * 0.09,
                husk.getX() - target.getX(),
                husk.getZ() - target.getZ(),
                level.damageSources().mobAttack(husk),
                released);
        level.sendParticles(ParticleTypes.CRIT,
                target.getX(), target.getY() + 0.9, target.getZ(),
                12, 0.5, 0.55, 0.5, 0.16);
    }

    /**
     * On a new hurt-by-mob timestamp with the cooldown clear, the enderman gets 32 ticks of
     * invisibility, tries to blink away and then waits 110 visits. The attacker may be null, which
     * trySignalEvade meets with a random direction.
     */
    private static void tickSignalEnderman(ServerLevel level, EnderMan enderman, TrackedVariant state) {
        int hurtTimestamp = enderman.getLastHurtByMobTimestamp();
        if (hurtTimestamp == state.lastHurtTimestamp) {
            return;
        }
        state.lastHurtTimestamp = hurtTimestamp;

        if (hurtTimestamp > 0 && state.behaviorCooldown <= 0) {
            LivingEntity attacker = enderman.getLastHurtByMob();
            enderman.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 32, 0, false, false, true));
            trySignalEvade(level, enderman, attacker);
            state.behaviorCooldown = 110;
        }
    }

    /**
     * Picks a spot 3.5 to 6.5 blocks away at the same height, aimed away from the attacker with up
     * to 0.75 radians of jitter either way, and takes the first of six tries whose moved box
     * collides with nothing and whose block underfoot has a sturdy top face. If all six fail the
     * enderman stays put and only a smaller portal puff is shown.
     */
    private static void trySignalEvade(ServerLevel level, EnderMan enderman, LivingEntity attacker) {
        double originX = enderman.getX();
        double originY = enderman.getY();
        double originZ = enderman.getZ();
        // atan2 of origin minus attacker gives the heading from attacker to enderman, that is,
        // directly away from the attacker.
        double retreatAngle = attacker == null
                ? enderman.getRandom().nextDouble() * Math.PI * 2.0
                : Math.atan2(originZ - attacker.getZ(), originX - attacker.getX());

        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = retreatAngle + (enderman.getRandom().nextDouble() - 0.5) * 1.5;
            double distance = 3.5 + enderman.getRandom().nextDouble() * 3.0;
            double targetX = originX + Math.cos(angle) * distance;
            double targetZ = originZ + Math.sin(angle) * distance;
            double targetY = originY;

            AABB movedBounds = enderman.getBoundingBox().move(targetX - originX, targetY - originY, targetZ - originZ);
            BlockPos floorPos = BlockPos.containing(targetX, targetY - 0.1, targetZ);
            if (level.noCollision(enderman, movedBounds)
                    && level.getBlockState(floorPos).isFaceSturdy(level, floorPos, Direction.UP)) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        originX, originY + 1.4, originZ,
                        18, 0.35, 0.75, 0.35, 0.06);
                enderman.teleportTo(targetX, targetY, targetZ);
                // Stopping navigation keeps it from following a path planned from the old
                // position.
                enderman.getNavigation().stop();
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        targetX, targetY + 1.4, targetZ,
                        10, 0.3, 0.7, 0.3, 0.08);
                return;
            }
        }

        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                originX, originY + 1.4, originZ,
                10, 0.3, 0.65, 0.3, 0.045);
    }

    /**
     * Builds husk momentum from landed physical hits: each stores 45% of the damage taken, at most
     * 2.5, and the total is capped at MAX_IMPACT_MOMENTUM. Example: four 4-damage hits store 1.8
     * each, totalling 1.8, 3.6, 5.4, then 6.0.
     */
    private static void afterDamage(LivingEntity entity,
                                    DamageSource source,
                                    float baseDamageTaken,
                                    float damageTaken,
                                    boolean blocked) {
        if (!(entity instanceof Husk husk)
                || !entity.entityTags().contains(IMPACT_HUSK_TAG)
                || blocked
                || damageTaken <= 0.0f
                || !isPhysical(source)
                || !(entity.level() instanceof ServerLevel level)) {
            return;
        }

        // A tagged husk damaged before it has state is tracked here so the momentum has somewhere
        // to live.
        TrackedVariant state = TRACKED.get(entity.getUUID());
        if (state == null) {
            track(level, husk, Variant.IMPACT_HUSK);
            state = TRACKED.get(entity.getUUID());
        }
        if (state == null) {
            return;
        }

        float stored = Math.min(2.5f, damageTaken * 0.45f);
        state.impactMomentum = Math.min(MAX_IMPACT_MOMENTUM, state.impactMomentum + stored);
        // Spark count scales with the amount stored, at least 2; 1.8 stored gives round(3.6) = 4.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                entity.getX(), entity.getY() + 1.0, entity.getZ(),
                Math.max(2, Math.round(stored * 2.0f)), 0.35, 0.5, 0.35, 0.04);
    }

    /**
     * Tagged mobs are fully untracked, queue included; for anything else only a TRACKED entry is
     * cleared.
     */
    private static void afterDeath(LivingEntity entity, DamageSource source) {
        Variant variant = variantFromTags(entity);
        if (!(entity.level() instanceof ServerLevel level) || variant == null) {
            TRACKED.remove(entity.getUUID());
            return;
        }

        untrack(level, entity.getUUID());
    }

    /**
     * Counts damage as physical when it carries none of the excluded tags (witch-resistant, fire,
     * drowning, freezing, lightning, bypasses-invulnerability) and is a projectile, explosion or
     * fall, or has a causing or direct entity. Damage with no entity and none of those three tags
     * never builds momentum.
     */
    private static boolean isPhysical(DamageSource source) {
        return !source.is(DamageTypeTags.WITCH_RESISTANT_TO)
                && !source.is(DamageTypeTags.IS_FIRE)
                && !source.is(DamageTypeTags.IS_DROWNING)
                && !source.is(DamageTypeTags.IS_FREEZING)
                && !source.is(DamageTypeTags.IS_LIGHTNING)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && (source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypeTags.IS_FALL)
                || source.getEntity() != null
                || source.getDirectEntity() != null);
    }

    /**
     * Compares squared distance with the squared range, avoiding a square root; range 7 means 49.
     */
    private static boolean validTarget(Entity source, LivingEntity target, double range) {
        return target != null
                && target.isAlive()
                && !target.isSpectator()
                && source.distanceToSqr(target) <= range * range;
    }

    /**
     * The husk's crit count shows banked momentum: ceil(momentum × 0.5) with a floor of 1, so 6.0
     * gives 3.
     */
    private static void sendAmbientParticles(ServerLevel level, Mob mob, TrackedVariant state) {
        switch (state.variant) {
            case ECHO_GOAT -> level.sendParticles(ParticleTypes.SCULK_SOUL,
                    mob.getX(), mob.getY() + 1.0, mob.getZ(), 2, 0.3, 0.3, 0.3, 0.01);
            case SILK_SPIDER -> level.sendParticles(ParticleTypes.ITEM_COBWEB,
                    mob.getX(), mob.getY() + 0.35, mob.getZ(), 2, 0.35, 0.2, 0.35, 0.005);
            case BLOOM_CREEPER -> level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                    mob.getX(), mob.getY() + 0.7, mob.getZ(), 3, 0.35, 0.45, 0.35, 0.008);
            case IMPACT_HUSK -> level.sendParticles(ParticleTypes.CRIT,
                    mob.getX(), mob.getY() + 0.9, mob.getZ(),
                    Math.max(1, (int) Math.ceil(state.impactMomentum * 0.5f)),
                    0.3, 0.45, 0.3, 0.02);
            case SIGNAL_ENDERMAN -> {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        mob.getX(), mob.getY() + 1.4, mob.getZ(), 5, 0.34, 0.9, 0.34, 0.022);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        mob.getX(), mob.getY() + 1.15, mob.getZ(), 3, 0.3, 0.65, 0.3, 0.045);
                level.sendParticles(SIGNAL_DUST,
                        mob.getX(), mob.getEyeY(), mob.getZ(), 4, 0.22, 0.18, 0.22, 0.012);
            }
        }
    }

    /**
     * Each constant pairs its entity tag with the chance that a fresh ambient spawn of the
     * matching class receives it; 0.0125 means 1.25%.
     */
    private enum Variant {
        ECHO_GOAT(ECHO_GOAT_TAG, 0.05),
        SILK_SPIDER(SILK_SPIDER_TAG, 0.0125),
        BLOOM_CREEPER(BLOOM_CREEPER_TAG, 0.0125),
        IMPACT_HUSK(IMPACT_HUSK_TAG, 0.025),
        SIGNAL_ENDERMAN(SIGNAL_ENDERMAN_TAG, 0.015);

        private final String tag;
        private final double spawnChance;

        Variant(String tag, double spawnChance) {
            this.tag = tag;
            this.spawnChance = spawnChance;
        }

        /**
         * Class test for each tag; it must agree with eligibleVariant and the casts in
         * tickVariant.
         */
        private boolean matches(Entity entity) {
            return switch (this) {
                case ECHO_GOAT -> entity instanceof Goat;
                case SILK_SPIDER -> entity instanceof Spider;
                case BLOOM_CREEPER -> entity instanceof Creeper;
                case IMPACT_HUSK -> entity instanceof Husk;
                case SIGNAL_ENDERMAN -> entity instanceof EnderMan;
            };
        }
    }

    /**
     * Mutable per-mob state shared by the tick, damage and particle methods.
     */
    private static final class TrackedVariant {
        private WeakReference<Mob> mob;
        private Variant variant;
        private int behaviorCooldown;
        /**
         * -1 never equals a real timestamp, so the first visit always records the current value; a
         * value of 0 is then blocked by the greater-than-zero tests.
         */
        private int lastHurtTimestamp = -1;
        private int lastAttackTimestamp = -1;
        /**
         * Starts armed so a creeper's first qualifying swell can burst.
         */
        private boolean bloomBurstArmed = true;
        /**
         * Banked bonus damage from 0 to MAX_IMPACT_MOMENTUM; only husks use it.
         */
        private float impactMomentum;

        private TrackedVariant(Mob mob, Variant variant) {
            this.mob = new WeakReference<>(mob);
            this.variant = variant;
        }
    }
}
