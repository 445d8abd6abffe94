package net.lorvaren.compoundvmod.client.render;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.lorvaren.compoundvmod.entity.SplinterCloneEntity;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * A splinter clone is a second body of its owner, so it is drawn as a player model wearing the
 * owner's skin, resolved from the profile the clone carries.
 */
public final class SplinterCloneRenderer
		extends MobRenderer<SplinterCloneEntity, AvatarRenderState, PlayerModel> {
	/** The vanilla player layer, so the clone shares the player's baked mesh. */
	private static final ModelLayerLocation PLAYER_LAYER = new ModelLayerLocation(
			Identifier.withDefaultNamespace("player"), "main");
	/** Worn while the owner's skin is unknown. */
	private static final Identifier DEFAULT_SKIN = Identifier.withDefaultNamespace(
			"textures/entity/player/wide/steve.png");
	/** The skin picked at extraction; the avatar state has no skin field of its own. */
	private static final RenderStateDataKey<Identifier> SKIN =
			RenderStateDataKey.create(() -> "compoundvmod:splinter_clone_skin");

	public SplinterCloneRenderer(EntityRendererProvider.Context context) {
		// false picks the wide-arm model, matching the default skin, and 0.5 is the shadow radius.
		super(context, new PlayerModel(context.bakeLayer(PLAYER_LAYER), false), 0.5F);
	}

	@Override
	public Identifier getTextureLocation(AvatarRenderState state) {
		// This is null when extraction has not stored a skin.
		Identifier skin = state.getData(SKIN);
		return skin == null ? DEFAULT_SKIN : skin;
	}

	@Override
	public AvatarRenderState createRenderState() {
		return new AvatarRenderState();
	}

	@Override
	public void extractRenderState(SplinterCloneEntity clone, AvatarRenderState state, float partialTicks) {
		super.extractRenderState(clone, state, partialTicks);
		// The id lets the player layers look the clone up like any other avatar.
		state.id = clone.getId();
		// The skin is resolved every frame, so the clone switches to the owner's skin as soon as
		// the profile syncs or the owner enters the level.
		state.setData(SKIN, skin(clone));
	}

	/**
	 * The owner's skin while the owner is in the same level; a clone whose owner is away, or whose
	 * profile has not synced yet, wears the default skin.
	 */
	private static Identifier skin(SplinterCloneEntity clone) {
		ResolvableProfile profile = clone.profile();
		// Without a synced profile id there is no owner to look up.
		if (profile == null || profile.id() == null) {
			return DEFAULT_SKIN;
		}
		// This finds only players in this level, so an owner in another dimension leaves the clone
		// in the default skin.
		Player owner = clone.level().getPlayerByUUID(profile.id());
		return owner instanceof AbstractClientPlayer player
				? player.getSkin().body().texturePath() : DEFAULT_SKIN;
	}
}
