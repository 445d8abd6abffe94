/*
 * Fires a homing projectile for a server player whose video power is active. configure sets the
 * owner, an optional target, damage and the non-lethal flag, and puts the variant, blade index and
 * scaled karma into synced data so clients can read them. Each server tick checks the owner and
 * the lifetime, re-resolves the target by UUID, and makes at most one search for a new target
 * before steering the velocity toward the target's eyes. Movement is applied by hand without
 * gravity, and a server-side hit test on the move vector triggers the hit handlers. The hit
 * handlers damage the target, record karma, play effects and discard the projectile.
 */
package net.lorvaren.compoundvmod.entity;

import java.util.Comparator;
import java.util.UUID;

import net.lorvaren.compoundvmod.power.ConduitPowerHandler;
import net.lorvaren.compoundvmod.power.ConduitVideoPowerHandler;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class VideoBladeProjectileEntity extends Projectile {
    /**
     * configure turns any variant other than INFAMOUS into HERO.
     */
    public static final int HERO = 0;
    public static final int INFAMOUS = 1;

    /**
     * tick compares this limit with tickCount, so the projectile lives through tick 64 and is
     * discarded on tick 65.
     */
    private static final int MAX_LIFETIME = 64;
    /**
     * Blocks added on each side of the bounding box for the single search for a new target.
     */
    private static final double RETARGET_RANGE = 8.0D;
    private static final EntityDataAccessor<Integer> DATA_VARIANT = SynchedEntityData.defineId(VideoBladeProjectileEntity.class,
        EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_BLADE_INDEX = SynchedEntityData.defineId(VideoBladeProjectileEntity.class,
        EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_KARMA_INTENSITY = SynchedEntityData.defineId(VideoBladeProjectileEntity.class,
        EntityDataSerializers.INT);

    /**
     * Kept as a UUID so the target is looked up again every tick, and set to null once it stops
     * being valid.
     */
    @Nullable private UUID targetUuid;
    private float damage = 2.4F;
    private boolean nonLethal;
    /**
     * Set after the first search even if it found nothing, so there is never a second search.
     */
    private boolean hasRetargeted;

    public VideoBladeProjectileEntity(EntityType<? extends VideoBladeProjectileEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    /**
     * Until this runs there is no owner, so the first server tick discards the projectile.
     */
    public void configure(ServerPlayer owner, @Nullable LivingEntity target, int variant, int bladeIndex, float damage, boolean nonLethal) {
        this.setOwner(owner);
        this.targetUuid = target == null ? null : target.getUUID();
        this.entityData.set(DATA_VARIANT, variant == INFAMOUS ? INFAMOUS : HERO);
        // A negative blade index is clamped to 0.
        this.entityData.set(DATA_BLADE_INDEX, Math.max(0, bladeIndex));
        int magnitude = Math.min(1500, Math.abs(ConduitPowerHandler.karma(owner)));
        // Karma magnitude, capped at 1500, is mapped to 0..1000. For example, karma -750 gives 750
        // and stores 500, and karma 3000 is capped to 1500 and stores 1000.
        this.entityData.set(DATA_KARMA_INTENSITY, Math.round((float) magnitude * 1000.0F / 1500.0F));
        // Damage never goes below 0.1.
        this.damage = Math.max(0.1F, damage);
        this.nonLethal = nonLethal;
        this.setNoGravity(true);
    }

    public int variant() {
        return this.entityData.get(DATA_VARIANT);
    }

    public int bladeIndex() {
        return this.entityData.get(DATA_BLADE_INDEX);
    }

    public int karmaIntensity() {
        return this.entityData.get(DATA_KARMA_INTENSITY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_VARIANT, HERO);
        builder.define(DATA_BLADE_INDEX, 0);
        builder.define(DATA_KARMA_INTENSITY, 0);
    }

    @Override
    public void tick() {
        super.tick();
        this.setNoGravity(true);

        if (!this.level().isClientSide()) {
            ServerLevel level = (ServerLevel) this.level();
            Entity owner = this.getOwner();
            // The projectile ends if the owner is not a living ServerPlayer, has left video mode,
            // or the lifetime has run out.
            if (!(owner instanceof ServerPlayer player) || !player.isAlive() || !ConduitVideoPowerHandler.isVideoMode(player) || this.tickCount > MAX_LIFETIME) {
                this.discard();
                return;
            }

            LivingEntity target = this.resolveTarget(level, player);
            // resolveTarget has already cleared a stale UUID, so a lost target gets one search for
            // a replacement.
            if (target == null && !this.hasRetargeted) {
                target = this.findRetarget(level, player);
                this.hasRetargeted = true;
                this.targetUuid = target == null ? null : target.getUUID();
            }
            if (target != null) {
                this.steerToward(target);
            }
        }

        HitResult hit = null;
        // The hit test runs only on the server. Clients just move the projectile by the velocity
        // they were sent.
        if (!this.level().isClientSide()) {
            // This runs before the move, so the ray covers the segment the projectile is about to
            // travel.
            hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        }
        Vec3 movement = this.getDeltaMovement();
        this.setPos(this.position().add(movement));
        this.applyEffectsFromBlocks();
        // The isAlive check skips hit handling if the projectile was removed during the move.
        if (hit != null && this.isAlive() && hit.getType() != HitResult.Type.MISS) {
            this.hitTargetOrDeflectSelf(hit);
        }
        ProjectileUtil.rotateTowardsMovement(this, 0.45F);
    }

    /**
     * Blends the current direction with the direction to the target, then sets a fixed speed. With
     * steering 0.12, current (1,0,0) and desired (0,1,0), the blend is (0.88,0.12,0), which
     * normalizes to about (0.991,0.135,0) and is then scaled to 0.88 (HERO) or 0.96 (INFAMOUS).
     */
    private void steerToward(LivingEntity target) {
        Vec3 desired = target.getEyePosition().subtract(this.position());
        // A target at the projectile's own position gives no direction, so the velocity is left
        // unchanged.
        if (desired.lengthSqr() < 1.0E-5D) {
            return;
        }
        desired = desired.normalize();
        Vec3 current = this.getDeltaMovement();
        // A projectile that is not moving turns straight to the target.
        if (current.lengthSqr() < 1.0E-5D) {
            current = desired;
        } else {
            current = current.normalize();
        }
        // Steering is gentler for the first 5 ticks, so the launch direction mostly holds at
        // first.
        double steering = this.tickCount < 5 ? 0.065D : 0.12D;
        Vec3 corrected = current.scale(1.0D - steering).add(desired.scale(steering));
        if (corrected.lengthSqr() > 1.0E-5D) {
            double speed = this.variant() == INFAMOUS ? 0.96D : 0.88D;
            this.setDeltaMovement(corrected.normalize().scale(speed));
            // Makes the changed velocity get sent to clients.
            this.needsSync = true;
        }
    }

    @Nullable
    private LivingEntity resolveTarget(ServerLevel level, ServerPlayer owner) {
        if (this.targetUuid == null) {
            return null;
        }
        Entity entity = level.getEntity(this.targetUuid);
        // The entity must be loaded, living and a valid target. Otherwise the UUID is cleared so
        // later ticks skip the lookup.
        if (entity instanceof LivingEntity living && this.validTarget(owner, living)) {
            return living;
        }
        this.targetUuid = null;
        return null;
    }

    @Nullable
    private LivingEntity findRetarget(ServerLevel level, ServerPlayer owner) {
        return level.getEntities(EntityTypeTest.forClass(LivingEntity.class), this.getBoundingBox().inflate(RETARGET_RANGE),
                living -> this.validTarget(owner, living)).stream().min(
                Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    /**
     * Rejects the owner, dead entities, spectators, video summons and anything allied to the
     * owner.
     */
    private boolean validTarget(ServerPlayer owner, LivingEntity target) {
        return target != owner && target.isAlive() && !target.isSpectator() && !(target instanceof VideoSummonEntity)
                && !owner.isAlliedTo(target);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        if (!(entity instanceof LivingEntity) || !super.canHitEntity(entity) || entity instanceof VideoBladeProjectileEntity
                || entity instanceof VideoSummonEntity) {
            return false;
        }
        Entity owner = this.getOwner();
        // When the owner is not a ServerPlayer, only the checks above apply.
        return !(owner instanceof ServerPlayer player) || !(entity instanceof LivingEntity living) || this.validTarget(player, living);
    }

    @Override
    protected void onHitEntity(EntityHitResult hitResult) {
        super.onHitEntity(hitResult);
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        Entity owner = this.getOwner();
        Entity target = hitResult.getEntity();
        float applied = this.damage;
        if (this.nonLethal && target instanceof LivingEntity living) {
            // In non-lethal mode damage is capped at health minus 1. With 3.0 health, 2.4 becomes
            // 2.0. With 1.0 health the cap is 0, so hurtServer is not called.
            applied = Math.min(applied, Math.max(0.0F, living.getHealth() - 1.0F));
        }
        // The owner is credited as the attacker only if it is a LivingEntity.
        boolean hurt = applied > 0.0F && target.hurtServer(level, level.damageSources().mobProjectile(this, owner instanceof LivingEntity livingOwner ? livingOwner : null), applied);
        // Karma is recorded only when the damage actually went through, flagged by whether the
        // blade is HERO.
        if (hurt && owner instanceof ServerPlayer player && target instanceof LivingEntity livingTarget) {
            ConduitVideoPowerHandler.recordVideoKarmaHit(player, livingTarget, this.variant() == HERO);
        }
        // These effects are applied even if the damage was capped to zero. Slowness uses amplifier
        // 1 and weakness amplifier 0, both for 45 ticks.
        if (this.nonLethal && target instanceof LivingEntity affected) {
            affected.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 1, false, true, true), owner == null ? this : owner);
            affected.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 45, 0, false, true, true), owner == null ? this : owner);
        }
        // The burst plays whether or not the damage went through.
        this.burst(level, target.getId(), hitResult.getLocation());
    }

    @Override
    protected void onHitBlock(BlockHitResult hitResult) {
        super.onHitBlock(hitResult);
        if (this.level() instanceof ServerLevel level) {
            this.burst(level, -2, hitResult.getLocation());
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        super.onHit(hitResult);
        // super.onHit hands off to onHitEntity or onHitBlock. The discard comes after, so any hit
        // ends the projectile.
        this.discard();
    }

    private void burst(ServerLevel level, int targetId, Vec3 position) {
        boolean good = this.variant() == HERO;
        // The effect runs from the projectile's current position to the impact point.
        ConduitVideoPowerHandler.emitBladeImpactVfx(level, this, targetId, this.position(), position, good, this.bladeIndex());
        Entity owner = this.getOwner();
        // The sound is keyed to the owner's UUID, or to the projectile's own UUID when there is no
        // owner.
        ConduitVideoPowerHandler.playVideoConstructImpactSound(level, this.blockPosition(), good,
                owner == null ? this.getUUID() : owner.getUUID(), 0.4F, 1.3F, 0.76F);
    }

    @Override
    public boolean isOnFire() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 16384 is 128 squared, so the projectile renders within 128 blocks.
        return distance < 16384.0D;
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // Copies the spawn velocity onto the client entity, so its client-side movement matches
        // from the first tick.
        this.setDeltaMovement(packet.getMovement());
    }
}
