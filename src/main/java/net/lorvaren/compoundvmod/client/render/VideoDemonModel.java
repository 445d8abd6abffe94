/*
 * Defines and animates a humanoid rig in pixel units on a 64×64 texture: createBodyLayer builds
 * the part tree, the constructor fetches parts by the same names, and setupAnim poses them from
 * the render state every frame. The hierarchy runs rig, waist, chest, then head and arms, with
 * thighs hung directly from the rig, so pitching the rig tilts the whole body while waist and
 * chest motion leave the legs alone. setupAnim assigns every angle it animates before adding
 * seeded fidgets, so fidget offsets never build up across frames.
 */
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
 * Model for a video summon: a hunched demon with clawed arms and slack, dragging legs,
 * built in pixel units.
 */
public final class VideoDemonModel extends EntityModel<VideoSummonRenderState> {

    /** Hip height in pixels: the rig's resting vertical offset. */
    static final float HIP = 11.0F;

    /** Root at the hips so the whole rig pitches forward as one body; everything above
     *  the waist rides the waist joint. */
    public final ModelPart rig;
    public final ModelPart waist;
    public final ModelPart chest;
    public final ModelPart head;
    public final ModelPart jaw;
    public final ModelPart rightArm, rightForearm, rightClaws;
    public final ModelPart leftArm, leftForearm, leftClaws;
    public final ModelPart rightThigh, rightShin;
    public final ModelPart leftThigh, leftShin;

