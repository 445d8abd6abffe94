package net.lorvaren.compoundvmod.client.homelander.xray;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.lorvaren.compoundvmod.client.DeferredRenderBuffer;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.skeleton.SkeletonModel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Submits the X-Ray view of the tracked targets:
 *
 *  - humanoid bodies are drawn through the vanilla skeleton model, posed
 *    from the captured part poses;
 *  - other bodies are drawn as per-block shafts, with a knob at each end
 *    of the long axis for larger blocks;
 *  - bodies with a heart get a blocky, oriented, beating heart plus a
 *    screen-facing bloom disc.
 *
 * Everything is drawn at full brightness and ignores depth. Colours come
 * from {@link Palette}.
 */
final class XRayRenderer {

    private static final Identifier WHITE =
            Identifier.withDefaultNamespace("textures/block/white_concrete.png");
    private static final float FADE_START = 11.0f;     // distance at which the fade begins
    private static final int FULL_BRIGHT = 0xF000F0;   // self-lit regardless of block and sky light

    /** The display palettes, chosen by the configured X-Ray style. */
    private record Palette(int edge, int shell, int heart, int core, int bloom, float gain) {
        static Palette current() {
            return switch (ClientPresentationConfig.get().xrayStyle()) {
                case "subdued" -> new Palette(0xC9DCE6, 0xB9D0DC, 0xC8303A, 0xF0C8C0, 0x7A1018, 0.72f);
                case "high_contrast" -> new Palette(0xF4FDFF, 0xE8F8FF, 0xFF1E2A, 0xFFF2EC, 0xD0101C, 1.20f);
                default -> new Palette(0xE6F6FF, 0xD6EEFF, 0xFF2E3A, 0xFFE0D8, 0xB0101C, 1.00f);
            };
        }
    }

