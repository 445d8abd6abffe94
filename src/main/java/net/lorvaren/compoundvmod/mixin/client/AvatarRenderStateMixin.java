/*
 * Adds mod-specific animation and presentation fields to the avatar render state and implements
 * IAvatarRenderState as plain getters and setters over them. Every setter overwrites its field,
 * and every getter returns the last value written, with no validation, clamping or reset anywhere
 * in this class. Before anything is written, booleans read false, numbers read zero and the neon
 * frame reads null. Related flags and counters sit beside each other but are never derived from
 * one another, so keeping them consistent falls entirely to the code that writes them.
 */
package net.lorvaren.compoundvmod.mixin.client;

import net.lorvaren.compoundvmod.client.neon.NeonAnimFrame;
import net.lorvaren.compoundvmod.mixin_util.client.IAvatarRenderState;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
public class AvatarRenderStateMixin implements IAvatarRenderState {
    /**
     * May stay null if nothing sets it, so any reader of getNeonFrame has to handle null.
     */
    @Unique
    private NeonAnimFrame compoundvmod$neonFrame;

    // TRAVERSAL: per-entity traversal animation input.
    @Unique
    private int compoundvmod$traversalMode;
    /**
     * Branch and bank share one combined setter with the mode; none of the three has a setter of
     * its own.
     */
    @Unique
    private int compoundvmod$traversalBranch;
    @Unique
    private float compoundvmod$traversalBank;

    /**
     * Returns the stored reference itself, not a copy, so changes made through it are seen by
     * later readers.
     */
    @Override
    public NeonAnimFrame compoundvmod$getNeonFrame() {
        return this.compoundvmod$neonFrame;
    }

    @Override
    public void compoundvmod$setNeonFrame(NeonAnimFrame neonFrame) {
        this.compoundvmod$neonFrame = neonFrame;
    }

    /**
     * Writes all three traversal values together, so a caller that changes only the bank still has
     * to pass the current mode and branch.
     */
    @Override
    public void compoundvmod$setTraversal(int mode, int branchType, float bank) {
        this.compoundvmod$traversalMode = mode;
        this.compoundvmod$traversalBranch = branchType;
        this.compoundvmod$traversalBank = bank;
    }

    /**
     * Mode and branch are stored as the caller's integer codes; nothing here maps them to meanings
     * or checks their range.
     */
    @Override
    public int compoundvmod$getTraversalMode() {
        return this.compoundvmod$traversalMode;
    }

    @Override
    public int compoundvmod$getTraversalBranch() {
        return this.compoundvmod$traversalBranch;
    }

    @Override
    public float compoundvmod$getTraversalBank() {
        return this.compoundvmod$traversalBank;
    }

    /**
     * The volatile and dough flags are independent booleans; this class does not require one to be
     * set for the other.
     */
    @Unique
    private boolean compoundvmod$volatile;
    @Unique
    private boolean compoundvmod$volatileDough;
    /**
     * Created once with the render state and final, so there is no setter: callers receive the
     * same instance every time and fill it in place.
     */
    @Unique
    private final BlockModelRenderState compoundvmod$volatileDoughBlock = new BlockModelRenderState();
    /**
     * Roll, roll yaw and growth are raw floats kept exactly as set; any range is decided by the
     * code that writes them.
     */
    @Unique
    private float compoundvmod$volatileDoughRoll;
    @Unique
    private float compoundvmod$volatileDoughRollYaw;
    @Unique
    private float compoundvmod$volatileDoughGrowth;
    /**
     * Tick count stored as given. It is never decremented here, so it changes only when the setter
     * is called again.
     */
    @Unique
    private int compoundvmod$volatileDoughSquashTicks;

    @Override
    public boolean compoundvmod$isVolatile() {
        return this.compoundvmod$volatile;
    }

    @Override
    public void compoundvmod$setVolatile(boolean volatileBody) {
        this.compoundvmod$volatile = volatileBody;
    }

    @Override
    public boolean compoundvmod$isVolatileDough() {
        return this.compoundvmod$volatileDough;
    }

    @Override
    public void compoundvmod$setVolatileDough(boolean dough) {
        this.compoundvmod$volatileDough = dough;
    }

    @Override
    public BlockModelRenderState compoundvmod$getVolatileDoughBlock() {
        return this.compoundvmod$volatileDoughBlock;
    }

    @Override
    public float compoundvmod$getVolatileDoughRoll() {
        return this.compoundvmod$volatileDoughRoll;
    }

    @Override
    public void compoundvmod$setVolatileDoughRoll(float volatileDoughRoll) {
        this.compoundvmod$volatileDoughRoll = volatileDoughRoll;
    }

