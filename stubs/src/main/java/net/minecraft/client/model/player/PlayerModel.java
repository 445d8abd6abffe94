// Stand-in for Minecraft's PlayerModel: a HumanoidModel whose arms and legs carry sleeve and pants overlay parts.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;

    /**
     * The slim flag is ignored here; the game's PlayerModel keeps it to shift the hand position
     * for slim arms.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.leftSleeve = leftArm.getChild("left_sleeve");
        this.rightSleeve = rightArm.getChild("right_sleeve");
        this.leftPants = leftLeg.getChild("left_pants");
        this.rightPants = rightLeg.getChild("right_pants");
    }

    /** Player mesh in model pixels: 8x8x8 head with hat shell, 8x12x4 body, 4x12x4 limbs (slim arms 3 wide), each limb with an overlay shell. */
    public static MeshDefinition createMesh(boolean slim) {
        float arm = slim ? 3.0F : 4.0F;
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition head = root.addOrReplaceChild("head", box(-4, -8, -4, 8, 8, 8, 0), PartPose.ZERO);
        head.addOrReplaceChild("hat", box(-4, -8, -4, 8, 8, 8, 0.5F), PartPose.ZERO);
        // Unlike the game's player mesh, the body gets no jacket overlay child.
        root.addOrReplaceChild("body", box(-4, 0, -2, 8, 12, 4, 0), PartPose.ZERO);
        limb(root, "right_arm", "right_sleeve", 1 - arm, -2, arm, PartPose.offset(-5, 2, 0));
        limb(root, "left_arm", "left_sleeve", -1, -2, arm, PartPose.offset(5, 2, 0));
        limb(root, "right_leg", "right_pants", -2, 0, 4, PartPose.offset(-1.9F, 12, 0));
        limb(root, "left_leg", "left_pants", -2, 0, 4, PartPose.offset(1.9F, 12, 0));
        return mesh;
    }

    private static void limb(PartDefinition root, String name, String overlay, float x, float y, float width, PartPose pose) {
        root.addOrReplaceChild(name, box(x, y, -2, width, 12, 4, 0), pose)
                .addOrReplaceChild(overlay, box(x, y, -2, width, 12, 4, 0.25F), PartPose.ZERO);
    }

    private static CubeListBuilder box(float x, float y, float z, float w, float h, float d, float grow) {
        return CubeListBuilder.create().addBox(x - grow, y - grow, z - grow, w + 2 * grow, h + 2 * grow, d + 2 * grow);
    }
}
