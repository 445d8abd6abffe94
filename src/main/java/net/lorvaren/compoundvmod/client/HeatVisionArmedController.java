package net.lorvaren.compoundvmod.client;

/**
 * Decides whether Heat Vision should fire, either while the key is held
 * (hold mode) or by flipping on each owned key press (toggle mode).
 */
final class HeatVisionArmedController {

    private boolean toggleArmed;
    private boolean blockedUntilRelease;
    private boolean toggleMode;

    boolean update(boolean toggle, boolean boosting, boolean justPressed, boolean ownsPress,
            boolean available) {
        // Releasing the key clears the block set by cancel, so the next press can fire again.
        if (!boosting) blockedUntilRelease = false;
        // Switching mode or losing availability disarms the toggle, so it never comes back already
        // armed.
        if (toggle != toggleMode || !available) toggleArmed = false;
        toggleMode = toggle;

        if (!available || blockedUntilRelease) return false;
        if (!toggle) return boosting;
        // Flips only on a fresh press that this controller owns, and only while the key is down.
        if (justPressed && boosting && ownsPress) toggleArmed = !toggleArmed;
        return toggleArmed;
    }

    void reset() {
        toggleArmed = false;
        blockedUntilRelease = false;
    }

    /**
     * Disarms and ignores the key until it has been released.
     */
    void cancel() {
        toggleArmed = false;
        blockedUntilRelease = true;
    }
}
