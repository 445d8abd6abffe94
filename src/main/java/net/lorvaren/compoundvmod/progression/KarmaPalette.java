/*
 * Turns a signed karma value into three RGB colours plus an intensity. Each factory scales |karma|
 * into t, which saturates at 1 from 1500 upward. It then picks a colour family by the sign of
 * karma and blends neutral base colours toward that family with `mix`. `neon` and `resolve` also
 * smooth t with a smoothstep curve.
 */
package net.lorvaren.compoundvmod.progression;

public record KarmaPalette(int primary, int secondary, int highlight, float intensity) {
    /**
     * Smoothstep gives 3t²−2t³. Karma 750 gives t 0.5, which stays 0.5, while karma 375 gives
     * 0.25, which shrinks to about 0.156. Karma 0 returns the pure base colours with intensity 0
     * and counts as the positive side.
     */
    public static KarmaPalette neon(int karma) {
        float t = (float) Math.min(1.0, Math.abs((double) karma) / 1500.0);
        t = t * t * (3.0F - 2.0F * t);
        return new KarmaPalette(
            mix(0xEE4BE0, karma < 0 ? 0xFF2438 : 0x7C55FF, t),
            mix(0x9A46E8, karma < 0 ? 0xB00F34 : 0x2E6BFF, t),
            mix(0xFFF0FF, karma < 0 ? 0xFFE6E6 : 0xEEF0FF, t),
            t);
    }

    /**
     * t stays linear here. The rank accent weight grows with tier: t 1 at tier 5 gives 0.08.
     * Masking `accent()` with 0xFFFFFF drops its alpha bits.
     */
    public static KarmaPalette video(int karma, KarmaRank rank) {
        float t = (float) Math.min(1.0, Math.abs((double) karma) / 1500.0);
        float rankAccent = t * rank.tier() * 0.016F;
        if (karma >= 0) {
            return new KarmaPalette(
                mix(0xCEDFEA, 0x24BBFF, t),
                mix(mix(0x8CABC6, 0x1549E9, t), rank.accent() & 0xFFFFFF, rankAccent),
                mix(0xECF5FA, 0xE0FFFF, t),
                t);
        }
        // Negative karma walks a four-segment gradient. For example, t 0.6 gives u 2.4, so i is 2
        // and the colour sits 40% of the way from `stops[2]` to `stops[3]`. Capping i at 3 makes t
        // 1 (u 4) land exactly on the last stop instead of reading past the array.
        int[] stops = new int[]{0xCEDFEA, 0x849BF6, 0x9656EB, 0xDA38BA, 0xBE123F};
        float u = t * 4.0F;
        int i = Math.min(3, (int) u);
        int primary = mix(stops[i], stops[i + 1], u - i);
        return new KarmaPalette(primary,
            mix(mix(0x8CABC6, 0x500E46, t), rank.accent() & 0xFFFFFF, rankAccent),
            mix(0xF3F7FF, 0xFFE0F6, t),
            t);
    }

    /**
     * The secondary colour moves toward the rank accent by t·(0.7 + tier·0.06). At tier 5 with
     * full karma, that is 1.0·(0.7 + 0.3) = 1.0, which gives the accent itself.
     */
    public static KarmaPalette resolve(int karma, KarmaRank rank) {
        float t = (float) Math.min(1.0, Math.abs((double) karma) / 1500.0);
        t = t * t * (3.0F - 2.0F * t);
        int primary = mix(0xDFE3E8, karma < 0 ? 0xC71938 : 0x2CAFFF, t);
        int secondary = mix(0xA5ACBB, rank.accent() & 0xFFFFFF, t * (0.7F + rank.tier() * 0.06F));
        return new KarmaPalette(primary, secondary, mix(0xFFFFFF, karma < 0 ? 0xFFABB0 : 0xC6FAFF, t), t);
    }

    /**
     * Interpolates each 8-bit channel linearly and rounds the result, ignoring any alpha bits and
     * returning no alpha. For example, mix(0x000000, 0xFF0000, 0.5) rounds 127.5 up to 128 and
     * gives 0x800000. t 0 returns a's RGB and t 1 returns b's.
     */
    public static int mix(int a, int b, float t) {
        int r = Math.round((a >> 16 & 255) * (1.0F - t) + (b >> 16 & 255) * t);
        int g = Math.round((a >> 8 & 255) * (1.0F - t) + (b >> 8 & 255) * t);
        int v = Math.round((a & 255) * (1.0F - t) + (b & 255) * t);
        return r << 16 | g << 8 | v;
    }
}
