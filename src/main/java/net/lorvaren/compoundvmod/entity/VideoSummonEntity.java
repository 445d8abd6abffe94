/*
 * Server-side flying summon that follows a player and fights for them. It must first be set up
 * through configure or configureRift, which write the owner, variant, lifetime, flock slot and
 * flag bits; without an owner the first server tick dissolves it. Each server tick then runs a
 * fixed chain: owner and upkeep checks, lifetime countdown, position clamp, a staggered target
 * rescan, steering, melee attack and guardian buffs. The plain fields targetUuid, attackCooldown
 * and the anchor coordinates exist only on the server, while variant, lifetime, flags and karma
 * values sit in synced entity data.
 */
package net.lorvaren.compoundvmod.entity;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.lorvaren.compoundvmod.power.ConduitPowerHandler;
import net.lorvaren.compoundvmod.power.ConduitVideoPowerHandler;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Angel or demon summon bound to a player.
 *
 * <p>The summon has no goal selector: it orbits its owner (or the rift anchor
 * for ultimate projections), picks a nearby threat, flies into melee range and
 * attacks it, and dissolves when its lifetime runs out or the owner can no
 * longer maintain it. Guardian angels also grant resistance to the owner and
 * allied players.</p>
 */
public final class VideoSummonEntity extends PathfinderMob {
    /**
     * Variant codes; configure maps any value other than DEMON to ANGEL.
     */
    public static final int ANGEL = 0;
    public static final int DEMON = 1;

    /**
     * Bits packed into DATA_FLAGS, for example guardian plus ultimate gives 1 | 4 = 5.
     */
    private static final int FLAG_GUARDIAN = 1;
    private static final int FLAG_MERCIFUL = 1 << 1;
    private static final int FLAG_ULTIMATE = 1 << 2;
    /**
     * A summon rescans only on ticks where tickCount % 10 equals flockIndex % 10, so flock members
     * 0, 1 and 2 search on different ticks.
     */
    private static final int TARGET_SCAN_INTERVAL = 10;
    /**
     * Squared distance for 32 blocks (1024); a non-ultimate summon farther than this from its
     * owner is teleported back beside them.
     */
    private static final int MAX_OWNER_DISTANCE_SQR = 32 * 32;

    /**
     * Entity-data keys, with their default values registered in defineSynchedData and real values
     * written by configure.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
        SynchedEntityData.defineId(VideoSummonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_REMAINING =
        SynchedEntityData.defineId(VideoSummonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FLOCK_INDEX =
        SynchedEntityData.defineId(VideoSummonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FLAGS =
        SynchedEntityData.defineId(VideoSummonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_KARMA =
        SynchedEntityData.defineId(VideoSummonEntity.class, EntityDataSerializers.INT);

    /**
     * Owner karma as last copied: set in configure and refreshed every 20 ticks in tick.
     */
    public int karma() { return this.entityData.get(DATA_KARMA); }

    private static final EntityDataAccessor<Integer> DATA_KARMA_INTENSITY =
        SynchedEntityData.defineId(VideoSummonEntity.class, EntityDataSerializers.INT);

    /**
     * Set only by configure; while it is null, owner() returns null and tick dissolves the summon.
     */
    @Nullable private UUID ownerUuid;
    /**
     * Chosen during the staggered scan, re-validated every tick by resolveTarget and cleared once
     * invalid.
     */
    @Nullable private UUID targetUuid;
    /**
     * Ticks until the next melee hit, counted down once per tick and reset by attack to 22 for
     * angels or 15 for demons.
     */
    private int attackCooldown;
    /**
     * Anchor centre and radius have meaning only for ultimate projections; configureRift
     * overwrites the default radius of 1.
     */
    private double anchorX;
    private double anchorY;
    private double anchorZ;
    private double anchorRadius = 1.0D;

