/*
 * Keeps a nanosecond start stamp for a 4.2-second effect, with zero meaning idle; trigger sets it
 * and clear resets it. worldAudioFactor maps elapsed time to a world-volume multiplier.
 * elapsedSeconds gives the HUD its position and resets the clock itself once the window has
 * passed.
 */
package net.lorvaren.compoundvmod.client.bloodpath;

/**
 * Client presentation clock for the received Second Pulse world-audio dive.
 */
public final class SecondPulseClientState {
    static final double DURATION_SECONDS = 4.20D;
    private static long startedNanos;

    private SecondPulseClientState() {
    }

    public static void trigger() {
        startedNanos = System.nanoTime();
    }

    public static void clear() {
        startedNanos = 0L;
    }

    /** World audio dips quickly, holds muted, then eases back to full. */
    public static float worldAudioFactor() {
        long started = startedNanos;
        if (started == 0L) return 1.0F;
        // The clamp keeps elapsed from going negative if the difference is below zero.
        double elapsed = Math.max(0.0D, (System.nanoTime() - started) / 1_000_000_000.0D);
        // Past the window the factor is 1 but the stamp is kept; only elapsedSeconds or clear
        // resets it.
        if (elapsed >= DURATION_SECONDS) {
            return 1.0F;
        }
        // Example: at 0.09 s progress is 0.5, smoothstep gives 0.5, so the factor is 1 + (0.08 -
        // 1) × 0.5 = 0.54.
        if (elapsed < 0.18D) return lerp(1.0F, 0.08F, (float) (elapsed / 0.18D));
        if (elapsed < 1.55D) return 0.08F;
        if (elapsed < 3.25D) return lerp(0.08F, 0.56F, (float) ((elapsed - 1.55D) / 1.70D));
        // The last ramp runs 3.25 to 4.20 s, so it ends exactly at DURATION_SECONDS with a factor
        // of 1.
        return lerp(0.56F, 1.0F, (float) ((elapsed - 3.25D) / 0.95D));
    }

    static double elapsedSeconds() {
        long started = startedNanos;
        // -1 tells callers that no effect is running.
        if (started == 0L) return -1.0D;
        double elapsed = Math.max(0.0D, (System.nanoTime() - started) / 1_000_000_000.0D);
        if (elapsed >= DURATION_SECONDS) {
            // Reaching the end resets the clock, so later calls of both methods see an idle state.
            clear();
            return -1.0D;
        }
        return elapsed;
    }

    private static float lerp(float start, float end, float progress) {
        float percent = Math.max(0.0F, Math.min(1.0F, progress));
        // Smoothstep: eases both ends of each ramp, for example 0.25 maps to 0.15625.
        percent = percent * percent * (3.0F - 2.0F * percent);
        return start + (end - start) * percent;
    }
}
