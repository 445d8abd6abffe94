/*
 * Per-frame snapshot of a TheThingEntity that TheThingRenderer.extractRenderState fills before
 * drawing, so rendering reads these fields instead of the live entity.
 */
package net.lorvaren.compoundvmod.client.render;

import net.lorvaren.compoundvmod.entity.TheThingState;
import net.lorvaren.compoundvmod.entity.TheThingVariant;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class TheThingRenderState extends LivingEntityRenderState {
    public TheThingState animState = TheThingState.IDLE_CROUCH;
    public TheThingState previousAnimState = TheThingState.IDLE_CROUCH;
    public TheThingVariant variant = TheThingVariant.STALKER;
    /**
     * Entity tick count plus partial tick, so it advances smoothly between ticks: tick 40 at
     * partial 0.25 gives 40.25.
     */
    public float animTime = 0;
    public float partialTick = 0;
    public int stateTicks = 0;
    public int adaptation = 0;
    public boolean coiling = false;
    public float climbTilt = 0.0f;  // 0 upright, 1 full wall-run lean
    public float climbYaw = 0.0f;
}
