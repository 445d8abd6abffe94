/*
 * Holds the uranium field tier and a flicker end time. Any tier above zero makes the field render
 * and also switches off the power renderers that check suppression.
 */
package net.lorvaren.compoundvmod.client;

public final class UraniumFieldClientState {
    private static int tier;
    private static long flickerUntilGameTime;

    private UraniumFieldClientState() {
    }

    public static void update(int newTier, int flickerTicks, long gameTime) {
        tier = newTier;
        // A non-positive flicker keeps the previous end; gameTime 100 with 20 ticks flickers
        // through 119.
        if (flickerTicks > 0) {
            flickerUntilGameTime = gameTime + flickerTicks;
        }
    }

    public static int tier() {
        return tier;
    }

    public static boolean isFlickering(long gameTime) {
        return gameTime < flickerUntilGameTime;
    }

    public static boolean shouldRender() {
        return tier > 0;
    }

    /** Con cualquier nivel activo del campo, apaga el renderizado propio de los poderes. */
    public static boolean suppressesPowerRendering() {
        return tier > 0;
    }

    public static void reset() {
        tier = 0;
        flickerUntilGameTime = 0L;
    }
}
