/*
 * Times one shooter's precision fire from a tick counter passed in as now. press() records input
 * that buffered() honours for BUFFER ticks, and ready() gates the next shot. fire() advances the
 * streak, burst, heat and firing hand, then sets the next ready tick, with a longer vent once a
 * chained burst fills the clip. interrupt(), delay() and restore() reset the chain or move the
 * ready tick from outside.
 */
package net.lorvaren.compoundvmod.neon;

/**
 * Precision-fire cadence: input buffering, shot streaks, rapid refire, heat and venting after a full clip.
 */
public final class NeonFireCadence {
    public static final int BUFFER = 4;
    public static final int VENT = 12;
    public static final int HOT_VENT = 16;
    public static final int STREAK_GAP = 3;
    public static final int RAPID_FROM = 3;

    public record Shot(int hand, boolean rapid, int streak, float heat, boolean vented) {}

    /**
     * The -1000 starting values put the first shot and press far outside the chain and buffer
     * windows.
     */
    private long lastShot = -1000L;
    private long pressedAt = -1000L;
    private long ready;
    private int streak;
    private int burst;
    private int hand;
    private float heat;

    public void press(long now) { pressedAt = now; }
    /**
     * A press at tick 10 stays buffered through tick 14.
     */
    public boolean buffered(long now) { return now - pressedAt <= BUFFER; }
    public boolean ready(long now) { return now >= ready; }
    public int remaining(long now) { return Math.clamp(ready - now, 0, 255); }
    public float heat(long now) {
        // Heat holds for 2 ticks after a shot, then decays by 0.82 per tick; 5 ticks after a shot
        // it is heat times 0.82 cubed (about 0.55), and after 42 it is 0.
        long idle = Math.max(0L, now - lastShot - 2L);
        return idle > 40L ? 0f : heat * (float) Math.pow(0.82, idle);
    }
    /**
     * With an interval of 6, a shot within 9 ticks of the previous one continues the chain.
     */
    public boolean chained(long now, int interval) { return now - lastShot <= interval + STREAK_GAP; }
    /**
     * Predicts the rapid flag for the next fire() without changing any state.
     */
    public boolean nextIsRapid(long now, int interval, int refireTier) { return refireTier > 0 && (chained(now, interval) ? streak + 1 : 1) >= RAPID_FROM; }

    /** Interval between rapid shots: shortened by the refire tier, never below two ticks. */
    public static int rapidInterval(int interval, int refireTier) {
        return Math.max(2, interval - refireTier);
    }

    public Shot fire(long now, int interval, int clip, int refireTier) {
        boolean chained = chained(now, interval);
        streak = chained ? streak + 1 : 1;
        burst = chained ? burst + 1 : 1;
        boolean rapid = refireTier > 0 && streak >= RAPID_FROM;
        // A rapid shot adds 1/clip of heat, so 0.125 with a clip of 8, capped at 1; a normal shot
        // halves the decayed heat.
        heat = rapid ? Math.min(1f, heat(now) + 1f / Math.max(1, clip)) : heat(now) * 0.5f;
        hand = rapid ? 1 - hand : 0;
        lastShot = now;
        // Firing consumes the buffered press so it cannot trigger a second shot.
        pressedAt = -1000L;
        // A clip of 0 or less counts as 1, so every shot then vents; with a clip of 8, the eighth
        // chained shot vents and resets burst and streak.
        boolean vented = burst >= Math.max(1, clip);
        if (vented) {
            ready = now + (rapid ? HOT_VENT : VENT);
            burst = 0;
            streak = 0;
        } else {
            ready = now + (rapid ? rapidInterval(interval, refireTier) : interval);
        }
        return new Shot(hand, rapid, streak, heat, vented);
    }

    public void interrupt() {
        streak = 0;
        burst = 0;
        hand = 0;
        pressedAt = -1000L;
    }

    /**
     * Only ever pushes the ready tick later.
     */
    public void delay(long until) { ready = Math.max(ready, until); }
    public long readyAt() { return ready; }
    public void restore(long readyAt) { ready = readyAt; }
}
