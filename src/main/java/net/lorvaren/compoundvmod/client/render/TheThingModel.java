package net.lorvaren.compoundvmod.client.render;

import net.lorvaren.compoundvmod.entity.TheThingState;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Model for The Thing: a gaunt, long-limbed body on bent legs, with a split jaw and clawed
 * forearms that reach the ground, built in pixel units. It poses from the synced behaviour state.
 */
public final class TheThingModel extends EntityModel<TheThingRenderState> {

    /** Hip height in pixels: the rig's resting vertical offset. */
    static final float HIP = 8.0F;

    /** Root at the hips, so crouching and lunging pitch the whole upper body as one. */
    public final ModelPart rig;
    public final ModelPart torso;
    public final ModelPart chest;
    public final ModelPart neck;
    public final ModelPart head;
    public final ModelPart jaw;
    public final ModelPart rightArm, rightForearm;
    public final ModelPart leftArm, leftForearm;
    public final ModelPart rightThigh, rightShin;
    public final ModelPart leftThigh, leftShin;

    /** Child lookups mirror the hierarchy built in createBodyLayer. */
    public TheThingModel(ModelPart root) {
        super(root);
        // Names must match createBodyLayer, and a missing child throws while the model is built.
        this.rig = root.getChild("rig");
        this.torso = this.rig.getChild("torso");
        this.chest = this.torso.getChild("chest");
        this.neck = this.chest.getChild("neck");
        this.head = this.neck.getChild("head");
        this.jaw = this.head.getChild("jaw");
        this.rightArm = this.chest.getChild("right_arm");
        this.rightForearm = this.rightArm.getChild("forearm");
        this.leftArm = this.chest.getChild("left_arm");
        this.leftForearm = this.leftArm.getChild("forearm");
        this.rightThigh = this.rig.getChild("right_thigh");
        this.rightShin = this.rightThigh.getChild("shin");
        this.leftThigh = this.rig.getChild("left_thigh");
        this.leftShin = this.leftThigh.getChild("shin");
    }

