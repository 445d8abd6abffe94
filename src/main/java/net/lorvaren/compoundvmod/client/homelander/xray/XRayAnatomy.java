package net.lorvaren.compoundvmod.client.homelander.xray;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.VillagerLikeModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.monster.illager.IllagerModel;
import net.minecraft.client.model.monster.spider.SpiderModel;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Reads whatever the entity's model is drawing this frame and turns it
 * into the model's cube boxes and its chest position. Humanoid and
 * villager-like models store their part poses instead; every other
 * model gets its boxes classified by the names their parts carry, and
 * the chest is the largest named torso box, or failing that the largest
 * box that could plausibly be one.
 */
final class XRayAnatomy {
    /**
     * SKIP parts are never drawn or weighed; LIMB parts may still stand in for a torso when they
     * are not long boxes.
     */
    private enum Kind { HEAD, TORSO, LIMB, SKIP }
    private record Part(Kind kind, ModelPart part) {}

    /**
     * Built once per model instance and cached, so the part lookup and the skeleton and spider
     * tests run only on the first capture of that model.
     */
    private static final class ModelInfo {
        final Function<String, ModelPart> lookup;
        final Map<String, Part> byPath = new HashMap<>();
        final boolean skeleton;
        final boolean spider;
        ModelInfo(EntityModel<?> model) {
            this.lookup = model.root().createPartLookup();
            // A skeleton model stores bone poses instead of boxes; only the "body" part is
            // classified as anything but SKIP for it.
            this.skeleton = model instanceof HumanoidModel<?> || villagerLike(model);
            this.spider = model instanceof SpiderModel;
        }
    }

    // Arm poses used when a villager-like model has no visible arms of
    // its own: both arms reaching forward and angled inward.
    private static final PartPose FOLDED_RIGHT = PartPose.offsetAndRotation(-5f, 2f, 0f, -1.01f, -0.785f, 0f);
    private static final PartPose FOLDED_LEFT = PartPose.offsetAndRotation(5f, 2f, 0f, -1.01f, 0.785f, 0f);

    /** Per-model caches, weak so entries vanish with the model. */
    private static final Map<EntityModel<?>, ModelInfo> MODELS = new WeakHashMap<>();

    /** Scratch vectors. Reused every frame so the hot path allocates as little as possible. */
    private static final Vector3f tmpA = new Vector3f();
    private static final Vector3f tmpB = new Vector3f();
    private static final Vector3f tmpC = new Vector3f();

    // Working cube state, filled by the visitor for the box being visited.
    private static Matrix4f pose;
    private static float minX, minY, minZ, sizeX, sizeY, sizeZ;

    private static XRayBody body;
    private static boolean heart;
    private static ModelInfo info;

    // The chest: a named torso box if there is one, otherwise the biggest candidate box.
    private static final Matrix4f TORSO = new Matrix4f();
    private static float torsoMinX, torsoMinY, torsoMinZ, torsoX, torsoY, torsoZ;
    private static float torsoVolume;
    private static boolean torsoNamed;
    private static boolean torsoFound;
    private static boolean headFound;
    private static final Vector3f HEAD = new Vector3f();

    /**
     * Held in a field so the visitor lambda is created once, not on every capture.
     */
    private static final ModelPart.Visitor VISITOR = (pose2, path, index, cube) ->
            visit(pose2, path, index, cube);

    private XRayAnatomy() {
    }

    /** A villager or illager model with a head, a body and two legs. */
    private static boolean villagerLike(EntityModel<?> model) {
        if (!(model instanceof VillagerLikeModel) && !(model instanceof IllagerModel)) {
            return false;
        }
        ModelPart root = model.root();
        return root.hasChild("head") && root.hasChild("body")
                && root.hasChild("right_leg") && root.hasChild("left_leg");
    }

