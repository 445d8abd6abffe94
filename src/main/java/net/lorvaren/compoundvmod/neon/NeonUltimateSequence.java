/*
 * Maps a cinematic age in ticks onto a stage label, smooth easing curves, a rise height, a
 * shockwave radius, per-target capture and lock ticks, a shot schedule and camera framing. Every
 * method is static and pure, so any two callers passing the same age and arguments get the same
 * result. The tick constants form one timeline read by the stage chain, the ease windows and the
 * schedule loops alike, so moving one boundary shifts several curves at once.
 */
package net.lorvaren.compoundvmod.neon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Deterministic, side-effect-free timeline shared by both Neon cinematics. */
public final class NeonUltimateSequence {

    public enum Stage { ACTIVATE, COMPRESS, SHOCKWAVE, ASCEND, ACQUIRE, CHARGE, BARRAGE, CLIMAX, DESCENT, RECOVER, COMPLETE }

    /**
     * Tick boundaries of the timeline; some coincide (APEX and ACQUIRE at 40, BARRAGE_END and
     * CLIMAX at 84), while WAVE is a duration added after RELEASE and LOCK_STAGGER is a modulus.
     */
    public static final int COMPRESS = 14;
    public static final int RELEASE = 18;
    public static final int WAVE = 10;
    public static final int ASCEND = 20;
    public static final int APEX = 40;
    public static final int ACQUIRE = 40;
    public static final int CHARGE = 44;
    public static final int BARRAGE = 54;
    public static final int BARRAGE_END = 84;
    public static final int CLIMAX = 84;
    public static final int PULSE = 88;
    public static final int OVERLOAD = 94;
    public static final int DESCENT = 100;
    public static final int LAND = 114;
    public static final int END = 118;
    public static final int SHOT_LIFE = 8;
    public static final int LOCK_STAGGER = 6;
    public static final double GOOD_HEIGHT = 3.00;
    public static final double EVIL_HEIGHT = 3.40;

    public record Shot(int tick, int hand, int target) {}

    private NeonUltimateSequence() {}

    /**
     * Each test is an upper bound checked in order, so a stage spans from the previous bound to
     * its own; age 50 falls in 44..54 and yields CHARGE, and any age from 118 on is COMPLETE.
     */
    public static Stage stage(float age) {
        return age < COMPRESS ? Stage.ACTIVATE : age < RELEASE ? Stage.COMPRESS
                : age < ASCEND ? Stage.SHOCKWAVE : age < ACQUIRE ? Stage.ASCEND
                : age < CHARGE ? Stage.ACQUIRE : age < BARRAGE ? Stage.CHARGE
                : age < CLIMAX ? Stage.BARRAGE : age < DESCENT ? Stage.CLIMAX
                : age < LAND ? Stage.DESCENT : age < END ? Stage.RECOVER : Stage.COMPLETE;
    }

