/*
 * Caches a synced multi-body state and eases a displayed health value toward the real one each
 * tick, so the bar moves smoothly. update clamps the incoming values, clientTick does the easing,
 * and clear resets every field to its default.
 */
package net.lorvaren.compoundvmod.client;

import net.minecraft.util.Mth;

public final class SplinterClientState {
    private static boolean active;
    private static int bodies = 1;
    private static int maximumBodies = 2;
    private static int command;
    private static float biologicalHealth = 20.0F;
    private static float biologicalCapacity = 20.0F;
    private static float displayedHealth = 20.0F;

    private SplinterClientState() {
    }

    public static void update(boolean isActive, int bodyCount, int maximum, int commandId, float health, float capacity) {
        boolean wasActive = active;
        active = isActive;
        bodies = Math.max(1, bodyCount);
        maximumBodies = Math.max(2, maximum);
        command = Mth.clamp(commandId, 0, 5);
        biologicalCapacity = Math.max(1.0F, capacity);
        biologicalHealth = Mth.clamp(health, 0.0F, biologicalCapacity);
        // On activation the displayed value jumps straight to the real health, so the bar does not
        // animate from the stale default.
        if (!wasActive && active) {
            displayedHealth = biologicalHealth;
        }
        if (!active) {
            // An inactive update resets every field to defaults, discarding the clamped values
            // just stored.
            clear();
        }
    }

    public static void clientTick() {
        if (!active) {
            return;
        }
        // Closes 28% of the remaining gap per tick. Going from 20 toward 10, the display reads
        // 17.2 and then about 15.18.
        displayedHealth += (biologicalHealth - displayedHealth) * 0.28F;
        // The geometric approach never lands exactly, so it snaps once it is within 0.025.
        if (Math.abs(displayedHealth - biologicalHealth) < 0.025F) {
            displayedHealth = biologicalHealth;
        }
    }

    public static void clear() {
        active = false;
        bodies = 1;
        maximumBodies = 2;
        command = 0;
        biologicalHealth = 20.0F;
        biologicalCapacity = 20.0F;
        displayedHealth = 20.0F;
    }

    public static boolean active() { return active; }
    public static int bodies() { return bodies; }
    public static int maximumBodies() { return maximumBodies; }
    public static int command() { return command; }
    public static float biologicalHealth() { return biologicalHealth; }
    public static float biologicalCapacity() { return biologicalCapacity; }
    public static float displayedHealth() { return displayedHealth; }
}
