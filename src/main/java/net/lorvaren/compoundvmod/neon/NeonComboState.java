/*
 * Keeps one current action with its start and end ticks and decides which action may follow it.
 * action() reports IDLE once the end tick is reached, and age() measures how far into its duration
 * the action is. allows() first checks the free and locked states, then the ultimate rule, then a
 * per-state table of allowed follow-ups and minimum ages. enter() runs allows() before recording
 * the action with force(), while force() skips the check and clear() drops straight back to IDLE.
 */
package net.lorvaren.compoundvmod.neon;

import java.util.EnumSet;
import java.util.Set;

/** Neon move arbitration: one state machine decides which action may follow the current one. */
public final class NeonComboState {
    /**
     * Durations are in ticks and are added to the start tick in force(); the four MELEE constants
     * take their lengths from the matching melee chain steps.
     */
    public enum Action {
        IDLE(0), RUN(0), WALL(0), TRANSITION(0), WALL_EXIT(8), PHOTON_START(2), PHOTON_ASCENT(14), AIR_DASH(9), DOUBLE_DASH(10), DASH_STRIKE(12), AIR_STRIKE(14), BOLT(6),
        HEAVY_CHARGE(44), HEAVY_RELEASE(12), STASIS_CHARGE(44), STASIS_CAST(12), MISSILE_SALVO(24), FINISHER(16), MEGA_FINISHER(20), ULTIMATE_START(54), ULTIMATE_RELEASE(64),
        RECOVERY(5), MELEE_1(NeonMeleeChain.Step.STRIKE_1.duration), MELEE_2(NeonMeleeChain.Step.STRIKE_2.duration), MELEE_3(NeonMeleeChain.Step.STRIKE_3.duration), MELEE_AIR(NeonMeleeChain.Step.AIR.duration),
        KARMA_FINISH(14), LANDING(7);
        public final int duration;
        Action(int duration) { this.duration = duration; }
        /**
         * The value is an ordinal, so reordering the constants changes what stored values mean;
         * anything out of range, such as -1, decodes to IDLE.
         */
        public static Action decode(int value) { return value >= 0 && value < values().length ? values()[value] : IDLE; }
        /**
         * The DASH step maps to DASH_STRIKE rather than to a MELEE constant, so a dash step
         * follows DASH_STRIKE's rules in allows().
         */
        public static Action melee(NeonMeleeChain.Step step) { return switch (step) { case STRIKE_1 -> MELEE_1; case STRIKE_2 -> MELEE_2; case STRIKE_3 -> MELEE_3; case AIR -> MELEE_AIR; case DASH -> DASH_STRIKE; }; }
    }

    private static final Set<Action> MOVEMENT = EnumSet.of(Action.RUN, Action.AIR_DASH, Action.DOUBLE_DASH);
    /**
     * KARMA_FINISH is in both STRIKES and FINISHERS, so any rule that accepts either set accepts
     * it.
     */
    private static final Set<Action> STRIKES = EnumSet.of(Action.MELEE_1, Action.MELEE_2, Action.MELEE_3, Action.MELEE_AIR, Action.DASH_STRIKE, Action.KARMA_FINISH);
    private static final Set<Action> FINISHERS = EnumSet.of(Action.FINISHER, Action.MEGA_FINISHER, Action.KARMA_FINISH);
    private Action action = Action.IDLE; private long started; private long until;

    /**
     * The end tick is exclusive, and it starts at 0, so a fresh or cleared state reads IDLE for
     * any now of 0 or more.
     */
    public Action action(long now) { return now >= until ? Action.IDLE : action; }
    /**
     * The age is clamped to the action's duration, so a stale started value cannot give a negative
     * or oversized age; MELEE started at 100 and asked at 103 gives 3.
     */
    public int age(long now) { return action(now) == Action.IDLE ? 0 : Math.clamp(now - started, 0, action.duration); }
    public int remaining(long now) { return (int) Math.max(0L, until - now); }