    /**
     * Uses a flying move control with a maximum turn of 22 that hovers, plus no gravity, so the
     * summon floats instead of walking.
     */
    public VideoSummonEntity(EntityType<? extends VideoSummonEntity> type, Level level) {
        super(type, level);
        this.moveControl = new FlyingMoveControl(this, 22, true);
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    /**
     * Base attributes shared by both variants; configure later raises a demon's max health to 26.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 22.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.28D)
            .add(Attributes.FLYING_SPEED, 0.42D)
            .add(Attributes.ATTACK_DAMAGE, 3.0D)
            .add(Attributes.FOLLOW_RANGE, 24.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.35D);
    }

    /**
     * Intensity scales karma magnitude into 0..1000, capped at 1500: karma -900 gives 900 * 1000 /
     * 1500 = 600, karma 2000 is capped to 1500 and gives 1000. Lifetime is raised to at least 1
     * and flock index to at least 0.
     */
    public void configure(
        ServerPlayer owner,
        int variant,
        int lifetimeTicks,
        int flockIndex,
        boolean guardian,
        boolean merciful
    ) {
        this.ownerUuid = owner.getUUID();
        this.entityData.set(DATA_KARMA, ConduitPowerHandler.karma(owner));
        this.entityData.set(DATA_VARIANT, variant == DEMON ? DEMON : ANGEL);
        this.entityData.set(DATA_REMAINING, Math.max(1, lifetimeTicks));
        this.entityData.set(DATA_FLOCK_INDEX, Math.max(0, flockIndex));
        int magnitude = Math.min(1500, Math.abs(ConduitPowerHandler.karma(owner)));
        this.entityData.set(DATA_KARMA_INTENSITY, Math.round(magnitude * 1000.0F / 1500.0F));
        // Writing the flags replaces the whole field, including any ultimate bit, which is why
        // configureRift sets that bit only after calling this method.
        int flags = (guardian ? FLAG_GUARDIAN : 0) | (merciful ? FLAG_MERCIFUL : 0);
        this.entityData.set(DATA_FLAGS, flags);
        // Together with the empty checkDespawn, this keeps the summon from despawning naturally;
        // removal comes only from the lifetime and upkeep checks.
        this.setPersistenceRequired();
        this.setNoGravity(true);
        // Demons get a higher base max health of 26 and start full; angels start at their
        // attribute maximum of 22.
        if (variant == DEMON) {
            this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(26.0D);
            this.setHealth(26.0F);
        } else {
            this.setHealth(this.getMaxHealth());
        }
    }

    /**
     * Runs configure first because it rewrites DATA_FLAGS, then adds the ultimate bit and stores
     * the anchor. The radius is clamped to 1..32, so 50 becomes 32 and 0.5 becomes 1.
     */
    public void configureRift(
        ServerPlayer owner,
        int variant,
        int lifetimeTicks,
        int flockIndex,
        boolean guardian,
        boolean merciful,
        Vec3 anchor,
        double radius
    ) {
        this.configure(owner, variant, lifetimeTicks, flockIndex, guardian, merciful);
        this.entityData.set(DATA_FLAGS, this.entityData.get(DATA_FLAGS) | FLAG_ULTIMATE);
        this.anchorX = anchor.x;
        this.anchorY = anchor.y;
        this.anchorZ = anchor.z;
        this.anchorRadius = Mth.clamp(radius, 1.0D, 32.0D);
    }

    public int variant() { return this.entityData.get(DATA_VARIANT); }
    public int remainingTicks() { return this.entityData.get(DATA_REMAINING); }
    public int flockIndex() { return this.entityData.get(DATA_FLOCK_INDEX); }
    public int karmaIntensity() { return this.entityData.get(DATA_KARMA_INTENSITY); }
    public boolean guardian() { return (this.entityData.get(DATA_FLAGS) & FLAG_GUARDIAN) != 0; }
    public boolean merciful() { return (this.entityData.get(DATA_FLAGS) & FLAG_MERCIFUL) != 0; }
    public boolean ultimateProjection() { return (this.entityData.get(DATA_FLAGS) & FLAG_ULTIMATE) != 0; }
    @Nullable public UUID ownerUuid() { return this.ownerUuid; }

    /**
     * False for a null argument and for a summon whose owner was never set.
     */
    public boolean belongsTo(UUID owner) {
        return owner != null && owner.equals(this.ownerUuid);
    }

    /**
     * Defaults in place before configure runs; they are what an unconfigured summon reports.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VARIANT, ANGEL);
        builder.define(DATA_REMAINING, 1);
        builder.define(DATA_FLOCK_INDEX, 0);
        builder.define(DATA_FLAGS, 0);
        builder.define(DATA_KARMA_INTENSITY, 0);
        builder.define(DATA_KARMA, 0);
    }

    @Override
    protected void registerGoals() {
        // No goals: movement and targeting are driven from tick().
    }

    @Override
    public void checkDespawn() {}

    @Override
    public void tick() {
        super.tick();
        this.setNoGravity(true);
        this.resetFallDistance();
        // Clients stop after the base tick and the gravity reset; all behaviour below runs on the
        // server only.
        if (this.level().isClientSide()) return;
        ServerLevel level = (ServerLevel) this.level();
        ServerPlayer owner = this.owner(level);
        // The decremented lifetime is stored only once every check below has passed, so a summon
        // that dissolves this tick never writes it.
        int remaining = this.remainingTicks() - 1;
        // A missing, dead or other-dimension owner, or one who cannot hold constructs, ends the
        // summon without the demon damage burst.
        if (owner == null || !owner.isAlive() || owner.level() != level
                || !ConduitVideoPowerHandler.canMaintainVideoConstruct(owner)) {
            this.dissolveAndDiscard(level, owner, false);
            return;
        }
        // Natural expiry passes damagingBreak = true, so an expiring demon hurts valid targets
        // around it.
        if (remaining <= 0) {
            this.dissolveAndDiscard(level, owner, true);
            return;
        }
        // Per-summon upkeep check given the full configuration; failing it dissolves quietly like
        // a lost owner.
        boolean maintained = ConduitVideoPowerHandler.canMaintainVideoSummon(
            owner, this.variant(), this.flockIndex(), this.guardian(), this.merciful(), this.ultimateProjection()
        );
        if (!maintained) {
            this.dissolveAndDiscard(level, owner, false);
            return;
        }
        this.entityData.set(DATA_REMAINING, remaining);
        // Ultimate summons are clamped to the anchor volume; others are snapped to a 1.5-block
        // orbit point 1.25 above the owner and stopped once they stray past 32 blocks.
        if (this.ultimateProjection()) {
            this.keepInsideUltimateAnchor();
        } else if (this.distanceToSqr(owner) > MAX_OWNER_DISTANCE_SQR) {
            double angle = this.orbitAngle();
            this.setPos(owner.getX() + Math.cos(angle) * 1.5D, owner.getY() + 1.25D, owner.getZ() + Math.sin(angle) * 1.5D);
            this.setDeltaMovement(Vec3.ZERO);
        }

        // With TARGET_SCAN_INTERVAL 10 and flock index 2, the scan runs on ticks 2, 12, 22 and so
        // on, and the choice, or null, replaces the stored target.
        if (this.tickCount % TARGET_SCAN_INTERVAL == this.flockIndex() % TARGET_SCAN_INTERVAL) {
            LivingEntity target = this.chooseTarget(level, owner);
            this.targetUuid = target == null ? null : target.getUUID();
        }

        // Resolving every tick drops a dead or out-of-range target at once instead of waiting for
        // the next scan.
        LivingEntity target = this.resolveTarget(level, owner);
        // Once a second an angel taunts its current mob target within 12 blocks (144 = 12
        // squared), pulling that mob's attention onto the summon.
        if (target instanceof Mob mob && this.variant() == ANGEL && this.tickCount % 20 == 0
                && mob.canAttack(this) && this.distanceToSqr(mob) <= 144.0D) {
            mob.setTarget(this);
        }

        if (this.tickCount % 20 == 0) {
            this.entityData.set(DATA_KARMA, ConduitPowerHandler.karma(owner));
        }

        this.steer(owner, target);
        // Melee needs the cooldown at zero, a squared distance of at most 5 (about 2.24 blocks)
        // and line of sight.
        if (this.attackCooldown > 0) this.attackCooldown--;
        if (target != null && this.attackCooldown <= 0 && this.distanceToSqr(target) <= 5.0D && this.hasLineOfSight(target)) {
            this.attack(level, owner, target);
        }
        // Resistance lasts 28 ticks and is renewed every 20, so the buff overlaps and does not
        // lapse between pulses.
        if (this.variant() == ANGEL && this.guardian() && this.tickCount % 20 == 0) {
            this.guardOwnerAndAllies(level, owner);
        }
    }

    /**
     * Looks only among this level's players, so an owner who is offline or in another dimension
     * yields null.
     */
    @Nullable
    private ServerPlayer owner(ServerLevel level) {
        if (this.ownerUuid == null) return null;
        Player player = level.getPlayerByUUID(this.ownerUuid);
        return player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }

    @Nullable
    private LivingEntity resolveTarget(ServerLevel level, ServerPlayer owner) {
        if (this.targetUuid == null) return null;
        Entity entity = level.getEntity(this.targetUuid);
        if (entity instanceof LivingEntity living && this.validTarget(owner, living)) return living;
        this.targetUuid = null;
        return null;
    }

    /**
     * Priority is the mob the owner last hurt, then the owner's last attacker, each within 24
     * blocks of the owner unless ultimate; otherwise the nearest visible hostile, or mob targeting
     * the owner, in the search box. The ultimate box spans the anchor radius horizontally and
     * clamp(radius, 10, 20) vertically: radius 6 gives ±6 and ±10, radius 32 gives ±32 and ±20.
     */
    @Nullable
    private LivingEntity chooseTarget(ServerLevel level, ServerPlayer owner) {
        LivingEntity marked = owner.getLastHurtMob();
        if (this.validTarget(owner, marked) && (this.ultimateProjection() || owner.distanceToSqr(marked) <= 24.0D * 24.0D)) return marked;
        LivingEntity attacker = owner.getLastHurtByMob();
        if (this.validTarget(owner, attacker) && (this.ultimateProjection() || owner.distanceToSqr(attacker) <= 24.0D * 24.0D)) return attacker;
        AABB search = this.ultimateProjection()
            ? new AABB(this.anchorX, this.anchorY, this.anchorZ, this.anchorX, this.anchorY, this.anchorZ)
                .inflate(this.anchorRadius, Math.max(10.0D, Math.min(20.0D, this.anchorRadius)), this.anchorRadius)
            : owner.getBoundingBox().inflate(18.0D, 10.0D, 18.0D);
        List<LivingEntity> threats = level.getEntities(
            EntityTypeTest.forClass(LivingEntity.class),
            search,
            living -> this.validTarget(owner, living)
                && (living instanceof Enemy || (living instanceof Mob mob && mob.getTarget() == owner))
        );
        return threats.stream()
            .filter(this::hasLineOfSight)
            .min(Comparator.comparingDouble(this::distanceToSqr))
            .orElse(null);
    }

    /**
     * Null targets, such as an owner who has hurt no mob, fail here, as do the owner, this summon,
     * dead entities, spectators, other summons, allies and anything outside the ultimate circle.
     */
    private boolean validTarget(ServerPlayer owner, @Nullable LivingEntity target) {
        boolean legal = target != null && target != owner && target != this && target.isAlive()
            && !target.isSpectator() && !(target instanceof VideoSummonEntity)
            && !owner.isAlliedTo(target) && this.withinUltimateRadius(target.position());
        if (!legal) return false;
        // Ultimate projections only engage hostiles or mobs hunting the owner.
        if (this.ultimateProjection()) return target instanceof Enemy
            || (target instanceof Mob mob && mob.getTarget() == owner);
        return true;
    }

    /**
     * With a target, side = flockIndex - 1 puts slots 0, 1 and 2 at x offsets -0.42, 0 and +0.42,
     * with the outer two 0.16 higher. Without one it orbits: the ultimate radius is
     * clamp(anchorRadius * 0.22, 1.75, 3.4), so radius 10 gives 2.2 and radius 32 gives 3.4. The
     * height bobs by ±0.22, phase-shifted by 9 ticks per slot.
     */
    private void steer(ServerPlayer owner, @Nullable LivingEntity target) {
        if (target != null) {
            double side = this.flockIndex() - 1.0D;
            Vec3 desired = target.getEyePosition().add(side * 0.42D, 0.15D + Math.abs(side) * 0.16D, 0.0D);
            double speed = this.variant() == DEMON ? 1.42D : 1.24D;
            this.getMoveControl().setWantedPosition(desired.x, desired.y, desired.z, speed);
            this.getLookControl().setLookAt(target, 90.0F, 90.0F);
            return;
        }
        double angle = this.orbitAngle();
        double radius = this.ultimateProjection() ? Math.min(3.4D, Math.max(1.75D, this.anchorRadius * 0.22D))
            : this.variant() == DEMON ? 2.15D : 1.75D;
        Vec3 center = this.ultimateProjection() ? this.anchorCenter() : owner.position();
        double hoverHeight = this.ultimateProjection() ? 2.15D : 1.35D;
        Vec3 desired = center.add(Math.cos(angle) * radius, hoverHeight + Mth.sin((this.tickCount + this.flockIndex() * 9) * 0.12F) * 0.22D, Math.sin(angle) * radius);
        this.getMoveControl().setWantedPosition(desired.x, desired.y, desired.z, 0.92D);
        if (this.ultimateProjection()) this.getLookControl().setLookAt(this.anchorX, this.anchorY + 1.0D, this.anchorZ, 80.0F, 80.0F);
        else this.getLookControl().setLookAt(owner, 80.0F, 80.0F);
    }

    /**
     * Horizontal test only; the 1e-6 slack keeps points exactly on the rim inside. Non-ultimate
     * summons accept any position.
     */
    private boolean withinUltimateRadius(Vec3 position) {
        if (!this.ultimateProjection()) return true;
        double dx = position.x - this.anchorX;
        double dz = position.z - this.anchorZ;
        return dx * dx + dz * dz <= this.anchorRadius * this.anchorRadius + 1.0E-6D;
    }

    private Vec3 anchorCenter() {
        return new Vec3(this.anchorX, this.anchorY, this.anchorZ);
    }

    /**
     * The summon may stay within the anchor radius horizontally and within max(12, radius)
     * vertically. Otherwise it is placed 1.6 above the anchor on its current bearing at min(2.5,
     * 0.45 * radius): radius 4 gives 1.8, radius 10 gives 2.5. Exactly at the centre, atan2 has no
     * bearing, so the orbit angle is used.
     */
    private void keepInsideUltimateAnchor() {
        double dx = this.getX() - this.anchorX;
        double dz = this.getZ() - this.anchorZ;
        double horizontalSqr = dx * dx + dz * dz;
        double verticalLimit = Math.max(12.0D, this.anchorRadius);
        if (horizontalSqr <= this.anchorRadius * this.anchorRadius && Math.abs(this.getY() - this.anchorY) <= verticalLimit) return;
        double angle = horizontalSqr > 1.0E-6D ? Math.atan2(dz, dx) : this.orbitAngle();
        double resetRadius = Math.min(2.5D, this.anchorRadius * 0.45D);
        this.setPos(this.anchorX + Math.cos(angle) * resetRadius, this.anchorY + 1.6D, this.anchorZ + Math.sin(angle) * resetRadius);
        this.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Advances 0.075 rad per tick (about 84 ticks per turn) and offsets each slot by 120 degrees
     * so three summons spread evenly.
     */
    private double orbitAngle() {
        return this.tickCount * 0.075D + this.flockIndex() * ((Math.PI * 2.0D) / 3.0D);
    }

    /**
     * Angels never deal lethal damage: a target at 1.5 health takes min(1.35, 0.5) = 0.5, and one
     * at 1 health gets 0, which skips hurtServer. Karma is recorded only when the hit lands, but
     * slowness, weakness and knockback apply even at zero damage. Merciful angels trade damage
     * (0.8) for longer, stronger debuffs (70 ticks, level 1 against 40 ticks, level 0). Demons
     * deal a flat 3.2.
     */
    private void attack(ServerLevel level, ServerPlayer owner, LivingEntity target) {
        boolean angel = this.variant() == ANGEL;
        float rawDamage = angel ? (this.merciful() ? 0.8F : 1.35F) : 3.2F;
        float damage = angel ? Math.min(rawDamage, Math.max(0.0F, target.getHealth() - 1.0F)) : rawDamage;
        boolean hurt = damage > 0.0F && target.hurtServer(level, level.damageSources().indirectMagic(this, owner), damage);
        if (hurt) ConduitVideoPowerHandler.recordVideoKarmaHit(owner, target, angel);
        if (angel) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, this.merciful() ? 70 : 40, this.merciful() ? 1 : 0, false, true, true), owner);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, this.merciful() ? 70 : 40, this.merciful() ? 1 : 0, false, true, true), owner);
            target.knockback(this.merciful() ? 0.70D : 0.38D, this.getX() - target.getX(), this.getZ() - target.getZ(), level.damageSources().indirectMagic(this, owner), damage);
        } else {
            target.knockback(0.42D, this.getX() - target.getX(), this.getZ() - target.getZ(), level.damageSources().indirectMagic(this, owner), damage);
        }
        if (target instanceof Mob mob && mob.canAttack(this)) mob.setTarget(this);
        this.attackCooldown = angel ? 22 : 15;
        ConduitVideoPowerHandler.emitConstructVfx(level, this, target.getId(), this.getEyePosition(), target.getEyePosition(), angel, false, 9, this.flockIndex());
        ConduitVideoPowerHandler.playVideoConstructImpactSound(level, this.blockPosition(), angel, owner.getUUID(), 0.34F, 1.24F, 0.74F);
    }

    /**
     * Only non-ultimate guardians buff: the owner and allied living players within 6 blocks of the
     * owner's box.
     */
    private void guardOwnerAndAllies(ServerLevel level, ServerPlayer owner) {
        if (this.ultimateProjection()) return;
        owner.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 28, 0, false, false, true), owner);
        for (ServerPlayer ally : level.getEntities(
            EntityTypeTest.forClass(ServerPlayer.class),
            owner.getBoundingBox().inflate(6.0D),
            other -> other != owner && other.isAlive() && owner.isAlliedTo(other)
        )) {
            ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 28, 0, false, false, true), owner);
        }
    }

    /**
     * Effects play on every dissolve; demons breaking with damagingBreak also hit valid targets
     * within 2.25 blocks for 1.5. The filter needs a non-null owner, so an ownerless summon deals
     * no damage.
     */
    private void dissolveAndDiscard(ServerLevel level, @Nullable ServerPlayer owner, boolean damagingBreak) {
        boolean angel = this.variant() == ANGEL;
        ConduitVideoPowerHandler.emitConstructVfx(level, this, -1, this.position().add(0.0D, 0.8D, 0.0D), this.position(), angel, true, 12, this.flockIndex());
        if (!angel && damagingBreak) {
            for (LivingEntity target : level.getEntities(
                EntityTypeTest.forClass(LivingEntity.class),
                this.getBoundingBox().inflate(2.25D),
                living -> owner != null && this.validTarget(owner, living)
            )) {
                if (target.hurtServer(level, level.damageSources().indirectMagic(this, owner), 1.5F)) {
                    ConduitVideoPowerHandler.recordVideoKarmaHit(owner, target, false);
                }
                target.knockback(0.35D, this.getX() - target.getX(), this.getZ() - target.getZ(), level.damageSources().indirectMagic(this, owner), 1.5F);
            }
        }
        this.discard();
    }

    /**
     * Lethal damage dissolves the summon at once, so a slain demon also releases its damaging
     * burst.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        boolean result = super.hurtServer(level, source, damage);
        if (result && !this.isAlive()) this.dissolveAndDiscard(level, this.owner(level), true);
        return result;
    }

    /**
     * Neither pushed by nor pushing other entities, so crowds and the owner cannot shove it out of
     * formation; it renders out to 128 blocks.
     */
    @Override public boolean isPushable() { return false; }
    @Override protected void doPush(Entity entity) {}
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 128.0D * 128.0D; }
}
