/*
 * Builds five-color palettes (deep, mid, bright, glow, core) by blending fixed palettes. Positive
 * karma or a non-infamous palette blends from SIGNAL toward HERO. Negative karma or an infamous
 * palette blends SIGNAL to CORRUPT over the first half of its range and CORRUPT to INFAMOUS over
 * the second. lerp mixes each of the five colors separately.
 */
package net.lorvaren.compoundvmod.client.video;

import net.lorvaren.compoundvmod.progression.KarmaPalette;
import net.lorvaren.compoundvmod.progression.KarmaRank;

public record VideoTones(int deep, int mid, int bright, int glow, int core) {

    private static final VideoTones SIGNAL = new VideoTones(0x22262F, 0x8C96A6, 0xD9E0EA, 0xF1F5FC, 0xFFFFFF);
    private static final VideoTones HERO = new VideoTones(0x283246, 0x86D6EC, 0xD4F5FF, 0xFFE3A0, 0xFFFFFF);
    private static final VideoTones INFAMOUS = new VideoTones(0x16030A, 0x9E0C2E, 0xE8184E, 0xD02C8E, 0xFFB08A);
    private static final VideoTones CORRUPT = new VideoTones(0x1D0A40, 0x5A1FC8, 0xB144F0, 0xE39BFF, 0xF8EAFF);

    public static VideoTones of(int karma, KarmaRank rank) {
        // Karma is cast to double before abs, so even the most negative int gives a positive
        // value. Magnitude is capped at 1500, then smoothstepped: 750 gives t 0.5, which for
        // negative karma lands exactly on CORRUPT.
        float t = (float) Math.min(1.0, Math.abs((double) karma) / 1500.0);
        t = t * t * (3f - 2f * t);
        if (karma >= 0) return lerp(SIGNAL, HERO, t);
        return t < 0.5f ? lerp(SIGNAL, CORRUPT, t * 2f) : lerp(CORRUPT, INFAMOUS, (t - 0.5f) * 2f);
    }

    public static VideoTones of(KarmaPalette palette, boolean infamous) {
        // Same two-stage split as for negative karma, driven by the palette's intensity.
        float t = palette.intensity();
        if (infamous) return t < 0.5f
                ? lerp(SIGNAL, CORRUPT, t * 2f)
                : lerp(CORRUPT, INFAMOUS, (t - 0.5f) * 2f);
        return lerp(SIGNAL, HERO, t);
    }

    public int tone(int index) {
        // Indices 0 to 3 pick deep through glow; any other index, negative ones included, gives
        // core.
        return switch (index) {
            case 0 -> deep;
            case 1 -> mid;
            case 2 -> bright;
            case 3 -> glow;
            default -> core;
        };
    }

    private static VideoTones lerp(VideoTones a, VideoTones b, float t) {
        return new VideoTones(
                KarmaPalette.mix(a.deep, b.deep, t),
                KarmaPalette.mix(a.mid, b.mid, t),
                KarmaPalette.mix(a.bright, b.bright, t),
                KarmaPalette.mix(a.glow, b.glow, t),
                KarmaPalette.mix(a.core, b.core, t));
    }
}