    /**
     * Smoothstep: the fraction of the way from in to out is clamped to 0..1, then shaped as 3t² −
     * 2t³; age 5 over 0..10 gives t 0.5 and returns 0.5.
     */
    public static float ease(float age, float in, float out) {
        float t = Math.clamp((age - in) / (out - in), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Fades in over ticks 0..10 and back out over 112..118.
     */
    public static float envelope(float age) { return ease(age, 0, 10) * (1 - ease(age, 112, END)); }

    /** Eased rise to the apex, held there, then lowered again during the descent. */
    public static double height(float age, double peak) {
        // The eased fraction is bent again by 1 − (1 − e)^1.6; at age 30 e is 0.5 and rise is
        // about 0.67 of the peak, then the result is lowered to 0 over ticks 100..114.
        double rise = 1 - Math.pow(1 - ease(age, ASCEND, APEX), 1.6);
        return peak * rise * (1 - ease(age, 100, LAND));
    }

    public static double waveRadius(float age, double radius) {
        if (age < RELEASE) return 0;
        // Quadratic ease-out from RELEASE over WAVE ticks: at age 23 u is 0.5 and the front is at
        // 0.75 of the radius.
        double u = Math.clamp((age - RELEASE) / WAVE, 0, 1);
        return radius * (1 - (1 - u) * (1 - u));
    }

    /** Tick at which the expanding shockwave front reaches the given distance. */
    public static int captureTick(double distance, double radius) {
        // Inverts waveRadius by solving 1 − (1 − u)² = distance/radius, then rounds up to whole
        // ticks so the front has arrived by then; distance/radius 0.75 gives u 0.5 and tick 23.
        double u = 1 - Math.sqrt(Math.max(0, 1 - Math.clamp(distance / Math.max(0.001, radius), 0, 1)));
        return RELEASE + (int) Math.ceil(u * WAVE);
    }

    public static double liftHeight(int index) {
        // Varies by index without randomness; index 1 gives 1.10 + 2·0.28 + 1·0.15 = 1.81.
        return 1.10 + (index * 7 % 5) * 0.28 + (index * 3 % 2) * 0.15;
    }

    /** Good volleys alternate single hands and paired shots; Evil volleys overlap both hands. */
    public static List<Shot> schedule(boolean good, int targets) {
        if (targets <= 0) return List.of();
        List<Shot> shots = new ArrayList<>();
        if (good) {
            int next = 0;
            int[] pattern = {0, 1, 2}; // 0 or 1 a single hand, 2 both hands
            // Ticks 54, 56 … 82 give 15 steps cycling hand 0, hand 1, both hands, which is 20
            // shots with targets dealt round robin.
            for (int t = BARRAGE, step = 0; t < CLIMAX; t += 2, step++) {
                int p = pattern[step % pattern.length];
                if (p == 2) {
                    shots.add(new Shot(t, 0, next++ % targets));
                    shots.add(new Shot(t, 1, next++ % targets));
                } else shots.add(new Shot(t, p, next++ % targets));
            }
            // When there are more than 20 targets, each one not yet reached gets one shot at tick
            // 82 with alternating hands, so every target is shot at least once.
            for (int i = next; i < targets; i++) shots.add(new Shot(CLIMAX - 2, i % 2, i));
        } else {
            int next = 0;
            // Ticks 54..63 fire one shot per tick with alternating hands, leaving next at 10.
            for (int t = BARRAGE; t < BARRAGE + 10; t++) shots.add(new Shot(t, (t - BARRAGE) % 2, next++ % targets));
            // Ticks 64..69 fire both hands, hand 0 counting up from target 0 and hand 1 counting
            // down from the last; with 4 targets and i 1, hand 0 takes target 1 and hand 1 takes
            // target 2.
            for (int t = BARRAGE + 10, i = 0; t < BARRAGE + 16; t++, i++) {
                shots.add(new Shot(t, 0, i % targets));
                shots.add(new Shot(t, 1, (targets - 1 - i % targets + targets) % targets));
            }
            // Ticks 70, 72 and 74 fire both hands at one shared target, continuing from next.
            for (int t = BARRAGE + 16, i = 0; t < BARRAGE + 22; t += 2, i++) {
                int target = (next + i) % targets;
                shots.add(new Shot(t, 0, target));
                shots.add(new Shot(t, 1, target));
            }
            // Every target gets a closing shot at tick 80, 81 or 82, two targets per tick in turn:
            // targets 0 and 1 at 80, 2 and 3 at 81, 4 and 5 at 82, 6 and 7 back at 80.
            for (int i = 0; i < targets; i++) shots.add(new Shot(CLIMAX - 4 + i / 2 % 3, i % 2, i));
        }
        // Orders by tick, then hand; the sort is stable, so shots with equal tick and hand keep
        // their insertion order.
        shots.sort((a, b) -> a.tick != b.tick ? Integer.compare(a.tick, b.tick) : Integer.compare(a.hand, b.hand));
        return Collections.unmodifiableList(shots);
    }

    /**
     * Returns -1 when no shot hits the target.
     */
    public static int lastShot(List<Shot> shots, int target) {
        int last = -1;
        for (Shot shot : shots) if (shot.target == target) last = Math.max(last, shot.tick);
        return last;
    }

    /**
     * Spreads lock ticks over 88..93 by index modulo LOCK_STAGGER.
     */
    public static int lockTick(int index) { return PULSE + index % LOCK_STAGGER; }

    public record Framing(double weight, double distance, double height, double swing, double lateral, double field) {}

    /** Camera framing over the cinematic; every parameter depends only on the age. */
    public static Framing framing(float age) {
        // Each phase weight is an ease over its own window; descent pulls distance toward 4.2 and
        // height toward 1.2, and zeroes yaw, the wave term and the charge share of the lateral
        // offset.
        double w = ease(age, 0, 8) * (1 - ease(age, 104, END));
        double ascend = ease(age, RELEASE, ASCEND + 22);
        double charge = ease(age, CHARGE, CHARGE + 14);
        double climax = ease(age, CLIMAX, CLIMAX + 8);
        double descent = ease(age, DESCENT, END);
        // At age 92 ascend, charge and climax are all 1 and descent is 0, so distance is 2.7 + 5.3
        // − 1.4 + 1.6 = 8.2.
        double distance = 2.7 + ascend * 5.3 - charge * 1.4 + climax * 1.6;
        distance += (4.2 - distance) * descent;
        double height = 0.55 + ascend * 1.6 - charge * 2.6 + climax * 0.9;
        height += (1.2 - height) * descent;
        double yaw = Math.toRadians(18 + ascend * 42 - charge * 60 + climax * 14) * (1 - descent);
        double side = 0.95 * (1 - ascend) + 0.35 * charge * (1 - descent);
        double wave = 0.45 * ascend * (1 - descent);
        return new Framing(w, distance, height, yaw, side, wave);
    }
}
