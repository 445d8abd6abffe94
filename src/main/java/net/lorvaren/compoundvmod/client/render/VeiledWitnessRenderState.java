/*
 * Carries the eight witness values that VeiledWitnessRenderer copies each frame on top of the
 * living-entity state. bodyTurn stays within −1 to 1.
 */
package net.lorvaren.compoundvmod.client.render;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class VeiledWitnessRenderState extends LivingEntityRenderState {
	public float manifestation;
	public float singing;
	public float prayer;
	public float verdict;
	public int action;
	public float actionProgress;
	public float bodyTurn;
	public float idlePhase;
}
