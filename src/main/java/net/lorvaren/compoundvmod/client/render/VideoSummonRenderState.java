package net.lorvaren.compoundvmod.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Per-frame render data extracted for a video summon. */
public final class VideoSummonRenderState extends EntityRenderState {
    /**
     * Karma value copied at extraction.
     */
    public int karma;

    /** Body-facing yaw in degrees. */
    public float yaw;

    /** Look yaw and pitch in degrees. */
    public float headYaw;
    public float headPitch;

    /**
     * Selects the summon form.
     */
    public int variant;
    public int remainingTicks;

    public int flockIndex;

    public int karmaIntensity;

    public int seed;

    public float strike;
    public float forward;
    public float sideways;
    public float climb;

    /**
     * Fade factor applied when the summon is drawn.
     */
    public float visibility;
}
