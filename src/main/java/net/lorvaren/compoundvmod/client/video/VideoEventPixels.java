/*
 * Turns a conduit video payload into at most one VideoPixelField burst, anchored at the payload's
 * start or end point with numeric arguments chosen by groups of kinds. Kinds not listed produce
 * nothing here. tones() derives the palette from variant and karma intensity and is also used by
 * VideoDrain, so both effects share colours for the same payload.
 */
package net.lorvaren.compoundvmod.client.video;

import net.lorvaren.compoundvmod.network.ConduitVideoVfxPayload;
import net.lorvaren.compoundvmod.progression.KarmaRank;
import net.minecraft.world.phys.Vec3;

/**
 * One-shot pixel bursts for conduit video events, chosen by the payload's kind.
 */
public final class VideoEventPixels
{
    /**
     * Small upward vector passed to most bursts; kinds 2, 13 and 18 pass Vec3.ZERO instead.
     */
    private static final Vec3 LIFT = new Vec3(0.0D, 0.02D, 0.0D);

    private VideoEventPixels()
    {
    }

    public static void accept(final ConduitVideoVfxPayload payload)
    {
        final VideoTones tones = tones(payload.variant(), payload.karmaIntensity());

        // Several kinds share one burst shape, so they look identical here.
        switch (payload.kind())
        {
            case 2 ->
                VideoPixelField.burst(payload.start(), 0.22D, 8, tones, Vec3.ZERO, 0.05D, 10);
            case 4 ->
                VideoPixelField.burst(payload.start(), 0.7D, 34, tones, LIFT, 0.12D, 22);
            case 5, 8, 10, 19, 21 ->
                VideoPixelField.burst(payload.end(), 0.6D, 30, tones, LIFT, 0.14D, 20);
            case 6, 20, 22 ->
                VideoPixelField.burst(payload.end(), 0.9D, 48, tones, LIFT, 0.2D, 26);
            case 11, 12, 14, 17 ->
                VideoPixelField.burst(payload.end(), 0.45D, 16, tones, LIFT, 0.1D, 16);
            case 13 ->
                VideoPixelField.burst(payload.start(), 1.2D, 40, tones, Vec3.ZERO, 0.22D, 18);
            case 18 ->
                VideoPixelField.burst(payload.end(), 2.2D, 60, tones, Vec3.ZERO, 0.25D, 28);
            default -> { }
        }
    }

    /** Palette for a payload's variant and karma intensity. */
    public static VideoTones tones(final int variant, final int karmaIntensity)
    {
        // Karma intensity 0..1000 is scaled to 0..1500 and negated for variant 1.
        final int karma = Math.round(Math.clamp(karmaIntensity, 0, 1000) * 1.5F)
            * (variant == 1 ? -1 : 1);
        // The signed value picks both the tone set and the rank; intensity 400 with variant 1
        // gives -600, and intensity 2000 is clamped to 1000, giving 1500.
        return VideoTones.of(karma, KarmaRank.of(karma));
    }
}
