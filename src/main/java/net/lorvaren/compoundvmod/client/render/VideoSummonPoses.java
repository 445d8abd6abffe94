/*
 * Maps attachment points and directions on the angel and demon models into world space as
 * VideoSummonForms.Rig values. body applies the yaw, mirrored scale and height offset; each rig
 * builder then works from whatever pose is on top of the stack. Each point or axis pushes the
 * stack, applies every part in a chain from the model root down, transforms, and pops again, so
 * the stack is left as it was. The result is then offset by the given root. All calls share one
 * static scratch vector, so they must not run at the same time on different threads.
 */
package net.lorvaren.compoundvmod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lorvaren.compoundvmod.client.video.VideoSummonForms;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Resolves points and axes of the angel and demon models to world positions by walking
 * each model part chain with {@link ModelPart#translateAndRotate(PoseStack)} on top of the
 * current pose.
 */
public final class VideoSummonPoses {
    /**
     * Only static helpers; no instances.
     */
    private VideoSummonPoses() {
    }

    /** Applies the body yaw and the mirrored model scale. */
    public static void body(PoseStack poses, float bodyYRot, float scale) {
        // The usual model flip: the yaw turns the model to face its body, and the negative x and y
        // scale makes model y point down. Translating by −1.501 in the scaled space raises the
        // origin by 1.501 × scale.
        poses.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYRot));
        poses.scale(-scale, -scale, scale);
        poses.translate(0.0F, -1.501F, 0.0F);
    }

    /** Builds the angel's socket rig from its torso, head, right arm and hem. */
    public static VideoSummonForms.Rig angelRig(PoseStack poses, VideoAngelModel model, Vec3 root,
            float scale) {
        // Each chain starts at the model root and lists parents before children, the order
        // translateAndRotate must be applied in.
        ModelPart[] torso = {model.root(), model.rig, model.torso};
        ModelPart[] head = {model.root(), model.rig, model.torso, model.head};
        ModelPart[] right = {model.root(), model.rig, model.torso, model.rightArm};
        ModelPart[] tassel = {model.root(), model.rig, model.robe, model.hem};
        // Offsets are in model pixels; with model y pointing down, −9 puts the waist nine pixels
        // above the torso pivot.
        Vec3 waist = at(poses, torso, 0.0F, -9.0F, 2.5F, root);
        Vec3 crown = at(poses, head, 0.0F, -8.0F, 0.0F, root);
        Vec3 hand = at(poses, right, -0.5F, 10.5F, 0.0F, root);
        // The angel has one hand socket, so the same point fills both the right-hand slot and the
        // slot the demon fills with its left claw.
        return new VideoSummonForms.Rig(waist, axis(poses, torso, -1.0F, 0.0F, 0.0F, waist, root),
                axis(poses, torso, 0.0F, -1.0F, 0.0F, waist, root),
                axis(poses, torso, 0.0F, 0.0F, 1.0F, waist, root), crown,
                axis(poses, head, 0.0F, -1.0F, 0.0F, crown, root),
                axis(poses, head, -1.0F, 0.0F, 0.0F, crown, root),
                axis(poses, head, 0.0F, 0.0F, 1.0F, crown, root), at(poses, head, 0.0F, -3.5F, -4.2F,
                root), at(poses, torso, 0.0F, -8.5F, -2.2F, root), hand,
                axis(poses, right, 0.0F, 1.0F, 0.0F, hand, root), hand, at(poses, tassel, 0.0F, 8.0F,
                0.0F, root), at(poses, torso, 0.0F, -2.0F, 2.2F, root), scale);
    }

    /** Builds the demon's socket rig from its chest, head, both claw chains and waist. */
    public static VideoSummonForms.Rig demonRig(PoseStack poses, VideoDemonModel model, Vec3 root,
            float scale) {
        // The demon's hand chains run on through forearm and claws, so claw sockets follow every
        // joint in the arm.
        ModelPart[] chest = {model.root(), model.rig, model.waist, model.chest};
        ModelPart[] head = {model.root(), model.rig, model.waist, model.chest, model.head};
        ModelPart[] right = {model.root(), model.rig, model.waist, model.chest, model.rightArm,
                model.rightForearm, model.rightClaws};
        ModelPart[] left = {model.root(), model.rig, model.waist, model.chest, model.leftArm,
                model.leftForearm, model.leftClaws};
        ModelPart[] lower = {model.root(), model.rig, model.waist};
        Vec3 tail = at(poses, chest, 0.0F, -5.5F, 3.0F, root);
        Vec3 crown = at(poses, head, 0.0F, -7.0F, -1.0F, root);
        Vec3 rightClaw = at(poses, right, 0.0F, 4.5F, -1.0F, root);
        Vec3 leftClaw = at(poses, left, 0.0F, 4.5F, -1.0F, root);
        // Unlike the angel, the demon supplies a separate left claw; its last two points come from
        // the waist chain, half a pixel apart vertically.
        return new VideoSummonForms.Rig(tail, axis(poses, chest, -1.0F, 0.0F, 0.0F, tail, root),
                axis(poses, chest, 0.0F, -1.0F, 0.0F, tail, root),
                axis(poses, chest, 0.0F, 0.0F, 1.0F, tail, root), crown,
                axis(poses, head, 0.0F, -1.0F, 0.0F, crown, root),
                axis(poses, head, -1.0F, 0.0F, 0.0F, crown, root),
                axis(poses, head, 0.0F, 0.0F, 1.0F, crown, root), at(poses, head, 0.0F, -3.6F, -5.2F,
                root), at(poses, chest, 0.0F, -4.0F, -3.2F, root), rightClaw,
                axis(poses, right, 0.0F, 1.0F, 0.0F, rightClaw, root), leftClaw,
                at(poses, lower, 0.0F, -0.5F, 2.2F, root), at(poses, lower, 0.0F, -1.0F, 2.2F, root),
                scale);
    }

    /**
     * Scratch output shared by at and axis; each call reads it back before returning.
     */
    private static final Vector3f POINT = new Vector3f();

    /**
     * Divides pixel offsets by 16 to get blocks before transforming, so y −8 becomes −0.5 in the
     * last part's space. The root is then added to the transformed point.
     */
    private static Vec3 at(PoseStack poses, ModelPart[] chain, float x, float y, float z, Vec3 root) {
        poses.pushPose();
        for (ModelPart part : chain) {
            part.translateAndRotate(poses);
        }
        poses.last().pose().transformPosition(x / 16.0F, y / 16.0F, z / 16.0F, POINT);
        poses.popPose();
        return new Vec3(root.x + POINT.x, root.y + POINT.y, root.z + POINT.z);
    }

    /** The given local direction of the chain's end, as a unit vector; straight up if it degenerates. */
    private static Vec3 axis(PoseStack poses, ModelPart[] chain, float dx, float dy, float dz, Vec3 from,
            Vec3 root) {
        poses.pushPose();
        for (ModelPart part : chain) {
            part.translateAndRotate(poses);
        }
        // Transforming both the origin and the direction tip, then subtracting, cancels
        // translation and leaves only rotation and scale, including the body flip.
        poses.last().pose().transformPosition(0.0F, 0.0F, 0.0F, POINT);
        double ox = POINT.x;
        double oy = POINT.y;
        double oz = POINT.z;
        poses.last().pose().transformPosition(dx, dy, dz, POINT);
        poses.popPose();
        Vec3 dir = new Vec3(POINT.x - ox, POINT.y - oy, POINT.z - oz);
        double len = dir.length();
        // Normalising removes the model scale; a near-zero result, such as from a zero scale,
        // falls back to straight up.
        return len < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : dir.scale(1.0D / len);
    }
}
