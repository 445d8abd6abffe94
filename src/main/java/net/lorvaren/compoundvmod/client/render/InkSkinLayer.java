package net.lorvaren.compoundvmod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvaren.compoundvmod.client.BoneFormClientState;
import net.lorvaren.compoundvmod.client.InkClientState;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.effect.ModEffects;
import net.lorvaren.compoundvmod.util.InkConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * A wet film of ink over a player in Ink form. The avatar renderer already swaps the skin for the
 * ink texture; this pass lays the same texture over the posed model again, translucent and with a
 * slow ripple in its opacity, so the body reads as liquid rather than as a flat skin.
 */
public final class InkSkinLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
	/** Built once and shared; translucent so the ripple can thin the film. */
	private static final RenderType FILM = RenderTypes.entityTranslucent(InkConstants.INK_SKIN_TEXTURE, false);

	public InkSkinLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
		super(parent);
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, AvatarRenderState state,
			float lerpedRot, float xRot) {
		// Hidden bodies get no film, and the uranium field suppresses power visuals.
		if (state.isInvisible || state.isSpectator || UraniumFieldClientState.suppressesPowerRendering())
			return;
		Minecraft minecraft = Minecraft.getInstance();
		// The render state holds only the id, so the live entity is looked up. An entity the level
		// no longer has gets no film.
		if (minecraft.level == null || !showsInk(minecraft.level.getEntity(state.id)))
			return;
		// Opacity ripples between 45% and 70% over a 50-tick cycle.
		float ripple = 0.575F + 0.125F * Mth.sin(state.ageInTicks * Mth.TWO_PI / 50.0F);
		// The white tint keeps the texture's colours and only the alpha changes. For example,
		// ripple 0.575 gives alpha 147, or 0x93FFFFFF.
		int color = Math.round(ripple * 255.0F) << 24 | 0xFFFFFF;
		// The film uses the body's light, so it darkens along with the body.
		collector.submitModel(getParentModel(), state, poseStack, FILM, lightCoords, OverlayTexture.NO_OVERLAY,
				color, null);
	}

	/**
	 * Follows the skin priority of the avatar renderer: volatile, then bone form, then ink form. A
	 * player in a higher form wears that form's skin, so the ink film would sit on the wrong body.
	 */
	private static boolean showsInk(Entity entity) {
		if (entity == null || !InkClientState.isInkForm(entity.getUUID()))
			return false;
		// Volatile outranks ink, and only living entities are checked for it.
		if (entity instanceof LivingEntity living && living.hasEffect(ModEffects.VOLATILE))
			return false;
		// Bone form also outranks ink.
		return !BoneFormClientState.isBoneForm(entity.getUUID());
	}
}
