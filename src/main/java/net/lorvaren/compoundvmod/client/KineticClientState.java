/*
 * Holds the client's copy of kinetic momentum and ability cooldowns in static fields that
 * KineticHudRenderer reads through the accessors. update stores the values sent to it, clamping
 * cooldowns and momentum to non-negative and the maximum to at least 1. Between updates,
 * clientTick counts every timer down by one per tick and eases the displayed momentum toward the
 * real value.
 */
package net.lorvaren.compoundvmod.client;

public final class KineticClientState {
    private static boolean active;
    private static int momentum;
    private static int maxMomentum = 100;
    /**
     * This is the smoothed momentum the bar shows, eased toward momentum on every client tick.
     */
    private static float displayedMomentum;
    private static int punchCooldown;
    private static int shockwaveCooldown;
    private static int vaultCooldown;
    private static int decayDelay;
    /**
     * Counts the remaining ticks of the short highlight shown after momentum rises.
     */
    private static int gainFlashTicks;

    private KineticClientState() {
    }

    public static void update(boolean isActive, int value, int maximum, int punchCd,
                              int shockwaveCd, int vaultCd, int decay) {
        boolean wasActive = active;
        int previous = momentum;
        active = isActive;
        momentum = Math.max(0, value);
        maxMomentum = Math.max(1, maximum);
        punchCooldown = Math.max(0, punchCd);
        shockwaveCooldown = Math.max(0, shockwaveCd);
        vaultCooldown = Math.max(0, vaultCd);
        decayDelay = Math.max(0, decay);
        // The flash fires only when momentum rises while the state was already active, so the
        // first update after activation does not flash.
        if (wasActive && momentum > previous) {
            gainFlashTicks = 8;
        }
        // On activation the displayed value jumps straight to momentum instead of sliding up from
        // 0. On deactivation, clear resets every field, including the values just stored.
        if (!wasActive && active) {
            displayedMomentum = momentum;
        } else if (!active) {
            clear();
        }
    }

    public static void clientTick() {
        if (!active) {
            return;
        }
        if (punchCooldown > 0) {
            punchCooldown--;
        }
        if (shockwaveCooldown > 0) {
            shockwaveCooldown--;
        }
        if (vaultCooldown > 0) {
            vaultCooldown--;
        }
        if (decayDelay > 0) {
            decayDelay--;
        }
        if (gainFlashTicks > 0) {
            gainFlashTicks--;
        }
        // Each tick closes 30% of the gap: going from 0 toward 100 it shows 30, then 51. Once it
        // is within 0.05 it snaps to the exact value so it settles.
        displayedMomentum += (momentum - displayedMomentum) * 0.3F;
        if (Math.abs(momentum - displayedMomentum) < 0.05F) {
            displayedMomentum = momentum;
        }
    }

    public static void clear() {
        active = false;
        momentum = 0;
        maxMomentum = 100;
        displayedMomentum = 0.0F;
        punchCooldown = 0;
        shockwaveCooldown = 0;
        vaultCooldown = 0;
        decayDelay = 0;
        gainFlashTicks = 0;
    }

    public static boolean active() {
        return active;
    }

    public static int momentum() {
        return momentum;
    }

    public static int maxMomentum() {
        return maxMomentum;
    }

    public static float displayedMomentum() {
        return displayedMomentum;
    }

    public static int punchCooldown() {
        return punchCooldown;
    }

    public static int shockwaveCooldown() {
        return shockwaveCooldown;
    }

    public static int vaultCooldown() {
        return vaultCooldown;
    }

    public static int decayDelay() {
        return decayDelay;
    }

    public static int gainFlashTicks() {
        return gainFlashTicks;
    }
}
