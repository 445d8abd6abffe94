/*
 * Converts directions between world space and the neon body's model space, and turns unit
 * directions into arm and head angles or back again. body builds the orientation from the body
 * yaw, lean, roll and a surface normal, and toModel applies the inverse of that rotation and then
 * flips the X and Y axes.
 */
package net.lorvaren.compoundvmod.client.neon;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Shared neon aim-space transform. */
public final class NeonAimSpace
{
    private NeonAimSpace()
    {
    }

    public static Quaternionf body(
            final float bodyRotDeg,
            final Vec3 normal,
            final float lean,
            final float roll)
    {
        // An offset of 180 degrees, so a body rotation of 180 gives a zero yaw.
        final Quaternionf yaw = new Quaternionf().rotationY((float) Math.toRadians(180.0F - bodyRotDeg));
        final Quaternionf surface = new Quaternionf()
                .rotationTo(0.0F, 1.0F, 0.0F, (float) normal.x, (float) normal.y, (float) normal.z);

        // Applied to a vector, roll acts first, then lean, then yaw, then the tilt that carries +Y
        // onto the surface normal; a normal of (0, 1, 0) adds no tilt.
        return surface.mul(yaw).rotateX(-lean).rotateZ(-roll);
    }

    public static Vec3 toModel(
            final Vec3 world,
            final float bodyRotDeg,
            final Vec3 normal,
            final float lean,
            final float roll)
    {
        final Vector3f v = new Vector3f((float) world.x, (float) world.y, (float) world.z)
                .rotate(body(bodyRotDeg, normal, lean, roll).conjugate());

        // Negates X and Y to turn body-frame axes into the model's own axes.
        return new Vec3(-v.x, -v.y, v.z);
    }

    public static float yaw(final Vec3 d)
    {
        return (float) Math.atan2(-d.x, -d.z);
    }

    public static float armX(final Vec3 d, final boolean back)
    {
        // Angle from +Y; the clamp keeps acos defined when rounding pushes d.y slightly past ±1,
        // e.g. d = (0, 0, 1) gives π/2.
        final float a = (float) Math.acos(Math.clamp(d.y, -1.0, 1.0));

        return back ? a : -a;
    }

    public static float armY(final Vec3 d, final boolean back)
    {
        return back ? (float) Math.atan2(d.x, d.z) : (float) Math.atan2(-d.x, -d.z);
    }

    public static boolean back(final Vec3 d, final boolean wasBack)
    {
        // Hysteresis: the direction counts as behind once z exceeds 0.35 and stays behind until z
        // drops to -0.15, so aim near one threshold does not flip every frame.
        return wasBack ? d.z > -0.15 : d.z > 0.35;
    }

    public static float headX(final Vec3 d)
    {
        return (float) Math.asin(Math.clamp(d.y, -1.0, 1.0));
    }

    public static float headY(final Vec3 d)
    {
        return yaw(d);
    }

    /**
     * With back true, armX and armY of a unit d give angles that this rebuilds into d, since acos
     * keeps x within 0 to π.
     */
    public static Vec3 armDirection(final float x, final float y)
    {
        final double sx = Math.sin(x);

        return new Vec3(sx * Math.sin(y), Math.cos(x), sx * Math.cos(y));
    }
}
