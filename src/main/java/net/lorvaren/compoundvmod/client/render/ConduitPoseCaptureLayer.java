/*
 * Renders nothing. For a player in neon or video mode, it poses the parent model and turns fixed
 * model-space points into world positions by transforming them with the current pose and adding
 * the camera position. Each capture group pushes and pops its own pose, so the incoming stack is
 * the same after every group. The wing root is captured first and does not depend on neon. The
 * neon groups are then handed over together in a single capturePose call.
 */
package net.lorvaren.compoundvmod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;

import net.lorvaren.compoundvmod.client.ConduitSignalWingRenderer;
import net.lorvaren.compoundvmod.client.ConduitVideoClientState;
import net.lorvaren.compoundvmod.client.UraniumFieldClientState;
import net.lorvaren.compoundvmod.client.neon.NeonClientState;
import net.lorvaren.compoundvmod.client.neon.NeonSurfaceCell;
import net.lorvaren.compoundvmod.client.neon.NeonVfxRenderer;
import net.lorvaren.compoundvmod.network.NeonStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Reads the posed player model and hands world positions to
/// [NeonVfxRenderer]: the body's surface cells, each hand's palm, the soles
/// and a set of torso anchors. In video mode it also captures the wing root
/// for [ConduitSignalWingRenderer]. The model is set up from the render state
/// first, so vanilla's own poses are already applied.
public final class ConduitPoseCaptureLayer
		extends RenderLayer<AvatarRenderState, PlayerModel> {

	public ConduitPoseCaptureLayer(
			RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
		super(parent);
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector collector,
			int lightCoords, AvatarRenderState state, float lerpedRot, float yRot) {
		Minecraft minecraft = Minecraft.getInstance();
		// Any of these conditions ends the pass before any pose work is done.
		if (minecraft.level == null || state.isSpectator || UraniumFieldClientState.suppressesPowerRendering())
			return;
		NeonStatePayload neon = NeonClientState.state(state.id);
		boolean neonActive = neon != null && neon.active();
		// The local player reads its own video flag, and every other player is looked up by entity
		// id.
		boolean videoActive = minecraft.player != null && state.id == minecraft.player.getId()
				? ConduitVideoClientState.videoMode()
				: ConduitVideoClientState.remoteVideoMode(state.id);
		if (!neonActive && !videoActive)
			return;
		// The entity is only checked for presence. If it is missing from the level, nothing is
		// captured.
		Entity entity = minecraft.level.getEntity(state.id);
		if (entity == null)
			return;
		PlayerModel model = getParentModel();
		// This must run before any translateAndRotate call so that the part rotations match this
		// frame's render state rather than a previous one.
		model.setupAnim(state);
		Vec3 camera = minecraft.gameRenderer.mainCamera().position();

		if (videoActive) {
			poseStack.pushPose();
			model.root().translateAndRotate(poseStack);
			model.body.translateAndRotate(poseStack);
			Vec3 root = point(poseStack.last().pose(), 0.0, 0.12, 0.14, camera);
			// The wing root is stored as an offset from the state's position, not as an absolute
			// world point.
			ConduitSignalWingRenderer.captureRoot(state.id, root.subtract(new Vec3(state.x, state.y, state.z)));
			poseStack.popPose();
		}
		// The wing root above is still captured for an invisible player. Only the neon capture
		// stops here.
		if (!neonActive || state.isInvisible)
			return;
		ArrayList<NeonSurfaceCell> body = new ArrayList<>(360);
		model.root().visit(poseStack, (pose, path, index, cube) -> {
			// Only the first cube of each part whose path has no '/' past its first character is
			// sampled. Nested parts and extra cubes return early.
			int section = path.lastIndexOf('/');
			if (section > 0 || index != 0)
				return;
			// Each cube gives 6 faces × 5 rows × 2 columns = 60 cells, so the cap of 360 holds six
			// cubes' worth.
			for (int quad = 0; quad < CUBE_QUADS; quad++) {
				for (int row = 0; row < ROWS; row++) {
					for (int column = 0; column < COLUMNS; column++) {
						Vec3[] world = new Vec3[4];
						for (int corner = 0; corner < 4; corner++) {
							// The corners run (column, row), (column+1, row), (column+1, row+1),
							// (column, row+1). For column 1 of 2, corner 1 gives cell = 2/2 = 1.0,
							// which is the far edge of the face.
							double cell = (column + (corner == 1 || corner == 2 ? 1 : 0)) / (double) COLUMNS;
							double stripe = (row + (corner >= 2 ? 1 : 0)) / (double) ROWS;
							double x;
							double y;
							double z;
							// Quads 0/1 are the -X/+X faces, 2/3 are -Y/+Y, and 4/5 are -Z/+Z.
							// Each face is pushed outward by LIFT along its normal so the cells
							// sit just off the skin.
							if (quad < 2) {
								x = quad == 0 ? cube.minX - LIFT : cube.maxX + LIFT;
								y = cube.minY + (cube.maxY - cube.minY) * stripe;
								z = cube.minZ + (cube.maxZ - cube.minZ) * cell;
							} else if (quad < 4) {
								x = cube.minX + (cube.maxX - cube.minX) * cell;
								y = quad == 2 ? cube.minY - LIFT : cube.maxY + LIFT;
								z = cube.minZ + (cube.maxZ - cube.minZ) * stripe;
							} else {
								x = cube.minX + (cube.maxX - cube.minX) * cell;
								y = cube.minY + (cube.maxY - cube.minY) * stripe;
								z = quad == 4 ? cube.minZ - LIFT : cube.maxZ + LIFT;
							}
							// Cube bounds are in model pixels, and dividing by 16 puts them in the
							// block units the pose works in.
							world[corner] = point(pose.pose(), x / 16.0, y / 16.0, z / 16.0, camera);
						}
						// The mask bits flag the face's outer edges: 1 for the first row, 2 for
						// the last column, 4 for the last row, and 8 for the first column. For
						// example, row 0, column 0 gives 1|8 = 9.
						int mask = (row == 0 ? 1 : 0) | (column == COLUMNS - 1 ? 2 : 0)
								| (row == ROWS - 1 ? 4 : 0) | (column == 0 ? 8 : 0);
						if (body.size() < 360)
							body.add(NeonSurfaceCell.corners(world[0], world[1], world[2], world[3], mask));
					}
				}
			}
		});
		// The array holds the left palm, then the right. The x offsets are mirrored (+0.055 and
		// -0.055) in hand space.
		Vec3[] palms = new Vec3[2];
		int palmIndex = 0;
		for (HumanoidArm arm : new HumanoidArm[]{HumanoidArm.LEFT, HumanoidArm.RIGHT}) {
			poseStack.pushPose();
			model.translateToHand(state, arm, poseStack);
			double inward = arm == HumanoidArm.LEFT ? 0.055 : -0.055;
			palms[palmIndex++] = point(poseStack.last().pose(), inward, 0.6, -0.035, camera);
			poseStack.popPose();
		}
		Vec3[] soles = new Vec3[2];
		int soleIndex = 0;
		for (ModelPart leg : new ModelPart[]{model.leftLeg, model.rightLeg}) {
			poseStack.pushPose();
			model.root().translateAndRotate(poseStack);
			leg.translateAndRotate(poseStack);
			// Root and leg transforms are applied together. The sole sits 0.75 along the leg's
			// local Y, and the order is left leg, then right leg.
			soles[soleIndex++] = point(poseStack.last().pose(), 0.0, 0.75, 0.0, camera);
			poseStack.popPose();
		}
		// Attachment anchors, all placed in the torso's pose.
		poseStack.pushPose();
		model.root().translateAndRotate(poseStack);
		model.body.translateAndRotate(poseStack);
		// There are seven points in torso space, and capturePose receives them in this order. The
		// first two mirror each other at x = ±0.24 and share the wing root's height and depth.
		Vec3[] anchors = {
			point(poseStack.last().pose(), -0.24, 0.12, 0.14, camera),
			point(poseStack.last().pose(), 0.24, 0.12, 0.14, camera),
			point(poseStack.last().pose(), 0.0, 0.34, 0.14, camera),
			point(poseStack.last().pose(), -0.16, 0.64, 0.14, camera),
			point(poseStack.last().pose(), 0.16, 0.64, 0.14, camera),
			point(poseStack.last().pose(), 0.0, 0.07, 0.15, camera),
			point(poseStack.last().pose(), 0.0, 0.56, 0.16, camera)
		};
		poseStack.popPose();
		NeonVfxRenderer.capturePose(state.id,
				body.toArray(NeonSurfaceCell[]::new), palms, soles, anchors);
	}

	/**
	 * The value is in model pixels, so after the /16 it becomes 0.0075 blocks.
	 */
	private static final double LIFT = 0.12;

	/// Cell rows and columns per cube face, and the faces per cube.
	private static final int ROWS = 5;
	private static final int COLUMNS = 2;
	private static final int CUBE_QUADS = 6;

	/// Transforms a point by the pose and offsets it by the camera, giving a world position.
	private static Vec3 point(Matrix4f matrix, double x, double y, double z, Vec3 camera) {
		// transformPosition applies the translation as well as the rotation, so the result is a
		// full position relative to the camera.
		Vector3f world = matrix.transformPosition((float) x, (float) y, (float) z, new Vector3f());
		return camera.add(world.x, world.y, world.z);
	}
}
