/*
 * Eases a 0..1 focus value each tick, toward 1 while the lifecycle is in STARTUP or ACTIVE and
 * toward 0 otherwise, and turns it into a first-person FOV multiplier. The multiplier is
 * interpolated between the last two ticks and scaled by motion scale. Entering ACTIVE in first
 * person also punches the camera.
 */
package net.lorvaren.compoundvmod.client.beam;

import net.lorvaren.compoundvmod.client.feedback.CameraImpulse;
import net.lorvaren.compoundvmod.config.ClientPresentationConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * The draw-time camera cue for the Heat Vision lifecycle.
 */
public final class HeatVisionPresentation {
    private static final float FOCUS_FOV = 0.965F;

    private static float focus;
    private static float focusO;
    private HeatVisionPresentation() {}

    static void tick(HeatVisionLifecycle.State before, HeatVisionLifecycle.State state) {
        focusO = focus;
        boolean engaged = state == HeatVisionLifecycle.State.STARTUP || state == HeatVisionLifecycle.State.ACTIVE;
        // The value rises faster than it falls: from 0, engaged ticks give 0.35, then 0.5775,
        // while release keeps 78% of the value each tick.
        focus += ((engaged ? 1F : 0F) - focus) * (engaged ? 0.35F : 0.22F);
        // Snaps the decaying tail to exactly zero.
        if (focus < 0.002F) {
            focus = 0F;
        }
        if (state == HeatVisionLifecycle.State.ACTIVE && before != HeatVisionLifecycle.State.ACTIVE
                && firstPerson()) {
            CameraImpulse.punch(-1.4F);
        }
    }

    public static float fovMultiplier(float partial) {
        if (!firstPerson()) {
            return 1F;
        }
        float amount = Mth.lerp(partial, focusO, focus)
                * ClientPresentationConfig.get().motionScale();
        // Full focus gives 0.965 and half focus gives 0.9825; a motion scale of 0 always returns
        // 1.
        return 1F + (FOCUS_FOV - 1F) * amount;
    }

    static void reset() {
        focusO = 0F;
        focus = 0F;
    }

    private static boolean firstPerson() {
        return Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }
}