    /**
     * The order of checks matters: the free states accept anything, the locked states refuse
     * everything, and only then can ULTIMATE_START bypass the table, needing age 6 and no active
     * charge.
     */
    public boolean allows(Action next, long now) {
        Action from = action(now); int age = age(now);
        if (from == Action.IDLE || from == Action.RUN || from == Action.WALL || from == Action.TRANSITION || from == Action.LANDING) return true;
        if (from == Action.ULTIMATE_START || from == Action.PHOTON_START || from == Action.ULTIMATE_RELEASE) return false;
        if (next == Action.ULTIMATE_START) return age >= 6 && from != Action.HEAVY_CHARGE && from != Action.STASIS_CHARGE;
        return switch (from) {
            case AIR_DASH, DOUBLE_DASH -> age >= 2 && (STRIKES.contains(next) || EnumSet.of(Action.AIR_STRIKE, Action.BOLT, Action.HEAVY_CHARGE, Action.MISSILE_SALVO, Action.STASIS_CAST, Action.STASIS_CHARGE, Action.DOUBLE_DASH).contains(next));
            case WALL_EXIT, PHOTON_ASCENT -> EnumSet.of(Action.AIR_DASH, Action.DOUBLE_DASH, Action.STASIS_CHARGE, Action.STASIS_CAST, Action.HEAVY_CHARGE, Action.AIR_STRIKE, Action.MISSILE_SALVO, Action.BOLT, Action.MELEE_AIR).contains(next);
            case AIR_STRIKE -> age >= 5 && (MOVEMENT.contains(next) || EnumSet.of(Action.BOLT, Action.FINISHER, Action.MEGA_FINISHER, Action.KARMA_FINISH, Action.HEAVY_CHARGE, Action.MELEE_1, Action.MELEE_AIR).contains(next));
            // Strikes, bolts and finishers can cancel at age 3, and anything else waits until age
            // 4; at age 3 MELEE_2 passes but RUN does not.
            case DASH_STRIKE -> next == Action.BOLT || STRIKES.contains(next) || FINISHERS.contains(next) ? age >= 3 : age >= 4;
            case MELEE_1, MELEE_2 -> next == Action.BOLT || STRIKES.contains(next) || FINISHERS.contains(next) ? age >= 3 : age >= 4;
            case MELEE_3 -> next == Action.BOLT || FINISHERS.contains(next) ? age >= 4 : age >= 5;
            case MELEE_AIR -> next == Action.BOLT || STRIKES.contains(next) || FINISHERS.contains(next) ? age >= 3 : age >= 4;
            // Movement or another bolt is allowed after 1 tick, and other actions after 2;
            // FINISHER and MEGA_FINISHER are refused, but KARMA_FINISH is not.
            case BOLT -> MOVEMENT.contains(next) || next == Action.BOLT ? age >= 1 : age >= 2 && next != Action.FINISHER && next != Action.MEGA_FINISHER;
            // A heavy charge can be released at any age but can only be abandoned to RUN after 6
            // ticks; everything else is refused.
            case HEAVY_CHARGE -> next == Action.HEAVY_RELEASE || (age >= 6 && next == Action.RUN);
            case HEAVY_RELEASE, FINISHER, MEGA_FINISHER, RECOVERY -> age >= 6 && (MOVEMENT.contains(next) || EnumSet.of(Action.BOLT, Action.MELEE_1).contains(next));
            case STASIS_CHARGE -> EnumSet.of(Action.STASIS_CAST, Action.RUN, Action.MISSILE_SALVO).contains(next);
            case STASIS_CAST -> age >= 3 && (MOVEMENT.contains(next) || EnumSet.of(Action.MISSILE_SALVO, Action.AIR_STRIKE, Action.DASH_STRIKE, Action.BOLT, Action.MELEE_1, Action.MELEE_AIR).contains(next));
            case MISSILE_SALVO -> age >= 3 && (MOVEMENT.contains(next) || EnumSet.of(Action.BOLT, Action.STASIS_CAST, Action.STASIS_CHARGE, Action.MELEE_1).contains(next));
            case KARMA_FINISH -> age >= 8 && (MOVEMENT.contains(next) || EnumSet.of(Action.BOLT, Action.MELEE_1, Action.MELEE_AIR).contains(next));
            default -> true;
        };
    }

    public boolean enter(Action next, long now) { if (!allows(next, now)) return false; force(next, now); return true; }
    /**
     * The zero-duration actions expire immediately, so force(RUN, 10) sets the end tick to 10 and
     * action(10) already returns IDLE.
     */
    public void force(Action next, long now) { action = next; started = now; until = now + next.duration; }
    public void clear() { action = Action.IDLE; until = 0L; started = 0L; }
}
