/*
 * Carries a blade's variant, index, karma intensity and movement to rendering. Movement starts as
 * the zero vector.
 */
package net.lorvaren.compoundvmod.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.phys.Vec3;

public final class VideoBladeRenderState extends EntityRenderState {
	public int variant;
	public int bladeIndex;
	public int karmaIntensity;
	public Vec3 movement = Vec3.ZERO;
}