    /**
     * Each name chain here must match the tree built in createBodyLayer, or the lookup fails.
     */
    public VideoDemonModel(ModelPart root) {
        super(root);
        this.rig = root.getChild("rig");
        this.waist = this.rig.getChild("waist");
        this.chest = this.waist.getChild("chest");
        this.head = this.chest.getChild("head");
        this.jaw = this.head.getChild("jaw");
        this.rightArm = this.chest.getChild("right_arm");
        this.rightForearm = this.rightArm.getChild("forearm");
        this.rightClaws = this.rightForearm.getChild("claws");
        this.leftArm = this.chest.getChild("left_arm");
        this.leftForearm = this.leftArm.getChild("forearm");
        this.leftClaws = this.leftForearm.getChild("claws");
        this.rightThigh = this.rig.getChild("right_thigh");
        // Each shin also carries a foot child that gets no field and is never posed; it simply
        // follows the shin.
        this.rightShin = this.rightThigh.getChild("shin");
        this.leftThigh = this.rig.getChild("left_thigh");
        this.leftShin = this.leftThigh.getChild("shin");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The rig has no cubes of its own; its HIP offset places the hip pivot, which setupAnim
        // overwrites each frame with HIP plus a bob of up to ±0.8.
        PartDefinition rig = root.addOrReplaceChild("rig", CubeListBuilder.create(),
                PartPose.offset(0.0F, HIP, 0.0F));

        PartDefinition waist = rig.addOrReplaceChild("waist",
                CubeListBuilder.create().texOffs(32, 16)
                        .addBox(-3.5F, -6.0F, -2.0F, 7.0F, 6.0F, 4.0F), PartPose.ZERO);

        // Chest pivot at -6, the top face of the waist box, so the chest bends at the waist's
        // upper edge.
        PartDefinition chest = waist.addOrReplaceChild("chest",
                CubeListBuilder.create().texOffs(0, 16)
                        .addBox(-5.0F, -8.0F, -3.0F, 10.0F, 8.0F, 6.0F),
                PartPose.offset(0.0F, -6.0F, 0.0F));

        // Head pivot at -7, one pixel below the chest's -8 top and 2 forward, so the head sits
        // sunk into the chest and jutting ahead.
        PartDefinition head = chest.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-4.0F, -7.0F, -5.0F, 8.0F, 7.0F, 8.0F),
                PartPose.offset(0.0F, -7.0F, -2.0F));
        // The jaw box spans y -1 to +1 and z -5.5 to -1.5 in head space, poking one pixel below
        // the head and half a pixel past its front face.
        head.addOrReplaceChild("jaw",
                CubeListBuilder.create().texOffs(32, 0)
                        .addBox(-3.0F, 0.0F, -3.0F, 6.0F, 2.0F, 4.0F),
                PartPose.offset(0.0F, -1.0F, -2.5F));

        // Side -1 builds the right limb at negative x and +1 the mirrored left; arm and leg use
        // the same sign for their pivot offsets.
        arm(chest, "right_arm", -1, false);
        arm(chest, "left_arm", 1, true);
        leg(rig, "right_thigh", -1, false);
        leg(rig, "left_thigh", 1, true);
        return LayerDefinition.create(mesh, 64, 64);
    }

    private static void arm(PartDefinition chest, String name, int side, boolean mirror) {
        // The upper-arm box shifts one pixel outward per side: x -3 to 1 on the right, -1 to 3 on
        // the left.
        CubeListBuilder upper = CubeListBuilder.create().mirror(mirror).texOffs(0, 32)
                .addBox(side < 0 ? -3.0F : -1.0F, -1.0F, -2.0F, 4.0F, 9.0F, 4.0F);
        PartDefinition arm = chest.addOrReplaceChild(name, upper,
                PartPose.offset(side * 6.0F, -6.5F, 0.0F));
        // Forearm pivot at y 8, the bottom of the upper-arm box that starts at -1, and one pixel
        // outward; claws hang from 9, the forearm's lower end.
        PartDefinition forearm = arm.addOrReplaceChild("forearm",
                CubeListBuilder.create().mirror(mirror).texOffs(16, 32)
                        .addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F),
                PartPose.offset(side * 1.0F, 8.0F, 0.0F));
        // Three claws fanned across the front of the hand, the middle one longest.
        forearm.addOrReplaceChild("claws",
                CubeListBuilder.create().mirror(mirror).texOffs(28, 32)
                        .addBox(-1.6F, 0.0F, -1.2F, 1.0F, 4.0F, 1.0F)
                        .texOffs(28, 32).addBox(-0.5F, 0.0F, -1.5F, 1.0F, 5.0F, 1.0F)
                        .texOffs(28, 32).addBox(0.6F, 0.0F, -1.2F, 1.0F, 4.0F, 1.0F),
                PartPose.offset(0.0F, 9.0F, 0.0F));
    }

    private static void leg(PartDefinition rig, String name, int side, boolean mirror) {
        // Thighs attach to the rig, 2.2 pixels either side of centre, so waist and chest pitch do
        // not move them.
        PartDefinition thigh = rig.addOrReplaceChild(name,
                CubeListBuilder.create().mirror(mirror).texOffs(32, 32)
                        .addBox(-2.0F, 0.0F, -2.0F, 4.0F, 7.0F, 4.0F),
                PartPose.offset(side * 2.2F, 0.0F, 0.0F));
        // Shin pivots at the thigh's 7-pixel bottom and the foot at the shin's 8-pixel bottom; the
        // foot box reaches 3.5 forward and 1.5 back.
        PartDefinition shin = thigh.addOrReplaceChild("shin",
                CubeListBuilder.create().mirror(mirror).texOffs(48, 32)
                        .addBox(-1.5F, 0.0F, -1.5F, 3.0F, 8.0F, 3.0F),
                PartPose.offset(0.0F, 7.0F, 0.0F));
        shin.addOrReplaceChild("foot",
                CubeListBuilder.create().mirror(mirror).texOffs(0, 48)
                        .addBox(-1.5F, 0.0F, -3.5F, 3.0F, 2.0F, 5.0F),
                PartPose.offset(0.0F, 8.0F, 0.0F));
    }

    @Override
    public void setupAnim(VideoSummonRenderState state) {
        super.setupAnim(state);
        float t = state.ageInTicks + state.flockIndex * 23.0F;   // phase-offset each body
        // Squaring eases the blend: a strike of 0.5 gives 0.25, so the pose starts slowly.
        float strike = state.strike * state.strike;               // eased strike blend
        // Forward motion deepens the lean with gain 1.2, clamped: forward 0.5 gives 0.6, capped to
        // 0.45; moving back lifts it by at most 0.25.
        float pursuit = Mth.clamp(state.forward * 1.2F, -0.25F, 0.45F);
        // Sideways motion banks the rig the opposite way, capped at ±0.3 rad.
        float yaw = Mth.clamp(-state.sideways * 1.2F, -0.3F, 0.3F);
        float breathe = Mth.sin(t * 0.09F);

        // Forward lean that deepens with motion and the strike, banked by sideways
        // motion, with a slow bob.
        rig.y = HIP + Mth.sin(t * 0.08F) * 0.8F;
        // At rest the rig leans 0.22 rad; full pursuit plus full strike reach 0.22 + 0.45 + 0.25 =
        // 0.92.
        rig.xRot = 0.22F + pursuit + strike * 0.25F;
        rig.zRot = yaw;
        waist.xRot = 0.08F;

        float upper = 0.3F + breathe * 0.03F;
        chest.xRot = upper;
        chest.yRot = -strike * 0.35F;                             // rake across the blow
        // Total bow above the head. At rest with breathe 0 it is 0.22 + 0.08 + 0.3 = 0.60, so the
        // head counter-pitches by -0.51 before look pitch is added.
        float bowed = rig.xRot + waist.xRot + chest.xRot;

        // Head compensates most of the body's bow so it keeps facing its look direction.
        head.xRot = -bowed * 0.85F + Mth.clamp(state.headPitch, -45.0F, 45.0F)
                * Mth.DEG_TO_RAD * 0.7F;
        // Yaw is clamped to ±55 degrees and added unscaled (about ±0.96 rad), while pitch is
        // clamped to ±45 and scaled by 0.7 (about ±0.55 rad).
        head.yRot = Mth.clamp(state.headYaw, -55.0F, 55.0F) * Mth.DEG_TO_RAD
                + strike * 0.2F;
        // Reset each frame because the fidget below adds to it; without this the roll would pile
        // up frame after frame.
        head.zRot = 0.0F;
        // The jaw opens by up to 0.55 more at full strike and breathes only during the positive
        // half of the breathe cycle.
        jaw.xRot = 0.08F + strike * 0.55F
                + Math.max(0.0F, breathe) * 0.05F;

        // Right arm leads the strike; the left stays held back.
        rightArm.xRot = -0.35F - strike * 1.1F + breathe * 0.04F; // raise the arm
        rightArm.yRot = strike * 0.3F;                            // …and pull it across
        rightArm.zRot = 0.3F;
        // At full strike: arm xRot -1.45 ± 0.04, forearm -0.2, claws 0.05.
        rightForearm.xRot = -0.55F + strike * 0.35F;              // cock, then thrust
        rightClaws.xRot = 0.35F - strike * 0.30F;                 // claws close on the strike

        // Breathing moves the left arm opposite to the right.
        leftArm.xRot = -0.30F - breathe * 0.04F;
        leftArm.yRot = 0.0F;
        leftArm.zRot = -0.3F;
        leftForearm.xRot = -0.60F;
        leftClaws.xRot = 0.35F + Mth.sin(t * 0.21F) * 0.08F;      // a twitch of life

        // Legs: limp, toes dragging, utterly slack — they swing a little with the walk.
        float swing = Math.max(0.0F, state.forward) * 0.8F;
        // Only forward motion swings the legs, 0.8 per unit; the thighs bob in counter-phase about
        // different rest angles while the shins hold a fixed bend.
        rightThigh.xRot = -0.45F + swing + Mth.sin(t * 0.08F) * 0.05F;
        leftThigh.xRot = -0.32F + swing - Mth.sin(t * 0.08F) * 0.05F;
        rightThigh.zRot = 0.12F;
        leftThigh.zRot = -0.12F;
        rightShin.xRot = 0.80F;
        leftShin.xRot = 0.62F;

        // Occasional fidgets derived purely from the seed and a three-tick time slice.
        int fidget = (int) (t / 3.0F);
        // The slice changes every three ticks, so a chosen fidget holds for that slice. Roll,
        // amount and target hash the same slice with different multipliers; the int arithmetic may
        // wrap, which hash accepts.
        float roll = hash(state.seed + fidget * 7919);
        // A slice fidgets when its roll is below 0.14; the amount spans ±0.35 rad.
        if (roll < 0.14F) {
            float amount = (hash(state.seed + fidget * 131) - 0.5F) * 0.7F;
            // hash stays below 1, so hash × 5 truncates to 0 through 4; 4 falls to default, which
            // can only open the jaw.
            switch ((int) (hash(state.seed + fidget * 17) * 5.0F)) {
                case 0 -> head.zRot += amount;
                case 1 -> rightForearm.xRot += amount;
                case 2 -> leftForearm.xRot -= amount;
                case 3 -> chest.yRot += amount * 0.5F;
                default -> jaw.xRot += Math.abs(amount);
            }
        }
    }

    /**
     * Mixes the bits with xor-shifts and multiplies that wrap modulo 2^32, then keeps the low 24
     * bits over 2^24, giving a value in [0, 1) in steps of 1/16777216. Zero maps to 0, so seed 0
     * in slice 0 rolls 0 and fidgets.
     */
    static float hash(int value) {
        value ^= value >>> 16;
        value *= 0x7feb352d;
        value ^= value >>> 15;
        value *= 0x846ca68b;
        value ^= value >>> 16;
        return (value & 0xFFFFFF) / (float) (0x1000000);
    }
}
