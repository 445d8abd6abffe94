/*
 * A pure state machine for holding heat vision, stepped once per tick with three inputs: whether
 * the power is armed, whether fire is held, and whether the server currently accepts the beam. age
 * counts steps spent in the current state and resets on every transition. latched remembers a
 * forced shutdown, so the player has to release fire before starting again.
 */
package net.lorvaren.compoundvmod.client.beam;

/** State rules for holding heat vision; no Minecraft types enter this machine. */
public final class HeatVisionLifecycle {
    /**
     * STARTUP turns into REFUSED on the step where age has reached 12 and acceptance still hasn't
     * arrived.
     */
    public static final int CONFIRM_TIMEOUT = 12;
    /**
     * ACTIVE tolerates up to 4 consecutive unaccepted ticks; the fifth forces SHUTDOWN and sets
     * the latch.
     */
    public static final int REVOKE_GRACE = 4;

    public enum State { IDLE, ARMED, STARTUP, ACTIVE, SHUTDOWN, REFUSED }

    private State state = State.IDLE;
    private int age;
    private int revoked;
    private boolean latched;

    public State step(boolean armed, boolean fire, boolean accepted) {
        State next = state;
        switch (state) {
            case IDLE, ARMED -> next = !armed ? State.IDLE : fire ? State.STARTUP : State.ARMED;
            case STARTUP -> {
                if (!armed || !fire) {
                    next = armed ? State.ARMED : State.IDLE;
                } else if (accepted && age + 1 >= 2) {
                    next = State.ACTIVE;
                } else if (age + 1 > CONFIRM_TIMEOUT) {
                    next = State.REFUSED;
                }
            }
            case ACTIVE -> {
                revoked = accepted ? 0 : revoked + 1;
                if (!armed || !fire) {
                    next = State.SHUTDOWN;
                } else if (revoked > REVOKE_GRACE) {
                    next = State.SHUTDOWN;
                    latched = true;
                }
            }
            case SHUTDOWN -> {
                // SHUTDOWN lasts five steps. If the latch is set and fire is still held, the
                // result is REFUSED; releasing fire by then clears the latch.
                if (age + 1 >= 5) {
                    next = latched && fire ? State.REFUSED : !armed ? State.IDLE
                            : fire && !latched ? State.STARTUP : State.ARMED;
                    if (!fire) {
                        latched = false;
                    }
                }
            }
            case REFUSED -> {
                if (!fire || !armed) {
                    latched = false;
                    next = armed ? State.ARMED : State.IDLE;
                }
            }
            default -> {
            }
        }
        if (next != state) {
            state = next;
            age = 0;
            // revoked survives only while staying in ACTIVE; every other state starts with it at
            // zero.
            if (next != State.ACTIVE) {
                revoked = 0;
            }
        } else {
            age++;
        }
        return state;
    }

    public State state() {
        return state;
    }

    public int age() {
        return age;
    }

    /**
     * Also true during the SHUTDOWN that follows a revocation, because the latch is already set.
     */
    public boolean refused() {
        return state == State.REFUSED || latched;
    }

    public void reset() {
        state = State.IDLE;
        age = 0;
        revoked = 0;
        latched = false;
    }
}
