/*
 * Declares accessors for extra per-render values on an avatar render state: a neon animation
 * frame, a traversal mode, branch and bank, and flags, tick counts, kinds and floats for several
 * powers. Most values come as a getter and setter pair, but the three traversal values share one
 * combined setter and the volatile dough block state has only a getter.
 */
package net.lorvaren.compoundvmod.mixin_util.client;

import net.lorvaren.compoundvmod.client.neon.NeonAnimFrame;
import net.minecraft.client.renderer.block.BlockModelRenderState;

/**
 * Every name carries the compoundvmod$ prefix, which keeps it apart from unprefixed members of any
 * implementing class.
 */
public interface IAvatarRenderState {

    NeonAnimFrame compoundvmod$getNeonFrame ();

    void compoundvmod$setNeonFrame (NeonAnimFrame frame);

    /**
     * Writes all three traversal values in one call, so changing only one means passing the
     * current values of the other two, read from the getters below.
     */
    void compoundvmod$setTraversal (int mode, int branch, float bank);

    int compoundvmod$getTraversalMode ();

    int compoundvmod$getTraversalBranch ();

    float compoundvmod$getTraversalBank ();

    /**
     * The volatile flag and the volatile dough flag below are two separate values, each with its
     * own getter and setter.
     */
    boolean compoundvmod$isVolatile ();

    void compoundvmod$setVolatile (boolean volatileDough);

    boolean compoundvmod$isVolatileDough ();

    void compoundvmod$setVolatileDough (boolean volatileDough);

    /**
     * No setter is declared for this block state, so through this interface it can only change by
     * modifying the object this getter returns.
     */
    BlockModelRenderState compoundvmod$getVolatileDoughBlock ();

    float compoundvmod$getVolatileDoughRoll ();

    void compoundvmod$setVolatileDoughRoll (float roll);

    float compoundvmod$getVolatileDoughRollYaw ();

    void compoundvmod$setVolatileDoughRollYaw (float rollYaw);

    float compoundvmod$getVolatileDoughGrowth ();

    void compoundvmod$setVolatileDoughGrowth (float growth);

    int compoundvmod$getVolatileDoughSquashTicks ();

    void compoundvmod$setVolatileDoughSquashTicks (int squashTicks);

    boolean compoundvmod$isInkForm ();

    void compoundvmod$setInkForm (boolean inkForm);

    boolean compoundvmod$isBoneForm ();

    void compoundvmod$setBoneForm (boolean boneForm);

    int compoundvmod$getStarlightFlightState ();

    void compoundvmod$setStarlightFlightState (int flightState);

    float compoundvmod$getStarlightFlightSpeed ();

    void compoundvmod$setStarlightFlightSpeed (float flightSpeed);

    float compoundvmod$getStarlightFlightStrafe ();

    void compoundvmod$setStarlightFlightStrafe (float strafe);

    float compoundvmod$getStarlightFlightLift ();

    void compoundvmod$setStarlightFlightLift (float flightLift);

    float compoundvmod$getStarlightFlightThrust ();

    void compoundvmod$setStarlightFlightThrust (float flightThrust);

    boolean compoundvmod$isStarlightOvercharged ();

    void compoundvmod$setStarlightOvercharged (boolean overcharged);

    boolean compoundvmod$isHomelanderGrabbing ();

    void compoundvmod$setHomelanderGrabbing (boolean grabbing);

    boolean compoundvmod$isHomelanderChargingThrow ();

    void compoundvmod$setHomelanderChargingThrow (boolean chargingThrow);

    /**
     * The charge tick count is kept apart from the charging flag, so the flag and the count are
     * set by separate calls.
     */
    int compoundvmod$getHomelanderThrowChargeTicks ();

    void compoundvmod$setHomelanderThrowChargeTicks (int chargeTicks);

    boolean compoundvmod$isHomelanderCruising ();

    void compoundvmod$setHomelanderCruising (boolean cruising);

    boolean compoundvmod$isHomelanderHeadCrushing ();

    void compoundvmod$setHomelanderHeadCrushing (boolean headCrushing);

    int compoundvmod$getHomelanderHeadCrushTicks ();

    void compoundvmod$setHomelanderHeadCrushTicks (int headCrushTicks);

    boolean compoundvmod$isHeatVisionFiring ();

    void compoundvmod$setHeatVisionFiring (boolean firing);

    boolean compoundvmod$isTelekinesisFinisher ();

    void compoundvmod$setTelekinesisFinisher (boolean finisher);

    /**
     * The finisher flag, its tick count and its mode are three independent values, so each must be
     * set on its own.
     */
    int compoundvmod$getTelekinesisFinisherTicks ();

    void compoundvmod$setTelekinesisFinisherTicks (int ticks);

    int compoundvmod$getTelekinesisFinisherMode ();

    void compoundvmod$setTelekinesisFinisherMode (int mode);

    boolean compoundvmod$isConduitAiming ();

    void compoundvmod$setConduitAiming (boolean aiming);

    boolean compoundvmod$isWeaverClimbing ();

    void compoundvmod$setWeaverClimbing (boolean climbing);

    boolean compoundvmod$isWeaverCeilingCrawl ();

    void compoundvmod$setWeaverCeilingCrawl (boolean ceilingCrawl);

    boolean compoundvmod$isVideoSurging ();

    void compoundvmod$setVideoSurging (boolean surging);

    boolean compoundvmod$isVideoSurgeWall ();

    void compoundvmod$setVideoSurgeWall (boolean wall);

    /**
     * The melee kind is an int code, and the left-hand flag is stored separately, so the hand is
     * not encoded in the kind.
     */
    int compoundvmod$getVideoMeleeKind ();

    void compoundvmod$setVideoMeleeKind (int kind);

    int compoundvmod$getVideoMeleeTicks ();

    void compoundvmod$setVideoMeleeTicks (int ticks);

    boolean compoundvmod$isVideoMeleeLeftHand ();

    void compoundvmod$setVideoMeleeLeftHand (boolean leftHand);

    int compoundvmod$getVideoDrainTicks ();

    void compoundvmod$setVideoDrainTicks (int ticks);

    /**
     * The drain total sits beside the drain tick count, so the current count and its total both
     * come from the same render state.
     */
    int compoundvmod$getVideoDrainTotalTicks ();

    void compoundvmod$setVideoDrainTotalTicks (int totalTicks);
}
