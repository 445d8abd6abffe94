/*
 * Accumulates field of view and roll offsets from the local player's shots and strikes, decays
 * them every combat tick, and gives renderers values interpolated between the last two ticks. tick
 * must run once per tick so the previous values are stored before decay.
 */
package net.lorvaren.compoundvmod.client.neon;

import net.lorvaren.compoundvmod.config.ClientPresentationConfig;

/**
 * Player-local combat camera impulses. Field of view and roll offsets are clamped and decay each
 * tick; reduced motion and the screen shake setting suppress them.
 */
public final class NeonCombatCamera {

    private static float fov;
    private static float fovO;
    private static float roll;
    private static float rollO;

    private NeonCombatCamera() {}

    /**
     * A heavy shot narrows the view by 2.2 and a light one by 0.8, precision adds 0.5 more and a
     * rush exit widens by 1.6; a heavy precision shot gives −2.7, within the −4..3 clamp. Roll
     * tilts by hand, with opposite signs for hands 0 and 1.
     */
    static void shot(boolean heavy, boolean precision, boolean rushExit, int hand) {
        fov += heavy ? -2.2F : -0.8F;
        if (precision) {
            fov -= 0.5F;
        }
        if (rushExit) {
            fov += 1.6F;
        }
        roll += (hand == 0 ? 1 : -1) * (heavy ? 0.006F : 0.0035F);
        fov = Math.clamp(fov, -4.0F, 3.0F);
        roll = Math.clamp(roll, -0.012F, 0.012F);
    }

    static void strike(boolean hit) {
        if (hit) {
            fov -= 0.45F;
        }
        fov = Math.clamp(fov, -4.0F, 3.0F);
    }

    static void tick() {
        fovO = fov;
        rollO = roll;
        // A −2.7 offset decays to −1.485 and then −0.817, and small remainders snap to exactly
        // zero.
        fov *= 0.55F;
        roll *= 0.5F;
        if (Math.abs(fov) < 0.01F) {
            fov = 0.0F;
        }
        if (Math.abs(roll) < 0.00001F) {
            roll = 0.0F;
        }
    }

    static void clear() {
        fov = fovO = roll = rollO = 0.0F;
    }

    /**
     * Reduced motion zeroes the offset; otherwise it is scaled by the configured motion scale.
     * Roll is also zeroed when screen shake is off.
     */
    public static float fov(float partial) {
        ClientPresentationConfig config = ClientPresentationConfig.get();
        if (config.reducedMotion()) {
            return 0.0F;
        }
        return (fovO + (fov - fovO) * partial) * config.motionScale();
    }

    public static float roll(float partial) {
        ClientPresentationConfig config = ClientPresentationConfig.get();
        if (config.reducedMotion() || !config.screenShakeEnabled()) {
            return 0.0F;
        }
        return (rollO + (roll - rollO) * partial) * config.motionScale();
    }
}
