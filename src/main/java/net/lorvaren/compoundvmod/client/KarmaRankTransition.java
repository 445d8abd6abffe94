/*
 * Animates the change between two karma ranks over 66 ticks. The caller advances it once per game
 * tick with tick, which returns true only on the tick where age reaches CONFIRM_TICK. Between
 * ticks, the caller reads morph, intensity and fill with a partial tick so they interpolate
 * smoothly. fill first tops the bar up from the old band progress to full, holds it full until 3
 * ticks after impact, then regrows it to the latest karma's band progress over 8 ticks.
 */
package net.lorvaren.compoundvmod.client;

import net.lorvaren.compoundvmod.progression.KarmaRank;

public final class KarmaRankTransition {
    public static final int CONFIRM_TICK = 8;
    public static final int DURATION = 66;

    private final KarmaRank from;
    private final KarmaRank to;
    private final float previousFill;
    private int age;

    public KarmaRankTransition(int oldKarma, int newKarma) {
        this.from = KarmaRank.of(oldKarma);
        this.to = KarmaRank.of(newKarma);
        this.previousFill = KarmaRank.bandProgress(oldKarma);
    }

    public KarmaRank from() {
        return from;
    }

    public KarmaRank to() {
        return to;
    }

    public int age() {
        return age;
    }

    public boolean tick() {
        age++;
        return age == CONFIRM_TICK;
    }

    public boolean finished() {
        return age >= DURATION;
    }

    /**
     * The impact comes 12.6 ticks after CONFIRM_TICK when the target rank is evil and 13.4 ticks
     * after it otherwise, so at 20.6 or 21.4.
     */
    public float impactTick() {
        return CONFIRM_TICK + (to.isEvil() ? 12.6F : 13.4F);
    }

    public float morph(float partialTick) {
        return smooth((age + partialTick - CONFIRM_TICK) / (impactTick() - CONFIRM_TICK));
    }

    public float intensity(float partialTick) {
        // This is a Gaussian pulse that peaks at 1 exactly on the impact tick and falls to about
        // 0.37 when 2.1 ticks away from it.
        float distance = (age + partialTick - impactTick()) / 2.1F;
        return (float) Math.exp(-distance * distance);
    }

    public float fill(float partialTick, int latestKarma) {
        float time = age + partialTick;
        if (time < 4.0F) {
            return previousFill + (1.0F - previousFill) * smooth(time / 4.0F);
        }
        if (time < impactTick() + 3.0F) {
            return 1.0F;
        }
        return KarmaRank.bandProgress(latestKarma)
                * smooth((time - impactTick() - 3.0F) / 8.0F);
    }

    public static float signedTier(KarmaRank rank) {
        return rank.isEvil() ? -rank.tier() : rank.tier();
    }

    /**
     * Smoothstep: the input is clamped to 0..1 and then mapped by 3x² − 2x³, so 0.5 stays 0.5 and
     * 0.25 becomes about 0.156.
     */
    public static float smooth(float value) {
        float x = Math.max(0.0F, Math.min(1.0F, value));
        return x * x * (3.0F - 2.0F * x);
    }
}
