/*
 * Records world-space beam sockets for a player while its model is drawn, but only with a level
 * loaded, a non-spectator, and a live beam, visible charge or hands effect for that id. Each
 * socket comes from pushing the pose, applying the model root and one part's transform, mapping a
 * fixed local point, and adding the camera position. Every push is paired with a pop, so the
 * parent renderer's pose is left unchanged. Eyes, chest and both palms then go to
 * BeamAnchors.capture with the entity's position.
 */
package net.lorvaren.compoundvmod.client.beam;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvaren.compoundvmod.client.ConduitVideoClientState;
import net.lorvaren.compoundvmod.client.RadioactiveClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Captures the animated player's beam sockets during the humanoid render pass.
 * The layer applies the model's root plus head, body and arm transforms,
 * transforms the socket points into world space, and stores them for the beam
 * and effect renderers.
 */
public final class BeamAnchorLayer
        extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Eye offsets are in model pixels, which point divides by 16; the right eye mirrors X.
     */
    private static final float EYE_X = 2.0F;
    private static final float EYE_Y = -3.6F;
    private static final float EYE_Z = -4.25F;

    public BeamAnchorLayer(
            RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector queue, int light,
            AvatarRenderState state, float yaw, float pitch) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || state.isSpectator
                || (!BeamClientState.active(state.id)
                && !RadioactiveClientState.visiblyCharging(state.id)
                && !ConduitVideoClientState.handsInPlay(state.id))) {
            return;
        }
        PlayerModel model = getParentModel();
        Vec3 camera = client.gameRenderer.mainCamera().position();

        pose.pushPose();
        // The root is reapplied in each push because popPose discards it along with the part
        // transform.
        model.root().translateAndRotate(pose);
        model.head.translateAndRotate(pose);
        Matrix4f head = pose.last().pose();
        Vec3 leftEye = point(head, EYE_X, EYE_Y, EYE_Z, camera);
        Vec3 rightEye = point(head, -EYE_X, EYE_Y, EYE_Z, camera);
        pose.popPose();

        pose.pushPose();
        model.root().translateAndRotate(pose);
        model.body.translateAndRotate(pose);
        // Body-space pixels: 4.2/16 and -2.4/16 give offsets of 0.2625 and -0.15 blocks.
        Vec3 chest = point(pose.last().pose(), 0.0F, 4.2F, -2.4F, camera);
        pose.popPose();

        Vec3[] hands = new Vec3[2];
        int index = 0;
        for (HumanoidArm arm : new HumanoidArm[]{
                HumanoidArm.LEFT,
                HumanoidArm.RIGHT
        }) {
            pose.pushPose();
            model.translateToHand(state, arm, pose);
            Matrix4f transform = pose.last().pose();
            // These palm offsets are already in blocks and skip the divide by 16; X flips sign per
            // arm.
            Vector3f palm = transform.transformPosition(
                    arm == HumanoidArm.LEFT ? 0.055F : -0.055F, 0.6F, -0.035F,
                    new Vector3f());
            // Slot 0 holds the left arm and slot 1 the right, the order capture takes them in.
            hands[index++] = camera.add(palm.x, palm.y, palm.z);
            pose.popPose();
        }
        BeamAnchors.capture(state.id, new Vec3(state.x, state.y, state.z),
                leftEye, rightEye, chest, hands[0], hands[1]);
    }

    private static Vec3 point(Matrix4f matrix, float x, float y, float z,
            Vec3 camera) {
        Vector3f transformed = matrix.transformPosition(x / 16.0F, y / 16.0F,
                z / 16.0F, new Vector3f());
        return camera.add(transformed.x, transformed.y, transformed.z);
    }
}