    /** Fills 'into' from this frame's model, storing every needed part along the way. */
    static void capture(XRayBody into, EntityModel<?> model, PoseStack pose, boolean withHeart) {
        // These statics carry state from capture into visit, so capture must not run for two
        // bodies at once or re-enter itself.
        body = into;
        heart = withHeart;
        // The cache key is the model object, so an entity whose renderer swaps models builds a
        // second entry.
        info = MODELS.computeIfAbsent(model, ModelInfo::new);
        // Torso and head state carry over between captures unless reset here; a stale torso volume
        // would make a smaller chest lose to the last entity's.
        headFound = torsoFound = torsoNamed = false;
        torsoVolume = 0f;

        if (info.skeleton) {
            ModelPart root = model.root();
            into.humanoid = true;
            into.model.set(pose.last().pose());
            into.parts[XRayBody.ROOT] = root.storePose();
            if (model instanceof HumanoidModel<?> humanoid) {
                into.parts[0] = humanoid.head.storePose();
                into.parts[1] = humanoid.body.storePose();
                into.parts[2] = humanoid.rightArm.storePose();
                into.parts[3] = humanoid.leftArm.storePose();
                into.parts[4] = humanoid.rightLeg.storePose();
                into.parts[5] = humanoid.leftLeg.storePose();
            } else {
                // villagerLike has already checked that head, body and both legs exist, so these
                // getChild calls find their part.
                into.parts[0] = root.getChild("head").storePose();
                into.parts[1] = root.getChild("body").storePose();
                // Separate arms are used only when the model has both and shows them.
                boolean armsOut = root.hasChild("right_arm")
                        && root.hasChild("left_arm")
                        && root.getChild("right_arm").visible;
                into.parts[2] = armsOut ? root.getChild("right_arm").storePose() : FOLDED_RIGHT;
                into.parts[3] = armsOut ? root.getChild("left_arm").storePose() : FOLDED_LEFT;
                into.parts[4] = root.getChild("right_leg").storePose();
                into.parts[5] = root.getChild("left_leg").storePose();
            }
            // Without a heart there is nothing left to learn from the boxes, so the visit is
            // skipped entirely.
            if (!heart) {
                body = null;
                info = null;
                return; // everything the renderer needs is captured above
            }
        }
        // For skeletons this walk only places the heart; for other models it records every box and
        // picks the torso.
        model.root().visit(pose, VISITOR);
        // The heart is placed only after every box has been seen, so the
        // final torso choice is the one used.
        if (!info.skeleton && torsoFound && withHeart) {
            bodyHeart();
        }
        // Cleared so the cached model and body are not kept alive by these statics between frames.
        body = null;
        info = null;
    }

    private static void visit(PoseStack.Pose pose2, String path, int index, ModelPart.Cube cube) {
        // Classification is cached by path, so it runs once per part path per model.
        Part part = info.byPath.computeIfAbsent(path, XRayAnatomy::classify);
        // Parts the lookup could not resolve (part == null) are never skipped for visibility.
        if (part.kind == Kind.SKIP || part.part != null && (!part.part.visible || part.part.skipDraw)) {
            return;
        }
        XRayAnatomy.pose = pose2.pose();
        minX = cube.minX;
        minY = cube.minY;
        minZ = cube.minZ;
        // Sizes are in model pixels; at() divides by 16 to get blocks.
        sizeX = cube.maxX - cube.minX;
        sizeY = cube.maxY - cube.minY;
        sizeZ = cube.maxZ - cube.minZ;
        // Paper-thin flips (capes, flattened boxes) teach nothing about anatomy.
        if (sizeX * sizeY * sizeZ < 1f) {
            return;
        }
        if (info.skeleton) {
            // The heart sits at a fixed fraction inside the first body box.
            if (part.kind == Kind.TORSO && index == 0) {
                // The up offset is -0.1 of the box height and the side offset 0.1 of its width,
                // both in pixels before heartAt scales them.
                heartAt(0.6f, 0.33f, 0.38f, 0f, -0.1f * sizeY, 0f, 0.1f * sizeX, 0f, 0f);
            }
            return; // skeleton models record no boxes
        }
        // Every visible box with volume of at least 1 is recorded, whatever its kind, so SKIP is
        // the only way to keep a box out.
        body.block(pose2.pose(), minX, minY, minZ, sizeX, sizeY, sizeZ);

        switch (part.kind) {
            case HEAD -> {
                // The head's first box marks where the front of the body is.
                if (index == 0) {
                    headFound = true;
                    at(0.5f, 0.5f, 0.5f, HEAD);
                }
            }
            case TORSO -> considerTorso(true);
            case LIMB -> {
                // Long boxes are legs or tails; only stubby ones may
                // stand in for a torso.
                if (!longBox()) {
                    considerTorso(false);
                }
            }
            // Reached only by SKIP, which returned early above, so in practice this branch does
            // not run.
            default -> considerTorso(false);
        }
    }

