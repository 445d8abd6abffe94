/*
 * Implements a player-bound clone mob that has no AI goals and is driven on each server tick by
 * SplinterPowerHandler.tickClone. The owner's profile, the current command and the body index live
 * in synced entity data so clients see them. The owner UUID, attack cooldown and anchor point are
 * plain server-side fields. configure is meant to run on the server after the clone is placed,
 * since it records the owner, resets the command to FOLLOW and takes the current position as the
 * anchor. Clones do not despawn by themselves, pick up or hold items, give experience, or take
 * hurt from clones with the same owner.
 */
package net.lorvaren.compoundvmod.entity;

import java.util.UUID;

import net.lorvaren.compoundvmod.power.SplinterCommand;
import net.lorvaren.compoundvmod.power.SplinterPowerHandler;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class SplinterCloneEntity extends PathfinderMob {
    /**
     * Starts as an unresolved profile for the nil UUID until configure stores the owner's resolved
     * profile.
     */
    private static final EntityDataAccessor<ResolvableProfile> DATA_PROFILE =
        SynchedEntityData.defineId(SplinterCloneEntity.class, EntityDataSerializers.RESOLVABLE_PROFILE);
    /**
     * Written as the enum ordinal and read back through SplinterCommand.byId, so both must agree
     * on the numbering of the constants.
     */
    private static final EntityDataAccessor<Integer> DATA_COMMAND =
        SynchedEntityData.defineId(SplinterCloneEntity.class, EntityDataSerializers.INT);
    /**
     * Defaults to 1, and both configure and setBodyIndex clamp it to at least 1.
     */
    private static final EntityDataAccessor<Integer> DATA_BODY_INDEX =
        SynchedEntityData.defineId(SplinterCloneEntity.class, EntityDataSerializers.INT);

    /**
     * Null until configure runs. It is not synced, so belongsTo returns false and owner returns
     * null before then.
     */
    private @Nullable UUID ownerUuid;
    /**
     * Measured in ticks. The setter keeps it at zero or above.
     */
    private int attackCooldown;
    /**
     * Set to the clone's position by configure and afterwards only changed through setAnchor.
     */
    private double anchorX;
    private double anchorY;
    private double anchorZ;

    public SplinterCloneEntity(EntityType<? extends SplinterCloneEntity> type, Level level) {
        super(type, level);
        // Killing a clone yields no experience.
        this.xpReward = 0;
        this.setCanPickUpLoot(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 10.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.31D)
            .add(Attributes.ATTACK_DAMAGE, 2.5D)
            .add(Attributes.FOLLOW_RANGE, 24.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.10D);
    }

    /**
     * Capacity becomes both max health and current health, floored at 1. Example: bodyCapacity 0.4
     * gives max health 1.0 and health 1.0, and bodyIndex 0 is stored as 1.
     */
    public void configure(ServerPlayer owner, int bodyIndex, float bodyCapacity) {
        this.ownerUuid = owner.getUUID();
        this.entityData.set(DATA_PROFILE, ResolvableProfile.createResolved(owner.getGameProfile()));
        this.entityData.set(DATA_BODY_INDEX, Math.max(1, bodyIndex));
        this.entityData.set(DATA_COMMAND, SplinterCommand.FOLLOW.ordinal());
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(1.0D, bodyCapacity));
        this.setHealth(Math.max(1.0F, bodyCapacity));
        // The anchor is the position at call time, so the clone should already be placed where it
        // belongs.
        this.setAnchor(this.position().x, this.position().y, this.position().z);
    }

    public ResolvableProfile profile() {
        return this.entityData.get(DATA_PROFILE);
    }

    public SplinterCommand command() {
        return SplinterCommand.byId(this.entityData.get(DATA_COMMAND));
    }

    public void setCommand(SplinterCommand command) {
        this.entityData.set(DATA_COMMAND, command.ordinal());
    }

    public int bodyIndex() {
        return this.entityData.get(DATA_BODY_INDEX);
    }

    public void setBodyIndex(int index) {
        this.entityData.set(DATA_BODY_INDEX, Math.max(1, index));
    }

    public @Nullable UUID ownerUuid() {
        return this.ownerUuid;
    }

    /**
     * Returns false for a null argument and for an unconfigured clone, since equals(null) is
     * false.
     */
    public boolean belongsTo(UUID owner) {
        return owner != null && owner.equals(this.ownerUuid);
    }

    /**
     * Searches the whole server's player list, so the level only supplies the server. The result
     * is null while the owner is offline or unset.
     */
    public @Nullable ServerPlayer owner(ServerLevel level) {
        return this.ownerUuid == null ? null : level.getServer().getPlayerList().getPlayer(this.ownerUuid);
    }

    public int attackCooldown() {
        return this.attackCooldown;
    }

    public void setAttackCooldown(int ticks) {
        this.attackCooldown = Math.max(0, ticks);
    }

    /**
     * Example: a cooldown of 3 reaches 0 after three calls and then stays at 0.
     */
    public void tickAttackCooldown() {
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
    }

    public void setAnchor(double x, double y, double z) {
        this.anchorX = x;
        this.anchorY = y;
        this.anchorZ = z;
    }

    public double anchorX() {
        return this.anchorX;
    }

    public double anchorY() {
        return this.anchorY;
    }

    public double anchorZ() {
        return this.anchorZ;
    }

    /**
     * Health is read before the max changes and then clipped to the new max, so a shrink cuts
     * health but a growth does not heal. Example: health 8 with capacity 5 gives 5/5, while
     * capacity 12 gives 8/12, and capacity 0 gives max 1.
     */
    public void setBodyCapacity(float capacity) {
        float health = this.getHealth();
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(1.0D, capacity));
        this.setHealth(Math.min(health, this.getMaxHealth()));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PROFILE, ResolvableProfile.createUnresolved(Util.NIL_UUID));
        builder.define(DATA_COMMAND, SplinterCommand.FOLLOW.ordinal());
        builder.define(DATA_BODY_INDEX, 1);
    }

    @Override
    protected void registerGoals() {
        // Controlled externally by SplinterPowerHandler.
    }

    @Override
    public void checkDespawn() {
        // Explicitly controlled entities should never vanish on their own.
    }

    @Override
    public void tick() {
        // Vanilla ticking runs first; the handler then acts only on the server, because tickClone
        // is never called on the client.
        super.tick();
        if (!this.level().isClientSide()) {
            SplinterPowerHandler.tickClone(this);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        Entity attacker = source.getEntity();
        // Hits from a sibling clone of the same owner are refused with false before any damage is
        // applied. Hits from the owner and from all other sources go through normally.
        if (attacker instanceof SplinterCloneEntity other && this.ownerUuid != null && other.belongsTo(this.ownerUuid)) {
            return false;
        }
        return super.hurtServer(level, source, damage);
    }

    @Override
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
        return false;
    }

    @Override
    public boolean canHoldItem(ItemStack stack) {
        return false;
    }
}
