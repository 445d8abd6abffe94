/*
 * Keeps a stationary rift alive for a server player and gives it a limited life. configure records
 * the owner's UUID and syncs the variant, the remaining ticks, a radius clamped to 1..32 and the
 * karma intensity for clients. Each server tick counts down and discards the rift once the owner
 * is gone, dead, in another level or no longer allowed to keep this variant, or once the countdown
 * reaches zero. The rift ignores damage, cannot be pushed, and its render distance grows with its
 * radius.
 */
package net.lorvaren.compoundvmod.entity;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class VideoRiftEntity extends Entity {
    /**
     * configure turns any variant other than DEMON into ANGEL.
     */
    public static final int ANGEL = 0;
    public static final int DEMON = 1;

    private static final float MIN_RADIUS = 1.0F;
    private static final float MAX_RADIUS = 32.0F;

    private static final EntityDataAccessor<Integer> DATA_VARIANT = SynchedEntityData.defineId(VideoRiftEntity.class,
        EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_REMAINING = SynchedEntityData.defineId(VideoRiftEntity.class,
        EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.defineId(VideoRiftEntity.class,
        EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_KARMA_INTENSITY = SynchedEntityData.defineId(VideoRiftEntity.class,
        EntityDataSerializers.INT);

    /**
     * Not saved. A rift loaded from disk keeps this null and is discarded on its first server
     * tick.
     */
    @Nullable
    private UUID ownerUuid;

    public VideoRiftEntity(EntityType<? extends VideoRiftEntity> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void configure(ServerPlayer player, int variant, int lifetimeTicks, float radius) {
        this.ownerUuid = player.getUUID();
        this.entityData.set(DATA_VARIANT, variant == DEMON ? DEMON : ANGEL);
        // The lifetime is at least 1 tick.
        this.entityData.set(DATA_REMAINING, Math.max(1, lifetimeTicks));
        this.entityData.set(DATA_RADIUS, Mth.clamp(radius, MIN_RADIUS, MAX_RADIUS));
        int magnitude = Math.min(1500, Math.abs(ConduitPowerHandler.karma(player)));
        // Same scaling as the blade projectile: karma 750 stores 500, and any magnitude of 1500 or
        // more stores 1000.
        this.entityData.set(DATA_KARMA_INTENSITY, Math.round((float) magnitude * 1000.0F / 1500.0F));
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
    }

    public int variant() {
        return this.entityData.get(DATA_VARIANT);
    }

    public int remainingTicks() {
        return this.entityData.get(DATA_REMAINING);
    }

    public float radius() {
        return this.entityData.get(DATA_RADIUS);
    }

    public int karmaIntensity() {
        return this.entityData.get(DATA_KARMA_INTENSITY);
    }

    @Nullable
    public UUID ownerUuid() {
        return this.ownerUuid;
    }

    /**
     * A null argument, or a rift with no owner, never matches.
     */
    public boolean belongsTo(@Nullable UUID ownerUuid) {
        return ownerUuid != null && ownerUuid.equals(this.ownerUuid);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_VARIANT, ANGEL);
        builder.define(DATA_REMAINING, 1);
        // Default radius used until configure runs.
        builder.define(DATA_RADIUS, 20.0F);
        builder.define(DATA_KARMA_INTENSITY, 0);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput valueInput) {
        // Rift state is not persisted.
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput valueOutput) {
        // Rift state is not persisted.
    }

    @Override
    public void tick() {
        super.tick();
        // These are set again every tick so the rift stays fixed in place.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
        if (this.level().isClientSide()) {
            return;
        }

        ServerLevel level = (ServerLevel) this.level();
        ServerPlayer owner = this.owner(level);
        // The decrement comes before the checks, so a lifetime of N is discarded on the Nth server
        // tick. A lifetime of 1 ends on the first tick.
        int remaining = this.remainingTicks() - 1;
        // The owner moving to another level also ends the rift.
        if (owner == null || !owner.isAlive() || owner.level() != level
            || !ConduitVideoPowerHandler.canMaintainVideoRift(owner, this.variant()) || remaining <= 0) {
            this.discard();
            return;
        }
        // Written back so clients see the countdown.
        this.entityData.set(DATA_REMAINING, remaining);
    }

    @Nullable
    private ServerPlayer owner(ServerLevel level) {
        // Only finds players in this level, so an owner elsewhere resolves to null.
        if (this.ownerUuid == null) {
            return null;
        }
        Player player = level.getPlayerByUUID(this.ownerUuid);
        return player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The range is at least 128 blocks and is 8 times the radius above that. Radius 32 gives
        // 256 blocks, a squared threshold of 65536.
        double range = Math.max(128.0D, this.radius() * 8.0D);
        return distance < range * range;
    }
}
