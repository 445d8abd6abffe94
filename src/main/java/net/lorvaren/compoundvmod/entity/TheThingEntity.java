/*
 * Drives a hostile amphibious monster whose server tick turns its target, countdown timers and
 * surroundings into one synced state used for animation and behaviour. Variant, state, previous
 * state, a capped state-tick counter and a carrying flag live in synced entity data; the coil,
 * leap, break, provoke, shy and gaze timers are plain fields stepped down in aiStep.
 * customServerAiStep updates the crouch pose, recomputes menace every 40 ticks, may adopt a nest,
 * ticks the light snuffer, may drop a stared-down player target, then picks a state in fixed
 * priority. Adaptation grows while it is being hurt and shortens coils, strengthens leaps and
 * speeds gaze pressure. Adaptation, nest and hideout memory are written to and read back from
 * saved data.
 */
package net.lorvaren.compoundvmod.entity;

import java.util.HashMap;
import java.util.Map;

import net.lorvaren.compoundvmod.entity.ai.AvoidLightGoal;
import net.lorvaren.compoundvmod.entity.ai.BreakBarrierGoal;
import net.lorvaren.compoundvmod.entity.ai.HuntIsolatedTargetGoal;
import net.lorvaren.compoundvmod.entity.ai.InvestigateNoiseGoal;
import net.lorvaren.compoundvmod.entity.ai.LeapPounceGoal;
import net.lorvaren.compoundvmod.entity.ai.ProwlGoal;
import net.lorvaren.compoundvmod.entity.ai.ReturnToNestGoal;
import net.lorvaren.compoundvmod.entity.ai.ThingHuntGoal;
import net.lorvaren.compoundvmod.entity.ai.VentAmbushGoal;
import net.lorvaren.compoundvmod.sound.ModSounds;
import net.lorvaren.compoundvmod.util.CompoundVExposureSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.AmphibiousNodeEvaluator;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TheThingEntity extends Monster {
    /**
     * Variant and state are stored as integer ids and turned back into values through
     * TheThingVariant.byId and TheThingState.byId.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT = SynchedEntityData.defineId(TheThingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STATE = SynchedEntityData.defineId(TheThingEntity.class, EntityDataSerializers.INT);
    /**
     * Written by setState only when the state actually changes, and directly when loading saved
     * data.
     */
    private static final EntityDataAccessor<Integer> DATA_PREVIOUS_STATE = SynchedEntityData.defineId(TheThingEntity.class, EntityDataSerializers.INT);
    /**
     * Reset to 0 on each real state change and raised by one per aiStep up to 40, so it counts
     * ticks spent in the current state, saturating at 40.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE_TICKS = SynchedEntityData.defineId(TheThingEntity.class, EntityDataSerializers.INT);
    /** Synced flag: prey is currently being carried. */
    private static final EntityDataAccessor<Boolean> DATA_CARRYING_PREY = SynchedEntityData.defineId(TheThingEntity.class, EntityDataSerializers.BOOLEAN);

    /** Block-light level at or above which it counts as being in bright light. */
    public static final int LIGHT_THRESHOLD = 8;
    /** Base distance (blocks) at which it switches to SPRINT; scaled by menace. */
    public static final double SPRINT_TRIGGER_DISTANCE = 7.6D;
    /** How long it stays provoked after being hurt. */
    private static final int PROVOKE_DURATION_TICKS = 100;
    /**
     * Base coil length; triggerCoil subtracts adaptation with a floor of 2, e.g. adaptation 3
     * gives 4 ticks and adaptation 6 gives 2.
     */
    private static final int COIL_TICKS = 7;
    private static final int COIL_COOLDOWN_TICKS = 50;
    /** Adaptation cap; adaptation rises each time it is hurt. */
    public static final int MAX_ADAPTATION = 6;
    /**
     * Leap length; aiStep cuts it short on touching ground or water, but only once it has counted
     * down below 12, so take-off is not cancelled.
     */
    private static final int LEAP_TICKS = 14;
    private static final int LEAP_COOLDOWN_TICKS = 120;
    /** Wind-up duration of a barrier break. */
    public static final int BREAK_WINDUP_TICKS = 18;
    private static final int BREAK_COOLDOWN_TICKS = 14;

    /**
     * Menace is recomputed whenever menaceRecalcIn runs out; because that counter starts at 0, the
     * first server step recomputes immediately.
     */
    private static final int MENACE_RECALC_TICKS = 40;
    /** Below this menace it breaks off a stalk under sustained gaze. */
    public static final float SHY_MENACE = 0.35F;

    /** At or above this menace, adaptation reads as at least 3. */
    private static final float APEX_MENACE = 0.75F;
    /**
     * Length of the shy window set when it abandons a player target under gaze.
     */
    private static final int SHY_RETREAT_TICKS = 300;

    /**
     * Absolute tickCount deadline; isProvoked compares it against the current tick, so no per-tick
     * countdown is needed.
     */
    private int provokeUntilTick;
    private int coilTicks;
    private int coilCooldownTicks;
    /**
     * Raw adaptation, kept within 0 to MAX_ADAPTATION; coil, leap and gaze pressure read this
     * field directly, not the menace-floored getAdaptation value.
     */
    private int adaptation;
    /**
     * Starts at -100 so the gap check in aiStep passes on the very first hurt tick.
     */
    private int lastAdaptTick = -100;
    /**
     * Rises while a targeted player in bright light holds a gaze lock, capped at 80, and decays by
     * one per tick otherwise.
     */
    private int gazePressureTicks;
    private int leapTicks;
    private int leapCooldownTicks;
    private int breakTicks;
    private int breakCooldownTicks;

    /**
     * Null until tryAdoptNestHere or setNestPos fills it; saved as a packed long.
     */
    private BlockPos nestPos;
    /**
     * Known hideouts, clustered by proximity. Value = familiarity level,
     * from 1 up to MAX_HIDEOUT_FAMILIARITY.
     */
    private final Map<BlockPos, Integer> knownHideouts = new HashMap<>();
    /** Cap on the number of remembered hideouts. */
    private static final int MAX_HIDEOUTS = 12;
    /** Familiarity ceiling per hideout. */
    private static final int MAX_HIDEOUT_FAMILIARITY = 3;
    /**
     * A hideout starts at familiarity 1 when first learned, so it must be learned at least twice
     * before knowsHideout reports it.
     */
    public static final int HIDEOUT_KNOWN_LEVEL = 2;

    /** Danger level; recalculated on the server every MENACE_RECALC_TICKS. */
    private float menace = 0.5F;
    /**
     * Counts down in customServerAiStep and is reset to MENACE_RECALC_TICKS each time menace is
     * recomputed.
     */
    private int menaceRecalcIn;
    /**
     * Absolute tick until which isShy reports true; set to tickCount plus SHY_RETREAT_TICKS.
     */
    private int shyUntilTick;

    /**
     * Ticked every server step and told to restore everything when the entity is removed on the
     * server.
     */
    private final TheThingLightSnuffer lightSnuffer = new TheThingLightSnuffer(this);

    public TheThingEntity(EntityType<? extends TheThingEntity> type, Level level) {


        super(type, level);
        this.xpReward = 12;
        // Swimming-capable move control replaces the default walking control so it can steer in
        // water as well as on land.
        this.moveControl = new SmoothSwimmingMoveControl(this, 85, 30, 0.15F, 1.0F, true);
        // A water malus of 0 lets paths run through water at no extra cost.
        this.setPathfindingMalus(PathType.WATER, 0.0F);
        this.getNavigation().setCanFloat(true);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Amphibious navigation lets paths cross both land and water.
        AmphibiousPathNavigation navigation = new AmphibiousPathNavigation(this, level) {
            @Override
            protected PathFinder createPathFinder(int maxVisitedNodes) {
                this.nodeEvaluator = new AmphibiousNodeEvaluator(false) {
                    @Override
                    public void prepare(PathNavigationRegion level, Mob mob) {
                        // prepare sets the height from the mob's current box; overriding it
                        // afterwards makes paths always plan for a two-block body, even while
                        // crouched in a low gap.
                        super.prepare(level, mob);
                        // Pathing uses a fixed two-block body height.
                        this.entityHeight = 2;
                    }
                };
                return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
            }
        };

        navigation.setCanFloat(true);
        return navigation;
    }

    @Override
    public boolean canBreatheUnderwater() {
        return true;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // Yaw in degrees is converted to radians for the sine and cosine below.
        float yaw = this.getYRot(partialTick) * ((float) Math.PI / 180F);
        // Forward offset grows with both widths but never drops below 0.85, e.g. own width 1.4 and
        // passenger width 0.6 give 1.05 + 0.21 = 1.26 blocks.
        double forward = Math.max(0.85D, dimensions.width() * 0.75D + passenger.getBbWidth() * 0.35D);
        // Height is 42 percent of body height clamped to 0.45 to 0.85; the crouched height 0.70
        // gives 0.294, raised to 0.45.
        double height = Math.max(0.45D, Math.min(0.85D, dimensions.height() * 0.42D));

        // -sin and cos of yaw give the horizontal forward direction, so the prey sits in front of
        // the body rather than on top.
        return new Vec3(-Mth.sin(yaw) * forward, height, Mth.cos(yaw) * forward);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Riders are accepted only while the carrying flag is set and nobody is aboard, so at most
        // one prey is held at a time.
        return this.isCarryingPrey() && this.getPassengers().isEmpty();
    }


    @Override
    protected boolean couldAcceptPassenger() {
        return this.isCarryingPrey() && this.getPassengers().isEmpty();
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // No passenger ever steers it; its own AI keeps control while carrying.
        return null;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 250.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.ATTACK_DAMAGE, 5.5D)
                .add(Attributes.ATTACK_KNOCKBACK, 0.28D)
                .add(Attributes.FOLLOW_RANGE, 46.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.60D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A fresh entity starts as the STALKER variant, crouching idle, with both current and
        // previous state equal.
        builder.define(DATA_VARIANT, TheThingVariant.STALKER.id());
        builder.define(DATA_STATE, TheThingState.IDLE_CROUCH.id());
        builder.define(DATA_PREVIOUS_STATE, TheThingState.IDLE_CROUCH.id());
        builder.define(DATA_STATE_TICKS, 0);
        builder.define(DATA_CARRYING_PREY, false);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win; the four priority-0 goals can run together when their control flags
        // do not clash, and any of them can pre-empt the hunt goal.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(0, new BreakBarrierGoal(this));
        this.goalSelector.addGoal(0, new LeapPounceGoal(this));
        this.goalSelector.addGoal(0, new VentAmbushGoal(this));
        this.goalSelector.addGoal(1, new ThingHuntGoal(this));
        this.goalSelector.addGoal(2, new AvoidLightGoal(this, 1.15D));
        this.goalSelector.addGoal(3, new InvestigateNoiseGoal(this));
        this.goalSelector.addGoal(5, new ProwlGoal(this));
        this.goalSelector.addGoal(6, new ReturnToNestGoal(this));
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));

        // Retaliation against whatever hurt it outranks choosing a new target through
        // HuntIsolatedTargetGoal.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));

        this.targetSelector.addGoal(2, new HuntIsolatedTargetGoal(this));

    }

    public TheThingVariant getVariant() {
        return TheThingVariant.byId(this.entityData.get(DATA_VARIANT));
    }

    public void setVariant(TheThingVariant variant) {
        this.entityData.set(DATA_VARIANT, variant.id());
    }

    public TheThingState getState() {
        return TheThingState.byId(this.entityData.get(DATA_STATE));
    }

    public TheThingState getPreviousState() {
        return TheThingState.byId(this.entityData.get(DATA_PREVIOUS_STATE));
    }

    public int getStateTicks() {
        return this.entityData.get(DATA_STATE_TICKS);
    }

    public void setState(TheThingState state) {
        TheThingState current = this.getState();
        // Setting the same state again is a no-op, so the tick counter keeps counting while a
        // state is held across many calls.
        if (current != state) {
            this.entityData.set(DATA_PREVIOUS_STATE, current.id());
            this.entityData.set(DATA_STATE, state.id());
            this.entityData.set(DATA_STATE_TICKS, 0);
        }
    }

    public boolean isCarryingPrey() {
        return this.entityData.get(DATA_CARRYING_PREY);
    }

    public void setCarryingPrey(boolean carryingPrey) {
        this.entityData.set(DATA_CARRYING_PREY, carryingPrey);
    }

    public boolean isProvoked() {
        // True while the deadline set on being hurt has not yet passed.
        return this.tickCount < this.provokeUntilTick;
    }

    public int getGazePressureTicks() {
        return this.gazePressureTicks;
    }

    // --- Adaptation ---------------------------------------------------------

    public int getAdaptation() {
        // Reported adaptation is floored at 3 at apex menace: next to the nest menace is 0.9, so
        // an adaptation of 1 reads as 3.
        return Math.max(this.adaptation, this.menace >= APEX_MENACE ? 3 : 0);
    }

    /** Current danger level. */
    public float getMenace() {
        return this.menace;
    }

    /** True while retreating after being stared down. */
    public boolean isShy() {
        // True until shyUntilTick passes.
        return this.tickCount < this.shyUntilTick;
    }

    public double getSprintTriggerDistance() {
        // Scales with menace: the default 0.5 gives 7.6 × 1.05 = 7.98 blocks, and 0.9 near the
        // nest gives 11.02 blocks.
        return SPRINT_TRIGGER_DISTANCE * (0.55D + this.menace);
    }

    /**
     * Menace defaults to 0.5 and rises to 0.9 within 14 blocks of the nest.
     */
    private void refreshMenace(ServerLevel level) {
        // Menace is rebuilt from scratch each time, so without a nest it returns to 0.5.
        float menace = 0.5F;

        if (this.nestPos != null) {
            // Squared distance against 14² = 196 avoids a square root.
            if (this.nestPos.distSqr(this.blockPosition()) <= 14D * 14D) {
                menace = Math.max(menace, 0.90F);
            }
        }

        this.menace = menace;
    }

    public boolean isCoiling() {
        return this.coilTicks > 0;
    }

    public void triggerCoil() {
        if (this.coilCooldownTicks <= 0) {
            // Starting a coil also starts its cooldown; calls during cooldown are ignored.
            this.coilTicks = Math.max(2, COIL_TICKS - this.adaptation);
            this.coilCooldownTicks = COIL_COOLDOWN_TICKS;
        }
    }

    public boolean isLeaping() {
        return this.leapTicks > 0;
    }

    public boolean canLeap() {
        // Leaping needs the cooldown spent, footing on the ground and no water.
        return this.leapCooldownTicks <= 0 && this.onGround() && !this.isInWater();
    }

    public void triggerLeap(LivingEntity target) {
        // Checked again here so a caller cannot bypass the cooldown or leap from mid-air.
        if (!this.canLeap()) return;
        this.leapTicks = LEAP_TICKS;
        this.leapCooldownTicks = LEAP_COOLDOWN_TICKS;
        double dx = target.getX() - this.getX();
        double dz = target.getZ() - this.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // If the target is almost straight above or below, the horizontal direction would be
        // undefined, so the look direction stands in; only its x and z are used.
        Vec3 horizontal = len < 0.01D ? this.getLookAngle() : new Vec3(dx / len, 0.0D, dz / len);
        // Horizontal power grows by 0.04 per adaptation, e.g. adaptation 2 gives 0.93.
        double power = 0.85D + this.adaptation * 0.04D;
        // Extra lift follows the height difference, e.g. a target 3 blocks higher gives 0.54,
        // clamped to 0.35, for a vertical speed of 0.87.
        double rise = Mth.clamp((target.getY() - this.getY()) * 0.18D, 0.0D, 0.35D);
        this.setDeltaMovement(horizontal.x * power, 0.52D + rise, horizontal.z * power);
        // Marks the velocity change so the server sends it to clients.
        this.hurtMarked = true;
        this.swing(InteractionHand.MAIN_HAND);
    }

    /** Puts it into the leap pose for a drop. */
    public void startDropPose() {
        // Only the pose timer is set: no velocity, no cooldown, and canLeap is not checked.
        this.leapTicks = LEAP_TICKS;
    }

    public boolean isBreaking() {
        return this.breakTicks > 0;
    }

    public boolean canStartBreak() {
        return this.breakCooldownTicks <= 0 && this.breakTicks <= 0;
    }

    public void triggerBreak() {
        // It does not check canStartBreak, so each call restarts the wind-up.
        this.breakTicks = BREAK_WINDUP_TICKS;
        this.breakCooldownTicks = 32;
    }

    /** Wind-up remaining before the barrier gives; counts down while breaking. */
    public int getBreakTicks() {
        return this.breakTicks;
    }

    // --- Lair & known hideouts ---------------------------------------------

    public BlockPos getNestPos() {
        return this.nestPos;
    }

    public void setNestPos(BlockPos pos) {
        this.nestPos = pos;
    }

    public void tryAdoptNestHere() {
        // A nest is adopted only when none exists and block light at its position is 4 or lower.
        if (this.nestPos == null && this.getLocalLightLevel() <= 4) {
            this.nestPos = this.blockPosition();
        }
    }

    /**
     * Records a hideout, or raises familiarity with a nearby known one.
     */
    public void learnHideout(BlockPos pos) {
        // A position within 2.5 blocks of a known hideout counts as that hideout; otherwise a new
        // entry is made unless 12 are already held.
        BlockPos key = nearestHideoutKey(pos);
        if (key == null) {
            if (this.knownHideouts.size() >= MAX_HIDEOUTS) return;
            // An immutable copy keeps a mutable position passed in from changing a map key later.
            key = pos.immutable();
        }
        // A new key gets familiarity 1; an existing one rises by one up to 3, e.g. three or more
        // learns near the same spot leave it at 3.
        this.knownHideouts.merge(key, 1, (current, added) -> Math.min(MAX_HIDEOUT_FAMILIARITY, current + added));
    }

    public int hideoutFamiliarity(BlockPos pos) {
        BlockPos key = nearestHideoutKey(pos);

        // Positions not near any known hideout have familiarity 0.
        if (key == null) return 0;

        return this.knownHideouts.getOrDefault(key, 0);
    }

    /** True once familiarity reaches HIDEOUT_KNOWN_LEVEL. */
    public boolean knowsHideout(BlockPos pos) {
        return this.hideoutFamiliarity(pos) >= HIDEOUT_KNOWN_LEVEL;
    }

    /** A pocket is grouped with an existing one if it is within 2.5 blocks. */
    private BlockPos nearestHideoutKey(BlockPos pos) {
        // Returns the first key within range in HashMap iteration order, which is not necessarily
        // the closest when several qualify.
        for (BlockPos known : this.knownHideouts.keySet()) {
            // Compared against 2.5² = 6.25: an offset of (2, 1, 0) gives 5 and matches, (2, 2, 0)
            // gives 8 and does not.
            if (known.distSqr(pos) <= 2.5D * 2.5D) {
                return known;
            }
        }
        return null;
    }

    public boolean isInBrightLight() {
        return this.getLocalLightLevel() >= LIGHT_THRESHOLD;
    }

    public int getLocalLightLevel() {
        // Only block light is read, so daylight alone never counts as bright.
        return this.level().getBrightness(LightLayer.BLOCK, this.blockPosition());
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Crouching shrinks the box to 0.6 by 0.7; every other pose uses the size from its entity
        // type.
        if (pose == Pose.CROUCHING) {
            return EntityDimensions.scalable(0.60F, 0.70F);
        }

        return super.getDefaultDimensions(pose);
    }

    /**
     * Crouches when there is no headroom for the standing body, and stands
     * again once the space above is clear.
     */
    private void updateCrawlPose() {
        double x = this.getX();
        double y = this.getY();
        double z = this.getZ();

        // The probe column starts at 0.85, just above the crouched body's 0.70 height, so the
        // crouched body itself never blocks standing back up.
        AABB standingHitbox = new AABB(
                x - 0.30, y + 0.85, z - 0.30,
                x + 0.30, y + 2.45, z + 0.30
        );

        boolean blocked = !this.level().noCollision(this, standingHitbox);
        Pose desired = blocked ? Pose.CROUCHING : Pose.STANDING;

        // Pose and dimensions change only on a real switch, avoiding a refresh every tick.
        if (this.getPose() != desired) {
            this.setPose(desired);
            this.refreshDimensions();
        }
    }

    /** True once gaze pressure or adaptation is high enough to push through light. */
    public boolean isPressingThroughLight() {
        // With adaptation 0 the pressure rises 2 per gazed tick, so 26 is reached after 13 ticks;
        // adaptation 4 or more passes regardless.
        return this.gazePressureTicks >= 26 || this.adaptation >= 4;
    }

    public boolean hasGazeLockFrom(LivingEntity target) {
        // Only a living player with line of sight to it can hold a gaze lock.
        if (!(target instanceof Player player) || !player.isAlive() || !this.getSensing().hasLineOfSight(player)) {
            return false;
        }

        double distanceSqr = this.distanceToSqr(player);

        // Beyond 26 blocks, compared squared against 676, gaze has no effect.
        if (distanceSqr > 26D * 26D) {
            return false;
        }

        // The direction is aimed at 65 percent of body height so the player must look at its
        // torso, not its feet.
        Vec3 toThing = this.position()
                .add(0.0D, this.getBbHeight() * 0.65D, 0.0D)
                .subtract(player.getEyePosition())
                .normalize();

        // A dot product above 0.72 means the player looks within roughly 44 degrees of it.
        return player.getLookAngle().normalize().dot(toThing) > 0.72D;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Immune damage returns early, so it neither hurts nor provokes.
        if (this.isAdaptedBlockDamage(source)) {
            return false;
        }

        Entity attacker = source.getEntity();
        // Only living non-player attackers are targeted and provoke it here; any damage that gets
        // through also refreshes provocation through hurtTime in aiStep.
        if (attacker instanceof LivingEntity livingAttacker
                && !(livingAttacker instanceof Player)
                && livingAttacker.isAlive()
                && livingAttacker != this) {
            this.setTarget(livingAttacker);
            this.provokeUntilTick = this.tickCount + PROVOKE_DURATION_TICKS;
        }

        return super.hurtServer(level, source, amount);
    }

    /**
     * Block and terrain damage it is immune to: suffocation, cramming, wall
     * impacts, cactus, sweet berry bushes, hot floors and stalagmites.
     */
    private boolean isAdaptedBlockDamage(DamageSource source) {
        return source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.FLY_INTO_WALL)
                || source.is(DamageTypes.CACTUS)
                || source.is(DamageTypes.SWEET_BERRY_BUSH)
                || source.is(DamageTypes.HOT_FLOOR)
                || source.is(DamageTypes.STALAGMITE);
    }


    @Override
    public void makeStuckInBlock(BlockState blockState, Vec3 speedMultiplier) {
        // Cobwebs do not slow it; other slowing blocks keep the default behaviour.
        if (blockState.is(Blocks.COBWEB)) {
            return;
        }

        super.makeStuckInBlock(blockState, speedMultiplier);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (this.coilTicks > 0) this.coilTicks--;
        if (this.coilCooldownTicks > 0) this.coilCooldownTicks--;
        if (this.leapCooldownTicks > 0) this.leapCooldownTicks--;
        if (this.leapTicks > 0) {
            this.leapTicks--;
            // Touching ground or water ends the leap once it has counted below 12.
            if (this.leapTicks < LEAP_TICKS - 2 && (this.onGround() || this.isInWater())) {
                this.leapTicks = 0;
            }
        }
        if (this.breakCooldownTicks > 0) this.breakCooldownTicks--;
        if (this.breakTicks > 0) this.breakTicks--;
        // Each tick with hurtTime above zero pushes the provocation deadline out again.
        if (this.hurtTime > 0) {
            this.provokeUntilTick = this.tickCount + PROVOKE_DURATION_TICKS;
            // The gap check allows at most one adaptation step every 11 ticks, up to
            // MAX_ADAPTATION.
            if (this.tickCount - this.lastAdaptTick > 10 && this.adaptation < MAX_ADAPTATION) {
                this.adaptation++;
                this.lastAdaptTick = this.tickCount;
            }
        }

        LivingEntity target = this.getTarget();
        if (target != null && target.isAlive() && this.isInBrightLight() && this.hasGazeLockFrom(target)) {
            // Pressure climbs by 2 plus half the adaptation, rounded down, e.g. adaptation 4 adds
            // 4 a tick; it is capped at 80, so a full meter takes 80 ticks to drain.
            this.gazePressureTicks = Math.min(80, this.gazePressureTicks + 2 + this.adaptation / 2);
        } else {
            this.gazePressureTicks = Math.max(0, this.gazePressureTicks - 1);
        }

        // Stops at 40, so the value means at least 40 ticks in the state once it is reached.
        this.entityData.set(DATA_STATE_TICKS, Math.min(40, this.entityData.get(DATA_STATE_TICKS) + 1));
    }

    public void onFed() {
        this.heal(8.0F);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Lights are put back only on the server, where the snuffer acts on the level.
        if (this.level() instanceof ServerLevel serverLevel) {
            // Restore any lights it has snuffed.
            this.lightSnuffer.restoreAll(serverLevel);

            // The tag is cleared only when the removal destroys the entity, not when it is
            // unloaded, and only on living entities within 24 blocks of its box.
            if (reason.shouldDestroy()) {
                for (LivingEntity held : serverLevel.getEntitiesOfClass(
                        LivingEntity.class,
                        this.getBoundingBox().inflate(24.0D),
                        e -> e.entityTags().contains("compoundv_the_thing_stashed"))) {
                    held.removeTag("compoundv_the_thing_stashed");
                }
            }
        }

        super.remove(reason);
    }

    @Override
    public boolean onClimbable() {
        // Any horizontal collision counts as climbable, so it scales walls it runs into.
        return super.onClimbable() || this.horizontalCollision;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        this.updateCrawlPose();

        // Pre-decrement: the counter expires and resets to 40 in the same step.
        if (--this.menaceRecalcIn <= 0) {
            this.menaceRecalcIn = MENACE_RECALC_TICKS;
            this.refreshMenace(level);
        }

        // Masking with 31 tries adoption once every 32 ticks while no nest exists.
        if (this.nestPos == null && (this.tickCount & 31) == 0) {
            this.tryAdoptNestHere();
        }

        this.lightSnuffer.tick(level);

        // Low menace plus sustained gaze pressure: it drops the player target
        // and shies away for a while.
        if (this.menace < SHY_MENACE
                && !this.isProvoked()
                && !this.isCarryingPrey()
                && this.getTarget() instanceof Player
                && this.gazePressureTicks >= 16) {
            this.setTarget(null);
            this.shyUntilTick = this.tickCount + SHY_RETREAT_TICKS;
            this.gazePressureTicks = 0;
        }

        // States are chosen in priority order: break, carry, leap, then target-based states, then
        // idle; the early returns skip the exposure update.
        if (this.isBreaking()) {
            this.setState(TheThingState.BREAK);
            return;
        }

        if (this.isCarryingPrey()) {
            this.setState(TheThingState.CARRY);
            return;
        }

        if (this.isLeaping()) {
            this.setState(TheThingState.LEAP);
            return;
        }

        LivingEntity target = this.getTarget();
        if (target != null && target.isAlive()) {
            double distSqr = this.distanceToSqr(target);
            // Reach is 2.35 own widths plus the target's width, e.g. own width 1.0 and a 0.6-wide
            // player give 2.95 blocks.
            double attackReach = this.getBbWidth() * 2.35D + target.getBbWidth();
            boolean wounded = this.getHealth() < this.getMaxHealth() * 0.25F;
            // Below 25 percent health the trigger shrinks to 45 percent, e.g. 7.98 becomes about
            // 3.59 blocks at menace 0.5.
            double trigger = wounded ? this.getSprintTriggerDistance() * 0.45D : this.getSprintTriggerDistance();
            double sprintTriggerSqr = trigger * trigger;

            if (distSqr <= attackReach * attackReach) {
                this.setState(TheThingState.ATTACK);
            } else if (this.isInWater()) {
                this.setState(TheThingState.SWIM);
            } else if (!this.isProvoked() && !(distSqr <= sprintTriggerSqr)) {
                this.setState(TheThingState.STALKING);
            } else {
                // A coil holds the stalking state even when sprint conditions are met.
                this.setState(this.isCoiling() ? TheThingState.STALKING : TheThingState.SPRINT);
            }

            if (target instanceof Player player) {
                // Exposure is added every server tick while the player is targeted: 0.25 when it
                // sprints or attacks, 0.08 otherwise.
                float amount = (this.getState() == TheThingState.SPRINT || this.getState() == TheThingState.ATTACK) ? 0.25F : 0.08F;
                CompoundVExposureSystem.addExposure(player, amount);
            }

            return;
        }

        // Without a living target it idles, or swims when in water.
        this.setState(this.isInWater() ? TheThingState.SWIM : TheThingState.IDLE_CROUCH);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Variant", this.getVariant().id());
        output.putInt("ThingState", this.getState().id());
        output.putInt("ThingPreviousState", this.getPreviousState().id());
        output.putInt("ThingStateTicks", this.getStateTicks());
        output.putInt("Adaptation", this.adaptation);
        if (this.nestPos != null) {
            output.putLong("NestPos", this.nestPos.asLong());
        }
        // Hideouts are written as numbered position and level pairs after their count.
        output.putInt("HideoutCount", this.knownHideouts.size());
        int index = 0;
        for (Map.Entry<BlockPos, Integer> entry : this.knownHideouts.entrySet()) {
            output.putLong("HideoutPos" + index, entry.getKey().asLong());
            output.putInt("HideoutLvl" + index, entry.getValue());
            index++;
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.setVariant(TheThingVariant.byId(input.getIntOr("Variant", TheThingVariant.STALKER.id())));
        // setState here records the old state as previous and zeroes the ticks; the next two lines
        // overwrite both with saved values.
        this.setState(TheThingState.byId(input.getIntOr("ThingState", TheThingState.IDLE_CROUCH.id())));
        this.entityData.set(DATA_PREVIOUS_STATE, TheThingState.byId(input.getIntOr("ThingPreviousState", this.getState().id())).id());
        // Missing ticks default to 40, and any saved value is clamped to 0 to 40.
        this.entityData.set(DATA_STATE_TICKS, Mth.clamp(input.getIntOr("ThingStateTicks", 40), 0, 40));
        this.adaptation = Mth.clamp(input.getIntOr("Adaptation", 0), 0, MAX_ADAPTATION);
        long nest = input.getLongOr("NestPos", Long.MIN_VALUE);
        // Long.MIN_VALUE stands for no saved nest.
        this.nestPos = (nest == Long.MIN_VALUE) ? null : BlockPos.of(nest);
        this.knownHideouts.clear();
        // The count is clamped to 12; missing positions are skipped and levels are clamped to 1 to
        // 3.
        int hideouts = Mth.clamp(input.getIntOr("HideoutCount", 0), 0, MAX_HIDEOUTS);
        for (int i = 0; i < hideouts; i++) {
            long pos = input.getLongOr("HideoutPos" + i, Long.MIN_VALUE);
            if (pos != Long.MIN_VALUE) {
                this.knownHideouts.put(BlockPos.of(pos),
                        Mth.clamp(input.getIntOr("HideoutLvl" + i, 1), 1, MAX_HIDEOUT_FAMILIARITY));
            }
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.THE_THING_BREATH;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.THE_THING_GROWL;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.THE_THING_SCREAM;
    }

    public float getVoicePitch() {
        // Each call picks a random pitch between 0.55 and 0.65.
        return 0.55F + this.random.nextFloat() * 0.10F;
    }
}
