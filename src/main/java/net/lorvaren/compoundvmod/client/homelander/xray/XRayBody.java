package net.lorvaren.compoundvmod.client.homelander.xray;

import java.util.Arrays;

import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix4f;

/**
 * What X-Ray vision knows about one target this frame: the model boxes
 * it was drawn with, its chest position, and the parts it posed. All of
 * it is copied out of the live model state at capture time.
 */
final class XRayBody {
    /** Index of the root pose in {@code parts}. */
    static final int ROOT = 6;

    /** Owner entity id. */
    int entityId;
    /** The client frame this snapshot was filled in. */
    long frame;

    /** Where the pulsing heart sits, with its up and side vectors. */
    boolean heart;
    float heartX, heartY, heartZ;
    float heartUpX, heartUpY, heartUpZ;
    float heartSideX, heartSideY, heartSideZ;

    /** Whether {@code parts} holds a humanoid skeleton. */
    boolean humanoid;
    /** The model's render matrix as it stood this frame. */
    final Matrix4f model = new Matrix4f();
    /** Stored poses: the six renderable bones plus {@link #ROOT} at index 6. */
    final PartPose[] parts = new PartPose[7];

    /** Floats per box; the array doubles when full and never shrinks. */
    static final int BLOCK = 22;
    /**
     * Starts with room for 32 boxes.
     */
    float[] blocks = new float[BLOCK * 32];
    int blockCount;

    void reset(int id, long frame) {
        entityId = id;
        this.frame = frame;
        // Box data is not cleared; blockCount alone marks how much of the array is valid, so the
        // stale floats after it must never be read.
        blockCount = 0;
        humanoid = false;
        heart = false;
        // Cleared so a body that was humanoid last frame holds no stale bones.
        Arrays.fill(parts, null);
    }

    /**
     * One cube box, as its part-chain transform plus the local-unit box
     * it spans: sixteen matrix floats, then min and size on three axes.
     */
    void block(Matrix4f pose, float minX, float minY, float minZ, float sizeX, float sizeY, float sizeZ) {
        // For example, with 704 floats the 33rd box needs 726, so the array grows to 1408.
        if ((blockCount + 1) * BLOCK > blocks.length) {
            blocks = Arrays.copyOf(blocks, blocks.length * 2);
        }
        int i = blockCount++ * BLOCK;
        // The 16 matrix floats go first, in JOML's column-major order, starting at i.
        pose.get(blocks, i);
        blocks[i + 16] = minX;
        blocks[i + 17] = minY;
        blocks[i + 18] = minZ;
        blocks[i + 19] = sizeX;
        blocks[i + 20] = sizeY;
        blocks[i + 21] = sizeZ;
    }

    void heart(float x, float y, float z, float upX, float upY, float upZ,
               float sideX, float sideY, float sideZ) {
        heart = true;
        heartX = x;
        heartY = y;
        heartZ = z;
        heartUpX = upX;
        heartUpY = upY;
        heartUpZ = upZ;
        heartSideX = sideX;
        heartSideY = sideY;
        heartSideZ = sideZ;
    }
}
