package net.lorvaren.compoundvmod.client.render;

import net.lorvaren.compoundvmod.entity.witness.VeiledWitnessEntity;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Model for the veiled witness: a figure about three blocks tall in a floor-length robe, with long
 * arms and a veil hung over its head, built in pixel units. Every pose comes from the blends the
 * entity eases on its own ticks, so the model only mixes them.
 */
public final class VeiledWitnessModel extends EntityModel<VeiledWitnessRenderState> {
	private final ModelPart body;
	private final ModelPart robe;
	private final ModelPart torso;
	private final ModelPart head;
	private final ModelPart veil;
	private final ModelPart rightArm;
	private final ModelPart leftArm;

	/**
	 * Each lookup follows the nesting built in createBodyLayer: robe and torso hang from body,
	 * head and both arms from torso, and the veil from the head.
	 */
	public VeiledWitnessModel(ModelPart root) {
		super(root);
		this.body = root.getChild("body");
		this.robe = this.body.getChild("robe");
		this.torso = this.body.getChild("torso");
		this.head = this.torso.getChild("head");
		this.veil = this.head.getChild("veil");
		this.rightArm = this.torso.getChild("right_arm");
		this.leftArm = this.torso.getChild("left_arm");
	}

	/**
	 * Pixel units with Y pointing down; the model origin is 24 px above the feet, so the waist at
	 * 0 sits a block and a half up and the 24 px robe reaches the ground. The 128×64 sheet holds
	 * the long robe and the veil shell, which is one pixel larger than the head all round.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		// Body has no cubes of its own. It is the pivot that setupAnim lowers in prayer, so the
		// robe and torso drop together.
		PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
		body.addOrReplaceChild("robe",
				CubeListBuilder.create().texOffs(0, 0)
						.addBox(-5.0F, 0.0F, -3.5F, 10.0F, 24.0F, 7.0F), PartPose.ZERO);

		// The torso box runs from −16 up to 0, so it sits wholly above the waist while the robe
		// hangs below it.
		PartDefinition torso = body.addOrReplaceChild("torso",
				CubeListBuilder.create().texOffs(0, 32)
						.addBox(-4.5F, -16.0F, -3.0F, 9.0F, 16.0F, 6.0F), PartPose.ZERO);

		// Offset −16 places the head on top of the 16-pixel torso.
		PartDefinition head = torso.addOrReplaceChild("head",
				CubeListBuilder.create().texOffs(36, 0)
						.addBox(-3.5F, -9.0F, -3.5F, 7.0F, 9.0F, 7.0F),
				PartPose.offset(0.0F, -16.0F, 0.0F));
		// The veil hinges at the crown, so lifting it swings the front up and off the face.
		head.addOrReplaceChild("veil",
				CubeListBuilder.create().texOffs(64, 0)
						.addBox(-4.5F, -1.0F, -4.5F, 9.0F, 12.0F, 9.0F),
				PartPose.offset(0.0F, -9.0F, 0.0F));

		// Arms long enough to reach the knees when they hang.
		torso.addOrReplaceChild("right_arm",
				CubeListBuilder.create().texOffs(36, 24)
						.addBox(-1.5F, 0.0F, -1.5F, 3.0F, 20.0F, 3.0F),
				PartPose.offset(-6.0F, -14.5F, 0.0F));
		// Each arm's pivot is 6 px out, which is the torso's half width of 4.5 plus the arm's half
		// width of 1.5, so the arms sit flush against the sides. The left arm mirrors its own UV
		// block at 50,24.
		torso.addOrReplaceChild("left_arm",
				CubeListBuilder.create().mirror(true).texOffs(50, 24)
						.addBox(-1.5F, 0.0F, -1.5F, 3.0F, 20.0F, 3.0F),
				PartPose.offset(6.0F, -14.5F, 0.0F));
		// These sheet dimensions must match the texture the renderer binds, or the texOffs above
		// sample the wrong pixels.
		return LayerDefinition.create(mesh, 128, 64);
	}

	@Override
	public void setupAnim(VeiledWitnessRenderState state) {
		super.setupAnim(state);
		// Every periodic term below runs on this time. At a rate of 0.06 the breath repeats
		// roughly every 105 ticks.
		float t = state.ageInTicks;
		float breathe = Mth.sin(t * 0.06F + state.idlePhase);
		float manifest = state.manifestation;
		float singing = state.singing;
		float prayer = state.prayer;
		float verdict = state.verdict;
		// Swing is the cosine scaled by walk speed, so it is zero when standing and every walk
		// term below drops out.
		float swing = Mth.cos(state.walkAnimationPos * 0.6F) * state.walkAnimationSpeed;

		// Kneeling in prayer lowers the whole figure while the robe crumples to match, so its hem
		// stays on the ground: 6 px down against a quarter of the 24 px robe.
		body.y = prayer * 6.0F;
		robe.yScale = 1.0F - prayer * 0.25F;
		// The robe swings a little with the walk and trails the body's turn.
		robe.xRot = swing * 0.12F;
		// The robe rolls against the turn at about half the torso's rate (0.08 against 0.15), so
		// it trails the turn.
		robe.zRot = -state.bodyTurn * 0.08F;

		// A slight stoop at rest; prayer bows forward, song lifts the chest.
		torso.xRot = 0.06F + breathe * 0.015F + prayer * 0.45F - singing * 0.12F;
		// The same bodyTurn drives the robe roll above; changing its sign here alone would split
		// torso and robe.
		torso.yRot = -state.bodyTurn * 0.15F;

		// Looking follows the render state, but a bowed head in prayer stops tracking.
		float look = 1.0F - prayer;
		// The limits are clamped in degrees before conversion, so even at full tracking the head
		// turns at most 50 degrees.
		head.yRot = Mth.clamp(state.yRot, -50.0F, 50.0F) * Mth.DEG_TO_RAD * look;
		head.xRot = Mth.clamp(state.xRot, -40.0F, 40.0F) * Mth.DEG_TO_RAD * look
				+ prayer * 0.35F - singing * 0.3F;
		// A slow roll that repeats about every 250 ticks. idlePhase offsets it per entity, like
		// the breath.
		head.zRot = Mth.sin(t * 0.025F + state.idlePhase) * 0.04F;

		// Manifestation lifts the veil back off the face; singing makes it flutter.
		veil.xRot = -manifest * 0.55F - singing * 0.08F * (0.5F + 0.5F * Mth.sin(t * 0.4F));

		// Arms hang at rest with the breath, swinging opposite each other on the walk.
		float restX = breathe * 0.03F;
		// Right adds the swing and left subtracts it, so the arms always swing opposite each
		// other.
		float rightX = restX + swing * 0.25F;
		float leftX = restX - swing * 0.25F;
		// Only the right roll is computed. The left arm takes its negation when the parts are set.
		float rightZ = 0.06F + manifest * 0.35F;
		// Prayer brings the hands together in front; the verdict raises both arms high and
		// apart. Both blend from whatever pose came before, so a rite can start mid-stride.
		rightX = Mth.lerp(prayer, rightX, -1.1F);
		leftX = Mth.lerp(prayer, leftX, -1.1F);
		rightZ = Mth.lerp(prayer, rightZ, -0.35F);
		// The verdict blend comes after prayer, so at verdict 1 the arms reach −2.6 whatever the
		// prayer weight.
		rightX = Mth.lerp(verdict, rightX, -2.6F);
		leftX = Mth.lerp(verdict, leftX, -2.6F);
		rightZ = Mth.lerp(verdict, rightZ, 0.45F);

		// Actions override the ritual pose while they run. Progress is the remaining ticks over
		// 30, so the pose is full until the last 10 ticks and then eases back.
		float action = Mth.clamp(state.actionProgress * 3.0F, 0.0F, 1.0F);
		// With actionProgress at 0.1 the blend is 0.3. From 1/3 upward it is clamped to 1.
		if (state.action == VeiledWitnessEntity.ACTION_PULSE) {
			// Both arms thrust forward at the subject.
			rightX = Mth.lerp(action, rightX, -1.45F);
			leftX = Mth.lerp(action, leftX, -1.45F);
			rightZ = Mth.lerp(action, rightZ, 0.1F);
			// This subtracts from the head pitch set earlier in this pass, so the thrust adds to
			// the look instead of replacing it.
			head.xRot -= action * 0.15F;
		} else if (state.action == VeiledWitnessEntity.ACTION_BIND) {
			// Arms spread wide and tremble as they hold the bind.
			float tremble = Mth.sin(t * 1.7F) * 0.05F * action;
			// The tremble is added after the lerp, with opposite signs on each arm. It is scaled
			// by the blend, so it dies out as the pose eases back.
			rightX = Mth.lerp(action, rightX, -0.9F) + tremble;
			leftX = Mth.lerp(action, leftX, -0.9F) - tremble;
			rightZ = Mth.lerp(action, rightZ, 1.0F);
		}
		// The last blend wins for both axes: actions override the verdict, which overrides prayer,
		// which overrides the walk.
		rightArm.xRot = rightX;
		leftArm.xRot = leftX;
		// The arms mirror across the body, so the left arm's roll is the right's negated.
		rightArm.zRot = rightZ;
		leftArm.zRot = -rightZ;
	}
}