    @Override
    public float compoundvmod$getVolatileDoughRollYaw() {
        return this.compoundvmod$volatileDoughRollYaw;
    }

    @Override
    public void compoundvmod$setVolatileDoughRollYaw(float volatileDoughRollYaw) {
        this.compoundvmod$volatileDoughRollYaw = volatileDoughRollYaw;
    }

    @Override
    public float compoundvmod$getVolatileDoughGrowth() {
        return this.compoundvmod$volatileDoughGrowth;
    }

    @Override
    public void compoundvmod$setVolatileDoughGrowth(float volatileDoughGrowth) {
        this.compoundvmod$volatileDoughGrowth = volatileDoughGrowth;
    }

    @Override
    public int compoundvmod$getVolatileDoughSquashTicks() {
        return this.compoundvmod$volatileDoughSquashTicks;
    }

    @Override
    public void compoundvmod$setVolatileDoughSquashTicks(int volatileDoughSquashTicks) {
        this.compoundvmod$volatileDoughSquashTicks = volatileDoughSquashTicks;
    }

    /**
     * Ink form and bone form are separate flags, and nothing here stops both from reading true at
     * the same time.
     */
    @Unique
    private boolean compoundvmod$inkForm;

    @Override
    public boolean compoundvmod$isInkForm() {
        return this.compoundvmod$inkForm;
    }

    @Override
    public void compoundvmod$setInkForm(boolean inkForm) {
        this.compoundvmod$inkForm = inkForm;
    }

    @Unique
    private boolean compoundvmod$boneForm;

    @Override
    public boolean compoundvmod$isBoneForm() {
        return this.compoundvmod$boneForm;
    }

    @Override
    public void compoundvmod$setBoneForm(boolean boneForm) {
        this.compoundvmod$boneForm = boneForm;
    }

    // FLIGHT: snapshot of the flight presentation for the render pass.
    @Unique
    private int compoundvmod$starlightFlightState;
    /**
     * Speed, strafe, lift and thrust are raw floats copied in by their setters; the flight state
     * is an integer code held the same way.
     */
    @Unique
    private float compoundvmod$starlightFlightSpeed;
    @Unique
    private float compoundvmod$starlightFlightStrafe;
    @Unique
    private float compoundvmod$starlightFlightLift;
    @Unique
    private float compoundvmod$starlightFlightThrust;
    /**
     * Overcharged is tracked apart from the flight state integer and is not derived from it.
     */
    @Unique
    private boolean compoundvmod$starlightOvercharged;

    /**
     * Returns the integer exactly as last written, or zero if it was never set.
     */
    @Override
    public int compoundvmod$getStarlightFlightState() {
        return this.compoundvmod$starlightFlightState;
    }

    @Override
    public void compoundvmod$setStarlightFlightState(int flightState) {
        this.compoundvmod$starlightFlightState = flightState;
    }

    @Override
    public float compoundvmod$getStarlightFlightSpeed() {
        return this.compoundvmod$starlightFlightSpeed;
    }

    @Override
    public void compoundvmod$setStarlightFlightSpeed(float speed) {
        this.compoundvmod$starlightFlightSpeed = speed;
    }

    @Override
    public float compoundvmod$getStarlightFlightStrafe() {
        return this.compoundvmod$starlightFlightStrafe;
    }

    @Override
    public void compoundvmod$setStarlightFlightStrafe(float strafe) {
        this.compoundvmod$starlightFlightStrafe = strafe;
    }

    @Override
    public float compoundvmod$getStarlightFlightLift() {
        return this.compoundvmod$starlightFlightLift;
    }

    @Override
    public void compoundvmod$setStarlightFlightLift(float lift) {
        this.compoundvmod$starlightFlightLift = lift;
    }

    @Override
    public float compoundvmod$getStarlightFlightThrust() {
        return this.compoundvmod$starlightFlightThrust;
    }

    @Override
    public void compoundvmod$setStarlightFlightThrust(float thrust) {
        this.compoundvmod$starlightFlightThrust = thrust;
    }

    @Override
    public boolean compoundvmod$isStarlightOvercharged() {
        return this.compoundvmod$starlightOvercharged;
    }

    @Override
    public void compoundvmod$setStarlightOvercharged(boolean overcharged) {
        this.compoundvmod$starlightOvercharged = overcharged;
    }

    // Homelander: whether he is carrying something.
    @Unique
    private boolean compoundvmod$homelanderGrabbing;

    @Override
    public boolean compoundvmod$isHomelanderGrabbing() {
        return this.compoundvmod$homelanderGrabbing;
    }

