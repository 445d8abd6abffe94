package net.lorvaren.compoundvmod.client.aim;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Projects world points onto the GUI through the camera's perspective, so HUD marks can sit over
 * things in the world.
 */
public final class ScreenProjection {
    /** Points nearer than this to the camera plane, or behind it, have no screen position. */
    private static final double NEAR = 0.05;

    private ScreenProjection() {
    }

    /**
     * The point's position in GUI pixels as {x, y}, for a screen of the given scaled size, or
     * {@code null} when it lies behind the camera. Points outside the view still project, past
     * the screen edges.
     */
    public static float[] project(Camera camera, Vec3 point, int width, int height) {
        Vec3 eye = camera.position();
        double dx = point.x - eye.x;
        double dy = point.y - eye.y;
        double dz = point.z - eye.z;
        Vector3f forward = camera.forwardVector();
        Vector3f up = camera.upVector();
        Vector3f left = camera.leftVector();
        double depth = dx * forward.x() + dy * forward.y() + dz * forward.z();
        // This also keeps the divisions below away from near-zero depth, where positions would fly
        // off to huge values.
        if (depth < NEAR) {
            return null;
        }
        // Negated because the camera gives a left vector and screen x grows to the right.
        double right = -(dx * left.x() + dy * left.y() + dz * left.z());
        double rise = dx * up.x() + dy * up.y() + dz * up.z();
        // The FOV is vertical; the horizontal extent follows from the screen's aspect, with 16:9
        // as a fallback for a zero height.
        double halfHeight = Math.tan(Math.toRadians(camera.getFov()) * 0.5);
        double aspect = height <= 0 ? 16.0 / 9.0 : (double) width / height;
        // For example, with a 70° FOV halfHeight is tan 35° ≈ 0.70. At depth 10 on a square
        // screen, a point 7 blocks to the right has ndcX 1 and lands on the right edge.
        double ndcX = right / (depth * halfHeight * aspect);
        double ndcY = rise / (depth * halfHeight);
        // Screen y grows downward, so up in the view is a smaller y.
        return new float[]{(float) (width * 0.5 * (1.0 + ndcX)), (float) (height * 0.5 * (1.0 - ndcY))};
    }
}
