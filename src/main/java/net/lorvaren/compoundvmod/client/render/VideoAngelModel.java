package net.lorvaren.compoundvmod.client.render;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Model for a video summon: an upright, hovering angel in a long robe, its right arm free to
 * smite, built in pixel units. The wings are not part of the model; VideoSummonForms paints them
 * from the sockets that VideoSummonPoses reads off these parts.
 */
public final class VideoAngelModel extends EntityModel<VideoSummonRenderState> {

    /** Waist height in pixels: the rig's resting vertical offset, leaving the hem just off the ground. */
    static final float HIP = 7.0F;

    /** Root at the waist; the torso rises from it and the robe hangs from it. */
    public final ModelPart rig;
    /**
     * Assigned from the baked part tree by the same names createBodyLayer uses; the socket chains
     * in VideoSummonPoses walk rig, torso, head, right arm, robe and hem in that nesting.
     */
    public final ModelPart torso;
    public final ModelPart head;
    public final ModelPart rightArm;
    public final ModelPart robe;
    public final ModelPart hem;
    /** Posed here only; no socket hangs from it. */
    private final ModelPart leftArm;

    /**
     * The names looked up here must match those in createBodyLayer. VideoSummonPoses walks these
     * same fields to place its sockets.
     */
    public VideoAngelModel(ModelPart root) {
        super(root);
        this.rig = root.getChild("rig");
        this.torso = this.rig.getChild("torso");
        this.head = this.torso.getChild("head");
        this.rightArm = this.torso.getChild("right_arm");
        this.leftArm = this.torso.getChild("left_arm");
        this.robe = this.rig.getChild("robe");
        this.hem = this.robe.getChild("hem");
    }

