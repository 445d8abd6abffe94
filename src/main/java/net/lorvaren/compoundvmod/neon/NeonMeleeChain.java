/*
 * Tracks which melee step comes next and the tick it started; next picks and stamps a step, and
 * committed blocks further input until that step's cancel frame.
 */
package net.lorvaren.compoundvmod.neon;

/**
 * One/two/three melee chain state. A step stays committed until its cancel
 * frame, so repeated attack input cannot skip ahead to the next step.
 */
public final class NeonMeleeChain {
    public static final int CHAIN_WINDOW = 16;

    public enum Step {
        /**
         * Columns are duration, active and cancel frames; only cancel is read in this class.
         */
        STRIKE_1(10, 2, 3),
        STRIKE_2(10, 2, 3),
        STRIKE_3(13, 3, 5),
        AIR(10, 2, 3),
        DASH(12, 2, 3);

        public final int duration;
        public final int active;
        public final int cancel;

        Step(int duration, int active, int cancel) {
            this.duration = duration;
            this.active = active;
            this.cancel = cancel;
        }

        public static Step decode(int id) {
            // Out-of-range ids decode to STRIKE_1 instead of throwing.
            return id >= 0 && id < values().length ? values()[id] : STRIKE_1;
        }
    }

    private Step last;
    /**
     * Holds the last grounded step, so air and dash strikes leave the ground sequence intact.
     */
    private Step ground;
    private long started = -1000L;

    public Step next(long now, boolean airborne, boolean dashing) {
        Step step;
        if (dashing) step = Step.DASH;
        else if (airborne) step = Step.AIR;
        else if (ground == null || now - started > CHAIN_WINDOW || ground == Step.STRIKE_3) step = Step.STRIKE_1;
        else step = ground == Step.STRIKE_1 ? Step.STRIKE_2 : ground == Step.STRIKE_2 ? Step.STRIKE_3 : Step.STRIKE_2;
        if (!dashing && !airborne) ground = step;
        last = step;
        started = now;
        return step;
    }

    public boolean committed(long now) {
        return last != null && now - started < last.cancel;
    }

    public Step last() {
        return last;
    }

    public long started() {
        return started;
    }

    public void reset() {
        last = null;
        ground = null;
        started = -1000L;
    }
}
