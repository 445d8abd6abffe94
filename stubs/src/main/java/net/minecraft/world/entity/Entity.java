// Stand-in for Minecraft's Entity: plain state (id, UUID, position, rotation, motion, tags, passengers, fire), no simulation.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements UniquelyIdentifyable, AttachmentTarget {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private int id = ENTITY_COUNTER.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    public boolean hurtMarked;
    public boolean needsSync;
    public double fallDistance;
    public int tickCount;
    public int invulnerableTime;
    public boolean isInPowderSnow;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private Component customName;
    private boolean customNameVisible;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = this.getMaxAirSupply();
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean invisible;
    private boolean glowingTag;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    // --- identity -----------------------------------------------------------------------------

    public int getId() {
        return this.id;
    }


    public void setId(int id) {
        this.id = id;
    }

    @Override
    public UUID getUUID() {
        return this.uuid;
    }

    public EntityType<?> getType() {
        return this.type;
    }

    public Level level() {
        return this.level;
    }


    public RandomSource getRandom() {
        return this.random;
    }

    public DamageSources damageSources() {
        return this.level.damageSources();
    }

    public Component getName() {
        return this.customName != null ? this.customName : this.type.getDescription();
    }

    public Component getDisplayName() {
        // Unlike Minecraft, this adds no team colouring or hover text and just returns getName.
        return this.getName();
    }

    public Component getCustomName() {
        return this.customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    @Override
    public Map<AttachmentType<?>, Object> attachmentMap() {
        return this.attachments;
    }

    public Set<String> entityTags() {
        return this.tags;
    }

    public boolean addTag(String tag) {
        return this.tags.size() < 1024 && this.tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return this.tags.remove(tag);
    }

    // --- ticking and removal --------------------------------------------------------------------

    public void tick() {
        // Unlike Minecraft, whose tick runs a base tick with burn damage, fluid, portal and
        // freezing updates, this only records the previous position and rotation, counts the tick,
        // burns down fire and moves each passenger above the vehicle. Fire drops by 4 per tick
        // when the entity is fire immune, floored at 0, and by 1 otherwise.
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        this.xRotO = this.xRot;
        this.yRotO = this.yRot;
        this.tickCount++;
        if (this.remainingFireTicks > 0) {
            this.remainingFireTicks = this.fireImmune() ? Math.max(0, this.remainingFireTicks - 4) : this.remainingFireTicks - 1;
        }
        for (Entity passenger : this.passengers) {
            passenger.setPos(this.position.add(this.getPassengerAttachmentPoint(passenger, this.getDimensions(this.pose), 1.0F)));
        }
    }

    public void remove(RemovalReason reason) {
        if (this.removalReason == null) {
            this.removalReason = reason;
        }
        if (reason.shouldDestroy()) {
            this.ejectPassengers();
        }
        this.stopRiding();
    }

    public void discard() {
        this.remove(RemovalReason.DISCARDED);
    }

    public boolean isRemoved() {
        return this.removalReason != null;
    }


    public boolean isAlive() {
        return !this.isRemoved();
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean isInvulnerable() {
        return this.invulnerable;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this.type).is(tag);
    }

    public boolean fireImmune() {
        return this.type.fireImmune();
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // The radius is fixed at 64 blocks and compared against the squared distance, whereas
        // Minecraft scales it by bounding-box size and view scale.
        return distance < 64.0D * 64.0D;
    }

    /**
     * Empty here, so no position, rotation, id or UUID is taken from the packet as Minecraft does.
     */
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
    }

    public void makeStuckInBlock(BlockState state, Vec3 speedMultiplier) {
        // Only the fall distance is reset and the speed multiplier is ignored, whereas Minecraft
        // stores the multiplier to slow later movement.
        this.resetFallDistance();
    }

    protected void applyEffectsFromBlocks() {
    }

    /** Sounds are inert in the stand-in. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        // Unlike Minecraft, this copies the stack and sets no default pickup delay on the dropped
        // item.
        ItemEntity item = new ItemEntity(level, this.getX(), this.getY(), this.getZ(), stack.copy());
        level.addFreshEntity(item);
        return item;
    }

    // --- position and size --------------------------------------------------------------------

    public double getX() {
        return this.position.x;
    }

    public double getY() {
        return this.position.y;
    }

    public double getZ() {
        return this.position.z;
    }

    public Vec3 position() {
        return this.position;
    }

    public void setPos(double x, double y, double z) {
        this.setPos(new Vec3(x, y, z));
    }

    public void setPos(Vec3 pos) {
        this.position = pos;
    }

    /** Places the entity and its previous position at once, so a fresh entity does not interpolate from the origin. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        this.setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.setYRot(yRot);
        this.setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        this.snapTo(x, y, z, this.yRot, this.xRot);
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives, float yRot, float xRot,
            boolean resetCamera) {
        // The relative flags and resetCamera are ignored, so the values given are always absolute,
        // unlike Minecraft where flagged components are offsets. The result is always true.
        this.snapTo(x, y, z, yRot, xRot);
        if (level != this.level) {
            this.level = level;
            level.addFreshEntity(this);
        }
        return true;
    }

    public void move(MoverType type, Vec3 movement) {
        // There is no collision here, and the movement is added as given. Minecraft clips it
        // against blocks and entities and updates the collision and ground flags.
        this.setPos(this.position.add(movement));
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, this.xo, this.getX()), Mth.lerp(partialTick, this.yo, this.getY()),
            Mth.lerp(partialTick, this.zo, this.getZ()));
    }

    public Vec3 oldPosition() {
        return new Vec3(this.xo, this.yo, this.zo);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(this.getX(), this.getY(), this.getZ());
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(this.blockPosition());
    }

    public EntityDimensions getDimensions(Pose pose) {
        return this.type.getDimensions();
    }

    /** Sizes are computed from the pose whenever asked, so there is nothing to refresh. */
    public void refreshDimensions() {
    }

    public AABB getBoundingBox() {
        return this.getDimensions(this.pose).makeBoundingBox(this.getX(), this.getY(), this.getZ());
    }

    public float getBbWidth() {
        return this.getDimensions(this.pose).width();
    }

    public float getBbHeight() {
        return this.getDimensions(this.pose).height();
    }

    public float getEyeHeight() {
        return this.getDimensions(this.pose).eyeHeight();
    }

    public double getEyeY() {
        return this.getY() + this.getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(this.getX(), this.getEyeY(), this.getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        return this.getPosition(partialTick).add(0.0D, this.getEyeHeight(), 0.0D);
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(this.distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return this.distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return this.distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.getX() - x;
        double dy = this.getY() - y;
        double dz = this.getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Pose getPose() {
        return this.pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    // --- rotation -----------------------------------------------------------------------------

    public float getYRot() {
        return this.yRot;
    }

    public float getYRot(float partialTick) {
        return partialTick == 1.0F ? this.yRot : Mth.lerp(partialTick, this.yRotO, this.yRot);
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return this.xRot;
    }

    public float getXRot(float partialTick) {
        return partialTick == 1.0F ? this.xRot : Mth.lerp(partialTick, this.xRotO, this.xRot);
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F);
        }
    }

    public float getViewYRot(float partialTick) {
        return this.getYRot(partialTick);
    }

    public float getViewXRot(float partialTick) {
        return this.getXRot(partialTick);
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(this.getXRot(), this.getYRot());
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(this.getViewXRot(partialTick), this.getViewYRot(partialTick));
    }

    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosYaw = Mth.cos(yaw);
        float sinYaw = Mth.sin(yaw);
        float cosPitch = Mth.cos(pitch);
        float sinPitch = Mth.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = this.getEyePosition(partialTick);
        Vec3 to = from.add(this.getViewVector(partialTick).scale(distance));
        return this.level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
            fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // --- motion -------------------------------------------------------------------------------

    public Vec3 getDeltaMovement() {
        return this.deltaMovement;
    }

    public void setDeltaMovement(Vec3 movement) {
        this.deltaMovement = movement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        this.setDeltaMovement(this.deltaMovement.add(x, y, z));
    }

    public void push(Vec3 vector) {
        this.push(vector.x, vector.y, vector.z);
    }

    public Vec3 getKnownMovement() {
        return this.deltaMovement;
    }

    /** As set by setOnGround (the client copy), or when a block with collision lies right under the feet. */
    public boolean onGround() {
        // Minecraft returns only the stored flag, but here a collidable block just below the feet
        // also counts. For example, feet at y = 64.0 probe y = 63.99999, which is block 63.
        return this.onGround || this.level.getBlockState(BlockPos.containing(this.getX(), this.getY() - 1.0E-5D, this.getZ())).hasCollision();
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0D;
    }

    public boolean isNoGravity() {
        return this.noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    // --- surroundings -------------------------------------------------------------------------

    public boolean isInWater() {
        // Only a water block at the feet counts. Minecraft tracks contact with water fluid during
        // ticking, which also includes waterlogged blocks.
        return this.level.getBlockState(this.blockPosition()).is(Blocks.WATER);
    }

    public boolean isUnderWater() {
        return this.level.getBlockState(BlockPos.containing(this.getEyePosition())).is(Blocks.WATER);
    }

    public boolean isInWaterOrRain() {
        // Unlike Minecraft, there is no rain or bubble-column check, so this is just isInWater.
        return this.isInWater();
    }

    public boolean isInLava() {
        return this.level.getBlockState(this.blockPosition()).is(Blocks.LAVA);
    }

    public int getAirSupply() {
        return this.airSupply;
    }

    public void setAirSupply(int airSupply) {
        this.airSupply = airSupply;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    // --- flags --------------------------------------------------------------------------------

    public boolean isShiftKeyDown() {
        return this.shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isCrouching() {
        return this.pose == Pose.CROUCHING;
    }

    public boolean isSprinting() {
        return this.sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        // This reads the pose, whereas Minecraft reads a separate swimming flag, so in this class
        // isSwimming and isVisuallySwimming agree.
        return this.pose == Pose.SWIMMING;
    }


    public boolean isVisuallySwimming() {
        return this.pose == Pose.SWIMMING;
    }

    public boolean isInvisible() {
        return this.invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvisibleTo(Player player) {
        // There is no team check, whereas Minecraft also lets teammates who can see friendly
        // invisibles see this entity.
        return !player.isSpectator() && this.isInvisible();
    }

    public boolean isCurrentlyGlowing() {
        return this.glowingTag;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowingTag = glowing;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }


    // --- fire and freezing --------------------------------------------------------------------

    public int getRemainingFireTicks() {
        return this.remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        this.igniteForTicks(Mth.floor(seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (this.remainingFireTicks < ticks) {
            this.setRemainingFireTicks(ticks);
        }
    }

    public void clearFire() {
        this.setRemainingFireTicks(0);
    }

    public void extinguishFire() {
        this.clearFire();
    }

    public boolean isOnFire() {
        return this.remainingFireTicks > 0 && !this.fireImmune();
    }

    public int getTicksFrozen() {
        return this.ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean isFullyFrozen() {
        return this.ticksFrozen >= this.getTicksRequiredToFreeze();
    }

    // --- passengers ---------------------------------------------------------------------------

    public List<Entity> getPassengers() {
        return List.copyOf(this.passengers);
    }

    public Entity getVehicle() {
        return this.vehicle;
    }

    public boolean isPassenger() {
        return this.vehicle != null;
    }

    public boolean startRiding(Entity vehicle) {
        // Unlike Minecraft, there is no force flag and no check against a vehicle chain that leads
        // back to this entity.
        if (vehicle == this || this.vehicle == vehicle || !vehicle.couldAcceptPassenger() || !vehicle.canAddPassenger(this)) {
            return false;
        }
        this.stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (this.vehicle != null) {
            this.vehicle.passengers.remove(this);
            this.vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : this.getPassengers()) {
            passenger.stopRiding();
        }
    }

    protected boolean canAddPassenger(Entity passenger) {
        return this.passengers.isEmpty();
    }

    protected boolean couldAcceptPassenger() {
        return true;
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // This is always the centre of the top face, whereas Minecraft reads passenger attachment
        // points from the dimensions.
        return new Vec3(0.0D, dimensions.height(), 0.0D);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[" + this.id + " " + this.type + " at "
            + String.format("%.2f, %.2f, %.2f", this.getX(), this.getY(), this.getZ()) + "]";
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return this.destroy;
        }
    }
}