    /**
     * Pixel units throughout, with Y pointing down, so negative Y offsets sit higher; the texture
     * sheet is 64×64. The sockets read in VideoSummonPoses assume these sizes: the back 9 px up
     * the torso, the crown on top of the 8 px head, the hand just past the 11 px arm and the low
     * point at the bottom of the 8 px hem.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // setupAnim rewrites rig.y every frame as HIP plus the bob, so HIP is the only place the
        // resting height is set.
        PartDefinition rig = root.addOrReplaceChild("rig", CubeListBuilder.create(),
                PartPose.offset(0.0F, HIP, 0.0F));

        // The torso box spans −12 to 0, standing on the waist pivot with the robe hanging below
        // it.
        PartDefinition torso = rig.addOrReplaceChild("torso",
                CubeListBuilder.create().texOffs(0, 16)
                        .addBox(-4.0F, -12.0F, -2.0F, 8.0F, 12.0F, 4.0F), PartPose.ZERO);

        // Offset −12 places the head on top of the 12-pixel torso.
        torso.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F),
                PartPose.offset(0.0F, -12.0F, 0.0F));

        // Arms hang from the shoulders; the left one mirrors the right's UVs.
        torso.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(24, 16)
                        .addBox(-2.0F, -1.0F, -1.5F, 3.0F, 11.0F, 3.0F),
                PartPose.offset(-5.0F, -10.5F, 0.0F));
        // The boxes are offset in opposite directions: the right arm spans −7 to −4 and the left
        // spans 4 to 7. Both sit flush with the torso's ±4 edges.
        torso.addOrReplaceChild("left_arm",
                CubeListBuilder.create().mirror(true).texOffs(24, 16)
                        .addBox(-1.0F, -1.0F, -1.5F, 3.0F, 11.0F, 3.0F),
                PartPose.offset(5.0F, -10.5F, 0.0F));

        // The robe is split at the knee so the lower half can trail behind the upper.
        PartDefinition robe = rig.addOrReplaceChild("robe",
                CubeListBuilder.create().texOffs(32, 0)
                        .addBox(-4.5F, 0.0F, -2.5F, 9.0F, 7.0F, 5.0F), PartPose.ZERO);
        // An offset of 7 equals the robe's 7 px height, so the hem pivots at the robe's bottom
        // edge and bends there.
        robe.addOrReplaceChild("hem",
                CubeListBuilder.create().texOffs(0, 32)
                        .addBox(-5.0F, 0.0F, -3.0F, 10.0F, 8.0F, 6.0F),
                PartPose.offset(0.0F, 7.0F, 0.0F));
        // This sheet size must match the texture that is bound, or the texOffs above read the
        // wrong area.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(VideoSummonRenderState state) {
        super.setupAnim(state);
        // A 23-tick offset per flock index keeps several bodies out of step.
        float t = state.ageInTicks + state.flockIndex * 23.0F;
        // Squaring eases the strike in, so 0.5 blends as 0.25.
        float strike = state.strike * state.strike;
        // Clamped so fast flight cannot tip the figure past about 20 degrees.
        float glide = Mth.clamp(state.forward * 1.2F, -0.2F, 0.35F);
        // Sideways motion is negated so the figure banks into the turn. The ±0.25 limit is about
        // 14 degrees.
        float bank = Mth.clamp(-state.sideways * 1.2F, -0.25F, 0.25F);
        float breathe = Mth.sin(t * 0.07F);

        // Hovering: a slow bob, a lean into the direction of flight and a bank into turns. Rising
        // tips the figure back a little.
        rig.y = HIP + Mth.sin(t * 0.06F) * 1.0F;
        // At full glide the lean is 0.35 × 0.6 = 0.21 rad. Climb is clamped to ±0.3, so rising
        // tips the figure back by at most 0.09 rad.
        rig.xRot = glide * 0.6F - Mth.clamp(state.climb, -0.3F, 0.3F) * 0.3F;
        rig.zRot = bank;

        // The torso straightens and turns into the blow.
        torso.xRot = -0.05F + strike * 0.15F + breathe * 0.02F;
        torso.yRot = -strike * 0.25F;

        // The head undoes most of the body's lean so it keeps facing its look direction.
        head.xRot = Mth.clamp(state.headPitch, -45.0F, 45.0F) * Mth.DEG_TO_RAD * 0.8F
                - (rig.xRot + torso.xRot) * 0.8F;
        // head.xRot above reads rig.xRot and torso.xRot, so it must stay after both are set this
        // frame. Yaw gets no such correction.
        head.yRot = Mth.clamp(state.headYaw, -60.0F, 60.0F) * Mth.DEG_TO_RAD;

        // The right arm rests open at the side and sweeps up and forward to smite.
        rightArm.xRot = Mth.lerp(strike, -0.15F + breathe * 0.05F, -2.2F);
        // With the raw strike at 0.5, the eased value of 0.25 moves the arm a quarter of the way
        // from rest to −2.2.
        rightArm.yRot = strike * 0.3F;
        // The open roll fades to zero at full strike, so the raised arm comes in line with the
        // body.
        rightArm.zRot = 0.12F * (1.0F - strike);
        // The left arm stays open and draws back a little as the right one strikes.
        leftArm.xRot = -0.1F - breathe * 0.05F + strike * 0.4F;
        // The left arm draws back by 0.4 pitch and opens a further 0.1 roll at full strike.
        leftArm.zRot = -0.12F - strike * 0.1F;

        // The robe trails behind forward motion, and the hem lags the robe by a beat.
        float trail = Math.max(0.0F, state.forward) * 0.6F;
        // Backward motion is dropped by the max, so only forward flight trails the robe. At
        // forward 0.5 the trail is 0.3.
        robe.xRot = trail + Mth.sin(t * 0.09F) * 0.04F;
        // The robe rolls against the bank at half its angle, so it swings out of the turn.
        robe.zRot = -bank * 0.5F;
        // The hem runs the robe's sway 0.8 rad later and wider (0.06 against 0.04), and takes only
        // 60 % of the trail.
        hem.xRot = trail * 0.6F + Mth.sin(t * 0.09F - 0.8F) * 0.06F;
    }
}