    private static Part classify(String path) {
        String name = name(path);
        // An empty name means the path gave no segment, and the part stays null.
        ModelPart part = name.isEmpty() ? null : info.lookup.apply(name);
        Kind kind;
        if (info.skeleton) {
            // For skeletons the torso is always this part.
            kind = name.equals("body") ? Kind.TORSO : Kind.SKIP;
        } else if (name.contains("head") || name.contains("skull")) {
            kind = Kind.HEAD;
        } else if (name.contains("body") || name.contains("torso")
                || name.contains("chest") || name.contains("belly")) {
            kind = Kind.TORSO;
        } else if (name.contains("hat") || name.contains("ear") || name.contains("horn")
                || name.contains("nose") || name.contains("jacket") || name.contains("sleeve")
                || name.contains("pants") || name.contains("cloak") || name.contains("mane")
                || name.contains("saddle")) {
            kind = Kind.SKIP; // overlays and attachments, not body
        } else {
            kind = Kind.LIMB;
        }
        return new Part(kind, part);
    }

    /** The last segment of the visitor's tree path, e.g. "body/waist" -> "waist". */
    private static String name(String path) {
        // One trailing slash is ignored; for example "body/" gives "body" and "/" gives "".
        int end = path.endsWith("/") ? path.length() - 1 : path.length();
        int start = path.lastIndexOf('/', end - 1) + 1;
        return end <= start ? "" : path.substring(start, end);
    }

    /** Whether the current box is clearly longer than it is wide. */
    private static boolean longBox() {
        float longest = Math.max(sizeX, Math.max(sizeY, sizeZ));
        // For example, 4x12x4 has longest 12 and middle 4, and 12 >= 5.6, so it is long. Middles
        // under 1 are counted as 1 so thin boxes are not all called long.
        return longest >= 1.4f * Math.max(1f, middle());
    }

    private static float middle() {
        // The sum minus the largest and smallest leaves the middle size.
        return sizeX + sizeY + sizeZ - Math.max(sizeX, Math.max(sizeY, sizeZ))
                - Math.min(sizeX, Math.min(sizeY, sizeZ));
    }

    /** Remembers the box most likely to be the chest; named torsos always beat unnamed boxes. */
    private static void considerTorso(boolean named) {
        float volume = sizeX * sizeY * sizeZ;
        // An unnamed box never replaces a named one. Otherwise the larger volume wins, and ties
        // keep the first box seen.
        if (torsoNamed && !named || !named && volume <= torsoVolume
                || named && torsoNamed && volume <= torsoVolume) {
            return;
        }
        torsoNamed |= named;
        torsoFound = true;
        torsoVolume = volume;
        // The pose matrix is copied because the visitor's matrix may be reused for later parts.
        TORSO.set(pose);
        torsoMinX = minX;
        torsoMinY = minY;
        torsoMinZ = minZ;
        torsoX = sizeX;
        torsoY = sizeY;
        torsoZ = sizeZ;
    }