    private static final RenderPipeline PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("compoundvmod", "pipeline/homelander_xray"))
                    .withShaderDefine("ALPHA_CUTOUT", 0.004f)
                    .withShaderDefine("NO_OVERLAY")
                    .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .build());

    private static final RenderType TYPE = RenderType.create("homelander_xray",
            RenderSetup.builder(PIPELINE).withTexture("Sampler0", WHITE).createRenderSetup());

    // The skeleton uses the vanilla skeleton texture in a culled, always-pass
    // pipeline without cardinal lighting.
    private static final RenderPipeline SKELETON_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("compoundvmod", "pipeline/homelander_xray_skeleton"))
                    .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                    .withShaderDefine("NO_OVERLAY")
                    .withShaderDefine("NO_CARDINAL_LIGHTING")
                    .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
                    .withCull(true)
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .build());

    private static final RenderType SKELETON_TYPE = RenderType.create("homelander_xray_skeleton",
            RenderSetup.builder(SKELETON_PIPELINE)
                    .withTexture("Sampler0", Identifier.withDefaultNamespace("textures/entity/skeleton/skeleton.png"))
                    .createRenderSetup());

    /** Frame counter subjects age against. */
    private static long frame;
    /** Camera basis for screen-facing splats (heart bloom). */
    private static float rightX;
    private static float rightY;
    private static float rightZ;
    private static float upX;
    private static float upY;
    private static float upZ;

    private static final Vector3f SCRATCH = new Vector3f();
    private static SkeletonModel<?> skeletonModel;

    private XRayRenderer() {
    }

    static long frame() {
        return frame;
    }

    static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(
                (LevelRenderEvents.CollectSubmits) context -> {
                    try {
                        render(context.poseStack(), context.submitNodeCollector());
                    } finally {
                        // Advances even when render throws or returns early, so a body is drawn
                        // only in the frame it was captured for (body.frame == frame) and stale
                        // captures are skipped.
                        frame++;
                    }
                });
    }

    private static void render(PoseStack poses, SubmitNodeCollector collector) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return;
        }
        float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        float transition = XRayVision.transition(partial);
        // Below this the effect has faded out; skipping here also skips the camera basis update
        // and the buffer allocation.
        if (transition <= 0.004f) {
            return;
        }

        Camera camera = client.gameRenderer.mainCamera();
        // The camera's right and up vectors in world space let disc() build quads that always face
        // the screen, whatever the view angle.
        SCRATCH.set(1, 0, 0).rotate(camera.rotation());
        rightX = SCRATCH.x; rightY = SCRATCH.y; rightZ = SCRATCH.z;
        SCRATCH.set(0, 1, 0).rotate(camera.rotation());
        upX = SCRATCH.x; upY = SCRATCH.y; upZ = SCRATCH.z;

        Palette palette = Palette.current();
        DeferredRenderBuffer buffers = new DeferredRenderBuffer("homelander_xray");
        VertexConsumer out = buffers.getBuffer(TYPE);
        PoseStack.Pose pose = poses.last();

        int focus = XRayVision.focus();
        for (XRayVision.Target target : XRayVision.targets()) {
            XRayBody body = target.body;
            // Bodies not captured this frame, or with nothing to draw (no skeleton, no blocks, no
            // heart), are skipped.
            if (body.frame != frame || (!body.humanoid && body.blockCount == 0 && !body.heart)) {
                continue;
            }
            float distance = distance(body);
            // Interpolates the target weight between the previous and current tick by the partial
            // tick, so fades stay smooth between game ticks.
            float weight = target.weightO + (target.weight - target.weightO) * partial;
            // the focused subject rides brighter
            float fade = transition * weight * falloff(distance) * palette.gain()
                    * (target.id == focus ? 1.20f : 0.85f);
            // Anything under 0.01 would give alpha of about 1 or less, so it is not worth
            // submitting.
            if (fade < 0.01f) {
                continue;
            }

            if (body.humanoid) {
                skeleton(buffers.getBuffer(SKELETON_TYPE), pose, body, fade, palette);
            } else {
                blocks(out, pose, body, fade, palette);
            }
            // Both flags must agree: the body must carry heart geometry and the target must still
            // report a heart.
            if (body.heart && target.hasHeart) {
                heart(out, pose, body, target.heart.contraction(partial), fade, palette);
            }
        }

        // All geometry is buffered first and handed to the collector once, after every target is
        // processed.
        buffers.submit(collector);
    }

    /**
     * Full strength up to {@link #FADE_START}, then a smooth curve that fades
     * out completely 23 blocks further on.
     */
    private static float falloff(float distance) {
        if (distance <= FADE_START) {
            return 1.0f;
        }
        // Normalised over a 23-block span. For example, at distance 22.5, t = 0.5, smooth = 0.5,
        // and the result is 1 - 0.5 * 0.725 = 0.6375. From 34 blocks on, it is 0.
        float t = Math.clamp((distance - FADE_START) / 23.0f, 0.0f, 1.0f);
        // The extra ramp (0.45 + 0.55t) keeps the fade shallow near the start and makes it reach
        // exactly 0 at t = 1.
        return 1.0f - smooth(t) * (0.45f + 0.55f * t);
    }

    /**
     * Hermite smoothstep, 3c^2 - 2c^3, with the input clamped to [0, 1].
     */
    private static float smooth(float t) {
        float c = Math.clamp(t, 0.0f, 1.0f);
        return c * c * (3.0f - 2.0f * c);
    }

    private static float distance(XRayBody body) {
        float x;
        float y;
        float z;
        // The distance is measured from the heart when there is one, otherwise from the model
        // translation (m30 to m32) or the first block's translation. That these are
        // camera-relative follows from the length being used as the viewing distance.
        if (body.heart) {
            x = body.heartX; y = body.heartY; z = body.heartZ;
        } else if (body.humanoid) {
            x = body.model.m30(); y = body.model.m31(); z = body.model.m32();
        } else if (body.blockCount > 0) {
            // Indices 12 to 14 are the translation column of the first block's column-major 4x4
            // pose.
            x = body.blocks[12]; y = body.blocks[13]; z = body.blocks[14];
        } else {
            // Float.MAX_VALUE makes falloff return 0, so the body is culled.
            return Float.MAX_VALUE;
        }
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /** Pose stack for the skeleton, drawn at the body's pose in the edge colour at full brightness. */
    private static final PoseStack SKELETON_POSES = new PoseStack();

    private static void skeleton(VertexConsumer out, PoseStack.Pose view, XRayBody body,
            float fade, Palette palette) {
        // The model is built lazily once and shared. Its parts are re-posed on every call, so no
        // pose is carried over between bodies.
        if (skeletonModel == null) {
            skeletonModel = new SkeletonModel(SkeletonModel.createBodyLayer().bakeRoot());
            // only the skull itself is drawn, without the hat layer
            skeletonModel.hat.visible = false;
        }
        SkeletonModel<?> model = skeletonModel;
        // This order must match the order of body.parts. An index with no captured pose falls back
        // to the part's default pose.
        ModelPart[] parts = {model.head, model.body, model.rightArm, model.leftArm,
                model.rightLeg, model.leftLeg, model.root()};
        for (int i = 0; i < parts.length; i++) {
            if (body.parts[i] != null) {
                parts[i].loadPose(body.parts[i]);
            } else {
                parts[i].resetPose();
            }
        }
        // Combines the view pose with the body's model matrix. The normal keeps only the view
        // normal, which is harmless because the pipeline disables cardinal lighting.
        SKELETON_POSES.last().pose().set(view.pose()).mul(body.model);
        SKELETON_POSES.last().normal().set(view.normal());
        // A fade of 1.0 gives alpha 235. A focused, high-contrast target can exceed 1, so the
        // value is capped at 255.
        int alpha = (int) Math.min(255, 235 * fade);
        model.root().render(SKELETON_POSES, out, FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                (alpha << 24) | (palette.edge() & 0x00FFFFFF));
    }

    // reusable scratch
    private static final Matrix4f BLOCK_POSE = new Matrix4f();
    private static final Vector3f CORNER = new Vector3f();
    private static final float[] BOX = new float[24];

    /** Each block is drawn as a shaft along its longest axis, contracted toward
     *  its centre, with a knob at both ends when that axis is long enough.
     *  Each block record is 22 floats: a 4x4 pose matrix, then min corner and size. */
    private static void blocks(VertexConsumer out, PoseStack.Pose pose, XRayBody body,
            float fade, Palette palette) {
        int shaft = (int) Math.min(255, 120 * fade);
        int knob = (int) Math.min(255, 170 * fade);
        float[] b = body.blocks;
        for (int n = 0; n < body.blockCount; n++) {
            // Each block record has a fixed stride of 22 floats: 16 for the matrix, then minX/Y/Z
            // and sizeX/Y/Z.
            int i = n * 22;
            BLOCK_POSE.set(b, i);
            float minX = b[i + 16];
            float minY = b[i + 17];
            float minZ = b[i + 18];
            float sx = b[i + 19];
            float sy = b[i + 20];
            float sz = b[i + 21];
            // Ties favour x, then y.
            int axis = sx >= sy && sx >= sz ? 0 : sy >= sz ? 1 : 2;
            float[] size = {sx, sy, sz};
            float[] centre = {minX + sx * 0.5f, minY + sy * 0.5f, minZ + sz * 0.5f};
            float[] half = new float[3];
            float[] knobHalf = new float[3];
            for (int k = 0; k < 3; k++) {
                // The cross-section is 30% of the extent, kept between 0.6 and 2.2 model units.
                // For example, a size of 4 gives a thickness of 1.2 and a half of 0.6.
                float thick = Math.clamp(size[k] * 0.30f, 0.6f, 2.2f);
                half[k] = k == axis ? size[k] * 0.44f : thick * 0.5f;    // shaft contracts toward the centre
                // Knobs are short along the axis (8% of its length, at most 1.2) and slightly
                // fatter than the shaft across it (0.85 times the thickness against 0.5), but
                // never wider than the block.
                knobHalf[k] = k == axis ? Math.min(size[k] * 0.08f, 1.2f)
                        : Math.min(size[k] * 0.5f, thick * 0.85f);
            }
            box(out, pose, centre[0], centre[1], centre[2], half[0], half[1], half[2], palette.edge(), shaft);
            if (size[axis] >= 3.0f) {            // short blocks get no knobs
                for (int end = -1; end <= 1; end += 2) {
                    float[] at = centre.clone();
                    // Each knob is moved inward so its outer face lines up with the shaft end. For
                    // example, size 10 gives a shaft half of 4.4 and a knob half of 0.8, so the
                    // knob centres sit 3.6 from the centre.
                    at[axis] += end * (half[axis] - knobHalf[axis]);
                    box(out, pose, at[0], at[1], at[2],
                            knobHalf[0], knobHalf[1], knobHalf[2], palette.shell(), knob);
                }
            }
        }
    }

    private static void box(VertexConsumer out, PoseStack.Pose pose,
            float cx, float cy, float cz, float hx, float hy, float hz, int rgb, int alpha) {
        for (int c = 0; c < 8; c++) {
            float x = cx + ((c & 1) == 0 ? -hx : hx);
            float y = cy + ((c & 2) == 0 ? -hy : hy);
            float z = cz + ((c & 4) == 0 ? -hz : hz);
            // Block coordinates are in model pixels, so dividing by 16 converts them to block
            // units before the block pose is applied.
            BLOCK_POSE.transformPosition(x / 16.0f, y / 16.0f, z / 16.0f, CORNER);
            BOX[c * 3] = CORNER.x;
            BOX[c * 3 + 1] = CORNER.y;
            BOX[c * 3 + 2] = CORNER.z;
        }
        // BOX and the CORNER scratch are shared statics, so this code is single-thread only and
        // must not be re-entered.
        for (int[] face : FACES) {
            for (int corner : face) {
                vertex(out, pose, BOX[corner * 3], BOX[corner * 3 + 1], BOX[corner * 3 + 2], rgb, alpha);
            }
        }
    }

    // the six quads over the 8 corners (bit 1 = x, bit 2 = y, bit 4 = z)
    private static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1},
            {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}
    };

    // --- organs: the anatomical heart ---

    // heart silhouette, top row first; '#' marks a filled cell
    private static final String[] HEART = {
            ".##.##.", "#######", "#######", ".#####.", "..###..", "...#..."
    };

    /**
     * The beating heart - a blocky solid built from the {@link #HEART} grid,
     * oriented by the body's captured up and side axes, with a depth axis
     * from their cross product. Cells grow with the beat, and the centre
     * cells use the brighter core colour.
     */
    private static void heart(VertexConsumer out, PoseStack.Pose pose,
            XRayBody body, float beat, float fade, Palette palette) {
        float ux = body.heartUpX;
        float uy = body.heartUpY;
        float uz = body.heartUpZ;
        // The lengths of the captured up and side vectors set the cell size and the normalisation.
        // Side is assumed roughly perpendicular to up, because depth is not re-orthogonalised.
        float size = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        float sx = body.heartSideX;
        float sy = body.heartSideY;
        float sz = body.heartSideZ;
        float side = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (size < 1.0e-5f || side < 1.0e-5f) {
            return;                             // no usable frame
        }
        ux /= size;
        uy /= size;
        uz /= size;
        sx /= side;
        sy /= side;
        sz /= side;
        float dx = uy * sz - uz * sy;           // depth axis = up x side
        float dy = uz * sx - ux * sz;
        float dz = ux * sy - uy * sx;
        // The beat enlarges cells by up to 16%. The bloom radius of 6.5 cells scales with it.
        float cell = size * 0.62f * (1.0f + 0.16f * beat);
        float glow = 0.60f + 0.40f * beat;

        // The bloom is drawn before the cubes. The depth test is always-pass and nothing is
        // depth-written, so the order only matters for blending.
        disc(out, pose, body.heartX, body.heartY, body.heartZ, cell * 6.5f, palette.bloom(),
                (int) Math.min(255, (28 + 70 * beat) * fade));

        int face = (int) Math.min(255, 150 * glow * fade);
        int core = (int) Math.min(255, 210 * glow * fade);
        for (int row = 0; row < HEART.length; row++) {
            for (int column = 0; column < 7; column++) {
                if (HEART[row].charAt(column) != '#') {
                    continue;
                }
                for (int layer = -1; layer <= 1; layer++) {
                    // only inner cells get the front and back layers
                    if (layer != 0 && !inner(row, column)) {
                        continue;
                    }
                    // Column 3 is the middle of the 7-wide grid. The 2.5 offset centres the 6 rows
                    // on the heart position.
                    float cxl = (column - 3) * cell;      // along the side axis
                    float cyl = (2.5f - row) * cell;      // along the up axis, top row highest
                    float czl = layer * cell;             // along the depth axis
                    float x = body.heartX + sx * cxl + ux * cyl + dx * czl;
                    float y = body.heartY + sy * cxl + uy * cyl + dy * czl;
                    float z = body.heartZ + sz * cxl + uz * cyl + dz * czl;
                    // Only the middle layer of rows 1 to 3 and columns 2 to 4 uses the core
                    // colour.
                    boolean centre = layer == 0 && row >= 1 && row <= 3 && column >= 2 && column <= 4;
                    cube(out, pose, x, y, z, cell * 0.5f,
                            sx, sy, sz, ux, uy, uz, dx, dy, dz,
                            centre ? palette.core() : palette.heart(), centre ? core : face);
                }
            }
        }
    }

    /** A filled cell whose four grid neighbours are all filled. */
    private static boolean inner(int row, int column) {
        return filled(row - 1, column) && filled(row + 1, column)
                && filled(row, column - 1) && filled(row, column + 1);
    }

    private static boolean filled(int row, int column) {
        // Cells outside the grid count as empty, so edge cells are never inner.
        return row >= 0 && row < HEART.length && column >= 0 && column < 7
                && HEART[row].charAt(column) == '#';
    }

    /** A cube with explicit local axes - cell-sized blocks of the solid. */
    private static void cube(VertexConsumer out, PoseStack.Pose pose,
            float cx, float cy, float cz, float h,
            float sx, float sy, float sz, float ux, float uy, float uz,
            float dx, float dy, float dz, int rgb, int alpha) {
        for (int c = 0; c < 8; c++) {
            float a = (c & 1) == 0 ? -h : h;
            float b = (c & 2) == 0 ? -h : h;
            float d = (c & 4) == 0 ? -h : h;
            BOX[c * 3] = cx + sx * a + ux * b + dx * d;
            BOX[c * 3 + 1] = cy + sy * a + uy * b + dy * d;
            BOX[c * 3 + 2] = cz + sz * a + uz * b + dz * d;
        }
        for (int[] face : FACES) {
            for (int corner : face) {
                vertex(out, pose, BOX[corner * 3], BOX[corner * 3 + 1], BOX[corner * 3 + 2], rgb, alpha);
            }
        }
    }

    /** Soft screen-facing gradient disc - the heart's bloom. */
    private static void disc(VertexConsumer out, PoseStack.Pose pose,
            float cx, float cy, float cz, float radius, int rgb, int alpha) {
        // An alpha of 1 or less, or an empty radius, draws nothing.
        if (alpha <= 1 || radius <= 0.0f) {
            return;
        }
        final int segments = 10;
        float lastX = cx + rightX * radius;
        float lastY = cy + rightY * radius;
        float lastZ = cz + rightZ * radius;
        for (int k = 1; k <= segments; k++) {
            double phi = 2.0 * Math.PI * k / segments;
            float c = (float) Math.cos(phi) * radius;
            float s = (float) Math.sin(phi) * radius;
            float x = cx + rightX * c + upX * s;
            float y = cy + rightY * c + upY * s;
            float z = cz + rightZ * c + upZ * s;
            // Each segment is a quad with its centre vertex repeated. The centre is opaque and the
            // rim has alpha 0, so the colour fades out radially.
            vertex(out, pose, cx, cy, cz, rgb, alpha);
            vertex(out, pose, lastX, lastY, lastZ, rgb, 0);
            vertex(out, pose, x, y, z, rgb, 0);
            vertex(out, pose, cx, cy, cz, rgb, alpha);
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose,
            float x, float y, float z, int rgb, int alpha) {
        out.addVertex(pose, x, y, z)
                .setColor((Math.clamp(alpha, 0, 255) << 24) | (rgb & 0x00FFFFFF))
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }
}
