/*
 * Turns a karma value into a profile: the side and tier come from KarmaRank, and the intensity
 * eases from 0 to 1 as the karma's magnitude goes from 0 to 1500. The profile's helpers derive the
 * refire tier and instability from the side, tier and intensity.
 */
package net.lorvaren.compoundvmod.neon;

import net.lorvaren.compoundvmod.progression.KarmaRank;

/** Maps karma to a side, a rank tier and a smoothly growing intensity. */
public final class NeonKarma {
    public enum Side { GOOD, NEUTRAL, EVIL }
    public record Profile(Side side, int tier, float intensity) {
        public boolean good() { return side == Side.GOOD; }
        public boolean evil() { return side == Side.EVIL; }
        public boolean rapidRefire() { return side == Side.EVIL && tier >= 2; }
        /**
         * Only evil profiles refire: tier 2–3 gives 1 and tier 4 or more gives 2.
         */
        public int refireTier() { return rapidRefire() ? (tier >= 4 ? 2 : 1) : 0; }
        public float instability() { return switch (side) { case GOOD -> 0.06f + 0.04f * intensity; case NEUTRAL -> 0.18f; case EVIL -> 0.30f + 0.50f * intensity; }; }
    }

    public static final Profile NEUTRAL = new Profile(Side.NEUTRAL, 0, 0f);
    private NeonKarma() {}

    public static Profile of(int karma) {
        KarmaRank rank = KarmaRank.of(karma); Side side = rank.isGood() ? Side.GOOD : rank.isEvil() ? Side.EVIL : Side.NEUTRAL;
        float t = (float) Math.min(1.0, Math.abs((double) karma) / 1500.0);
        // Smoothstep on t: karma of ±300 gives t = 0.2 and an intensity of about 0.104, ±750 gives
        // 0.5, and ±1500 or beyond gives 1.
        return new Profile(side, rank.tier(), t * t * (3f - 2f * t));
    }
}