    /** Places the heart inside the chosen torso box, toward its front face. */
    private static void bodyHeart() {
        // Loads the saved torso into the working cube fields so at(), axisSize() and worldAxis()
        // act on it.
        pose = TORSO;
        minX = torsoMinX;
        minY = torsoMinY;
        minZ = torsoMinZ;
        sizeX = torsoX;
        sizeY = torsoY;
        sizeZ = torsoZ;
        // Work in the body's own axes: "front" is the long axis,
        // "level" is the more-vertical of the other two axes, with
        // "side" next to it. Every number below is a fraction of this
        // body's own size.
        int axis = sizeX >= sizeY && sizeX >= sizeZ ? 0 : sizeY >= sizeZ ? 1 : 2;
        int[] rest = axis == 0 ? new int[] {1, 2} : axis == 1 ? new int[] {0, 2} : new int[] {0, 1};
        float qy0 = worldAxis(rest[0]).y;
        float qy1 = worldAxis(rest[1]).y;
        int level = Math.abs(qy0) >= Math.abs(qy1) ? rest[0] : rest[1];
        int side = level == rest[0] ? rest[1] : rest[0];
        // The sign says whether the box's local level axis points up or down in world space, so
        // the up-offsets below flip with it.
        float up = ((level == rest[0] ? qy0 : qy1) >= 0) ? 1f : -1f;

        // Which end of the long axis is the front? Measured against the
        // head if one was seen, otherwise assumed.
        boolean frontMax;
        if (headFound) {
            at(axis == 0 ? 1f : 0.5f, axis == 1 ? 1f : 0.5f, axis == 2 ? 1f : 0.5f, tmpA);
            at(axis == 0 ? 0f : 0.5f, axis == 1 ? 0f : 0.5f, axis == 2 ? 0f : 0.5f, tmpB);
            frontMax = tmpA.distanceSquared(HEAD) < tmpB.distanceSquared(HEAD);
        } else {
            // Without a head, the high end of X or Y is taken as the front, and the low end of Z.
            frontMax = axis != 2;
        }

        float[] h;
        if (info.spider) {
            // A spider carries its heart further back and higher up.
            h = frame(axis, front(frontMax, 0.6f), level, 0.5f + 0.24f * up, side, 0.5f);
        } else {
            // Near the front, slightly below the middle and a little off-center.
            h = frame(axis, front(frontMax, 0.3f), level, 0.5f - 0.12f * up, side, 0.56f);
        }
        // For example, a 10x8x6 level-by-side face gives 0.11 x 6 = 0.66 pixels for each vector.
        float quarter = 0.11f * Math.min(axisSize(level), axisSize(side));
        float[] toHead = unitLocal(level, quarter * up);
        float[] toRight = unitLocal(side, quarter);
        heartAt(h[0], h[1], h[2], toHead[0], toHead[1], toHead[2],
                toRight[0], toRight[1], toRight[2]);
    }

    /** The along-the-front position, measured from the front face. */
    private static float front(boolean frontMax, float fromFront) {
        return frontMax ? 1f - fromFront : fromFront;
    }

    private static float axisSize(int axis) {
        return axis == 0 ? sizeX : axis == 1 ? sizeY : sizeZ;
    }

    /** Builds a unit-cube fraction vector from the three roles in this body's frame. */
    private static float[] frame(int axis, float along, int level, float up, int side, float across) {
        float[] out = new float[3];
        out[axis] = along;
        out[level] = up;
        out[side] = across;
        return out;
    }

    /** Builds a pixel-scale direction vector from one local axis. */
    private static float[] unitLocal(int axis, float pixels) {
        float[] out = new float[3];
        out[axis] = pixels;
        return out;
    }

    /**
     * Returns the shared tmpC, so the caller must read the result before calling worldAxis again.
     */
    private static Vector3f worldAxis(int axis) {
        tmpC.set(axis == 0 ? 1f : 0f, axis == 1 ? 1f : 0f, axis == 2 ? 1f : 0f);
        pose.transformDirection(tmpC);
        return tmpC.normalize();
    }

    /** A point at (fx, fy, fz) of the current box, transformed by the current pose. */
    private static void at(float fx, float fy, float fz, Vector3f out) {
        // Box coordinates are model pixels; dividing by 16 gives block units before the pose is
        // applied.
        out.set((minX + fx * sizeX) / 16f, (minY + fy * sizeY) / 16f, (minZ + fz * sizeZ) / 16f);
        pose.transformPosition(out);
    }

    /** Hands the heart at (fx, fy, fz) of the current box, with its up and side vectors, to the body. */
    private static void heartAt(float fx, float fy, float fz, float upX, float upY, float upZ,
                                float sideX, float sideY, float sideZ) {
        at(fx, fy, fz, tmpA);
        // Copied out because tmpA may be reused before body.heart reads it.
        float cx = tmpA.x, cy = tmpA.y, cz = tmpA.z;
        // Up and side stay in pixels until here, so they are scaled by 1/16 like positions.
        tmpB.set(upX / 16f, upY / 16f, upZ / 16f);
        pose.transformDirection(tmpB);
        tmpC.set(sideX / 16f, sideY / 16f, sideZ / 16f);
        pose.transformDirection(tmpC);
        body.heart(cx, cy, cz, tmpB.x, tmpB.y, tmpB.z, tmpC.x, tmpC.y, tmpC.z);
    }
}
