/*
 * Holds one client-side exposure value, which update sets and reset zeroes; shouldRender is true
 * only while that value is strictly above 0.5.
 */
package net.lorvaren.compoundvmod.client;

public final class ExposureClientState {
    private static float exposure;

    private ExposureClientState() {
    }

    public static void update(float exposure) {
        ExposureClientState.exposure = exposure;
    }

    public static float exposure() {
        return exposure;
    }

    public static boolean shouldRender() {
        return exposure > 0.5f;
    }

    public static void reset() {
        exposure = 0;
    }
}
