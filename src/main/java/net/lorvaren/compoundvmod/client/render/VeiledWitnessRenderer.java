/*
 * Renders the veiled witness with a VeiledWitnessModel baked from MODEL_LAYER, one fixed texture
 * and a 0.22 shadow radius. Each frame, extractRenderState lets the superclass fill the common
 * living-entity fields first. It then copies the witness's blends, action and progress into the
 * custom state, using partial ticks for the blends.
 */
package net.lorvaren.compoundvmod.client.render;

import net.lorvaren.compoundvmod.entity.witness.VeiledWitnessEntity;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class VeiledWitnessRenderer
		extends MobRenderer<VeiledWitnessEntity, VeiledWitnessRenderState, VeiledWitnessModel> {
	public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
			Identifier.fromNamespaceAndPath("compoundvmod", "veiled_witness"), "main");
	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("compoundvmod",
			"textures/entity/veiled_witness.png");

	public VeiledWitnessRenderer(EntityRendererProvider.Context context) {
		super(context, new VeiledWitnessModel(context.bakeLayer(MODEL_LAYER)), 0.22F);
	}

	@Override
	public Identifier getTextureLocation(VeiledWitnessRenderState state) {
		return TEXTURE;
	}

	@Override
	public VeiledWitnessRenderState createRenderState() {
		return new VeiledWitnessRenderState();
	}

	@Override
	public void extractRenderState(VeiledWitnessEntity witness, VeiledWitnessRenderState state,
			float partialTicks) {
		super.extractRenderState(witness, state, partialTicks);
		state.manifestation = witness.getManifestationBlend(partialTicks);
		state.singing = witness.getSingingBlend(partialTicks);
		state.prayer = witness.getPrayerBlend(partialTicks);
		state.verdict = witness.getVerdictBlend(partialTicks);
		state.action = witness.getAction();
		state.actionProgress = witness.getActionProgress();
		// This is the body yaw change since the previous tick, wrapped to ±180, divided by 22 and
		// clamped. A turn of 11° gives 0.5, and a turn of 30° saturates at 1.
		state.bodyTurn = Mth.clamp(Mth.wrapDegrees(witness.yBodyRot - witness.yBodyRotO) / 22.0F, -1.0F, 1.0F);
		// Because it is derived from the entity id, each witness keeps a fixed offset that differs
		// from other witnesses.
		state.idlePhase = witness.getId() * 0.731F;
	}

}
