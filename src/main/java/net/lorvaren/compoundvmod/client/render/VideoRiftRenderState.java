package net.lorvaren.compoundvmod.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Render state for a video rift.
 */
public final class VideoRiftRenderState extends EntityRenderState {

    /**
     * Same variant encoding as the other video entities, where 1 marks the shadow variant.
     */
    public int variant;
    /**
     * Ticks left, as extracted from the entity.
     */
    public int remainingTicks;
    public float radius;

    /** The echoed event's karma intensity. */
    public int karmaIntensity;

    /** The captured event's render seed. */
    public int visualSeed;
}