    @Override
    public void compoundvmod$setHomelanderGrabbing(boolean grabbing) {
        this.compoundvmod$homelanderGrabbing = grabbing;
    }

    // Homelander: throw wind-up state and its charge time.
    @Unique
    private boolean compoundvmod$homelanderChargingThrow;
    /**
     * Charge ticks are not cleared when the charging flag is set to false, so a stale count
     * survives until it is overwritten.
     */
    @Unique
    private int compoundvmod$homelanderThrowChargeTicks;

    @Override
    public boolean compoundvmod$isHomelanderChargingThrow() {
        return this.compoundvmod$homelanderChargingThrow;
    }

    @Override
    public void compoundvmod$setHomelanderChargingThrow(boolean chargingThrow) {
        this.compoundvmod$homelanderChargingThrow = chargingThrow;
    }

    @Override
    public int compoundvmod$getHomelanderThrowChargeTicks() {
        return this.compoundvmod$homelanderThrowChargeTicks;
    }

    @Override
    public void compoundvmod$setHomelanderThrowChargeTicks(int homelanderThrowChargeTicks) {
        this.compoundvmod$homelanderThrowChargeTicks = homelanderThrowChargeTicks;
    }

    // Homelander: cruise flight state.
    @Unique
    private boolean compoundvmod$homelanderCruising;

    /**
     * Cruising is a lone flag with no tick counter beside it.
     */
    @Override
    public boolean compoundvmod$isHomelanderCruising() {
        return this.compoundvmod$homelanderCruising;
    }

    @Override
    public void compoundvmod$setHomelanderCruising(boolean cruising) {
        this.compoundvmod$homelanderCruising = cruising;
    }

    // Homelander: head-crush hold state and its duration.
    @Unique
    private boolean compoundvmod$homelanderHeadCrushing;
    /**
     * Same pattern as the throw: the tick count lives beside the flag and changes only through its
     * own setter.
     */
    @Unique
    private int compoundvmod$homelanderHeadCrushTicks;

    @Override
    public boolean compoundvmod$isHomelanderHeadCrushing() {
        return this.compoundvmod$homelanderHeadCrushing;
    }

    @Override
    public void compoundvmod$setHomelanderHeadCrushing(boolean headCrushing) {
        this.compoundvmod$homelanderHeadCrushing = headCrushing;
    }

    @Override
    public int compoundvmod$getHomelanderHeadCrushTicks() {
        return this.compoundvmod$homelanderHeadCrushTicks;
    }

    @Override
    public void compoundvmod$setHomelanderHeadCrushTicks(int homelanderHeadCrushTicks) {
        this.compoundvmod$homelanderHeadCrushTicks = homelanderHeadCrushTicks;
    }

    // HEAT-VISION: whether the beam is firing.
    @Unique
    private boolean compoundvmod$heatVisionFiring;

    /**
     * Firing is read back exactly as last set and is not tied to any other field.
     */
    @Override
    public boolean compoundvmod$isHeatVisionFiring() {
        return this.compoundvmod$heatVisionFiring;
    }

    @Override
    public void compoundvmod$setHeatVisionFiring(boolean heatVisionFiring) {
        this.compoundvmod$heatVisionFiring = heatVisionFiring;
    }

    // Telekinesis finisher state.
    @Unique
    private boolean compoundvmod$telekinesisFinisher;

    @Override
    public boolean compoundvmod$isTelekinesisFinisher() {
        return this.compoundvmod$telekinesisFinisher;
    }

    @Override
    public void compoundvmod$setTelekinesisFinisher(boolean telekinesisFinisher) {
        this.compoundvmod$telekinesisFinisher = telekinesisFinisher;
    }

    /**
     * Finisher ticks and the integer mode sit beside the finisher flag and keep their values when
     * the flag turns false.
     */
    @Unique
    private int compoundvmod$telekinesisFinisherTicks;
    @Unique
    private int compoundvmod$telekinesisFinisherMode;

    @Override
    public int compoundvmod$getTelekinesisFinisherTicks() {
        return this.compoundvmod$telekinesisFinisherTicks;
    }

    @Override
    public void compoundvmod$setTelekinesisFinisherTicks(int telekinesisFinisherTicks) {
        this.compoundvmod$telekinesisFinisherTicks = telekinesisFinisherTicks;
    }

    @Override
    public int compoundvmod$getTelekinesisFinisherMode() {
        return this.compoundvmod$telekinesisFinisherMode;
    }

    @Override
    public void compoundvmod$setTelekinesisFinisherMode(int telekinesisFinisherMode) {
        this.compoundvmod$telekinesisFinisherMode = telekinesisFinisherMode;
    }

