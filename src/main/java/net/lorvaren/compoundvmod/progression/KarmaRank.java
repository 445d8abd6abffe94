/*
 * Maps a signed karma score onto eleven ranks: five evil, one neutral and five good, each with a
 * tier, a signed lower boundary, a translation id, two ARGB colours and a chat colour. of() picks
 * the rank by thresholds. progressInCurrentBand and bandProgress measure how far the score's
 * magnitude has moved from the rank's boundary toward the next one, so the same arithmetic works
 * for both signs. Magnitudes above EXTREME_CAP count as the cap.
 */
package net.lorvaren.compoundvmod.progression;

import net.minecraft.ChatFormatting;

public enum KarmaRank {
    INFAMOUS(Alignment.EVIL, 5, -1500, "infamous", 0xFFFF3028, 0xFFFF8060, ChatFormatting.DARK_RED),
    MOST_WANTED(Alignment.EVIL, 4, -1000, "most_wanted", 0xFFF23A31, 0xFFFF7458, ChatFormatting.RED),
    BIO_WARNING(Alignment.EVIL, 3, -600, "bio_warning", 0xFFE34D40, 0xFFFF8868, ChatFormatting.RED),
    CRIMINAL(Alignment.EVIL, 2, -300, "criminal", 0xFFD85E4E, 0xFFFF9B78, ChatFormatting.RED),
    THUG(Alignment.EVIL, 1, -100, "thug", 0xFFCF6A5B, 0xFFFFAE93, ChatFormatting.RED),
    DRIFTER(Alignment.NEUTRAL, 0, 0, "drifter", 0xFF9C97A4, 0xFFD3CEDB, ChatFormatting.GRAY),
    PROTECTOR(Alignment.GOOD, 1, 100, "protector", 0xFF4BB7FF, 0xFF9EE6FF, ChatFormatting.AQUA),
    GUARDIAN(Alignment.GOOD, 2, 300, "guardian", 0xFF3CA8FF, 0xFF8FDFFF, ChatFormatting.AQUA),
    CHAMPION(Alignment.GOOD, 3, 600, "champion", 0xFF2E94F2, 0xFF73C8FF, ChatFormatting.AQUA),
    PARAGON(Alignment.GOOD, 4, 1000, "paragon", 0xFF1F7FE0, 0xFF56B8FF, ChatFormatting.AQUA),
    TRUE_HERO(Alignment.GOOD, 5, 1500, "true_hero", 0xFF0F6DCC, 0xFF45AAFF, ChatFormatting.AQUA);

    public enum Alignment {
        GOOD,
        NEUTRAL,
        EVIL
    }

    /**
     * EXTREME_BOUNDARY is the magnitude where the top rank on each side begins; EXTREME_CAP is
     * where progress stops growing, so the top band spans 1500 to 2100.
     */
    public static final int EXTREME_BOUNDARY = 1_500;
    public static final int EXTREME_CAP = 2_100;

    private final Alignment alignment;
    private final int tier;
    private final int boundary;
    private final String id;
    private final int accent;
    private final int glow;
    private final ChatFormatting chatColor;

    KarmaRank(Alignment alignment, int tier, int boundary, String id, int accent, int glow, ChatFormatting chatColor) {
        this.alignment = alignment;
        this.tier = tier;
        this.boundary = boundary;
        this.id = id;
        this.accent = accent;
        this.glow = glow;
        this.chatColor = chatColor;
    }

    public Alignment alignment() { return alignment; }
    public int tier() { return tier; }
    public int boundary() { return boundary; }
    public String id() { return id; }
    public int accent() { return accent; }
    public int glow() { return glow; }
    public ChatFormatting chatColor() { return chatColor; }

    public boolean isGood() { return alignment == Alignment.GOOD; }
    public boolean isEvil() { return alignment == Alignment.EVIL; }
    public boolean isNeutral() { return alignment == Alignment.NEUTRAL; }

    public String nameKey() { return "compoundvmod.conduit.rank." + id; }

    /**
     * Magnitude that ends this rank's band, shared by the mirrored good and evil ranks; it must
     * equal the next rank's threshold in of(), or bandProgress would not reach 1 exactly at
     * promotion.
     */
    public int nextBoundaryMagnitude() {
        return switch (this) {
            case DRIFTER -> 100;
            case THUG, PROTECTOR -> 300;
            case CRIMINAL, GUARDIAN -> 600;
            case BIO_WARNING, CHAMPION -> 1_000;
            case MOST_WANTED, PARAGON -> EXTREME_BOUNDARY;
            case INFAMOUS, TRUE_HERO -> EXTREME_CAP;
        };
    }

    /**
     * Start of the band as a magnitude, 0 for DRIFTER, so evil ranks measure progress away from
     * zero just as good ranks do.
     */
    public int previousBoundaryMagnitude() {
        return Math.abs(boundary);
    }

    /**
     * Example: karma -750 gives BIO_WARNING, magnitude 750, result 750 - 600 = 150; karma 5000
     * gives TRUE_HERO, magnitude capped at 2100, result 600.
     */
    public static int progressInCurrentBand(int karma) {
        KarmaRank rank = of(karma);
        int magnitude = Math.min(EXTREME_CAP, Math.abs(karma));
        return magnitude - rank.previousBoundaryMagnitude();
    }

    /**
     * Example: karma 450 gives GUARDIAN, lo 300, hi 600, so (450 - 300) / 300 = 0.5; DRIFTER at
     * -50 gives 50 / 100 = 0.5. The span floor of 1 prevents division by zero, and the clamp keeps
     * the result within 0 to 1.
     */
    public static float bandProgress(int karma) {
        KarmaRank rank = of(karma);
        int lo = rank.previousBoundaryMagnitude();
        int hi = rank.nextBoundaryMagnitude();
        int span = Math.max(1, hi - lo);
        int magnitude = Math.min(EXTREME_CAP, Math.abs(karma));
        return Math.max(0.0F, Math.min(1.0F, (float) (magnitude - lo) / (float) span));
    }

    /**
     * Good thresholds are tested from the highest down, so the first match wins; negative scores
     * fail all of them and fall to the evil checks, leaving -99 to 99 as DRIFTER.
     */
    public static KarmaRank of(int karma) {
        if (karma >= EXTREME_BOUNDARY) return TRUE_HERO;
        if (karma >= 1_000) return PARAGON;
        if (karma >= 600) return CHAMPION;
        if (karma >= 300) return GUARDIAN;
        if (karma >= 100) return PROTECTOR;
        if (karma <= -EXTREME_BOUNDARY) return INFAMOUS;
        if (karma <= -1_000) return MOST_WANTED;
        if (karma <= -600) return BIO_WARNING;
        if (karma <= -300) return CRIMINAL;
        if (karma <= -100) return THUG;
        return DRIFTER;
    }
}