    /** Pixel units with Y pointing down; the texture sheet is 64×64. */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // An empty pivot at hip height, with the torso and both thighs hanging from it.
        PartDefinition rig = root.addOrReplaceChild("rig", CubeListBuilder.create(),
                PartPose.offset(0.0F, HIP, 0.0F));
        PartDefinition torso = rig.addOrReplaceChild("torso",
                CubeListBuilder.create().texOffs(0, 16)
                        .addBox(-3.5F, -8.0F, -2.0F, 7.0F, 8.0F, 4.0F), PartPose.ZERO);
        // Y points down, so -8 puts the chest on top of the 8 px torso.
        PartDefinition chest = torso.addOrReplaceChild("chest",
                CubeListBuilder.create().texOffs(22, 16)
                        .addBox(-5.0F, -9.0F, -3.0F, 10.0F, 9.0F, 6.0F),
                PartPose.offset(0.0F, -8.0F, 0.0F));
        PartDefinition neck = chest.addOrReplaceChild("neck",
                CubeListBuilder.create().texOffs(40, 0)
                        .addBox(-1.5F, -4.0F, -1.5F, 3.0F, 4.0F, 3.0F),
                PartPose.offset(0.0F, -9.0F, -1.0F));
        PartDefinition head = neck.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-3.5F, -6.0F, -6.0F, 7.0F, 6.0F, 8.0F),
                PartPose.offset(0.0F, -4.0F, 0.0F));
        head.addOrReplaceChild("jaw",
                CubeListBuilder.create().texOffs(30, 0)
                        .addBox(-3.0F, 0.0F, -5.5F, 6.0F, 2.0F, 6.0F),
                PartPose.offset(0.0F, -1.0F, 0.0F));

        // side −1 is right and +1 is left; mirror flips the UVs for the left limbs.
        arm(chest, "right_arm", -1, false);
        arm(chest, "left_arm", 1, true);
        leg(rig, "right_thigh", -1, false);
        leg(rig, "left_thigh", 1, true);
        return LayerDefinition.create(mesh, 64, 64);
    }

    private static void arm(PartDefinition chest, String name, int side, boolean mirror) {
        // Shoulders sit 6.5 px out, 1.5 px past the chest's 5 px half-width.
        PartDefinition arm = chest.addOrReplaceChild(name,
                CubeListBuilder.create().mirror(mirror).texOffs(0, 32)
                        .addBox(-1.5F, -1.0F, -1.5F, 3.0F, 12.0F, 3.0F),
                PartPose.offset(side * 6.5F, -8.0F, 0.0F));
        // Forearm and a fan of three claws in one part, so the claws follow every forearm pose.
        arm.addOrReplaceChild("forearm",
                CubeListBuilder.create().mirror(mirror).texOffs(12, 32)
                        .addBox(-1.0F, 0.0F, -1.0F, 2.0F, 11.0F, 2.0F)
                        .texOffs(20, 32).addBox(-1.5F, 11.0F, -1.5F, 1.0F, 4.0F, 1.0F)
                        .texOffs(20, 32).addBox(-0.5F, 11.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                        .texOffs(20, 32).addBox(0.5F, 11.0F, -1.5F, 1.0F, 4.0F, 1.0F),
                PartPose.offset(0.0F, 11.0F, 0.0F));
    }

    private static void leg(PartDefinition rig, String name, int side, boolean mirror) {
        PartDefinition thigh = rig.addOrReplaceChild(name,
                CubeListBuilder.create().mirror(mirror).texOffs(32, 32)
                        .addBox(-2.0F, 0.0F, -2.0F, 4.0F, 9.0F, 4.0F),
                PartPose.offset(side * 2.5F, 0.0F, 0.0F));
        // The shin starts at 8 inside the 9 px thigh, so the knee overlaps by 1 px and leaves no
        // gap when bent. Held straight, the leg reaches 16 px below the hip, with the foot plate
        // pointing forward along -Z.
        thigh.addOrReplaceChild("shin",
                CubeListBuilder.create().mirror(mirror).texOffs(48, 32)
                        .addBox(-1.5F, 0.0F, -1.5F, 3.0F, 8.0F, 3.0F)
                        .texOffs(0, 48).addBox(-1.5F, 7.0F, -4.0F, 3.0F, 1.0F, 4.0F),
                PartPose.offset(0.0F, 8.0F, 1.0F));
    }

    @Override
    public void setupAnim(TheThingRenderState state) {
        super.setupAnim(state);
        float t = state.animTime;
        float walk = state.walkAnimationPos;
        // Sprinting and swimming use a longer, faster stride than the stalking creep.
        boolean fast = state.animState == TheThingState.SPRINT || state.animState == TheThingState.SWIM;
        // For example, walkAnimationSpeed 0.5 while sprinting gives a stride of 0.55.
        float stride = Mth.clamp(state.walkAnimationSpeed, 0.0F, 1.0F) * (fast ? 1.1F : 0.7F);
        float gait = walk * (fast ? 0.9F : 0.6F);
        float breathe = Mth.sin(t * 0.07F);
        // State blend: 0 on entering a state, 1 once it has run 8 ticks (state ticks saturate at 40).
        float blend = Mth.clamp(state.stateTicks / 8.0F, 0.0F, 1.0F);

        // Crouch depth and forward lean per state; coiling folds the body lower still.
        float lean;
        float crouch;
        switch (state.animState) {
            case STALKING -> { lean = 0.55F; crouch = 3.0F; }
            case SPRINT, SWIM -> { lean = 0.95F; crouch = 2.0F; }
            case ATTACK -> { lean = 0.70F; crouch = 1.5F; }
            case CARRY -> { lean = 0.45F; crouch = 1.0F; }
            case LEAP -> { lean = 1.10F; crouch = 0.0F; }
            case BREAK -> { lean = 0.30F; crouch = 0.5F; }
            // Every state not listed takes the deepest crouch.
            default -> { lean = 0.40F; crouch = 4.0F; }
        }
        if (state.coiling) {
            // Coiling stacks on whatever state it comes with.
            lean += 0.25F;
            crouch += 2.0F;
        }
        // Adding crouch lowers the body because Y points down, and the sine adds a 0.4 px bob.
        rig.y = HIP + crouch * blend + Mth.sin(t * 0.06F) * 0.4F;
        rig.xRot = lean * blend;
        torso.xRot = 0.10F + breathe * 0.03F;
        chest.xRot = 0.15F;
        // Total forward pitch down the spine, which the neck and head counter below.
        float bowed = rig.xRot + torso.xRot + chest.xRot;

        // Neck and head take back most of the bow so the face keeps to its look direction.
        neck.xRot = -bowed * 0.5F;
        // Look pitch is clamped to ±45° and scaled by 0.7, so the head follows it by at most
        // 31.5°.
        head.xRot = -bowed * 0.45F + Mth.clamp(state.xRot, -45.0F, 45.0F) * Mth.DEG_TO_RAD * 0.7F;
        head.yRot = Mth.clamp(state.yRot, -60.0F, 60.0F) * Mth.DEG_TO_RAD;
        // Adaptation leaves a faint, constant twitch in the head.
        head.zRot = Mth.sin(t * 0.9F) * 0.015F * state.adaptation;
        float gape = switch (state.animState) {
            case ATTACK, LEAP -> 0.9F;
            case SPRINT -> 0.45F;
            case BREAK -> 0.6F;
            default -> 0.08F + Math.max(0.0F, breathe) * 0.06F;
        };
        // Scaled by blend, so the jaw eases open over the first 8 ticks of a state.
        jaw.xRot = gape * blend;

        // Arms swing against the legs; attack, break and carry hold their own poses.
        float swing = Mth.cos(gait) * stride;
        // The right arm swings with -swing and the right thigh with +swing, so each arm moves
        // against its own leg.
        rightArm.xRot = -0.25F - swing * 0.8F;
        leftArm.xRot = -0.25F + swing * 0.8F;
        rightArm.zRot = 0.12F;
        leftArm.zRot = -0.12F;
        rightForearm.xRot = -0.35F;
        leftForearm.xRot = -0.35F;
        // This runs after the walk defaults and overrides them, so states not listed keep the walk
        // swing. Attack and break leave any parts they do not set on those defaults.
        switch (state.animState) {
            case ATTACK -> {
                // A raking swipe from the right arm on a quick cycle.
                float rake = Mth.sin(t * 0.6F);
                rightArm.xRot = -1.6F + rake * 0.7F;
                rightForearm.xRot = -0.6F + rake * 0.3F;
                leftArm.xRot = -0.9F;
            }
            case CARRY -> {
                rightArm.xRot = -1.1F;
                leftArm.xRot = -1.1F;
                rightForearm.xRot = -0.9F;
                leftForearm.xRot = -0.9F;
            }
            case BREAK -> {
                // Both arms wind up overhead and hammer down as the break completes.
                float pound = Mth.sin(t * 0.35F);
                rightArm.xRot = -2.4F + pound * 0.5F;
                leftArm.xRot = -2.4F - pound * 0.5F;
            }
            case LEAP -> {
                rightArm.xRot = -2.0F;
                leftArm.xRot = -2.0F;
                rightForearm.xRot = -0.2F;
                leftForearm.xRot = -0.2F;
            }
            default -> {
            }
        }

        // Legs stay bent; the stride swings the thighs and the shins fold back to match.
        rightThigh.xRot = -0.35F - rig.xRot * 0.6F + swing;
        leftThigh.xRot = -0.35F - rig.xRot * 0.6F - swing;
        // Each shin folds only on its thigh's forward swing, and 0.55 is the resting knee bend.
        rightShin.xRot = 0.55F + Math.max(0.0F, -swing) * 0.6F;
        leftShin.xRot = 0.55F + Math.max(0.0F, swing) * 0.6F;
        // Applied last and ignoring blend, so the leap pose snaps in at once.
        if (state.animState == TheThingState.LEAP) {
            // Legs trail straight out behind during the leap.
            rightThigh.xRot = 0.6F;
            leftThigh.xRot = 0.7F;
            rightShin.xRot = 0.3F;
            leftShin.xRot = 0.3F;
        }
    }
}