    // CONDUIT: whether the conduit is being aimed.
    @Unique
    private boolean compoundvmod$conduitAiming;

    /**
     * Conduit aiming is a single flag with no accompanying counter.
     */
    @Override
    public boolean compoundvmod$isConduitAiming() {
        return this.compoundvmod$conduitAiming;
    }

    @Override
    public void compoundvmod$setConduitAiming(boolean conduitAiming) {
        this.compoundvmod$conduitAiming = conduitAiming;
    }

    // WALL-CRAWL: Weaver climbing and ceiling-crawl state.
    @Unique
    private boolean compoundvmod$weaverClimbing;
    /**
     * Ceiling crawl is a separate flag from climbing, so neither implies the other and the order
     * of their setters does not matter.
     */
    @Unique
    private boolean compoundvmod$weaverCeilingCrawl;

    @Override
    public boolean compoundvmod$isWeaverClimbing() {
        return this.compoundvmod$weaverClimbing;
    }

    @Override
    public void compoundvmod$setWeaverClimbing(boolean weaverClimbing) {
        this.compoundvmod$weaverClimbing = weaverClimbing;
    }

    @Override
    public boolean compoundvmod$isWeaverCeilingCrawl() {
        return this.compoundvmod$weaverCeilingCrawl;
    }

    @Override
    public void compoundvmod$setWeaverCeilingCrawl(boolean weaverCeilingCrawl) {
        this.compoundvmod$weaverCeilingCrawl = weaverCeilingCrawl;
    }

    // VIDEO: per-entity surge, melee and drain animation input.
    @Unique
    private boolean compoundvmod$videoSurging;
    /**
     * Surge wall is stored apart from surging and can read true while surging is false.
     */
    @Unique
    private boolean compoundvmod$videoSurgeWall;
    /**
     * Melee kind is an integer code and melee ticks a count, both passed through unchanged; the
     * left-hand flag is a plain boolean beside them.
     */
    @Unique
    private int compoundvmod$videoMeleeKind;
    @Unique
    private int compoundvmod$videoMeleeTicks;
    @Unique
    private boolean compoundvmod$videoMeleeLeftHand;
    /**
     * Drain ticks and drain total both default to zero, so a fraction built from them is undefined
     * until the total is set. Nothing here keeps ticks at or below the total.
     */
    @Unique
    private int compoundvmod$videoDrainTicks;
    @Unique
    private int compoundvmod$videoDrainTotalTicks;

    @Override
    public boolean compoundvmod$isVideoSurging() {
        return this.compoundvmod$videoSurging;
    }

    @Override
    public void compoundvmod$setVideoSurging(boolean videoSurging) {
        this.compoundvmod$videoSurging = videoSurging;
    }

    @Override
    public boolean compoundvmod$isVideoSurgeWall() {
        return this.compoundvmod$videoSurgeWall;
    }

    @Override
    public void compoundvmod$setVideoSurgeWall(boolean videoSurgeWall) {
        this.compoundvmod$videoSurgeWall = videoSurgeWall;
    }

    @Override
    public int compoundvmod$getVideoMeleeKind() {
        return this.compoundvmod$videoMeleeKind;
    }

    @Override
    public void compoundvmod$setVideoMeleeKind(int videoMeleeKind) {
        this.compoundvmod$videoMeleeKind = videoMeleeKind;
    }

    @Override
    public int compoundvmod$getVideoMeleeTicks() {
        return this.compoundvmod$videoMeleeTicks;
    }

    @Override
    public void compoundvmod$setVideoMeleeTicks(int videoMeleeTicks) {
        this.compoundvmod$videoMeleeTicks = videoMeleeTicks;
    }

    @Override
    public boolean compoundvmod$isVideoMeleeLeftHand() {
        return this.compoundvmod$videoMeleeLeftHand;
    }

    @Override
    public void compoundvmod$setVideoMeleeLeftHand(boolean videoMeleeLeftHand) {
        this.compoundvmod$videoMeleeLeftHand = videoMeleeLeftHand;
    }

    @Override
    public int compoundvmod$getVideoDrainTicks() {
        return this.compoundvmod$videoDrainTicks;
    }

    @Override
    public void compoundvmod$setVideoDrainTicks(int videoDrainTicks) {
        this.compoundvmod$videoDrainTicks = videoDrainTicks;
    }

    @Override
    public int compoundvmod$getVideoDrainTotalTicks() {
        return this.compoundvmod$videoDrainTotalTicks;
    }

    @Override
    public void compoundvmod$setVideoDrainTotalTicks(int videoDrainTotalTicks) {
        this.compoundvmod$videoDrainTotalTicks = videoDrainTotalTicks;
    }
}
